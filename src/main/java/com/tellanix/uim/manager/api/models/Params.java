/*
 * Holds the app configuration sent by the server: a storage bucket, endpoints, app credentials, an
 * app url, a chat menu and a TurnServer list. Like the attach key in ChatMenu, the turnServer key
 * may be a single object or an array, and both are normalized into a list. description turns the
 * whole object back into JSON through Gson.
 */
package com.tellanix.uim.manager.api.models;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Params {

    private String            s3Bucket;
    private String            apiEndpoint;
    private String            authSecret;
    private String            appId;
    private String            chatEndopint;
    private String            authKey;
    private String            accountKey;
    private ChatMenu          chatMenu;
    private String            appUrl;
    private ArrayList<TurnServer> turnServers;

    public Params(JSONObject json) {
        // Each string key missing from the JSON becomes an empty string.
        s3Bucket = json.optString("s3Bucket");
        apiEndpoint = json.optString("apiEndpoint");
        authSecret = json.optString("authSecret");
        appId = json.optString("appId");
        chatEndopint = json.optString("chatEndopint");
        authKey = json.optString("authKey");
        accountKey = json.optString("accountKey");
        chatMenu = new ChatMenu(json.optJSONObject("chatMenu"));
        appUrl = json.optString("appUrl");

        // Always created, so getTurnServers returns an empty list rather than null when the key is
        // missing.
        turnServers = new ArrayList<>();
        JSONArray serverArray = json.optJSONArray("turnServer");
        if (serverArray != null) {
            int count = serverArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject serverJson = serverArray.optJSONObject(i);
                // Array elements that are not objects are skipped.
                if (serverJson != null)
                    turnServers.add(new TurnServer(serverJson));
            }
        } else {
            JSONObject serverJson = json.optJSONObject("turnServer");
            if (serverJson != null) {
                turnServers.add(new TurnServer(serverJson));
            }
        }

    }

    public String description() {
        // Gson serializes every non-transient field by reflection, using the Java field names as
        // keys and including the nested ChatMenu, its attachments and the TurnServer list.
        Gson param = new Gson();
        return param.toJson(this);
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getChatEndopint() {
        return chatEndopint;
    }

    public ChatMenu getChatMenu() {
        return chatMenu;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    public ArrayList<TurnServer> getTurnServers() {
        return turnServers;
    }

}
