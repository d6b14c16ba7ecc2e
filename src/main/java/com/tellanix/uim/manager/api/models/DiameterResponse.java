/*
 * Wraps a server reply made of a status flag (false when absent), a message and an optional data
 * object.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class DiameterResponse {

    private boolean status;
    private String  msg;
    private DiameterData data;

    public DiameterResponse(JSONObject json) {
        status = json.optBoolean("status");
        msg = json.optString("msg");
        JSONObject dataJson = json.optJSONObject("data");
        // Null when data is missing or is not an object, so getData callers must check for null.
        data = dataJson != null ? new DiameterData(dataJson) : null;
    }

    public DiameterData getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public boolean getStatus() {
        return status;
    }
}
