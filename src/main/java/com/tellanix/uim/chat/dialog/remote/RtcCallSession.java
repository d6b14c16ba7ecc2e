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
import com.quickblox.videochat.webrtc.a0;
import com.quickblox.videochat.webrtc.m0.b;
import com.quickblox.videochat.webrtc.m0.c_2;
import com.quickblox.videochat.webrtc.m0.d_2;
import com.quickblox.videochat.webrtc.m0.e_2;
import com.quickblox.videochat.webrtc.m0.k_2;
import com.quickblox.videochat.webrtc.o_2;
import com.quickblox.videochat.webrtc.r;
import com.quickblox.videochat.webrtc.t;
import com.quickblox.videochat.webrtc.y;

import com.quickblox.chat.QBSystemMessagesManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.webrtc.CameraVideoCapturer;

/**
 * Both fields are static, so every instance, whatever its dialogId, reads and replaces the same
 * session and media flag.
 */
public class RtcCallSession extends d_2 implements e_2, b, k_2, c_2, CameraVideoCapturer.CameraEventsHandler {

    private static y currentSession;
    private static boolean mediaActive;
    private boolean videoEnabled = true;
    private String callTag;
    private com.quickblox.videochat.webrtc.e_2 audioManager;
    private boolean bluetoothConnected;
    private boolean wiredHeadsetPlugged;
    private boolean sessionInitiated = false;
    private String dialogId;

    public RtcCallSession(String dialogId) {
        this.dialogId = dialogId;
    }

    public static boolean isMediaActive() {
        return mediaActive;
    }

    private void sendRequestToOpponents() {
        for (Integer id : getOpponentIds()) {
            sendRtcRequest(id);
        }
    }

    /**
     * Listeners must be detached while currentSession is still set; setSession(null, Unknown) then
     * clears it, resets videoEnabled to true (Unknown is not Mix) and clears callTag.
     */
    private void releaseSession() {
        currentSession.b((b) this);
        currentSession.b((e_2) this);
        currentSession.b((k_2) this);
        EventObserver.shared().post(new RTCSessionEvent(RTCSessionType.CloseSession, dialogId));
        setSession(null, ConferenceType.Unknown);
    }

    public void removeTrackListener() {
        currentSession.b((k_2) this);
    }

    public y getCurrentSession() {
        return currentSession;
    }

    public String getCallTag() {
        return callTag;
    }

    /**
     * A non-null info map decides on its own: a missing or non-"true" "is_group" gives false,
     * without falling back to the count of q().
     */
    public boolean isGroupCall() {
        if (currentSession == null) {
            return false;
        }
        Map<String, String> userInfo = currentSession.s();
        if (userInfo != null) {
            return Boolean.valueOf(userInfo.get("is_group"));
        }
        // Without an info map, two or more entries in q() count as a group call; one entry does
        // not.
        return (currentSession.q().size() >= 2);
    }

    /**
     * With no f() or no video track, the stored request videoEnabled is reported instead of the
     * track state.
     */
    public boolean isVideoMuted() {
        o_2 session = currentSession.f();
        if (session == null)
            return !videoEnabled;
        com.quickblox.videochat.webrtc.q0.c_2 videoTrack = session.c();
        if (videoTrack == null) {
            return !videoEnabled;
        }
        return !videoTrack.a();
    }

    public boolean isAudioMuted() {
        o_2 session = currentSession.f();
        if (session == null)
            return false;
        return !session.b().a();
    }

    /**
     * The first call only creates the audio manager and reports false, even if initAudioManager
     * has just routed audio to the speaker.
     */
    public boolean isSpeakerphoneOn() {
        if (audioManager == null) {
            initAudioManager();
            return false;
        }

        return audioManager.c() == com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE;
    }

    /**
     * Each opponent is sent the new rtc_video_state; the list is empty when there is no session.
     */
    public void toggleVideoState() {
        setLocalVideoEnabled(!videoEnabled);
        sendRequestToOpponents();
    }

    /**
     * The current user and the initiator are both in the result only when the current user is the
     * initiator; otherwise the current user is swapped for the initiator.
     */
    public List<Integer> getOpponentIds() {
        List<Integer> ids = new ArrayList<>();

        if (currentSession == null || getInitiatorId() == null) {
            return ids;
        }

        Integer meId = (int) RealmManager.getInstance(dialogId).getCurrentUser().getId();

        // Example: q() = [5, 7], current user 7, initiator 3 gives [5, 3].
        if (!getInitiatorId().equals(meId)) {
            ids.addAll(currentSession.q());
            // meId is an Integer, so this removes by value (List.remove(Object)), not by index.
            ids.remove(meId);
            ids.add(getInitiatorId());
        } else {
            ids.addAll(currentSession.q());
        }

        return ids;
    }

