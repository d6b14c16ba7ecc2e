/*
 * Binds AudioCallGroupFragment's participant list, speaker button, member header and status text
 * after the base call bindings. It also routes clicks on the speaker button to clickLoud. The
 * listener is ButterKnife's DebouncingOnClickListener, which drops taps that arrive before the
 * previous click is released on the main thread. Unbind clears the fields and detaches the
 * listener.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class AudioCallGroupFragment_ViewBinding extends BaseCallFragment_ViewBinding {
  private AudioCallGroupFragment target;

  /**
   * Kept apart from target.btnLoud so that unbind can still detach the listener after the field is
   * cleared.
   */
  private View btnLoudView;

  public AudioCallGroupFragment_ViewBinding(final AudioCallGroupFragment target, View source) {
    super(target, source);

    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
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
    target.view_Header = Utils.findRequiredViewAsType(source, R.id.header, "field 'view_Header'", TextView.class);
    target.callType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'callType'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioCallGroupFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.btnLoud = null;
    target.view_Header = null;
    target.callType = null;

    // Detaching the listener stops the button from calling into the fragment after unbind.
    btnLoudView.setOnClickListener(null);
    btnLoudView = null;

    super.unbind();
  }
}
