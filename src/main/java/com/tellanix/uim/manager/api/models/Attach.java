/*
 * Describes one chat-menu attachment: its type, icon, localized name and url. A missing url falls
 * back to the lowercased English name, so {"name":{"en-us":"Camera"}} yields the url camera.
 */
package com.tellanix.uim.manager.api.models;

import android.text.TextUtils;

import org.json.JSONObject;

public class Attach {

    private AttachType type;
    private String     icon;
    private Name       name;
    private String     url;

    public Attach(JSONObject json) {
        this.icon = json.optString("icon");
        this.type = AttachType.raw(json.optString("type").toLowerCase());
        JSONObject nameJson = json.optJSONObject("name");
        // An absent name object becomes an empty Name, so getEnUs below returns an empty string
        // instead of failing.
        this.name = new Name(nameJson != null ? nameJson : new JSONObject());
        this.url  = json.optString("url");
        if (TextUtils.isEmpty(this.url)) {
            this.url = this.name.getEnUs().toLowerCase();
        }
    }

    public String getIcon() {
        return icon;
    }

    public Name getName() {
        return name;
    }

    public AttachType getType() {
        return type;
    }
    public String getUrl() {
        return url;
    }
}
