// Stand-in for the QuickBlox Android SDK (com.quickblox.messages.model): the device of a push subscription.
package com.quickblox.messages.model;

public class QBDevice {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