    /**
     * A new audio manager is created on every call; configureSession calls this for every non-null
     * session.
     */
    public void initAudioManager() {
        audioManager = com.quickblox.videochat.webrtc.e_2.a(App.shared().getApplicationContext());
        audioManager.a(true);

        // Unplugging keeps the speaker if it was the current route; otherwise audio falls back to
        // the earpiece.
        audioManager.a(new com.quickblox.videochat.webrtc.e_2.f_2() {
            @Override
            public void a(boolean plugged, boolean hasMicrophone) {
                wiredHeadsetPlugged = plugged;

                boolean speakerOn = false;
                if (audioManager.b() == com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE) {
                    speakerOn = true;
                }

                audioManager.a(wiredHeadsetPlugged ? com.quickblox.videochat.webrtc.e_2.b.WIRED_HEADSET : (speakerOn ? com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE : com.quickblox.videochat.webrtc.e_2.b.EARPIECE));
            }
        });

        // Same rule for Bluetooth: connected wins, otherwise speaker is kept only if it was
        // active.
        audioManager.a(new com.quickblox.videochat.webrtc.e_2.e_3() {
            @Override
            public void a(boolean connected) {
                bluetoothConnected = connected;
                boolean speakerOn = false;
                if (audioManager.b() == com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE) {
                    speakerOn = true;
                }
                audioManager.a(bluetoothConnected ? com.quickblox.videochat.webrtc.e_2.b.BLUETOOTH : (speakerOn ? com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE : com.quickblox.videochat.webrtc.e_2.b.EARPIECE));
            }
        });

        boolean isEnabledSpeaker;

        // With screenshotBlocked the first route follows the requested video state; otherwise it
        // follows the session's conference type.
        if (FeatureFlags.screenshotBlocked) {
            isEnabledSpeaker = videoEnabled;
        } else {
            isEnabledSpeaker = (currentSession != null && currentSession.d() == a0.QB_CONFERENCE_TYPE_VIDEO);
        }

        if (isEnabledSpeaker) {
            audioManager.b(true);
        }

        String logMessage = "wiredHeadsetPlugged: " + wiredHeadsetPlugged;
        audioManager.b(isEnabledSpeaker ? com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE : com.quickblox.videochat.webrtc.e_2.b.EARPIECE);

        audioManager.a(new com.quickblox.videochat.webrtc.e_2.c_2() {
            @Override
            public void a(com.quickblox.videochat.webrtc.e_2.b device, Set<com.quickblox.videochat.webrtc.e_2.b> set) {
                EventObserver.shared().post(new AudioDeviceChangeEvent());
            }
        });
    }

    @Override
    public void onCameraFreezed(String s) {
        if (currentSession != null) {
            currentSession.d((Map<String, String>) null);
        }
    }

    /**
     * When the manager is missing this call only creates it, so the route is not toggled until the
     * next call.
     */
    public void toggleAudioOutput() {
        if (audioManager == null) {
            initAudioManager();
            return;
        }

        boolean isEnabledSpeaker = isSpeakerphoneOn();

        // Priority: wired headset, then Bluetooth, then a flip between earpiece and speaker.
        audioManager.a(wiredHeadsetPlugged ? com.quickblox.videochat.webrtc.e_2.b.WIRED_HEADSET : bluetoothConnected ? com.quickblox.videochat.webrtc.e_2.b.BLUETOOTH : (isEnabledSpeaker ? com.quickblox.videochat.webrtc.e_2.b.EARPIECE : com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE));
        // With a wired headset the second selection below is skipped; with Bluetooth it still
        // flips between speaker and earpiece.
        if (wiredHeadsetPlugged) {
            return;
        }

        audioManager.b(audioManager.b() == com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE ? com.quickblox.videochat.webrtc.e_2.b.EARPIECE : com.quickblox.videochat.webrtc.e_2.b.SPEAKER_PHONE);
    }

    public void syncAudioState() {
        currentSession.f().b().a(isAudioMuted());
    }

    public void setCallTag(String tag) {
        callTag = tag;
    }

    public Integer getInitiatorId() {
        if (currentSession != null) {
            return currentSession.p();
        }
        return null;
    }

