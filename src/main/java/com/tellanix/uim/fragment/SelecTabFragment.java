/*
 * Hosts a tabbed picker of contacts and, when enabled, chat rooms, and reports the picked ids to a
 * listener. onCreate reads the realm id and the chatroom flag from the arguments that newInstance
 * set. configureActionBar then builds the ViewPager: setList copies the argument lists into
 * contactList and chatList, and each list becomes a SelectFragment page. clickDone gathers ids
 * from the pages into selectedUsers and selectedChatRooms and pops the fragment, and onDestroyView
 * hands non-empty selections to the OnSelUserListener. setListener must be called before the view
 * is destroyed for anything to be delivered.
 */
package com.tellanix.uim.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelecTabFragment extends BaseTabFragment {
    static final String TAG = "ContactAddFriends";
    static final int TAB_FRIENDS = 0;
    static final int TAB_CHATROOM = 1;
    private int fragmentPage = TAB_FRIENDS;
    private boolean isChatroomEnable = false;
    final private boolean chatRoomTab = false;
    SelectFragment selUserFragment;
    SelectFragment selChatFragment;
    private List<Long> selectedUsers = new ArrayList<>();
    private List<String> selectedChatRooms = new ArrayList<>();
    ArrayList<Long> contactList = new ArrayList<Long>();
    ArrayList<String> chatList = new ArrayList<String>();

    /**
     * Receives the ids gathered in clickDone; each method is called only with a non-empty
     * collection, and the room method only when chat rooms are enabled.
     */
    public interface OnSelUserListener {
        void onSeletedUserIDs(Collection<Long> userIDs);

        void onSeletedRoomIDs(Collection<String> roomIDs);
    }

    private TabPagerAdapter adapter;
    private OnSelUserListener mListener;

    private String realmIdentifier;

    /**
     * Contacts-only variant: the chatroom flag is stored as false and no chat_list is put, so
     * setList never reads one.
     */
    public static SelecTabFragment newInstance(int argsInstance, ArrayList<Long> list, String realmIdentifier) {

        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", argsInstance);
        args.putBoolean("chatroom", false);
        args.putSerializable("contact_list", list);
        // An empty or null realm id is left out of the bundle, so onCreate reads null for it.
        if (!TextUtils.isEmpty(realmIdentifier)) {
            args.putString("user_selected_realm_identifier", realmIdentifier);
        }
        SelecTabFragment fragment = new SelecTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With chatroomEnable true, list2 backs the second tab; with false it is stored but not read.
     */
    public static SelecTabFragment newInstance(int argsInstance, boolean chatroomEnable, ArrayList<Long> list1, ArrayList<String> list2, String realmIdentifier) {

        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", argsInstance);
        args.putBoolean("chatroom", chatroomEnable);
        args.putSerializable("contact_list", list1);
        args.putSerializable("chat_list", list2);
        if (!TextUtils.isEmpty(realmIdentifier)) {
            args.putString("user_selected_realm_identifier", realmIdentifier);
        }
        SelecTabFragment fragment = new SelecTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends to the existing lists and depends on isChatroomEnable having been set by onCreate; a
     * missing contact_list argument gives addAll a null, which throws NullPointerException.
     */
    public void setList() {
        if (isChatroomEnable) {
            chatList.addAll((ArrayList<String>) getArguments().getSerializable("chat_list"));
        }
        contactList.addAll((ArrayList<Long>) getArguments().getSerializable("contact_list"));
    }

    private void setupViewPager(ViewPager viewPager) {
        setList();
        adapter = new TabPagerAdapter(getChildFragmentManager());
        // Mode 0 makes the page list contacts and mode 1 chat rooms, matching SelectFragment's
        // constants; contacts are always the first page and rooms the second.
        selUserFragment = SelectFragment.newInstance(contactList, 0, realmIdentifier);
        adapter.addFragment(getString(R.string.bb_contact), selUserFragment);
        if (isChatroomEnable) {
            selChatFragment = SelectFragment.newInstance(chatList, 1, realmIdentifier);
            adapter.addFragment(getString(R.string.title_chat_room), selChatFragment);
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_select_tab;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        viewPager = viewFragment.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = viewFragment.findViewById(R.id.tabs);

        // Tabs are linked to the pager only when a second page exists; otherwise the tab strip is
        // hidden below.
        if (isChatroomEnable) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Invalidating the options menu makes the host rebuild it after each tab
                    // switch.
                    fragmentPage = tab.getPosition();
                    int page = fragmentPage;

                    getActivity().supportInvalidateOptionsMenu();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
        // Reads the argument directly; it agrees with isChatroomEnable because onCreate copied the
        // same key.
        tabLayout.setVisibility(getArguments().getBoolean("chatroom") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {

        // Clearing the listener on detach means selections are reported only while the fragment is
        // attached.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null if the fragment was built without newInstance; the fields then keep
        // their defaults, with no realm id and chat rooms off.
        if (getArguments() != null) {
            realmIdentifier = getArguments().getString("user_selected_realm_identifier");
            isChatroomEnable = getArguments().getBoolean("chatroom");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_normal_pop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Reports the ids that clickDone collected; if clickDone never ran, both lists are empty
        // and no callback fires.
        if (mListener != null && selectedUsers.size() > 0) {
            mListener.onSeletedUserIDs(selectedUsers);
        }
        if (isChatroomEnable && mListener != null && selectedChatRooms.size() > 0) {
            mListener.onSeletedRoomIDs(selectedChatRooms);
        }
        super.onDestroyView();
    }

    public void clickDone(View view) {
        // Without a chat server connection the tap does nothing, and the button stays enabled.
        if (!connectedChatServer()) {
            return;
        }
        // Disabling the button blocks further taps while the fragment is being popped.
        view.setEnabled(false);
        selectedUsers.addAll(selUserFragment.getSelectedIDs());
        if (isChatroomEnable) {
            // selChatFragment is created only when chat rooms are enabled, which is why this uses
            // the same check as setupViewPager.
            selectedChatRooms.addAll(selChatFragment.getSelectedIDs());
        }
        mFragmentNavigation.popFragment();
    }

    public void setListener(OnSelUserListener listener) {
        mListener = listener;
    }
}
