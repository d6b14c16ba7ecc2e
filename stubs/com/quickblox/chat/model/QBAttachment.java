// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a message attachment (a blob id and type).
package com.quickblox.chat.model;

public class QBAttachment {
    private final String type;
    private String id;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
