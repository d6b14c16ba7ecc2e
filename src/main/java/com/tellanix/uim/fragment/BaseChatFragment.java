/*
 * Runs the chat list screen. The list adapter and its view model are built in onCreate and kept in
 * a private ViewModelStore, and onCreateView attaches them to the RecyclerView. Taps on rows open
 * rooms or newsletter pages, and the bubble menu toggled from the action bar leads to group
 * creation, adding friends or scanning through mFragmentNavigation. Connection-state changes and
 * SyncState events update status text through runOnUiThread, and pull-to-refresh calls
 * setOnline2(true), stopping the spinner when that task completes. A subclass returning true from
 * skipLoadList gets no adapter or model, so reloadList, the domain watcher and the empty-text
 * check work with nulls.
 */
package com.tellanix.uim.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ChatListAdapter;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.call.model.SyncState;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.ChatListItem;
import com.tellanix.uim.manager.realm.viewmodel.ChatsListViewModel;
import com.tellanix.uim.selection.DomainSelectionTracker;
import com.tellanix.uim.selection.SelectionListener;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.NotificationUtils;
import com.tellanix.uim.utils.observer.EventObserver;
import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.eventbus.Subscribe;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Base chat list screen; newInstance builds its ChatFragment subclass.
 */
public class BaseChatFragment extends BaseFragment {

    static final String TAG = "ChatFragment";

    /**
     * These view fields are set by BaseChatFragment_ViewBinding and set back to null by its
     * unbind, so code that can run outside the view's lifetime checks them for null first.
     */
    TextView toolbarTitle;
    Toolbar toolbar;
    RecyclerView chatRecyclerView;
    TextView networkStatus;
    TextView viewSyncState;
    SwipyRefreshLayout refreshLayout;
    BubbleLayout bubbleLayout;
    TextView tvEmpty;
    ImageView ivMask;

    /**
     * Stays null when skipLoadList() returns true, because initChatList then returns before
     * creating it.
     */
    private ChatListAdapter mChatListAdapter;
    private ChatsListViewModel chatsListViewModel;
    /**
     * Cleared in onDestroy, which disposes of the view model held in it.
     */
    private final ViewModelStore chatsListViewModelStore = new ViewModelStore();
    /**
     * Created in onCreate and released in onDestroy. A domain selection change re-runs prepare on
     * the list model.
     */
    private DomainSelectionTracker watcher = null;

