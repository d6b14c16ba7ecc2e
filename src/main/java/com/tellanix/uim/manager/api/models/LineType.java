/*
 * Parses line type strings case-insensitively into Plain or Link and anything else into Unknown;
 * toString writes back the lowercase spelling that raw accepts.
 */
package com.tellanix.uim.manager.api.models;

public enum LineType {
    Plain,
    Link,
    Unknown;

    public static LineType raw(String name) {
        switch (name.toLowerCase()) {
            case "plain":
                return Plain;
            case "link":
                return Link;
        }

        return Unknown;
    }

    public String toString() {
        switch (this) {
            case Plain:
                return "plain";
            case Link:
                return "link";
        }
        return "unknown";
    }

}
