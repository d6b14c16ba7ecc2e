/*
 * Parses and prints dialog kinds.
 */
package com.tellanix.uim.call.model;

public enum DialogType {
  Private,
  Group,
  Unknown;

  /**
   * Ignores case, returns Unknown for unrecognized text, and throws on null.
   */
  public static DialogType fromString(String dialogType) {
    switch (dialogType.toLowerCase()) {
      case "private": {
        return Private;
      }
      case "group": {
        return Group;
      }
      default: {
        return Unknown;
      }
    }
  }

  /**
   * Prints uppercase names, and fromString lowercases its input, so "PRIVATE" parses back to
   * Private.
   */
  public String toString() {
    switch (this) {
      case Private:
        return "PRIVATE";
      case Group:
        return "GROUP";
      default: {
        return "Unknown";
      }
    }
  }
}
