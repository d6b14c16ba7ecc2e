package com.tellanix.uim.manager.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quickblox.chat.model.QBChatMessage;
import com.tellanix.uim.App;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.work.RetrieveDialogWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    /** Bob's text, stored on the company server as his app stores it; the message id. */
    private String bobSends(String text) throws Exception {
        QBChatMessage message = new QBChatMessage();
        String sent = String.valueOf(System.currentTimeMillis());
        JSONObject stored = ServerFixture.await(bobsApp.sendMessage(message, sent, roomId, "u" + sent, text, null, MessageType.Text.toString()));
        return stored.getString("_id");
    }

    // Jobs 89 and 54: a chat push for a new message fetches it into the room and shows the message notification
    @Test
    public void chatPushStoresTheMessageAndShowsANotification() throws Exception {
        ServerFixture.until(() -> fixture.me.appToken != null);
        String messageId = bobSends("hi from Bob");
        ServerFixture.await(bobsApp.sendMessagePush(String.valueOf(bob.user.id), Collections.singletonList(fixture.me.id), roomId, messageId, "Bob: hi from Bob"));

        // the cloud messaging service started the app's messaging service with the push
        AtomicReference<Intent> push = new AtomicReference<>();
        ServerFixture.until(() -> {
            Intent started = shadowOf(App.shared()).getNextStartedService();
            if (started != null && FirebaseMessagingService.ACTION_MESSAGING_EVENT.equals(started.getAction())) {
                push.set(started);
            }
            return push.get() != null;
        });
        Robolectric.buildService(UiMMessagingService.class, push.get()).create().startCommand(0, 1);

        ServerFixture.until(() -> texts().contains("hi from Bob"));
        NotificationManager notifications = App.shared().getSystemService(NotificationManager.class);
        ServerFixture.until(() -> shadowOf(notifications).getNotification(800) != null);
        // tapping it opens the room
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

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Message message : RealmManager.getInstance("default").getRoom(roomId).getMessages()) {
            texts.add(message.getText());
        }
        return texts;
    }
}
