/*
 * Shows a web page in a UimWebView, posting a device id, a Unix time in seconds and an MD5 token
 * of both as form data once the view is created. While the fragment is resumed a TaskHandler polls
 * every 500 ms, showing the back and reload controls and hiding the bottom bar whenever the page
 * history allows going back. The same handler passes load progress to the progress bar. Back
 * presses move through the web history, and canExit reports when none is left.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;
import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;

import org.jivesoftware.smack.util.MD5;

public class AnnouncementFragment extends BaseWebViewFragment {
    private TaskHandler taskHandler;

    UimWebView webView;
    View vGoBack;
    View vReload;
    ProgressBar progressBar;

    @Override
    protected int layoutRes() {
        return R.layout.fragment_announcement;
    }

    public static AnnouncementFragment newInstance() {
        return new AnnouncementFragment();
    }

    @Override
    public void clickBack(View v) {
        if (!this.webView.canGoBack()) {
            return;
        }
        this.webView.goBack();
    }

    @Override
    public void clickReload(View v) {
        this.webView.reload();
    }

    @Override
    public boolean canExit() {
        // Leaving is allowed only when the web view has no history to go back to.
        return !this.webView.canGoBack();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the base handling, one step back is taken if the history allows it.
        this.clickBack(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.taskHandler = new TaskHandler(this);
    }

    @Override
    public void onPause() {
        // Removes every pending message, including the self-rescheduling poll, so polling stops
        // while paused; onResume starts it again.
        this.taskHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.taskHandler.sendEmptyMessage(1);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            String deviceId = App.uuid;
            // Milliseconds divided by 1000 and truncated, e.g. 12,345 ms gives "12".
            String time = String.valueOf(new Date().getTime() / 1000);
            // The token is the MD5 hex of deviceId and time joined by "#".
            String token = MD5.hex(Joiner.on("#").join(new String[]{deviceId, time}));
            StringBuilder stringBuilder = new StringBuilder();
            // Builds the form body _deviceID=...&ttime=...&_a=..., with each value URL-encoded as
            // UTF-8.
            stringBuilder.append("_deviceID=").append(URLEncoder.encode(deviceId, "UTF-8")).append("&");
            stringBuilder.append("ttime=").append(URLEncoder.encode(time, "UTF-8")).append("&");
            stringBuilder.append("_a=").append(URLEncoder.encode(token, "UTF-8")).append("");
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int newProgress) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.arg1 = newProgress;
                    taskHandler.sendMessage(msg);
                }
            });
            // postUrl sends the body as a POST to the app's configured path on a fixed host.
            this.webView.postUrl("https://portal.example" + App.shared().getAppUrl(), stringBuilder.toString().getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 1 is the polling tick that updates the toolbar controls and bottom bar; code 0 carries
     * load progress in arg1.
     */
    private class TaskHandler extends Handler {
        private WeakReference<AnnouncementFragment> weak;

        TaskHandler(AnnouncementFragment weak) {
            this.weak = new WeakReference<>(weak);
        }

        @Override
        public void handleMessage(Message msg) {
            AnnouncementFragment fragment = this.weak.get();

            if(fragment == null || fragment.webView == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // 0 is View.VISIBLE and 8 is View.GONE, so both controls appear only when
                    // there is history.
                    int visibility = fragment.webView.canGoBack() ? 0 : 8;
                    fragment.vGoBack.setVisibility(visibility);
                    fragment.vReload.setVisibility(visibility);
                    // XOR with 8 flips the value: controls visible (0) gives 8 and hides the
                    // bottom bar; controls gone (8) gives 0 and shows it.
                    fragment.mFragmentNavigation.showBottomBar(visibility ^ 8);
                    // Reschedules itself every 500 ms until onPause removes the pending messages.
                    taskHandler.sendEmptyMessageDelayed(1, 500);
                }break;
                case 0: {
                    int progress = msg.arg1;
                    // The bar hides at 100 and is visible at any lower value.
                    progressBar.setVisibility(progress == 100 ? 8 : 0);
                    progressBar.setProgress(progress);
                }break;
                default: break;
            }
        }
    }
}
