/*
 * Profile screen fragment that adds nothing to BaseProfileFragment.
 */
package com.tellanix.uim.fragment;

public class ProfileFragment extends BaseProfileFragment {
}
