/*
 * Shows one contact's details: avatar, favorite toggle, a sticky-header info list with rename and
 * note editing, and call and message buttons that only work for friends. onCreate loads mUser from
 * RealmManager using the id and realm taken from the arguments; onViewCreated then fills the views
 * through initUI. Calls and chats first look for an existing private room with this user. If there
 * is none, createRoom asks QuickbloxManagerBase to make one and checks 500 ms later that it exists
 * locally. Async Task results are delivered through activity-scoped listeners, and failures go to
 * DialogManager.checkReference.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ContactInfoAdapter;
import com.tellanix.uim.adapter.MaterialListAdapter;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.utils.DialogManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;
import com.google.common.collect.ImmutableSet;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.OnClick;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactPersonalDetailsFragment extends BaseFragment {
    static final String TAG = "PersonalDetailsFragment";
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.person_photo)
    ImageView personPhoto;
    @BindView(R.id.network_status)
    TextView networkStatus;
    @BindView(R.id.favorite)
    ImageView favorite;
    @BindView(R.id.btn_phonecall)
    ImageView btnPhoneCall;
    @BindView(R.id.btn_videocall)
    ImageView btnVideocall;
    @BindView(R.id.btn_messenger)
    ImageView btnMessenger;
    @BindView(R.id.empty)
    TextView empty;
    @BindView(R.id.list)
    StickyListHeadersListView mStickyList;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    /**
     * These are positions in actionArray and are matched against the index the action list
     * reports: 0 is delete, 1 is cancel. Reordering actionArray without renumbering these values
     * would swap the actions.
     */
    final int ACTION_DELETE = 0; // this order is correspond with the menu index
    final int ACTION_CANCEL = ACTION_DELETE + 1;
    final int[] actionArray = new int[]{
            R.string.action_delete,
            R.string.action_cancel
    };

    private com.bumptech.glide.request.RequestOptions avatarRequestOptions;

    /**
     * Input states for drawCallBtnIcon: 0 maps to the normal call drawable, 1 maps to the disabled
     * mipmap, and any other value maps to 0.
     */
    private final int ICON_NORMAL = 0; // icon states handled by drawCallBtnIcon
    private final int ICON_DISABLE = ICON_NORMAL + 1;

    /**
     * Null when no user id was passed or the realm has no match; most actions then return early.
     */
    private User mUser;
    private ContactInfoAdapter mStickyListAdapter;
    private String realmIdentifier;


    public static ContactPersonalDetailsFragment newInstance(long userId) {
        return ContactPersonalDetailsFragment.newInstance(userId, null);
    }

    /**
     * A null userId or an empty realmIdentifier is left out of the bundle. onCreate then falls
     * back to id 0, which loads no user, and to the realm "default". newInstance(long) always
     * takes the fallback realm.
     */
    public static ContactPersonalDetailsFragment newInstance(final Long userId, String realmIdentifier) {
        final Bundle args = new Bundle();
        if (userId != null) args.putLong("user_info", userId);
        if (!TextUtils.isEmpty(realmIdentifier)) {
            args.putString("user_selected_realm_identifier", realmIdentifier);
        }
        final ContactPersonalDetailsFragment personalDetailsFragment = new ContactPersonalDetailsFragment();
        personalDetailsFragment.setArguments(args);
        return personalDetailsFragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_contact_personal_details;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
        refreshConnectState(networkStatus);
        final int permission = enableEditing() ? View.VISIBLE : View.GONE;
        favorite.setVisibility(permission);
    }


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        if (getArguments() != null) {
            final long userId = getArguments().getLong("user_info");
            // With the one-argument newInstance the realm key is absent, so the "default" realm
            // manager is queried.
            realmIdentifier = getArguments().getString("user_selected_realm_identifier", "default");
            // An id of 0 is read as "no user", which covers an argument that was left out.
            if (userId != 0)
                mUser = RealmManager.getRealmManagerFor(realmIdentifier).getUserById(userId);
        }

        // The arguments are read before super.onCreate, so mUser and realmIdentifier are already
        // set for anything that call reaches.
        super.onCreate(savedInstanceState);

        // Circle-cropped avatar with a placeholder. Disk caching is off, so a changed file at the
        // same path is decoded again rather than served from the cache.
        avatarRequestOptions = new com.bumptech.glide.request.RequestOptions()
                .circleCrop()
                .placeholder(R.mipmap.icon_personphoto_big_default_person)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    /**
     * Shows or hides the favorite star and the edit menu. It always returns true here, but
     * subclasses can override it.
     */
    protected boolean enableEditing() {
        return true;
    }

    /**
     * Only FriendStatus.Contact counts as a friend here. Subclasses can widen this.
     */
    protected boolean belongToFriend(FriendStatus friendType) {
        return friendType == FriendStatus.Contact;
    }

    private boolean isFriend() {
        // A missing user is never a friend. Otherwise the stored type code is mapped through
        // FriendStatus.fromCode before belongToFriend decides.
        return mUser == null ? false : belongToFriend(FriendStatus.fromCode(mUser.getType()));
    }

    // Network Connection callback
    @Override
    public void didChangedConnectionState(final ConnectionState state) {
        super.didChangedConnectionState(state);
        // The state change is handed to the UI thread, because networkStatus is a view and views
        // may only be changed there.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                refreshConnectState(state, networkStatus);
            }
        });
    }

    /**
     * With no user it returns at once and every view keeps its layout defaults. Otherwise it loads
     * the avatar from the local file path in getAvatar, sets the favorite state, builds the info
     * list and styles the buttons.
     */
    private void initUI() {
        // avatar
        if (mUser == null)
            return;

        if (!TextUtils.isEmpty(mUser.getAvatar())) {
            try {
                com.bumptech.glide.Glide.with(getActivity())
                        .load(new File(mUser.getAvatar()))
                        .apply(avatarRequestOptions)
                        .into(personPhoto);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // favorite
        if (favorite != null) favorite.setActivated(mUser.isFavorite());

        setStickyList(mUser);

        // setup screen
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.title_personal);
            toolbarTitle.setVisibility(View.VISIBLE);
        }

        // The normal call icon is set first. The not-friend block below then overwrites it with
        // the disabled icon, so that block has to stay after this line.
        if (btnPhoneCall != null) btnPhoneCall.setImageDrawable(
                getResources().getDrawable(drawCallBtnIcon(ICON_NORMAL)));

        // disable call and message buttons for users who are not friends
        if (!isFriend()) {
            // Apart from the icons, onViewClicked also checks isFriend, so these buttons do
            // nothing even if a click gets through.
            btnVideocall.setClickable(false);
            btnVideocall.setActivated(false);
            btnVideocall.setImageResource(R.mipmap.btn_circle_videocall_disable);

            btnPhoneCall.setClickable(false);
            btnPhoneCall.setActivated(false);
            btnPhoneCall.setImageResource(drawCallBtnIcon(ICON_DISABLE));

            btnMessenger.setClickable(false);
            btnMessenger.setActivated(false);
            btnMessenger.setImageResource(R.mipmap.btn_circle_messenger_disabel);
        }
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // The edit menu, whose only action is delete, only appears for friends on screens that
        // allow editing.
        if (isFriend() && enableEditing())
            menuInflater.inflate(R.menu.action_bar_contact_details_page, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_edit:
                // The index passed back by the action list is a position in actionArray, so it is
                // compared with ACTION_DELETE and ACTION_CANCEL.
                DialogManager.getSharedInstance().showActionList(
                        getActivity(),
                        actionArray,
                        (MaterialListAdapter.MaterialListItemListener) (dialog, index, listItem) -> {
                            switch (index) {
                                case ACTION_DELETE:
                                    // The user id is narrowed from long to int, as removeContact
                                    // takes an int.
                                    deleteFriend((int) mUser.getId());
                                    break;
                                case ACTION_CANCEL:
                                    DialogManager.getSharedInstance().dismiss();
                                    break;

                            }
                        });
                return true;
            default:
                return false;

        }
    }

    @OnClick({R.id.btn_messenger, R.id.btn_phonecall, R.id.btn_videocall, R.id.favorite})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_videocall: {
                if (!isFriend())
                    return;
                // A video call needs both camera and microphone. Without them, the rationale
                // dialog asks for permission and starts the call once it is granted.
                if (grantedCamMicPermission())
                    callViaWebRTC(true);
                else
                    showRationaleForCamMic();
                break;
            }
            case R.id.btn_phonecall: {
                if (!isFriend())
                    return;
                if (grantedMicPermission())
                    callViaWebRTC(false);
                else
                    showRationaleMic();
                break;
            }
            case R.id.btn_messenger: {
                if (!isFriend())
                    return;
                gotoRoom();
                break;
            }
            case R.id.favorite: {
                if (mUser == null)
                    return;
                // Asks the realm to store the opposite of the current flag. On success, the flag
                // returned by the Task, not the requested one, is written to mUser and to the
                // star. Because the listener is bound to the activity, a result that arrives after
                // the activity stops is not applied.
                RealmManager.getRealmManagerFor(realmIdentifier).updateFavorite(mUser.getId(), !mUser.isFavorite())
                        .addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                mUser.setFavorite(aBoolean);
                                favorite.setActivated(aBoolean);
                            }
                        });
                break;
            }
        }
    }

    private void showRationaleForCamMic() {
        final PermissionCameraMicFragment fragment = new PermissionCameraMicFragment();
        fragment.setCallBack(new PermissionCameraMicFragment.PermissionCamMicCallBack() {
            @Override
            public void requestPermissionDone(boolean isGranted) {
                // If permission is refused, the user is told it will not be asked for again
                // instead of the call starting.
                if (isGranted)
                    callViaWebRTC(true);
                else
                    showNeverAskForPermission();
            }
        });

        showDialog(fragment);
    }

    private void showRationaleMic() {
        final PermissionMicFragment fragment = new PermissionMicFragment();
        fragment.setCallBack(new PermissionMicFragment.PermissionMicCallBack() {
            @Override
            public void requestPermissionDone(boolean isGranted) {
                if (isGranted)
                    callViaWebRTC(false);
                else
                    showNeverAskForPermission();
            }
        });
        showDialog(fragment);
    }

    /**
     * Example: ICON_NORMAL (0) gives the btn_circle_calluim drawable, ICON_DISABLE (1) gives the
     * disabled mipmap, and 5 gives 0.
     */
    private int drawCallBtnIcon(int iconState) {
        if (iconState != ICON_NORMAL) {
            if (iconState != ICON_DISABLE) {
                return 0;
            }
            return R.mipmap.btn_circle_calluim_disable;
        }
        return R.drawable.btn_circle_calluim;
    }

    /**
     * Before pushing BaseCallFragment it refuses deleted contacts and any user who already has a
     * call room on this device. It then reuses the private room id if one exists, so that the call
     * record can be posted there once the call ends.
     */
    private void callViaWebRTC(boolean isVideoCall) {
        if (mUser == null)
            return;

        // A removed friend can no longer be called
        if (mUser.isDelete()) {
            Toast.makeText(getContext(), getContext().getText(R.string.text_unfriended), Toast.LENGTH_LONG).show();
            return;
        } else {
            // Cannot audio & video chat in the same phone
            final ImmutableSet<Room> matchedRooms = RealmManager.getInstance().findCallRoom(new Integer[]{(int) mUser.getId()});
            if (matchedRooms != null) {
                showSnackbar(R.string.text_unavailable_call_same_device);
                return;
            }
        }

        // Ids are narrowed to int. An id outside int range would wrap, for example 4294967297
        // becomes 1.
        ImmutableSet<Integer> idList = ImmutableSet.of(Long.valueOf(mUser.getId()).intValue());
        final Room theRoom = RealmManager.getRealmManagerFor(realmIdentifier).findRoom(idList, DialogType.Private, false);
        String roomId = null;
        if (theRoom != null) {
            roomId = theRoom.getId();
        }

        List<Integer> occupantIds = Lists.newArrayList(new Integer[]{(int) mUser.getId()});
        final BaseCallFragment fragment = BaseCallFragment.newInstance(isVideoCall, false, realmIdentifier, roomId, occupantIds);
        // The anonymous listener can only capture an effectively final local, so roomId, which is
        // reassigned above, is copied here.
        String finalRoomId = roomId;
        fragment.setListener(new BaseCallFragment.BaseCallListener() {
            @Override
            public void didEndRTCCall( String callTime) {
                // A null callTime skips posting a call record, but the call screen is still popped
                // below.
                if (callTime != null) {
                    if (!TextUtils.isEmpty(finalRoomId)) {
                        // The message goes to the room found before the call started. If no room
                        // existed, createRoom(false, callTime) makes one and posts the same record
                        // there.
                        QuickbloxManagerBase.getOrCreate(realmIdentifier).sendCallMessage(theRoom.getId(),callTime,false,false)
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                        } else
                                            DialogManager.getSharedInstance().checkReference(getActivity());
                                    }
                                });

                    } else {
                        createRoom(false,callTime);
                    }
                }
                // Runs in every case, so the call screen is always removed when the call ends.
                mFragmentNavigation.popFragment();
            }
        });
        mFragmentNavigation.pushFragment(fragment);

    }

    private void gotoRoom() {
        if (mUser == null) return;

        // A removed friend can no longer be messaged
        if (mUser.isDelete()) {
            Toast.makeText(getContext(), getContext().getText(R.string.text_unfriended), Toast.LENGTH_LONG).show();
            return;
        }

        // Same private-room lookup as for calls: a one-member id set in this screen's realm.
        ImmutableSet<Integer> idList = ImmutableSet.of(Long.valueOf(mUser.getId()).intValue());
        final Room theRoom = RealmManager.getRealmManagerFor(realmIdentifier).findRoom(idList, DialogType.Private, false);

        if (theRoom != null) {
            // An existing room is unhidden in the current domain's manager before it is opened, so
            // it shows in the room list again.
            RealmManager.getRealmManagerFor(ExtensionsKt.getCurrentDomainId()).hideRooms(new String[]{theRoom.getId()},false);
            mFragmentNavigation.replaceFragment(ChatMessageFragment.newInstance(theRoom.getId()));
            mFragmentNavigation.showBottomBar(View.GONE);

        } else {
            // Only creating a new room needs the chat server, so reopening an existing room works
            // offline.
            if (!connectedChatServer()) return;
            createRoom(true,null);
        }
    }

    /**
     * isShowMsg true opens the new chat; false posts callTime as a call record into it without
     * navigating. The room is named after mUser and has mUser as its only selected member, so
     * mUser must not be null.
     */
    private void createRoom(boolean isShowMsg ,String callTime) {
        final List<User> selectedUsers = new ArrayList<>();
        selectedUsers.add(mUser);
        final Task<String> roomNameTask = QuickbloxManagerBase.getOrCreate(realmIdentifier).createPrivateDialog(selectedUsers, mUser.getName());
        roomNameTask.addOnCompleteListener(getActivity(), new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> strTask) {
                // The completion listener runs on success and on failure, so any progress dialog
                // is dismissed either way. Only a failure is reported.
                DialogManager.getSharedInstance().dismiss();
                if (strTask.getException() != null)
                    DialogManager.getSharedInstance().checkReference(getActivity());
            }
        });

        // The 500 ms delay gives the local realm time to hold the room created on the server. If
        // it is still missing, the failure is reported and nothing opens.
        roomNameTask.addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<String>() {
            @Override
            public void onSuccess(final String roomId) {
                // Link to chat room
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!RealmManager.getRealmManagerFor(ExtensionsKt.getCurrentDomainId()).roomExists(roomId)) {
                            DialogManager.getSharedInstance().checkReference(getActivity());
                            return;
                        }
                        if (isShowMsg){
                            mFragmentNavigation.replaceFragment(ChatMessageFragment.newInstance(roomId));
                            mFragmentNavigation.showBottomBar(View.GONE);
                        }
                        else {
                            // The delayed runnable can run after the fragment has left its
                            // activity, and the listener below needs one to bind to.
                            if (getActivity() == null)
                                return;
                            QuickbloxManagerBase.getOrCreate(realmIdentifier).sendCallMessage(roomId,callTime,false,false)
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                            } else
                                                DialogManager.getSharedInstance().checkReference(getActivity());
                                        }
                                    });
                        }

                    }
                }, 500);
            }
        });
    }


    /**
     * Creates a new adapter for the given user and wires the rename and note dialogs, the empty
     * view, sticky headers and pull-to-refresh. It does nothing before the list view is bound.
     */
    private void setStickyList(final User user) {
        if (mStickyList == null)
            return;

        mStickyListAdapter = new ContactInfoAdapter(getActivity(), realmIdentifier, user, new ContactInfoAdapter.ContactInfoListener() {
            @Override
            public void changeUserName() {
                DialogManager.getSharedInstance().showInputDialog(
                        getActivity(),
                        getResources().getString(R.string.title_change_name),
                        getResources().getString(R.string.message_input_profilename),
                        getResources().getString(R.string.message_input_profilename_holder),
                        TextUtils.isEmpty(user.getName()) ? null : user.getName(),
                        new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                // A cancelled dialog sends nothing.
                                if (input == null) return;
                                // An empty name is replaced by the user's display name. For
                                // example, clearing the field resets the contact name to
                                // getDisplayName().
                                if (input.length() == 0) input = user.getDisplayName();
                                QuickbloxManagerBase.getOrCreate(realmIdentifier).updateContactName((int) user.getId(), input.toString())
                                        .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful())
                                                    refreshData();
                                                else
                                                    DialogManager.getSharedInstance().checkReference(getActivity());
                                            }
                                        });
                            }
                        });
            }

            @Override
            public void setUserNote() {
                DialogManager.getSharedInstance().showInputDialog(
                        getActivity(),
                        getResources().getString(R.string.title_set_note),
                        getResources().getString(R.string.message_input_note),
                        getResources().getString(R.string.message_input_contact_note),
                        TextUtils.isEmpty(user.getNote()) ? null : user.getNote(),
                        new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                // Unlike rename, an empty note is sent as it is, so clearing the
                                // field stores an empty note.
                                if (input == null) return;
                                QuickbloxManagerBase.getOrCreate(realmIdentifier).setContactNote((int) user.getId(), input.toString())
                                        .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful())
                                                    refreshData();
                                                else
                                                    DialogManager.getSharedInstance().checkReference(getActivity());
                                            }
                                        });

                            }
                        });
            }
        });

        mStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mStickyList.setEmptyView(empty);
        mStickyList.setDrawingListUnderStickyHeader(true);
        mStickyList.setAreHeadersSticky(true);
        mStickyList.setAdapter(mStickyListAdapter);

        mStickyList.setStickyHeaderTopOffset(0);

        // Pull to refresh the contact details
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The adapter reloads synchronously, so the spinner can be stopped straight away.
                // The null check covers views released before this runs.
                refreshData();
                if (refreshLayout == null) {
                    return;
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * The success path pops this screen. Failure keeps it open and shows a network error toast.
     */
    private void deleteFriend(final int uid) {
        if (getActivity() == null)
            return;
        QuickbloxManagerBase.getOrCreate(realmIdentifier).removeContact(uid, true, null)
                .addOnCompleteListener(getActivity(), (OnCompleteListener<Void>) task -> {
                    DialogManager.getSharedInstance().dismiss();
                    if (task.isSuccessful()) {
                        Log.i(TAG, "deleteFriend");
                        mFragmentNavigation.popFragment();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.message_network_wrong), Toast.LENGTH_LONG).show();
                    }
                });

        // Dismisses the dialog after 2 seconds whether or not removeContact has finished, so the
        // dialog never stays up longer than that.
        new Handler().postDelayed(() -> {
            DialogManager.getSharedInstance().dismiss();
        }, 2000);

    }

    /**
     * Needs the adapter built by setStickyList. It re-reads the user into the adapter and then
     * tells the list to redraw.
     */
    private void refreshData() {
        mStickyListAdapter.reloadUser();
        mStickyListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter and every listener from the current mUser, instead of only reloading
     * the data as refreshData does.
     */
    private void refresh() {
        setStickyList(mUser);
    }
}
