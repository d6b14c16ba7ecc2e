/*
 * Shows a web page for the application section and keeps the toolbar, back control and bottom bar
 * in step with it. On view creation it sets the toolbar title and loads the stored app URL by
 * POST, adding a fixed base when the stored value is not a full URL. A Handler carries two kinds
 * of message. Progress values come in through processProgressChanged, and a reset message polls
 * every 500 ms to show or hide the back and home controls. onResume starts that polling, and
 * onPause clears the whole queue.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;
import com.tellanix.uim.utils.MediaFileUtils;

import java.lang.ref.WeakReference;

public class ApplicationFragment extends BaseWebViewFragment {

    final String TAG = "ApplicationFragment";

    /**
     * Set by ApplicationFragment_ViewBinding when the view is bound and set back to null on
     * unbind; the handler checks webView for null before it touches any of these views.
     */
    UimWebView webView;
    View vGoBack;
    View btnToolbarHome;
    ProgressBar progressBar;
    TextView toolbarTitle;

    public static ApplicationFragment newInstance() {
        final ApplicationFragment fragment = new ApplicationFragment();
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_webview;

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it already exists when onResume and onPause use it.
        taskHandler = new TaskHandler(this);
    }


    @Override
    public void onPause() {
        // Passing null removes every queued message, including the self-rescheduling reset, so no
        // view update runs while paused.
        taskHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the reset loop, which handleMessage queues again every 500 ms until onPause
        // clears it.
        taskHandler.sendEmptyMessage(TASK_RESET_VIEW);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbarTitle.setText(R.string.bb_application);
        // Relative app URLs are resolved against the server address
        initWebView(UimWebView.HttpMethod.Post, MediaFileUtils.containsUrl(App.shared().getAppUrl())? App.shared().getAppUrl():"https://portal.example"+App.shared().getAppUrl());
    }


    /**
     * Message codes read from msg.what in TaskHandler.handleMessage.
     */
    private static final int TASK_UPDATE_VIEW = 0;
    private static final int TASK_RESET_VIEW = 1;

    private class TaskHandler extends Handler {
        private WeakReference<ApplicationFragment> weak;

        TaskHandler( ApplicationFragment fragment) {
            weak = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage( Message msg) {
            ApplicationFragment fragment = weak.get();
            // A cleared reference or an unbound web view turns any queued message into a no-op.
            if (fragment == null || fragment.webView == null) { return; }
            switch (msg.what) {
                case TASK_UPDATE_VIEW:
                    int newProgress = msg.arg1;
                    // At 100 the bar is hidden; any other value, e.g. 40, keeps it visible and
                    // sets its progress to 40.
                    fragment.progressBar.setVisibility((newProgress == 100) ? View.GONE : View.VISIBLE);
                    fragment.progressBar.setProgress(newProgress);
                    break;
                case TASK_RESET_VIEW:
                    // Example: after following one link canGoBack is true, so back and home show
                    // and the bottom bar hides; on the first page the reverse holds.
                    int visibility = fragment.webView.canGoBack() ? View.VISIBLE : View.GONE;
                    fragment.vGoBack.setVisibility(visibility);
                    fragment.btnToolbarHome.setVisibility(visibility);
                    // The bottom bar is shown only while the back navigation is hidden
                    fragment.mFragmentNavigation.showBottomBar(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Queues itself again, which makes the reset a 500 ms poll; only onPause stops
                    // it.
                    taskHandler.sendEmptyMessageDelayed(TASK_RESET_VIEW, 500);
            }
        }
    }

    private TaskHandler taskHandler;

    @Override
    public void processProgressChanged(int newProgress) {
        // Progress goes through the handler rather than straight to the views, so the update runs
        // on the handler's looper and is dropped once the web view is unbound.
        Message msg = Message.obtain();
        msg.what = TASK_UPDATE_VIEW;
        msg.arg1 = newProgress;
        taskHandler.sendMessage(msg);
    }

}
