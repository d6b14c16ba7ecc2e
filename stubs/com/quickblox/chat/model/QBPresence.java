// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a contact's presence.
package com.quickblox.chat.model;

public class QBPresence {
    public enum Type { online, offline }

    private final Integer userId;
    private final Type type;
    private final String status;

    public QBPresence(Integer userId, Type type, String status) {
        this.userId = userId;
        this.type = type;
        this.status = status;
    }

    public Integer getUserId() {
        return userId;
    }

    public Type getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
