/*
 * Binds the call fragment's views with ButterKnife. The constructor finds the mute button, both
 * masks and the hang-up button in the given view, stores them in the fragment's fields, and routes
 * both buttons through debounced listeners to the fragment's click method. unbind reverses this by
 * clearing the fields and listeners.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class BaseCallFragment_ViewBinding implements Unbinder {
    private BaseCallFragment target;

    private View viewBtnMute;
    private View viewBtnHangup;

    /**
     * Every lookup is required, so a layout missing any of these ids fails here rather than later.
     */
    public BaseCallFragment_ViewBinding(final BaseCallFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_mute, "field 'btnMute' and method 'click'");
        target.btnMute = Utils.castView(view, R.id.btn_mute, "field 'btnMute'", ImageButton.class);
        viewBtnMute = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.click(view);
            }
        });
        target.mBlackMask = Utils.findRequiredView(source, R.id.view_black, "field 'mBlackMask'");
        target.mTransparentMask = Utils.findRequiredView(source, R.id.view_transparent, "field 'mTransparentMask'");
        view = Utils.findRequiredView(source, R.id.btn_hangup, "method 'click'");
        viewBtnHangup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.click(view);
            }
        });
    }

    @Override
    public void unbind() {
        BaseCallFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.btnMute = null;
        target.mBlackMask = null;
        target.mTransparentMask = null;

        viewBtnMute.setOnClickListener(null);
        viewBtnMute = null;
        viewBtnHangup.setOnClickListener(null);
        viewBtnHangup = null;
    }
}
