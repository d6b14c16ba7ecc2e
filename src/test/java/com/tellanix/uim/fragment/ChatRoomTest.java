/*
 * Drives MainActivity's chat-room screens against the ServerFixture servers, with friends acting
 * as peers on their own chat clients. friend() has a peer subscribe to the signed-in user and
 * waits until auto-accept stores that peer as a Contact. room() creates a dialog on the server and
 * waits a second. open() pushes ChatMessageFragment and waits for its view. row() lays out a list
 * and finds a row by its text, and stored() finds a message in Realm by exact text. Sync, server
 * replies and notifications are asynchronous, so the checks wait with ServerFixture.until instead
 * of asserting at once.
 */
package com.tellanix.uim.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.manager.api.models.Attach;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

import stand_in.server.CompanyServer;

/** A chat room's screens in MainActivity (jobs 35–51), signed in against the stand-ins, friends on other QuickBlox clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class ChatRoomTest {
    /**
     * The rule supplies the servers, their backend, the signed-in user and the peers for each
     * test.
     */
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private QuickbloxManager manager;

    @Before
    public void openMain() {
        // Signing in before the activity is built means MainActivity starts with an account
        // already stored.
        manager = fixture.signIn();
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void closeMain() {
        // Closing the activity after each test keeps its screens from running into the next test.
        controller.close();
    }

    private static User user(int id) {
        // Returns null until the user has been stored, which friend() waits on.
        return RealmManager.getInstance("default").getUser(id);
    }

    /** A user who sent me a friend request, which auto-accept made a contact. */
    private ServerFixture.Peer friend(String name) {
        ServerFixture.Peer peer = fixture.otherSide(name);
        // The peer subscribes to my id in mutual mode; auto-accept on my side then turns the peer
        // into a contact.
        peer.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        // Done only when the user is stored and its type is the Contact code; a stored user of
        // another type keeps it waiting.
        ServerFixture.until(() -> user(peer.user.id) != null && user(peer.user.id).getType() == FriendStatus.Contact.toCode());
        return peer;
    }

    private String room(String name, ServerFixture.Peer... peers) {
        List<Integer> ids = new ArrayList<>();
        for (ServerFixture.Peer peer : peers) {
            ids.add(peer.user.id);
        }
        // Even a 1:1 room is created here as a group dialog, with a null name.
        String roomId = ServerFixture.await(manager.createGroupDialog(ids, name));
        // a new room keeps what is sent after its first sync, to the second (processQBChatMessages)
        long synced = System.currentTimeMillis();
        ServerFixture.until(() -> System.currentTimeMillis() >= synced + 1000);
        return roomId;
    }

    private ChatMessageFragment open(String roomId) {
        // Fragment transactions are not immediate, so open waits until the pushed fragment is
        // current and has a view.
        main.pushFragment(ChatMessageFragment.newInstance(roomId));
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ChatMessageFragment
                && main.getCurrentFragment().getView() != null);
        return (ChatMessageFragment) main.getCurrentFragment();
    }

    /** The list's row showing this text, laid out as on screen (null when none). */
    private static View row(RecyclerView list, String text) {
        // Each call lays the list out again, so rows added since the last call exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        // Only attached children are scanned, not every adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView textView = list.getChildAt(i).findViewById(R.id.view_text);
            // Member and contact rows carry no view_text, so the name view is tried next.
            if (textView == null) textView = list.getChildAt(i).findViewById(R.id.view_name);
            // Matching is by substring, and the first matching row wins.
            if (textView != null && textView.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Message stored(String roomId, String text) {
        for (Message message : RealmManager.getInstance("default").getRoom(roomId).getMessages()) {
            // Needs an exact text match; returns null when the room has no such message.
            if (text.equals(message.getText())) {
                return message;
            }
        }
        return null;
    }

    private static List<String> history(ServerFixture.Peer peer, String roomId) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setDialogId(roomId);
        List<String> bodies = new ArrayList<>();
        // Reads the room's history from the server as the peer's client sees it, through a REST
        // call, not from my Realm.
        for (QBChatMessage message : peer.call(QBRestChatService.getDialogMessages(dialog, new QBMessageGetBuilder()))) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    private static void pick(MaterialDialog dialog, int position) {
        RecyclerView items = dialog.getRecyclerView();
        // measure(0, 0) passes unspecified specs; the fixed layout then gives the dialog's list
        // holders so the item can be clicked.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // Jobs 36, 44: a link the company server has no preview for is sent as text, and drawn as my own bubble
    @Test
    public void aLinkWithoutAPreviewIsSent() {
        ServerFixture.Peer bob = friend("Bob");
        String roomId = room(null, bob);
        ChatMessageFragment chat = open(roomId);

        // The company server has no preview for this link, so it is expected to go as plain text.
        String link = "see https://nopreview.example/x";
        chat.editor.setText(link);
        chat.btnSend.performClick();

        // Waits for both the stored message and its sent flag, since the flag is set only after
        // the server answers.
        ServerFixture.until(() -> stored(roomId, link) != null && stored(roomId, link).isSend());
        // the company server keeps it for the other side's app (as a link whose thumbnail failed)
        assertEquals(link, fixture.backend.dialogs.get(roomId).messages.get(0).body);
        View bubble = row(chat.chatRecyclerView, link);
        assertNotNull(bubble.findViewById(R.id.view_state));
        assertNull(bubble.findViewById(R.id.view_avatar));
        View layout = bubble.findViewById(R.id.view_layout);
        // An own bubble sits on the right: its content layout starts past the middle of the row.
        assertTrue(layout.getLeft() > bubble.getWidth() / 2);

        // a link whose scheme can't be read goes as plain text
        chat.editor.setText("httpbin.org");
        chat.btnSend.performClick();
        ServerFixture.until(() -> stored(roomId, "httpbin.org") != null && stored(roomId, "httpbin.org").isSend());
    }

    // Jobs 39, 40, 41, 43, 57: Attach opens the attachment grid, Mic the voice-record panel, under the editor
    @Test
    public void attachAndMicShowTheirPanels() {
        // Granted up front so the attachment grid and voice recorder open without a permission
        // prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ChatMessageFragment chat = open(room(null, friend("Bob")));

        chat.getView().findViewById(R.id.btn_add_file).performClick();
        GridView grid = chat.getView().findViewById(R.id.layout_chat_mediafile);
        assertTrue(grid.isShown());
        // the stand-in's own menu: its Photo item starts the picker
        for (int i = 0; i < grid.getCount(); i++) {
            // Items are matched by their url field; performItemClick passes no view.
            if ("photo".equals(((Attach) grid.getItemAtPosition(i)).getUrl())) grid.performItemClick(null, i, i);
        }
        // The Photo item must start a document picker for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // a second tap counts after the first one's frame (ButterKnife's click debounce)
        ServerFixture.until(() -> true);
        chat.getView().findViewById(R.id.btn_mic).performClick();
        // The Mic button must show the record button.
        assertTrue(chat.getView().findViewById(R.id.btn_record).isShown());
        // its Video call item calls the friend
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int i = 0; i < grid.getCount(); i++) {
            if ("videocall".equals(((Attach) grid.getItemAtPosition(i)).getUrl())) grid.performItemClick(null, i, i);
        }
        // The Video call item must lead to the private video call screen.
        ServerFixture.until(() -> main.getCurrentFragment() instanceof VideoCallPrivateFragment);
    }

    // Jobs 27, 51: the room's ⋮ panel opens; Members lists the room's members and the owner removes one, who leaves the list
    @Test
    public void moreMembersListsTheMembers() {
        ServerFixture.Peer bob = friend("Bob");
        ServerFixture.Peer carol = friend("Carol");
        String roomId = room("Team", bob, carol);
        ChatMessageFragment chat = open(roomId);

        ((Toolbar) chat.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_more, 0);
        View members = chat.getView().findViewById(R.id.btn_nav_member);
        assertTrue(members.isShown());
        members.performClick();
        ServerFixture.until(() -> main.getCurrentFragment() instanceof RoomMembersListFragment
                && main.getCurrentFragment().getView() != null);
        RecyclerView list = ((RoomMembersListFragment) main.getCurrentFragment()).recyclerView;
        // Rows show the names stored in my Realm, so they are read from there and not from the
        // peer objects.
        assertNotNull(row(list, user(bob.user.id).getName()));

        String carolsName = user(carol.user.id).getName();
        row(list, carolsName).performClick();
        // Tapping Carol opens a dialog, and its first item removes her, as the waits below
        // confirm.
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        // The server's occupant list is checked through Bob's client.
        ServerFixture.until(() -> !bob.call(QBRestChatService.getChatDialogById(roomId)).getOccupants().contains(carol.user.id));
        // she is off the stored room and the list on screen too
        ServerFixture.until(() -> row(list, carolsName) == null);
        // Carol must be gone from the stored room as well as from the list on screen.
        assertTrue(RealmManager.getInstance("default").getRoom(roomId).getOccupants().stream().noneMatch(u -> u.getId() == carol.user.id));
        assertNotNull(row(list, user(bob.user.id).getName()));
    }

    // Job 45: two texts forwarded to a contact with no room yet reach a new 1:1 room with her
    @Test
    public void forwardTwoMessagesToAContact() {
        ServerFixture.Peer bob = friend("Bob");
        ServerFixture.Peer carol = friend("Carol");
        String roomId = room(null, bob);
        // Both texts are sent through the manager before the room is opened, so they arrive from
        // sync, not from the editor.
        ServerFixture.await(manager.sendTextMessage(roomId, "one", false, Collections.emptyList()));
        ServerFixture.await(manager.sendTextMessage(roomId, "two", false, Collections.emptyList()));
        ChatMessageFragment chat = open(roomId);
        ServerFixture.until(() -> row(chat.chatRecyclerView, "two") != null);

        // A long click on "one" followed by the first action starts a selection; the plain click
        // on "two" then adds it.
        row(chat.chatRecyclerView, "one").findViewById(R.id.chat_bubble).performLongClick();
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        row(chat.chatRecyclerView, "two").findViewById(R.id.chat_bubble).performClick();
        // The action button forwards the selection and opens the contact picker.
        chat.actionButton.performClick();
        ServerFixture.until(() -> main.getCurrentFragment() instanceof SelecTabFragment
                && main.getCurrentFragment().getView() != null);
        SelecTabFragment picker = (SelecTabFragment) main.getCurrentFragment();
        RecyclerView contacts = picker.selUserFragment.recyclerView;
        String carolsName = user(carol.user.id).getName();
        ServerFixture.until(() -> row(contacts, carolsName) != null);
        row(contacts, carolsName).performClick();
        // Done forwards both texts to Carol, who has no room yet with me.
        picker.getView().findViewById(R.id.btn_done).performClick();

        // Carol must end with exactly one dialog, and its history must hold both texts.
        ServerFixture.until(() -> {
            List<QBChatDialog> dialogs = carol.call(QBRestChatService.getChatDialogs(null, new com.quickblox.core.request.QBRequestGetBuilder()));
            return dialogs.size() == 1 && history(carol, dialogs.get(0).getDialogId()).containsAll(Arrays.asList("one", "two"));
        });
    }

    // Job 38: a self-destructing message that arrived live counts down once read here, then is deleted
    @Test
    public void aReceivedLimitedMessageIsDeletedAfterItsPeriod() {
        ServerFixture.Peer bob = friend("Bob");
        String roomId = room(null, bob);
        QBChatMessage message = new QBChatMessage();
        message.setBody("soon gone");
        // A limited message; the test waits only for its removal and assumes no particular unit
        // for the limit.
        message.setProperty("time_limit", "2");
        // Saving to history makes the server keep the message so that it reaches my stored room.
        message.setSaveToHistory(true);
        bob.sends(roomId, message);
        ServerFixture.until(() -> stored(roomId, "soon gone") != null);

        // Opening the room reads the message, which starts its countdown.
        open(roomId);
        ServerFixture.until(() -> {
            Message left = stored(roomId, "soon gone");
            // Passes once the message is removed or flagged deleted.
            return left == null || left.isDelete();
        });
    }

    // Job 47: a text that failed while the company server and chat were away is resent from its action list once both are back
    @Test
    public void aFailedTextIsResent() throws Exception {
        ServerFixture.Peer bob = friend("Bob");
        String roomId = room(null, bob);
        ChatMessageFragment chat = open(roomId);
        // The port is kept so the server can be restarted at the address the account already
        // stores.
        int port = fixture.server.port();
        fixture.server.stop();
        TaskCompletionSource<Void> out = new TaskCompletionSource<>();
        // The chat connection is logged out as well, and the test waits for the logout callback
        // through a TaskCompletionSource.
        QBChatService.getInstance().logout(new QBEntityCallback<Void>() {
            public void onSuccess(Void result, Bundle params) {
                out.setResult(null);
            }

            public void onError(QBResponseException e) {
                out.setException(e);
            }
        });
        ServerFixture.await(out.getTask());
        chat.editor.setText("while away");
        chat.btnSend.performClick();
        // With both servers gone, the text is stored but stays unsent.
        ServerFixture.until(() -> stored(roomId, "while away") != null && !stored(roomId, "while away").isSend());
        // and its day's date row, each change reaching the list
        ServerFixture.until(() -> RealmManager.getInstance("default").getRoom(roomId).getMessages().size() == 2);
        ServerFixture.until(() -> true);
        // The action list is opened while both servers are still away, and kept for use after they
        // return.
        row(chat.chatRecyclerView, "while away").findViewById(R.id.chat_bubble).performLongClick();
        MaterialDialog actions = (MaterialDialog) ShadowDialog.getLatestDialog();

        // both come back; MainActivity signs in again as it resumes, syncs the rooms, then resends failed messages itself
        fixture.server = CompanyServer.start(fixture.backend, port);
        // A pause and resume makes MainActivity sign in again and resend failed messages, giving
        // the first copy on the server.
        controller.pause().resume();
        ServerFixture.until(() -> fixture.backend.dialogs.get(roomId).messages.size() == 1);
        // The first action in the saved list resends the text again, so the server must then hold
        // two messages.
        pick(actions, 0);
        ServerFixture.until(() -> fixture.backend.dialogs.get(roomId).messages.size() == 2);
        ServerFixture.until(() -> stored(roomId, "while away").isSend());
    }

    // Job 54: a friend's chat message in the same second as the room's last time (here its creation) notifies
    @Test
    public void aMessageInTheRoomsSecondNotifies() {
        ServerFixture.Peer bob = friend("Bob");
        // Waits until the clock is in the first 100 ms of a second, so that creating the room and
        // Bob's message are likely to fall in the same second.
        ServerFixture.until(() -> System.currentTimeMillis() % 1000 < 100);
        String roomId = ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.user.id), null));
        // Bob's chat message arrives live, right after the room is created.
        bob.says(roomId, "right away");

        ServerFixture.until(() -> stored(roomId, "right away") != null);
        // Waits until the app posts its notification with id 800.
        ServerFixture.until(() -> shadowOf(main.getSystemService(NotificationManager.class)).getNotification(800) != null);
    }
}
