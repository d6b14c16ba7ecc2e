/*
 * Connects ValidationFragment to its inflated layout. The constructor finds the email label and
 * both buttons by id, stores them in the fragment's package-visible fields, and sends clicks on
 * either button to the single onViewClicked method. unbind undoes all of this and can run only
 * once.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class ValidationFragment_ViewBinding implements Unbinder {
    private ValidationFragment target;

    private View btnContinueView;
    private View btnResendView;

    public ValidationFragment_ViewBinding(final ValidationFragment target, View source) {
        this.target = target;

        // ButterKnife's findRequired helpers throw if the id is missing from the layout; the
        // quoted text names the field in that error.
        target.textEmail = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'textEmail'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.btn_continue, "field 'btnContinue' and method 'onViewClicked'");
        target.btnContinue = Utils.castView(view, R.id.btn_continue, "field 'btnContinue'", Button.class);
        // The raw view is kept here, separately from the fragment field, so unbind can detach the
        // listener even after the fragment's field is cleared.
        btnContinueView = view;
        // The debouncing listener drops a second click that arrives right after one that was just
        // handled, so a double tap calls onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_resend, "field 'btnResendCode' and method 'onViewClicked'");
        target.btnResendCode = Utils.castView(view, R.id.btn_resend, "field 'btnResendCode'", Button.class);
        btnResendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        ValidationFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so a second unbind hits the null check above and throws instead
        // of touching views that are already released.
        this.target = null;

        target.textEmail = null;
        target.btnContinue = null;
        target.btnResendCode = null;

        btnContinueView.setOnClickListener(null);
        btnContinueView = null;
        btnResendView.setOnClickListener(null);
        btnResendView = null;
    }
}
