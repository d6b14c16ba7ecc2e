// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): the logged-in user's contacts, kept by the
// in-process backend with XMPP subscription states (mutual mode).
package com.quickblox.chat;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.chat.model.QBRosterEntry;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBRoster {
    public enum SubscriptionMode { mutual, manual }

    private final QBChatService chatService;
    private final SubscriptionMode mode;
    private final List<QBRosterListener> listeners = new CopyOnWriteArrayList<>();
    private volatile QBSubscriptionListener subscriptionListener;

    QBRoster(QBChatService chatService, SubscriptionMode mode) {
        this.chatService = chatService;
        this.mode = mode;
    }

    private int owner() {
        return chatService.getUser().getId();
    }

    void setSubscriptionListener(QBSubscriptionListener listener) {
        this.subscriptionListener = listener;
    }

    public QBSubscriptionListener subscriptionListener() {
        return subscriptionListener;
    }

    public List<QBRosterListener> listeners() {
        return listeners;
    }

    public void addRosterListener(QBRosterListener listener) {
        listeners.add(listener);
    }

    public Collection<QBRosterEntry> getEntries() {
        return QuickbloxBackend.get().rosterEntries(owner());
    }

    public QBRosterEntry getEntry(int userId) {
        return QuickbloxBackend.get().rosterEntry(owner(), userId);
    }

    public boolean contains(int userId) {
        return getEntry(userId) != null;
    }

    /**
     * The groups argument is ignored in this stub; only a subscription is made, while the
     * QuickBlox roster also files the new contact under the given groups.
     */
    public void createEntry(int userId, String[] groups) {
        QuickbloxBackend.get().subscribe(owner(), userId);
    }

    public void subscribe(int userId) {
        QuickbloxBackend.get().subscribe(owner(), userId);
    }

    public void unsubscribe(int userId) {
        QuickbloxBackend.get().unsubscribe(owner(), userId);
    }

    public void confirmSubscription(int userId) {
        QuickbloxBackend.get().confirmSubscription(owner(), userId);
    }

    public void reject(int userId) {
        QuickbloxBackend.get().reject(owner(), userId);
    }

    public void removeEntry(QBRosterEntry entry) {
        QuickbloxBackend.get().removeEntry(owner(), entry.getUserId());
    }
}
