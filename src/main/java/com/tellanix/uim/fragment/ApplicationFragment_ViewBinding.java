/*
 * Connects ApplicationFragment's web view, back control, home button, progress bar and title to
 * the inflated layout after the base class binds its own views. Every lookup is required, so a
 * layout that lacks one of these ids fails at bind time instead of leaving a null field.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class ApplicationFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private ApplicationFragment target;

  public ApplicationFragment_ViewBinding(ApplicationFragment target, View source) {
    super(target, source);

    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
    target.vGoBack = Utils.findRequiredView(source, R.id.view_toolbar_start, "field 'vGoBack'");
    target.btnToolbarHome = Utils.findRequiredView(source, R.id.btn_toolbar_home, "field 'btnToolbarHome'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.view_progress, "field 'progressBar'", ProgressBar.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    ApplicationFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.vGoBack = null;
    target.btnToolbarHome = null;
    target.progressBar = null;
    target.toolbarTitle = null;

    // Base bindings are released last, after this class's fields.
    super.unbind();
  }
}
