/*
 * Shows the photo just captured by the camera screen and lets the user discard it or send it to a
 * chat room. Arguments from newInstance give the realm, room and period flag; after the view
 * exists, init decodes the frame bytes held by CameraFrameCache into bitmap. Touches on the cancel
 * and confirm buttons animate them and, on release, either return to the camera or save bitmap to
 * a file and send it as an image message. Each path out ends in a popFragment or replaceFragment
 * call on mFragmentNavigation.
 */
package com.tellanix.uim.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.camera.CameraFrameCache;

import java.io.File;

public class PreviewCameraFragment extends BaseFragment {

    ImageView btnCancel;
    ImageView btnConfirm;
    ImageView imageView;
    VideoView videoView;
    Unbinder unbinder;
    private String TAG = PreviewCameraFragment.class.getSimpleName();
    private ArrayAdapter drawerAdapter;
    private int cameraMethod = 0;
    private boolean cropOutput = false;
    private String realmIdentifier;
    private String roomID = "";
    private boolean isPeriodMessage = false;
    FrameLayout progressLayout;
    /**
     * Decoded preview, set by init and read by sendImageMessage when saving.
     */
    private Bitmap bitmap;
    ActionBarDrawerToggle drawerToggle;

    private static float getApproximateFileMegabytes(Bitmap bitmap) {
        return (bitmap.getRowBytes() * bitmap.getHeight() / 1024) / 1024;
    }

    private void init() {
        byte[] bytes = CameraFrameCache.getPictureData();
        // No bytes yet: while a capture is still in progress the screen stays as it is; otherwise
        // there is nothing to show and it closes.
        if (bytes == null) {
            if (!CameraFrameCache.isCapturing()) {
                mFragmentNavigation.popFragment();
            }
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // decodeByteArray returns null for bytes it cannot decode, which also closes the screen.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            mFragmentNavigation.popFragment();
            return;
        }
        imageView.setImageBitmap(bitmap);
        progressLayout.setVisibility(View.GONE);

    }

    /**
     * Keys written here are the ones onCreate reads back.
     */
    public static PreviewCameraFragment newInstance(String realmIdentifier, String roomId, boolean isPeriod) {
        PreviewCameraFragment fragment = new PreviewCameraFragment();
        Bundle bundle = new Bundle();
        bundle.putString("user_selected_realm_identifier", realmIdentifier);
        bundle.putString("room_id", roomId);
        bundle.putBoolean("is_period", isPeriod);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void returnCameraFragment() {
        CameraFrameCache.setCapturing(false);
        // Without a room there is no camera screen to rebuild, so it just pops; with one, a fresh
        // CameraFragment gets the same realm, room and period flag so the user can retake.
        if (TextUtils.isEmpty(roomID)) {
            mFragmentNavigation.popFragment();
        } else {
            mFragmentNavigation.replaceFragment(CameraFragment.newInstance(realmIdentifier, roomID, isPeriodMessage));
        }
    }

    private void sendImageMessage() {
        progressLayout.setVisibility(View.VISIBLE);
        // Only sends when the realm knows the room; the file is named from the current timestamp,
        // and whether sent, unsaved or roomless the screen is popped afterwards.
        if (RealmManager.getInstance(realmIdentifier).hasRoom(roomID)) {
            File file = FileUtils.saveBitmap(bitmap, MediaFileUtils.getCurrentTimestamp(), true);
            if (file == null) {
                mFragmentNavigation.popFragment();
                return;
            }
            QuickbloxManagerBase.getOrCreate(realmIdentifier).sendMediaMessage(roomID, file, AttachmentType.IMAGE, isPeriodMessage);
            mFragmentNavigation.popFragment();
        } else {
            mFragmentNavigation.popFragment();
        }
    }

    private void setupToolbar() {
        // Casts the host to AppCompatActivity, so it must be one; with no support action bar the
        // toolbar is left alone.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // Replaces the action bar title with the inflated action_bar layout stretched to full
            // width and height.
            View v = getLayoutInflater().inflate(R.layout.action_bar, null, false);
            TextView textView = v.findViewById(R.id.toolbar_title);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
    }

    boolean handleViewTouchFeedback(View v, MotionEvent event) {
        // Down shrinks the view, up restores it; other actions leave its scale as is. Every case
        // returns true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownAnimation(v);
                return true;
            case MotionEvent.ACTION_UP:
                touchUpAnimation(v);
                return true;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onButtonTouch(View v, MotionEvent event) {
        handleViewTouchFeedback(v, event);
        // Actions run only on release, after touchUpAnimation has started, and the event is always
        // reported as consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    returnCameraFragment();
                    break;
                case R.id.btn_confirm:
                    sendImageMessage();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave roomID empty, so returnCameraFragment pops this screen.
        if (getArguments() != null) {
            realmIdentifier = getArguments().getString("user_selected_realm_identifier");
            roomID = getArguments().getString("room_id", "");
            isPeriodMessage = getArguments().getBoolean("is_period", false);
        } else {
            returnCameraFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Fields are bound to the view returned by the base class; onDestroyView releases them.
        unbinder = ButterKnife.bind(PreviewCameraFragment.this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                mFragmentNavigation.popFragment();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run after the bindings exist, since it writes to imageView and progressLayout.
        setupToolbar();
        init();
    }

    void touchDownAnimation(View view) {
        // Scales to 88% over 300 ms; the overshoot interpolator briefly passes the target before
        // settling.
        view.animate().scaleX(0.88f).scaleY(0.88f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    void touchUpAnimation(View view) {
        view.animate().scaleX(1f).scaleY(1f)
                .setDuration(300)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    @Override
    protected int layoutRes() {
        // Layout id supplied to the base class.
        return R.layout.activity_preview;
    }
}
