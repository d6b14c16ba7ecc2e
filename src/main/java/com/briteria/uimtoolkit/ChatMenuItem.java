/*
 * Holds one chat menu entry's URL and localized name parsed from a JSON object. When "url" is
 * missing or empty, the URL falls back to the lowercased English name, so an entry
 * {"name":{"en-us":"Help"}} gets url "help"; with no English name either, the URL is empty.
 * ItemType maps type strings to constants without regard to case.
 */
package com.briteria.uimtoolkit;

import android.text.TextUtils;

import org.json.JSONObject;

class ChatMenuItem {
    private String url;
    private LocalizedName nameLocalized;

    ChatMenuItem(JSONObject object) {
        String iconBase64 = object.optString("icon");
        ItemType.fromName(object.optString("type").toLowerCase());
        // A missing or non-object "name" is replaced by an empty object, so getName returns ""
        // rather than failing.
        this.nameLocalized = new LocalizedName(object.optJSONObject("name") != null ? object.optJSONObject("name") : new JSONObject());

        this.url = object.optString("url");

        if (TextUtils.isEmpty(this.url)) {
            this.url = this.nameLocalized.getName().toLowerCase();
        }
    }

    public class LocalizedName {

        public LocalizedName(JSONObject object) {
            String i18n_tw = object.optString("zh-tw");
            String i18n_en = object.optString("en-us");
            String i18n_cn = object.optString("zh-cn");

            this.englishName = i18n_en;
        }

        public String getName() {
            return this.englishName;
        }

        private String englishName;

    }


    public enum ItemType {
        Sys,
        WebView,
        Unknown;

        /**
         * Case-insensitive: "SYS" and "sys" both give Sys, and any other string, including "",
         * gives Unknown; name must be non-null.
         */
        public static ItemType fromName(String name) {
            switch(name.toLowerCase()) {
                case "sys":
                {
                    return Sys;
                }
                case "webview":
                {
                    return WebView;
                }
                default:
                {
                    return Unknown;
                }
            }
        }

        @Override
        public String toString() {
            // Returns the lowercase form that fromName accepts, so fromName(x.toString()) gives
            // back x.
            switch (this) {
                case Sys: {
                    return "sys";
                }
                case WebView: {
                    return "webview";
                }
                default: {
                    return "unknown";
                }
            }
        }
    }
}
