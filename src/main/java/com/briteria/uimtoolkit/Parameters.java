/*
 * Parses the app configuration returned by the parameters request: flat string settings, a chat
 * menu and a list of TURN server configs. String keys read with optString become "" when absent.
 * "chatMenu" must be a JSON object, since ChatMenu2 reads from it directly; "turnServer" may be an
 * array or a single object, like the chat menu's "attach".
 */
package com.briteria.uimtoolkit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class Parameters {
    private String s3Bucket;
    private String apiEndpoint;
    private String authSecret;
    private String appId;
    private String chatEndopint;
    private String authKey;
    private String accountKey;
    private ChatMenu2 chatMenu;
    private String appUrl;
    private ArrayList<TurnServerConfig> turnServers;

    Parameters(JSONObject object) {
        this.s3Bucket = object.optString("s3Bucket");
        this.apiEndpoint = object.optString("apiEndpoint");
        this.authSecret = object.optString("authSecret");
        this.appId = object.optString("appId");
        // The JSON key matches the field name exactly as spelled.
        this.chatEndopint = object.optString("chatEndopint");
        this.authKey = object.optString("authKey");
        this.accountKey = object.optString("accountKey");
        this.chatMenu = new ChatMenu2(object.optJSONObject("chatMenu"));
        this.appUrl = object.optString("appUrl");

        this.turnServers = new ArrayList<>();

        // Array entries that are not objects are skipped; if the key holds neither an array nor an
        // object, the list stays empty.
        JSONArray turnServerArray = object.optJSONArray("turnServer");
        if (turnServerArray != null) {
            int count = turnServerArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = turnServerArray.optJSONObject(i);
                if (item != null) {
                    this.turnServers.add(new TurnServerConfig(item));
                }
            }
        } else {
            JSONObject result = object.optJSONObject("turnServer");
            if (result != null) {
                this.turnServers.add(new TurnServerConfig(result));
            }
        }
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

    public ChatMenu2 getChatMenu() {
        return chatMenu;
    }

    public String getS3Bucket() {
        return s3Bucket;
    }

    /**
     * Returns the internal list, not a copy, so callers that modify it change this object.
     */
    public ArrayList<TurnServerConfig> getTurnServers() {
        return turnServers;
    }

    public String description() {
        return "";
    }
}
