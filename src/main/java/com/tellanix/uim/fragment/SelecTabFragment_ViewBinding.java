package com.tellanix.uim.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

/**
 * Wires the Done button to clickDone. The button is not stored on the fragment; only its listener
 * is set.
 */
public class SelecTabFragment_ViewBinding implements Unbinder {
  private SelecTabFragment target;

  private View viewBtnDone;

  public SelecTabFragment_ViewBinding(final SelecTabFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_done, "method 'clickDone'");
    viewBtnDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDone(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind() throws, so the listener is detached exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewBtnDone.setOnClickListener(null);
    viewBtnDone = null;
  }
}
