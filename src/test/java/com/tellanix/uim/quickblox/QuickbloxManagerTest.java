/*
 * Exercises QuickbloxManager against the loopback backend and company server that the
 * ServerFixture rule starts before each test and stops after it. Most tests sign the device
 * account in through fixture.signIn, which runs initialize and login and waits until Realm holds
 * the own user. They then check RealmManager's "default" store, App settings or the backend's
 * records. A second user from otherSide chats over a QBClient context of its own in the same
 * process. ServerFixture.until and await idle the main looper in real time for up to 30 seconds,
 * so async work and Task listeners finish before each assertion.
 */
package com.tellanix.uim.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.tellanix.uim.App;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.api.models.AttachType;
import com.tellanix.uim.manager.exception.AccountException;
import com.tellanix.uim.manager.exception.UnauthorizedException;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.testing.ServerFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickbloxManagerTest {
    /**
     * Made anew for every test: before() registers the device user as fixture.me and saves its
     * "default" domain, and after() logs the manager and every peer out and wipes the stores.
     */
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    @Test
    public void signInConnectsAndStoresTheSdkParameters() {
        QuickbloxManager manager = fixture.signIn();

        // No wait is needed here, because signIn returns only after login completed and the own
        // user was stored.
        assertTrue(manager.isConnected());
        assertEquals(fixture.backend.sdk.authKey, QBSettings.getInstance().getAuthorizationKey());
        // The stored user id and the backend's app token may arrive after signIn returns, so they
        // are polled with until rather than asserted once.
        ServerFixture.until(() -> RealmManager.getQbUserId("default") == fixture.me.id);
        assertTrue(RealmManager.findServerDomain("default").getSdkParameter().contains(fixture.backend.sdk.authKey));
        assertEquals(fixture.backend.sdk.appUrl, App.shared().getAppUrl());
        assertEquals(AttachType.WebView, manager.getChatMenu().getAttach().get(0).getType());
        ServerFixture.until(() -> fixture.me.appToken != null);
    }

    @Test
    public void signInRefusesAnEmptyAccountAndAWrongPassword() {
        // The manager is driven directly instead of through signIn, whose await would turn a
        // refused login into an AssertionError.
        QuickbloxManager manager = QuickbloxManagerBase.getOrCreate("default");
        ServerFixture.await(manager.initialize());

        Task<Void> empty = manager.login("", fixture.me.password);
        Task<Void> wrong = manager.login(fixture.me.login, "wrong");
        // until waits only for completion, whereas await would throw on these expected failures,
        // so the exceptions can be inspected.
        ServerFixture.until(() -> empty.isComplete() && wrong.isComplete());
        assertTrue(empty.getException() instanceof AccountException);
        assertTrue(wrong.getException() instanceof UnauthorizedException);
        assertFalse(manager.isConnected());
    }

    @Test
    public void textReachesTheFriendAndTheFriendsReplyIsStored() {
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        // Bob's listener may add from another thread while the test thread polls, hence a
        // copy-on-write list.
        List<QBChatMessage> received = new CopyOnWriteArrayList<>();
        // Registered inside Bob's client context, so the listener hooks Bob's chat service and not
        // the device's.
        bob.run(client -> QBChatService.getInstance().getIncomingMessagesManager().addDialogMessageListener(new QBChatDialogMessageListener() {
            @Override
            public void processMessage(String dialogId, QBChatMessage message, Integer senderId) {
                received.add(message);
            }

            @Override
            public void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
            }
        }));
        QuickbloxManager manager = fixture.signIn();
        String roomId = ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.user.id), null));
        // a new room keeps what is sent after its first sync, to the second (processQBChatMessages)
        long synced = System.currentTimeMillis();
        // until serves as a sleep here, keeping the main looper running while the second passes.
        ServerFixture.until(() -> System.currentTimeMillis() >= synced + 1000);

        ServerFixture.await(manager.sendTextMessage(roomId, "hello Bob", false, Collections.emptyList()));
        ServerFixture.until(() -> !received.isEmpty());
        assertEquals("hello Bob", received.get(0).getBody());

        bob.says(roomId, "hi there");
        // Bob's reply comes in over the device's chat, and the text sent earlier must be stored in
        // the same room.
        ServerFixture.until(() -> bodies(roomId).contains("hi there"));
        assertTrue(bodies(roomId).contains("hello Bob"));
    }

    /**
     * Reads the room again from the "default" Realm on each call, so a polling caller sees
     * messages as they are stored.
     */
    private static List<String> bodies(String roomId) {
        List<String> bodies = new ArrayList<>();
        for (Message message : RealmManager.getInstance("default").getRoom(roomId).getMessages()) {
            bodies.add(message.getText());
        }
        return bodies;
    }

    // A first sync whose dialogs have no other occupant still walks them and stores each room
    @Test
    public void aFirstSyncOfAGroupLeftToMeStoresIt() {
        // Bob creates a group holding both users and then removes himself, leaving the device
        // account as its only occupant before it signs in.
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.GROUP);
        dialog.setName("Just me");
        dialog.setOccupantsIds(new ArrayList<>(Arrays.asList(bob.user.id, fixture.me.id)));
        QBChatDialog created = bob.call(QBRestChatService.createChatDialog(dialog));
        bob.call(QBRestChatService.updateGroupChatDialog(created, new QBDialogRequestBuilder().removeUsers(bob.user.id)));
        QuickbloxManager manager = fixture.signIn();

        ServerFixture.await(manager.setOnline2(true));
        // The room is polled rather than read once, since the task's completion alone does not
        // show the room was written.
        ServerFixture.until(() -> RealmManager.getInstance("default").getRoom(created.getDialogId()) != null);
    }

    @Test
    public void groupIsCreatedAndAMemberInvited() {
        // These users are created straight on the backend without signing in, because only their
        // ids are needed.
        int bob = fixture.backend.createUser("bob", "pw", "Bob").id;
        int carol = fixture.backend.createUser("carol", "pw", "Carol").id;
        int dave = fixture.backend.createUser("dave", "pw", "Dave").id;
        QuickbloxManager manager = fixture.signIn();

        String roomId = ServerFixture.await(manager.createGroupDialog(Arrays.asList(bob, carol), "Team"));
        ServerFixture.await(manager.addOccupants(roomId, Collections.singletonList((long) dave), true));

        // Name and type are read once after the awaited tasks, while occupants and backend actions
        // are polled below.
        Room room = RealmManager.getInstance("default").getRoom(roomId);
        assertEquals("Team", room.getName());
        assertEquals(DialogType.Group, DialogType.fromString(room.getRoomType()));
        // The expected set holds the device's own id as well as the three added users.
        ServerFixture.until(() -> RealmManager.getInstance("default").getRoomOccupantIds(roomId, true)
                .equals(new HashSet<>(Arrays.asList(fixture.me.id, bob, carol, dave))));
        // Dave, added after the group was made, must get exactly one backend action, and it must
        // name the room's id.
        ServerFixture.until(() -> fixture.backend.actionsFor(String.valueOf(dave)).size() == 1);
        assertTrue(fixture.backend.actionsFor(String.valueOf(dave)).get(0).content.contains(roomId));
    }
}
