/*
 * Two session event kinds: a session opening and a session closing.
 */
package com.tellanix.uim.utils.observer.model;

public enum RTCSessionType {
    NewSession,
    CloseSession
}
