/*
 * Base fragment for the automatic sign-up screen. It supplies the fragment_auto_sign_up layout and
 * three login icon views filled in by its view binding. It also offers a factory that builds an
 * AutoSignUpFragment carrying an instance number.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.widget.ImageView;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

public class BaseAutoSignUpFragment extends  BaseFragment {
    private static final String TAG = "AutoSignUpFragment";

    ImageView loginIcon;
    ImageView loginIconCircle;
    ImageView loginIconSpinArrow;

    /**
     * Returns an AutoSignUpFragment, not this class. The instance number is passed in the
     * arguments under "com.tellanix.uim.argsInstance".
     */
    public static AutoSignUpFragment newInstance(int instance) {
        final Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", instance);
        final AutoSignUpFragment fragment = new AutoSignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_auto_sign_up;
    }

    /**
     * Adds nothing beyond the parent's action bar setup.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
    }

    public void setAccount(String myJid) {

    }
}
