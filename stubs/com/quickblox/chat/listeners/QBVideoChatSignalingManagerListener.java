// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.listeners): told of each new signalling channel.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {
    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
