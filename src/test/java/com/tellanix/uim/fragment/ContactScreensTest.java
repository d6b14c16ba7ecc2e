package com.tellanix.uim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableSet;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;
import com.tellanix.uim.work.RetrieveUserWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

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

/** The contact screens (contact list, More tab, contact details, a contact's chat, black list) in MainActivity, signed in against the stand-ins. */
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

    /** Taps the contact list's row showing this name and gives the section it is in. */
    private int tapContactRow(String name) {
        ((BottomNavigationView) main.findViewById(R.id.view_bottom_bar)).setSelectedItemId(R.id.bb_menu_contact);
        ExpandableListView[] list = new ExpandableListView[1];
        View[] row = new View[1];
        ServerFixture.until(() -> {
            list[0] = main.findViewById(R.id.list_contact);
            if (list[0] == null) {
                return false;
            }
            list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list[0].layout(0, 0, 1080, 1920);
            for (int i = 0; i < list[0].getChildCount(); i++) {
                TextView label = list[0].getChildAt(i).findViewById(R.id.txt_display_name);
                if (label != null && name.equals(label.getText().toString())) {
                    row[0] = list[0].getChildAt(i);
                }
            }
            return row[0] != null;
        });
        int position = list[0].getPositionForView(row[0]);
        list[0].performItemClick(row[0], position, list[0].getItemIdAtPosition(position));
        return ExpandableListView.getPackedPositionGroup(list[0].getExpandableListPosition(position));
    }

    /** A friend request from Bob, by roster or by push (the Invitations section is 1), answered from the contact list. */
    private void answerInvitation(DialogAction answer) {
        assertEquals(1, tapContactRow("Bob"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(answer).performClick();
    }

    /** The push Bob's app sends with a friend request (job 16), run by the push service and its retrieve work. */
    private void invitePush(int bob) {
        ServerFixture.until(() -> fixture.me.appToken != null);
        FriendPushNotifier.getInstance().notifyInviteSent(String.valueOf(bob), Collections.singletonList(fixture.me.id), "Bob");
        ServerFixture.deliverPush();
        String work = RetrieveUserWork.Companion.getTag() + "_default_" + bob;
        ServerFixture.until(() -> {
            try {
                return WorkManager.getInstance().getWorkInfosByTag(work).get().stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The texts of a dialog's history on the QuickBlox server, as Bob reads them. */
    private static List<String> bobReads(ServerFixture.Peer bob, String dialogId) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setDialogId(dialogId);
        return bob.call(QBRestChatService.getDialogMessages(dialog, new QBMessageGetBuilder())).stream()
                .map(QBChatMessage::getBody).collect(Collectors.toList());
    }

    /** The room's message with this text as stored here, or null. */
    private static Message stored(String roomId, String text) {
        return RealmManager.getInstance("default").getRoom(roomId).getMessages().stream()
                .filter(message -> text.equals(message.getText())).findFirst().orElse(null);
    }

    // Jobs 19, 20: with auto-accept off, a friend request shows in Invitations under the sender's
    // name; Accept makes the sender a friend, with a 1:1 chat holding the accepted text on both sides
    @Test
    public void aFriendRequestIsAcceptedFromTheContactList() {
        App.shared().setAutoAccept(false);
        try {
            ServerFixture.Peer bob = fixture.otherSide("Bob");
            ServerFixture.networkValidated();
            bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
            // Bob's app sends the invite push too (jobs 19, 21): the invitation keeps his name, not his id
            ServerFixture.until(() -> user(bob.user.id) != null && user(bob.user.id).getType() == FriendStatus.Invite.toCode());
            invitePush(bob.user.id);
            answerInvitation(DialogAction.POSITIVE);

            ServerFixture.until(() -> user(bob.user.id).getType() == FriendStatus.Contact.toCode());
            assertEquals(RosterPacket.ItemType.both, QuickbloxBackend.get().rosterEntry(bob.user.id, fixture.me.id).getType());
            String accepted = main.getString(R.string.message_accept_invite_text);
            ServerFixture.until(() -> fixture.backend.dialogsOf(bob.user.id).stream().anyMatch(d -> d.type == 3
                    && bobReads(bob, d.id).contains(accepted)));
        } finally {
            App.shared().setAutoAccept(true);
        }
    }

    // Jobs 19, 20: a friend request that arrives by push shows in Invitations under the sender's
    // name too; Decline drops it
    @Test
    public void aFriendRequestByPushIsDeclinedFromTheContactList() {
        App.shared().setAutoAccept(false);
        try {
            ServerFixture.Peer bob = fixture.otherSide("Bob");
            ServerFixture.networkValidated();
            invitePush(bob.user.id);
            answerInvitation(DialogAction.NEGATIVE);

            ServerFixture.until(() -> user(bob.user.id) == null);
        } finally {
            App.shared().setAutoAccept(true);
        }
    }

    // Jobs 19, 20, 21, 46, 48: an SDK set-up repeated after the sign-in (ConnectWork, a screen's
    // initialize) keeps the started friends holder and chat manager, so a friend request is still
    // auto-accepted, and a read and a delete in the accept's 1:1 chat reach the friend
    @Test
    public void aFriendRequestAfterARepeatedSdkSetUpIsAccepted() {
        QuickbloxManager manager = QuickbloxManagerBase.getOrCreate("default");
        ServerFixture.await(manager.initialize());
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        List<String> notices = new CopyOnWriteArrayList<>();
        bob.run(client -> QBChatService.getInstance().getSystemMessagesManager().addSystemMessageListener(new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage message) {
                notices.add((String) message.getProperty("notification_type"));
            }

            @Override
            public void processError(QBChatException e, QBChatMessage message) {
            }
        }));
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        ServerFixture.until(() -> user(bob.user.id) != null && user(bob.user.id).getType() == FriendStatus.Contact.toCode());
        assertEquals(RosterPacket.ItemType.both, QuickbloxBackend.get().rosterEntry(bob.user.id, fixture.me.id).getType());

        ServerFixture.networkValidated();
        ServerFixture.until(() -> RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob.user.id), DialogType.Private, false) != null);
        String roomId = RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob.user.id), DialogType.Private, false).getId();
        bob.says(roomId, "hi");
        ServerFixture.until(() -> stored(roomId, "hi") != null);
        ServerFixture.await(manager.markMessagesRead(roomId, Collections.singletonList(stored(roomId, "hi").getId()), Collections.singletonList(stored(roomId, "hi").getExternalID())));
        ServerFixture.await(manager.sendTextMessage(roomId, "mine", false, Collections.emptyList()));
        ServerFixture.until(() -> stored(roomId, "mine") != null && stored(roomId, "mine").isSend());
        ServerFixture.await(manager.deleteMessages(Collections.singletonList(stored(roomId, "mine")), true, false));
        ServerFixture.until(() -> notices.containsAll(Arrays.asList(ChatAction.PerusedMessage.toString(), ChatAction.DeleteMessage.toString())));
    }

    // Jobs 19, 21: Bob's invite push after auto-accept made him a contact leaves him a contact, named
    @Test
    public void anInvitePushAfterTheAutoAcceptLeavesAContact() {
        int bob = friend();
        // the accept's 1:1 chat (job 20) waits for the network: stored once Bob is, before the push
        ServerFixture.networkValidated();
        ServerFixture.until(() -> RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob), DialogType.Private, false) != null);
        invitePush(bob);
        assertEquals(3, tapContactRow("Bob"));
        assertEquals(FriendStatus.Contact.toCode(), user(bob).getType());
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

    // Jobs 2, 24: my label for a contact (kept in my "contact" data on the company server) is the
    // name the contact list and the contact's details show
    @Test
    public void aContactLabelIsShownInTheContactListAndTheDetails() throws Exception {
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        fixture.backend.user(fixture.me.id).data.put("contact", new JSONObject().put(String.valueOf(bob.user.id), "Robert"));
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        ServerFixture.until(() -> user(bob.user.id) != null && "Robert".equals(user(bob.user.id).getRename()));

        assertEquals(3, tapContactRow("Robert"));
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ContactPersonalDetailsFragment
                && main.getCurrentFragment().getView() != null);
        ContactPersonalDetailsFragment details = (ContactPersonalDetailsFragment) main.getCurrentFragment();
        assertEquals("Robert", ((TextView) row(details, 0).findViewById(R.id.txt_display_name)).getText().toString());
    }

    // Jobs 20, 22, 27: the details' message button opens the 1:1 chat that accepting the request
    // made, shown and titled with the contact's name; Block and Unblock in its ⋮ panel put the
    // contact on my privacy list and take it off
    @Test
    public void aChatFromTheDetailsShowsThePeersNameAndBlocksAndUnblocks() {
        int bob = friend();
        // the accept's 1:1 chat is made (network-bound work) once Bob is stored as a contact
        ServerFixture.networkValidated();
        ServerFixture.until(() -> RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob), DialogType.Private, false) != null);
        String roomId = RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob), DialogType.Private, false).getId();
        openDetails(bob).btnMessenger.performClick();
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ChatMessageFragment
                && main.getCurrentFragment().getView() != null);
        View chat = main.getCurrentFragment().getView();
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(RealmManager.getInstance("default").getRoom(roomId).isDelete());

        TextView block = chat.findViewById(R.id.btn_nav_block);
        block.performClick();
        ServerFixture.until(() -> QuickbloxBackend.get().blocked(bob, fixture.me.id)
                && main.getString(R.string.text_un_block).equals(block.getText().toString()));
        block.performClick();
        ServerFixture.until(() -> !QuickbloxBackend.get().blocked(bob, fixture.me.id)
                && main.getString(R.string.text_block).equals(block.getText().toString()));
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
