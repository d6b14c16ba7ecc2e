// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.QBSignaling): the signalling channel between the
// logged-in user and one other user. Call signals are chat messages of their own kind, carried by the
// in-process backend to the other user's channel and handed to the listeners added there (the QBRTCClient).
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

public interface QBSignaling {

    /** Takes the signals that arrive on a channel (stand-in internal; QBRTCClient is the one listener). */
    interface SignalListener {
        void processSignal(QBSignaling signaling, QBChatMessage signal);
    }

    /** The other user of this channel. */
    Integer getParticipant();

    void sendMessage(QBChatMessage signal);

    void addMessageListener(SignalListener listener);

    void removeMessageListener(SignalListener listener);
}
