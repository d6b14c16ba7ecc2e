/*
 * Immutable event carrying one identifier string, fixed at construction.
 */
package com.tellanix.uim.utils.observer;

public class DuplicateDeviceEvent {
    private String identifier;

    public DuplicateDeviceEvent(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
