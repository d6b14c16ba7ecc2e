/*
 * Robolectric tests of RealmManager's storage rules: each sets up rows through openRealm
 * transactions or the manager's own writers, then checks its lookups. Most tests take an instance
 * by their own name through getInstance(name); the message test instead clears the default
 * instance first. The account tests use static methods: a move out of old preferences at start,
 * login and authorization flags, and selection. The rest cover room lookups by occupants, links
 * between messages and rooms, saves from stale objects, date-based sync selection, occupant
 * removal and hiding. Where a write is asynchronous, the test idles the main Looper or polls with
 * ServerFixture.until before it checks.
 */
package com.tellanix.uim.manager.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellanix.uim.App;
import com.tellanix.uim.TestApp;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;

import io.realm.Realm;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {

    /** An install upgraded from a version that kept the account in preferences. */
    public static class UpgradedApp extends TestApp {
        @Override
        public void onCreate() {
            // The old-style keys are written before super.onCreate, because the move into the
            // "default" account happens inside App.onCreate; written after it, they would not be
            // moved.
            AppPreferences old = new AppPreferences(this);
            old.put("KEY_ACCOUNT", "alice");
            old.put("KEY_PASSWORD", "secret");
            super.onCreate();
        }
    }

    // Job 85: App.onCreate moves the old account preferences into the "default" account row
    @Test
    @Config(application = UpgradedApp.class)
    public void oldAccountPreferencesMoveIntoDefaultAccountAtStart() {
        // The account and password written under the old keys must now sit on the "default"
        // ServerDomain row, and the per-instance lookup must agree with it.
        ServerDomain domain = RealmManager.findServerDomain("default");
        assertEquals("alice", domain.getAccount());
        assertEquals("secret", domain.getPassword());
        assertEquals("alice", RealmManager.getInstance("default").getDomainAccount("default"));
        // Reading KEY_ACCOUNT with an empty default gives empty, so the old value no longer
        // lingers in preferences after the move.
        assertEquals("", new AppPreferences(App.shared()).getString("KEY_ACCOUNT", ""));
    }

    // Jobs 2, 3: the stored account is active until logged out; a 401 marks it unauthorized
    @Test
    public void accountStateFollowsLoginAndAuthorization() {
        // The third argument, 42, is the numeric id that getDomainId maps back to "acct".
        RealmManager.saveServerDomain("acct", "127.0.0.1", 42, "bob", "pw", "Bob", true, false, null);
        assertTrue(RealmManager.shared().isActivated("acct"));
        assertEquals("acct", RealmManager.getDomainId(42));

        // Logging out and then marking the account unauthorized must leave isActivated false and
        // clear the verification flag; neither call is checked alone.
        RealmManager.shared().setLoggedIn("acct", false);
        RealmManager.setUnauthorized("acct", true);

        assertFalse(RealmManager.shared().isActivated("acct"));
        assertFalse(RealmManager.findServerDomain("acct").isVerification());
        // An id with no stored row reports not activated.
        assertFalse(RealmManager.shared().isActivated("never-stored"));
    }

    // ConnectWork: selecting one account unselects the others
    @Test
    public void selectingOneDomainUnselectsTheOthers() {
        // "one" is saved with its eighth argument true and "two" with it false; after
        // selectDomain("two", true), only "two" may stay selected.
        RealmManager.saveServerDomain("one", "127.0.0.1", 1, "a", "pw", "A", true, true, null);
        RealmManager.saveServerDomain("two", "127.0.0.1", 2, "b", "pw", "B", true, false, null);

        RealmManager.selectDomain("two", true);

        assertFalse(RealmManager.findServerDomain("one").isSelected());
        assertTrue(RealmManager.findServerDomain("two").isSelected());
    }

    // Job 33: a room is reused only when its occupants are exactly the chosen ones
    @Test
    public void roomLookupMatchesExactOccupants() {
        // User 1 is stored as Me, users 2 and 3 as contacts; room "p" is private with 1 and 2, and
        // room "g" is a group holding every stored user, so 1, 2 and 3.
        RealmManager manager = RealmManager.getInstance("rooms");
        manager.updateUsers(new Integer[]{1}, FriendStatus.Me);
        manager.updateUsers(new Integer[]{2, 3}, FriendStatus.Contact);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> {
                Room privateRoom = r.createObject(Room.class, "p");
                privateRoom.setRoomType(DialogType.Private.toString());
                privateRoom.addOccupant(r.where(User.class).equalTo("id", 1).findFirst());
                privateRoom.addOccupant(r.where(User.class).equalTo("id", 2).findFirst());
                Room group = r.createObject(Room.class, "g");
                group.setRoomType(DialogType.Group.toString());
                for (User user : r.where(User.class).findAll()) {
                    group.addOccupant(user);
                }
            });
        }

        // The lookup set leaves out the Me user: {2} finds "p" (occupants 1 and 2), the same query
        // with the third argument true must find nothing, and {2, 3} finds no private room because
        // "g" is a group.
        assertEquals("p", manager.findRoom(new HashSet<>(Arrays.asList(2)), DialogType.Private, false).getId());
        assertNull(manager.findRoom(new HashSet<>(Arrays.asList(2)), DialogType.Private, true));
        assertNull(manager.findRoom(new HashSet<>(Arrays.asList(2, 3)), DialogType.Private, false));
        // findExactRoom takes the full set including Me, {1, 2, 3}; getRoomOccupantIds returns
        // "g"'s occupants without Me, {2, 3}, and null for an unknown room id.
        assertEquals("g", manager.findExactRoom(new HashSet<>(Arrays.asList(1, 2, 3)), DialogType.Group).getId());
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), manager.getRoomOccupantIds("g", false));
        assertNull(manager.getRoomOccupantIds("missing", false));
    }

    // A message finds its room through the "messages.externalID" link, a room its messages through
    // the "room.id" backlink; an empty id list matches nothing
    @Test
    public void messageLookupsFollowLinksBothWays() {
        // Uses the default instance, so it is cleared before the rows are made.
        RealmManager manager = RealmManager.getInstance();
        manager.clear();
        manager.updateUsers(new Integer[]{1}, FriendStatus.Me);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> {
                Room room = r.createObject(Room.class, "linked");
                // Room "linked" gets two messages: m1 from sender 1 (the Me user) with external id
                // x1, and m2 from sender 2 with x2.
                for (int sender = 1; sender <= 2; sender++) {
                    Message message = r.createObject(Message.class, "m" + sender);
                    message.setExternalID("x" + sender);
                    message.setSenderID(sender);
                    room.getMessages().add(message);
                }
            });
        }

        // getRoomsByIds takes message external ids, not room ids; x2 leads back to the room that
        // holds it.
        List<Room> rooms = manager.getRoomsByIds(new String[]{"x2"});
        assertEquals(1, rooms.size());
        assertEquals("linked", rooms.get(0).getId());
        assertTrue(manager.hasMessages(new String[]{"x1"}));
        // An empty id array gives an empty list, false and zero rather than matching every row.
        assertTrue(manager.getRoomsByIds(new String[0]).isEmpty());
        assertFalse(manager.hasMessages(new String[0]));
        assertEquals(0, manager.countUnread(new String[0]));

        // Only x2 comes back, so a message whose sender is the Me user is left out; a room id with
        // no stored room gives an empty list.
        List<Message> unread = RealmManager.getLatestMessages("linked");
        assertEquals(1, unread.size());
        assertEquals("x2", unread.get(0).getExternalID());
        assertTrue(RealmManager.getLatestMessages("other").isEmpty());
    }

    // Jobs 21, 55: a room saved from a copy read before its member became a contact keeps him a contact
    @Test
    public void aRoomSavedFromAnOlderCopyKeepsItsMembersChange() {
        RealmManager manager = RealmManager.getInstance("stale");
        manager.updateUsers(new Integer[]{2}, FriendStatus.Member);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> r.createObject(Room.class, "r").addOccupant(r.where(User.class).equalTo("id", 2).findFirst()));
        }
        // Room "r" is read while user 2 is still a Member; his status changes before this object
        // is saved back.
        Room copy = manager.getRoom("r");

        manager.updateUsers(new Integer[]{2}, FriendStatus.Contact);
        manager.save(copy);

        // Saving the room must not write the older Member status over the user's current Contact
        // status.
        assertEquals(FriendStatus.Contact.toCode(), manager.getUser(2).getType());
    }

    // Jobs 1, 21: a user saved from a copy read before he became a contact stays a contact; the copy's name is written
    @Test
    public void aUserSavedFromAnOlderCopyStaysAContact() {
        RealmManager manager = RealmManager.getInstance("lower");
        manager.updateUsers(new Integer[]{2}, FriendStatus.Member);
        // Read while user 2 is a Member; the name set below is the only change meant to be saved
        // from it.
        User copy = manager.getUser(2);

        manager.updateUsers(new Integer[]{2}, FriendStatus.Contact);
        copy.setName("bob");
        manager.save(copy);

        // The newer status wins while the copy's name is still written, so the save does not
        // replace the whole row with the copy.
        assertEquals(FriendStatus.Contact.toCode(), manager.getUser(2).getType());
        assertEquals("bob", manager.getUser(2).getName());
    }

    // Job 89: the periodic sync fetches the rooms whose server date differs from the stored one, of several
    @Test
    public void roomsUpdatedSinceAreThoseWhoseDateChanged() {
        RealmManager manager = RealmManager.getInstance("dates");
        // Both rooms are stored with a date of 1000 ms.
        Date seen = new Date(1000);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> {
                r.createObject(Room.class, "same").setDate(seen);
                r.createObject(Room.class, "changed").setDate(seen);
            });
        }
        Map<String, Date> server = new HashMap<>();
        server.put("same", seen);
        server.put("changed", new Date(2000));

        // "same" has a server date of 1000, equal to the stored one, and is skipped; "changed" has
        // 2000 against 1000 and is returned, giving one room.
        Collection<Room> rooms = manager.findRoomsUpdatedSince(server);
        assertEquals(1, rooms.size());
        assertEquals("changed", rooms.iterator().next().getId());
    }

    // Jobs 50, 52: a member's leave for a room this device never stored is skipped; the next one still lands
    @Test
    public void aLeaveForAnUnstoredRoomLeavesTheNextOneWorking() {
        RealmManager manager = RealmManager.getInstance("leave");
        manager.updateUsers(new Integer[]{2}, FriendStatus.Member);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> r.createObject(Room.class, "r").addOccupant(r.where(User.class).equalTo("id", 2).findFirst()));
        }

        // Removing from a room id with no stored row must neither fail nor stop the following
        // removal from taking effect.
        manager.removeOccupant("unstored", 2);
        manager.removeOccupant("r", 2);
        // The removal lands asynchronously, so the check polls until room "r" has no occupants.
        ServerFixture.until(() -> manager.getRoom("r").getOccupants().isEmpty());
    }

    // A hidden chat comes back when reopened; the restore is an asynchronous transaction
    @Test
    public void hiddenRoomsComeBackOnUpdate() {
        RealmManager manager = RealmManager.getInstance("hide");
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> r.createObject(Room.class, "r"));
        }

        manager.hideRooms(new String[]{"r"});
        // Hiding sets the room's delete flag at once, without idling the Looper.
        assertTrue(manager.getRoom("r").isDelete());

        manager.updateRooms(Arrays.asList("r"));
        // The restore runs as an asynchronous transaction, so the main Looper is idled before the
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getRoom("r").isDelete());
    }
}
