// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): where dialog messages to this user arrive.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBIncomingMessagesManager {
    private final List<QBChatDialogMessageListener> listeners = new CopyOnWriteArrayList<>();

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        listeners.add(listener);
    }

    public List<QBChatDialogMessageListener> listeners() {
        return listeners;
    }
}
