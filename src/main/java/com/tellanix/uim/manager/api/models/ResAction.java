/*
 * Wraps an API reply made of status, msg and data, where data may be a single object or an array
 * of objects. Both forms become a list of Action items. A missing status reads as false and a
 * missing msg as an empty string.
 */
package com.tellanix.uim.manager.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResAction {
    private boolean status;
    private String msg;
    private ArrayList<Action> data;

    public ResAction(JSONObject jData){
        this.status = jData.optBoolean("status", false);
        this.msg = jData.optString("msg");
        this.data = new ArrayList<>();

        // data
        JSONArray jsonArray = jData.optJSONArray("data");
        // When data is an array, each object element becomes an Action and other elements are
        // skipped. Otherwise a single object gives a one-element list, and any other value gives
        // an empty list.
        if (jsonArray != null) {
            for (int i = 0, size = jsonArray.length(); i < size; i++) {
                JSONObject JObject = jsonArray.optJSONObject(i);
                if (JObject != null) {
                    data.add(new Action(JObject));
                }
            }
        }else{
            JSONObject JObject = jData.optJSONObject("data");
            if (JObject != null) {
                data.add(new Action(JObject));
            }
        }
    }

    public ArrayList<Action> getData() {
        return data;
    }
    public String getMsg() {
        return msg;
    }
    public boolean getStatus() {
        return status;
    }
}
