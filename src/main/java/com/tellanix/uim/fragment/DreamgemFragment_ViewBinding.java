/*
 * Extends the base web-view binding for DreamgemFragment. It binds the web view and progress bar,
 * and wires the toolbar's back button to clickBack and its home button to clickReload through
 * debounced listeners. unbind clears the fields, removes both listeners, then releases the base
 * binding.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class DreamgemFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private DreamgemFragment target;

  /**
   * Kept so unbind can remove the click listeners from these two views.
   */
  private View viewToolbarStart;
  private View viewBtnToolbarHome;

  public DreamgemFragment_ViewBinding(final DreamgemFragment target, View source) {
    super(target, source);
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
    View view;
    // Both bindings use the view_toolbar_start id, but only this one attaches a listener to it.
    view = Utils.findRequiredView(source, R.id.view_toolbar_start, "field 'vGoBack' and method 'clickBack'");
    target.vGoBack = Utils.castView(view, R.id.view_toolbar_start, "field 'vGoBack'", ImageButton.class);
    viewToolbarStart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack(p0);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.view_progress, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_toolbar_home, "field 'btnToolbarHome' and method 'clickReload'");
    target.btnToolbarHome = Utils.castView(view, R.id.btn_toolbar_home, "field 'btnToolbarHome'", ImageButton.class);
    viewBtnToolbarHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReload(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DreamgemFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.vGoBack = null;
    target.progressBar = null;
    target.btnToolbarHome = null;

    // Listeners are detached before the references are dropped, so the views stop pointing at the
    // fragment.
    viewToolbarStart.setOnClickListener(null);
    viewToolbarStart = null;
    viewBtnToolbarHome.setOnClickListener(null);
    viewBtnToolbarHome = null;

    super.unbind();
  }
}
