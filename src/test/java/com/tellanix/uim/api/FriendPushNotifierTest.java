package com.tellanix.uim.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.quickblox.chat.model.QBChatMessage;
import com.tellanix.uim.chat.dialog.remote.ChatRoomManager;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.api.models.QBChatMessages;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stand_in.server.Backend;
import stand_in.server.CompanyServer;

/** The company server calls the jobs make through FriendPushNotifier, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FriendPushNotifierTest {
    private CompanyServer server;
    private Backend.User me;
    private Backend.User bob;
    private Backend.Dialog dialog;

    @Before
    public void signIn() throws Exception {
        server = CompanyServer.start(new Backend(), 0);
        me = server.backend.createUser("me", "pw", "Me");
        bob = server.backend.createUser("bob", "pw", "Bob");
        dialog = server.backend.createDialog(3, null, me.id, Arrays.asList(me.id, bob.id));
        // as device sign-up (job 2) stores the account, then MainActivity has the notifier read it again
        RealmManager.saveServerDomain("default", server.url(), me.id, me.login, me.password, "Me", true, true, null);
        FriendPushNotifier.getInstance("default").prepareServerDomain();
        // the account's chat manager exists from sign-in on (job 3); its queues start on the main thread
        QuickbloxManagerBase.getOrCreate("default");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        // the account's chat manager keeps this server's notifier: later tests make their own
        QuickbloxManagerBase.logout("default");
        server.stop();
    }

    private static <T> Task<T> await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("task did not finish", task.isComplete());
        return task;
    }

    /** A text message as ChatRoomManager makes one (uuid, client date in ms). */
    private static QBChatMessage textMessage(String dialogId, String body) {
        QBChatMessage message = new QBChatMessage();
        message.setProperty("uuid", UUID.randomUUID().toString().replace("-", ""));
        message.setProperty("date_sent_client", String.valueOf(System.currentTimeMillis()));
        message.setDialogId(dialogId);
        message.setBody(body);
        return message;
    }

    // Job 16: the search screen finds a user by the ID (alias) shown on his QR code.
    @Test
    public void findUsersFindsAUserByHisId() throws Exception {
        List<APIUser> found = await(FriendPushNotifier.getInstance("default").findUsers(bob.alias)).getResult();
        assertEquals(1, found.size());
        assertEquals(String.valueOf(bob.id), found.get(0).getRemoteID());
        assertEquals("Bob", found.get(0).getFullName());
    }

    // Jobs 36 and 87: a text goes to the server through the chat manager (signed, base64 body),
    // then the room's messages are fetched as RetrieveMessageWork fetches them.
    @Test
    public void aSentTextIsStoredOnTheServerAndRetrieved() throws Exception {
        QBChatMessage message = textMessage(dialog.id, "héllo, Bob");
        Task<QBChatMessage> sent = await(new ChatRoomManager("default").sendTextToServer(message, dialog.id));
        assertTrue(String.valueOf(sent.getException()), sent.isSuccessful());
        Backend.Message stored = dialog.messages.get(0);
        assertEquals("héllo, Bob", stored.body);
        assertEquals(me.id, stored.senderId);
        assertEquals(stored.id, message.getId());
        assertEquals("****", me.pin);

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<ApiManager.Response<QBChatMessages>> answer = new AtomicReference<>();
        FriendPushNotifier.getInstance("default").getMessages(dialog.id, null, 0).enqueue(response -> {
            answer.set(response);
            latch.countDown();
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        assertTrue(answer.get().isSuccessful());
        List<QBChatMessage> messages = answer.get().getData().getMessages();
        assertEquals(1, messages.size());
        assertEquals("héllo, Bob", messages.get(0).getBody());
        assertEquals(stored.id, messages.get(0).getId());
        assertEquals(dialog.id, messages.get(0).getDialogId());
    }

    // Every call's answer is read by one rule: status false fails the task with the server's
    // message (job 36 then keeps the text unsent, with its retry icon).
    @Test
    public void aRefusedAnswerFailsTheTaskWithTheServersMessage() throws Exception {
        Backend.Dialog others = server.backend.createDialog(3, null, bob.id, Arrays.asList(bob.id));
        QBChatMessage message = textMessage(others.id, "hi");
        Task<JSONObject> task = await(FriendPushNotifier.getDefaultInstance().sendMessage(message,
                (String) message.getProperty("date_sent_client"), others.id, (String) message.getProperty("uuid"),
                message.getBody(), null, MessageType.Text.toString()));
        assertEquals("no such dialog", task.getException().getMessage());
        assertTrue(others.messages.isEmpty());
    }
}
