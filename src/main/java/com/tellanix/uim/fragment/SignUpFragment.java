/*
 * Shows the account sign-up form. When the sign-up button is tapped, it checks the five fields and
 * posts a SignUpEvent to whatever listens on EventObserver. Each failing check shows one message
 * dialog and stops, so only the first problem found is reported.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.Unbinder;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.SignUpEvent;

public class SignUpFragment extends BaseFragment {

    private static final String TAG = "SignUpFragment";

    EditText loginEnterAccount;
    EditText loginEnterName;
    EditText loginEnterEmail;
    EditText loginEnterPassword;
    EditText loginEnterConfirm;
    Button btnSignUp;
    Unbinder unbinder;

    public SignUpFragment() {
        // Required empty public constructor
    }

    public static SignUpFragment newInstance(int argsInstance) {

        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", argsInstance);
        SignUpFragment fragment = new SignUpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_sign_up;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // The layout's toolbar becomes the activity's action bar with an up arrow; the host must
        // be an AppCompatActivity, or the cast throws.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onViewClicked() {
        // With no navigation set, the tap is ignored entirely and no dialog appears.
        if (mFragmentNavigation != null) {
            String account = loginEnterAccount.getText().toString();
            String name =  loginEnterName.getText().toString();
            String email = loginEnterEmail.getText().toString();
            String password = loginEnterPassword.getText().toString();
            String confirm = loginEnterConfirm.getText().toString();

            // matches("") is true only for an empty string, so a field holding only spaces passes
            // this check.
            if (account.matches("") || name.matches("") || email.matches("") || password.matches("") || confirm.matches("")) {
                DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_fill_all_fields);
            } else {
                if (!email.matches("^((([!#$%&'*+\\-/=?^_`{|}~\\w])|([!#$%&'*+\\-/=?^_`{|}~\\w][!#$%&'*+\\-/=?^_`{|}~\\.\\w]{0,}[!#$%&'*+\\-/=?^_`{|}~\\w]))[@]\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*)$")) {
                    DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_check_emailformat);
                } else if (password.length() < 6 ) {
                    DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_least_6_characters);
                } else if (!TextUtils.equals(password, confirm)) {
                    DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_password_notmatch);
                } else {
                    // The constructor takes account, email, name, password in that order, which
                    // differs from the order the fields are read above.
                    SignUpEvent event = new SignUpEvent(account, email, name, password);
                    EventObserver.shared().post(event);
                }
            }

        }
    }

}
