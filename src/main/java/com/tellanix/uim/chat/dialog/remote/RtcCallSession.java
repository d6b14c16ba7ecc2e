/*
 * Bridges a QuickBlox WebRTC call for one dialog to the app: it receives the library's session,
 * track, stats and camera callbacks and reposts them as events on EventObserver.shared() for the
 * UI. The active session is held in a static field, so every instance sees the same call.
 * setSession installs it, registers this object as track listener plus a connection-state
 * listener, and starts the audio manager via configureSession; releaseSession undoes this and
 * posts a CloseSession event. Local call records go through RealmManager, and missed-call pushes
 * go through FriendPushNotifier when a session ends without being accepted or rejected. Several
 * accessors dereference currentSession, so they need a session to be set.
 */
package com.tellanix.uim.chat.dialog.remote;

import com.tellanix.uim.App;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.call.model.RtcSessionPair;
import com.tellanix.uim.errors.ApiError;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.observer.AudioDeviceChangeEvent;
import com.tellanix.uim.utils.observer.AudioTrackEvent;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.VideoTrackEvent;
import com.tellanix.uim.utils.observer.model.AudioLevelEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCStatsReportCallback;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCCameraVideoCapturer;
import com.quickblox.videochat.webrtc.QBRTCSession;

import com.quickblox.chat.QBSystemMessagesManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.webrtc.CameraVideoCapturer;

/**
 * One object serves as the target for session, video track, audio track, stats and camera
 * callbacks; session callbacks not overridden here fall through to the base class.
 */
public class RtcCallSession extends QBRTCClientSessionCallbacksImpl implements QBRTCClientVideoTracksCallbacks, QBRTCClientAudioTracksCallback, QBRTCStatsReportCallback, QBRTCSessionEventsCallback, CameraVideoCapturer.CameraEventsHandler {

    /**
     * Static, so all instances read and replace the same call; null means no call is in progress.
     */
    private static QBRTCSession currentSession;
    /**
     * Static so it can be read through isMediaActive without an instance.
     */
    private static boolean mediaActive;
    /**
     * Desired local video state. It is the fallback when no local track exists yet, it is applied
     * to the local track when that track arrives, and it is sent to opponents in RTC requests.
     */
    private boolean videoEnabled = true;
    private String callTag;
    /**
     * Created by initAudioManager on each non-closing setSession, or lazily by isSpeakerphoneOn
     * and toggleAudioOutput; stopped when the session closes.
     */
    private com.quickblox.videochat.webrtc.AppRTCAudioManager audioManager;
    /**
     * Written only by the audio manager's Bluetooth listener; in toggleAudioOutput it ranks below
     * a wired headset but above speaker and earpiece.
     */
    private boolean bluetoothConnected;
    /**
     * Written only by the wired-headset listener; a plugged headset wins over every other output
     * in toggleAudioOutput.
     */
    private boolean wiredHeadsetPlugged;
    /**
     * Becomes true on accept, reject or a new incoming session, and false on no-answer, no-action
     * or close. onSessionClosed sends a missed-call push only while it is false.
     */
    private boolean sessionInitiated = false;
    /**
     * Key for the RealmManager and QuickbloxManager instances, and carried in posted session
     * events.
     */
    private String dialogId;

    public RtcCallSession(String dialogId) {
        this.dialogId = dialogId;
    }

    public static boolean isMediaActive() {
        return mediaActive;
    }

    /**
     * Sends one system message per id from getOpponentIds, which is empty when there is no
     * session.
     */
    private void sendRequestToOpponents() {
        for (Integer id : getOpponentIds()) {
            sendRtcRequest(id);
        }
    }

    /**
     * Needs currentSession to be non-null. setSession(null, Unknown) then stops the audio manager
     * and clears callTag. Because Unknown is not Mix, it also resets videoEnabled to true.
     */
    private void releaseSession() {
        currentSession.removeAudioTrackCallbacksListener((QBRTCClientAudioTracksCallback) this);
        currentSession.removeVideoTrackCallbacksListener((QBRTCClientVideoTracksCallbacks) this);
        currentSession.removeStatsReportCallback((QBRTCStatsReportCallback) this);
        EventObserver.shared().post(new RTCSessionEvent(RTCSessionType.CloseSession, dialogId));
        setSession(null, ConferenceType.Unknown);
    }

