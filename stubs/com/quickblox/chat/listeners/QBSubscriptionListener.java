// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.listeners): another user asks to be a contact.
package com.quickblox.chat.listeners;

public interface QBSubscriptionListener {
    void subscriptionRequested(int userId);
}
