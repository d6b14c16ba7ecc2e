/*
 * Extends the base web-view binding: super binds BaseWebViewFragment's views first, then this
 * class fills in the advertising fragment's web view, toolbar controls, progress bar and title. It
 * attaches no listeners, and unbind clears its own fields before handing back to super.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class DreamgemAdvertisFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private DreamgemAdvertisFragment target;

  public DreamgemAdvertisFragment_ViewBinding(DreamgemAdvertisFragment target, View source) {
    // The base fields are bound before the subclass's own fields.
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
    DreamgemAdvertisFragment target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.vGoBack = null;
    target.btnToolbarHome = null;
    target.progressBar = null;
    target.toolbarTitle = null;

    // The base binding is released last, after this class's fields are cleared.
    super.unbind();
  }
}
