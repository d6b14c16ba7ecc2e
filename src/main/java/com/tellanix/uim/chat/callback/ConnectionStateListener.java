/*
 * Callback invoked with a ConnectionState whenever a chat connection's state changes.
 */
package com.tellanix.uim.chat.callback;

import com.tellanix.uim.call.model.ConnectionState;

public interface ConnectionStateListener {
  void onConnectionStateChanged(ConnectionState connectionState);
}
