/*
 * Drives the legacy android.hardware.Camera. The camera is opened in onResume and released in
 * onPause, and the preview starts only once both the camera and the SurfaceView's holder exist,
 * whichever of the two arrives last. Switching sides releases the camera and reopens one; the
 * flash choice lasts across reopening because it is applied again after each open.
 * CameraFrameCache's capturing flag is shared with the preview screen: it is set when a picture is
 * taken and cleared when the picture arrives or the camera is released.
 */
package com.tellanix.uim.fragment;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.utils.camera.CameraControls;
import com.tellanix.uim.utils.camera.CameraFrameCache;

import java.io.IOException;

/**
 * The in-app camera for photos sent to roomID. The shutter stores the JPEG in CameraFrameCache
 * and replaces this screen with PreviewCameraFragment, which sends it or comes back here.
 */
public class CameraFragment extends BaseFragment implements SurfaceHolder.Callback, CameraControls.Listener {

    private String realmIdentifier;
    private String roomID = "";
    private boolean isPeriodMessage = false;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Which side openCamera looks for; it starts at the back camera and flips on each switch.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Kept across reopening, because openCamera calls applyFlash again.
     */
    private boolean flashOn = false;

    public static CameraFragment newInstance(String realmIdentifier, String roomId, boolean isPeriod) {
        CameraFragment fragment = new CameraFragment();
        Bundle bundle = new Bundle();
        // The same keys as PreviewCameraFragment, which gets them passed on.
        bundle.putString(ARGS_SELECTED_REALM_IDENTIFIER, realmIdentifier);
        bundle.putString(ARGS_ROOM_ID, roomId);
        bundle.putBoolean(ARGS_IS_PERIOD, isPeriod);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_camera;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            realmIdentifier = getArguments().getString(ARGS_SELECTED_REALM_IDENTIFIER);
            // A missing room id gives an empty string, the same as the field's default, never
            // null.
            roomID = getArguments().getString(ARGS_ROOM_ID, "");
            isPeriodMessage = getArguments().getBoolean(ARGS_IS_PERIOD, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SurfaceView) view.findViewById(R.id.surface_view)).getHolder().addCallback(this);
        ((CameraControls) view.findViewById(R.id.camera_layout)).setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening in onResume and releasing in onPause means the camera is held only while this
        // screen is in front.
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Opens the first camera facing the chosen way. Without one, the buttons do nothing.
     */
    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids run from 0 to getNumberOfCameras() - 1, and the first camera facing the
        // chosen way wins.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    // open throws when the camera is busy or refused; camera then stays null, and
                    // every control checks for that.
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return;
                }
                // Portrait screen: the preview and the stored picture are turned upright.
                camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - info.orientation) % 360 : info.orientation);
                // setRotation tags the saved JPEG with the raw sensor angle, while the
                // front-camera mirroring above applies only to the display. For a front sensor at
                // 270, the display uses (360 - 270) % 360 = 90 and the JPEG is tagged 270.
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(info.orientation);
                camera.setParameters(parameters);
                applyFlash();
                // Does nothing until surfaceCreated has delivered a holder; surfaceCreated then
                // starts the preview itself.
                startPreview();
                return;
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Cleared here too, so a capture cut short by pausing or switching sides does not leave
        // the shutter blocked.
        CameraFrameCache.setCapturing(false);
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void applyFlash() {
        Camera.Parameters parameters = camera.getParameters();
        String mode = flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        // getSupportedFlashModes is null on a camera without a flash, and the mode is then left as
        // it is.
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open without a surface; the preview starts again when a new surface is
        // created.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onSwitchFacing() {
        // The old camera is released first. If no camera faces the other way, camera stays null
        // and the controls do nothing.
        releaseCamera();
        facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera();
    }

    @Override
    public void onFlash(boolean on) {
        flashOn = on;
        // Without an open camera only the choice is stored, and openCamera applies it later.
        if (camera != null) {
            applyFlash();
        }
    }

    /**
     * One picture at a time; the preview screen reads it from CameraFrameCache.
     */
    @Override
    public void onCapture() {
        if (camera == null || CameraFrameCache.isCapturing()) {
            return;
        }
        CameraFrameCache.clear();
        // While the flag is set, further presses return early, so only one picture is pending at a
        // time.
        CameraFrameCache.setCapturing(true);
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, (data, c) -> {
            CameraFrameCache.setPictureData(data);
            CameraFrameCache.setCapturing(false);
            // The picture may arrive after the screen has gone; navigation is then skipped, but
            // the data stays in CameraFrameCache.
            if (isAdded()) {
                mFragmentNavigation.replaceFragment(PreviewCameraFragment.newInstance(realmIdentifier, roomID, isPeriodMessage));
            }
        });
    }
}
