package com.tellanix.uim.fragment;

/**
 * The splash shown while the device account is made; its behaviour comes from BaseAutoSignUpFragment.
 */
public class AutoSignUpFragment extends BaseAutoSignUpFragment {
}
