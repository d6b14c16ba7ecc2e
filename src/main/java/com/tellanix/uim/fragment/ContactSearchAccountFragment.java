/*
 * Lets the user look up other accounts by an entered id and act on the results. onCreateView runs
 * init, which wires pull-to-refresh. If the fragment was created with an alias, init also
 * pre-fills the search box and fires a search two seconds later through searchHandler. search
 * shows a wait dialog, queries FriendPushNotifier, removes the signed-in user from the results and
 * passes the rest to setStickyList, which builds the adapter once and afterwards only swaps its
 * data. Picking a result either opens personal details for a Contact or sends a contact request
 * for a Member.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ContactListAdapter;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.utils.DialogManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactSearchAccountFragment extends BaseFragment
        implements StickyListHeadersListView.OnHeaderClickListener {

  static final String TAG = "ContactSearchAccount";
  StickyListHeadersListView mStickyList;
  SwipeRefreshLayout refreshLayout;
  TextView empty;
  Button btnSearch;
  ConstraintLayout userSearchLayout;
  EditText enterFriendsId;
  TextView networkStatus;
  private ContactListAdapter mStickyListAdapter;
  /**
   * Bound to the main looper so its delayed tasks touch views on the UI thread; its queue is
   * emptied in onDestroyView.
   */
  private final Handler searchHandler = new Handler(Looper.getMainLooper());

  /**
   * Read once when the fragment is constructed and shared by the adapter, the notifier and the
   * Quickblox manager calls.
   */
  private final String realmIdentifier = ExtensionsKt.getCurrentDomainId();

  public static ContactSearchAccountFragment newInstance(String alias) {
    Bundle args = new Bundle();

    // A null or empty alias is not stored, so init later reads null for the key and skips the
    // automatic search.
    if (!TextUtils.isEmpty(alias)) {
      args.putString("alias", alias);
    }

    ContactSearchAccountFragment fragment = new ContactSearchAccountFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private void init() {
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A pull does not reload anything; it only stops the spinner one second later.
        searchHandler.postDelayed(new Runnable() {
          @Override public void run() {
            refreshLayout.setRefreshing(false);
          }
        }, 1000);
      }
    });
    userSearchLayout.setVisibility(View.VISIBLE);

    // Relies on newInstance having set arguments; a fragment created without them would fail here
    // on a null bundle.
    if (!TextUtils.isEmpty(getArguments().getString("alias"))) {
      enterFriendsId.setText(getArguments().getString("alias"));
      // Passing null is harmless because onViewClicked never reads its view argument.
      searchHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          onViewClicked(null);
        }
      }, 2000); // wait for 2 seconds
    }
  }

  /**
   * Re-running init also re-posts the delayed alias search whenever an alias was given.
   */
  public void refresh() {
    init();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View contentView = super.onCreateView(inflater, container, savedInstanceState);

    init();

    // Shows the current connection state right away; later changes arrive through
    // didChangedConnectionState.
    refreshConnectState(networkStatus);
    return contentView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {

    super.onResume();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops both the pending spinner stop and the pending alias search so neither runs against
    // views that are about to be cleared.
    searchHandler.removeCallbacksAndMessages(null);
    if (mStickyList != null) {
      mStickyList = null;
    }

    if (refreshLayout != null) {
      refreshLayout.setOnRefreshListener(null);
      refreshLayout = null;
    }
  }

  @Override
  protected int layoutRes() {
    return R.layout.fragment_contact_search_id;
  }

  @Override
  protected void configureActionBar() {
    super.configureActionBar();
  }

  public void onViewClicked(View view) {
    // While disconnected from the chat server the click is ignored silently, with no dialog and no
    // search.
    if (!connectedChatServer()) return;

    if (enterFriendsId != null) {
      search(enterFriendsId.getText().toString());
    }
  }

  private void setStickyList(final List<APIUser> contacts) {
    // Once the list and adapter exist, new results only replace the adapter's data, so scroll
    // setup is done just once.
    if (mStickyList != null && mStickyListAdapter != null) {
      mStickyListAdapter.setContacts(contacts);
      return;
    }

    mStickyListAdapter =
        new ContactListAdapter(
            contacts,
            false,
            new ContactListAdapter.SelectionCallback() {
              @Override
              public void selectedAction(final FriendStatus status, final int position) {
                // position indexes the adapter's current data, which is the most recent filtered
                // result list.
                APIUser item = (APIUser) mStickyListAdapter.getItem(position);

                switch (status) {
                  case Contact:
                    // The remote id is a string; Integer.valueOf throws NumberFormatException if
                    // it is not numeric.
                    switchToPersonalDetails(status, Integer.valueOf(item.getRemoteID()));
                    break;
                  case Member:
                    addFriend(Integer.valueOf(item.getRemoteID()));
                    break;
                }
              }
            },
            realmIdentifier);
    // When the list view is already gone, the adapter is built but not attached, and the next call
    // builds it again because the reuse check needs both.
    if (mStickyList == null) return;
    mStickyList.setEmptyView(empty);
    mStickyList.setDrawingListUnderStickyHeader(true);
    mStickyList.setAreHeadersSticky(true);
    mStickyList.setAdapter(mStickyListAdapter);
    mStickyList.setStickyHeaderTopOffset(0);
  }

  public void search(String keyword) {
    // The wait dialog is closed by the completion listener whether the task succeeds or fails.
    DialogManager.getSharedInstance().showWaitDialog(getActivity());
    Task<List<APIUser>> task = FriendPushNotifier.getInstance(realmIdentifier).findUsers(keyword);
    // Listeners registered with the activity are removed when that activity stops, so late results
    // after it stops are not delivered.
    task.addOnCompleteListener(getActivity(), new OnCompleteListener<List<APIUser>>() {
      @Override
      public void onComplete(Task<List<APIUser>> task) {
        DialogManager.getSharedInstance().dismiss();
      }
    });
    task.addOnSuccessListener(getActivity(), new OnSuccessListener<List<APIUser>>() {
      @Override
      public void onSuccess(List<APIUser> friendList) {
        // An empty result still goes through setStickyList with an empty list, so the empty view
        // is shown instead of stale results.
        if (friendList.size() > 0 && friendList != null) {
          // leave out the signed-in user
          Collection<APIUser> otherUsers = Collections2.filter(friendList, new Predicate<APIUser>() {
            @Override
            public boolean apply(APIUser input) {
              return !(input.getRemoteID()
                      .equals(QuickbloxManagerBase.getOrCreate(realmIdentifier).getUserId().toString()));
            }
          });

          setStickyList(new ArrayList<>(otherUsers));
        } else {
          setStickyList(new ArrayList<APIUser>());
        }
      }
    });
    task.addOnFailureListener(getActivity(), new OnFailureListener() {
      @Override
      public void onFailure(Exception exception) {
        // On failure only a message is shown, and the list keeps its previous contents.
        DialogManager.getSharedInstance()
                .showMessageDialog(getActivity(), R.string.message_network_wrong);
      }
    });
  }

  @Override
  public void didChangedConnectionState(final ConnectionState state) {
    super.didChangedConnectionState(state);

    // The state callback may arrive on another thread, so the status view is updated on the UI
    // thread.
    getActivity()
            .runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        refreshConnectState(state, networkStatus);
                      }
                    });
  }

  public boolean getInfoPageStatus() {
    return false;
  }

  public void addFriend(final int friendId) {
    QuickbloxManagerBase cm = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    // On success this screen is popped; an UnsupportedOperationException from popFragment is
    // printed and ignored. On failure checkReference is called with the activity.
    cm.addContact(friendId)
            .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                DialogManager.getSharedInstance().dismiss();
                if (task.isSuccessful()) {
                  try {
                    mFragmentNavigation.popFragment();
                  } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                  }
                } else {
                  DialogManager.getSharedInstance().checkReference(getActivity());
                }
              }
            });
  }

  @Override
  protected String selectedRealmIdentifier() {
    return ExtensionsKt.getCurrentDomainId();
  }

  @Override
  public void onHeaderClick(
          StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {}

  public boolean onHeaderLongClick(
          StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
    return false;
  }

  /**
   * Pops the search screen before pushing details, so going back from details skips the search;
   * the bottom bar is hidden while details show.
   */
  public void switchToPersonalDetails(FriendStatus status, final int id) {
    mFragmentNavigation.popFragment();
    mFragmentNavigation.pushFragment(ContactPersonalDetailsFragment.newInstance(Long.valueOf(id), realmIdentifier));
    mFragmentNavigation.showBottomBar(View.GONE);
  }
}
