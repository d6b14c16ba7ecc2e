/*
 * Shows and edits the current user's own profile: avatar, name, unique ID and chat connection
 * state. The user record is read from the realm chosen by selectedRealmIdentifier(), and a change
 * listener on that record calls refreshPersonalData() so the views follow database updates. A name
 * edit goes first to the server through FriendPushNotifier and then, only if that step succeeds,
 * to Quickblox. An avatar edit passes a permission check, opens an image picker, then uploads the
 * chosen file through Quickblox. Name and avatar taps are ignored while connectedChatServer() is
 * false, and onDestroy detaches the listener and closes the record.
 */
package com.tellanix.uim.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class BaseProfileFragment extends BaseFragment {

    /**
     * Set and cleared by BaseProfileFragment_ViewBinding and null once unbound, which is why
     * refreshPersonalData checks them before use.
     */
    ImageView imageAvatar;
    TextView txName;
    TextView txID;
    TextView networkStatus;

    /**
     * onActivityResult matches this code to recognise the result of the picker started in
     * openChooseFile.
     */
    private final int RequestCode_ChooseFile = 1;

    /**
     * The realm record whose type equals FriendStatus.Me's code. It is null before loadUserData
     * runs or when no such record exists, and refreshPersonalData then returns without touching
     * the views.
     */
    private User user;

    /**
     * Creates a ProfileFragment, not a bare instance of this class.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_profile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are bound by now. txID is emptied first so it stays blank when no user record
        // is loaded.
        refreshConnectState(networkStatus);
        txID.setVisibility(userIdVisible());
        txID.setText("");
        refreshPersonalData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With remote config enabled, user stays null and refreshPersonalData does nothing until
        // loadUserData is called.
        if (FeatureFlags.remoteConfigEnabled) {
            return;
        }
        loadUserData();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // toolbar and viewFragment come from BaseFragment. The host activity must be an
        // AppCompatActivity for these casts to work.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void clickQRCode(View view) {
        // Hides the bottom bar before pushing the QR code screen.
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(QRcodeFragment.newInstance());
    }

    public void clickAvatar(View view) {
        // Taps are ignored while there is no chat server connection.
        if (!connectedChatServer()) {
            return;
        }

        checkReadExternalStoragePermission();
    }

    public void clickName(View view) {
        if (!connectedChatServer()) {
            return;
        }

        // Prefills the dialog with the current name, or with null when the label is empty.
        String input = TextUtils.isEmpty(txName.getText()) ? null : txName.getText().toString();
        DialogManager.getSharedInstance().showInputDialog(getActivity(),
                getResources().getString(R.string.title_change_name),
                getResources().getString(R.string.message_input_profilename), 
                getResources().getString(R.string.message_input_profilename_holder),
                input, (dialog, sequence) -> {
                    // An empty entry cancels the edit, so neither server is called.
                    if (TextUtils.isEmpty(sequence)) {
                        return;
                    }
                    executeUpdateName(sequence.toString());
                });
    }

    @Override
    public void didChangedConnectionState(ConnectionState connectionState) {
        super.didChangedConnectionState(connectionState);

        // The label is updated on the UI thread. When getActivity() is null the fragment is
        // detached and the update is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                refreshConnectState(connectionState, networkStatus);
            });
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in loadUserData, then closes the record through the selected
        // realm.
        if (user != null) {
            user.removeAllChangeListeners();
            RealmManager.getRealm(selectedRealmIdentifier()).closeRealm(user);
        }
        super.onDestroy();
    }

    /**
     * Default keeps the ID label visible. Subclasses can return another visibility constant.
     */
    protected int userIdVisible() {
        return View.VISIBLE;
    }

    private void executeUpdateName(String name) {

        DialogManager.getSharedInstance().showWaitDialog(getActivity());
        // A failed API task is rethrown, so the chain fails and Quickblox is never updated. On
        // success, viaQB receives the string produced by the API task, not the text that was
        // typed.
        Task<Void> task = viaAPI(name).continueWithTask(resultTask -> {
            if (!resultTask.isSuccessful()) {
                throw resultTask.getException();
            }
            return viaQB(resultTask.getResult());
        });

        // The complete listener dismisses the wait dialog on both success and failure. Listeners
        // tied to the activity are removed when it stops.
        task.addOnCompleteListener(getActivity(), (OnCompleteListener<Void>) result -> DialogManager.getSharedInstance().dismiss());
        task.addOnSuccessListener(getActivity(), (OnSuccessListener<Void>) aVoid -> {
            // success
            refreshPersonalData();
        });
        // On failure, only DialogManager.checkReference is called with the activity; the exception
        // itself is not shown.
        task.addOnFailureListener(getActivity(), (OnFailureListener) exception ->
                DialogManager.getSharedInstance().checkReference(getActivity()));
    }

    protected Task<String> viaAPI(String name) {
        // Returns an already failed task when the realm has no ServerDomain or its account or
        // password is empty, so no request is sent. Otherwise FriendPushNotifier changes the name
        // using those credentials.
        ServerDomain domain = RealmManager.getInstance().getServerDomain(selectedRealmIdentifier());
        if (domain == null) {
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            source.setException(new Exception("ServerDomain not find: " + selectedRealmIdentifier()));
            return source.getTask();
        }
        String account = domain.getAccount();
        String password = domain.getPassword();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            TaskCompletionSource<String> source = new TaskCompletionSource<>();
            source.setException(new Exception("Account and password wrong: " + account + " " + password));
            return source.getTask();
        }

        return FriendPushNotifier.getInstance(selectedRealmIdentifier()).editProfileName(account, password, name);
    }

    private Task<Void> viaQB(String name) {
        return QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).updateName(name);
    }

    private void openChooseFile() {
        // Limits the picker to image types. Its result comes back through onActivityResult under
        // RequestCode_ChooseFile.
        Intent intent = MediaFileUtils.createGetContentIntent(null, true);
        intent.setType("image/*");
        this.startActivityForResult(intent, RequestCode_ChooseFile);
    }

    private void checkReadExternalStoragePermission() {
        // Without READ_EXTERNAL_STORAGE, the rationale dialog is shown instead; its callback opens
        // the picker itself once permission passes.
        if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showRationaleForREStorage();
            return;
        }
        openChooseFile();
    }

    private void showRationaleForREStorage() {
        PermissionGalleryFragment permissionGalleryFragment = new PermissionGalleryFragment();
        permissionGalleryFragment.setCallBack(new PermissionGalleryFragment.PermissionGalleryCallBack() {
            @Override
            public void requestPermissionDone(boolean isPass) {
                System.out.println("requestPermissionDone isPass: " + isPass);
                // If permission is granted the flow continues to the picker; if refused,
                // showNeverAskForPermission is called.
                if (isPass) {
                    openChooseFile();
                } else {
                    showNeverAskForPermission();
                }
            }
        });
        showDialog(permissionGalleryFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes are handled only by super. A cancelled pick returns quietly.
        if (RequestCode_ChooseFile == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // FileUtils.getPath turns the returned content URI into a file path. When it yields
            // null, a failure toast is shown and nothing is uploaded.
            String path = FileUtils.getPath(getContext(), intent.getData());
            File file = null;
            if (path != null) {
                file = new File(path);
                viaAPI(file);
            } else {
                Toast.makeText(getContext(), R.string.text_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void viaAPI(File file) {
        // Uploads the picked file as the avatar through Quickblox, using the same wait dialog and
        // listener pattern as executeUpdateName.
        DialogManager.getSharedInstance().showWaitDialog(getActivity());
        Task<Void> task = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).uploadAvatar(file);
        task.addOnCompleteListener(getActivity(), (OnCompleteListener<Void>) result -> DialogManager.getSharedInstance().dismiss());
        task.addOnSuccessListener(getActivity(), (OnSuccessListener<Void>) aVoid -> {
            // success
            refreshPersonalData();
        });
        task.addOnFailureListener(getActivity(), (OnFailureListener) exception -> DialogManager.getSharedInstance().checkReference(getActivity()));
    }

    private void refreshPersonalData() {
        // This runs from the lifecycle, the realm listener and task callbacks, so it must cope
        // with running while detached, before the record loads or after unbinding.
        if (getContext() == null) {
            return;
        }

        if (user == null || txID == null) {
            return;
        }

        this.txID.setText(user.getUniqueId());

        // An empty name in the record leaves the label's current text in place.
        if (txName != null && !TextUtils.isEmpty(user.getName())) {
            txName.setText(user.getName());
        }

        if (imageAvatar == null) {
            return;
        }

        // An empty avatar path shows the default icon. Otherwise the path is loaded as a local
        // file, cropped to a circle, with Glide's disk cache turned off and the default icon as
        // placeholder.
        if (TextUtils.isEmpty(user.getAvatar())) {
            imageAvatar.setImageResource(R.mipmap.icon_personphoto_big_default_person);
        } else {
            File file = new File(user.getAvatar());
            com.bumptech.glide.Glide.with(getContext())
                    .load(file)
                    .apply(new com.bumptech.glide.request.RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.mipmap.icon_personphoto_big_default_person))
                    .into(imageAvatar);
        }
    }

    protected void loadUserData() {
        // Removes the listener from any previous record so repeated calls don't stack listeners.
        // It then takes the first record of type FriendStatus.Me and attaches a new listener. If
        // none is found, user becomes null and the refresh does nothing.
        if (user != null) {
            user.removeAllChangeListeners();
        }
        user = RealmManager.getRealm(selectedRealmIdentifier()).getUsers()
                .where().equalTo("type", Integer.valueOf(FriendStatus.Me.toCode())).findFirst();
        if (user != null) {
            user.addChangeListener((element, changeSet) -> refreshPersonalData());
        }
        refreshPersonalData();
    }
}
