package com.tellanix.uim.ui

/**
 * Callback for playback state changes.
 */
interface PlayStateListener {

    /**
     * @param isPlaying whether playback is active.
     */
    fun onPlayStateChanged(isPlaying: Boolean)
}
