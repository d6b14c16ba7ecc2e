// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCSession): one call, as seen by one
// participant. Its signals (call, accept, reject, hangUp) go to the other participants' clients through their
// signalling channels, the call repeated at the dialing interval until answered; a peer is connected once both
// sides have answered, and then its tracks arrive. Every session, connection and track callback is delivered
// later, on the main thread, in order.
package com.quickblox.videochat.webrtc;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCStatsReportCallback;
import com.quickblox.videochat.webrtc.stats.QBRTCStatsReport;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.concurrent.ScheduledFuture;

public class QBRTCSession extends BaseSession {
    static final String CALL = "call";
    static final String ACCEPT = "accept";
    static final String REJECT = "reject";
    static final String HANG_UP = "hangUp";
    /** The level a peer's stats report while its microphone is on (the audio itself is a device). */
    private static final String SPEAKING_LEVEL = "8000";

    private final QBRTCClient client;
    private final String sessionId;
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final Integer me;
    private volatile Map<String, String> userInfo;
    private volatile QBMediaStreamManager mediaStreamManager;
    private final Set<Integer> accepted = new HashSet<>();
    private final Set<Integer> gone = new HashSet<>();
    private final Set<Integer> connected = new LinkedHashSet<>();
    private ScheduledFuture<?> answerTimer;
    private ScheduledFuture<?> dialTimer;
    private ScheduledFuture<?> statsTimer;
    private final List<QBRTCClientAudioTracksCallback> audioCallbacks = new CopyOnWriteArrayList<>();
    private final List<QBRTCClientVideoTracksCallbacks> videoCallbacks = new CopyOnWriteArrayList<>();
    private final List<QBRTCStatsReportCallback> statsCallbacks = new CopyOnWriteArrayList<>();
    private final List<QBRTCSessionStateCallback> stateCallbacks = new CopyOnWriteArrayList<>();

