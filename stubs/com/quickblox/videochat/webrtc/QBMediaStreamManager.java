// Stand-in for the QuickBlox Android SDK (com.quickblox.videochat.webrtc.QBMediaStreamManager): the tracks of a
// started session, local and per connected peer, and the camera of a video call.
package com.quickblox.videochat.webrtc;

import com.quickblox.backend.QBClient;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.webrtc.CameraVideoCapturer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QBMediaStreamManager {
    private final QBRTCVideoTrack localVideoTrack;
    private final QBRTCAudioTrack localAudioTrack = new QBRTCAudioTrack();
    private final QBRTCCameraVideoCapturer videoCapturer;
    private final Map<Integer, QBRTCVideoTrack> videoTracks = new ConcurrentHashMap<>();
    private final Map<Integer, QBRTCAudioTrack> audioTracks = new ConcurrentHashMap<>();

    QBMediaStreamManager(QBClient context, boolean video) {
        localVideoTrack = video ? new QBRTCVideoTrack() : null;
        videoCapturer = video ? new QBRTCCameraVideoCapturer(context) : null;
    }

    public QBRTCVideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public QBRTCAudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public QBRTCVideoTrack getVideoTrack(Integer userId) {
        return videoTracks.get(userId);
    }

    public QBRTCAudioTrack getAudioTrack(Integer userId) {
        return audioTracks.get(userId);
    }

    public CameraVideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /**
     * Remote tracks are plain objects made here when a peer is added, with no received media
     * behind them, unlike the SDK, whose remote tracks come from the WebRTC peer connection.
     */
    void addPeer(Integer userId) {
        if (localVideoTrack != null) videoTracks.put(userId, new QBRTCVideoTrack());
        audioTracks.put(userId, new QBRTCAudioTrack());
    }

    void removePeer(Integer userId) {
        videoTracks.remove(userId);
        audioTracks.remove(userId);
    }
}
