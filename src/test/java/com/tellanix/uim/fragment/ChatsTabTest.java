/*
 * Checks that MainActivity's chat screen hides its empty-state view once a room is listed. The
 * test signs in through the fixture, opens the activity and waits for the chat fragment. It then
 * creates a group dialog with a second user and polls until the list adapter holds a row before
 * checking visibility.
 */
package com.tellanix.uim.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Chats tab (job 30) in MainActivity, signed in against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class ChatsTabTest {
    /**
     * The rule provides the signed-in account, other-side peers and the polling helpers used
     * below.
     */
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    // Job 30: "No conversations yet" leaves as the first room is listed, not over its row
    @Test
    public void theEmptyTextLeavesWithTheFirstRoom() {
        QuickbloxManager manager = fixture.signIn();
        ServerFixture.Peer bob = fixture.otherSide("Bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = controller.get();
            // Views are looked up only once the chat fragment is current.
            ServerFixture.until(() -> main.getCurrentFragment() instanceof BaseChatFragment);
            View empty = main.findViewById(R.id.view_empty);
            RecyclerView list = main.findViewById(R.id.chat_recycler_view);
            assertEquals(View.VISIBLE, empty.getVisibility());

            ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.user.id), null));
            // Waiting for a row first ties the GONE check to the room being listed, not merely to
            // the create call finishing.
            ServerFixture.until(() -> list.getAdapter().getItemCount() > 0);
            assertEquals(View.GONE, empty.getVisibility());
        } finally {
            // Closing in finally tears the activity down even when an assertion fails.
            controller.close();
        }
    }
}
