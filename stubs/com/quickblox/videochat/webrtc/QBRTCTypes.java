// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBRTCTypes): the conference types.
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO,
        QB_CONFERENCE_TYPE_AUDIO
    }
}