    /**
     * Always builds a ChatFragment, not this class. The index is stored under the
     * "com.tellanix.uim.argsInstance" argument key.
     */
    public static Fragment newInstance(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.tellanix.uim.argsInstance", index);
        Fragment fragment = new ChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns false while the bubble menu is visible and true otherwise, including before views
     * are bound, since isBubbleLayoutOpened treats a null bubbleLayout as closed.
     */
    public boolean canExit() {
        boolean b = !isBubbleLayoutOpened();
        return b;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        // Clears the toolbar's own title. setHasOptionsMenu(true) is needed for
        // onCreateOptionsMenu below to be called at all.
        toolbar.setTitle("");
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
        // Before the view is bound or after unbind the state is dropped here. onCreateView
        // repaints the status with the one-argument refreshConnectState.
        if (networkStatus == null) {
            return;
        }
        // The TextView is changed only on the UI thread, whatever thread delivered the state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshConnectState(state, networkStatus);
            }
        });
    }

    /**
     * Guava EventBus handler, reached through EventObserver after the register call in
     * onCreateView.
     */
    @Subscribe
    public void event(SyncState state) {
        updateState(state);
    }

    @Override
    public void onBackPressed() {
        // Back only closes the bubble menu and does nothing else here.
        if (isBubbleLayoutOpened()) {
            closeBubbleLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and model are built here rather than in onCreateView, so a new view for the
        // same fragment instance just gets the existing adapter attached.
        initChatList();

        watcher = new DomainSelectionTracker(new SelectionListener() {
            @Override
            public void changedSelect(String id, String value) {
                // The model is null when skipLoadList() skipped list creation.
                if (chatsListViewModel != null) {
                    chatsListViewModel.prepare();
                }
            }

            @Override
            public void changedSelect(boolean scrollToUnreadMsg) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The chat menu is inflated before super, which may add its own items.
        inflater.inflate(R.menu.action_bar_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_chat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields used below, such as chatRecyclerView, must be bound by the time super returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Matched by unRegister in onDestroy, not onDestroyView. Events can therefore arrive while
        // view fields are null, which updateState checks.
        EventObserver.shared().register(this);

        setupList();

        // The adapter is null when skipLoadList() is true, and the RecyclerView is then left
        // without one.
        if (mChatListAdapter != null) {
            chatRecyclerView.setAdapter(mChatListAdapter);

        }

        refreshConnectState(networkStatus);
        return view;
    }


    @Override
    public void onDestroy() {
        // The watcher is always set in onCreate, so it is non-null here.
        watcher.release();
        EventObserver.shared().unRegister(this);
        if (mChatListAdapter != null) {
            // Detaches the ChatListListener built in initChatList, which holds a reference to this
            // fragment.
            mChatListAdapter.removeListener();
        }
        // Clearing the store disposes of the ChatsListViewModel created in initChatList.
        chatsListViewModelStore.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a chat server connection the action_add item does not toggle the menu.
        if (!connectedChatServer()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == R.id.action_add) {
            if (!isBubbleLayoutOpened()) {
                openBubbleLayout();
            } else {
                closeBubbleLayout();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        BroadcastUtils.broadcastBadgeCount();
        super.onResume();
    }

    /**
     * Bound to the mask and the three bubble menu buttons by BaseChatFragment_ViewBinding.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.mask:
                // Tapping the dimming mask behaves like Back and closes the menu.
                onBackPressed();
                break;
            case R.id.chatlist_addgroup:
                // This branch assigns mFragmentNavigation from the activity before pushing. The
                // other two branches use the field as it already stands.
                if (getActivity() instanceof FragmentNavigation) {
                    ArrayList<Long> selectedIDs = new ArrayList<>();
                    // The current user id is narrowed with intValue and widened again to long, so
                    // 12345 becomes 12345L in the list given to the picker.
                    selectedIDs.add((long) QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).getCurrentUserId().intValue());
                    SelecTabFragment selcTab = SelecTabFragment.newInstance(0,
                            selectedIDs, selectedRealmIdentifier());
                    selcTab.setListener(new SelecTabFragment.OnSelUserListener() {
                        @Override
                        public void onSeletedUserIDs(Collection<Long> userIds) {
                            // An empty selection creates nothing.
                            if (userIds.size() == 0) {
                                return;
                            }
                            processCreateRoom(userIds);
                        }

                        @Override
                        public void onSeletedRoomIDs(Collection<String> roomIds) {

                        }

                    });
                    mFragmentNavigation = (FragmentNavigation) getActivity();
                    mFragmentNavigation.pushFragment(selcTab);
                    mFragmentNavigation.showBottomBar(View.GONE);
                }
                break;
            case R.id.chatlist_addfriends:
                // Same fragment as the scan case below, differing only in the second argument (0
                // here, 1 for scan).
                mFragmentNavigation.pushFragment(ContactAddFriendsFragment.newInstance(selectedRealmIdentifier(), 0, null));
                mFragmentNavigation.showBottomBar(View.GONE);
                break;
            case R.id.chatlist_scan:
                mFragmentNavigation.pushFragment(ContactAddFriendsFragment.newInstance(selectedRealmIdentifier(), 1, null));
                mFragmentNavigation.showBottomBar(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (tvEmpty != null) {
            // Sets the initial state of the empty text from the adapter's row count.
            tvEmpty.setVisibility(emptyMessges() ? View.VISIBLE : View.GONE);
        }
        // Each layout change of the refresh layout schedules a new check 250 ms later, after the
        // adapter's count has had time to change.
        refreshLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tvEmpty != null) {
                            tvEmpty.setVisibility(emptyMessges() ? View.VISIBLE : View.GONE);
                        }
                    }
                }, 250);
            }
        });
    }

    private void closeBubbleLayout() {
        beginTransition(bubbleLayout);
        // The menu and the mask are hidden together, because the mask is what the user taps to
        // dismiss the menu.
        bubbleLayout.setVisibility(View.GONE);
        ivMask.setVisibility(View.GONE);
    }

    private void createRoom(List<User> selectedUsers, String roomName) {
        Task<String> task = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).createPrivateDialog(selectedUsers, roomName);
        // Listeners registered with the activity are removed when it stops. The complete listener
        // always dismisses the shared dialog, success opens the new room by its id, and failure
        // calls checkReference.
        task.addOnCompleteListener(getActivity(), new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                DialogManager.getSharedInstance().dismiss();
            }
        });

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String rId) {
                openChatMessages(rId);
            }
        });
        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                DialogManager.getSharedInstance().checkReference(getActivity());
            }
        });
    }

    private boolean emptyMessges() {
        // With no adapter (skipLoadList) the list counts as empty, so the empty text shows.
        if (mChatListAdapter == null) {
            return true;
        }
        return mChatListAdapter.getItemCount() == 0;
    }

    private void initChatList() {
        // Subclass hook: when it returns true, adapter, listener and model are all left null.
        if (skipLoadList()) {
            return;
        }
        // Avatar size comes from the avatar_len dimension resource.
        mChatListAdapter = new ChatListAdapter(getResources().getDimension(R.dimen.avatar_len));
        mChatListAdapter.setListener(new ChatListAdapter.ChatListListener() {
            @Override
            public void selectedItem(ChatListItem room) {
                String id = room.getId();
                // Rows without an id are ignored.
                if (TextUtils.isEmpty(id)) {
                    return;
                }

                switch (room.getType()) {
                    case Room:
                        openChatMessages(id);
                        break;
                    case Newsletter:
                        // The newsletter is marked read before any of the checks below, so it
                        // stays read even when no page can be opened.
                        RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).markNewsletterRead(id);
                        String dId = ExtensionsKt.getCurrentDomainId();
                        if (TextUtils.isEmpty(dId)) {
                            return;
                        }
                        ServerDomain domain = RealmManager.findServerDomain(dId);
                        if (domain == null || TextUtils.isEmpty(domain.getDomain())) {
                            return;
                        }
                        String link = room.getNewsletter().getLink();
                        if (TextUtils.isEmpty(link)) {
                            return;
                        }
                        // The link is appended straight after the domain with no separator, so it
                        // must begin with a slash to form a valid path.
                        link = String.format("https://%s%s", domain.getDomain(), link);
                        mFragmentNavigation.pushFragment(BulletinDetailFragment.newInstance(link));
                        mFragmentNavigation.showBottomBar(View.GONE);
                        break;
                }
            }

            @Override
            public void delete(int index, Room room) {
                DialogManager.getSharedInstance().showDeleteRoomDialog(
                        getActivity(), (dialog, which) -> {
                            // Choosing the negative action leaves the room untouched.
                            if (which == DialogAction.NEGATIVE) {
                                return;
                            }
                            // The room may have been deleted from Realm while the dialog was open,
                            // or the fragment may have been detached; both cases stop here.
                            if (!room.isValid() || getActivity() == null) {
                                return;
                            }
                            Task<Void> task = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).
                                    deleteRooms(new String[]{room.getId()}, false);
                            task.addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // Whatever the outcome, the dialog is dismissed and a
                                    // notification is cancelled. Only a failure goes on to
                                    // checkReference.
                                    DialogManager.getSharedInstance().dismiss();
                                    NotificationUtils.Companion.cancelNotification(-1);
                                    if (!task.isSuccessful()) {
                                        DialogManager.getSharedInstance().checkReference(getActivity());
                                    }
                                }
                            });
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling re-binds the row at index so it is drawn again in its
                                // normal state.
                                mChatListAdapter.notifyItemChanged(index);
                            }
                        });
            }

            @Override
            public Message lastMessage(String rId) {
                // The model is assigned only after this listener is set, and not at all when
                // skipLoadList is true, so callers can get null.
                if (chatsListViewModel == null) {
                    return null;
                }
                return chatsListViewModel.fetchLastMessage(rId);
            }

            @Override
            public void newItemAt(int itemCount) {
                // A row is coming: the empty text goes with it, not a layout pass later.
                if (tvEmpty != null) {
                    tvEmpty.setVisibility(View.GONE);
                }
                if (chatRecyclerView == null) {
                    return;
                }
                try {
                    // Jumps to the top whenever a row arrives, so position 0 is the one being
                    // shown.
                    chatRecyclerView.scrollToPosition(0);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

        });
        // The store is this instance's own, so a recreated fragment gets a model over its new
        // adapter.
        chatsListViewModel = new ViewModelProvider(chatsListViewModelStore, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // The factory ignores modelClass and always builds a ChatsListViewModel over the
                // current adapter. get() reuses a model already held in the store.
                return (T) new ChatsListViewModel(mChatListAdapter);
            }
        }).get(ChatsListViewModel.class);
        // Called once right after creation; the domain watcher and reloadList call it again to
        // refresh.
        chatsListViewModel.prepare();
    }

    private boolean isBubbleLayoutOpened() {
        return bubbleLayout != null && bubbleLayout.getVisibility() == View.VISIBLE;
    }

    private void openBubbleLayout() {
        // Raised above its siblings so the menu draws over the list.
        bubbleLayout.bringToFront();
        beginTransition(bubbleLayout);
        bubbleLayout.setVisibility(View.VISIBLE);
        ivMask.setVisibility(View.VISIBLE);
    }

    // Opens the room after a short delay, only if it is known locally.
    private void openChatMessages(String roomId) {
        // Waits 500 ms on the main thread before acting, and returns null because the callback's
        // Unit result is unused. The room is looked up in the current domain's Realm, not in
        // selectedRealmIdentifier().
        ExtensionsKt.runMain(500L, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (mFragmentNavigation == null) {
                    return null;
                }
                if (!RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).hasRoom(roomId)) {
                    return null;
                }
                mFragmentNavigation.pushFragment(ChatMessageFragment.newInstance(roomId));
                mFragmentNavigation.showBottomBar(View.GONE);
                return null;
            }
        });
    }

    private void processCreateRoom(Collection<Long> userIds) {
        // Copied so that adding the current user does not change the caller's collection. The
        // lookup uses the picked ids plus the current user, while creation uses only the picked
        // ones. Picking {7} looks for {7, me}: if found it is refreshed and opened, otherwise a
        // room is created with no name. Picking {7, 9} with no match asks for a room name first.
        List<Long> ids = new ArrayList<>(userIds);
        ids.add((long) QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).getCurrentUserId().intValue());
        Room existRoom = RealmManager.getInstance(selectedRealmIdentifier()).
                findRoomByUserIds(ids);
        if (existRoom == null) {
            Long[] idValues = userIds.toArray(new Long[userIds.size()]);
            List<User> users = RealmManager.getInstance(selectedRealmIdentifier()).
                    findUsers(idValues);
            if (idValues.length == 1) {
                createRoom(users, null);
            } else {
                DialogManager.getSharedInstance().showAddRoomDialog(getActivity(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // An empty name cancels room creation.
                        if (TextUtils.isEmpty(input)) {
                            return;
                        }
                        String inputText = input.toString();
                        createRoom(users, inputText);
                    }
                });
            }
        } else {
            RealmManager.getInstance(selectedRealmIdentifier()).
                    updateRooms(Arrays.asList(existRoom.getId()));
            // Dismisses the shared dialog before the existing room is opened.
            DialogManager.getSharedInstance().dismiss();
            openChatMessages(existRoom.getId());
        }
    }

    private void setupList() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        chatRecyclerView.setLayoutManager(llm);
        // With no item animator, list updates appear without animation.
        chatRecyclerView.setItemAnimator(null);
        chatRecyclerView.setItemViewCacheSize(20);
        chatRecyclerView.setDrawingCacheEnabled(true);
        chatRecyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull in any direction calls setOnline2(true). Its completion refreshes the
                // badge count and ends the spinner.
                Task<Void> task = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).
                        setOnline2(true);
                task.addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        BroadcastUtils.broadcastBadgeCount();
                        // The view may have been unbound before the task completed.
                        if (refreshLayout == null) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        if (!task.isSuccessful()) {
                            DialogManager.getSharedInstance().checkReference(getActivity());
                        }
                    }
                });
            }

        });
    }

    private void updateState(SyncState state) {
        // Dropped when the view is unbound or when the app's showStatusBar() is false.
        if (viewSyncState == null) {
            return;
        }
        if (App.shared().showStatusBar() == false) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewSyncState != null) {
                    // Only a failure is shown. Sync_failed makes the text visible with the failed
                    // message, and any other state hides it, even though the syncing text is still
                    // set.
                    viewSyncState.setVisibility(state == SyncState.Sync_failed ? View.VISIBLE : View.GONE);
                    viewSyncState.setText(state == SyncState.Sync_failed ?
                            R.string.text_sync_failed : R.string.text_syncing);
                }
            }
        });
    }

    /**
     * The default loads the list; subclasses override it to skip loading.
     */
    protected boolean skipLoadList() {
        return false;
    }

    protected void reloadList() {
        // Does nothing when no model exists.
        if (chatsListViewModel == null) {
            return;
        }
        chatsListViewModel.prepare();
    }

}
