/*
 * Dialog that asks the user for camera and microphone permissions, one button each. clickAllow
 * raises App.isFragmentForResult and starts a request. onRequestPermissionsResult lowers the flag
 * and records for that permission that it was asked, and whether it was granted. onResume re-reads
 * the real grant state, updates both buttons and dismisses the dialog once both permissions were
 * answered or both are granted. onDismiss then reports the combined result once to the callback
 * set with setCallBack.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.R;

public class PermissionCameraMicFragment extends DialogFragment {

    /**
     * Assigned by PermissionCameraMicFragment_ViewBinding when onCreateView binds the layout.
     */
    Button btnAllowCam, btnAllowMic;
    /**
     * Request codes matched in onRequestPermissionsResult to tell which permission a result
     * belongs to.
     */
    private final int RequestCode_CamPermisstion = 1;
    private final int RequestCode_MicPermisstion = 2;
    private boolean isCamPass, isMicPass;
    /**
     * Set only when a result arrives and never reset, so once both are true every later onResume
     * dismisses.
     */
    private boolean isCamAsked, isMicAsked;
    private Unbinder unbinder;
    private PermissionCamMicCallBack callBack;

    public void clickAllow(View v) {
        // The flag is raised before the request and lowered in onRequestPermissionsResult,
        // bracketing the system permission prompt.
        App.isFragmentForResult = true;
        switch (v.getId()) {
            case R.id.btn_allow_camera:
                // The fragment's own requestPermissions is used so the result comes back to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, RequestCode_CamPermisstion);
                break;
            case R.id.btn_allow_mic:
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RequestCode_MicPermisstion);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_permisstion_cameramic, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the bind in onCreateView; unbinding twice would throw.
        unbinder.unbind();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (callBack != null) {
            // The callback is nulled after use so a repeated dismiss does not report twice. With &
            // both flags are read, and the value equals &&.
            callBack.requestPermissionDone(isCamPass & isMicPass);
            callBack = null;
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        App.isFragmentForResult = false;
        switch (requestCode) {
            case RequestCode_CamPermisstion:
                isCamAsked = true;
                // An empty grantResults array, as when the prompt is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    isCamPass = true;
                else isCamPass = false;
                break;
            case RequestCode_MicPermisstion:
                isMicAsked = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    isMicPass = true;
                else isMicPass = false;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is re-read from the system on each resume, including after the permission
        // prompt closes, which overrides values recorded in onRequestPermissionsResult.
        isCamPass = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        isMicPass = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        btnAllowCam.setActivated(isCamPass);
        btnAllowMic.setActivated(isMicPass);
        // A granted permission's button is marked activated and disabled, so it cannot be
        // requested again.
        btnAllowCam.setEnabled(!isCamPass);
        btnAllowMic.setEnabled(!isMicPass);
        // Example: camera granted and mic denied after both were asked gives isCamAsked &
        // isMicAsked true, so the dialog closes and the callback gets false. If only the camera
        // was asked and denied, it stays open.
        if ((isCamAsked & isMicAsked) || (isCamPass & isMicPass))
            dismissAllowingStateLoss();
    }

    /**
     * Must be set before the dialog is dismissed, or no result is reported.
     */
    public void setCallBack(PermissionCamMicCallBack callBack) {
        this.callBack = callBack;
    }

    public interface PermissionCamMicCallBack {
        void requestPermissionDone(boolean isAllPermisstionPassed);
    }
}
