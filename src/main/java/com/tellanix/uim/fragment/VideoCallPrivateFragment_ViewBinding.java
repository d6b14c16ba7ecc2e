/*
 * Binding for the one-to-one video screen, layered on the base call binding. The constructor adds
 * the status label, both video views and the video button, and sends both call buttons to
 * clickCallControl through debounced listeners. unbind nulls these fields, detaches both listeners
 * and then lets the base clear its own part.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.RTCVideoView;

public class VideoCallPrivateFragment_ViewBinding extends BaseCallFragment_ViewBinding {
    private VideoCallPrivateFragment target;

    private View btnVideoView;
    private View btnSwitchView;

    public VideoCallPrivateFragment_ViewBinding(final VideoCallPrivateFragment target, View source) {
        // The base binding sets the shared fields before this class adds its own.
        super(target, source);

        this.target = target;

        target.callType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'callType'", TextView.class);
        // Both video views are required, so a layout without either id fails here, not later in
        // event.
        target.localView = Utils.findRequiredViewAsType(source, R.id.preview_local, "field 'localView'", RTCVideoView.class);
        target.remoteView = Utils.findRequiredViewAsType(source, R.id.preview_remote, "field 'remoteView'", RTCVideoView.class);
        View view = Utils.findRequiredView(source, R.id.btn_video, "field 'btnVideo' and method 'clickCallControl'");
        target.btnVideo = Utils.castView(view, R.id.btn_video, "field 'btnVideo'", ImageButton.class);
        btnVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCallControl(v);
            }
        });
        // The switch button is bound for clicks only; no fragment field refers to it.
        view = Utils.findRequiredView(source, R.id.btn_switch, "method 'clickCallControl'");
        btnSwitchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCallControl(v);
            }
        });
    }

    @Override
    public void unbind() {
        VideoCallPrivateFragment target = this.target;
        // A repeated unbind throws here, before any field or the base binding is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.callType = null;
        target.localView = null;
        target.remoteView = null;
        target.btnVideo = null;

        // Detaching the listeners stops a late click from calling into a fragment whose fields are
        // now null.
        btnVideoView.setOnClickListener(null);
        btnVideoView = null;
        btnSwitchView.setOnClickListener(null);
        btnSwitchView = null;

        // The base clears last, mirroring the constructor's order.
        super.unbind();
    }
}
