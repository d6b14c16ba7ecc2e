/*
 * Base for fragments that show a page in a UimWebView. onCreate builds a WebViewClient that passes
 * page titles to refreshTitle, and a UimWebChromeClient that passes progress to
 * processProgressChanged and switches orientation for fullscreen video. initWebView installs both
 * clients and loads a URL by GET, or by POST with a body signed from the device ID. Back presses
 * go to the chrome client first, then the page history, then the fragment. Subclasses fill in the
 * empty hooks.
 */
package com.tellanix.uim.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import butterknife.Optional;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.ui.UimWebChromeClient;
import com.tellanix.uim.ui.UimWebView;
import com.tellanix.uim.ui.VideoViewProvider;
import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.net.URLEncoder;
import java.util.Date;

import org.jivesoftware.smack.util.MD5;

public abstract class BaseWebViewFragment extends BaseFragment {

    final String TAG = "BaseWebViewFragment";

    /**
     * Set by BaseWebViewFragment_ViewBinding and null after unbind.
     */
    UimWebView webView;
    ImageButton vGoBack;
    ImageButton btnToolbarHome;
    ProgressBar progressBar;
    /**
     * Looked up in onViewCreated and handed to the chrome client through VideoViewProvider, which
     * reads them each time it is asked.
     */
    private View noVideoLayout;
    private ViewGroup videoLayout;

    protected WebViewClient mWebViewClient;
    protected UimWebChromeClient mWebChromeClient;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape the status bar is hidden and the window goes immersive full screen. In
        // portrait the status bar returns and only the stable, full-screen layout flags stay. The
        // host activity must be a MainActivity for these casts.
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivity) getActivity()).setStatusBar(false);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivity) getActivity()).setStatusBar(true);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public class uimApp implements JavascriptInterface {

        Context mContext;

        uimApp(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void dispatch(String data) {
            processDispatch(data);
        }

        @Override
        public Class<? extends Annotation> annotationType() {
            return null;
        }
    }

    /**
     * Empty hook; subclasses override it to handle data that page script sends to dispatch.
     */
    public void processDispatch(String data) {

    }

    protected void refreshTitle(String title) {
    }

    public void processProgressChanged(int newProgress) {
    }

    public boolean canExit() {
        // True once the web view has no back history left.
        return !webView.canGoBack();
    }

    public void initWebViewClient() {
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
    }

    public void initWebView(UimWebView.HttpMethod method, String url) {
        // The clients are installed before loading so they see the first page. Any HttpMethod
        // other than Get or Post loads nothing.
        initWebViewClient();
        switch (method) {
            case Get:
                webView.loadUrl(url);
                break;
            case Post:
                String postData = getPostData();
                webView.postUrl(url, postData.getBytes());
                break;
            default:
                break;
        }
    }

    /**
     * 返回通用的post数据
     */
    public String getPostData() {
        // The body has three parts: the device uuid, the current time in seconds, and _a, the MD5
        // hex of both joined by "#". For deviceID abc at ttime 1000, _a is the MD5 hex of
        // abc#1000. Each value is URL-encoded as UTF-8; if encoding fails, an empty string is
        // returned.
        String deviceID = App.uuid;
        String ttime = String.valueOf(new Date().getTime() / 1000); //当前时间的时间戳
        String _a = MD5.hex(Joiner.on("#").join(deviceID, ttime));
        try {
            return String.format("_deviceID=%s&ttime=%s&_a=%s",
                    URLEncoder.encode(deviceID, "UTF-8"),
                    URLEncoder.encode(ttime, "UTF-8"),
                    URLEncoder.encode(_a, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // The chrome client gets the first claim on back. If it doesn't consume it, the page steps
        // back in history. Only with no history left does the fragment handle back.
        if (!mWebChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
                clickBack(null);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both clients are built in onCreate, before the view exists.
        mWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshTitle(view.getTitle());
            }
        };
        mWebChromeClient = new UimWebChromeClient(null, null, null, webView,
                new VideoViewProvider() {
            @Nullable
            @Override
            public View getNonVideoView() {
                return noVideoLayout;
            }

            @Nullable
            @Override
            public ViewGroup getVideoLayout() {
                return videoLayout;
            }

            @Nullable
            @Override
            public View getLoadingView() {
                return null;
            }
        }) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                processProgressChanged(newProgress);
            }
        };
        // Entering fullscreen video allows either landscape via the sensor; leaving it locks the
        // activity to portrait.
        mWebChromeClient.setOnToggledFullscreen(fullscreen -> {

            if (fullscreen) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        noVideoLayout = view.findViewById(R.id.view_no_video_layout);
        videoLayout = view.findViewById(R.id.view_video_layout);
    }

    public void clickBack(View view) {
        if (!webView.canGoBack()) {
            return;
        }
        webView.goBack();
    }

    @Optional
    public void clickForward(View view) {
        if (!webView.canGoForward()) {
            return;
        }
        webView.goForward();
    }

    public void clickReload(View view) {
        // Stops any load in progress before reloading the current page.
        webView.stopLoading();
        webView.reload();
    }

}
