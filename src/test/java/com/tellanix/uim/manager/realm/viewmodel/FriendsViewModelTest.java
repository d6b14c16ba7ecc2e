/*
 * Robolectric tests of FriendsViewModel's sections and InvitesViewModel's count as users change
 * status. The model's listener keeps, for each section source id, the ids of the User items in the
 * latest list pushed for that section. Tests read those sections after prepare(), after idling the
 * Looper, or after background work has run. Each test starts from a cleared default RealmManager
 * instance.
 */
package com.tellanix.uim.manager.realm.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.work.WorkScheduler;

import io.realm.RealmObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsViewModelTest {
    /**
     * Section source ids as passed to newDatas; only these three are checked here.
     */
    private static final int FAVORITES = 0, INVITES = 1, CONTACTS = 3;

    /**
     * Holds the last user-id list pushed for each section, replaced whole on every push; items
     * that are not User are skipped.
     */
    private final Map<Integer, List<Long>> sections = new HashMap<>();
    private final FriendsViewModel model = new FriendsViewModel(new ViewModelApprise<Collection<RealmObject>>() {
        public void changed(int index, int fromId, int toId) { }
        public void inserted(int index, int fromId, int toId) { }
        public void moved(int fromPosition, int toPosition, int parentId) { }
        public void removed(int index, int fromId, int toId) { }
        public void newDatas(int sourceId, Collection<RealmObject> datas) {
            List<Long> ids = new ArrayList<>();
            for (RealmObject item : datas) {
                if (item instanceof User) {
                    ids.add(((User) item).getId());
                }
            }
            sections.put(sourceId, ids);
        }
    });

    @Before
    public void setUp() {
        RealmManager.getInstance().clear();
    }

    // Jobs 19, 20: an invite sits in the invites section (and the tab's invite count) until the
    // accept push's RetrieveUserWork stores the user as a contact
    @Test
    public void acceptedInviteMovesFromInvitesToContacts() {
        List<Integer> inviteCounts = new ArrayList<>();
        // The invite-count callback records every count it gets; it returns null because its type
        // expects a return value.
        new InvitesViewModel(count -> { inviteCounts.add(count); return null; });
        RealmManager.getInstance().updateUsers(new Integer[]{7}, FriendStatus.Invite);
        model.prepare();
        // Idles the main Looper so the invite count and the sections catch up with the stored
        // invite.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7L), sections.get(INVITES));
        assertEquals(Integer.valueOf(1), inviteCounts.get(inviteCounts.size() - 1));

        // Queues the work that fetches user 7 for account "default" as a Contact, and reports a
        // validated network before polling for the contacts section to change.
        WorkScheduler.Companion.enqueueRetrieveUser("default", 7, FriendStatus.Contact);
        ServerFixture.networkValidated();
        ServerFixture.until(() -> List.of(7L).equals(sections.get(CONTACTS)));

        assertEquals(List.of(), sections.get(INVITES));
        assertEquals(List.of(7L), sections.get(CONTACTS));
        // The last count reported drops from 1 to 0 once the only invite is gone.
        assertEquals(Integer.valueOf(0), inviteCounts.get(inviteCounts.size() - 1));
    }

    // Job 22: the favourite flag is written by an asynchronous transaction whose result reaches the
    // caller through its own Looper; the contact then moves to the favourites section
    @Test
    public void favoriteWriteReportsBackOnTheCallersLooper() {
        RealmManager.getInstance().updateUsers(new Integer[]{8}, FriendStatus.Contact);
        model.prepare();
        assertEquals(List.of(8L), sections.get(CONTACTS));

        // updateFavorite returns a Task that stays pending until the main Looper runs the
        // transaction's callback.
        Task<Boolean> task = RealmManager.getInstance().updateFavorite(8, true);
        assertFalse(task.isComplete());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.getResult());
        // Once the result is in, user 8 is listed under favourites and the list pushed for the
        // contacts section is empty.
        assertEquals(List.of(8L), sections.get(FAVORITES));
        assertEquals(List.of(), sections.get(CONTACTS));
    }
}
