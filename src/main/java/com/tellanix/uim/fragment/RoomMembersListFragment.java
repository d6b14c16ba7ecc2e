/*
 * Shows the members of one chat room as a list and offers actions on a tapped member that depend
 * on whether the current user created the room and whether the room allows adding friends.
 * onCreateView reads the room id and realm identifier that build stored in the arguments. It pops
 * the fragment when the room is missing; otherwise it calls setupList, which loads the Room from
 * Realm, builds the ContactAdapter with an action listener and sets the invite button's
 * visibility. A confirmed member removal rebuilds the list through setupList again, and a
 * successful friend request pops the fragment. Invite taps go to an OnRoomMembersListener
 * registered through setListener and cleared in onDetach.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ContactAdapter;
import com.tellanix.uim.adapter.MaterialListAdapter;
import com.tellanix.uim.adapter.MaterialListItem;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.DialogManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.realm.RealmQuery;

public class RoomMembersListFragment extends BaseFragment {

    /**
     * Argument key for the room id; the realm identifier uses the literal key
     * "user_selected_realm_identifier", which onCreateView must read back with the same string.
     */
    private static final String KEY_ROOMID = "roomid";

    /**
     * Package-private so RoomMembersListFragment_ViewBinding can assign these views from the
     * layout and set them back to null in its unbind.
     */
    RecyclerView recyclerView;
    Button btnInvite;
    TextView networkStatus;

    /**
     * Receives invite taps; it is null until setListener is called and again after onDetach, and
     * in both cases onViewClicked does nothing.
     */
    private OnRoomMembersListener mListener;
    /**
     * Replaced on every setupList call; onDestroy clears whichever adapter was built last.
     */
    private ContactAdapter adapter;
    private String roomID;
    /**
     * Loaded by setupList and read later by the action listener when a member is tapped, so it
     * holds the room as of the last list setup.
     */
    private Room room;
    private String realmIdentifier;

    public RoomMembersListFragment() {
    }

    /**
     * Both ids go into the arguments bundle so they survive recreation of the fragment;
     * onCreateView reads them back under the same keys.
     */
    public static RoomMembersListFragment build(String roomId, String realmIdentify) {
        RoomMembersListFragment fragment = new RoomMembersListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ROOMID, roomId);
        args.putString("user_selected_realm_identifier", realmIdentify);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Takes the first Realm room whose id equals roomID and decides ownership from its creator.
     * Ownership picks the menu a member tap shows. Owners get add-friend plus remove when the room
     * allows adding friends and the member is not already a contact, and remove only otherwise.
     * Non-owners get add-friend under the same condition and no dialog at all otherwise.
     */
    private void setupList() {
        RealmQuery<Room> queryR = RealmManager.getInstance(realmIdentifier).queries().roomQuery();
        queryR.equalTo("id", roomID);
        room = queryR.findFirst();

        // Both ids are narrowed to int before comparing; the local is never reassigned, which lets
        // the anonymous listener below capture it.
        Boolean isOwner = (int) room.getCreater() == QuickbloxManagerBase.getOrCreate(realmIdentifier).getCurrentUserId().intValue();
        adapter = new ContactAdapter(realmIdentifier, roomID, new ContactAdapter.ContactActionListener() {
            @Override
            public void showAction(User user) {
                // Every action needs the chat server, so a tap while disconnected shows nothing.
                if (!connectedChatServer()) return;
                if (isOwner) {
                    // A member counts as not yet a friend when their type differs from
                    // FriendStatus.Contact's code; for example, an owner tapping an existing
                    // contact in a room that allows adding gets the remove-only menu.
                    if (room.isAllowAddFriends() && user.getType() != FriendStatus.Contact.toCode()) {
                        DialogManager.getSharedInstance().showActionList(getActivity(), ownerAndNotFriendActionArray, new MaterialListAdapter.MaterialListItemListener() {
                            @Override
                            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialListItem item) {
                                // index is the position in ownerAndNotFriendActionArray: 0 is add,
                                // 1 is remove and 2 is cancel, matching ACTION_ADD, ACTION_REMOVE
                                // and ACTION_CANCEL.
                                switch (index) {
                                    case ACTION_ADD:
                                        addFriend((int) user.getId());
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                    case ACTION_REMOVE:
                                        // setupList runs again only after the server confirms the
                                        // removal, re-querying the room and replacing the adapter;
                                        // the success listener is tied to the activity, so it is
                                        // dropped when the activity stops.
                                        QuickbloxManagerBase.getOrCreate(realmIdentifier).removeOccupant(room.getId(), (int) user.getId()).addOnSuccessListener(getActivity(), removed -> setupList());
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                    case ACTION_CANCEL:
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                }
                            }
                        });
                    } else {
                        DialogManager.getSharedInstance().showActionList(getActivity(), ownerActionArray, new MaterialListAdapter.MaterialListItemListener() {
                            @Override
                            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialListItem item) {
                                // This menu is ownerActionArray, which has no add entry, so 0 is
                                // remove and 1 is cancel.
                                switch (index) {
                                    case ACTION_OWNER_REMOVE:
                                        QuickbloxManagerBase.getOrCreate(realmIdentifier).removeOccupant(room.getId(), (int) user.getId()).addOnSuccessListener(getActivity(), removed -> setupList());
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                    case ACTION_OWNER_CANCEL:
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                }
                            }
                        });
                    }
                } else {
                    // Non-owners never get a remove entry; if adding is not allowed or the member
                    // is already a contact, the tap does nothing.
                    if(room.isAllowAddFriends()&&user.getType()!= FriendStatus.Contact.toCode()) {
                        DialogManager.getSharedInstance().showActionList(getActivity(), notFriendActionArray, new MaterialListAdapter.MaterialListItemListener() {
                            @Override
                            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialListItem item) {
                                switch (index) {
                                    case ACTION_NOT_OWNER_ADD:
                                        addFriend((int) user.getId());
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                    case ACTION_NOT_OWNER_CANCEL:
                                        DialogManager.getSharedInstance().dismissDialog();
                                        break;
                                }
                            }
                        });
                    }
                }
            }
        });
        // A new layout manager is set together with each new adapter every time setupList runs.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The button shows for the owner, or for anyone when the room allows invites; a non-owner
        // in a room with invites off finds it hidden.
        btnInvite.setVisibility(isOwner||room.isAllowInvite() ? View.VISIBLE : View.GONE);
    }



    /**
     * String resources shown in the action dialog; their order fixes the ACTION_ indices below.
     */
    final int[] ownerActionArray = new int[]{
            R.string.action_remove_member,
            R.string.action_cancel};

    final int[] ownerAndNotFriendActionArray = new int[]{
            R.string.title_add_friend,
            R.string.action_remove_member,
            R.string.action_cancel};

    final int[] notFriendActionArray= new int[]{
            R.string.title_add_friend, R.string.action_cancel};


    // Positions of the entries in the action arrays above
    final int ACTION_ADD = 0;
    final int ACTION_REMOVE = 1;
    final int ACTION_CANCEL = 2;
    /**
     * Indices into ownerActionArray.
     */
    final int ACTION_OWNER_REMOVE = 0;
    final int ACTION_OWNER_CANCEL = 1;
    /**
     * Indices into notFriendActionArray.
     */
    final int ACTION_NOT_OWNER_ADD=0;
    final int ACTION_NOT_OWNER_CANCEL = 1;

    /**
     * Sends a contact request through the Quickblox manager. When the task completes, the shared
     * dialog is dismissed; success then pops this fragment and failure shows the shared error
     * dialog. The listener is activity-scoped, so it is not called after the activity stops.
     */
    public void addFriend(int user_id){
        QuickbloxManagerBase.getOrCreate(realmIdentifier).addContact(user_id).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                DialogManager.getSharedInstance().dismissDialog();
                if (task.isSuccessful()) {
                    mFragmentNavigation.popFragment();
                } else DialogManager.getSharedInstance().showError(getActivity());
            }
        });
    }

    /**
     * Installs this fragment's toolbar as the activity's support action bar with an empty title,
     * the custom-view display option and the up arrow; the casts require the host to be an
     * AppCompatActivity.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The status view is updated through runOnUiThread, so the change is applied on the main
     * thread whichever thread reports the new state.
     */
    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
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
    }

    /**
     * A missing or empty room id, or a room that is not stored in this realm, pops the fragment
     * before setupList runs, because setupList needs the room to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            roomID = getArguments().getString(KEY_ROOMID);
            // Falls back to an empty identifier when the key is absent.
            realmIdentifier = getArguments().getString("user_selected_realm_identifier", "");
        }

        if (TextUtils.isEmpty(roomID) || !RealmManager.getInstance(realmIdentifier).hasRoom(roomID)) {
            mFragmentNavigation.popFragment();
            return view;
        }

        setupList();
        // Shows the current connection state at once instead of waiting for the next
        // didChangedConnectionState call.
        refreshConnectState(networkStatus);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The adapter stays null when onCreateView popped early, because setupList never ran.
        if (adapter!=null){
            adapter.clear();
        }
        super.onDestroy();
    }

    /**
     * Repeats the room-existence check each time the fragment starts, so a room that disappeared
     * while the fragment was stopped closes the screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (TextUtils.isEmpty(roomID) || !RealmManager.getInstance(realmIdentifier).hasRoom(roomID)) {
            mFragmentNavigation.popFragment();
            return;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Called by the invite button's click listener set in the view binding.
     */
    public void onViewClicked() {
        if(mListener==null){
            return;
        }
        mListener.onInvite();
    }

    /**
     * Returns the current domain id from ExtensionsKt rather than the identifier passed in the
     * arguments.
     */
    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    public void setListener(OnRoomMembersListener listener) {
        this.mListener = listener;
    }

    public interface OnRoomMembersListener {
        void onInvite();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_room_members_list;
    }
}
