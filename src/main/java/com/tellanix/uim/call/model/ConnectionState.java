/*
 * Lists the states a chat connection reports to connection state listeners.
 */
package com.tellanix.uim.call.model;

public enum ConnectionState {
  Connected,
  Connecting,
  Closed
}
