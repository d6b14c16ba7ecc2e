/*
 * Builds an expandable contact list whose adapter is fed by FriendsViewModel, and keeps each
 * section's open or closed state in AppSettings. The list's expand and collapse listeners write
 * that state, and refreshGroup, the GroupRefreshListener callback handed to the adapter, puts it
 * back on the list. A tap on a child row either answers an invitation through the current domain's
 * ChatService or pushes a details page and hides the bottom bar. Section positions 0 to 3 map to
 * favourites, invitations, groups and contacts, and every other index shares the pendings setting.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.ContactListAdapter2;
import com.tellanix.uim.adapter.GroupRefreshListener;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.FriendsViewModel;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise;
import com.tellanix.uim.manager.setting.AppSettings;
import com.tellanix.uim.quickblox.ChatService;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.utils.DialogManager;

/**
 * The UIM contact list page: favourites, invitations, groups, friends and pending requests
 * (FriendsViewModel) in sections that stay collapsed or open as the user left them (AppSettings).
 * A person opens their details, a group its details; an invitation is accepted or declined.
 */
public class BaseContactUimFragment extends BaseFragment implements GroupRefreshListener {
    private ExpandableListView listView;
    private ContactListAdapter2 adapter;
    private FriendsViewModel friendsViewModel;

    public static Fragment newInstance() {
        // Returns a ContactUimFragment, not an instance of this base class.
        return new ContactUimFragment();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_contact_uim;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_contact);
        adapter = new ContactListAdapter2(requireContext(), this);
        listView.setAdapter(adapter);
        // Each tap on a section header stores its new state; expanding section 2, for example,
        // calls setGroupsCollapsed(false).
        listView.setOnGroupExpandListener(group -> setCollapsed(group, false));
        listView.setOnGroupCollapseListener(group -> setCollapsed(group, true));
        // Returning true consumes the tap, and false leaves it to the list's default handling.
        listView.setOnChildClickListener((parent, v, group, child, id) -> {
            Object item = adapter.getChild(group, child);
            // Rows of section 1 are answered as invitations; they must be User items, since the
            // cast is unchecked.
            if (group == 1) {
                answerInvite((int) ((User) item).getId());
                return true;
            } else if (item instanceof User) {
                // Both details pages get the current domain id, so they read the same realm as
                // this list.
                mFragmentNavigation.pushFragment(ContactPersonalDetailsFragment.newInstance(((User) item).getId(), selectedRealmIdentifier()));
            } else if (item instanceof Room) {
                mFragmentNavigation.pushFragment(GroupDetailsFragment.newInstance(((Room) item).getId(), selectedRealmIdentifier()));
            } else {
                return false;
            }
            // Only reached after a details page was pushed.
            mFragmentNavigation.showBottomBar(View.GONE);
            return true;
        });
        // The adapter must also implement ViewModelApprise, or this cast throws. prepare is called
        // only after the adapter is attached to the list.
        friendsViewModel = new FriendsViewModel((ViewModelApprise) adapter);
        friendsViewModel.prepare();
    }

    /** An Invitations row: the request is accepted or declined. */
    private void answerInvite(int userId) {
        DialogManager.getSharedInstance().showInviteDialog(getActivity(), R.string.title_add_friend, (dialog, which) -> {
            // The ChatService is looked up when a button is pressed, so it follows the domain
            // current at that moment, not the one current when the dialog opened.
            ChatService manager = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier());
            // POSITIVE confirms the request; any other button value rejects it.
            if (which == DialogAction.POSITIVE) {
                manager.confirmInvite(userId);
            } else {
                manager.rejectInvite(userId);
            }
        });
    }

    @Override
    protected String selectedRealmIdentifier() {
        // Read on each call, so the id follows the app's current domain if that changes.
        return ExtensionsKt.getCurrentDomainId();
    }

    /** A section whose rows changed is shown open or closed as stored. */
    @Override
    public void refreshGroup(int group) {
        // expandGroup and collapseGroup fire the listeners set in onViewCreated when the state
        // actually changes, and those write the same value back to AppSettings.
        if (isCollapsed(group)) {
            listView.collapseGroup(group);
        } else {
            listView.expandGroup(group);
        }
    }

    private boolean isCollapsed(int group) {
        AppSettings settings = AppSettings.Companion.getShare();
        // Index 4, and any larger or negative index, falls to the pendings flag.
        switch (group) {
            case 0: return settings.isFavoritesCollapsed();
            case 1: return settings.isInvitesCollapsed();
            case 2: return settings.isGroupsCollapsed();
            case 3: return settings.isContactsCollapsed();
            default: return settings.isPendingsCollapsed();
        }
    }

    private void setCollapsed(int group, boolean collapsed) {
        AppSettings settings = AppSettings.Companion.getShare();
        // Must keep the same index mapping as isCollapsed, or refreshGroup would restore a
        // different section's state.
        switch (group) {
            case 0: settings.setFavoritesCollapsed(collapsed); break;
            case 1: settings.setInvitesCollapsed(collapsed); break;
            case 2: settings.setGroupsCollapsed(collapsed); break;
            case 3: settings.setContactsCollapsed(collapsed); break;
            default: settings.setPendingsCollapsed(collapsed); break;
        }
    }
}
