/*
 * Shows a group room's profile: its photo, its name, an info list backed by ContactInfoAdapter2,
 * and buttons for a video call, a voice call and the chat. The room id and the optional realm id
 * come from the arguments read in onCreate. init queries that room from Realm and, when it is
 * found, initUI fills the views and builds the list. Each call button checks permissions first or
 * else opens a permission dialog whose callback retries, and callViaWebRTC pushes a call screen
 * for the room's occupants. Renaming runs through two input dialogs and viaAPI, whose success
 * reruns init to show the new data.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ContactInfoAdapter2;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.utils.DialogManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.util.Collection;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupDetailsFragment extends BaseFragment {

    static final String TAG = "PersonalDetailsFragment";

    /**
     * The realm id is stored only when TextUtils.isEmpty is false; otherwise the key is absent and
     * onCreate's null default leaves realmIdentifier null.
     */
    public static GroupDetailsFragment newInstance(String roomId, String realmIdentifier) {
        Bundle bundle = new Bundle();
        bundle.putString("room_id", roomId);
        if ( !TextUtils.isEmpty (realmIdentifier) ) {
            bundle.putString("user_selected_realm_identifier", realmIdentifier);
        }
        GroupDetailsFragment fragment = new GroupDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The views below are filled by GroupDetailsFragment_ViewBinding and set back to null by its
     * unbind.
     */
    ImageView groupPhoto;
    ImageView btnVideocall;
    ImageView btnPhoneCall;
    ImageView btnMessenger;
    StickyListHeadersListView mStickyList;
    SwipeRefreshLayout refreshLayout;
    TextView empty;
    TextView networkStatus;
    TextView toolbarTitle;
    TextView txtHeader;
    TextView txtDisplayName;

    private ContactInfoAdapter2 mStickyListAdapter;

    Unbinder unbinder;

    private String realmIdentifier;
    private String roomId;

    /**
     * room is the first match in rooms; a later init that finds no match leaves it as it was.
     */
    private Room room;
    RealmResults<Room> rooms;
    private com.bumptech.glide.request.RequestOptions avatarRequestOptions;

    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_contact_group_details;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
        // Views may only be changed on the main thread, so the status label update is posted
        // there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshConnectState(state, networkStatus);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both stay null when the fragment was created without arguments.
        if (getArguments() != null) {
            realmIdentifier = getArguments().getString("user_selected_realm_identifier", null);
            roomId = getArguments().getString("room_id", null);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.action_bar_normal, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        init();
        refreshConnectState(networkStatus);

        // onDestroyView calls unbind on this unbinder, so it has to be set here.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so this fragment consumes no menu selections.
        boolean retValue = false;

        return retValue;
    }

    private void init() {
        // Gives a circle-cropped avatar with the default group image as placeholder; Glide's disk
        // cache is not used for this photo.
        avatarRequestOptions = new com.bumptech.glide.request.RequestOptions()
                .circleCrop()
                .placeholder(R.mipmap.icon_personphoto_big_default_group)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // Looks up the room by id in the realm named by realmIdentifier; when nothing matches, the
        // views are left untouched. After a rename, viaAPI calls this again, so the re-queried
        // room refreshes the name and list.
        RealmQuery<Room> query = RealmManager.getRealm(realmIdentifier).getRoomTable().getQuery();
        query.equalTo("id", roomId);
        rooms = query.findAll();
        if (rooms.size() > 0) {
            room = rooms.first();
            initUI();
        }

    }

    private void initUI() {

        // Guards against being reached before any room was found.
        if (room == null)
            return;

        if ( room.getPhotoPath() != null ) { // image가 있는 경우.
            try {
                // Loads the photo from a local file path; a NullPointerException here is printed
                // and swallowed, so the name and list are still filled in.
                com.bumptech.glide.Glide.with(getActivity())
                        .load(new File(room.getPhotoPath()))
                        .apply(avatarRequestOptions)
                        .into(groupPhoto);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }

        txtHeader.setText(R.string.text_room_name);
        // A null or empty room name is shown as an empty string.
        txtDisplayName.setText( !TextUtils.isEmpty(room.getName()) ?
                room.getName() :
                "");

        setStickyList();

        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.title_room_profile);
            toolbarTitle.setVisibility(View.VISIBLE);
        }

        if (btnPhoneCall != null) {
            btnPhoneCall.setImageDrawable(getResources().getDrawable( drawCallBtnIcon() ));
        }
    }

    public void onViewClicked(View view) {
        // Reached through the generated binding's debounced click listeners. A video call needs
        // camera and microphone and a voice call only the microphone; when permission is missing,
        // a rationale dialog asks for it and its callback retries the call.
        switch (view.getId()) {
            case R.id.btn_videocall:
                if (grantedCamMicPermission()) {
                    callViaWebRTC( true );
                }
                else {
                    showRationaleForCamMic();
                }
                break;
            case R.id.btn_phonecall:
                if (grantedMicPermission()) {
                    callViaWebRTC(false);
                }
                else {
                    showRationaleMic();
                }
                break;
            case R.id.btn_messenger:
                gotoRoom();
                break;
        }
    }

    private void refresh() {
        setStickyList();
    }

    private void setStickyList() {
        // Needs both the list view and the room; otherwise nothing is set up, including the
        // refresh listener.
        if ( mStickyList != null && room != null) {
            // Each call builds a fresh adapter for the room's id in the realm named by
            // realmIdentifier.
            mStickyListAdapter = new ContactInfoAdapter2( realmIdentifier, room.getId(), new ContactInfoAdapter2.ContactListener() {
                @Override
                public void setUserNote() {
                }

                @Override
                public void changeRoomName() {
                    // The first dialog is prefilled with the current name, or with nothing when
                    // that is empty. Only non-empty input opens the second dialog, and the name
                    // sent to viaAPI is the one typed into that second dialog.
                    DialogManager.getSharedInstance().showInputDialog(getActivity(), getResources().getString(R.string.title_change_name),
                            getResources().getString(R.string.message_input_profilename),
                            getResources().getString(R.string.message_input_profilename_holder),
                            TextUtils.isEmpty( room.getName() ) ? null : room.getName(),
                            new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                    if ( TextUtils.isEmpty(input) ) {
                                        return ;
                                    }
                                    DialogManager.getSharedInstance().showChangeNameDialog(getActivity(), new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                            if (TextUtils.isEmpty(input)) {
                                                return;
                                            }
                                            viaAPI(input.toString());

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

            // A pull-to-refresh only notifies the adapter and then stops the spinner straight
            // away; the null check covers a callback arriving after unbind cleared the view.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData();
                    if ( refreshLayout == null  ) {
                        return ;
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private int drawCallBtnIcon() {
        return R.drawable.btn_circle_calluim;
    }

    private void gotoRoom() {
        if ( !connectedChatServer() ) { // connectedChatServer 이 아닐 경우 return;
            return ;
        }
        // The chat opens only when the current domain's realm holds this room, and the bottom bar
        // is hidden for the chat screen.
        if (RealmManager.getRealm(ExtensionsKt.getCurrentDomainId()).hasRoom(room.getId())) {
            mFragmentNavigation.replaceFragment(ChatMessageFragment.newInstance(room.getId()));
            mFragmentNavigation.showBottomBar( View.GONE );
        }
    }

    private void callViaWebRTC( final boolean videoCall ) {
        // isValid is false once the Realm object has been deleted or its realm closed, and in that
        // case no call is started.
        if ( room == null || !room.isValid() ) {
            return ;
        }
        // Ids of users whose status is FriendStatus.Me are left out of the callees.
        Collection<Integer> notNeedIds = Collections2.transform(
                RealmManager.getRealm(realmIdentifier).getUsersByStatus(FriendStatus.Me),
                new Function<User, Integer>() {
                    @Override
                    public Integer apply(User user) {
                        return (int) user.getId();
                    }
                });

        // Guava's filter and transform return lazy views, which Lists.newArrayList below copies
        // into a list once. Example: occupants with ids 5, 7 and 9 and a Me user with id 7 give
        // [5, 9]; ids are compared after the int cast on both sides.
        Collection<Integer> occupantIds = Collections2.transform(
                Collections2.filter(room.getOccupants(), new Predicate<User>() {
                    @Override
                    public boolean apply(User user) {
                        return !notNeedIds.contains((int) user.getId());
                    }
                }),
                new Function<User, Integer>() {
                    @Override
                    public Integer apply(User user) {
                        return (int) user.getId();
                    }
                });

        BaseCallFragment fragment = BaseCallFragment.newInstance( videoCall, true, realmIdentifier, roomId, Lists.newArrayList(occupantIds) );
        fragment.setListener(new BaseCallFragment.BaseCallListener() {
            @Override
            public void didEndRTCCall(String callID) {
                // A call message for callID is sent to the room only when both callID and room
                // exist, and a failed send shows checkReference's dialog; the call screen is
                // popped in every case.
                if ( callID != null && room != null ) {
                    QuickbloxManagerBase.getOrCreate(realmIdentifier).sendCallMessage(room.getId(), callID, false, false)
                            .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        DialogManager.getSharedInstance().checkReference( getActivity() );
                                    }
                                }
                            });
                }
                mFragmentNavigation.popFragment();
            }
        });

        mFragmentNavigation.pushFragment( fragment );
    }

    private void refreshData() {
        // Only redraws the current adapter; it does not run init or query the room again.
        mStickyListAdapter.notifyDataSetChanged();
    }

    final int ACTION_DELETE = 0;
    final int ACTION_CANCEL = 1;
    final int[] actionArray = {
            R.string.action_delete,
            R.string.action_cancel
    };

    /**
     * The permission dialog's callback starts the video call when access is granted and shows the
     * never-ask message otherwise.
     */
    private void showRationaleForCamMic() {
        PermissionCameraMicFragment fragment = new PermissionCameraMicFragment();
        fragment.setCallBack(new PermissionCameraMicFragment.PermissionCamMicCallBack() {
            @Override
            public void requestPermissionDone(boolean value) {
                if ( value ) {
                    callViaWebRTC(true);
                }
                else {
                    showNeverAskForPermission();
                }
            }
        });
        showDialog( fragment );
    }

    /**
     * The same flow as showRationaleForCamMic, but for a voice call, which needs only the
     * microphone.
     */
    private void showRationaleMic() {
        PermissionMicFragment fragment = new PermissionMicFragment();
        fragment.setCallBack(new PermissionMicFragment.PermissionMicCallBack() {
            @Override
            public void requestPermissionDone(boolean value) {
                if ( value ) {
                    callViaWebRTC(false);
                }
                else {
                    showNeverAskForPermission();
                }
            }
        });
        showDialog( fragment );
    }

    // set via API...
    private void viaAPI(String name) {
        // On success, the input dialog is dismissed and init re-reads the room so the screen shows
        // the new name; on failure, checkReference is shown. The listeners are tied to the
        // activity, so they are removed when it stops.
        Task<Void> result = QuickbloxManagerBase.getOrCreate(realmIdentifier).updateRoomName(room.getId(), name);
        result.addOnSuccessListener( getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                DialogManager.getSharedInstance().dismiss();

            }
        });
        result.addOnSuccessListener( getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                init();
            }
        });

        result.addOnFailureListener( getActivity(), new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure( Exception e) {
                DialogManager.getSharedInstance().checkReference( getActivity() );
            }
        });

    }
}
