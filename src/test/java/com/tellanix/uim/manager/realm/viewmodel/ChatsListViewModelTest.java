package com.tellanix.uim.manager.realm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellanix.uim.App;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;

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
        ChatsListViewModel model = new ChatsListViewModel(new ViewModelApprise<Collection<ChatListItem>>() {
            public void changed(int index, int fromId, int toId) { }
            public void inserted(int index, int fromId, int toId) { }
            public void moved(int fromPosition, int toPosition, int parentId) { }
            public void newDatas(int sourceId, Collection<ChatListItem> datas) { seen.add(datas); }
            public void removed(int index, int fromId, int toId) { }
        });

        model.prepare();

        assertEquals(List.of("newest 4", "newer 2"), rows(seen.get(seen.size() - 1)));
        assertEquals(6, RealmManager.getUnreadMessageCount());

        RealmManager.getInstance().hideRooms(new String[]{"newer"});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("newest 4"), rows(seen.get(seen.size() - 1)));
        assertEquals(4, RealmManager.getUnreadMessageCount());
    }

    private static List<String> rows(Collection<ChatListItem> items) {
        List<String> rows = new ArrayList<>();
        for (ChatListItem item : items) {
            rows.add(item.getRoom().getId() + " " + item.getRoom().getUnreadMessages());
        }
        return rows;
    }
}
