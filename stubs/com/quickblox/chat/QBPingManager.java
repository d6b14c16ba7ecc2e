// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): chat keep-alive pings. The in-process
// connection never drops, so no ping fails.
package com.quickblox.chat;

import org.jivesoftware.smackx.ping.PingFailedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBPingManager {
    private int pingInterval;
    private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<>();

    public void setPingInterval(int seconds) {
        this.pingInterval = seconds;
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        listeners.add(listener);
    }
}
