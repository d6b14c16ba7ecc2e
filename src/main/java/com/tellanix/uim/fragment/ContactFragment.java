/*
 * Shows the contact screen as a toolbar above a one-page ViewPager that holds the UIM contact
 * list, with the tab strip hidden. configureActionBar looks up the toolbar, pager and tabs inside
 * viewFragment, so that view must already be inflated when it runs. The options menu then offers
 * an add-friend action, which only acts while the chat server is connected.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.TabPagerAdapter;

public class ContactFragment extends BaseTabFragment {
    static final String TAG = "ContactFragment";
    private final boolean enablePhonebook;
    private final boolean enableSearch;
    static final int TAB_PHONE_BOOK = 1;
    static final int TAB_UIM = 0;
    private String realmIdentifier;
    private int fragmentPage;


    public interface ContactFragmentCallback {
        void onSelectedDomainId(String domainId);
    }

    public ContactFragment() {
        // Chooses which options menu is inflated. This private field is only set here, so the UIM
        // contact menu is used.
        this.fragmentPage = TAB_UIM; // UIM contact list page

        this.enableSearch = false;
        this.enablePhonebook = false;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_contact;
    }

    /**
     * The given value is stored in the arguments under "com.tellanix.uim.argsInstance".
     */
    public static ContactFragment newInstance(final int instance) {
        Log.i(TAG, "ContactFragment instance");
        final Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", instance);
        final ContactFragment contactFragment = new ContactFragment();
        contactFragment.setArguments(args);
        return contactFragment;
    }

    private void setupViewPager(final ViewPager viewPager) {
        // The pages belong to the child fragment manager, so they are kept and restored with this
        // fragment rather than with the activity.
        final TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        final Fragment fragmentUIM = BaseContactUimFragment.newInstance();
        // The pager holds exactly one page, the UIM contact list, titled from contact_uim.
        adapter.addFragment(getString(R.string.contact_uim), fragmentUIM);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        viewPager = viewFragment.findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = viewFragment.findViewById(R.id.tabs);
        // The tab strip is hidden because the pager has only one page to switch to.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        switch (fragmentPage) {
            case TAB_UIM:
                // UIM contacts
                menuInflater.inflate(R.menu.action_bar_contact_uim, menu);
                break;
            default:
                menuInflater.inflate(R.menu.action_bar_contact, menu);
                break;
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning true while disconnected consumes the tap, so no action runs and the event is
        // not passed to other handlers.
        if (!connectedChatServer())
            return true;

        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_add_friend:
                // Opens the add-friend screen with this fragment's realmIdentifier and hides the
                // bottom bar while that screen is on top.
                mFragmentNavigation.pushFragment(ContactAddFriendsFragment.newInstance(
                        realmIdentifier, 0, null));
                mFragmentNavigation.showBottomBar(View.GONE);
                return true;
            default:
                // Returning false leaves items that are not recognised to other handlers.
                return false;
        }
    }

    @Override
    protected String selectedRealmIdentifier() {
        // Reports the current domain id from ExtensionsKt as the selected realm, whatever the
        // realmIdentifier field holds.
        return ExtensionsKt.getCurrentDomainId();
    }


}
