/*
 * Binds BaseProfileFragment's four view fields to their layout views and routes clicks on the QR
 * code, avatar and name views to clickQRCode, clickAvatar and clickName through debouncing
 * listeners. The constructor needs an inflated layout, because each required lookup throws when
 * its view is missing. unbind reverses every binding and may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class BaseProfileFragment_ViewBinding implements Unbinder {
    /**
     * Set to null in unbind; null marks the bindings as already released.
     */
    private BaseProfileFragment target;

    /**
     * Kept only so unbind can detach the click listeners from these views.
     */
    private View view7f0902ec;
    private View view7f090061;
    private View view7f0901be;

    @UiThread
    public BaseProfileFragment_ViewBinding(BaseProfileFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or has another type, with the
        // quoted field name in the message.
        target.imageAvatar = Utils.findRequiredViewAsType(source, R.id.view_avatar, "field 'imageAvatar'", ImageView.class);
        target.txName = Utils.findRequiredViewAsType(source, R.id.view_name, "field 'txName'", TextView.class);
        target.txID = Utils.findRequiredViewAsType(source, R.id.view_id, "field 'txID'", TextView.class);
        target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.view_qr_code, "method 'clickQRCode'");
        view7f0902ec = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickQRCode(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.avatar, "method 'clickAvatar'");
        view7f090061 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickAvatar(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.name, "method 'clickName'");
        view7f0901be = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickName(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseProfileFragment target = this.target;
        // A second unbind throws instead of silently repeating.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields means the fragment no longer holds views from its destroyed layout.
        target.imageAvatar = null;
        target.txName = null;
        target.txID = null;
        target.networkStatus = null;

        view7f0902ec.setOnClickListener(null);
        view7f0902ec = null;
        view7f090061.setOnClickListener(null);
        view7f090061 = null;
        view7f0901be.setOnClickListener(null);
        view7f0901be = null;
    }
}
