// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCClient): the calls of one client
// context. It makes sessions to call out, and, once prepared, takes the call signals that arrive on the
// signalling channels added to it: a call signal with a new session id rings here as a new session. Its
// listeners hear of sessions and answers on the main thread, as the SDK's own do.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.backend.QBClient;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class QBRTCClient implements QBSignaling.SignalListener {
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "quickblox-rtc-timers");
        thread.setDaemon(true);
        return thread;
    });

    private final QBClient context;
    private final QBChatService chatService;
    private final List<QBRTCClientSessionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, QBRTCSession> sessions = new ConcurrentHashMap<>();
    /** Sessions that ended here: their repeated call signals ring no more. */
    private final Set<String> ended = ConcurrentHashMap.newKeySet();
    private volatile CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;
    private volatile boolean processing;

    private QBRTCClient(QBClient context) {
        this.context = context;
        this.chatService = QBChatService.getInstance();
    }

    public static QBRTCClient getInstance(Context context) {
        QBClient client = QBClient.current();
        return client.singleton(QBRTCClient.class, () -> new QBRTCClient(client));
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks callback) {
        callbacks.add(callback);
    }

    public void setCameraErrorHandler(CameraVideoCapturer.CameraEventsHandler handler) {
        cameraEventsHandler = handler;
    }

    /** Takes the calls that arrive on signaling. */
    public void addSignaling(QBSignaling signaling) {
        signaling.addMessageListener(this);
    }

    /** From now on, incoming calls ring as new sessions. */
    public void prepareToProcessCalls() {
        processing = true;
    }

    /** Hangs up the open sessions; no more calls ring and no more callbacks are made. */
    public void destroy() {
        processing = false;
        callbacks.clear();
        for (QBRTCSession session : new ArrayList<>(sessions.values())) {
            session.hangUp(null);
        }
    }

    /** A new outgoing session; nothing is sent until startCall. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        if (!chatService.isLoggedIn()) throw new IllegalStateException("Chat is not logged in");
        Integer me = chatService.getUser().getId();
        QBRTCSession session = new QBRTCSession(this, UUID.randomUUID().toString(), me, opponents, type, me, null);
        sessions.put(session.getSessionID(), session);
        return session;
    }

    @Override
    public void processSignal(QBSignaling signaling, QBChatMessage signal) {
        if (!processing || !chatService.isLoggedIn()) return;
        String sessionId = (String) signal.getProperty("sessionID");
        String type = (String) signal.getProperty("signalType");
        Map<String, String> info = userInfo((String) signal.getProperty("userInfo"));
        QBRTCSession session = sessions.get(sessionId);
        if (session != null) {
            session.receive(type, signal.getSenderId(), info);
            return;
        }
        if (!QBRTCSession.CALL.equals(type) || ended.contains(sessionId)) return;
        List<Integer> opponents = new ArrayList<>();
        for (String id : ((String) signal.getProperty("opponentsIDs")).split(",")) {
            opponents.add(Integer.valueOf(id));
        }
        session = new QBRTCSession(this, sessionId, Integer.valueOf((String) signal.getProperty("callerID")), opponents,
                QBRTCTypes.QBConferenceType.valueOf((String) signal.getProperty("callType")),
                chatService.getUser().getId(), info);
        sessions.put(sessionId, session);
        session.startRinging();
        QBRTCSession ringing = session;
        fire(callback -> callback.onReceiveNewSession(ringing));
    }

    private static Map<String, String> userInfo(String json) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> info = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, object.getString(key));
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- for the sessions ------------------------------------------------------------------

    QBClient context() {
        return context;
    }

    QBSignaling signaling(Integer participant) {
        QBSignaling signaling = chatService.getVideoChatWebRTCSignalingManager().createSignaling(participant);
        signaling.addMessageListener(this);
        return signaling;
    }

    void post(Runnable work) {
        QuickbloxBackend.get().dispatch(context, work);
    }

    /** A callback to the app: later, on the main thread (where the SDK calls its listeners), in order. */
    void callback(Runnable work) {
        new Handler(Looper.getMainLooper()).post(() -> context.run(work));
    }

    void fire(Consumer<QBRTCClientSessionCallbacks> event) {
        callback(() -> {
            for (QBRTCClientSessionCallbacks callback : callbacks) event.accept(callback);
        });
    }

    void cameraEvent(Consumer<CameraVideoCapturer.CameraEventsHandler> event) {
        post(() -> {
            CameraVideoCapturer.CameraEventsHandler handler = cameraEventsHandler;
            if (handler != null) event.accept(handler);
        });
    }

    ScheduledFuture<?> schedule(Runnable work, long seconds) {
        return TIMERS.schedule(() -> post(work), seconds, TimeUnit.SECONDS);
    }

    ScheduledFuture<?> scheduleEvery(Runnable work, long seconds) {
        return TIMERS.scheduleAtFixedRate(() -> post(work), seconds, seconds, TimeUnit.SECONDS);
    }

    void sessionClosed(QBRTCSession session) {
        sessions.remove(session.getSessionID());
        ended.add(session.getSessionID());
        fire(callback -> callback.onSessionClosed(session));
    }

    /** The microphone of a peer in a session: what its stats report tells of (the audio is a device). */
    QBRTCAudioTrack peerMicrophone(Integer peer, String sessionId) {
        QBChatService service = QuickbloxBackend.get().onlineService(peer);
        QBRTCClient client = service == null ? null : service.client().singleton(QBRTCClient.class, () -> null);
        QBRTCSession session = client == null ? null : client.sessions.get(sessionId);
        QBMediaStreamManager media = session == null ? null : session.getMediaStreamManager();
        return media == null ? null : media.getLocalAudioTrack();
    }
}
