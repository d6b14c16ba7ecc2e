/*
 * Extends the base web-view binding. super binds the base fields first, then this class adds the
 * web view, progress bar and two toolbar buttons. Debounced clicks go to clickBack from the back
 * button and to clickReload from the home button. unbind clears this class's fields and listeners
 * before calling super.unbind, so the base bindings are released last.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class CoolPhoneFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private CoolPhoneFragment target;

  /**
   * This and the next field are kept only so unbind can detach their click listeners.
   */
  private View view7f0902f8;

  private View view7f0900b6;

  public CoolPhoneFragment_ViewBinding(final CoolPhoneFragment target, View source) {
    // Must come first so the base fields are bound before this class binds its own.
    super(target, source);

    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
    view = Utils.findRequiredView(source, R.id.view_toolbar_start, "field 'vGoBack' and method 'clickBack'");
    target.vGoBack = Utils.castView(view, R.id.view_toolbar_start, "field 'vGoBack'", ImageButton.class);
    view7f0902f8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack(p0);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.view_progress, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_toolbar_home, "field 'btnToolbarHome' and method 'clickReload'");
    target.btnToolbarHome = Utils.castView(view, R.id.btn_toolbar_home, "field 'btnToolbarHome'", ImageButton.class);
    view7f0900b6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReload(p0);
      }
    });
  }

  @Override
  public void unbind() {
    CoolPhoneFragment target = this.target;
    // A second unbind throws here, before super.unbind is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.vGoBack = null;
    target.progressBar = null;
    target.btnToolbarHome = null;

    view7f0902f8.setOnClickListener(null);
    view7f0902f8 = null;
    view7f0900b6.setOnClickListener(null);
    view7f0900b6 = null;

    super.unbind();
  }
}
