/*
 * Holds one text in Traditional Chinese, English and Simplified Chinese, read from the zh-tw,
 * en-us and zh-cn keys.
 */
package com.tellanix.uim.manager.api.models;

import org.json.JSONObject;

public class Name {

    private String zhTw;
    private String enUs;
    private String zhCn;

    public Name(JSONObject json) {
        zhTw = json.optString("zh-tw");
        enUs = json.optString("en-us");
        zhCn = json.optString("zh-cn");
    }

    public String getEnUs() {
        return enUs;
    }

    public String getZhCn() {
        return zhCn;
    }

    public String getZhTw() {
        return zhTw;
    }

    /**
     * Matching is exact and case-sensitive, so any other tag, such as en-US or ja, falls back to
     * English, and a null lang throws.
     */
    public String value(String lang) {
        switch (lang) {
            case "zh-cn":
                return getZhCn();
            case "zh-tw":
                return getZhTw();
            case "en-us":
            default:
                return getEnUs();
        }
    }
}
