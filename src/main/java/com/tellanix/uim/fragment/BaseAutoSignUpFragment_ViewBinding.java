/*
 * Binds BaseAutoSignUpFragment's three login icon views by id and clears them on unbind. Every
 * lookup is required, so a layout missing any of these ids fails at bind time. As the root binding
 * it has no parent bindings to release.
 */
package com.tellanix.uim.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

public class BaseAutoSignUpFragment_ViewBinding implements Unbinder {
  private BaseAutoSignUpFragment target;

  public BaseAutoSignUpFragment_ViewBinding(BaseAutoSignUpFragment target, View source) {
    this.target = target;

    target.loginIcon = Utils.findRequiredViewAsType(source, R.id.login_icon, "field 'loginIcon'", ImageView.class);
    target.loginIconCircle = Utils.findRequiredViewAsType(source, R.id.login_icon_circle, "field 'loginIconCircle'", ImageView.class);
    target.loginIconSpinArrow = Utils.findRequiredViewAsType(source, R.id.login_icon_spin_arrow, "field 'loginIconSpinArrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    BaseAutoSignUpFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginIcon = null;
    target.loginIconCircle = null;
    target.loginIconSpinArrow = null;
  }
}
