package com.tellanix.uim.quickblox

import com.tellanix.uim.call.model.ConferenceType
import com.tellanix.uim.ui.RTCVideoView
import com.google.android.gms.tasks.Task

interface CallService {
    // User invitation
    fun inviteUsers(roomId: String?, calleeIds: Collection<Int>, isVideo: Boolean): Task<Void>
    /**
     * With no callee ids, a zero-length array is passed, so implementations must accept an empty
     * list.
     */
    fun callUsers(roomId: String?, vararg calleeIds: Int): Task<Void>

    // Call lifecycle
    fun rejectCall()
    fun hangUp()
    fun resetState()

    // State queries
    fun isCallInProgress(): Boolean
    fun getCallState(): ConferenceType
    /**
     * This is nullable, so callers must handle the case where no caller id is available.
     */
    fun getCallerId(): Int?
    fun getInitiatorId(): Int?
    fun isGroupCall(): Boolean
    /** True when the user's audio is off; 0 stands for the local user. */
    fun isUserInCall(userId: Int): Boolean
    fun isVideoMuted(): Boolean
    fun isSpeakerphoneOn(): Boolean

    // Call state control
    fun setCallState(state: ConferenceType, isGroup: Boolean)
    fun muteAudio()
    fun toggleUserMute(userId: Int)
    fun toggleVideoState()
    fun toggleAudioOutput()
    fun switchCamera()

    // Media management
    fun attachVideoView(userId: Int?, targetView: RTCVideoView, isVoice: Boolean)
}
