/*
 * Shows and edits one chat room's settings: its name, its photo and the allow-add-friends,
 * allow-invite and forbids-talking switches. onCreate reads the room id and realm identifier, then
 * builds a RoomViewModel in a store owned by this fragment. The model's listener redraws the
 * screen through refreshPersonalData on new room data and resets navigation when the room is
 * deleted. refreshPersonalData lets only the room's creator use the controls and copies the
 * model's flags into the switches. Switch changes, name edits and photo picks are sent as
 * Quickblox Tasks, whose listeners restore the controls or show the shared error dialog.
 */
package com.tellanix.uim.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.viewmodel.DefaultRoomViewModelListener;
import com.tellanix.uim.manager.realm.viewmodel.RoomViewModel;
import com.tellanix.uim.manager.realm.viewmodel.RoomViewModelListener;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.ExtensionsKt;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.kyleduo.switchbutton.SwitchButton;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

public class RoomSettingsFragment extends BaseFragment {
    private final String TAG = "RoomSettingsFragment";
    /**
     * These views are assigned from the layout outside this class; refreshPersonalData checks
     * several of them for null before touching any.
     */
    SwitchButton switchAllowAddFriend;
    SwitchButton switchAllowInvite;
    SwitchButton switchForbidsTalking;
    TextView name;
    TextView avatar;
    TextView allowAddFriend;
    TextView allowInvite;
    TextView forbidsTalking;

    ImageView imageAvatar;

    TextView networkStatus;
    TextView txName;

    /**
     * Request code for the image picker; onActivityResult compares against the literal 1, which
     * equals this value.
     */
    private final int RequestCode_ChooseFile = 1;

    private String roomId;
    /**
     * Holds the room's current flags; the switch handlers compare against it so that a value
     * already matching the model sends nothing.
     */
    private RoomViewModel roomViewModel;
    /**
     * This store belongs to this fragment instance and is cleared in onDestroy, so the model lives
     * as long as this fragment object rather than its activity.
     */
    private final ViewModelStore roomViewModelStore = new ViewModelStore();
    private RoomViewModelListener roomViewModelListener;
    private String realmIdentifier;
    /**
     * Starts false, so clickAvatar and clickName do nothing until refreshPersonalData has seen the
     * room.
     */
    private Boolean isOwner = false;