    @Override
    public void c(y session, Integer integer, Map<String, String> map) {
        super.c(session, integer, map);
        sessionInitiated = true;
        RealmManager.getInstance(dialogId).updateCallStatus(session.r(), false);
    }

    /**
     * A null callType leaves videoEnabled unchanged; any type other than Mix turns video on.
     */
    public void setSession(y session, ConferenceType callType) {
        currentSession = session;

        if (callType != null) {
            videoEnabled = (callType != ConferenceType.Mix);
        }

        boolean isCloseSession = (currentSession == null);

        // Runs before listeners are added, so the audio manager is ready when callbacks arrive.
        configureSession(isCloseSession);

        if (currentSession != null) {
            currentSession.a((b) this);
            currentSession.a((e_2) this);
            // mediaActive is static and set only here: true after the a(...) and c(...) callbacks,
            // false after b(...).
            currentSession.a(new com.quickblox.videochat.webrtc.m0.g_2() {
                @Override
                public void a(com.quickblox.videochat.webrtc.j_2 baseSession, Integer integer) {
                    mediaActive = true;
                }

                @Override
                public void b(com.quickblox.videochat.webrtc.j_2 baseSession, Integer integer) {
                    mediaActive = false;
                }

                @Override
                public void a(y rtcSession, Integer integer) {
                    mediaActive = true;
                }

                @Override
                public void b(y rtcSession, Integer integer) {
                    mediaActive = false;
                }

                @Override
                public void c(y rtcSession, Integer integer) {
                    mediaActive = true;
                }

                @Override
                public void a(y rtcSession, com.quickblox.videochat.webrtc.j_2.l_2 state) {
                }
            });

            // Track callbacks are registered only for group audio calls; releaseSession removes
            // them in every case.
            if (isGroupCall() && currentSession.d() == a0.QB_CONFERENCE_TYPE_AUDIO) {
                currentSession.a((k_2) this);
            }
        }
    }

    @Override
    public void c(final y session) {
        String logMessage = "onSessionClosed: " + session.s();
        // The end date is stored for any closed session, but only the current one is released.
        RealmManager.getInstance(dialogId).setCallEndDate(session.r(), new Date());
        if (session.equals(getCurrentSession())) {
            releaseSession();
            // A call that never reached an initiated state triggers a push to the chat; chat id 0
            // means there is none.
            if (!sessionInitiated) {
                int chatId = RealmManager.getChatId(dialogId);
                if (chatId == 0) return;
                FriendPushNotifier.getDefaultInstance().sendCallNotification(String.valueOf(chatId), session.q());
            }
        }
        sessionInitiated = false;
    }


    @Override
    public void b(final y session) {
        sessionInitiated = true;
        ErrorLogger.getInstance().logError(ApiError.Receive_VOIP, "onReceiveNewSession", session.toString());
        String logMessage = "onReceiveNewSession: " + session.s();
        Integer currentUserId = QuickbloxManager.getOrCreate(dialogId).getCurrentUserId();
        // ignore sessions started by the current user
        if (currentUserId == 0 || currentUserId.compareTo(session.p()) == 0)
            return;
        String currentSessionLog = "onReceiveNewSession: currentSession= " + currentSession;
        if (currentSession != null) {
            if (FeatureFlags.offlineModeEnable)
                RealmManager.getInstance(dialogId).saveCall(session.r(), getOpponentIds().get(0), false, new Date());
            // While the existing session reports h(), the new one is answered with e(null) and the
            // existing one is kept.
            if (currentSession.h()) {
                session.e((Map<String, String>) null);
                return;
            }
            // Posts CloseSession for the old session before NewSession is posted for the new one.
            releaseSession();
        }

        // Assigned first so getOpponentIds below reads the new session.
        currentSession = session;
        if (FeatureFlags.offlineModeEnable)
            RealmManager.getInstance(dialogId).saveCall(session.r(), getOpponentIds().get(0), false, new Date());

        Map<String, String> userInfo = session.s();

        RTCSessionEvent postEvent = new RTCSessionEvent(RTCSessionType.NewSession, dialogId);

        // Values from the info map take precedence over the conference type and the q() count.
        if (userInfo != null) {
            postEvent.setCallState(userInfo.get("call_type"), Boolean.valueOf(userInfo.get("is_group")));
        } else {
            postEvent.setCallState(session.d(), isGroupCall());
        }

        // Configured before the event is posted, so receivers already see the new session and
        // audio route.
        setSession(session, postEvent.getCallType());

        EventObserver.shared().post(postEvent);
    }

