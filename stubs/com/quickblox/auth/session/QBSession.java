// Stand-in for the QuickBlox Android SDK (com.quickblox.auth.session): an API session.
package com.quickblox.auth.session;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }
}
