// Stand-in for WebRTC (org.webrtc.RendererCommon): the scaling types a video renderer accepts.
package org.webrtc;

public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
}