    public static RoomSettingsFragment newInstance(String roomId, String realmIdentifier) {
        Bundle args = new Bundle();
        args.putString("room_id",roomId);
        args.putString("user_selected_realm_identifier",realmIdentifier);
        RoomSettingsFragment fragment = new RoomSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onViewCreated and from the model listener's onRoomData. The room checks come
     * first so a deleted room closes the screen. After that it returns quietly when views are
     * unbound or the fragment is detached, because Glide and the views need both.
     */
    private void refreshPersonalData(Room roomR) {
        if (TextUtils.isEmpty(roomId) || !RealmManager.getInstance(realmIdentifier).hasRoom(roomId) || roomR == null) {
            mFragmentNavigation.popFragment();
            return;
        }

        if (switchAllowAddFriend == null
                || switchAllowInvite == null
                || switchForbidsTalking == null
                || name == null
                || avatar == null
                || allowAddFriend == null
                || allowInvite == null
                || txName == null
                || imageAvatar == null) return;
        if (getContext() == null) {
            return;
        }

        // Ownership is worked out again on every refresh; both ids are compared as ints.
        isOwner = (int) roomR.getCreater() == QuickbloxManagerBase.getOrCreate(realmIdentifier).getCurrentUserId().intValue();

        switchAllowAddFriend.setActivated(isOwner);
        switchAllowInvite.setActivated(isOwner);
        switchForbidsTalking.setActivated(isOwner);
        switchAllowAddFriend.setClickable(isOwner);
        switchAllowInvite.setClickable(isOwner);
        switchForbidsTalking.setClickable(isOwner);

        name.setActivated(isOwner);
        name.setClickable(isOwner);

        avatar.setActivated(isOwner);
        avatar.setClickable(isOwner);

        // Owners keep full opacity; for non-owners the labels, name, avatar and image are dimmed
        // to 0.5, and txName a little further to 0.4.
        if (!isOwner) {
            allowAddFriend.setAlpha(0.5f);
            allowInvite.setAlpha(0.5f);
            forbidsTalking.setAlpha(0.5f);

            txName.setAlpha(0.4f);
            name.setAlpha(0.5f);
            avatar.setAlpha(0.5f);

            imageAvatar.setAlpha(0.5f);

        }

        if (!TextUtils.isEmpty(roomR.getName())) {
            txName.setText(roomR.getName());
        }
        // The photo is loaded from a local file path with disk caching off, so a file replaced at
        // the same path is read again rather than served from Glide's disk cache.
        if (!TextUtils.isEmpty(roomR.getPhotoPath())) {
            Glide.with(getContext())
                    .load(new File(roomR.getPhotoPath()))
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.mipmap.icon_personphoto_big_default_person))
                    .into(imageAvatar);
        }
        // Switch states come from the view model, not from roomR. If the change handlers fire for
        // these calls, they send nothing, since each value equals the model's.
        switchAllowAddFriend.setChecked(roomViewModel.isAllowAddFriends());
        switchAllowInvite.setChecked(roomViewModel.isAllowInvite());
        switchForbidsTalking.setChecked(roomViewModel.isForbidsTalking());
    }

    /**
     * Shows PermissionGalleryFragment; its callback opens the picker when permission was granted
     * and calls showNeverAskForPermission otherwise.
     */
    private void showRationaleForREStorage() {
        PermissionGalleryFragment permissionFragment = new PermissionGalleryFragment();
        permissionFragment.setCallBack(isPass -> {
            System.out.println("requestPermissionDone isPass: " + isPass);
            if (isPass) {
                openChooseFile();
            } else {
                showNeverAskForPermission();
            }
        });
        showDialog(permissionFragment);
    }

    /**
     * The picker opens directly only when READ_EXTERNAL_STORAGE is already granted; otherwise the
     * rationale flow runs first.
     */
    private void checkReadExternalStoragePermission() {
        if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showRationaleForREStorage();
        } else {
            openChooseFile();
        }
    }


    /**
     * Asks for image content only; the pick returns to onActivityResult under
     * RequestCode_ChooseFile.
     */
    private void openChooseFile() {
        Intent intent = MediaFileUtils.createGetContentIntent(null, true);
        intent.setType("image/*");
        startActivityForResult(intent, RequestCode_ChooseFile);
    }


    /**
     * Sends the new room name. The completion listener is not tied to an activity; it dismisses
     * the shared dialog and shows an error when the task failed.
     */
    private void viaAPI(String value) {
        QuickbloxManagerBase.getOrCreate(realmIdentifier).updateRoomName(roomId, value).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                DialogManager.getSharedInstance().dismissDialog();
                if (!task.isSuccessful()) {
                    DialogManager.getSharedInstance().showError(getActivity());
                }
            }
        });
    }

    /**
     * Shows the wait dialog before uploading the photo and dismisses it on either outcome; a
     * failure also shows the error dialog. Both listeners are bound to the activity.
     */
    private void viaAPI(File f) {
        DialogManager.getSharedInstance().showWaitDialog(getActivity());
        Task<Void> task = QuickbloxManagerBase.getOrCreate(realmIdentifier).updateRoomPhoto(roomId, f);
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                DialogManager.getSharedInstance().dismissDialog();
            }
        });
        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                DialogManager.getSharedInstance().dismissDialog();
                DialogManager.getSharedInstance().showError(getActivity());
            }
        });
    }

    /**
     * Nothing is sent when disconnected, when detached, or when b already equals the model's
     * value. The switch is deactivated while the request runs and reactivated on success. On
     * failure it is first reset to the model's value. Example: the model holds false, the user
     * checks the switch and the server fails; setChecked(false) restores it, and a resulting
     * re-entry returns early because false matches the model.
     */
    public void chanedForbidsTaling(CompoundButton compoundButton, boolean b) {
        if (!connectedChatServer()) return;

        if (roomViewModel.isForbidsTalking() != b) {
            Activity activity = getActivity();
            if (activity == null) return;
            compoundButton.setActivated(false);
            Task<Void> task = QuickbloxManagerBase.getOrCreate(realmIdentifier).setForbidsTalking(roomId, b);
            task.addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    compoundButton.setActivated(true);

                }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    compoundButton.setChecked(roomViewModel.isForbidsTalking());
                    compoundButton.setActivated(true);
                    DialogManager.getSharedInstance().showError(activity);
                }
            });
        }
    }

    /**
     * Same flow as chanedForbidsTaling, applied to the allow-add-friends flag.
     */
    public void changedAllowAddFriend(CompoundButton compoundButton, boolean b) {
        if (!connectedChatServer()) return;

        if (roomViewModel.isAllowAddFriends() != b) {
            Activity activity = getActivity();
            if (activity == null) return;
            compoundButton.setActivated(false);

            Task<Void> task = QuickbloxManagerBase.getOrCreate(realmIdentifier).setAllowAddFriends(roomId, b);
            task.addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    compoundButton.setActivated(true);
                }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    compoundButton.setChecked(roomViewModel.isAllowAddFriends());
                    DialogManager.getSharedInstance().showError(activity);
                    compoundButton.setActivated(true);
                }
            });
        }
    }

    /**
     * Same flow, applied to the allow-invite flag, and it logs the requested value.
     */
    public void changedAllowInvite(CompoundButton compoundButton, boolean b) {
        if (!connectedChatServer()) return;

        if (roomViewModel.isAllowInvite() != b) {
            Activity activity = getActivity();
            if (activity == null) return;
            Log.i(TAG, "changedAllowInvite =" + b);
            compoundButton.setActivated(false);

            Task<Void> task = QuickbloxManagerBase.getOrCreate(realmIdentifier).setAllowInvite(roomId, b);
            task.addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    compoundButton.setActivated(true);
                }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    compoundButton.setChecked(roomViewModel.isAllowInvite());
                    compoundButton.setActivated(true);
                    DialogManager.getSharedInstance().showError(activity);
                }
            });
        }
    }

    /**
     * Only the owner can start a photo change, which goes through the permission check to the
     * picker.
     */
    public void clickAvatar(View view) {
        if (!connectedChatServer()) return;
        if (isOwner) {
            checkReadExternalStoragePermission();
        }
    }

    /**
     * Opens the rename dialog for the owner only; empty input is ignored, and any other text goes
     * to viaAPI(String).
     */
    public void clickName(View view) {
        if (!connectedChatServer()) return;
        if (isOwner) {
            DialogManager.getSharedInstance().showChangeNameDialog(getActivity(), new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                @Override
                public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                    if (TextUtils.isEmpty(input)) return;
                    viaAPI(input.toString());
                }
            });
        }
    }


    /**
     * Installs this fragment's toolbar as the support action bar with an empty title and the up
     * arrow; the casts require an AppCompatActivity host.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The refresh is handed to ExtensionsKt.runMain as a lambda that must return a value, hence
     * the null.
     */
    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
        ExtensionsKt.runMain(null, () -> {
            refreshConnectState(state, networkStatus);
            return null;
        });
    }

    /**
     * Handles only the picker's request code, and a cancelled pick does nothing. FileUtils.getPath
     * turns the content Uri into a file path, and the file is uploaded through viaAPI(File).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            String originalPath = FileUtils.getPath(getContext(), data.getData());
            File _f = new File(originalPath);
            viaAPI(_f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be read before the model is built, because the factory captures
        // realmIdentifier and roomId.
        if (getArguments() != null) {
            roomId = getArguments().getString("room_id");
            realmIdentifier = getArguments().getString("user_selected_realm_identifier","");
        }

        roomViewModelListener = new DefaultRoomViewModelListener() {
            @Override
            public void deletedRoom() {
                if (mFragmentNavigation!=null){
                    mFragmentNavigation.resetFragments();
                }
            }

            @Override
            public void onRoomData(Room roomR) { refreshPersonalData(roomR); }
        };
        // The factory passes realm, room id and listener into the model. The store is this
        // instance's own, so a recreated fragment gets a model over its new listener.
        roomViewModel = new ViewModelProvider(roomViewModelStore, new ViewModelProvider.Factory() {
            @Override
            public RoomViewModel create(Class modelClass) {
                return new RoomViewModel(realmIdentifier, roomId, roomViewModelListener);
            }
        }).get(RoomViewModel.class);
    }

    @Override
    public void onDestroy() {
        // Clearing the store calls onCleared on the view model before the fragment goes away.
        roomViewModelStore.clear();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Closes the screen when the fragment starts if the room id is empty or the room is no
        // longer in this realm.
        if (TextUtils.isEmpty(roomId) || !RealmManager.getInstance(realmIdentifier).hasRoom(roomId)) {
            mFragmentNavigation.popFragment();
            return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the first state once the views exist; a null room leaves drawing to the listener's
        // onRoomData, and the connection status is shown either way.
        Room roomR = roomViewModel.fetchRoom();
        if (roomR != null) {
            refreshPersonalData(roomR);
        }
        refreshConnectState(networkStatus);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_room_settings;
    }
}
