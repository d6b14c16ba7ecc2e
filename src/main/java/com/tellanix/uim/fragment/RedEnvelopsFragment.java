/*
 * Hosts a gift web page in a WebView. The target URL is loaded with POST using a form body from
 * getPostData, which signs the device id, dialog id, locale and a seconds timestamp with an MD5
 * digest. Links on the target URL's host stay inside the WebView, other links open in an external
 * activity, and SSL errors cancel the load. processDispatch parses incoming strings as JSON and
 * posts them to TaskHandler. TaskHandler reports a gift to the callback when the JSON has a
 * message, then pops the fragment.
 */
package com.tellanix.uim.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.api.models.WebViewApp;
import com.tellanix.uim.ui.UimWebView;
import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;

import org.jivesoftware.smack.util.MD5;
import org.json.JSONException;
import org.json.JSONObject;

public class RedEnvelopsFragment extends BaseWebViewFragment {

    private TaskHandler taskHandler;
    static final String TAG = "RedEnvelopsFragment";
    /**
     * Name under which the uimApp object is exposed to the page's scripts.
     */
    private final String NativeInterFaceName = "uimApp";

    /**
     * Receives gifts built from dispatched JSON. If no callback is set, gifts are dropped but the
     * fragment still pops.
     */
    public interface GiftFragmentCallback {
        void newGift(WebViewApp webViewApp);
    }
    private static final String TARGET_URL = "target_url";
    private static final String DIALOG_ID = "dialog_id";
    private GiftFragmentCallback callback;
    public void setCallback(GiftFragmentCallback callback) {
        this.callback = callback;
    }
    class GiftWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only hosts are compared, and case-insensitively, so scheme, port and path do not
            // matter. If the target URL has no host, every link goes outside.
            String targetHost = Uri.parse(getArguments().getString(TARGET_URL)).getHost();
            if (targetHost != null && targetHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    // If no activity can handle the link, the exception is printed and nothing
                    // opens. Returning true keeps the WebView from loading the link itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError
                error) {
            // Cancelling aborts the load on any certificate error; there is no path that proceeds.
            handler.cancel();
        }
    }

    /**
     * onCreateView, getPostData and the WebView client read both values back from the arguments
     * bundle, so the fragment needs these arguments set.
     */
    public static RedEnvelopsFragment newInstance(@NonNull String targetUrl, @NonNull String dialogId) {
        final Bundle bundle = new Bundle();
        bundle.putString(TARGET_URL, targetUrl);
        bundle.putString(DIALOG_ID, dialogId);
        final RedEnvelopsFragment fragment = new RedEnvelopsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built with no looper uses the calling thread's looper, here the main thread's.
        // Dispatched data is therefore handled there, whichever thread calls processDispatch.
        taskHandler = new TaskHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);


        toolbarTitle.setText(R.string.text_gift);
        vGoBack.setVisibility(View.INVISIBLE);
        btnToolbarHome.setVisibility(View.INVISIBLE);


        // With an empty or missing target URL, the web view is never initialised with a page.
        if (!TextUtils.isEmpty(getArguments().getString(TARGET_URL))) {
            initWebView(UimWebView.HttpMethod.Post, getArguments().getString(TARGET_URL));
        }

        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    protected void configureActionBar()
    {
        super.configureActionBar();
        toolbar            = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_webview;
    }

    @Override
    public boolean canExit() {
        return false;
    }

    // Form body signed with the MD5 of the '#'-joined fields, sent as _a
    @Override
    public String getPostData(){
        String _deviceID = App.uuid;
        String dialogID = getArguments().getString(DIALOG_ID);
        String locale = getResources().getString(R.string.text_locale);
        // Integer division turns milliseconds into whole seconds, so 1234567 ms becomes 1234.
        String timestamp = String.valueOf(new Date().getTime() / 1000);
        // For device D, dialog 42, locale en and timestamp 1234, the signed text is D#42#en#1234,
        // and _a is the hex MD5 of that text.
        String secret = Joiner.on("#").join(_deviceID, dialogID, locale, timestamp);
        String signature = MD5.hex(secret);
        try {
            // Each field is URL-encoded in the body, while the signature is computed over the raw
            // values.
            String args = String.format("_deviceID=%s&dialogID=%s&locale=%s&timestamp=%s&_a=%s",
                    URLEncoder.encode(_deviceID, "UTF-8"),
                    URLEncoder.encode(dialogID, "UTF-8"),
                    URLEncoder.encode(locale, "UTF-8"),
                    URLEncoder.encode(timestamp, "UTF-8"),
                    URLEncoder.encode(signature, "UTF-8")
            );
            return args;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is unsupported, an empty body is returned.
            return "";
        }
    }

    @Override
    public void initWebViewClient() {
        webView.setWebViewClient(new GiftWebViewClient());
        // A uimApp instance built with the host activity is registered as the page's JavaScript
        // object under NativeInterFaceName.
        webView.addJavascriptInterface(new uimApp(getActivity()), NativeInterFaceName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The unbinder is always assigned in onCreateView, so it is set by the time the view is
        // destroyed.
        unbinder.unbind();
    }

    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.view_webview)
    UimWebView webView;
    @BindView(R.id.view_toolbar_start)
    ImageButton vGoBack;
    @BindView(R.id.btn_toolbar_home)
    ImageButton btnToolbarHome;

    Unbinder unbinder;

    @Override
    public void onBackPressed() {
        mFragmentNavigation.popFragment();
    }

    class TaskHandler extends Handler {

        /**
         * The weak reference lets the fragment be collected while messages are still queued;
         * handleMessage then returns without acting.
         */
        private WeakReference<RedEnvelopsFragment> weak;

        TaskHandler(RedEnvelopsFragment fragment) {
            weak = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RedEnvelopsFragment fragment = weak.get();
            if (fragment == null) return;

            // A gift is reported only when the JSON has a "message" key; any other JSON just
            // closes the screen.
            if (msg.obj != null) {
                JSONObject object = (JSONObject) msg.obj;
                if (object.opt("message") != null) {
                    if (fragment.callback != null) {
                        WebViewApp webViewApp = new WebViewApp(object);
                        fragment.callback.newGift(webViewApp);
                    }
                }
            }

            // The fragment is popped for every handled message, whether it carried a gift or not.
            fragment.mFragmentNavigation.popFragment();
        }
    }

    @Override
    public void processDispatch(String data) {
        try {
            Message msg = Message.obtain();
            msg.what = 0;
            // Invalid JSON is printed and dropped, so no message is sent and the fragment stays
            // open.
            msg.obj = new JSONObject(data);
            taskHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
