/*
 * Binds the incoming call fragment's avatar, caller name, call type text and icon, and accept
 * button to layout views, and routes taps on the accept and reject buttons to its click method.
 * The two button views are kept so that unbind can remove their click listeners as well as
 * clearing the fields. unbind may run only once; a second call throws.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class IncomingcallViewFragment_ViewBinding implements Unbinder {
  private IncomingcallViewFragment target;

  private View btnAcceptView;

  private View btnRejectView;

  public IncomingcallViewFragment_ViewBinding(final IncomingcallViewFragment target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.rtccall_avatar, "field 'avatar'", ImageView.class);
    target.callerName = Utils.findRequiredViewAsType(source, R.id.rtccall_caller, "field 'callerName'", TextView.class);
    target.txtCallType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'txtCallType'", TextView.class);
    target.ivCallType = Utils.findRequiredViewAsType(source, R.id.view_calltype, "field 'ivCallType'", ImageView.class);
    View view;
    // Accept is both a field and a click source, so the view is found once and then cast to
    // ImageButton.
    view = Utils.findRequiredView(source, R.id.btn_accept, "field 'btnAccept' and method 'click'");
    target.btnAccept = Utils.castView(view, R.id.btn_accept, "field 'btnAccept'", ImageButton.class);
    btnAcceptView = view;
    // The debouncing listener drops repeated taps that arrive before the current click has been
    // handled, so a fast double tap does not reach click twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
    // Reject has no field; only its click is wired.
    view = Utils.findRequiredView(source, R.id.btn_reject, "method 'click'");
    btnRejectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.click(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    IncomingcallViewFragment target = this.target;
    // A second unbind call fails here because the first call has already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.callerName = null;
    target.txtCallType = null;
    target.ivCallType = null;
    target.btnAccept = null;

    // The listeners are removed so the buttons no longer call into a fragment whose fields have
    // just been cleared.
    btnAcceptView.setOnClickListener(null);
    btnAcceptView = null;
    btnRejectView.setOnClickListener(null);
    btnRejectView = null;
  }
}
