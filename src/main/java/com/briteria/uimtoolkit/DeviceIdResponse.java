/*
 * Wraps the "data" object of a device-id reply, reading "deviceID" as a string that is empty when
 * absent.
 */
package com.briteria.uimtoolkit;

import org.json.JSONObject;

public class DeviceIdResponse {
    private String deviceId;

    DeviceIdResponse(JSONObject object) {
        this.deviceId = object.optString("deviceID");
    }

    public String getDeviceId() {
        return this.deviceId;
    }
}
