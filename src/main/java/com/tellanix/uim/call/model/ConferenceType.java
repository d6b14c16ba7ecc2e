/*
 * Maps conference kinds to and from lowercase strings and QuickBlox RTC conference types.
 */
package com.tellanix.uim.call.model;

import com.quickblox.videochat.webrtc.QBRTCTypes;

public enum ConferenceType {
  Video,
  Audio,
  Mix,
  Unknown;

  /**
   * Ignores case; unrecognized strings give Unknown, and null throws NullPointerException.
   */
  public static ConferenceType fromString(String conferenceType) {
    switch (conferenceType.toLowerCase()) {
      case "video":
        return Video;
      case "audio":
        return Audio;
      case "mix":
        return Mix;
      default: {
        return Unknown;
      }
    }
  }

  /**
   * Output is lowercase, so fromString reads it back; "unknown" also parses back to Unknown
   * through the default branch.
   */
  public String toString() {
    switch (this) {
      case Video:
        return "video";
      case Audio:
        return "audio";
      case Mix:
        return "mix";
      default: {
        return "unknown";
      }
    }
  }

  /**
   * Only the QuickBlox audio and video types have matches here; any other value yields Unknown, so
   * this method never returns Mix.
   */
  public static ConferenceType fromQBConferenceType(QBRTCTypes.QBConferenceType conferenceType) {
    switch (conferenceType) {
      case QB_CONFERENCE_TYPE_AUDIO:
        return Audio;
      case QB_CONFERENCE_TYPE_VIDEO:
        return Video;
    }
    return Unknown;
  }
}
