// Stand-in for WebRTC (org.webrtc.PeerConnection): only IceServer, a holder of one ICE/TURN server entry
// that QBRTCConfig keeps. No peer connection is made: the QuickBlox stand-in connects peers in process.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class PeerConnection {

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }
}
