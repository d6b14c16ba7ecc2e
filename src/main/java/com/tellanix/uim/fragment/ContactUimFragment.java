/*
 * A concrete contact fragment whose behaviour comes entirely from BaseContactUimFragment.
 */
package com.tellanix.uim.fragment;

public class ContactUimFragment extends BaseContactUimFragment {
}
