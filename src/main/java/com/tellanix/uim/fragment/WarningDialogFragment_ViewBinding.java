/*
 * Binding for WarningDialogFragment that looks up the allow button, stores it in the fragment's
 * btnAllow field, and sends its clicks to clickAllow through a debounced listener. unbind clears
 * the field and the listener and may run only once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class WarningDialogFragment_ViewBinding implements Unbinder {
    private WarningDialogFragment target;

    private View btnAllowView;

    public WarningDialogFragment_ViewBinding(final WarningDialogFragment target, View source) {
        this.target = target;

        // A layout without btn_allow makes this throw, naming both the field and the click method.
        View view = Utils.findRequiredView(source, R.id.btn_allow, "field 'btnAllow' and method 'clickAllow'");
        target.btnAllow = Utils.castView(view, R.id.btn_allow, "field 'btnAllow'", Button.class);
        btnAllowView = view;
        // Rapid repeat taps are collapsed, so clickAllow runs once per tap burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickAllow(v);
            }
        });
    }

    @Override
    public void unbind() {
        WarningDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is nulled before cleanup, so a second call fails at the check above.
        this.target = null;

        target.btnAllow = null;

        btnAllowView.setOnClickListener(null);
        btnAllowView = null;
    }
}
