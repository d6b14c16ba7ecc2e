package com.tellanix.uim.quickblox

import com.tellanix.uim.call.model.ConferenceType
import com.tellanix.uim.ui.RTCVideoView
import com.google.android.gms.tasks.Task

interface CallService {
    // User invitation
    fun inviteUsers(callerId: String, calleeIds: Collection<Int>, isMeeting: Boolean): Task<Void>
    /**
     * With no callee ids, a zero-length array is passed, so implementations must accept an empty
     * list.
     */
    fun callUsers(callerId: String, vararg calleeIds: Int): Task<Void>

    // Call lifecycle
    fun acceptCall()
    fun hasIncomingCall(): Boolean
    fun rejectCall(callId: Int)
    fun startCall()
    fun hangUp()
    fun resetState()
    fun stopCall()

    // State queries
    fun isCallInProgress(): Boolean
    /**
     * This is nullable, so callers must handle the case where no call id is available.
     */
    fun getCallId(): Int?
    fun getCallState(): ConferenceType
    /**
     * This is nullable in the same way as getCallId.
     */
    fun getCallerId(): Int?
    fun isUserInCall(callType: Int): Boolean

    // Call state control
    fun setCallState(state: ConferenceType, active: Boolean)
    fun isCallPending(): Boolean
    fun muteAudio()
    fun isVideoEnabled(): Boolean
    fun switchCamera()

    // Media management
    fun attachVideoView(userId: Int?, targetView: RTCVideoView, muteAudio: Boolean)
}
