/*
 * A WebView that applies fixed settings in every constructor and registers a JavaScript bridge
 * named _VideoEnabledWebView before its first load. The bridge lets page script close full-screen
 * video through the chrome client. Every load method calls addJsInterface first, and its flag
 * keeps the bridge from being added twice. The chrome client is remembered only when it is a
 * UimWebChromeClient, which the bridge then calls on the main thread.
 */
package com.tellanix.uim.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tellanix.uim.ExtensionsKt;

import java.util.Map;

public class UimWebView extends WebView {

    private boolean jsInterfaceAdded = false;

    public enum HttpMethod {
        Post,
        Get,
        Patch,
        Delete
    }

    public class VideoJsBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            ExtensionsKt.runMain(() -> {
                // The reference is null when no chrome client was set or the one set was not a
                // UimWebChromeClient, and the call is then skipped.
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
                return null;
            });
        }
    }

    private void addJsInterface() {
        // Registering before loading matters, because an interface added with
        // addJavascriptInterface becomes visible to pages only after the next load.
        if (!jsInterfaceAdded) {
            this.addJavascriptInterface(new VideoJsBridge(), "_VideoEnabledWebView");
            jsInterfaceAdded = true;
        }
    }

    public UimWebView(Context context) {
        super(context);
        setupSettings();
    }

    private void setupSettings() {
        jsInterfaceAdded = false;
        // Clears the cache and, together with LOAD_NO_CACHE below, makes every load go to the
        // network.
        this.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Compatibility mode lets https pages load some insecure subresources. The API check
            // skips it on versions before Lollipop, where the setting does not exist.
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        this.getSettings().setJavaScriptEnabled(true);
        // Script cannot open windows without a user gesture, and pages loaded from file: URLs
        // cannot read other files or origins.
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.getSettings().setAllowFileAccessFromFileURLs(false);
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setGeolocationEnabled(true);

        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void loadData(final String data, final String mimeType, final String encoding) {
        addJsInterface();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        addJsInterface();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        addJsInterface();
        super.loadUrl(url);
    }

    private UimWebChromeClient chromeClient;

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // JavaScript is enabled again whenever a chrome client is set.
        this.getSettings().setJavaScriptEnabled(true);
        if (client instanceof UimWebChromeClient) {
            chromeClient = (UimWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }


    /**
     * Reloads through a javascript: URL, which also passes through the loadUrl override and
     * addJsInterface.
     */
    public void hardReload() {
        loadUrl("javascript:window.location.reload( true )");
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addJsInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }

    public UimWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSettings();
    }

    public UimWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupSettings();
    }
}
