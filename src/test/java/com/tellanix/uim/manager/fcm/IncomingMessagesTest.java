package com.tellanix.uim.manager.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.Futures;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.fragment.ChatMessageFragment;
import com.tellanix.uim.fragment.ImageViewerFragment;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;
import com.tellanix.uim.work.RetrieveDialogWork;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Messages from the other side reach this device without the chat connection: by push, and by the periodic sync. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    private ServerFixture.Peer bob;
    private FriendPushNotifier bobsApp;
    private String roomId;

    @Before
    public void roomWithBob() {
        bob = fixture.otherSide("Bob");
        QuickbloxManager manager = fixture.signIn();
        ServerFixture.networkValidated();
        roomId = ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.user.id), null));
        // a room keeps what is sent after its first sync, to the second (processQBChatMessages)
        long synced = System.currentTimeMillis();
        ServerFixture.until(() -> System.currentTimeMillis() >= synced + 1000);
        // Bob's device talks to the company server with his account
        ServerDomain bobsAccount = new ServerDomain();
        bobsAccount.setId("bob");
        bobsAccount.setDomain(fixture.server.url());
        bobsAccount.setAccount(bob.user.login);
        bobsApp = new FriendPushNotifier(bobsAccount);
    }

    /** Bob's text (with a file, as uploadAttachment sends one), stored on the company server as his app stores it; the message id. */
    private String bobSends(String dialogId, String text, File file, MessageType type) throws Exception {
        QBChatMessage message = new QBChatMessage();
        String sent = String.valueOf(System.currentTimeMillis());
        JSONObject stored = ServerFixture.await(bobsApp.sendMessage(message, sent, dialogId, "u" + sent, text, file, type.toString()));
        return stored.getString("_id");
    }

    private String bobSends(String text) throws Exception {
        return bobSends(roomId, text, null, MessageType.Text);
    }

    /** Bob's app tells me of its message by push (notifyOccupants); this device runs the push. */
    private void bobsPushArrives(String dialogId, String messageId, String text) throws Exception {
        ServerFixture.until(() -> fixture.me.appToken != null);
        ServerFixture.await(bobsApp.sendMessagePush(String.valueOf(bob.user.id), Collections.singletonList(fixture.me.id), dialogId, messageId, text));

        // the cloud messaging service started the app's messaging service with the push
        ServerFixture.deliverPush();
    }

    // Jobs 89 and 54: a chat push for a new message fetches it into the room and shows the message notification
    @Test
    public void chatPushStoresTheMessageAndShowsANotification() throws Exception {
        bobsPushArrives(roomId, bobSends("hi from Bob"), "Bob: hi from Bob");

        ServerFixture.until(() -> texts().contains("hi from Bob"));
        NotificationManager notifications = App.shared().getSystemService(NotificationManager.class);
        ServerFixture.until(() -> shadowOf(notifications).getNotification(800) != null);
        // tapping it opens the room
        assertEquals(roomId, shadowOf(shadowOf(notifications).getNotification(800).contentIntent).getSavedIntent().getStringExtra("roomID"));

        // a later invite's notification leaves this one's room as it was
        bobInvitesMeTo(bobsGroupWithCarol("Bob's new group"));
        ServerFixture.until(() -> shadowOf(notifications).getNotification(700) != null);
        assertEquals(roomId, shadowOf(shadowOf(notifications).getNotification(800).contentIntent).getSavedIntent().getStringExtra("roomID"));
    }

    // Jobs 86 and 87: the periodic sync asks the company server for the dialogs and fetches the messages of a changed room
    @Test
    public void periodicDialogSyncFetchesAChangedRoomsMessages() throws Exception {
        bobSends("while you were away");

        // the platform's job scheduler starts the periodic request App.onCreate enqueued
        List<WorkInfo> periodic = WorkManager.getInstance().getWorkInfosForUniqueWork(RetrieveDialogWork.TAG).get();
        assertEquals(1, periodic.size());
        WorkManagerImpl.getInstance(App.shared()).startWork(periodic.get(0).getId().toString());

        ServerFixture.until(() -> texts().contains("while you were away"));
    }

    // Job 89: a chat push for a dialog this device doesn't have yet brings the room (what was sent before its
    // first sync here stays behind the room's cut-off, processQBChatMessages)
    @Test
    public void chatPushForANewDialogBringsTheRoom() throws Exception {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.GROUP);
        dialog.setName("Bob's new group");
        dialog.setOccupantsIds(new ArrayList<>(Arrays.asList(bob.user.id, fixture.me.id)));
        String newRoom = bob.call(QBRestChatService.createChatDialog(dialog)).getDialogId();
        bobsPushArrives(newRoom, bobSends(newRoom, "welcome", null, MessageType.Text), "Bob: welcome");

        ServerFixture.until(() -> RealmManager.getInstance("default").getRoom(newRoom) != null);
        // the new dialog's message fetch ran (it stored the room)
        assertFalse(WorkManager.getInstance().getWorkInfosForUniqueWork("default" + newRoom).get().isEmpty());
        // the periodic sync stays scheduled
        assertFalse(WorkManager.getInstance().getWorkInfosForUniqueWork(RetrieveDialogWork.TAG).get().get(0).getState().isFinished());
    }

    // Jobs 55, 89: my friend Bob's app makes a group with me, tells me over chat (CreateRoom), then by push
    // (inviteroom): the room its notice stored stays listed in the Chats tab
    @Test
    @Config(shadows = ShadowReactiveNetwork.class)
    public void anInvitePushForAStoredGroupKeepsItListed() throws Exception {
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        ServerFixture.until(() -> RealmManager.getInstance("default").getUser(bob.user.id).getType() == FriendStatus.Contact.toCode());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String group = bobsGroupWithCarol("Bob's group");
        QBChatMessage notice = new QBChatMessage();
        notice.setRecipientId(fixture.me.id);
        notice.setProperty("_dialogId", group);
        notice.setProperty("notification_type", ChatAction.CreateRoom.toString());
        bob.<Void>call(callback -> QBChatService.getInstance().getSystemMessagesManager().sendSystemMessage(notice, callback));
        RecyclerView list = controller.get().findViewById(R.id.chat_recycler_view);
        ServerFixture.until(() -> chatNames(list).contains("Bob's group"));
        bobInvitesMeTo(group);
        assertFalse(RealmManager.getInstance("default").getRoom(group).isDelete());
        assertTrue(chatNames(list).contains("Bob's group"));
        controller.close();
    }

    // Jobs 55, 89: Bob, no friend but a member of my group (stored by its id only), makes a new group with me and
    // tells me only by push (inviteroom): "Bob invited you" shows, and the sync lists the group, which has no messages
    @Test
    @Config(shadows = ShadowReactiveNetwork.class)
    public void anInvitePushFromAMemberForANewGroupShowsAndListsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // with Carol: a room of two takes the other member's stored name (processQBChatDialog), and Bob has none here
        String group = bobsGroupWithCarol("Bob's new group");
        bobInvitesMeTo(group);

        NotificationManager notifications = App.shared().getSystemService(NotificationManager.class);
        ServerFixture.until(() -> shadowOf(notifications).getNotification(700) != null);
        assertEquals("Bob invited you to a group", shadowOf(shadowOf(notifications).getNotification(700)).getContentText());
        // the platform's job scheduler starts the periodic sync the work enqueued anew
        WorkManagerImpl.getInstance(App.shared()).startWork(WorkManager.getInstance().getWorkInfosForUniqueWork(RetrieveDialogWork.TAG).get().get(0).getId().toString());
        RecyclerView list = controller.get().findViewById(R.id.chat_recycler_view);
        ServerFixture.until(() -> chatNames(list).contains("Bob's new group"));
        controller.close();
    }

    /** A group that Bob makes with me and Carol, by its id. */
    private String bobsGroupWithCarol(String name) {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.GROUP);
        dialog.setName(name);
        dialog.setOccupantsIds(new ArrayList<>(Arrays.asList(bob.user.id, fixture.me.id, fixture.otherSide("Carol").user.id)));
        return bob.call(QBRestChatService.createChatDialog(dialog)).getDialogId();
    }

    /** Bob's app pushes its invitation to the group (inviteroom), and the work it starts here ends. */
    private void bobInvitesMeTo(String group) {
        ServerFixture.until(() -> fixture.me.appToken != null);
        ServerFixture.await(bobsApp.notifyRoomInvite(String.valueOf(bob.user.id), Collections.singletonList(fixture.me.id), group));
        ServerFixture.deliverPush();
        ServerFixture.until(() -> Futures.getUnchecked(WorkManager.getInstance().getWorkInfosForUniqueWork("ReceiveInviteRoomWork_default_" + bob.user.id))
                .stream().anyMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
    }

    /** The room names the Chats tab's list shows, laid out as on screen. */
    private static List<String> chatNames(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_dialog_name)).getText().toString());
        }
        return names;
    }

    // Job 44: an image Bob's app uploads with its message reaches the room's screen, and a tap opens it in the viewer
    @Test
    @Config(shadows = ShadowReactiveNetwork.class)
    public void aReceivedImageOpensInTheImageViewer() throws Exception {
        File image = new File(App.shared().getCacheDir(), "bob.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        bobsPushArrives(roomId, bobSends(roomId, "photo", image, MessageType.Image), "Bob: photo");
        // the message keeps the picture it downloads
        ServerFixture.until(() -> {
            for (Message message : RealmManager.getInstance("default").getRoom(roomId).getMessages()) {
                if (!message.getAttachments().isEmpty() && message.getAttachments().first().getAbsolutePath() != null) return true;
            }
            return false;
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = openRoom(main);
        shown(list, R.id.view_image).performClick();
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ImageViewerFragment);
        controller.close();
    }

    // Job 44: a plain-text file (content simplemagic does not know) is downloaded and stored: its bubble shows
    // the stored file's size, and a tap opens the file with another app
    @Test
    @Config(shadows = ShadowReactiveNetwork.class)
    public void aReceivedTextFileOpensWithAnotherApp() throws Exception {
        File notes = new File(App.shared().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "plain words, nothing more\n".getBytes());
        bobsPushArrives(roomId, bobSends(roomId, "notes.txt", notes, MessageType.Other), "Bob: notes.txt");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = openRoom(controller.get());

        // the size shows once the file is stored (bindPeerOtherFile)
        ServerFixture.until(() -> shown(layOut(list), R.id.view_size) != null && ((TextView) shown(list, R.id.view_size)).getText().length() > 0);
        shown(list, R.id.chat_bubble).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.close();
    }

    /** This room's screen in MainActivity, its message list laid out. */
    private RecyclerView openRoom(MainActivity main) {
        main.pushFragment(ChatMessageFragment.newInstance(roomId));
        ServerFixture.until(() -> main.getCurrentFragment() instanceof ChatMessageFragment && main.getCurrentFragment().getView() != null);
        return layOut(main.getCurrentFragment().getView().findViewById(R.id.chat_recycler_view));
    }

    /** The first view with this id among the list's rows (null when none). */
    private static View shown(RecyclerView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i).findViewById(id);
        }
        return null;
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<String> texts() {
        return texts(roomId);
    }

    private List<String> texts(String dialogId) {
        List<String> texts = new ArrayList<>();
        for (Message message : RealmManager.getInstance("default").getRoom(dialogId).getMessages()) {
            texts.add(message.getText());
        }
        return texts;
    }
}
