/*
 * Screen for adding contacts, built as a tab pager with a search-by-id page and, when
 * FeatureFlags.secureStorageEnabled is set, a QR code page. newInstance stores the realm and alias
 * in the arguments and the starting tab in a field. configureActionBar builds the toolbar, pager
 * and tabs, and onStart selects the stored tab. fragmentPage tracks the selected tab and decides
 * what the cancel action does.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * Fragment to search new contacts to add to an user list
 */
public class ContactAddFriendsFragment extends BaseTabFragment {

    final static String TAG = "ContactAddFriends";

    /**
     * These indexes must match the order in which setupViewPager adds pages: search first, QR code
     * second.
     */
    static final int TAB_SEARCH_ACCOUNT = 0;
    static final int TAB_QRCODE = 1;

    private String realmIdentifier;

    private TabPagerAdapter adapter;
    /**
     * Index of the current tab. It is set by newInstance, updated on each tab selection, and read
     * by onStart and the cancel action.
     */
    private int fragmentPage = TAB_SEARCH_ACCOUNT;

    public ContactAddFriendsFragment() {
        // Required empty public constructor
    }

    /**
     * Empty realm or user id values are left out of the arguments, so readers fall back to their
     * defaults. The opening tab is stored in a field, not in the arguments, so an instance rebuilt
     * through the empty constructor starts on TAB_SEARCH_ACCOUNT.
     */
    public static ContactAddFriendsFragment newInstance(final String realmIdentifier, final int openTabOnStart, final String userId) {
        final Bundle args = new Bundle();

        if (!TextUtils.isEmpty(realmIdentifier)) {
            args.putString("user_selected_realm_identifier", realmIdentifier);
        }

        if (!TextUtils.isEmpty(userId)) {
            args.putString("alias", userId);
        }

        final ContactAddFriendsFragment fragment = new ContactAddFriendsFragment();
        fragment.setArguments(args);
        fragment.fragmentPage = openTabOnStart;
        return fragment;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        viewPager = (ViewPager) viewFragment.findViewById(R.id.viewpager);
        // The pager gets its adapter before setupWithViewPager below, so the tabs are created from
        // the adapter's page titles.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) viewFragment.findViewById(R.id.tabs);
        // Without the flag the tabs are never linked and are hidden, leaving only the search page.
        if (FeatureFlags.secureStorageEnabled) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    fragmentPage = tab.getPosition();
                    int position = fragmentPage;

                    // Rebuilds the options menu, since the cancel action depends on fragmentPage.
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

        tabLayout.setVisibility(FeatureFlags.secureStorageEnabled ? View.VISIBLE : View.GONE);
    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabPagerAdapter(getChildFragmentManager());
        // A missing alias is passed to the search page as an empty string.
        String alias = getArguments().getString("alias", "");
        adapter.addFragment(getString(R.string.contact_search_id), ContactSearchAccountFragment.newInstance(alias));
        if (FeatureFlags.secureStorageEnabled) {
            adapter.addFragment(getString(R.string.contact_screen_qrcode), ContactScreenQRCodeFragment.newInstance());
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            realmIdentifier = getArguments().getString("user_selected_realm_identifier", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.action_bar_normal_pop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // On the search tab, when getInfoPageStatus reports true, cancel only calls refresh
            // and consumes the event. Otherwise, for example with fragmentPage 1, the fragment is
            // popped and the bottom bar is shown.
            case R.id.action_cancel:
                int position = fragmentPage;
                if (position == 0) {
                    ContactSearchAccountFragment searchAccountFragment = (ContactSearchAccountFragment) adapter.getItem(position);
                    if (searchAccountFragment.getInfoPageStatus()) {
                        searchAccountFragment.refresh();
                        return true;
                    }
                }

                mFragmentNavigation.popFragment();
                mFragmentNavigation.showBottomBar(0);
                return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (FeatureFlags.secureStorageEnabled) {
            // Reapplies the stored tab on each start, but only when the flag is on, because
            // otherwise no tabs were linked.
            tabLayout.getTabAt(fragmentPage).select();
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_add_friends;
    }

    /**
     * Returns the current domain id, not the realmIdentifier read in onCreate.
     */
    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }
}
