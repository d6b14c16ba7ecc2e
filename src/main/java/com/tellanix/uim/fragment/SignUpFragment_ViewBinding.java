/*
 * Binds a SignUpFragment's five text inputs and its sign-up button from the layout by id, and
 * routes debounced button clicks to onViewClicked, which takes no view argument. unbind clears the
 * fragment fields, removes the click listener, and throws if the binding was already cleared.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class SignUpFragment_ViewBinding implements Unbinder {
  private SignUpFragment target;

  /**
   * Kept separately so unbind can detach the listener after target.btnSignUp has been nulled.
   */
  private View viewBtnSignUp;

  public SignUpFragment_ViewBinding(final SignUpFragment target, View source) {
    this.target = target;

    target.loginEnterAccount = Utils.findRequiredViewAsType(source, R.id.login_enter_account, "field 'loginEnterAccount'", EditText.class);
    target.loginEnterName = Utils.findRequiredViewAsType(source, R.id.login_enter_name, "field 'loginEnterName'", EditText.class);
    target.loginEnterEmail = Utils.findRequiredViewAsType(source, R.id.login_enter_email, "field 'loginEnterEmail'", EditText.class);
    target.loginEnterPassword = Utils.findRequiredViewAsType(source, R.id.login_enter_password, "field 'loginEnterPassword'", EditText.class);
    target.loginEnterConfirm = Utils.findRequiredViewAsType(source, R.id.login_enter_confirm, "field 'loginEnterConfirm'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_sign_up, "field 'btnSignUp' and method 'onViewClicked'");
    target.btnSignUp = Utils.castView(view, R.id.btn_sign_up, "field 'btnSignUp'", Button.class);
    viewBtnSignUp = view;
    // The debouncing listener drops rapid repeat taps, so each accepted tap runs the form checks
    // in onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginEnterAccount = null;
    target.loginEnterName = null;
    target.loginEnterEmail = null;
    target.loginEnterPassword = null;
    target.loginEnterConfirm = null;
    target.btnSignUp = null;

    viewBtnSignUp.setOnClickListener(null);
    viewBtnSignUp = null;
  }
}
