/*
 * Shows the phone-book contact layout; all other behaviour comes from BaseFragment.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

public class ContactPhoneBookFragment extends BaseFragment {

  static final String TAG = "ContactPhoneBook";

  public static ContactPhoneBookFragment newInstance(int instance) {
    Bundle args = new Bundle();
    // The instance number goes under a fixed key; nothing in this class reads it back, so any
    // reader must use the same string.
    args.putInt("com.tellanix.uim.argsInstance", instance);
    ContactPhoneBookFragment fragment = new ContactPhoneBookFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected int layoutRes() {
    return R.layout.fragment_contact_phonebook;
  }

  @Override
  protected void configureActionBar() {
    super.configureActionBar();
  }
}