    public void removeTrackListener() {
        currentSession.removeStatsReportCallback((QBRTCStatsReportCallback) this);
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public String getCallTag() {
        return callTag;
    }

    /**
     * An "is_group" entry in the user info decides when user info exists. Boolean.valueOf yields
     * false for a missing key or any text other than "true". Without user info, opponents [5, 7]
     * give true and [5] gives false.
     */
    public boolean isGroupCall() {
        if (currentSession == null) {
            return false;
        }
        Map<String, String> userInfo = currentSession.getUserInfo();
        if (userInfo != null) {
            return Boolean.valueOf(userInfo.get("is_group"));
        }
        return (currentSession.getOpponents().size() >= 2);
    }

    /**
     * Falls back to videoEnabled until a stream manager and a local video track exist.
     */
    public boolean isVideoMuted() {
        QBMediaStreamManager session = currentSession.getMediaStreamManager();
        if (session == null)
            return !videoEnabled;
        com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack = session.getLocalVideoTrack();
        if (videoTrack == null) {
            return !videoEnabled;
        }
        return !videoTrack.enabled();
    }

    /**
     * Without a stream manager, the call is reported as not muted.
     */
    public boolean isAudioMuted() {
        QBMediaStreamManager session = currentSession.getMediaStreamManager();
        if (session == null)
            return false;
        return !session.getLocalAudioTrack().enabled();
    }

    /**
     * The first call only creates the manager and reports false, even if that setup picks the
     * speaker as default.
     */
    public boolean isSpeakerphoneOn() {
        if (audioManager == null) {
            initAudioManager();
            return false;
        }

        return audioManager.getSelectedAudioDevice() == com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    }

    /**
     * Flips the desired state, then tells each opponent the new state so their UI can follow.
     */
    public void toggleVideoState() {
        setLocalVideoEnabled(!videoEnabled);
        sendRequestToOpponents();
    }

    public List<Integer> getOpponentIds() {
        List<Integer> ids = new ArrayList<>();

        if (currentSession == null || getInitiatorId() == null) {
            return ids;
        }

        Integer meId = (int) RealmManager.getInstance(dialogId).getCurrentUser().getId();

        if (!getInitiatorId().equals(meId)) {
            ids.addAll(currentSession.getOpponents());
            ids.remove(meId);
            ids.add(getInitiatorId());
        } else {
            ids.addAll(currentSession.getOpponents());
        }

        return ids;
    }

    /**
     * Each call creates a fresh manager, wires the headset and Bluetooth listeners, and picks the
     * default output. The default is speaker for video calls, or for enabled local video when the
     * screenshotBlocked flag is set, and earpiece otherwise.
     */
    public void initAudioManager() {
        audioManager = com.quickblox.videochat.webrtc.AppRTCAudioManager.create(App.shared().getApplicationContext());
        audioManager.setManageHeadsetByDefault(true);

        // A plugged headset is selected. On unplug, output goes back to the speaker if that is the
        // default, else to the earpiece.
        audioManager.setOnWiredHeadsetStateListener(new com.quickblox.videochat.webrtc.AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {
                wiredHeadsetPlugged = plugged;

                boolean speakerOn = false;
                if (audioManager.getDefaultAudioDevice() == com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    speakerOn = true;
                }

                audioManager.selectAudioDevice(wiredHeadsetPlugged ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.WIRED_HEADSET : (speakerOn ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.EARPIECE));
            }
        });

        // Same rule for Bluetooth: connected means Bluetooth, disconnected falls back to the
        // default speaker or the earpiece.
        audioManager.setBluetoothAudioDeviceStateListener(new com.quickblox.videochat.webrtc.AppRTCAudioManager.BluetoothAudioDeviceStateListener() {
            @Override
            public void onStateChanged(boolean connected) {
                bluetoothConnected = connected;
                boolean speakerOn = false;
                if (audioManager.getDefaultAudioDevice() == com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    speakerOn = true;
                }
                audioManager.selectAudioDevice(bluetoothConnected ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.BLUETOOTH : (speakerOn ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.EARPIECE));
            }
        });

        boolean isEnabledSpeaker;

        if (FeatureFlags.screenshotBlocked) {
            isEnabledSpeaker = videoEnabled;
        } else {
            isEnabledSpeaker = (currentSession != null && currentSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        }

        // Proximity switching is turned on only when speaker is the default, so holding the phone
        // to the ear can move sound off the speaker.
        if (isEnabledSpeaker) {
            audioManager.setManageSpeakerPhoneByProximity(true);
        }

        String logMessage = "wiredHeadsetPlugged: " + wiredHeadsetPlugged;
        audioManager.setDefaultAudioDevice(isEnabledSpeaker ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.EARPIECE);

        // Every device change posts an AudioDeviceChangeEvent so listeners can re-read
        // isSpeakerphoneOn.
        audioManager.start(new com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice device, Set<com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice> set) {
                EventObserver.shared().post(new AudioDeviceChangeEvent());
            }
        });
    }

    /**
     * A frozen camera ends the whole call by hanging up the current session.
     */
    @Override
    public void onCameraFreezed(String s) {
        if (currentSession != null) {
            currentSession.hangUp((Map<String, String>) null);
        }
    }

    /**
     * Priority is wired headset, then Bluetooth, then a speaker/earpiece swap. Example: speaker
     * active with nothing plugged selects earpiece and flips the default to earpiece, so later
     * headset or Bluetooth disconnects fall back to the user's choice. With a headset plugged, the
     * default is left unchanged.
     */
    public void toggleAudioOutput() {
        if (audioManager == null) {
            initAudioManager();
            return;
        }

        boolean isEnabledSpeaker = isSpeakerphoneOn();

        audioManager.selectAudioDevice(wiredHeadsetPlugged ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.WIRED_HEADSET : bluetoothConnected ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.BLUETOOTH : (isEnabledSpeaker ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.EARPIECE : com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE));
        if (wiredHeadsetPlugged) {
            return;
        }

        audioManager.setDefaultAudioDevice(audioManager.getDefaultAudioDevice() == com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE ? com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.EARPIECE : com.quickblox.videochat.webrtc.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
    }

    public void syncAudioState() {
        currentSession.getMediaStreamManager().getLocalAudioTrack().setEnabled(isAudioMuted());
    }

    public void setCallTag(String tag) {
        callTag = tag;
    }

    public Integer getInitiatorId() {
        if (currentSession != null) {
            return currentSession.getCallerID();
        }
        return null;
    }

    /**
     * Marks the call as initiated, so the later close sends no missed-call push, and updates the
     * stored call status for this session id.
     */
    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer integer, Map<String, String> map) {
        super.onCallAcceptByUser(session, integer, map);
        sessionInitiated = true;
        RealmManager.getInstance(dialogId).updateCallStatus(session.getSessionID(), false);
    }

    /**
     * A null callType keeps videoEnabled; Mix turns it off and any other type turns it on.
     * configureSession runs first, so a null session stops audio and clears callTag before
     * listener setup is skipped.
     */
    public void setSession(QBRTCSession session, ConferenceType callType) {
        currentSession = session;

        if (callType != null) {
            videoEnabled = (callType != ConferenceType.Mix);
        }

        boolean isCloseSession = (currentSession == null);

        configureSession(isCloseSession);

        if (currentSession != null) {
            currentSession.addAudioTrackCallbacksListener((QBRTCClientAudioTracksCallback) this);
            currentSession.addVideoTrackCallbacksListener((QBRTCClientVideoTracksCallbacks) this);
            // mediaActive is static and set only here: true after onConnectedToUser, false after
            // onDisconnectedFromUser and onConnectionClosedForUser.
            currentSession.addSessionCallbacksListener(new com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback() {
                @Override
                public void onConnectedToUser(com.quickblox.videochat.webrtc.BaseSession baseSession, Integer integer) {
                    mediaActive = true;
                }

                @Override
                public void onDisconnectedFromUser(com.quickblox.videochat.webrtc.BaseSession baseSession, Integer integer) {
                    mediaActive = false;
                }

                @Override
                public void onConnectedToUser(QBRTCSession rtcSession, Integer integer) {
                    mediaActive = true;
                }

                @Override
                public void onDisconnectedFromUser(QBRTCSession rtcSession, Integer integer) {
                    mediaActive = false;
                }

                @Override
                public void onConnectionClosedForUser(QBRTCSession rtcSession, Integer integer) {
                    mediaActive = false;
                }

                @Override
                public void onStateChanged(QBRTCSession rtcSession, com.quickblox.videochat.webrtc.BaseSession.QBRTCSessionState state) {
                }
            });

            // Stats reports are needed only for group audio calls, where they drive per-user audio
            // level events.
            if (isGroupCall() && currentSession.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
                currentSession.addStatsReportCallback((QBRTCStatsReportCallback) this);
            }
        }
    }

    /**
     * The end date is stored for any closed session, but only the current one is released. If it
     * was never accepted or rejected, opponents get a missed-call push unless the dialog's chat id
     * is 0.
     */
    @Override
    public void onSessionClosed(final QBRTCSession session) {
        String logMessage = "onSessionClosed: " + session.getUserInfo();
        RealmManager.getInstance(dialogId).setCallEndDate(session.getSessionID(), new Date());
        if (session.equals(getCurrentSession())) {
            releaseSession();
            if (!sessionInitiated) {
                int chatId = RealmManager.getChatId(dialogId);
                if (chatId == 0) return;
                FriendPushNotifier.getInstance().sendCallNotification(String.valueOf(chatId), session.getOpponents());
            }
        }
        sessionInitiated = false;
    }


    /**
     * Sessions with the current user as caller, or with a user id of 0, are ignored. If another
     * session is active, the new one is logged in offline mode and rejected. An inactive old
     * session is released before the new one is taken.
     */
    @Override
    public void onReceiveNewSession(final QBRTCSession session) {
        sessionInitiated = true;
        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "onReceiveNewSession", session.toString());
        String logMessage = "onReceiveNewSession: " + session.getUserInfo();
        Integer currentUserId = QuickbloxManager.getOrCreate(dialogId).getCurrentUserId();
        // ignore sessions started by the current user
        if (currentUserId == 0 || currentUserId.compareTo(session.getCallerID()) == 0)
            return;
        String currentSessionLog = "onReceiveNewSession: currentSession= " + currentSession;
        if (currentSession != null) {
            if (currentSession.isActive()) {
                if (FeatureFlags.offlineModeEnabled)
                    RealmManager.getInstance(dialogId).saveCall(session.getSessionID(), session.getCallerID(), false, new Date());
                session.rejectCall((Map<String, String>) null);
                return;
            }
            releaseSession();
        }

        // Assigned before setSession, so getOpponentIds and isGroupCall below already see the new
        // session. The first opponent id is the caller here, because the caller is appended last
        // only when the list is otherwise empty.
        currentSession = session;
        if (FeatureFlags.offlineModeEnabled)
            RealmManager.getInstance(dialogId).saveCall(session.getSessionID(), getOpponentIds().get(0), false, new Date());

        Map<String, String> userInfo = session.getUserInfo();

        RTCSessionEvent postEvent = new RTCSessionEvent(RTCSessionType.NewSession, dialogId);

        // The call type and group flag come from the caller's user info when present, else from
        // the session's conference type and opponent count. The derived call type then feeds
        // setSession.
        if (userInfo != null) {
            postEvent.setCallState(userInfo.get("call_type"), Boolean.valueOf(userInfo.get("is_group")));
        } else {
            postEvent.setCallState(session.getConferenceType(), isGroupCall());
        }

        setSession(session, postEvent.getCallType());

        EventObserver.shared().post(postEvent);
    }

    /**
     * Closing clears callTag and stops any audio manager; opening builds a new one.
     */
    private void configureSession(boolean isClosed) {
        String logMessage = "configureSession isClosed: " + isClosed;
        if (isClosed) {
            callTag = null;

            if (audioManager != null) {
                audioManager.stop();
            }
            return;
        }

        initAudioManager();
    }

    /**
     * videoEnabled is stored even when no track exists yet, so onLocalVideoTrackReceive applies it
     * later.
     */
    public void setLocalVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        QBMediaStreamManager session = currentSession.getMediaStreamManager();
        if (session == null)
            return;
        com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack = session.getLocalVideoTrack();
        if (videoTrack == null) {
            return;
        }
        videoTrack.setEnabled(enabled);
    }

    /**
     * Assumes the session's capturer is a camera capturer; the callback reports the switch result.
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler callback) {
        QBRTCCameraVideoCapturer videoSource = (QBRTCCameraVideoCapturer) currentSession.getMediaStreamManager().getVideoCapturer();
        videoSource.switchCamera(callback);
    }

    /**
     * An unanswered call sends the missed-call push to the current session's opponents unless the
     * chat id is 0.
     */
    @Override
    public void onUserNotAnswer(final QBRTCSession session, final Integer id) {
        super.onUserNotAnswer(session, id);
        sessionInitiated = false;
        int chatId = RealmManager.getChatId(dialogId);
        if (chatId == 0) return;
        FriendPushNotifier.getInstance().sendCallNotification(String.valueOf(chatId), getCurrentSession().getOpponents());
    }

    @Override
    public void onSessionStartClose(final QBRTCSession session) {
        super.onSessionStartClose(session);
    }

    /**
     * The removal event type follows the conference type: video calls drop a video tile, audio
     * calls drop an audio entry.
     */
    @Override
    public void onReceiveHangUpFromUser(final QBRTCSession session, final Integer id, final Map<String, String> map) {
        super.onReceiveHangUpFromUser(session, id, map);
        if (getCurrentSession() != null && !getCurrentSession().isDestroyed()) {
            if (session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
                VideoTrackEvent event = new VideoTrackEvent(id);
                event.setRemove(true);
                EventObserver.shared().post(event);
            } else {
                AudioTrackEvent event = new AudioTrackEvent(id);
                event.setRemove(true);
                EventObserver.shared().post(event);
            }
        }
    }

    @Override
    public void onCallRejectByUser(final QBRTCSession session, final Integer id, final Map<String, String> map) {
        super.onCallRejectByUser(session, id, map);
        sessionInitiated = true;
    }

    /**
     * Like no-answer, but skipped when there is no current session.
     */
    @Override
    public void onUserNoActions(final QBRTCSession session, final Integer id) {
        super.onUserNoActions(session, id);
        sessionInitiated = false;
        if (getCurrentSession() != null) {
            int chatId = RealmManager.getChatId(dialogId);
            if (chatId == 0) return;
            FriendPushNotifier.getInstance().sendCallNotification(String.valueOf(chatId), getCurrentSession().getOpponents());
        }
    }

    /**
     * Id 0 selects the local tracks, matching the id used for local track events below. Other ids
     * look up that user's remote tracks, which may be null if none arrived yet.
     */
    public RtcSessionPair getTrackPair(Integer interlocutorId) {
        QBMediaStreamManager session = currentSession.getMediaStreamManager();
        // id 0 stands for the local tracks
        com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack = interlocutorId == 0 ? session.getLocalVideoTrack() : session.getVideoTrack(interlocutorId);
        QBRTCAudioTrack audioTrack = interlocutorId == 0 ? session.getLocalAudioTrack() : session.getAudioTrack(interlocutorId);
        return new RtcSessionPair(videoTrack, audioTrack);
    }

    /**
     * Quietly does nothing without a system-message manager. Send failures from a lost connection
     * are only printed, so the opponent may never learn the state.
     */
    private void sendRtcRequest(Integer userId) {

        QBSystemMessagesManager realChat = com.quickblox.chat.QBChatService.getInstance().getSystemMessagesManager();
        if (realChat == null) {
            return;
        }

        QBChatMessage message = new QBChatMessage();
        message.setRecipientId(userId);
        message.setProperty("notification_type", ChatAction.RequestRTC.toString());
        message.setProperty("rtc_video_state", String.valueOf(videoEnabled));

        try {
            realChat.sendSystemMessage(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new local track takes the stored video state, then the UI is told about it under id 0.
     */
    @Override
    public void onLocalVideoTrackReceive(com.quickblox.videochat.webrtc.BaseSession session, com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack) {
        videoTrack.setEnabled(videoEnabled);
        VideoTrackEvent event = new VideoTrackEvent(0);
        event.setLocalTrack(true);
        EventObserver.shared().post(event);

    }

    /**
     * Each remote video arrival also sends our current video state to that user.
     */
    @Override
    public void onRemoteVideoTrackReceive(com.quickblox.videochat.webrtc.BaseSession session, com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack, Integer userId) {
        VideoTrackEvent event = new VideoTrackEvent(userId);
        EventObserver.shared().post(event);
        sendRtcRequest(userId);
    }

    @Override
    public void onLocalAudioTrackReceive(com.quickblox.videochat.webrtc.BaseSession session, QBRTCAudioTrack audioTrack) {
        AudioTrackEvent event = new AudioTrackEvent(0);
        event.setLocalTrack(true);
        EventObserver.shared().post(event);
    }

    @Override
    public void onRemoteAudioTrackReceive(com.quickblox.videochat.webrtc.BaseSession session, QBRTCAudioTrack audioTrack, Integer userId) {
        AudioTrackEvent event = new AudioTrackEvent(userId);
        EventObserver.shared().post(event);
    }

    /**
     * The integer is the user id. The received output level becomes an AudioLevelEvent for that
     * user.
     */
    @Override
    public void onStatsReportUpdate(com.quickblox.videochat.webrtc.stats.QBRTCStatsReport stats, Integer integer) {
        String logMessage = "onStatsReportUpdate: " + stats.getAudioReceivedBitrate();
        AudioLevelEvent event = new AudioLevelEvent();
        event.setUserID(integer);
        event.setLevel(stats.getAudioReceivedOutputLevel());
        EventObserver.shared().post(event);
    }


    //region camera events handler
    @Override
    public void onCameraError(String s) {

    }

    /**
     * Camera events other than a freeze need no action here.
     */
    @Override
    public void onCameraOpening(String s) {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraDisconnected() {

    }
    //endregion
}
