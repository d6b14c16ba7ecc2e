/*
 * Plays one audio URL at a time through a single shared ExoPlayer and forwards its events to the
 * callback registered under that URL. initialize must supply a Context first, because the player,
 * media source factory and handler are all built lazily from it. play stops the current item,
 * prepares a progressive source and starts a polling coroutine that reports the position. The
 * player listener reports readiness, errors and the end of playback. When audio is enabled, a
 * Visualizer is attached to the player's session and its captures go to the same callback. The
 * mediaUrl, ready and ended fields are shared by all of these paths and decide who is notified and
 * when polling stops.
 */
package com.tellanix.uim.audio

import android.content.Context
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioEngineManager {
    companion object {
        @JvmStatic val instance : AudioEngineManager by lazy { AudioEngineManager() }

        /**
         * Must run before play or stop: touching the lazy player, factory or handler before
         * context is set throws UninitializedPropertyAccessException.
         */
        @JvmStatic fun initialize(context: Context) {
            instance.context = context
        }
    }

    private lateinit var context: Context

    private val tag = "AudioEngineManager"

    /**
     * Only the entry for the current mediaUrl receives events; callbacks for other URLs stay
     * stored but silent.
     */
    private val listeners = WeakHashMap<String, AudioEngineCallback>()

    private var visualizer: Visualizer? = null

    private var mediaUrl: String? = null
    /**
     * ready mirrors STATE_READY; ended becomes true on STATE_ENDED or a load error, and that ends
     * the position loop.
     */
    private var ready: Boolean = false
    private var ended: Boolean = true
    private var positionJob: Job? = null

    private val mediaSourceFactory: ProgressiveMediaSource.Factory by lazy {
        val userAgent = Util.getUserAgent(context, tag)
        val extractorsFactory = DefaultExtractorsFactory().apply {
            // Lets the player seek in constant-bitrate streams that carry no seek index.
            setConstantBitrateSeekingEnabled(true)
        }
        ProgressiveMediaSource.Factory(
            DefaultDataSourceFactory(
                context, userAgent
            )
        ).setExtractorsFactory(extractorsFactory)
    }

    private val exoPlayer: SimpleExoPlayer by lazy {
        val renderersFactory = DefaultRenderersFactory(context).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        }
        SimpleExoPlayer.Builder(
            context, renderersFactory
        ).setTrackSelector(DefaultTrackSelector(context)).build().apply {
            addListener(eventListener)
            // Prepared sources start playing as soon as they are ready, without a separate play
            // call.
            playWhenReady = true
            addAnalyticsListener(object : AnalyticsListener {
                override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) {
                    // Each time audio is enabled, the previous Visualizer is released before a new
                    // one is bound to the current audio session at the largest capture size.
                    visualizer?.release()
                    visualizer = Visualizer(audioSessionId).apply {
                        setCaptureSize(Visualizer.getCaptureSizeRange()[1])
                        setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                            // Waveform capture is on and FFT capture is off, so listeners get
                            // waveform bytes through onVisualizerData at half the maximum capture
                            // rate.
                            override fun onWaveFormDataCapture(
                                visualizer: Visualizer?,
                                bytes: ByteArray?,
                                samplingRate: Int
                            ) {
                                if (bytes != null) mediaUrl?.let { listeners[it]?.onVisualizerData(bytes) }
                            }

                            override fun onFftDataCapture(
                                visualizer: Visualizer?,
                                bytes: ByteArray?,
                                samplingRate: Int
                            ) {
                                if (bytes != null) mediaUrl?.let { listeners[it]?.onVisualizerData(bytes) }
                            }

                        },  Visualizer.getMaxCaptureRate() / 2, true, false)
                    }.apply {
                        setEnabled(true)
                    }
                }
            })
        }
    }

    private val eventListener: Player.EventListener by lazy {
        object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Both flags are recomputed on every state change, so buffering or idle sets ready
                // to false, which listeners see as not playing.
                ended = (Player.STATE_ENDED == playbackState)
                ready = (Player.STATE_READY == playbackState)
                mediaUrl?.let { listeners[it]?.onPlayingChanged(ready) }
                // Reaching the end runs stop, which reports the final duration and a stopped
                // state.
                if (Player.STATE_ENDED == playbackState) stop()
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                mediaUrl?.let { listeners[it]?.onPlayingChanged(false) }
            }
        }
    }

    private val mediaSourceEventListener: MediaSourceEventListener by lazy {
        object : MediaSourceEventListener {
            override fun onLoadStarted(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
            }
            override fun onLoadCompleted(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
            }

            override fun onLoadError(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                // A load error only marks the item ended; this stops the position loop, but no
                // callback is made here.
                ended = true
            }
        }
    }

    private val handler: Handler by lazy {
        // Bound to the main looper, so media source events arrive on the main thread.
        Handler(context.mainLooper)
    }

    fun play(url: String?, listener: AudioEngineCallback?) {
        // The same URL while ready only replaces the listener; while it is still buffering, the
        // call restarts it from the beginning.
        if (url == mediaUrl && ready) {
            if (listener != null && url != null) listeners[url] = listener
            return
        }

        // Runs while mediaUrl still holds the previous URL, so that URL's listener gets the final
        // duration and a not-playing event.
        stop()

        // A null or empty URL leaves the player stopped, with no new listener stored.
        if (url.isNullOrEmpty()) return

        mediaUrl = url

        if (listener != null) listeners[url] = listener

        val source = mediaSourceFactory.createMediaSource(Uri.parse(url))
        source.addEventListener(handler, mediaSourceEventListener)
        // Resets the position to the start of the new source but keeps the player's other state.
        exoPlayer.prepare(source, true, false)
        // Cleared before polling starts; otherwise the first tick would stop the loop after a
        // single report.
        ended = false
        updateDuration()
    }

    fun stop() {
        // The duration may be C.TIME_UNSET when the media length is not yet known.
        mediaUrl?.let { listeners[it]?.onDurationChanged(exoPlayer.duration) }
        mediaUrl?.let { listeners[it]?.onPlayingChanged(false) }
        visualizer?.setEnabled(false)
        positionJob?.cancel()
        // mediaUrl is cleared only when something was playing, ready or buffering; otherwise it
        // stays set and its listener keeps getting events.
        if (exoPlayer.isPlaying || ready || exoPlayer.playbackState == Player.STATE_BUFFERING) {
            exoPlayer.stop()
            mediaUrl = null
        }
    }

    // Reports the playback position every 300 ms until playback has ended or is stopped.
    private fun updateDuration() {
        // Each tick replaces positionJob with a new job, so stop cancels only the newest one. The
        // report runs in its own MainScope and so outlives that cancellation. The ended check
        // comes after the report, giving one last report once playback ends. For example, playback
        // lasting one second yields reports at about 300, 600 and 900 ms, plus a final one.
        positionJob = GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            MainScope().launch {
                mediaUrl?.let { listeners[it]?.onPositionChanged(exoPlayer.currentPosition) }
            }
            if (ended) return@launch
            updateDuration()
        }
    }
}
