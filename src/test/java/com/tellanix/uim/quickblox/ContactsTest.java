package com.tellanix.uim.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.model.QBChatMessage;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand_in.server.Backend;

/** Changes to a contact made through QuickbloxManager, as the contact details screen calls them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    private static User user(int id) {
        return RealmManager.getInstance("default").getUser(id);
    }

    /** Bob asks me to be friends and auto-accept makes us contacts. */
    private ServerFixture.Peer friendBob() {
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        bob.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        ServerFixture.until(() -> user(bob.user.id) != null && user(bob.user.id).getType() == FriendStatus.Contact.toCode());
        return bob;
    }

    // Job 25: a note on a contact goes to my "note" data on the company server and to the local user
    @Test
    public void noteOnAContactIsStoredOnTheServerAndLocally() throws Exception {
        QuickbloxManager manager = fixture.signIn();
        int bob = friendBob().user.id;

        ServerFixture.await(manager.setContactNote(bob, "met at work"));
        assertEquals("met at work", fixture.backend.user(fixture.me.id).data.get("note").getString(String.valueOf(bob)));
        ServerFixture.until(() -> "met at work".equals(user(bob).getNote()));
    }

    // Job 26: deleting a friend removes him from my roster, marks him deleted and queues a
    // DeleteContact action carrying my id for him
    @Test
    public void deletingAFriendTakesHimOffTheRosterAndTellsHim() throws Exception {
        QuickbloxManager manager = fixture.signIn();
        int bob = friendBob().user.id;

        ServerFixture.await(manager.removeContact(bob, true, null));
        ServerFixture.until(() -> user(bob) == null);
        assertNull(QuickbloxBackend.get().rosterEntry(fixture.me.id, bob));
        List<Backend.Action> actions = fixture.backend.actionsFor(String.valueOf(bob));
        assertEquals(1, actions.size());
        JSONObject action = new JSONObject(actions.get(0).content);
        assertEquals(String.valueOf(fixture.me.id), action.getString("ids"));
    }

    // Job 26, the friend's side: his DeleteContact action and notice make my app drop him and
    // delete the handled action on the server (syncActions)
    @Test
    public void friendsDeleteContactActionRemovesHimHere() throws Exception {
        QuickbloxManager manager = fixture.signIn();
        ServerFixture.Peer bob = friendBob();
        // what the friend's app queues for me (as the test above shows it), then its chat notice
        String content = new JSONObject().put("type", "delete_contact").put("ids", String.valueOf(bob.user.id)).toString();
        fixture.backend.queueAction(String.valueOf(fixture.me.id), content);
        QBChatMessage notice = new QBChatMessage();
        notice.setRecipientId(fixture.me.id);
        notice.setProperty("notification_type", "9");
        bob.run(client -> QBChatService.getInstance().getSystemMessagesManager().sendSystemMessage(notice, null));

        ServerFixture.until(() -> user(bob.user.id) == null && fixture.backend.actionsFor(String.valueOf(fixture.me.id)).isEmpty());
        assertNull(QuickbloxBackend.get().rosterEntry(fixture.me.id, bob.user.id));
    }
}
