// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.exception): a chat error given to listeners.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
