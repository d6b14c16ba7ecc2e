/*
 * Tests friend requests and blocking through QuickbloxManager against a server fixture. In the
 * friend tests Bob's client gets a roster in mutual mode whose listener records each requester's
 * id. The tests then poll the local Realm user type and check Bob's roster entry for me on the
 * server. The blocking test uses a plain backend account with no client. It checks both the
 * manager's blocked ids and the server's privacy list.
 */
package com.tellanix.uim.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBPrivacyListItem;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand_in.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    /**
     * Bob's roster listener appends the ids of users who ask him to subscribe while polling reads
     * them, hence a copy-on-write list.
     */
    private final List<Integer> requests = new CopyOnWriteArrayList<>();

    /** The other side's roster, recording the friend requests it gets. */
    private ServerFixture.Peer bobWithRoster() {
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, requests::add));
        return bob;
    }

    private static boolean isType(int userId, FriendStatus status) {
        User user = RealmManager.getInstance("default").getUser(userId);
        // Returns false both for an unknown user and for a different status, so polls keep waiting
        // until the user is stored with that type.
        return user != null && user.getType() == status.toCode();
    }

    private RosterPacket.ItemType bobSeesMe(ServerFixture.Peer bob) {
        return QuickbloxBackend.get().rosterEntry(bob.user.id, fixture.me.id).getType();
    }

    @Test
    public void friendRequestAcceptedByTheOtherSideMakesBothContacts() throws Exception {
        ServerFixture.Peer bob = bobWithRoster();
        QuickbloxManager manager = fixture.signIn();

        ServerFixture.await(manager.addContact(bob.user.id));
        ServerFixture.until(() -> requests.contains(fixture.me.id) && isType(bob.user.id, FriendStatus.Pending)
                && !fixture.backend.pushesFor(bob.user.id).isEmpty());
        List<Backend.Push> pushes = fixture.backend.pushesFor(bob.user.id);
        assertEquals("invitation_as_friend", pushes.get(0).payload.getJSONObject("text_object").getString("loc-key"));

        bob.run(client -> QBChatService.getInstance().currentRoster().confirmSubscription(fixture.me.id));
        ServerFixture.until(() -> isType(bob.user.id, FriendStatus.Contact));
        // both means each side is subscribed to the other.
        assertEquals(RosterPacket.ItemType.both, bobSeesMe(bob));
    }

    @Test
    public void friendRequestFromTheOtherSideIsAcceptedAutomatically() {
        ServerFixture.Peer bob = bobWithRoster();
        fixture.signIn();

        // No call is made on the manager here; the app's handling of the incoming request alone
        // makes Bob a contact.
        bob.run(client -> QBChatService.getInstance().currentRoster().subscribe(fixture.me.id));
        ServerFixture.until(() -> isType(bob.user.id, FriendStatus.Contact));
        assertEquals(RosterPacket.ItemType.both, bobSeesMe(bob));
    }

    @Test
    public void blockingPutsTheUserOnThePrivacyListAndUnblockingTakesItOff() {
        int bob = fixture.backend.createUser("bob", "pw", "Bob").id;
        QuickbloxManager manager = fixture.signIn();

        // blockUser yields nothing to await, so the test polls the manager's blocked ids instead.
        manager.blockUser(bob, null);
        ServerFixture.until(() -> manager.getBlockedUserIds().getValue() != null && manager.getBlockedUserIds().getValue().contains(bob));
        assertTrue(QuickbloxBackend.get().blocked(bob, fixture.me.id));

        manager.unblockUser(bob, null);
        ServerFixture.until(() -> manager.getBlockedUserIds().getValue().isEmpty());
        assertFalse(QuickbloxBackend.get().blocked(bob, fixture.me.id));
        // After unblocking, every item left on my public privacy list must allow.
        for (QBPrivacyListItem item : QuickbloxBackend.get().privacyList(fixture.me.id, "public").getItems()) {
            assertTrue(item.isAllow());
        }
    }
}
