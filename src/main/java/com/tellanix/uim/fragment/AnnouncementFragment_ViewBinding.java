/*
 * Extends the base web-view binding: connects the web view, back and reload controls and progress
 * bar to the fragment, and routes the two controls' clicks to clickBack and clickReload through
 * debouncing listeners. The clickable views are also kept here so unbind can remove their
 * listeners after clearing the fragment fields, before the parent's unbind runs.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class AnnouncementFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private AnnouncementFragment target;

  /**
   * Kept apart from the fragment fields so their click listeners can still be removed after those
   * fields are nulled.
   */
  private View vGoBackView;
  private View vReloadView;

  public AnnouncementFragment_ViewBinding(final AnnouncementFragment target, View source) {
    super(target, source);

    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
    View vGoBack = Utils.findRequiredView(source, R.id.view_toolbar_start, "field 'vGoBack' and method 'clickBack'");
    target.vGoBack = vGoBack;
    vGoBackView = vGoBack;
    // Butterknife's DebouncingOnClickListener drops a further click until the current one has been
    // handled.
    vGoBack.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack(v);
      }
    });
    View vRealod = Utils.findRequiredView(source, R.id.btn_toolbar_home, "field 'vReload' and method 'clickReload'");
    target.vReload = vRealod;
    vReloadView = vRealod;
    vRealod.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickReload(v);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.view_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    AnnouncementFragment target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.vGoBack = null;
    target.vReload = null;
    target.progressBar = null;

    vGoBackView.setOnClickListener(null);
    vGoBackView = null;
    vReloadView.setOnClickListener(null);
    vReloadView = null;

    // The parent unbind runs last and clears the bindings made by the base class.
    super.unbind();
  }
}
