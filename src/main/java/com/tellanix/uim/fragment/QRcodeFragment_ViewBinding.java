/*
 * Binds QRcodeFragment's qrCode field to the qr_code ImageView, throwing if that view is absent.
 * unbind clears the field, and a second unbind throws because target is already null.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class QRcodeFragment_ViewBinding implements Unbinder {
  private QRcodeFragment target;

  @UiThread
  public QRcodeFragment_ViewBinding(QRcodeFragment target, View source) {
    this.target = target;

    target.qrCode = Utils.findRequiredViewAsType(source, R.id.qr_code, "field 'qrCode'", ImageView.class);
  }

  @Override
  public void unbind() {
    QRcodeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qrCode = null;
  }
}
