/*
 * Binds RedEnvelopsFragment's toolbar title, web view and two toolbar buttons after the superclass
 * binds its own fields from the same layout. Each view is required, and a missing id throws.
 * unbind nulls these four fields and then calls the superclass unbind. A second call throws
 * because target is already cleared.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class RedEnvelopsFragment_ViewBinding extends BaseWebViewFragment_ViewBinding {
  private RedEnvelopsFragment target;

  @UiThread
  public RedEnvelopsFragment_ViewBinding(RedEnvelopsFragment target, View source) {
    // The superclass binds first, so its fields are in place before these four are assigned.
    super(target, source);

    this.target = target;

    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.view_webview, "field 'webView'", UimWebView.class);
    target.vGoBack = Utils.findRequiredViewAsType(source, R.id.view_toolbar_start, "field 'vGoBack'", ImageButton.class);
    target.btnToolbarHome = Utils.findRequiredViewAsType(source, R.id.btn_toolbar_home, "field 'btnToolbarHome'", ImageButton.class);
  }

  @Override
  public void unbind() {
    RedEnvelopsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarTitle = null;
    target.webView = null;
    target.vGoBack = null;
    target.btnToolbarHome = null;

    // The subclass fields are cleared before delegating, so the superclass runs its own guard and
    // cleanup afterwards.
    super.unbind();
  }
}
