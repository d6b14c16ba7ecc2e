/*
 * Shows a dialog asking for external storage read and write access and reports the outcome to a
 * registered callback. onCreate seeds isPass from the current grants, clickAllow disables the
 * button and starts the system request, and onRequestPermissionsResult overwrites isPass. When the
 * fragment resumes with the button disabled it dismisses itself, and onDismiss hands isPass to the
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

public class PermissionGalleryFragment extends DialogFragment {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code leave isPass
     * untouched.
     */
    private final int RequestCode_ChosseFilePermisstion = 1;
    Button btnAllow;
    private Unbinder unbinder;
    private PermissionGalleryCallBack callBack;
    private boolean isPass;

    public void clickAllow(View view) {
        // App.isFragmentForResult stays true until onRequestPermissionsResult resets it,
        // bracketing the system request.
        App.isFragmentForResult = true;
        App.checkPassCode = false;
        // The disabled button marks that a request was made; onResume uses it to dismiss the
        // dialog once the user is back.
        view.setEnabled(false);
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCode_ChosseFilePermisstion);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both permissions must already be granted for isPass to start true, so a user who granted
        // them earlier gets true even without tapping Allow.
        isPass = androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permisstion_gallery, container, false);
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
            // Cleared after one call so a repeated dismiss does not report twice.
            callBack = null;
        }
        super.onDismiss(dialog);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        App.isFragmentForResult = false;
        switch (requestCode) {
            case RequestCode_ChosseFilePermisstion:
                // Only the first entry, READ_EXTERNAL_STORAGE, decides: {GRANTED, DENIED} gives
                // true, and an empty array from an interrupted request gives false.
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
        btnAllow.setActivated(isPass);
        if (!btnAllow.isEnabled()) {
            dismissAllowingStateLoss();
        }
    }

    public void setCallBack(PermissionGalleryCallBack callBack) {
        this.callBack = callBack;
    }

    public interface PermissionGalleryCallBack {
        void requestPermissionDone(boolean isPass);
    }
}
