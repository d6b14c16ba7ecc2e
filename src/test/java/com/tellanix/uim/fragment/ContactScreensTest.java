package com.tellanix.uim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The contact screens (More tab, contact details, black list) in MainActivity, signed in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class ContactScreensTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openMain() {
        fixture.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void closeMain() {
        controller.close();
    }

    private void openMoreTab() {
        ((BottomNavigationView) main.findViewById(R.id.view_bottom_bar)).setSelectedItemId(R.id.bb_menu_more);
        ServerFixture.until(() -> main.getCurrentFragment() instanceof MoreInfoFragment);
    }

    private static User user(int id) {
        return RealmManager.getInstance("default").getUser(id);
    }

    /** A user who sent me a friend request, which auto-accept (on by default) made a contact. */
    private int friend() {
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        ServerFixture.until(() -> user(bob.user.id) != null && user(bob.user.id).getType() == FriendStatus.Contact.toCode());
        return bob.user.id;
    }

    private ContactPersonalDetailsFragment openDetails(int userId) {
        main.pushFragment(ContactPersonalDetailsFragment.newInstance((long) userId, "default"));
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ContactPersonalDetailsFragment
                && main.getCurrentFragment().getView() != null);
        return (ContactPersonalDetailsFragment) main.getCurrentFragment();
    }

    /** The details list's row (0 name, 3 note) as the screen lays it out. */
    private static View row(ContactPersonalDetailsFragment details, int position) {
        ListView list = details.mStickyList.getWrappedList();
        return details.mStickyList.getAdapter().getView(position, null, list);
    }

    // Job 21: the More switch turns auto-accept off, and a friend request then stays an invite
    @Test
    public void autoAcceptSwitchedOffLeavesAFriendRequestAnInvite() {
        openMoreTab();
        View autoAccept = main.findViewById(R.id.switch_auto_accept);
        assertTrue(App.shared().isAutoAccept());
        autoAccept.performClick();
        assertFalse(App.shared().isAutoAccept());
        try {
            ServerFixture.Peer bob = fixture.otherSide("Bob");
            bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
            ServerFixture.until(() -> user(bob.user.id) != null && user(bob.user.id).getType() != FriendStatus.UnKnown.toCode());
            assertEquals(FriendStatus.Invite.toCode(), user(bob.user.id).getType());
            assertNotEquals(RosterPacket.ItemType.both, QuickbloxBackend.get().rosterEntry(bob.user.id, fixture.me.id).getType());
        } finally {
            App.shared().setAutoAccept(true);
        }
    }

    // Jobs 22, 23: a contact's details show the name and note with call, video and message active;
    // the star makes the contact a favourite. A user who is only an invite gets none of the buttons.
    @Test
    public void contactDetailsShowTheContactAndItsStarMakesAFavourite() {
        int bob = friend();
        ContactPersonalDetailsFragment details = openDetails(bob);
        assertEquals(user(bob).getName(), ((TextView) row(details, 0).findViewById(R.id.txt_display_name)).getText().toString());
        assertTrue(details.btnPhoneCall.isClickable() && details.btnVideocall.isClickable() && details.btnMessenger.isClickable());

        details.favorite.performClick();
        ServerFixture.until(() -> details.favorite.isActivated());
        assertTrue(user(bob).isFavorite());

        RealmManager.getInstance("default").updateUsers(new Integer[]{4242}, FriendStatus.Invite);
        ContactPersonalDetailsFragment invite = openDetails(4242);
        assertFalse(invite.btnPhoneCall.isClickable() || invite.btnVideocall.isClickable() || invite.btnMessenger.isClickable());
    }

    // Job 24: renaming a contact with an empty name stores the display name as my label, locally and
    // in my "contact" data on the company server
    @Test
    public void renamingWithAnEmptyNameFallsBackToTheDisplayName() throws Exception {
        int bob = friend();
        ContactPersonalDetailsFragment details = openDetails(bob);
        row(details, 0).findViewById(R.id.img_editor).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        ServerFixture.until(() -> "Bob".equals(user(bob).getRename()) && fixture.backend.user(fixture.me.id).data.containsKey("contact"));
        JSONObject labels = fixture.backend.user(fixture.me.id).data.get("contact");
        assertEquals("Bob", labels.getString(String.valueOf(bob)));
    }

    // Job 28: More → black list opens its screen, which lists nothing
    @Test
    public void blackListOpensAnEmptyScreen() {
        openMoreTab();
        main.findViewById(R.id.black_list).performClick();
        ServerFixture.until(() -> main.getCurrentFragment() instanceof BlackListFragment
                && main.getCurrentFragment().getView() != null);
        ViewGroup screen = (ViewGroup) main.getCurrentFragment().getView();
        assertEquals(1, screen.getChildCount());
        assertTrue(screen.getChildAt(0) instanceof Toolbar);
        assertEquals(View.GONE, main.findViewById(R.id.view_bottom_bar).getVisibility());
    }
}
