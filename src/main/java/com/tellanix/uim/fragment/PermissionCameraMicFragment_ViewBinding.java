/*
 * Binds PermissionCameraMicFragment's two permission buttons and routes both clicks to its
 * clickAllow, which tells them apart by view id. unbind() nulls the fragment's fields and removes
 * the listeners, and may be called only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PermissionCameraMicFragment_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind(), and its null value is how a repeated unbind is detected.
   */
  private PermissionCameraMicFragment target;

  /**
   * Raw views kept so unbind() can remove their click listeners after the typed fields are nulled.
   */
  private View btnAllowCamView;

  private View btnAllowMicView;

  public PermissionCameraMicFragment_ViewBinding(
      final PermissionCameraMicFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks btn_allow_camera or it is not a Button.
    view = Utils.findRequiredView(source, R.id.btn_allow_camera, "field 'btnAllowCam' and method 'clickAllow'");
    target.btnAllowCam = Utils.castView(view, R.id.btn_allow_camera, "field 'btnAllowCam'", Button.class);
    btnAllowCamView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAllow(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_allow_mic, "field 'btnAllowMic' and method 'clickAllow'");
    target.btnAllowMic = Utils.castView(view, R.id.btn_allow_mic, "field 'btnAllowMic'", Button.class);
    btnAllowMicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAllow(v);
      }
    });
  }

  @Override
  public void unbind() {
    PermissionCameraMicFragment target = this.target;
    // A second unbind() throws instead of failing on the nulled view references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAllowCam = null;
    target.btnAllowMic = null;

    // Removing the listeners drops the views' references to the fragment held by the anonymous
    // listeners.
    btnAllowCamView.setOnClickListener(null);
    btnAllowCamView = null;
    btnAllowMicView.setOnClickListener(null);
    btnAllowMicView = null;
  }
}
