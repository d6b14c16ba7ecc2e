// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.callbacks): the audio tracks of a
// session: the local one when media starts, a remote one per connected peer.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;

public interface QBRTCClientAudioTracksCallback<T extends BaseSession> {
    void onLocalAudioTrackReceive(T session, QBRTCAudioTrack audioTrack);

    void onRemoteAudioTrackReceive(T session, QBRTCAudioTrack audioTrack, Integer userId);
}
