/*
 * Holds the address list and credentials for one TURN server read from JSON; url may be an array
 * of strings or a single string.
 */
package com.tellanix.uim.manager.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TurnServer {
    private ArrayList<String> urls = new ArrayList<>();
    private String username;
    private String password;

    public TurnServer(JSONObject jsonObject){
        JSONArray jsonArray = jsonObject.optJSONArray("url");
        if (jsonArray != null){

            for (int i = 0, size = jsonArray.length(); i < size; i++){
                String url = jsonArray.optString(i);
                if (url != null){
                    urls.add(url);
                }
            }
        }else{
            // In the single-value branch a missing url key still adds one entry, the empty string
            // that optString returns.
            String url = jsonObject.optString("url");
            if (url != null){
                urls.add(url);
            }
        }

        // Missing credentials become empty strings, not null.
        username = jsonObject.optString("username");
        password = jsonObject.optString("password");
    }

    public String getPassword() {
        return password;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }
}
