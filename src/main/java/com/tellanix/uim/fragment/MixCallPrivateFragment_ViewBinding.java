/*
 * Connects MixCallPrivateFragment to its layout: the constructor looks up each required view by
 * id, casts it into the fragment's fields and wires the video, switch and speaker buttons to
 * clickVideo, clickSwitch and clickLoud through ButterKnife's DebouncingOnClickListener. unbind
 * reverses this, clearing the fragment fields and removing the click listeners before the
 * superclass unbinds.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.RTCVideoView;

public class MixCallPrivateFragment_ViewBinding extends BaseCallFragment_ViewBinding {
  private MixCallPrivateFragment target;

  private View btnVideoView;
  private View btnSwitchView;
  private View btnLoudView;

  public MixCallPrivateFragment_ViewBinding(final MixCallPrivateFragment target, View source) {
    // The superclass binding runs before this class sets any fields.
    super(target, source);

    this.target = target;
    View view;
    // findRequiredView throws if the layout lacks the id; the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.btn_video, "field 'btnVideo' and method 'clickVideo'");
    target.btnVideo = Utils.castView(view, R.id.btn_video, "field 'btnVideo'", ImageButton.class);
    // The raw View is kept so unbind can remove its listener after the fragment field is cleared.
    btnVideoView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, on top of the
    // fragment's own 500 ms lockout.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickVideo(v);
      }
    });
    target.rtcLocalView = Utils.findRequiredViewAsType(source, R.id.preview_local, "field 'rtcLocalView'", RTCVideoView.class);
    target.rtcRemoteView = Utils.findRequiredViewAsType(source, R.id.preview_remote, "field 'rtcRemoteView'", RTCVideoView.class);
    view = Utils.findRequiredView(source, R.id.btn_switch, "field 'btnSwitch' and method 'clickSwitch'");
    target.btnSwitch = Utils.castView(view, R.id.btn_switch, "field 'btnSwitch'", ImageButton.class);
    btnSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSwitch(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_loud, "field 'btnSpeaker' and method 'clickLoud'");
    target.btnSpeaker = Utils.castView(view, R.id.btn_loud, "field 'btnSpeaker'", ImageButton.class);
    btnLoudView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickLoud(v);
      }
    });
    target.avatar = Utils.findRequiredViewAsType(source, R.id.rtccall_avatar, "field 'avatar'", ImageView.class);
    target.callerName = Utils.findRequiredViewAsType(source, R.id.rtccall_caller, "field 'callerName'", TextView.class);
    target.callTime = Utils.findRequiredViewAsType(source, R.id.view_calltime, "field 'callTime'", TextView.class);
    target.callType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'callType'", TextView.class);
  }

  @Override
  public void unbind() {
    final MixCallPrivateFragment target = this.target;
    // A second unbind throws rather than clearing twice; target is set to null first, which is
    // what makes this check hold.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnVideo = null;
    target.rtcLocalView = null;
    target.rtcRemoteView = null;
    target.btnSwitch = null;
    target.btnSpeaker = null;
    target.avatar = null;
    target.callerName = null;
    target.callTime = null;
    target.callType = null;

    // Removing the listeners stops the views from holding the fragment through the click
    // callbacks.
    btnVideoView.setOnClickListener(null);
    btnVideoView = null;
    btnSwitchView.setOnClickListener(null);
    btnSwitchView = null;
    btnLoudView.setOnClickListener(null);
    btnLoudView = null;

    super.unbind();
  }
}