    private void configureSession(boolean isClosed) {
        String logMessage = "configureSession isClosed: " + isClosed;
        // The audio manager reference is kept after a(); the next opened session creates a new
        // one.
        if (isClosed) {
            callTag = null;

            if (audioManager != null) {
                audioManager.a();
            }
            return;
        }

        initAudioManager();
    }

    /**
     * The request is stored even without a track; the local video track callback applies it later.
     */
    public void setLocalVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        o_2 session = currentSession.f();
        if (session == null)
            return;
        com.quickblox.videochat.webrtc.q0.c_2 videoTrack = session.c();
        if (videoTrack == null) {
            return;
        }
        videoTrack.a(enabled);
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler callback) {
        t videoSource = (t) currentSession.f().d();
        videoSource.a(callback);
    }

    /**
     * Notifies with q() of the current session, not of the one passed in.
     */
    @Override
    public void a(final y session, final Integer id) {
        super.a(session, id);
        sessionInitiated = false;
        int chatId = RealmManager.getChatId(dialogId);
        if (chatId == 0) return;
        FriendPushNotifier.getDefaultInstance().sendCallNotification(String.valueOf(chatId), getCurrentSession().q());
    }

    @Override
    public void a(final y session) {
        super.a(session);
    }

    /**
     * Removal events are posted only while a current session exists and i() is false; video or
     * audio is chosen by the session's conference type.
     */
    @Override
    public void a(final y session, final Integer id, final Map<String, String> map) {
        super.a(session, id, map);
        if (getCurrentSession() != null && !getCurrentSession().i()) {
            if (session.d() == a0.QB_CONFERENCE_TYPE_VIDEO) {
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
    public void b(final y session, final Integer id, final Map<String, String> map) {
        super.b(session, id, map);
        sessionInitiated = true;
    }

    @Override
    public void b(final y session, final Integer id) {
        super.b(session, id);
        sessionInitiated = false;
        if (getCurrentSession() != null) {
            int chatId = RealmManager.getChatId(dialogId);
            if (chatId == 0) return;
            FriendPushNotifier.getDefaultInstance().sendCallNotification(String.valueOf(chatId), getCurrentSession().q());
        }
    }

    public RtcSessionPair getTrackPair(Integer interlocutorId) {
        o_2 session = currentSession.f();
        // id 0 stands for the local tracks
        com.quickblox.videochat.webrtc.q0.c_2 videoTrack = interlocutorId == 0 ? session.c() : session.b(interlocutorId);
        r audioTrack = interlocutorId == 0 ? session.b() : session.a(interlocutorId);
        return new RtcSessionPair(videoTrack, audioTrack);
    }

    /**
     * Returns quietly when no chat is available; a NotConnectedException is printed and the
     * message is dropped without retry.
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

    @Override
    public void a(com.quickblox.videochat.webrtc.j_2 session, com.quickblox.videochat.webrtc.q0.c_2 videoTrack) {
        // Applies the state requested before the track existed, such as an audio-only (Mix) start.
        videoTrack.a(videoEnabled);
        // Id 0 marks the local track, matching getTrackPair.
        VideoTrackEvent event = new VideoTrackEvent(0);
        event.setLocalTrack(true);
        EventObserver.shared().post(event);

    }

    @Override
    public void a(com.quickblox.videochat.webrtc.j_2 session, com.quickblox.videochat.webrtc.q0.c_2 videoTrack, Integer userId) {
        VideoTrackEvent event = new VideoTrackEvent(userId);
        EventObserver.shared().post(event);
        // Each new remote video track also gets our current rtc_video_state, so a peer that joins
        // later learns it.
        sendRtcRequest(userId);
    }

    @Override
    public void a(com.quickblox.videochat.webrtc.j_2 session, r audioTrack) {
        AudioTrackEvent event = new AudioTrackEvent(0);
        event.setLocalTrack(true);
        EventObserver.shared().post(event);
    }

    @Override
    public void a(com.quickblox.videochat.webrtc.j_2 session, r audioTrack, Integer userId) {
        AudioTrackEvent event = new AudioTrackEvent(userId);
        EventObserver.shared().post(event);
    }

    @Override
    public void a(com.quickblox.videochat.webrtc.o0.b stats, Integer integer) {
        String logMessage = "onStatsReportUpdate: " + stats.a();
        // One level event per user id in each stats update.
        AudioLevelEvent event = new AudioLevelEvent();
        event.setUserID(integer);
        event.setLevel(stats.b());
        EventObserver.shared().post(event);
    }


    //region camera events handler
    @Override
    public void onCameraError(String s) {

    }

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
