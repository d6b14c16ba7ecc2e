/*
 * Connects the editing fragment's view fields to views in its layout by id and clears them again
 * on unbind. findRequiredViewAsType throws when a view is missing or of another type, naming the
 * field in the message. unbind works once; a second call throws IllegalStateException.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.kyleduo.switchbutton.SwitchButton;

public class AccountEditingFragment_ViewBinding implements Unbinder {
  private AccountEditingFragment target;

  public AccountEditingFragment_ViewBinding(AccountEditingFragment target, View source) {
    this.target = target;

    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.inputDomain = Utils.findRequiredViewAsType(source, R.id.view_account_domain, "field 'inputDomain'", EditText.class);
    target.inputAccount = Utils.findRequiredViewAsType(source, R.id.view_account_account, "field 'inputAccount'", EditText.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.view_account_password, "field 'inputPassword'", EditText.class);
    target.inputDisplayName = Utils.findRequiredViewAsType(source, R.id.view_account_display_name, "field 'inputDisplayName'", EditText.class);
    target.switchActive = Utils.findRequiredViewAsType(source, R.id.view_switch_active_signin, "field 'switchActive'", SwitchButton.class);
  }

  @Override
  public void unbind() {
    AccountEditingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first so a repeated unbind is detected by the check above.
    this.target = null;

    target.toolbarTitle = null;
    target.inputDomain = null;
    target.inputAccount = null;
    target.inputPassword = null;
    target.inputDisplayName = null;
    target.switchActive = null;
  }
}
