/*
 * Looks up the scanner view in the fragment's layout, stores it in the fragment, and clears it
 * again on unbind.
 */
package com.tellanix.uim.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class DreamgemScreenQRcodeFragment_ViewBinding implements Unbinder {
  private DreamgemScreenQRcodeFragment target;

  public DreamgemScreenQRcodeFragment_ViewBinding(DreamgemScreenQRcodeFragment target, View source) {
    this.target = target;

    // Throws if the layout has no scanner_view or that view is not a ZBarScannerView.
    target.scannerView = Utils.findRequiredViewAsType(source, R.id.scanner_view, "field 'scannerView'", ZBarScannerView.class);
  }

  @Override
  public void unbind() {
    DreamgemScreenQRcodeFragment target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerView = null;
  }
}
