package com.tellanix.uim.ui

import android.view.View
import android.view.ViewGroup

/**
 * Supplies the views used for video rendering.
 */
interface VideoViewProvider {
    /** The view group that holds the video content. */
    val videoLayout: ViewGroup

    /** The view shown while the video is loading. */
    val loadingView: View

    /** The view shown when no video is displayed. */
    val nonVideoView: View
}
