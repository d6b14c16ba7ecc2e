/*
 * Parses attachment type strings case-insensitively into Sys or WebView and anything else into
 * Unknown; toString writes back the lowercase spelling that raw accepts.
 */
package com.tellanix.uim.manager.api.models;

public enum AttachType {
    Sys,
    WebView,
    Unknown;

    public static AttachType raw(String name) {
        switch (name.toLowerCase()) {
            case "webview":
                return WebView;
            case "sys":
                return Sys;
        }

        return Unknown;
    }

    public String toString() {
        switch (this) {
            case WebView:
                return "webview";
            case Sys:
                return "sys";
        }
        return "unknown";
    }
}
