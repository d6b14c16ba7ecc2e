// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.callbacks): a session's state and
// its connections with each peer. The app overrides both the session-typed and the BaseSession-typed forms of
// the peer methods, so both are declared; the stand-in fires the session-typed ones.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCSessionStateCallback {
    void onStateChanged(QBRTCSession session, BaseSession.QBRTCSessionState state);

    void onConnectedToUser(QBRTCSession session, Integer userId);

    void onDisconnectedFromUser(QBRTCSession session, Integer userId);

    void onConnectionClosedForUser(QBRTCSession session, Integer userId);

    void onConnectedToUser(BaseSession session, Integer userId);

    void onDisconnectedFromUser(BaseSession session, Integer userId);
}
