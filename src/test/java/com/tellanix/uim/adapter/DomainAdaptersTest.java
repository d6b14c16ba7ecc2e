/*
 * Tests two adapters that ServerDomainViewModel fills from the ServerDomain rows in the default
 * Realm. Setup stores four accounts. "office" is active and verified, "home" is inactive, "lab" is
 * active and selected, and "gone" is flagged deleted. The account list is observed with
 * observe(true) and shows every account not deleted. The spinner is observed with observe() and
 * shows only active ones, selected first. Changes stored later reach either adapter only after the
 * main looper is drained.
 */
package com.tellanix.uim.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kyleduo.switchbutton.SwitchButton;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ServerDomainViewModel;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 78 and 80: the stored domain accounts as AccountSettingFragment (DomainListAdapter) and the
 * Dial / call-record spinner (DomainSpinnerAdapter) get them from ServerDomainViewModel.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainAdaptersTest {

    @Before
    public void storeDomains() {
        // Every stored domain is removed first, so each test sees only the four accounts saved
        // below.
        try (Realm realm = RealmManager.getInstance().openRealm()) {
            realm.executeTransaction(r -> r.where(ServerDomain.class).findAll().deleteAllFromRealm());
        }
        // "office" is saved active but not selected, then verified, which is what enables its
        // switch in the list.
        RealmManager.saveServerDomain("office", "127.0.0.1", 1, "a", "pw", "Office", true, false, null);
        RealmManager.getInstance().setDomainVerification("office", true);
        // "home" is saved inactive and never verified: the spinner leaves it out and its list
        // switch is disabled.
        RealmManager.saveServerDomain("home", "localhost", 2, "b", "pw", "Home", false, false, null);
        // "lab" is saved active and selected, so the spinner puts it first.
        RealmManager.saveServerDomain("lab", "127.0.0.2", 3, "c", "pw", "Lab", true, true, null);
        RealmManager.saveServerDomain("gone", "127.0.0.3", 4, "d", "pw", "Gone", true, false, null);
        try (Realm realm = RealmManager.getInstance().openRealm()) {
            // "gone" is flagged deleted rather than removed, so it stays stored but neither
            // adapter shows it.
            realm.executeTransaction(r -> r.where(ServerDomain.class).equalTo("id", "gone").findFirst().setDelete(true));
        }
        // Flushes the change notifications these saves queued before any adapter is observed.
        ShadowLooper.idleMainLooper();
    }

    /**
     * An exact measure and layout make RecyclerView create holders for every row, so the lookups
     * below do not return null.
     */
    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static SwitchButton switchAt(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.view_switch_active_signin);
    }

    // Every account not deleted, oldest first, "name(domain)"; only verified ones can be switched;
    // the user's toggle reaches the fragment, a change stored elsewhere redraws the row silently
    @Test
    public void accountListShowsEveryAccountWithItsActiveSwitch() {
        DomainListAdapter adapter = new DomainListAdapter();
        List<String> toggles = new ArrayList<>();
        adapter.setListener(new DomainListAdapter.DomainActionListener() {
            public void onClickDomain(String domainId) { }
            public void onSwitchDomainActive(String domainId, boolean checked) { toggles.add(domainId + "=" + checked); }
        });
        ServerDomainViewModel model = new ServerDomainViewModel(adapter);
        // With true the adapter gets all three non-deleted accounts, inactive "home" included.
        model.observe(true);
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(App.shared(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        layOut(list);

        assertEquals(3, adapter.getItemCount());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            labels.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.view_text)).getText().toString());
        }
        // Rows follow the save order, labelled "name(domain)" with no space.
        assertEquals(List.of("Office(127.0.0.1)", "Home(localhost)", "Lab(127.0.0.2)"), labels);
        // The switch is enabled for the verified "office" and checked because it is active; "home"
        // is neither verified nor active.
        assertTrue(switchAt(list, 0).isEnabled());
        assertTrue(switchAt(list, 0).isChecked());
        assertFalse(switchAt(list, 1).isEnabled());
        assertFalse(switchAt(list, 1).isChecked());

        // A toggle by the user goes to the listener, giving "office=false".
        switchAt(list, 0).setChecked(false);
        // Re-saving "home" as active changes its stored row only; after the redraw its switch is
        // checked, yet the listener is not called.
        RealmManager.saveServerDomain("home", "localhost", 2, "b", "pw", "Home", true, false, null);
        ShadowLooper.idleMainLooper();
        layOut(list);

        assertEquals(List.of("office=false"), toggles);
        assertTrue(switchAt(list, 1).isChecked());
    }

    // Only active accounts, the selected one first, "name (domain)"; switching the selected one off
    // selects another active one
    @Test
    public void spinnerOffersActiveAccountsSelectedFirst() {
        DomainSpinnerAdapter adapter = new DomainSpinnerAdapter();
        ServerDomainViewModel model = new ServerDomainViewModel(adapter);
        // observe() without arguments gives only active accounts, so "home" is dropped.
        model.observe();
        Spinner spinner = new Spinner(new ContextThemeWrapper(App.shared(), R.style.AppTheme));
        spinner.setAdapter(adapter);

        // Only "lab" and "office" are active and not deleted.
        assertEquals(2, adapter.getCount());
        assertEquals("lab", adapter.getItem(0).getId());
        // Both the closed view and the drop-down rows use "name (domain)", with a space, unlike
        // the list's "name(domain)".
        TextView shown = adapter.getView(0, null, spinner).findViewById(R.id.view_text);
        assertEquals("Lab (127.0.0.2)", shown.getText().toString());
        TextView second = adapter.getDropDownView(1, null, spinner).findViewById(R.id.view_text);
        assertEquals("Office (127.0.0.1)", second.getText().toString());

        // Switching off the selected account must move the selection to the other active one,
        // "office".
        model.setActive("lab", false);
        ShadowLooper.idleMainLooper();
        assertEquals("office", model.fetchSelected().getId());
    }
}
