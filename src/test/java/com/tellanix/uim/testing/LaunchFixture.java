package com.tellanix.uim.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.microsoft.appcenter.AppCenter;
import com.quickblox.backend.QuickbloxBackend;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.LoginActivity;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stand_in.server.Backend;
import stand_in.server.CompanyServer;

/**
 * The app's first run against the servers' stand-ins on loopback: the launcher's start checks, the
 * automatic sign-up and the chat sign-in, as a person lets them go. Tests using it (and the start
 * command) register ShadowReactiveNetwork.
 */
public final class LaunchFixture {
    public final CompanyServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    private LaunchFixture(CompanyServer server) {
        this.server = server;
    }

    /**
     * Starts the company server (which QuickBlox's stand-in shares) and points the app's host
     * values at it: the "default" domain row, whose host the company server calls read (no account
     * on it yet, so the app still signs up), App Center's log address and the internet probe.
     */
    public static LaunchFixture start() throws IOException {
        ServerFixture.forgetAccounts();
        ServerFixture.forgetManager();
        // the device's network is up and validated (WorkManager's CONNECTED constraint asks for it)
        ServerFixture.networkValidated();
        FriendPushNotifier.Companion.evict("default");
        CompanyServer server = CompanyServer.start(new Backend(), 0);
        QuickbloxBackend.get().useServer(server.backend);
        ShadowReactiveNetwork.port = server.port();
        AppCenter.setLogUrl(server.url());
        RealmManager.getInstance().openRealm("default", server.url(), null, null, null, null, false, false);
        return new LaunchFixture(server);
    }

    /** Closes the screens it opened (left open, they keep reacting to the next tests' events), then signs out. */
    public void stop() {
        ServerFixture.forgetScreens();
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        ServerFixture.await(QuickbloxManagerBase.logout("default"));
        server.stop();
        ServerFixture.forgetAccounts();
    }

    /** Runs the main looper (without moving its clock) until done, for at most 20 s of real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * From the launcher to MainActivity signed in: confirms the first-run auto-start warning
     * (the help page it opens comes back), allows camera and microphone in the permission dialog,
     * waits the launcher's second, then closes the launcher (which finished itself), opens the
     * MainActivity it starts and waits for the chat sign-in.
     */
    public ActivityController<MainActivity> launch() throws InterruptedException {
        return launch(null);
    }

    /**
     * The same from a launch intent (a notification's tap carries its push's extras); after the
     * first run, warning and permissions are passed already.
     */
    public ActivityController<MainActivity> launch(Intent tap) throws InterruptedException {
        boolean firstRun = App.shared().isFirstStarted();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, tap).setup();
        screens.add(login);
        ShadowActivity shadow = shadowOf(login.get());
        if (firstRun) {
            MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
            warning.getActionButton(DialogAction.POSITIVE).performClick();
            login.pause().resume();

            String[] allowed = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            int[] buttons = {R.id.btn_allow_camera, R.id.btn_allow_mic};
            for (int i = 0; i < buttons.length; i++) {
                ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed[i]);
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                login.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
                login.pause().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadow.getNextStartedActivity();
        while (!MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadow.getNextStartedActivity();
        }
        // the launcher finished itself as it started MainActivity
        assertTrue(login.get().isFinishing());
        login.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        screens.add(main);
        waitFor(() -> QuickbloxManagerBase.getOrCreate("default").isConnected()
                && QuickbloxManagerBase.getOrCreate("default").getCurrentUserId() > 0);
        return main;
    }
}
