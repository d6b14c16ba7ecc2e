package com.tellanix.uim.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client of the app's web views that can play a page's video full screen: the page's
 * custom view is put into the video layout while the non-video part is hidden, and back (or the
 * page's end-of-video call through UimWebView) leaves full screen again.
 * Views given to the constructor win; those left null are asked of the provider each time, so a
 * client made before its views exist still finds them.
 */
public class UimWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoView;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final WebView webView;
    private final VideoViewProvider provider;

    private View customView;
    private CustomViewCallback customViewCallback;
    private boolean fullscreen;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public UimWebChromeClient(View nonVideoView, ViewGroup videoLayout, View loadingView,
                              WebView webView, VideoViewProvider provider) {
        this.nonVideoView = nonVideoView;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
        this.provider = provider;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    private View nonVideoView() {
        return nonVideoView != null || provider == null ? nonVideoView : provider.getNonVideoView();
    }

    private ViewGroup videoLayout() {
        return videoLayout != null || provider == null ? videoLayout : provider.getVideoLayout();
    }

    private View loadingView() {
        return loadingView != null || provider == null ? loadingView : provider.getLoadingView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        ViewGroup layout = videoLayout();
        if (layout == null) {
            // nowhere to show it: the page keeps playing inline
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreen = true;
        View nonVideo = nonVideoView();
        if (nonVideo != null) nonVideo.setVisibility(View.INVISIBLE);
        layout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (!fullscreen) return;
        fullscreen = false;
        ViewGroup layout = videoLayout();
        if (layout != null && customView != null) layout.removeView(customView);
        View nonVideo = nonVideoView();
        if (nonVideo != null) nonVideo.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        View loading = loadingView();
        return loading != null ? loading : super.getVideoLoadingProgressView();
    }

    /** Leaves full screen when in it; true when back was used up this way. */
    public boolean onBackPressed() {
        if (fullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