    QBRTCSession(QBRTCClient client, String sessionId, Integer callerId, List<Integer> opponents,
                 QBRTCTypes.QBConferenceType conferenceType, Integer me, Map<String, String> userInfo) {
        this.client = client;
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.opponents = Collections.unmodifiableList(new ArrayList<>(opponents));
        this.conferenceType = conferenceType;
        this.me = me;
        this.userInfo = userInfo;
        this.state = me.equals(callerId) ? QBRTCSessionState.QB_RTC_SESSION_NEW : QBRTCSessionState.QB_RTC_SESSION_PENDING;
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    /** The caller's info map, or null until one was given. */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    /** Null until this side's media has started (startCall or acceptCall). */
    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public boolean isActive() {
        return state == QBRTCSessionState.QB_RTC_SESSION_CONNECTING || state == QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
    }

    public boolean isDestroyed() {
        return state == QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE || state == QBRTCSessionState.QB_RTC_SESSION_CLOSED;
    }

    public void addAudioTrackCallbacksListener(QBRTCClientAudioTracksCallback callback) {
        audioCallbacks.add(callback);
    }

    public void removeAudioTrackCallbacksListener(QBRTCClientAudioTracksCallback callback) {
        audioCallbacks.remove(callback);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callback) {
        videoCallbacks.add(callback);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks callback) {
        videoCallbacks.remove(callback);
    }

    public void addStatsReportCallback(QBRTCStatsReportCallback callback) {
        statsCallbacks.add(callback);
    }

    public void removeStatsReportCallback(QBRTCStatsReportCallback callback) {
        statsCallbacks.remove(callback);
    }

    public void addSessionCallbacksListener(QBRTCSessionStateCallback callback) {
        stateCallbacks.add(callback);
    }

    /** Caller: rings every opponent; those that do not answer within the answer time are given up. */
    public synchronized void startCall(Map<String, String> userInfo) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_NEW) return;
        this.userInfo = userInfo;
        setState(QBRTCSessionState.QB_RTC_SESSION_CONNECTING);
        startMedia();
        for (Integer opponent : opponents) send(CALL, opponent, userInfo);
        answerTimer = client.schedule(this::answerTimeUp, QBRTCConfig.getAnswerTimeInterval());
        dialTimer = client.scheduleEvery(this::dial, QBRTCConfig.getDialingTimeInterval());
    }

    /** Caller: the offer again to the opponents that have not answered (one who was offline rings once back). */
    private synchronized void dial() {
        if (isDestroyed()) return;
        for (Integer opponent : opponents) {
            if (!gone.contains(opponent) && !accepted.contains(opponent)) send(CALL, opponent, userInfo);
        }
    }

    /** Callee: answers a ringing call and connects to the caller and to those that accepted before. */
    public synchronized void acceptCall(Map<String, String> userInfo) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_PENDING) return;
        cancel(answerTimer);
        setState(QBRTCSessionState.QB_RTC_SESSION_CONNECTING);
        startMedia();
        for (Integer other : others()) send(ACCEPT, other, userInfo);
        connect(callerId);
        for (Integer other : new ArrayList<>(accepted)) connect(other);
    }

    public synchronized void rejectCall(Map<String, String> userInfo) {
        leaveWith(REJECT, userInfo);
    }

    public synchronized void hangUp(Map<String, String> userInfo) {
        leaveWith(HANG_UP, userInfo);
    }

    private void leaveWith(String signal, Map<String, String> userInfo) {
        if (isDestroyed()) return;
        for (Integer other : others()) send(signal, other, userInfo);
        close();
    }

    /** The other participants still in the call. */
    private List<Integer> others() {
        List<Integer> others = new ArrayList<>();
        if (!callerId.equals(me)) others.add(callerId);
        for (Integer opponent : opponents) {
            if (!opponent.equals(me)) others.add(opponent);
        }
        others.removeAll(gone);
        return others;
    }

    /** A signal from another participant (dispatcher thread). */
    synchronized void receive(String signal, Integer from, Map<String, String> info) {
        if (isDestroyed() || gone.contains(from)) return;
        switch (signal) {
            case ACCEPT:
                accepted.add(from);
                client.fire(callbacks -> callbacks.onCallAcceptByUser(this, from, info));
                if (isActive()) connect(from);
                break;
            case REJECT:
                client.fire(callbacks -> callbacks.onCallRejectByUser(this, from, info));
                leave(from);
                break;
            case HANG_UP:
                client.fire(callbacks -> callbacks.onReceiveHangUpFromUser(this, from, info));
                // A caller that hangs up before the call is answered ends it for the callee.
                if (from.equals(callerId) && state == QBRTCSessionState.QB_RTC_SESSION_PENDING) {
                    gone.add(from);
                    close();
                } else {
                    leave(from);
                }
                break;
            default:
        }
    }

    /** Callee: the call rang unanswered for the answer time. */
    void startRinging() {
        answerTimer = client.schedule(() -> {
            synchronized (this) {
                if (state != QBRTCSessionState.QB_RTC_SESSION_PENDING) return;
                client.fire(callbacks -> callbacks.onUserNoActions(this, me));
                close();
            }
        }, QBRTCConfig.getAnswerTimeInterval());
    }

    private synchronized void answerTimeUp() {
        if (isDestroyed()) return;
        for (Integer opponent : opponents) {
            if (gone.contains(opponent) || accepted.contains(opponent) || connected.contains(opponent)) continue;
            client.fire(callbacks -> callbacks.onUserNotAnswer(this, opponent));
            leave(opponent);
            if (isDestroyed()) return;
        }
    }

    private void leave(Integer userId) {
        gone.add(userId);
        if (connected.remove(userId)) {
            mediaStreamManager.removePeer(userId);
            fireState(callback -> callback.onConnectionClosedForUser(this, userId));
        }
        if (others().isEmpty()) close();
    }

    private void startMedia() {
        boolean video = conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        QBMediaStreamManager media = new QBMediaStreamManager(client.context(), video);
        mediaStreamManager = media;
        if (video) {
            // Opening and the first frame are reported together at once although no frame is ever
            // captured; the SDK's camera capturer reports them as the camera really opens and
            // delivers its first frame.
            client.cameraEvent(handler -> {
                handler.onCameraOpening(((QBRTCCameraVideoCapturer) media.getVideoCapturer()).getCameraName());
                handler.onFirstFrameAvailable();
            });
            client.callback(() -> {
                for (QBRTCClientVideoTracksCallbacks callback : videoCallbacks) {
                    callback.onLocalVideoTrackReceive(this, media.getLocalVideoTrack());
                }
            });
        }
        client.callback(() -> {
            for (QBRTCClientAudioTracksCallback callback : audioCallbacks) {
                callback.onLocalAudioTrackReceive(this, media.getLocalAudioTrack());
            }
        });
    }

    private void connect(Integer peer) {
        if (isDestroyed() || gone.contains(peer) || !connected.add(peer)) return;
        QBMediaStreamManager media = mediaStreamManager;
        media.addPeer(peer);
        // Each connection is reported as soon as connect runs after an accept, and
        // onDisconnectedFromUser is never fired here, whereas the SDK reports these as the WebRTC
        // peer connection is negotiated or drops.
        fireState(callback -> callback.onConnectedToUser(this, peer));
        if (media.getLocalVideoTrack() != null) {
            client.callback(() -> {
                for (QBRTCClientVideoTracksCallbacks callback : videoCallbacks) {
                    callback.onRemoteVideoTrackReceive(this, media.getVideoTrack(peer), peer);
                }
            });
        }
        client.callback(() -> {
            for (QBRTCClientAudioTracksCallback callback : audioCallbacks) {
                callback.onRemoteAudioTrackReceive(this, media.getAudioTrack(peer), peer);
            }
        });
        if (state != QBRTCSessionState.QB_RTC_SESSION_CONNECTED) {
            setState(QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
            long interval = QBRTCConfig.getStatsReportInterval();
            if (interval > 0) statsTimer = client.scheduleEvery(this::reportStats, interval);
        }
    }

    private synchronized void reportStats() {
        if (state != QBRTCSessionState.QB_RTC_SESSION_CONNECTED) return;
        for (Integer peer : connected) {
            QBRTCAudioTrack microphone = client.peerMicrophone(peer, sessionId);
            boolean speaking = microphone != null && microphone.enabled();
            // Both values are fixed strings chosen only by whether the peer's microphone track is
            // enabled; the SDK fills the report from the peer connection's measured WebRTC
            // statistics.
            QBRTCStatsReport report = new QBRTCStatsReport(speaking ? "32" : "0", speaking ? SPEAKING_LEVEL : "0");
            for (QBRTCStatsReportCallback callback : statsCallbacks) {
                callback.onStatsReportUpdate(report, peer);
            }
        }
    }

    /** Ends this side of the call: the connections close, then the session. */
    private void close() {
        if (isDestroyed()) return;
        setState(QBRTCSessionState.QB_RTC_SESSION_GOING_TO_CLOSE);
        cancel(answerTimer);
        cancel(dialTimer);
        cancel(statsTimer);
        client.fire(callbacks -> callbacks.onSessionStartClose(this));
        for (Integer peer : connected) {
            mediaStreamManager.removePeer(peer);
            fireState(callback -> callback.onConnectionClosedForUser(this, peer));
        }
        connected.clear();
        if (mediaStreamManager != null && mediaStreamManager.getVideoCapturer() != null) {
            client.cameraEvent(handler -> handler.onCameraClosed());
        }
        setState(QBRTCSessionState.QB_RTC_SESSION_CLOSED);
        client.sessionClosed(this);
    }

    private void setState(QBRTCSessionState newState) {
        state = newState;
        fireState(callback -> callback.onStateChanged(this, newState));
    }

    private void fireState(Consumer<QBRTCSessionStateCallback> event) {
        client.callback(() -> {
            for (QBRTCSessionStateCallback callback : stateCallbacks) event.accept(callback);
        });
    }

    private static void cancel(ScheduledFuture<?> timer) {
        if (timer != null) timer.cancel(false);
    }

    private void send(String signal, Integer to, Map<String, String> info) {
        QBChatMessage message = new QBChatMessage();
        message.setProperty("moduleIdentifier", "WebRTCVideoChat");
        message.setProperty("signalType", signal);
        message.setProperty("sessionID", sessionId);
        message.setProperty("callerID", String.valueOf(callerId));
        StringBuilder ids = new StringBuilder();
        for (Integer opponent : opponents) ids.append(ids.length() == 0 ? "" : ",").append(opponent);
        message.setProperty("opponentsIDs", ids.toString());
        message.setProperty("callType", conferenceType.name());
        if (info != null) message.setProperty("userInfo", new JSONObject(info).toString());
        client.post(() -> client.signaling(to).sendMessage(message));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QBRTCSession && ((QBRTCSession) o).sessionId.equals(sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    @Override
    public String toString() {
        return "QBRTCSession{id=" + sessionId + ", caller=" + callerId + ", opponents=" + opponents + ", type="
                + conferenceType + ", state=" + state + "}";
    }
}
