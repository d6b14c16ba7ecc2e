/*
 * Connects the fragment's Allow button: the constructor looks up btn_allow, which must exist and
 * be a Button, stores it in btnAllow and routes its debounced clicks to clickAllow. unbind drops
 * the target, the field and the listener, and throws if called a second time.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PermissionGalleryFragment_ViewBinding implements Unbinder {
  private PermissionGalleryFragment target;

  private View btnAllowView;

  public PermissionGalleryFragment_ViewBinding(final PermissionGalleryFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_allow, "field 'btnAllow' and method 'clickAllow'");
    target.btnAllow = Utils.castView(view, R.id.btn_allow, "field 'btnAllow'", Button.class);
    btnAllowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAllow(v);
      }
    });
  }

  @Override
  public void unbind() {
    PermissionGalleryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAllow = null;

    // Removing the listener releases the anonymous class that holds the fragment.
    btnAllowView.setOnClickListener(null);
    btnAllowView = null;
  }
}
