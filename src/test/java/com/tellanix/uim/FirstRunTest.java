/*
 * Checks the first launch end to end. LaunchFixture starts the servers before each test and stops
 * them after it, and launch() brings MainActivity up. The test then reads back the account the
 * server made for this device, the stored server domain, the chat manager's user and the selected
 * tab.
 */
package com.tellanix.uim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.fragment.BaseChatFragment;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.testing.LaunchFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stand_in.server.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class FirstRunTest {
    private LaunchFixture fixture;

    @Before
    public void startServers() throws Exception {
        fixture = LaunchFixture.start();
    }

    @After
    public void stopServers() {
        fixture.stop();
    }

    // Jobs 1-3: launcher checks, then MainActivity signs the device up and into chat, on the Chats tab
    @Test
    public void firstRunSignsTheDeviceUpAndOpensTheChatsTabSignedIn() throws Exception {
        MainActivity main = fixture.launch().get();

        // The server finds the account by App.uuid, the device id the app signs up with. A null
        // result means sign-up never happened.
        Backend.User me = fixture.server.backend.userByDevice(App.uuid);
        assertNotNull("no account made for this device", me);
        ServerDomain domain = RealmManager.getServerDomain(true, true);
        assertEquals("default", domain.getId());
        assertEquals(me.login, domain.getAccount());
        assertEquals(fixture.server.url(), domain.getDomain());
        // The chat manager's current user must be the account the server created; the id is cast
        // to long so both sides compare as the same type.
        assertEquals(me.id, (long) QuickbloxManagerBase.getOrCreate("default").getCurrentUserId());
        // The Chats tab must be selected in the bottom bar, and its fragment must be showing.
        assertEquals(R.id.bb_menu_chat, ((BottomNavigationView) main.findViewById(R.id.view_bottom_bar)).getSelectedItemId());
        assertTrue(main.getCurrentFragment() instanceof BaseChatFragment);
    }
}
