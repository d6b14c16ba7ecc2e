/*
 * Saves a room's messages in the "default" Realm and binds them through ChatMessageAdapter into a
 * RecyclerView tall enough that every row has a view holder. A row counts as own when its sender
 * equals ME, the user id saved with the account in setup. Own rows are checked for a view_state
 * view and no avatar, peer rows for the reverse. The action listener is a dynamic proxy whose
 * handler returns null for every call, so the tests need no real listener. Per-type layouts, call
 * and date-row text and visibility, and rows with a bad font colour or an unmatched knock tag are
 * covered.
 */
package com.tellanix.uim.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Date;

/**
 * Job 35: a room's stored messages drawn by ChatMessageAdapter, each type in its own layout, own
 * messages (sender = the account's user) on the right with a delivery icon, others' with an avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageAdapterTest {

    /**
     * Equals the user id saved with the account in clearRooms, so messages from ME are drawn as
     * own rows.
     */
    private static final long ME = 10;
    /**
     * Any sender other than ME; here it marks peer rows.
     */
    private static final long PEER = 20;

    @Before
    public void clearRooms() {
        // The Realm persists between tests, so messages and rooms are wiped before each one.
        try (Realm realm = RealmManager.getInstance("default").openRealm()) {
            realm.executeTransaction(r -> {
                r.where(Message.class).findAll().deleteAllFromRealm();
                r.where(Room.class).findAll().deleteAllFromRealm();
            });
        }
        // saveServerDomain takes an int user id, hence the cast of ME.
        RealmManager.saveServerDomain("default", "127.0.0.1", (int) ME, "me", "pw", "Me", true, true, null);
    }

    /**
     * The id joins type, sender and time. Callers pass a different time or sender for each
     * message, so ids in one room do not collide.
     */
    private static Message message(MessageType type, long sender, long time, String text) {
        Message m = new Message(type + "-" + sender + "-" + time);
        m.setType(type.toString());
        m.setSenderID(sender);
        m.setText(text);
        m.setDate(new Date(time));
        m.setDateSentClient(time);
        // Every message is marked as sent before it is stored.
        m.setSend(true);
        return m;
    }

    /**
     * Any listener method is routed to a handler returning null. That is enough for void
     * callbacks, but one returning a primitive would throw if the adapter ever called it.
     */
    private static ChatMessageAdapter.MessageActionListener noActions() {
        return (ChatMessageAdapter.MessageActionListener) Proxy.newProxyInstance(ChatMessageAdapterTest.class.getClassLoader(),
                new Class<?>[]{ChatMessageAdapter.MessageActionListener.class}, (p, m, a) -> null);
    }

    /**
     * The 100000-pixel height lets all 18 rows of the first test be laid out at once, so
     * findViewHolderForAdapterPosition finds each one.
     */
    private static RecyclerView layOut(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(App.shared(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list;
    }

    // Each message type in its own layout, own and peer rows told apart by the sender id
    @Test
    public void eachMessageTypeGetsItsOwnAndPeerLayout() {
        // Each entry is {type, a view id found only in that type's layout, the message text}.
        // Every entry produces two messages, a peer one then an own one.
        Object[][] rows = {
                // type, the view only that type's layout has, text
                {MessageType.Text, R.id.chat_bubble, "hello"},
                {MessageType.Call, R.id.view_call, "00:42"},
                {MessageType.Image, R.id.chat_content, ""},
                {MessageType.Video, R.id.view_total_time, ""},
                {MessageType.Audio, R.id.view_audio, ""},
                {MessageType.Url, R.id.txt_click, "http://127.0.0.1/"},
                {MessageType.WebViewApp, R.id.view_app, "card"},
                {MessageType.Other, R.id.view_size, "report.pdf"},
                {MessageType.Sticker, R.id.view_image, "smile"},
        };
        Room room = new Room();
        room.setId("r1");
        // A group room, so peer rows must show the sender name.
        room.setRoomType(DialogType.Group.toString());
        // Starts a minute back and goes up by one per message, keeping list order equal to
        // insertion order: even positions peer, odd positions own.
        long time = System.currentTimeMillis() - 60000;
        for (Object[] row : rows) {
            room.getMessages().add(message((MessageType) row[0], PEER, time++, (String) row[2]));
            room.getMessages().add(message((MessageType) row[0], ME, time++, (String) row[2]));
        }
        RealmManager.getInstance("default").save(room);
        ChatMessageAdapter.MessageActionListener listener = noActions();

        ChatMessageAdapter adapter = new ChatMessageAdapter("r1", listener, "default");
        RecyclerView list = layOut(adapter);

        // 9 types × 2 senders = 18 rows.
        assertEquals(rows.length * 2, adapter.getItemCount());
        for (int i = 0; i < rows.length * 2; i++) {
            // Position i belongs to table entry i / 2, so positions 4 and 5 are both Image; odd
            // positions are the own copy.
            Object[] row = rows[i / 2];
            boolean own = i % 2 == 1;
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            String what = row[0] + (own ? " own" : " peer");
            assertNotNull(what, item.findViewById((Integer) row[1]));
            if (own) {
                assertNotNull(what, item.findViewById(R.id.view_state));
                assertNull(what, item.findViewById(R.id.view_avatar));
            } else {
                assertNotNull(what, item.findViewById(R.id.view_avatar));
                assertNull(what, item.findViewById(R.id.view_state));
                // sender names show in group rooms
                assertEquals(what, View.VISIBLE, item.findViewById(R.id.view_name).getVisibility());
            }
        }
        // Position 1 is the own copy of the first entry, Text "hello".
        TextView ownText = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_text);
        assertEquals("hello", ownText.getText().toString());
    }

    // A call without a "m:ss" duration reads as cancelled; a date row after another date row is hidden
    @Test
    public void cancelledCallsAndRepeatedDateRows() {
        long time = System.currentTimeMillis() - 60000;
        Room room = new Room();
        room.setId("r2");
        // A 1:1 room, so sender names are hidden (checked at 328).
        room.setRoomType(DialogType.Private.toString());
        // GlobalDate messages with sender 0 act as date rows; the room's order is date, call,
        // date, date, text.
        room.getMessages().add(message(MessageType.GlobalDate, 0, time, null));
        // "missed" is not an m:ss duration, so the call row is expected to read title_cancel.
        room.getMessages().add(message(MessageType.Call, PEER, time + 1, "missed"));
        room.getMessages().add(message(MessageType.GlobalDate, 0, time + 2, null));
        room.getMessages().add(message(MessageType.GlobalDate, 0, time + 3, null));
        room.getMessages().add(message(MessageType.Text, ME, time + 4, "hi"));
        RealmManager.getInstance("default").save(room);
        ChatMessageAdapter.MessageActionListener listener = noActions();

        RecyclerView list = layOut(new ChatMessageAdapter("r2", listener, "default"));

        View firstDay = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, firstDay.getVisibility());
        // The first date row's message is about a minute old and is expected to show the
        // text_today label.
        assertEquals(App.shared().getString(R.string.text_today),
                ((TextView) firstDay.findViewById(R.id.view_date)).getText().toString());
        TextView call = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_text);
        assertEquals(App.shared().getString(R.string.title_cancel), call.getText().toString());
        // 1:1 rooms show no sender name
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_name).getVisibility());
        // Position 2 follows the call row and stays visible.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.getVisibility());
        // Position 3 directly follows another date row and is hidden with GONE.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView.getVisibility());
    }

    // Text colours and knock ids come from the sender: a colour the parser refuses keeps the text's
    // colour, and a knock tag past the message's ids stays plain
    @Test
    public void aBadFontColourOrAKnockTagWithoutItsIdStillDraws() {
        long time = System.currentTimeMillis() - 60000;
        Room room = new Room();
        room.setId("r3");
        room.setRoomType(DialogType.Group.toString());
        // Two WebViewApp cards, peer at position 0 and own at position 1, each with a colour
        // string the parser refuses.
        for (long sender : new long[]{PEER, ME}) {
            Message card = message(MessageType.WebViewApp, sender, time++, "card");
            card.setFontColor("#zz");
            room.getMessages().add(card);
        }
        // Two knock tags but only one knock id, so the second tag, "@b", has no id to pair with.
        Message knocks = message(MessageType.Text, PEER, time, "<knock>@a</knock> <knock>@b</knock>");
        knocks.setKnocks(new String[]{String.valueOf(ME)});
        room.getMessages().add(knocks);
        RealmManager.getInstance("default").save(room);
        ChatMessageAdapter.MessageActionListener listener = noActions();

        RecyclerView list = layOut(new ChatMessageAdapter("r3", listener, "default"));

        // The own card still draws its text even though its colour could not be parsed.
        assertEquals("card", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_text)).getText().toString());
        // The text has its tags removed and reads "@a @b", so the second space-separated word is
        // the unmatched "@b".
        assertEquals("@b", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.view_text)).getText().toString().split(" ")[1]);
    }
}
