/*
 * Reads a command string and an optional message object holding a type and text for a web view.
 * type stays "html" when no message object can be read.
 */
package com.tellanix.uim.manager.api.models;

import android.annotation.TargetApi;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMessage {
    private String text;
    private final String TYPE_HTML = "html";
    private String type = TYPE_HTML;

    private JSONObject message;
    private String command;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public WebViewMessage(JSONObject jsonObject) {
        // command is an empty string when absent.
        this.command = jsonObject.optString("command");

        try {
            // getJSONObject throws JSONException when message is missing or not an object; the
            // catch leaves type at the html default and text null.
            this.message = jsonObject.getJSONObject("message");
            if (!jsonObject.isNull("message")) {
                // With a message present, a missing type becomes an empty string and replaces the
                // html default.
                this.type = this.message.optString("type");
                this.text = this.message.optString("text");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getCommand() {
        return command;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
