/*
 * A QuickBlox WebRTC surface view subclass that only forwards its two constructors to the parent.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.util.AttributeSet;

public class RTCVideoView extends com.quickblox.videochat.webrtc.view.QBRTCSurfaceView {

    public RTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTCVideoView(Context context) {
        super(context);
    }
}
