package com.tellanix.uim.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.tellanix.uim.R
import com.tellanix.uim.audio.AudioEngineCallback
import com.tellanix.uim.audio.AudioEngineManager
import com.tellanix.uim.utils.MediaFileUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class AudioPlayerView : ConstraintLayout, AudioEngineCallback {

    var resourcePath: String? = null
        set(value) {
            field = value
            // Only a non-empty string counts as a path: null and "" both leave the flag true.
            resourcePathEmpty = value?.isEmpty() != false
            // Runs on every assignment, so each new path reloads the label; empty paths return
            // early.
            loadDuration()
        }

    private var resourcePathEmpty: Boolean = true

    /**
     * Extracts the media duration using MediaMetadataRetriever on a background thread
     * to avoid blocking the UI thread, then updates the "play" TextView on the main thread
     * with the formatted duration from [formatDuration].
     */
    private fun loadDuration() {
        if (resourcePathEmpty) return
        val path = resourcePath
        GlobalScope.launch {
            // A null result from MediaFileUtils.getExistingFile ends the job and leaves the label unchanged.
            val file = MediaFileUtils.getExistingFile(path) ?: return@launch
            val retriever = MediaMetadataRetriever()
            val ctx = context ?: return@launch
            val durationStr = try {
                retriever.setDataSource(ctx, Uri.fromFile(file))
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }

            // Missing or empty metadata leaves the label as it was. Text that does not parse as a
            // number shows "00:00".
            if (durationStr != null && durationStr.isNotEmpty()) {
                // The label is written on the main thread, because Android views may only be
                // changed from it.
                MainScope().launch {
                    if (path != resourcePath) return@launch
                    val duration = durationStr.toLongOrNull() ?: 0L
                    findViewById<FontSizeTextView>(R.id.play)?.text = formatDuration(duration)
                }
            }
        }
    }

    /**
     * Converts a duration in milliseconds to a human-readable "HH:MM:SS" or "MM:SS" string.
     *
     * @param millis the duration in milliseconds
     * @return formatted timestamp string
     */
    private fun formatDuration(millis: Long): String {
        // 3,725,000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". 125,000 ms has no hours and
        // shows "02:05". Hours have no upper cap.
        val hours = (millis / (1000 * 60 * 60)).toInt()
        val minutes = ((millis % (1000 * 60 * 60)) / (1000 * 60)).toInt()
        val seconds = ((millis % (1000 * 60)) / 1000).toInt()

        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Applies the visual style for local or remote audio playback.
     * Sets the background drawable and text color for the player button.
     *
     * @param message `true` for local playback styling, `false` for peer styling
     */
    fun setLocal(message: Boolean) {
        findViewById<ConstraintLayout>(R.id.audio_player)?.background = resources.getDrawable(
            if (message) R.drawable.rounded_corner_local else R.drawable.rounded_corner_peer
        )

        findViewById<FontSizeTextView>(R.id.play)?.setTextColor(
            resources.getColor(
                if (message) R.color.style_bubble_color_text_local else R.color.style_bubble_color_text_peer
            )
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun initView(attrs: AttributeSet?, defStyle: Int) {
        // Inflating attaches the layout's children to this view, and every findViewById here
        // depends on it. Lookups use ?. so an id absent from the layout is skipped without an
        // error.
        inflate(context, R.layout.view_audioplayer, this)

        findViewById<FontSizeTextView>(R.id.play)?.setOnClickListener {
            // Clicks do nothing until a non-empty path has been set.
            if (resourcePathEmpty) return@setOnClickListener
            val path = resourcePath
            // Passing this registers the view as the callback that receives the on* updates below.
            AudioEngineManager.instance.play(path, this)
        }
    }

    fun resetVisualizer() {
        findViewById<VisualizerView>(R.id.view_visualzer)?.requestClear()
    }

    /**
     * Callback for waveform data from [AudioEngineManager].
     * Forwards the byte array to the [VisualizerView] for rendering.
     * @param waveform the waveform byte array
     */
    override fun onVisualizerData(waveform: ByteArray) {
        findViewById<VisualizerView>(R.id.view_visualzer)?.setWaveData(waveform)
    }

    /**
     * Callback for playback position updates from [AudioEngineManager].
     * Updates the player label with the formatted time.
     * @param positionMs the time in milliseconds
     */
    override fun onPositionChanged(positionMs: Long) {
        findViewById<FontSizeTextView>(R.id.play)?.text = formatDuration(positionMs)
    }

    /**
     * Callback for duration updates from [AudioEngineManager].
     * Updates the player label with the formatted time.
     * @param durationMs the time in milliseconds
     */
    override fun onDurationChanged(durationMs: Long) {
        findViewById<FontSizeTextView>(R.id.play)?.text = formatDuration(durationMs)
    }

    /**
     * Callback for play/pause state changes from [AudioEngineManager].
     * Updates the player button icon between play and pause drawables.
     * When paused, resets the visualizer after a short delay.
     * @param isPlaying `true` when audio is actively playing, `false` otherwise
     */
    override fun onPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) MainScope().launch { delay(500); resetVisualizer() }
        findViewById<FontSizeTextView>(R.id.play)?.setCompoundDrawablesWithIntrinsicBounds(
            if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            0,
            0,
            0
        )
    }

    constructor(context: Context) : super(context) {
        // Each constructor inflates the layout, so children exist before any setter runs.
        initView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(attrs, defStyle)
    }
}
