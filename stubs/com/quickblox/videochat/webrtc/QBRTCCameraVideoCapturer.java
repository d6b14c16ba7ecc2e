// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCCameraVideoCapturer): the camera
// of a video call. The camera is a device: this one only knows which way it faces, and switching answers
// later, on the dispatcher thread.
package com.quickblox.videochat.webrtc;

import com.quickblox.backend.QBClient;
import com.quickblox.backend.QuickbloxBackend;

import org.webrtc.CameraVideoCapturer;

public class QBRTCCameraVideoCapturer implements CameraVideoCapturer {
    private final QBClient context;
    private volatile boolean front = true;

    QBRTCCameraVideoCapturer(QBClient context) {
        this.context = context;
    }

    public String getCameraName() {
        return front ? "front" : "back";
    }

    public void switchCamera(CameraSwitchHandler handler) {
        QuickbloxBackend.get().dispatch(context, () -> {
            front = !front;
            if (handler != null) handler.onCameraSwitchDone(front);
        });
    }
}
