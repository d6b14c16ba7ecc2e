/*
 * Tests chat actions of QuickbloxManager against a server fixture. The signed-in user and a second
 * account, Bob, share one room that is created in setup. Each test drives the manager, then polls
 * with ServerFixture.until until the expected state appears, and only then asserts. That state can
 * be in the local Realm store, in the server history as Bob reads it, or in the system messages
 * Bob's listener collected. Setup adds Bob's listener before the room exists, and does not return
 * until a full second has passed since the room was created.
 */
package com.tellanix.uim.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.tellanix.uim.App;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.testing.ServerFixture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Actions on a chat and its messages (jobs 31, 46, 48, 49, 50, 52), with Bob on the other side of a 1:1 room. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    /**
     * Bob's system message listener writes this list while polling loops read it, so a
     * copy-on-write list lets bobsNotices iterate it even if a message arrives meanwhile.
     */
    private final List<QBChatMessage> bobsSystemMessages = new CopyOnWriteArrayList<>();
    private ServerFixture.Peer bob;
    private QuickbloxManager manager;
    /**
     * The dialog id that createGroupDialog returns in setup; every helper and every test except
     * the group photo test addresses this room.
     */
    private String roomId;

    @Before
    public void chatWithBob() {
        bob = fixture.otherSide("Bob");
        // The listener is registered before signIn and room creation, so a notice the manager
        // sends Bob later is recorded; errors are ignored.
        bob.run(client -> QBChatService.getInstance().getSystemMessagesManager().addSystemMessageListener(new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage message) {
                bobsSystemMessages.add(message);
            }

            @Override
            public void processError(QBChatException e, QBChatMessage message) {
            }
        }));
        manager = fixture.signIn();
        // A one-element occupant list with a null name creates the 1:1 room with Bob, and await
        // yields the new dialog's id.
        roomId = ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.user.id), null));
        // a new room keeps what is sent after its first sync, to the second (processQBChatMessages)
        long synced = System.currentTimeMillis();
        // The clock is polled instead of sleeping, and setup returns once at least 1000 ms have
        // passed since the room was created.
        ServerFixture.until(() -> System.currentTimeMillis() >= synced + 1000);
    }

    /** The room's message with this text as stored here, or null. */
    private Message stored(String text) {
        // The room is read fresh from the default Realm on each call, so repeated calls inside
        // until see the latest stored state.
        Room room = RealmManager.getInstance("default").getRoom(roomId);
        for (Message message : room.getMessages()) {
            if (text.equals(message.getText())) {
                return message;
            }
        }
        // Null means the text was never stored or has been removed; the delete test relies on this
        // to see a message gone locally.
        return null;
    }

    private Message sentAndStored(String text) {
        ServerFixture.await(manager.sendTextMessage(roomId, text, false, Collections.emptyList()));
        // Waits until the message is stored and also flagged as sent, not merely stored, before
        // handing it back.
        ServerFixture.until(() -> stored(text) != null && stored(text).isSend());
        return stored(text);
    }

    private Message receivedAndStored(String text) {
        // Bob sends through his own client, so the message shows up here only after the manager
        // receives and stores it.
        bob.says(roomId, text);
        ServerFixture.until(() -> stored(text) != null);
        return stored(text);
    }

    /** The room's history on the server, as Bob reads it. */
    private List<QBChatMessage> history() {
        QBChatDialog dialog = new QBChatDialog();
        dialog.setDialogId(roomId);
        // Fetched with Bob's session and a default builder, so this is the server's view and does
        // not depend on the local store.
        return bob.call(QBRestChatService.getDialogMessages(dialog, new QBMessageGetBuilder()));
    }

    /**
     * Bodies come in the order the server returns them, and tests compare the whole list, so an
     * extra or a missing message fails.
     */
    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (QBChatMessage message : history()) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    private List<QBChatMessage> bobsNotices(ChatAction action) {
        List<QBChatMessage> notices = new ArrayList<>();
        for (QBChatMessage message : bobsSystemMessages) {
            // A message without notification_type gives null here, which equals rejects, so it is
            // skipped.
            if (action.toString().equals(message.getProperty("notification_type"))) {
                notices.add(message);
            }
        }
        return notices;
    }

    @Test
    public void ownMessagesAreDeletedForEveryoneAndOthersOnlyHere() {
        Message mine = sentAndStored("mine");
        Message his = receivedAndStored("his");
        // Read before deleting, because the local row for this message is removed and its id is
        // still needed for the checks below.
        String mineId = mine.getExternalID();

        // as the chat screen splits a selection: others' first, then own (ChatMessageFragment.messagesSelectedDelete)
        ServerFixture.await(manager.deleteMessages(Collections.singletonList(his), false, false));
        // The flag is true for my own message and false for his; below, mine vanishes from the
        // store and the server, while his stays on the server and is only flagged deleted here.
        ServerFixture.await(manager.deleteMessages(Collections.singletonList(mine), true, false));

        ServerFixture.until(() -> stored("mine") == null && stored("his").isDelete());
        assertEquals(Collections.singletonList("his"), bodies());
        ServerFixture.until(() -> !bobsNotices(ChatAction.DeleteMessage).isEmpty());
        // Bob's notice names the deleted message by its external id in _msgId.
        assertEquals(mineId, bobsNotices(ChatAction.DeleteMessage).get(0).getProperty("_msgId"));
        String actionId = (String) bobsNotices(ChatAction.DeleteMessage).get(0).getProperty("actionID");
        // The notice's actionID must match an action queued for Bob on the backend whose content
        // includes the same message id.
        assertTrue(fixture.backend.actionsFor(String.valueOf(bob.user.id)).stream()
                .anyMatch(action -> action.id.equals(actionId) && action.content.contains(mineId)));
    }

    @Test
    public void readReceiptsGoBothWays() {
        Message his = receivedAndStored("read me");
        // markMessagesRead takes parallel lists of local ids and external ids for the same
        // messages.
        ServerFixture.await(manager.markMessagesRead(roomId, Collections.singletonList(his.getId()), Collections.singletonList(his.getExternalID())));
        ServerFixture.until(() -> stored("read me").isPerused() && !bobsNotices(ChatAction.PerusedMessage).isEmpty());
        // "read me" is the only message in the room at this point, so the first history entry is
        // it.
        assertTrue(history().get(0).getReadIds().contains(fixture.me.id));

        // Bob's app answers my message the same way: it shows read here
        Message mine = sentAndStored("mine");
        // A freshly sent message starts unread, so the later wait shows that Bob's notice changed
        // it.
        assertFalse(mine.isPerused());
        QBChatMessage perused = new QBChatMessage();
        perused.setProperty("_dialogId", roomId);
        perused.setProperty("notification_type", ChatAction.PerusedMessage.toString());
        // The notice refers to my message by its local id in uuid rather than its external id, and
        // names the room in _dialogId.
        perused.setProperty("uuid", mine.getId());
        perused.setRecipientId(fixture.me.id);
        bob.<Void>call(callback -> QBChatService.getInstance().getSystemMessagesManager().sendSystemMessage(perused, callback));
        ServerFixture.until(() -> stored("mine").isPerused());
    }

    @Test
    public void muteAndUnmuteStoreTheRoomsFlagHereAndOnTheServer() throws Exception {
        // the second argument is the new notification flag (ChatMessageFragment.mute() passes !isNotifyOn())
        ServerFixture.await(manager.setRoomMuted(roomId, false));
        // setRoomMuted writes the same flag to two places: the Realm room, and the room_notify map
        // in my user data keyed by room id.
        assertFalse(RealmManager.getInstance("default").getRoom(roomId).isAllowNotification());
        assertFalse(fixture.me.data.get("room_notify").getBoolean(roomId));

        // Passing true restores both places, which shows the flag is set each time rather than
        // toggled.
        ServerFixture.await(manager.setRoomMuted(roomId, true));
        assertTrue(RealmManager.getInstance("default").getRoom(roomId).isAllowNotification());
        assertTrue(fixture.me.data.get("room_notify").getBoolean(roomId));
    }

    // Job 52: a group photo set in room settings is uploaded to the dialog, and the room keeps the downloaded picture
    @Test
    public void groupPhotoIsUploadedAndKeptForTheRoom() throws Exception {
        // A blank 4x3 PNG in the app cache gives a real file whose byte length can be compared
        // after download.
        File photo = new File(App.shared().getCacheDir(), "group.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
        // A separate named group with Bob and a third account, Carol, is used instead of the 1:1
        // room from setup.
        String groupId = ServerFixture.await(manager.createGroupDialog(Arrays.asList(bob.user.id, fixture.otherSide("Carol").user.id), "Trip"));
        ServerFixture.await(manager.updateRoomPhoto(groupId, photo));

        // The photo path appears only once the picture is downloaded, so this poll waits for both
        // the upload and the download.
        ServerFixture.until(() -> RealmManager.getInstance("default").getRoom(groupId).getPhotoPath() != null);
        Room room = RealmManager.getInstance("default").getRoom(groupId);
        // The room's photo id must equal the photo the server reports for the dialog, and the
        // local file must match the uploaded file's length.
        assertEquals(bob.call(QBRestChatService.getChatDialogById(groupId)).getPhoto(), room.getPhotoID());
        assertEquals(photo.length(), new File(room.getPhotoPath()).length());
    }

    // Jobs 39, 41: a sent photo pushes once to Bob, with the text it is sent as
    @Test
    public void aSentPhotoPushesOnceWithItsText() throws Exception {
        File photo = new File(App.shared().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo);
        ServerFixture.await(manager.sendMediaMessage(roomId, photo, AttachmentType.IMAGE, false));

        // The expected push text is my stored name followed by a fixed suffix.
        String text = RealmManager.getInstance("default").getFirstUser(FriendStatus.Me).getName() + ": send a image";
        // Only pushes to Bob that carry a text field are collected; all other pushes are ignored.
        Supplier<List<String>> pushed = () -> fixture.backend.pushesFor(bob.user.id).stream()
                .filter(push -> push.payload.has("text")).map(push -> push.payload.optString("text")).collect(Collectors.toList());
        ServerFixture.until(() -> pushed.get().contains(text));
        // Comparing with a one-element list after the wait fails if this text was pushed twice or
        // if any other text push reached Bob.
        assertEquals(Collections.singletonList(text), pushed.get());
    }

    @Test
    public void deletedConversationIsHiddenHereOnly() {
        // With false the room is only flagged deleted locally, and the server still lists me among
        // the dialog's occupants.
        ServerFixture.await(manager.deleteRooms(new String[]{roomId}, false));

        ServerFixture.until(() -> RealmManager.getInstance("default").getRoom(roomId).isDelete());
        assertTrue(bob.call(QBRestChatService.getChatDialogById(roomId)).getOccupants().contains(fixture.me.id));
    }

    @Test
    public void leftRoomLosesMeOnTheServer() {
        ServerFixture.await(manager.deleteRooms(new String[]{roomId}, true));

        assertEquals(Collections.singletonList(bob.user.id), bob.call(QBRestChatService.getChatDialogById(roomId)).getOccupants());
    }
}
