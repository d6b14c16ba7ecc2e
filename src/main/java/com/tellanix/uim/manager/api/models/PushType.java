/*
 * Parses push type strings case-insensitively into Normal or VoIP and anything else into Unknown;
 * toString writes back the lowercase spelling that raw accepts.
 */
package com.tellanix.uim.manager.api.models;

public enum PushType {
    Normal,
    VoIP,
    Unknown;

    public static PushType raw(String name) {
        switch (name.toLowerCase()) {
            case "normal":
                return Normal;
            case "voip":
                return VoIP;
        }

        return Unknown;
    }

    public String toString()
    {
        switch (this) {
            case VoIP:
                return "voip";
            case Normal:
                return "normal";
        }
        return "unknown";
    }
}
