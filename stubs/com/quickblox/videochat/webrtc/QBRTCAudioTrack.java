// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCAudioTrack): a local or remote
// audio track. The microphone and the speaker are devices: the track carries its enabled (unmuted) state.
package com.quickblox.videochat.webrtc;

public class QBRTCAudioTrack {
    private volatile boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
