/*
 * Events an audio player reports to the caller about one media URL.
 */
package com.tellanix.uim.audio

interface AudioEngineCallback {
    fun onPlayingChanged(playing: Boolean)
    fun onVisualizerData(fft: ByteArray)
    fun onPositionChanged(position: Long)
    fun onDurationChanged(duration: Long)
}
