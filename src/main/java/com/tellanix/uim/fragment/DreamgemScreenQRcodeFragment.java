/*
 * Shows a camera QR code scanner and hands each decoded text to a listener set with setListener.
 * The layout's ZBarScannerView is bound in onCreateView, which also registers this fragment as its
 * result handler, so the bind has to come first. The camera runs only between onResume and
 * onPause, and the view reference is dropped again in onDestroyView. When a code is read,
 * handleResult either forwards the text or resumes the paused preview.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class DreamgemScreenQRcodeFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    static final String TAG = "QRcodeFragment";

    /**
     * The instance number is stored under "com.tellanix.uim.argsInstance"; nothing in this class
     * reads it back.
     */
    public static DreamgemScreenQRcodeFragment newInstance(int instance) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.tellanix.uim.argsInstance", instance);
        DreamgemScreenQRcodeFragment fragment = new DreamgemScreenQRcodeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Implemented by the host screen, which receives the fragment that scanned the code together
     * with the decoded text.
     */
    public interface DreamgemScreenQRcodeFragmentListener {
        void receiveQRCode(BaseFragment fragment, String value);
    }

    private DreamgemScreenQRcodeFragmentListener listener;
    Unbinder unbinder;
    ZBarScannerView scannerView;

    @Override
    protected int layoutRes() {
        return R.layout.fragment_dreamgem_screen_qrcode;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // viewFragment is the inflated root held by the base class, so this works only once the
        // layout exists; the casts need an AppCompatActivity host, and the up arrow is turned off.
        toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void handleResult(Result rawResult) {
        // The listener leaves this screen, so the preview is resumed only when no listener is set
        // and the decoded value is dropped.
        if (listener != null) {
            listener.receiveQRCode(this, rawResult.getContents());
        } else {
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        unbinder = ButterKnife.bind(this, view);
        // scannerView is set only by the ButterKnife bind above, so this call must stay after it.
        scannerView.setResultHandler(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears scannerView through the generated binding; unbinding a second time throws.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the fragment leaves the foreground, paired with startCamera
        // in onResume so the camera is reopened on return.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.startCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * With no listener set, scanned values are dropped and scanning carries on.
     */
    public void setListener(DreamgemScreenQRcodeFragmentListener listener) {
        this.listener = listener;
    }
}
