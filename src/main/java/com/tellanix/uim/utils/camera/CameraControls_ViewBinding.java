/*
 * Connects a CameraControls object to views found in a source view. The constructor looks up the
 * facing, flash and capture buttons by id, stores the facing and flash views in the target's
 * ImageView fields, and forwards each button's touch events to the matching target handler. The
 * binding also keeps its own reference to each view so that unbind can later clear the target
 * fields and remove all three touch listeners. Call unbind at most once per binding.
 */
package com.tellanix.uim.utils.camera;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class CameraControls_ViewBinding implements Unbinder {
  private CameraControls target;

  /**
   * Kept here, separate from the target fields, so unbind can still reach each view to remove its
   * listener.
   */
  private View facingButtonView;

  private View captureButtonView;

  private View flashButtonView;

  @SuppressLint("ClickableViewAccessibility")
  public CameraControls_ViewBinding(CameraControls target, View source) {
    this.target = target;

    View view;
    // ButterKnife fails with this description if the id is missing from the source layout.
    view = Utils.findRequiredView(source, R.id.facingButton, "field 'facingButton' and method 'onTouchFacing'");
    target.facingButton = Utils.findRequiredViewAsType(view, R.id.facingButton, "field 'facingButton'", ImageView.class);
    facingButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // Whatever the target handler returns decides whether the view consumes the touch.
        return target.onTouchFacing(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.flashButton, "field 'flashButton' and method 'onTouchFlash'");
    target.flashButton = Utils.findRequiredViewAsType(view, R.id.flashButton, "field 'flashButton'", ImageView.class);
    flashButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchFlash(p0, p1);
      }
    });
    // The capture button gets only a touch listener and no target field.
    view = Utils.findRequiredView(source, R.id.captureButton, "method 'onTouchCapture'");
    captureButtonView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchCapture(p0, p1);
      }
    });
  }

  @Override
  public void unbind() {
    CameraControls target = this.target;
    // A second call to unbind lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.facingButton = null;
    target.flashButton = null;

    // Removing the listeners drops the anonymous listeners' references to the target.
    facingButtonView.setOnTouchListener(null);
    facingButtonView = null;
    flashButtonView.setOnTouchListener(null);
    flashButtonView = null;
    captureButtonView.setOnTouchListener(null);
    captureButtonView = null;
  }
}
