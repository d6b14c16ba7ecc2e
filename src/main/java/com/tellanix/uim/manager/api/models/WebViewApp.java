/*
 * Describes a web-view app message read from JSON. The payload sits under "message", with its type
 * stored there directly and the display fields (body, colors, icon, title, target URL) under
 * message.extension. isUncomplete reports whether any field needed to show the app is missing.
 */
package com.tellanix.uim.manager.api.models;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewApp {
    private String backgroundColor;
    private String body;
    private String fontColor;
    private String iconUrl;
    private final String TYPE_DEFAULT = "webview_app";
    /**
     * type starts as "webview_app" but is replaced by message.type whenever a message object is
     * read, becoming an empty string if that key is absent.
     */
    private String type = TYPE_DEFAULT;
    private String title;
    private String webviewUrl;

    private JSONObject message;
    private JSONObject extension;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public WebViewApp(JSONObject jsonObject){
        try {
            if (!jsonObject.isNull("message")) {
                // A non-object message or extension makes getJSONObject throw; the catch leaves
                // the fields already set, so type may be filled while the extension fields stay
                // null.
                this.message = jsonObject.getJSONObject("message");
                this.type = message.optString("type");

                if (!message.isNull("extension")) {
                    this.extension = message.getJSONObject("extension");

                    // The null fallbacks make missing extension fields read as null, and
                    // isUncomplete then reports them as missing.
                    this.body = extension.optString("body", null);
                    this.backgroundColor = extension.optString("background_color", null);
                    this.fontColor = extension.optString("font_color", null);
                    this.iconUrl = extension.optString("icon_url", null);
                    this.title = extension.optString("title", null);
                    this.webviewUrl = extension.optString("webview_url", null);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public boolean isUncomplete() {
        // TextUtils.isEmpty treats null and "" alike; title is not checked, so an app without a
        // title still counts as complete.
        return TextUtils.isEmpty(getType()) || TextUtils.isEmpty(getBody()) ||
                TextUtils.isEmpty(getBackgroundColor()) || TextUtils.isEmpty(getFontColor()) ||
                TextUtils.isEmpty(getIconUrl()) || TextUtils.isEmpty(getWebviewUrl());
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBody() {
        return body;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }
}
