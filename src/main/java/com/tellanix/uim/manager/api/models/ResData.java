/*
 * Wraps an API reply that has a status flag, a message and an optional data object, which is kept
 * as raw JSON for the caller to read.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ResData {
    private boolean status;
    private String msg;
    private JSONObject data;

    public ResData(JSONObject jData){
        this.status = jData.optBoolean("status", false);
        this.msg = jData.optString("msg");
        // data
        try {
            // data stays null when it is absent or JSON null; a non-object value makes
            // getJSONObject throw, and the swallowed exception also leaves it null.
            if (!jData.isNull("data")){
                this.data = jData.getJSONObject("data");
            }
        } catch (JSONException e) {}
    }

    public JSONObject getData() {
        return data;
    }
    public String getMsg() {
        return msg;
    }
    public boolean getStatus() {
        return status;
    }
}
