/*
 * Binds AudioCallPrivateFragment's avatar, caller name, status, speaker button, timer and
 * connection views after the base call bindings. It routes speaker clicks to clickLoud through
 * ButterKnife's DebouncingOnClickListener, which drops taps that arrive before the previous click
 * is released on the main thread. Each lookup is required, so a missing id fails at bind time.
 * Unbind clears the six fields, detaches the listener and then releases the base bindings.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class AudioCallPrivateFragment_ViewBinding extends BaseCallFragment_ViewBinding {
  private AudioCallPrivateFragment target;

  /**
   * Kept apart from target.btnLoud so that unbind can still detach the listener after the field is
   * cleared.
   */
  private View btnLoudView;

  public AudioCallPrivateFragment_ViewBinding(final AudioCallPrivateFragment target, View source) {
    super(target, source);

    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.rtccall_avatar, "field 'avatar'", ImageView.class);
    target.callerName = Utils.findRequiredViewAsType(source, R.id.rtccall_caller, "field 'callerName'", TextView.class);
    target.callType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'callType'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_loud, "field 'btnLoud' and method 'clickLoud'");
    target.btnLoud = Utils.castView(view, R.id.btn_loud, "field 'btnLoud'", ImageButton.class);
    btnLoudView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickLoud(clickedView);
      }
    });
    target.callTime = Utils.findRequiredViewAsType(source, R.id.view_calltime, "field 'callTime'", TextView.class);
    target.connectStatus = Utils.findRequiredViewAsType(source, R.id.view_connect_status, "field 'connectStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioCallPrivateFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.callerName = null;
    target.callType = null;
    target.btnLoud = null;
    target.callTime = null;
    target.connectStatus = null;

    // Detaching the listener stops the button from calling into the fragment after unbind.
    btnLoudView.setOnClickListener(null);
    btnLoudView = null;

    super.unbind();
  }
}
