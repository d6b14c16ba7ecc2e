// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.view.QBRTCVideoTrack): a local or
// remote video track with its enabled state and the one view it is rendered into. No frames flow: the camera
// is a device and the view a plain renderer.
package com.quickblox.videochat.webrtc.view;

public class QBRTCVideoTrack {
    private volatile boolean enabled = true;
    private QBRTCSurfaceView renderer;

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void addRenderer(QBRTCSurfaceView renderer) {
        this.renderer = renderer;
    }

    public synchronized QBRTCSurfaceView getRenderer() {
        return renderer;
    }

    public synchronized void removeRenderer(QBRTCSurfaceView renderer) {
        if (this.renderer == renderer) this.renderer = null;
    }
}
