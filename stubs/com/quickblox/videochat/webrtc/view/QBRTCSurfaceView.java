// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.view.QBRTCSurfaceView): the video view,
// a plain renderer (see the org.webrtc.SurfaceViewRenderer stand-in).
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class QBRTCSurfaceView extends SurfaceViewRenderer {

    public QBRTCSurfaceView(Context context) {
        super(context);
    }

    public QBRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
