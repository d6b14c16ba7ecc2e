/*
 * Holds the id string from a data object, empty when the key is missing.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class DiameterData {

    private String id;

    public DiameterData(JSONObject json) {
        id = json.optString("id");
    }

    public String getId() {
        return id;
    }
}
