// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.callbacks): what a QBRTCClient tells
// of its sessions: a new incoming one, the end of one, besides the participants' answers.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks extends QBRTCSessionEventsCallback {
    void onReceiveNewSession(QBRTCSession session);

    void onUserNoActions(QBRTCSession session, Integer userId);

    void onSessionStartClose(QBRTCSession session);

    void onSessionClosed(QBRTCSession session);
}
