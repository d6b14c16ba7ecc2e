package com.briteria.uimtoolkit;

/**
 * Result type for queryDeviceId; its id is compared with the configured device id.
 */
public class DeviceIdResponse {
    private String deviceId;

    public String getDeviceId() {
        return this.deviceId;
    }
}
