package com.briteria.uimtoolkit;

/**
 * The login is bound to another device than the one that asks.
 */
public class DeviceMismatchException extends Exception {
    public DeviceMismatchException(String message) {
        super(message);
    }
}
