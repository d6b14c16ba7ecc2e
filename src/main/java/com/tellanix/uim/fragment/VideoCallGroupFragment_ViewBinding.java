/*
 * Binding for the group video screen that extends the base call binding. The superclass binds the
 * shared fields first; this class then adds the status label, the grid, and the video button, and
 * routes both call buttons to clickCallControl. unbind clears its own part before delegating to
 * the base.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class VideoCallGroupFragment_ViewBinding extends BaseCallFragment_ViewBinding {
    private VideoCallGroupFragment target;

    private View btnVideoView;
    private View btnSwitchView;

    public VideoCallGroupFragment_ViewBinding(final VideoCallGroupFragment target, View source) {
        // The base binding runs first, so the shared call-screen fields are set before these.
        super(target, source);

        this.target = target;

        target.callType = Utils.findRequiredViewAsType(source, R.id.rtccall_calltype, "field 'callType'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.btn_video, "field 'btnVideo' and method 'clickCallControl'");
        target.btnVideo = Utils.castView(view, R.id.btn_video, "field 'btnVideo'", ImageButton.class);
        btnVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCallControl(v);
            }
        });
        // The switch button gets only a click listener and no fragment field, so it is reached
        // solely through btnSwitchView.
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
        VideoCallGroupFragment target = this.target;
        // A second unbind throws here before super.unbind is reached, so the base bindings are not
        // cleared twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.callType = null;
        target.recyclerView = null;
        target.btnVideo = null;

        btnVideoView.setOnClickListener(null);
        btnVideoView = null;
        btnSwitchView.setOnClickListener(null);
        btnSwitchView = null;

        // The base bindings are cleared last, the reverse of the order the constructor bound them.
        super.unbind();
    }
}
