// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.QBVideoChatWebRTCSignalingManager): keeps one
// signalling channel per other user for a chat connection. A channel is made when this side first signals a
// user (createdLocally) or when a user first signals this side; the manager's listeners hear of each new one.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBVideoChatWebRTCSignalingManager {
    private final QBChatService chatService;
    private final List<QBVideoChatSignalingManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, QBWebRTCSignaling> signalings = new HashMap<>();

    QBVideoChatWebRTCSignalingManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.add(listener);
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.remove(listener);
    }

    /** The channel with participant, made (and announced) on first use. */
    public QBWebRTCSignaling createSignaling(Integer participant) {
        return signaling(participant, true);
    }

    private QBWebRTCSignaling signaling(Integer participant, boolean createdLocally) {
        QBWebRTCSignaling signaling;
        synchronized (this) {
            signaling = signalings.get(participant);
            if (signaling != null) return signaling;
            signaling = new QBWebRTCSignaling(chatService, participant);
            signalings.put(participant, signaling);
        }
        for (QBVideoChatSignalingManagerListener listener : listeners) {
            listener.signalingCreated(signaling, createdLocally);
        }
        return signaling;
    }

    /** A signal from another user arrives (on the dispatcher thread, this connection's context current). */
    void deliver(Integer from, QBChatMessage signal) {
        if (!chatService.isLoggedIn()) return;
        signaling(from, false).receive(signal);
    }
}
