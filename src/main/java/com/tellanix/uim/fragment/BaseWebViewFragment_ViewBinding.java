/*
 * Binds BaseWebViewFragment's web view, back button, home button and progress bar. Back clicks go
 * to clickBack and home clicks go to clickReload, through debouncing listeners. A forward button
 * is wired to clickForward only when the layout has one. Required views throw when missing, and
 * unbind clears the fields and listeners and may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class BaseWebViewFragment_ViewBinding implements Unbinder {
    private BaseWebViewFragment target;

    private View view7f0902f8;
    private View view7f0900b6;
    private View view7f0902cf;

    @UiThread
    public BaseWebViewFragment_ViewBinding(final BaseWebViewFragment target, View source) {
        this.target = target;

        View view;
        target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
        // One lookup serves both the field and the click listener; castView checks that the view
        // is an ImageButton.
        view = Utils.findRequiredView(source, R.id.view_toolbar_start, "field 'vGoBack' and method 'clickBack'");
        target.vGoBack = Utils.castView(view, R.id.view_toolbar_start, "field 'vGoBack'", ImageButton.class);
        view7f0902f8 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBack(v);
            }
        });
        // The home button reloads the current page rather than navigating anywhere.
        view = Utils.findRequiredView(source, R.id.btn_toolbar_home, "field 'btnToolbarHome' and method 'clickReload'");
        target.btnToolbarHome = Utils.castView(view, R.id.btn_toolbar_home, "field 'btnToolbarHome'", ImageButton.class);
        view7f0900b6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickReload(v);
            }
        });
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.view_progress, "field 'progressBar'", ProgressBar.class);
        // Plain findViewById because the forward view is optional; when it is absent, no listener
        // is set and the field stays null.
        view = source.findViewById(R.id.view_forward);
        if (view != null) {
            view7f0902cf = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickForward(v);
                }
            });
        }
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseWebViewFragment target = this.target;
        // A second unbind throws instead of silently repeating.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webView = null;
        target.vGoBack = null;
        target.btnToolbarHome = null;
        target.progressBar = null;

        view7f0902f8.setOnClickListener(null);
        view7f0902f8 = null;
        view7f0900b6.setOnClickListener(null);
        view7f0900b6 = null;
        // This null check mirrors the optional lookup, so a layout without the forward view
        // unbinds without error.
        if (view7f0902cf != null) {
            view7f0902cf.setOnClickListener(null);
            view7f0902cf = null;
        }
    }
}
