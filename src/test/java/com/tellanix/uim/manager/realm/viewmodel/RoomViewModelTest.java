/*
 * Robolectric test of RoomViewModel following one stored room. A private room r1, created by user
 * 1 (Me), is stored with contact 2, and the model is built for it. The room is then renamed, its
 * talking forbidden and its delete flag set, one transaction at a time. The listener records each
 * callback as a string, and the test checks their order and the model's derived flags.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomViewModelTest {

    // Job 35: the open room follows renames, "forbid talking" and its deletion; a 1:1 room with a
    // contact is not a group and lets its creator act as owner
    @Test
    public void followsTheRoomAndReportsChanges() {
        RealmManager manager = RealmManager.getInstance("room-vm");
        manager.updateUsers(new Integer[]{1}, FriendStatus.Me);
        manager.updateUsers(new Integer[]{2}, FriendStatus.Contact);
        // The Realm is held open outside try-with-resources because the test writes through it
        // again after the model exists; it is closed at the end.
        Realm realm = manager.openRealm();
        realm.executeTransaction(r -> {
            Room room = r.createObject(Room.class, "r1");
            room.setRoomType(DialogType.Private.toString());
            // The creator is user 1, the Me user, which isOwner checks below.
            room.setCreater(1);
            room.addOccupant(r.where(User.class).equalTo("id", 1).findFirst());
            room.addOccupant(r.where(User.class).equalTo("id", 2).findFirst());
        });
        List<String> events = new ArrayList<>();
        RoomViewModel model = new RoomViewModel("room-vm", "r1", new RoomViewModelListener() {
            public void deletedRoom() { events.add("deleted"); }
            public void changedForbidsTalking() { events.add("forbids"); }
            public void onRoomData(Room room) { events.add("data " + room.getName()); }
        });

        // Two occupants, one of them a contact, make a non-group room whose peer is a friend.
        assertFalse(model.isGroup());
        assertTrue(model.isPeerFriend());
        assertTrue(model.isOwner());

        realm.executeTransaction(r -> r.where(Room.class).equalTo("id", "r1").findFirst().setName("chat"));
        // Idling after each write delivers each change by itself, so the three callbacks arrive in
        // write order.
        shadowOf(Looper.getMainLooper()).idle();
        realm.executeTransaction(r -> r.where(Room.class).equalTo("id", "r1").findFirst().setForbidsTalking(true));
        shadowOf(Looper.getMainLooper()).idle();
        realm.executeTransaction(r -> r.where(Room.class).equalTo("id", "r1").findFirst().setDelete(true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("chat", model.getRoomName());
        // The rename must report onRoomData with the new name, the forbid flag
        // changedForbidsTalking, and the delete flag deletedRoom, each once.
        assertEquals(List.of("data chat", "forbids", "deleted"), events);
        realm.close();
    }
}
