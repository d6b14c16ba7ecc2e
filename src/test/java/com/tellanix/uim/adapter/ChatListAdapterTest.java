/*
 * Builds the chat list the way the fragment wires it: rooms saved in the "default" Realm are read
 * by a ChatsListViewModel bound to a ChatListAdapter. The adapter's listener asks that same model
 * for each room's last message. The RecyclerView is then laid out at a fixed size so that its row
 * views exist and can be read. Before each test every message and room is deleted and an account
 * is saved with user id 10, the occupant named "Me". A later save reaches the list only after the
 * main looper is drained and the list is laid out again.
 */
package com.tellanix.uim.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.ChatListItem;
import com.tellanix.uim.manager.realm.viewmodel.ChatsListViewModel;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Job 30 (and the muted icon of job 49): the chat list as BaseChatFragment wires it, rooms from
 * Realm through ChatsListViewModel into ChatListAdapter, the last message from the view model.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListAdapterTest {

    /**
     * Row indices the adapter reports through newItemAt; the second test clears it before its
     * later save, so only that save's report is checked.
     */
    private final List<Integer> newRows = new ArrayList<>();
    /**
     * A field because the listener's lastMessage callback reads it; chatList assigns it after
     * building the listener but before any row is bound.
     */
    private ChatsListViewModel model;

    @Before
    public void clearRooms() {
        // The Realm persists between tests, so both messages and rooms are wiped in one
        // transaction and each test sees only the rooms it saves itself.
        try (Realm realm = RealmManager.getInstance("default").openRealm()) {
            realm.executeTransaction(r -> {
                r.where(Message.class).findAll().deleteAllFromRealm();
                r.where(Room.class).findAll().deleteAllFromRealm();
            });
        }
        // The account's user id 10 matches the occupant "Me" that the tests add. That is why a 1:1
        // row takes the other occupant's name and a knock carrying id "10" marks the row.
        RealmManager.saveServerDomain("default", "127.0.0.1", 10, "me", "pw", "Me", true, true, null);
    }

    private static User user(long id, String name) {
        User u = new User();
        u.setId(id);
        u.setName(name);
        return u;
    }

    /**
     * Every message built here has sender 20, and its client send time mirrors its date, so the
     * order by either field is the same.
     */
    private static Message message(String id, MessageType type, Date date, String text) {
        Message m = new Message(id);
        m.setType(type.toString());
        m.setSenderID(20);
        m.setText(text);
        m.setDate(date);
        m.setDateSentClient(date.getTime());
        return m;
    }

    /**
     * Counts back from now, so yearsAgo(1) lands in an earlier calendar year and the row shows the
     * full yyyy/MM/dd date checked below.
     */
    private static Date yearsAgo(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        return c.getTime();
    }

    private RecyclerView chatList() {
        ChatListAdapter adapter = new ChatListAdapter(120f);
        adapter.setListener(new ChatListAdapter.ChatListListener() {
            public void selectedItem(ChatListItem item) { }
            public void delete(int index, Room room) { }
            // The adapter gets its last-message text from this callback, which goes through the
            // model. That works because model is set before layOut binds any row.
            public Message lastMessage(String roomId) { return model.fetchLastMessage(roomId); }
            public void newItemAt(int index) { newRows.add(index); }
        });
        model = new ChatsListViewModel(adapter);
        // The rows must be loaded by prepare here: the tests read them right after layOut without
        // draining the looper.
        model.prepare();
        // The AppTheme wrapper lets theme attributes in the row layouts resolve when they are
        // inflated.
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(App.shared(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        layOut(list);
        return list;
    }

    /**
     * Without an exact measure and layout, RecyclerView creates no view holders and
     * findViewHolderForAdapterPosition returns null. A height of 5000 leaves room for every row
     * these tests add.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /**
     * Throws a NullPointerException if the position has no laid-out holder, so it must be called
     * after layOut.
     */
    private static TextView text(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    // A muted group with 1500 unread: badge capped at 999, muted icon, member count, the latest
    // message's text without knock tags, its date from an earlier year, the knock marker for me
    @Test
    public void groupRowShowsCappedUnreadMuteAndLatestMessage() {
        Room room = new Room();
        room.setId("team");
        room.setName("Team");
        // With notifications switched off, the row's muted icon (view_dialog_notification) is
        // expected to be visible.
        room.setAllowNotification(false);
        // 1500 is above the badge cap, so the badge reads "999".
        room.setUnreadMessages(1500);
        // Three occupants, own user included, give the group size " (3)".
        room.getOccupants().add(user(10, "Me"));
        room.getOccupants().add(user(20, "Bob"));
        room.getOccupants().add(user(30, "Ann"));
        Date latest = yearsAgo(1);
        // An older image message with no text; the newer text message added next is the one the
        // row must show.
        room.getMessages().add(message("old", MessageType.Image, yearsAgo(2), null));
        Message knock = message("new", MessageType.Text, latest, "hi <knock>@Me</knock>");
        // The knock id "10" equals the account's user id, which is what makes txt_knocked visible.
        knock.getKnocks().add("10");
        room.getMessages().add(knock);
        RealmManager.getInstance("default").save(room);

        RecyclerView list = chatList();

        assertEquals("Team", text(list, 0, R.id.text_dialog_name).getText().toString());
        assertEquals(" (3)", text(list, 0, R.id.text_group_size).getText().toString());
        assertEquals("999", text(list, 0, R.id.text_dialog_unread_count).getText().toString());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.view_dialog_notification).getVisibility());
        // The knock tags are stripped and their content kept: "hi <knock>@Me</knock>" is shown as
        // "hi @Me".
        assertEquals("hi @Me", text(list, 0, R.id.text_dialog_last_message).getText().toString());
        assertEquals(android.text.format.DateFormat.format("yyyy/MM/dd", latest).toString(),
                text(list, 0, R.id.text_last_message_time).getText().toString());
        assertEquals(View.VISIBLE, text(list, 0, R.id.txt_knocked).getVisibility());
    }

    // A 1:1 room takes the other person's name, shows no badge, size or muted icon; a room stored
    // later comes in at the top and the fragment hears of the new row
    @Test
    public void privateRowAndANewRoomOnTop() {
        // No name is set, so the row has to take "Bob", the occupant who is not user 10.
        Room room = new Room();
        room.setId("bob");
        room.getOccupants().add(user(10, "Me"));
        room.getOccupants().add(user(20, "Bob"));
        // Dated a minute back, so "Fresh", saved afterwards, is expected above it.
        room.setDate(new Date(System.currentTimeMillis() - 60000));
        RealmManager.getInstance("default").save(room);
        RecyclerView list = chatList();

        assertEquals("Bob", text(list, 0, R.id.text_dialog_name).getText().toString());
        // With no unread messages the badge is INVISIBLE, which keeps its space, while the size
        // and muted icon are GONE.
        assertEquals(View.INVISIBLE, text(list, 0, R.id.text_dialog_unread_count).getVisibility());
        assertEquals(View.GONE, text(list, 0, R.id.text_group_size).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.view_dialog_notification).getVisibility());

        // The report for the first room's row is dropped here, so the assertion at 168 sees only
        // the insert of "Fresh".
        newRows.clear();
        Room fresh = new Room();
        fresh.setId("fresh");
        fresh.setName("Fresh");
        fresh.getOccupants().add(user(10, "Me"));
        fresh.getOccupants().add(user(20, "Bob"));
        fresh.getOccupants().add(user(30, "Ann"));
        RealmManager.getInstance("default").save(fresh);
        // Delivers the Realm change notification to the view model; layOut then creates holders
        // for the new row.
        ShadowLooper.idleMainLooper();
        layOut(list);

        // Exactly one insert is reported, at index 0, matching "Fresh" moving into the top row.
        assertEquals(List.of(0), newRows);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Fresh", text(list, 0, R.id.text_dialog_name).getText().toString());
        assertEquals("Bob", text(list, 1, R.id.text_dialog_name).getText().toString());
    }
}
