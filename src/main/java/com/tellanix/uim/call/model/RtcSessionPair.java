/*
 * Keeps one video track and one audio track together so they can be passed around as a unit.
 */
package com.tellanix.uim.call.model;

import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public class RtcSessionPair {

  /**
   * client holds the video track and session holds the audio track, matching the constructor's
   * argument order.
   */
  private QBRTCVideoTrack client;
  private QBRTCAudioTrack session;

  public RtcSessionPair(QBRTCVideoTrack client, QBRTCAudioTrack session) {
    this.client = client;
    this.session = session;
  }

  public QBRTCAudioTrack getSession() {
    return session;
  }

  public QBRTCVideoTrack getClient() {
    return client;
  }
}
