/*
 * Reads a command string and a message object holding a type and content from a web-view reply.
 */
package com.tellanix.uim.manager.api.models;

import android.annotation.TargetApi;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewResponse {
    private String command;
    private String content;
    private String type;

    private JSONObject message;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public WebViewResponse(JSONObject jsonObject){
        // command is an empty string when absent.
        this.command = jsonObject.optString("command");
        try {
            // A missing or non-object message throws and is caught, leaving type and content null;
            // a message present but lacking those keys gives empty strings.
            this.message = jsonObject.getJSONObject("message");
            if (!jsonObject.isNull("message")) {
                this.type = this.message.optString("type");
                this.content = this.message.optString("content");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getCommand() {
        return command;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
