// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): system messages, sent to one user through the
// in-process backend and never stored.
package com.quickblox.chat;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBSystemMessagesManager {
    private final QBChatService chatService;
    private final List<QBSystemMessageListener> listeners = new CopyOnWriteArrayList<>();

    QBSystemMessagesManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        listeners.add(listener);
    }

    public void removeSystemMessageListener(QBSystemMessageListener listener) {
        listeners.remove(listener);
    }

    public List<QBSystemMessageListener> listeners() {
        return listeners;
    }

    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        if (!chatService.isLoggedIn()) throw new SmackException.NotConnectedException();
        QuickbloxBackend.get().sendSystemMessage(chatService, message, null);
    }

    public void sendSystemMessage(QBChatMessage message, QBEntityCallback<Void> callback) {
        if (!chatService.isLoggedIn()) {
            if (callback != null) {
                QuickbloxBackend.get().dispatch(chatService.client(),
                        () -> callback.onError(new QBResponseException(401, "Not connected to chat")));
            }
            return;
        }
        QuickbloxBackend.get().sendSystemMessage(chatService, message, callback);
    }
}
