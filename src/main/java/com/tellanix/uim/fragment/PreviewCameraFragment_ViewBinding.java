/*
 * Wires the preview screen's views to the fragment: progressLayout, imageView and videoView are
 * looked up by id and typed, and the cancel and confirm buttons each get a debounced click
 * listener calling onViewClicked and a touch listener returning onButtonTouch's result. unbind
 * nulls every field, detaches both listeners from both buttons and throws if the bindings were
 * already cleared.
 */
package com.tellanix.uim.fragment;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class PreviewCameraFragment_ViewBinding implements Unbinder {
  private PreviewCameraFragment target;

  private View btnCancelView;

  private View btnConfirmView;

  /**
   * Suppresses the lint check for touch listeners on clickable views that never call performClick.
   */
  @SuppressLint("ClickableViewAccessibility")
  public PreviewCameraFragment_ViewBinding(final PreviewCameraFragment target, View source) {
    this.target = target;

    View view;
    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel', method 'onViewClicked', and method 'onButtonTouch'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", ImageView.class);
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Whatever onButtonTouch returns decides whether the touch event counts as handled; it
        // always returns true.
        return target.onButtonTouch(v, event);
      }
    });
    // The local view is reused for the second button, so btnCancelView keeps the first reference
    // for unbind.
    view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btnConfirm', method 'onViewClicked', and method 'onButtonTouch'");
    target.btnConfirm = Utils.castView(view, R.id.btn_confirm, "field 'btnConfirm'", ImageView.class);
    btnConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onButtonTouch(v, event);
      }
    });
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video, "field 'videoView'", VideoView.class);
  }

  @Override
  public void unbind() {
    PreviewCameraFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressLayout = null;
    target.btnCancel = null;
    target.btnConfirm = null;
    target.imageView = null;
    target.videoView = null;

    // Both listeners hold the fragment, so each is cleared before the view reference is dropped.
    btnCancelView.setOnClickListener(null);
    btnCancelView.setOnTouchListener(null);
    btnCancelView = null;
    btnConfirmView.setOnClickListener(null);
    btnConfirmView.setOnTouchListener(null);
    btnConfirmView = null;
  }
}
