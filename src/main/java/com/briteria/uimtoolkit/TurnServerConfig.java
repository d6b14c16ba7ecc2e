/*
 * Collects the URLs of one TURN server entry; "url" may be an array, whose elements are each
 * converted to text, or a single value.
 */
package com.briteria.uimtoolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class TurnServerConfig {
    private ArrayList<String> urls;

    TurnServerConfig(JSONObject object) {
        this.urls = new ArrayList<>();

        JSONArray urlsArray = object.optJSONArray("url");
        if (urlsArray != null) {
            int count = urlsArray.length();
            for (int i = 0; i < count; i++) {
                String url = urlsArray.optString(i);
                if (url != null) {
                    this.urls.add(url);
                }
            }
        }
        else {
            // optString returns "" for a missing key, so an entry without "url" still yields one
            // empty URL.
            String url = object.optString("url");
            if (url != null) {
                this.urls.add(url);
            }
        }

        object.optString("username");
        object.optString("password");
    }

}
