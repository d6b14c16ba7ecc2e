package com.tellanix.uim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.gcm.GcmTaskService;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.fragment.ChatMessageFragment;
import com.tellanix.uim.fragment.LoginFragment;
import com.tellanix.uim.manager.fcm.FcmCommands;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.service.MessageSyncTask;
import com.tellanix.uim.service.NetworkConnectService;
import com.tellanix.uim.testing.LaunchFixture;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stand_in.server.Backend;

/** The signed-in main screen's own rules: naming a new account, leaving the app, the session timeout, a notification's room, the version gate, staying connected, the login screen, the status band. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class MainActivityTest {
    private LaunchFixture fixture;

    @Before
    public void startServers() throws Exception {
        fixture = LaunchFixture.start();
    }

    @After
    public void stopServers() {
        App.shared().setRestart(false);
        fixture.stop();
    }

    private static User me() {
        return RealmManager.getRealm("default").getUser(RealmManager.getUserId("default"));
    }

    // Job 4: a new device account has no name yet, so the first run asks for one once signed in
    // (Save with nothing typed changes nothing); the name goes to the company server, then to
    // QuickBlox and the local "Me" row.
    @Test
    public void aNewAccountIsAskedForADisplayNameOnItsFirstRun() throws Exception {
        ActivityController<MainActivity> main = fixture.launch();
        LaunchFixture.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
        Backend.User account = fixture.server.backend.userByDevice(App.uuid);
        assertEquals(String.valueOf(account.id), me().getName());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", account.fullName);

        main.pause().resume();
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, again);
        again.getInputEditText().setText("Alice");
        again.getActionButton(DialogAction.POSITIVE).performClick();
        LaunchFixture.waitFor(() -> "Alice".equals(me().getName()));
        assertEquals("Alice", account.fullName);
    }

    // Job 10: Back on a root tab only warns; a second Back right after finishes the main screen.
    @Test
    public void backTwiceOnARootTabLeavesTheApp() throws Exception {
        MainActivity main = fixture.launch().get();

        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(String.format(main.getString(R.string.message_click_again_to_leave), main.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // Job 9: back after more than 300 s in the background, the app starts over from the launcher
    // in a clean task, skipping the pass-code screen once.
    @Test
    public void comingBackAfterFiveMinutesRestartsFromTheLauncher() throws Exception {
        ActivityController<MainActivity> main = fixture.launch();
        main.pause().stop();
        App.shared().setPauseTime(new Date().getTime() - 301_000);
        main.restart().start().resume();
        LaunchFixture.waitFor(() -> App.shared().isRestart());

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        while (!LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main.get()).getNextStartedActivity();
        }
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertFalse(App.shared().isRestartAndShowPass());
        assertFalse(QuickbloxManagerBase.getOrCreate("default").isConnected());
    }

    // Job 1: a tap on a chat notification starts the launcher with its push's extras, and the
    // launcher hands the room on to MainActivity, which opens it.
    @Test
    public void aChatNotificationTapOpensItsRoom() throws Exception {
        ActivityController<MainActivity> first = fixture.launch();
        Backend.User bob = fixture.server.backend.signUpDevice("bobs-device");
        QuickbloxManager manager = (QuickbloxManager) QuickbloxManagerBase.getOrCreate("default");
        ServerFixture.until(() -> RealmManager.getInstance("default").getFirstUser(FriendStatus.Me) != null);
        String roomId = ServerFixture.await(manager.createGroupDialog(Collections.singletonList(bob.id), null));
        first.pause().stop().destroy();

        String custom = new JSONObject().put("cmd", FcmCommands.PushCommand.Chat.toString()).put("roomID", roomId).toString();
        ActivityController<MainActivity> second = fixture.launch(new Intent(App.shared(), LoginActivity.class).putExtra("custom", custom));
        MainActivity main = second.get();
        LaunchFixture.waitFor(() -> main.getCurrentFragment() instanceof ChatMessageFragment);
        assertEquals(roomId, main.getCurrentFragment().getArguments().getString("room_id"));

        // back to the list, the app going to the background and back leaves it there
        main.popFragment();
        LaunchFixture.waitFor(() -> !(main.getCurrentFragment() instanceof ChatMessageFragment));
        second.pause().resume();
        long resumed = System.currentTimeMillis();
        LaunchFixture.waitFor(() -> System.currentTimeMillis() > resumed + 1000);
        assertFalse(main.getCurrentFragment() instanceof ChatMessageFragment);
    }

    // Job 8: the version check asks the app's own server; the same version lets the app be, a newer
    // one blocks it with the upgrade dialog, which can't be cancelled.
    @Test
    public void aNewerVersionOnTheServerShowsTheUpgradeGate() throws Exception {
        ActivityController<MainActivity> main = fixture.launch();
        long start = System.currentTimeMillis();
        ServerFixture.until(() -> System.currentTimeMillis() > start + 2000);
        assertFalse(upgradeGateShown(main.get()));

        fixture.server.backend.versions.put("android/com.tellanix.uim", "1.3.41");
        main.pause().resume();
        ServerFixture.until(() -> upgradeGateShown(main.get()));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    private static boolean upgradeGateShown(MainActivity main) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof MaterialDialog && latest.isShowing() && main.getString(R.string.message_new_version)
                .equals(((MaterialDialog) latest).getContentView().getText().toString());
    }

    // Job 88: a round of the periodic sync task while the chat is up ends (the connect it asks for has
    // nothing to do); the next round, after a drop, signs the chat in again.
    @Test
    public void theSyncTaskSignsTheChatInAgainAfterADrop() throws Exception {
        fixture.launch();
        QuickbloxManagerBase manager = QuickbloxManagerBase.getOrCreate("default");
        syncTaskRound();
        ServerFixture.await(manager.disconnect());
        syncTaskRound();
        assertTrue(manager.isConnected());
    }

    // Job 5: on the login screen (which tryLogin pushes, signed out, only under
    // FeatureFlags.connectionObserverDisabled, so pushed here as it does) a right ID and password sign
    // the chat in as that account.
    @Test
    public void theLoginScreenSignsTheChatInAsTheTypedAccount() throws Exception {
        MainActivity main = fixture.launch().get();
        Backend.User bob = fixture.server.backend.createUser("bob", "bobs-secret", "Bob");
        ServerFixture.await(QuickbloxManagerBase.logout("default"));
        main.pushFragment(LoginFragment.newInstance());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) main.findViewById(R.id.login_enter_id)).setText("bob");
        ((EditText) main.findViewById(R.id.login_enter_password)).setText("bobs-secret");
        main.findViewById(R.id.btn_login).performClick();
        ServerFixture.until(() -> QuickbloxManagerBase.getOrCreate("default").isConnected()
                && QuickbloxManagerBase.getOrCreate("default").getCurrentUserId() == bob.id);
    }

    // Every screen (issue 20): the status bar is translucent and its tint draws a band of the bar's
    // height at the window's top; the Chats toolbar starts below it.
    @Test
    public void theToolbarStartsBelowTheStatusBand() throws Exception {
        MainActivity main = fixture.launch().get();
        int band = new SystemBarTintManager(main).getConfig().getStatusBarHeight();
        int[] at = new int[2];
        main.findViewById(R.id.toolbar).getLocationOnScreen(at);
        assertTrue("toolbar at " + at[1] + ", band " + band, band > 0 && at[1] >= band);
    }

    /**
     * Runs MessageSyncTask as the GCM network manager does, then the NetworkConnectService it starts, on the
     * service's own thread (where it waits for the connect), until it stops itself.
     */
    private static void syncTaskRound() {
        Robolectric.buildService(MessageSyncTask.class, new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)).create().startCommand(0, 1);
        Intent[] started = new Intent[1];
        ServerFixture.until(() -> {
            Intent next = shadowOf(App.shared()).getNextStartedService();
            if (next != null && NetworkConnectService.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        ServiceController<NetworkConnectService> connect = Robolectric.buildService(NetworkConnectService.class, started[0]).create();
        // started with startForegroundService, it must go foreground or Android stops the app
        assertNotNull(shadowOf(connect.get()).getLastForegroundNotification());
        connect.get().onStartCommand(started[0], 0, 1);
        ServerFixture.until(() -> shadowOf(connect.get()).getStopSelfId() == 1);
        connect.destroy();
    }
}
