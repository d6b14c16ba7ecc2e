/*
 * Attaches the microphone dialog's Allow button: btn_allow is required and cast to Button,
 * assigned to btnAllow, and its debounced clicks call clickAllow. unbind clears the target
 * reference, the field and the click listener; a second unbind throws IllegalStateException.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PermissionMicFragment_ViewBinding implements Unbinder {
  private PermissionMicFragment target;

  private View btnAllowView;

  public PermissionMicFragment_ViewBinding(final PermissionMicFragment target, View source) {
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
    PermissionMicFragment target = this.target;
    // The null target doubles as the already-unbound marker.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAllow = null;

    btnAllowView.setOnClickListener(null);
    btnAllowView = null;
  }
}
