// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.BaseSession): the base of a call
// session, with its state.
package com.quickblox.videochat.webrtc;

public class BaseSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_PENDING,
        QB_RTC_SESSION_CONNECTING,
        QB_RTC_SESSION_CONNECTED,
        QB_RTC_SESSION_GOING_TO_CLOSE,
        QB_RTC_SESSION_CLOSED
    }

    protected volatile QBRTCSessionState state;

    public QBRTCSessionState getState() {
        return state;
    }
}
