/*
 * Mutable holder pairing a connected flag with a session token string; the fields stay false and
 * null until they are set.
 */
package com.tellanix.uim.call.model;

public class ConnectionStatus {
  private boolean connected;
  private String sessionToken;

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public boolean isConnected() {
    return connected;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }
}
