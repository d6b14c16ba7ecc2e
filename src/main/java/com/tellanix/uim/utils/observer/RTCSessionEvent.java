/*
 * Event describing an RTC session: its session type, an optional realm identifier, and a call type
 * and group flag. The call type and group flag are only changed together, through setCallState.
 */
package com.tellanix.uim.utils.observer;

import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.utils.observer.model.RTCSessionType;
import com.quickblox.videochat.webrtc.QBRTCTypes;

public class RTCSessionEvent {
    /**
     * Stays Unknown, and group stays false, until setCallState is called.
     */
    private ConferenceType callType = ConferenceType.Unknown;
    private RTCSessionType sessionType;
    private String realmIdentifier;
    private boolean group = false;

    /**
     * Leaves realmIdentifier null.
     */
    public RTCSessionEvent(final RTCSessionType type) {
        sessionType = type;
    }

    public RTCSessionEvent(final RTCSessionType type, String realmId) {
        sessionType = type;
        realmIdentifier = realmId;
    }

    public ConferenceType getCallType() {
        return callType;
    }

    public String getRealmIdentifier() {
        return realmIdentifier;
    }

    public RTCSessionType getSessionType() {
        return sessionType;
    }

    public boolean isGroup() {
        return group;
    }

    public void setCallState(ConferenceType type, boolean isGroup) {
        callType = type;
        group = isGroup;
    }

    /**
     * Converts the string with ConferenceType.fromString, then delegates to the ConferenceType
     * overload.
     */
    public void setCallState(String type, boolean isGroup) {
        this.setCallState(ConferenceType.fromString(type), isGroup);
    }

    /**
     * Converts the QuickBlox conference type with ConferenceType.fromQBConferenceType, then
     * delegates, so all three overloads end in the same assignment.
     */
    public void setCallState(QBRTCTypes.QBConferenceType type, boolean isGroup) {
        this.setCallState(ConferenceType.fromQBConferenceType(type), isGroup);
    }
}
