/*
 * Shows a dialog asking for microphone access and reports whether it was granted to a registered
 * callback. isPass starts from the current RECORD_AUDIO grant in onCreate, clickAllow disables the
 * button and launches the system request, and onRequestPermissionsResult updates isPass. On the
 * next resume a disabled button dismisses the dialog, and onDismiss delivers isPass to the
 * callback and then clears it.
 */
package com.tellanix.uim.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.R;

public class PermissionMicFragment extends DialogFragment {
    private final int RequestCode_RecordAudioPermisstion = 1;
    Button btnAllow;
    private Unbinder unbinder;
    private PermissionMicCallBack callBack;
    private boolean isPass;

    public void clickAllow(View view) {
        App.isFragmentForResult = true;
        App.checkPassCode = false;
        // A disabled button tells onResume that the request has been made and the dialog should
        // close.
        view.setEnabled(false);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RequestCode_RecordAudioPermisstion);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets a previously granted microphone report true even if the user dismisses without
        // tapping Allow.
        isPass = androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permisstion_mic, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (callBack != null) {
            callBack.requestPermissionDone(isPass);
            // Nulling the callback keeps a second dismiss from reporting again.
            callBack = null;
        }
        super.onDismiss(dialog);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        App.isFragmentForResult = false;
        switch (requestCode) {
            case RequestCode_RecordAudioPermisstion:
                // Only one permission is requested, so grantResults[0] is its result; an empty
                // array, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPass = true;
                } else {
                    isPass = false;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activated state reflects whether access is currently held.
        btnAllow.setActivated(isPass);
        if(!btnAllow.isEnabled()){
            dismissAllowingStateLoss();
        }

    }

    public void setCallBack(PermissionMicCallBack callBack) {
        this.callBack = callBack;
    }

    public interface PermissionMicCallBack {
        void requestPermissionDone(boolean isPass);
    }
}
