/*
 * Classifies attachments by MIME type prefix and maps each kind to a lowercase type name and to
 * the message content type used by the Realm layer.
 */
package com.tellanix.uim.call.model;

import com.tellanix.uim.manager.realm.MessageType;

public enum AttachmentType {
  AUDIO,
  VIDEO,
  IMAGE,
  LOCATION,
  Other;

  /**
   * Prefixes are checked in order, so text such as "text/plain" matches none of them and falls
   * through to LOCATION; a null mimeType throws NullPointerException.
   */
  public static AttachmentType fromMimeType(String mimeType) {
    if (mimeType.startsWith("image")) {
      return IMAGE;
    } else if (mimeType.startsWith("video")) {
      return VIDEO;
    } else if (mimeType.startsWith("audio")) {
      return AUDIO;

    } else if (mimeType.startsWith("application") || mimeType.startsWith("other")) {
      return Other;

    } else {
      return LOCATION;
    }
  }

  public String toTypeName() {
    switch (this) {
      case LOCATION:
        return "location";
      case AUDIO:
        return "audio";
      case VIDEO:
        return "video";
      case Other:
        return Other.toString();

    }
    // Only IMAGE reaches this line, because every other constant returns inside the switch.
    return "image";
  }

  public String toString() {

    switch (this) {
      case LOCATION:
        return "location";
      case AUDIO:
        return "audio";
      case VIDEO:
        return "video";
      case IMAGE:
        return "image";
      case Other:
        return "other";
      default:
        return super.toString();
    }
  }

  public MessageType toContentType() {
    switch (this) {
      case AUDIO:
        return MessageType.Audio;
      case VIDEO:
        return MessageType.Video;
      case IMAGE:
        return MessageType.Image;
      case Other:
        return MessageType.Other;
      default:
        // LOCATION has no content type of its own and maps to UnKnown.
        return MessageType.UnKnown;
    }
  }
}
