package com.tellanix.uim.call.model;

import com.quickblox.videochat.webrtc.q0.c_2;
import com.quickblox.videochat.webrtc.r;

/**
 * Keeps a client and its session together; neither can be changed after construction.
 */
public class RtcSessionPair {

  private c_2 client;
  private r session;

  public RtcSessionPair(c_2 client, r session) {
    this.client = client;
    this.session = session;
  }

  public r getSession() {
    return session;
  }

  public c_2 getClient() {
    return client;
  }
}
