/*
 * Enumerates sync progress: in progress, finished, or failed.
 */
package com.tellanix.uim.call.model;

public enum SyncState {
  Syncing,
  Synced,
  Sync_failed
}
