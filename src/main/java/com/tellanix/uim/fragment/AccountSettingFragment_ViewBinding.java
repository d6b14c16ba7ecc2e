/*
 * Looks up the view with id recycler_list in the given source view and stores it in the fragment's
 * recyclerView field. ButterKnife's Utils.findRequiredViewAsType throws when that view is missing
 * or is not a RecyclerView.
 */
package com.tellanix.uim.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tellanix.uim.R;

/**
 * Binds the account list to AccountSettingFragment. unbind clears it and may run only once.
 */
public class AccountSettingFragment_ViewBinding implements Unbinder {
  private AccountSettingFragment target;

  public AccountSettingFragment_ViewBinding(AccountSettingFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AccountSettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the field is cleared makes any second call hit the check above and
    // throw.
    this.target = null;

    target.recyclerView = null;
  }
}
