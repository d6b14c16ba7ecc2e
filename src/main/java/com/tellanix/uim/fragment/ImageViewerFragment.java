/*
 * Shows a swipeable full-screen gallery of a room's images and saves the image on screen to device
 * storage. onCreate fills the adapter for the room id taken from the arguments. onViewCreated
 * attaches the adapter to the pager and selects the page that matches the path argument. The
 * toolbar's save action checks a storage permission: when it is granted the current page is copied
 * straight away, otherwise a permission dialog fragment runs first and its callback either saves
 * or moves to a further prompt. A finished copy is handed to a media scan and reported in a
 * snackbar whose action opens the file.
 */
package com.tellanix.uim.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellanix.uim.R;
import com.tellanix.uim.adapter.FullImagePagerAdapter;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.google.android.material.snackbar.Snackbar;
import com.tmall.ultraviewpager.UltraViewPager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;

import java.io.File;

public class ImageViewerFragment extends BaseTabFragment {

    static final String TAG = "ImageViewerFragment";
    private final int REQUEST_EXTERNAL_STORAGE = 1;

	private static final String KEY_PATH = "key_path";
	private static final String KEY_ROOMID = "key_room_id";

    TextView toolbarTitle;
    Toolbar toolbar;
    UltraViewPager imageViewPager;

    /**
     * Created in the constructor so it exists before onCreate loads the room into it; the same
     * instance is attached to the pager in onViewCreated and read again in saveImage.
     */
    private final FullImagePagerAdapter imagePagerAdapter;

    public ImageViewerFragment() {
        imagePagerAdapter = new FullImagePagerAdapter();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_image_viewer;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // viewFragment must already hold the inflated layout when the base class calls this; the
        // title is cleared so the toolbar shows no text of its own.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(16);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The room is loaded before the view exists, so getItemPosition in onViewCreated looks up
        // the path against this data; with no arguments a null room id is passed.
        imagePagerAdapter.loadRoom(getRoomID());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageViewPager.setAdapter(imagePagerAdapter);

        String path = getPath();
        int position = imagePagerAdapter.getItemPosition(path);
        imageViewPager.setCurrentItem(position);
        imageViewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_image_viewer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item only reaches the base handling; the save item also reaches it, after the
        // permission check has started.
        if (item.getItemId() == R.id.action_save) {

            checkWriteExternalStoragePermission();
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkWriteExternalStoragePermission() {

        // Any state other than granted, including a denied state, sends the user through the
        // permission dialog instead of saving.
        int permitState = androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permitState != PackageManager.PERMISSION_GRANTED) {

            showRationaleForREStorage();

        } else {

            saveImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only results for request code 1 are handled, and only the first entry of grantResults is
        // looked at; an empty array saves nothing.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                saveImage();

            }
        }
    }

    private void saveImage() {

        // Both guards matter because the snackbars below need the root view group and the
        // completion listener is tied to the activity.
        if (getActivity() == null) {
            return;
        }
        if (getRootViewGroup() == null) {
            return;
        }

        // The file saved is whatever page the pager shows at the time of the tap, resolved back to
        // a path through the adapter.
        int position = imageViewPager.getCurrentItem();
        String path = imagePagerAdapter.getItem(position);

        if (TextUtils.isEmpty(path)) {

            Snackbar.make(getRootViewGroup(), R.string.text_save_failed, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The copy runs as a task. Because the listener is registered with the activity, it is
        // removed when that activity stops.
        MediaFileUtils.copyToStorage(path, null)
                .addOnCompleteListener(getActivity(), (OnCompleteListener<File>) result -> {

                    if (!result.isSuccessful()) {

                        Snackbar.make(getRootViewGroup(), R.string.text_save_failed, Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    File file = result.getResult();
                    // A successful task that carries no file ends quietly, with no snackbar.
                    if (file == null) {
                        return;
                    }

                    // The same absolute path is passed to the media scan and shown as the snackbar
                    // text.
                    BroadcastUtils.scanMediaFile(file.getAbsolutePath());

                    Snackbar snackbar = Snackbar.make(getRootViewGroup(), file.getAbsolutePath(),
                            Snackbar.LENGTH_SHORT );
                    snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.color_blue_1));
                    // The open action reuses the file object produced by the copy.
                    snackbar.setAction(R.string.text_open, v -> {

                        MediaFileUtils.openFileWithIntent(getActivity(), file, null);
                    });
                    snackbar.show();
                });
    }

    private void showRationaleForREStorage() {

        // A new dialog fragment is built on each call; its callback result chooses between saving
        // and showNeverAskForPermission.
        PermissionGalleryFragment fragment = new PermissionGalleryFragment();

        fragment.setCallBack(new PermissionGalleryFragment.PermissionGalleryCallBack() {
            @Override
            public void requestPermissionDone(boolean isPass) {
                System.out.println("requestPermissionDone isPass: " + isPass);
                if (isPass) {
                    saveImage();
                }else
                {
                    showNeverAskForPermission();
                }
            }
        });

        showDialog(fragment);
    }

    /**
     * Returns null when there are no arguments, but an empty string when the arguments lack the
     * key, so callers can see two different kinds of missing value.
     */
    private String getPath() {

        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        String path = args.getString(KEY_PATH, "");

        return path;
    }

	private String getRoomID() {

		Bundle args = getArguments();
		if (args == null) {
			return null;
		}

		// Like getPath, the result is null without arguments and empty when the key is absent.
		String roomID = args.getString(KEY_ROOMID, "");
		return roomID;
	}

	/**
	 * Both values go into the arguments bundle, so they survive fragment recreation and are read
	 * back by getRoomID and getPath.
	 */
	public static ImageViewerFragment newInstance(final String roomID, final String path) {

		Bundle bundle = new Bundle();
		bundle.putString(KEY_ROOMID, roomID);
		bundle.putString(KEY_PATH, path);

		ImageViewerFragment fragment = new ImageViewerFragment();
		fragment.setArguments(bundle);

		return fragment;
	}
}
