// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.QBWebRTCSignaling): the WebRTC signalling channel
// of one chat connection with one other user. A sent signal goes through the in-process backend to the other
// user's connection, if that user is online and neither side blocks the other; there it reaches the channel's
// listeners on the dispatcher thread.
package com.quickblox.chat;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.model.QBChatMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBWebRTCSignaling implements QBSignaling {
    private final QBChatService chatService;
    private final Integer participant;
    private final List<SignalListener> listeners = new CopyOnWriteArrayList<>();

    QBWebRTCSignaling(QBChatService chatService, Integer participant) {
        this.chatService = chatService;
        this.participant = participant;
    }

    @Override
    public Integer getParticipant() {
        return participant;
    }

    @Override
    public void sendMessage(QBChatMessage signal) {
        if (!chatService.isLoggedIn()) return;
        Integer me = chatService.getUser().getId();
        QBChatMessage sent = QuickbloxBackend.copy(signal);
        sent.setSenderId(me);
        sent.setRecipientId(participant);
        QuickbloxBackend backend = QuickbloxBackend.get();
        QBChatService receiver = backend.onlineService(participant);
        if (receiver == null || backend.blocked(me, participant)) return;
        backend.dispatch(receiver.client(), () -> receiver.getVideoChatWebRTCSignalingManager().deliver(me, sent));
    }

    @Override
    public void addMessageListener(SignalListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeMessageListener(SignalListener listener) {
        listeners.remove(listener);
    }

    void receive(QBChatMessage signal) {
        for (SignalListener listener : listeners) {
            listener.processSignal(this, signal);
        }
    }

    @Override
    public String toString() {
        return "QBWebRTCSignaling{participant=" + participant + "}";
    }
}
