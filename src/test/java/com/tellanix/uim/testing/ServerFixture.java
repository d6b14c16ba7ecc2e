package com.tellanix.uim.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.backend.QBClient;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.tellanix.uim.App;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.fcm.UiMMessagingService;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.quickblox.QuickbloxManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import io.realm.Realm;
import stand_in.server.Backend;
import stand_in.server.CompanyServer;

/** JUnit rule: company server + QuickBlox stand-ins on loopback, this device's account ({@link #me}) stored for "default"; {@link #signIn()} signs it in through QuickbloxManager, {@link #otherSide} plays another user, {@link #await}/{@link #until} wait while idling the main looper. */
public final class ServerFixture extends ExternalResource {
    public Backend backend;
    public CompanyServer server;
    public Backend.User me;
    private final List<Peer> peers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        backend = new Backend();
        server = CompanyServer.start(backend, 0);
        QuickbloxBackend.get().useServer(backend);
        ShadowReactiveNetwork.port = server.port();
        forgetAccounts();
        forgetManager();
        FriendPushNotifier.Companion.evict("default");
        me = backend.signUpDevice(App.uuid);
        RealmManager.saveServerDomain("default", server.url(), me.id, me.login, me.password, "default", true, true, null);
    }

    @Override
    protected void after() {
        try {
            forgetScreens();
            await(QuickbloxManagerBase.logout("default"));
            for (Peer peer : peers) {
                peer.<Void>call(callback -> QBChatService.getInstance().logout(callback));
            }
        } finally {
            server.stop();
            forgetAccounts();
        }
    }

    /**
     * QuickbloxManager keeps the last screen's connection listener in a static, which would call
     * into that closed screen on the next test's sign-in.
     */
    static void forgetScreens() {
        QuickbloxManagerBase.getOrCreate("default").addConnectionStateListener(null);
        // one made here anew (the test left "default" logged out) sets up its executor on the main looper before the logout
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A manager that the last test's late work made reads that test's account: it is logged out. One
     * made on a worker too late to get its executor (set up on the main looper, which the test's end
     * cleared) throws in disconnect; logout has forgotten it already.
     */
    static void forgetManager() {
        try {
            await(QuickbloxManagerBase.logout("default"));
        } catch (NullPointerException e) {
            // forgotten
        }
    }

    /**
     * The app's stores outlive one test: later tests start without this test's account and data. Work that
     * the app queued on its background queues (a message's notification 200 ms on, read marks) runs before
     * the wipe, as it would on a device, where signing out takes longer than that.
     */
    static void forgetAccounts() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().endsWith("_backgroundQueue")) {
                shadowOf(looper).idle();
            }
        }
        RealmManager.clearData();
        try (Realm realm = RealmManager.getInstance().open()) {
            realm.executeTransaction(r -> r.where(ServerDomain.class).findAll().deleteAllFromRealm());
        }
    }

    /** Signs the stored account in as the app does (job 3: SDK set up from init2, then login). */
    public QuickbloxManager signIn() {
        QuickbloxManager manager = QuickbloxManagerBase.getOrCreate("default");
        await(manager.initialize());
        await(manager.login(me.login, me.password));
        // signed in once the app has stored its own user, which sends and requests read
        until(() -> RealmManager.getInstance("default").getFirstUser(FriendStatus.Me) != null);
        return manager;
    }

    /** Runs the push that the cloud messaging stand-in handed to the app, through its messaging service. */
    public static void deliverPush() {
        AtomicReference<Intent> push = new AtomicReference<>();
        until(() -> {
            Intent started = shadowOf(App.shared()).getNextStartedService();
            if (started != null && FirebaseMessagingService.ACTION_MESSAGING_EVENT.equals(started.getAction())) {
                push.set(started);
            }
            return push.get() != null;
        });
        Robolectric.buildService(UiMMessagingService.class, push.get()).create().startCommand(0, 1);
    }

    /** A second user, signed in to QuickBlox and its chat in a client context of its own. */
    public Peer otherSide(String fullName) {
        Backend.User user = backend.createUser("peer" + backend.users.size(), backend.randomHex(6), fullName);
        Peer peer = new Peer(user);
        peers.add(peer);
        peer.client.run(() -> QBSettings.getInstance().init(App.shared(), backend.sdk.appId, backend.sdk.authKey, backend.sdk.authSecret));
        QBUser qbUser = peer.call(QBUsers.signIn(user.login, user.password));
        qbUser.setPassword(user.password);
        peer.<Void>call(callback -> QBChatService.getInstance().login(qbUser, "peer", callback));
        return peer;
    }

    public static final class Peer {
        public final Backend.User user;
        public final QBClient client = new QBClient();

        Peer(Backend.User user) {
            this.user = user;
        }

        /** Runs a request in this side's context and waits for its answer. */
        public <T> T call(Performer<T> request) {
            CompletableFuture<T> answer = new CompletableFuture<>();
            client.run(() -> request.performAsync(new QBEntityCallback<T>() {
                @Override
                public void onSuccess(T result, Bundle params) {
                    answer.complete(result);
                }

                @Override
                public void onError(QBResponseException e) {
                    answer.completeExceptionally(e);
                }
            }));
            try {
                return answer.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** Sends a text to a dialog over this side's chat, kept in the history. */
        public void says(String roomId, String text) {
            QBChatMessage message = new QBChatMessage();
            message.setBody(text);
            message.setSaveToHistory(true);
            sends(roomId, message);
        }

        /** Sends a message (kept in the history when it says so) to a dialog over this side's chat. */
        public void sends(String roomId, QBChatMessage message) {
            this.<Void>call(callback -> {
                QBChatDialog dialog = new QBChatDialog();
                dialog.setDialogId(roomId);
                dialog.initForChat(QBChatService.getInstance());
                dialog.sendMessage(message, callback);
            });
        }

        /** Does something in this side's context (its QBChatService.getInstance() etc.). */
        public void run(Consumer<QBClient> body) {
            client.run(() -> body.accept(client));
        }
    }

    /** The task's result, idling the main looper (where task listeners run) until it completes. */
    public static <T> T await(Task<T> task) {
        until(task::isComplete);
        if (!task.isSuccessful()) {
            throw new AssertionError("task failed", task.getException());
        }
        return task.getResult();
    }

    /**
     * Runs the main looper until the condition holds (30 s at most), the clock going at the pace of real
     * time so that delayed work (on the main and the app's background loopers) runs too.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's network passes its validation, which the worker's CONNECTED constraint waits for. */
    public static void networkValidated() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = manager.getActiveNetwork();
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }
}
