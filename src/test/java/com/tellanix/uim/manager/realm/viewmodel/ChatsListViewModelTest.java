/*
 * Robolectric tests that check ChatsListViewModel publishes the stored rooms to its
 * ViewModelApprise listener and keeps them current. Rows are written straight into the "default"
 * Realm, and prepare() starts the model. Every list the model pushes through newDatas is collected
 * so the last one can be compared, and change callbacks are collected separately. After each later
 * write the main Looper is idled, so the model's updates arrive before the asserts.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellanix.uim.App;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatsListViewModelTest {

    // Job 30: rooms older than the destruct time are hidden; the rest list newest first with their
    // unread counts, and the list follows later changes
    @Test
    public void listsRoomsWithUnreadCountsAfterTheDestructTime() {
        RealmManager.getInstance().clear();
        // The destruct time is 1000 ms: "old" at 500 falls below it and is dropped, while "newer"
        // at 3000 and "newest" at 5000 stay, newest first.
        App.shared().setDestructedTime(1000L);
        try (Realm realm = RealmManager.getInstance("default").openRealm()) {
            realm.executeTransaction(r -> {
                Room old = r.createObject(Room.class, "old");
                old.setDate(new Date(500L));
                Room newer = r.createObject(Room.class, "newer");
                newer.setDate(new Date(3000L));
                newer.setUnreadMessages(2);
                Room newest = r.createObject(Room.class, "newest");
                newest.setDate(new Date(5000L));
                newest.setUnreadMessages(4);
            });
        }
        List<Collection<ChatListItem>> seen = new ArrayList<>();
        // prepare() must push at least one list before returning, since seen is read right after
        // it without idling the Looper.
        new ChatsListViewModel(apprise(seen, new ArrayList<>())).prepare();

        assertEquals(List.of("newest 4", "newer 2"), rows(seen.get(seen.size() - 1)));
        // The unread total is 4 + 2 = 6, "old" having no unread count set.
        assertEquals(6, RealmManager.getUnreadMessageCount());

        // Hiding "newer" must drop it from the next pushed list and from the total, leaving 4.
        RealmManager.getInstance().hideRooms(new String[]{"newer"});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("newest 4"), rows(seen.get(seen.size() - 1)));
        assertEquals(4, RealmManager.getUnreadMessageCount());
    }

    // Job 55: a listed room that gains its third member is reported changed, so its row is drawn again as a group
    @Test
    public void aListedRoomThatGainsAMemberIsReportedChanged() {
        RealmManager manager = RealmManager.getInstance("default");
        manager.clear();
        // Users 1, 2 and 3 are stored as members; room "g" starts with two of them, so it is
        // listed before the third joins.
        manager.updateUsers(new Integer[]{1, 2, 3}, FriendStatus.Member);
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> {
                Room room = r.createObject(Room.class, "g");
                room.setDate(new Date(5000L));
                room.addOccupant(r.where(User.class).equalTo("id", 1).findFirst());
                room.addOccupant(r.where(User.class).equalTo("id", 2).findFirst());
            });
        }
        List<Integer> changed = new ArrayList<>();
        new ChatsListViewModel(apprise(new ArrayList<>(), changed)).prepare();

        // User 3 is added in a separate transaction after prepare(), so the model sees it as a
        // change to a row already listed.
        try (Realm realm = manager.openRealm()) {
            realm.executeTransaction(r -> r.where(Room.class).equalTo("id", "g").findFirst()
                    .addOccupant(r.where(User.class).equalTo("id", 3).findFirst()));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one change report, with fromId 0, is expected for the only row.
        assertEquals(List.of(0), changed);
    }

    /**
     * Builds a listener that records each pushed list in seen and each change's fromId in changed;
     * inserts, moves and removals are ignored.
     */
    private static ViewModelApprise<Collection<ChatListItem>> apprise(List<Collection<ChatListItem>> seen, List<Integer> changed) {
        return new ViewModelApprise<Collection<ChatListItem>>() {
            public void changed(int index, int fromId, int toId) { changed.add(fromId); }
            public void inserted(int index, int fromId, int toId) { }
            public void moved(int fromPosition, int toPosition, int parentId) { }
            public void newDatas(int sourceId, Collection<ChatListItem> datas) { seen.add(datas); }
            public void removed(int index, int fromId, int toId) { }
        };
    }

    /**
     * Renders each item as "roomId unreadCount", so whole lists can be compared in order.
     */
    private static List<String> rows(Collection<ChatListItem> items) {
        List<String> rows = new ArrayList<>();
        for (ChatListItem item : items) {
            rows.add(item.getRoom().getId() + " " + item.getRoom().getUnreadMessages());
        }
        return rows;
    }
}
