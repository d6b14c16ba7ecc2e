/*
 * Robolectric end-to-end tests of calls placed and received by the signed-in app against the
 * server that ServerFixture provides. Each other party acts through the QuickBlox SDK in its own
 * client context, by way of the Phone helper. Tests drive MainActivity's screens by clicking views
 * and menu items, then poll with until for states other threads reach, such as a session
 * connecting or a screen coming to the front. The test instance is registered on EventObserver, so
 * RTC session events and remote audio-track user ids collect in thread-safe lists. Outcomes are
 * checked on both sides: the peer's rung, rejected and closed sessions, and the app's call
 * messages, notifications and current fragment.
 */
package com.tellanix.uim.quickblox;

import static com.tellanix.uim.testing.ServerFixture.await;
import static com.tellanix.uim.testing.ServerFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRoster;
import com.quickblox.videochat.webrtc.BaseSession.QBRTCSessionState;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;
import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.activity.MainActivity;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.fragment.AudioCallGroupFragment;
import com.tellanix.uim.fragment.BaseCallFragment;
import com.tellanix.uim.fragment.CallRecordFragment;
import com.tellanix.uim.fragment.ChatFragment;
import com.tellanix.uim.fragment.ChatMessageFragment;
import com.tellanix.uim.fragment.ContactPersonalDetailsFragment;
import com.tellanix.uim.fragment.DialFragment;
import com.tellanix.uim.fragment.GroupDetailsFragment;
import com.tellanix.uim.fragment.IncomingcallViewFragment;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.fcm.UiMMessagingService;
import com.tellanix.uim.manager.fcm.VoIPCallInService;
import com.tellanix.uim.service.AccountActivateIntentService;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.testing.ShadowReactiveNetwork;
import com.tellanix.uim.utils.observer.AudioTrackEvent;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stand_in.server.Backend;

/** Calls through the app's screens, QuickbloxManager and RtcCallSession (jobs 57, 60, 61, 64); the other sides use the SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReactiveNetwork.class)
public class CallsTest {
    /**
     * Supplies the server, the signed-in account (fixture.me) and peers for the other side; as a
     * Rule it wraps each test.
     */
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    /**
     * Copy-on-write lists, since the SDK delivers events on other threads while the test thread
     * polls them.
     */
    private final List<RTCSessionEvent> sessionEvents = new CopyOnWriteArrayList<>();
    private final List<Integer> remoteAudio = new CopyOnWriteArrayList<>();
    /**
     * Set by openMain and closed after each test, so the activity does not outlive it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void listen() {
        // Registering lets the two @Subscribe methods below receive session and audio-track events
        // until the test ends.
        EventObserver.shared().register(this);
    }

    @After
    public void stopListening() {
        EventObserver.shared().unRegister(this);
        if (controller != null) controller.close();
    }

    @Subscribe
    public void event(RTCSessionEvent event) {
        sessionEvents.add(event);
    }

    @Subscribe
    public void event(AudioTrackEvent event) {
        // Only remote tracks are kept, by the user id they carry, so a test can wait for a peer's
        // audio.
        if (!event.isLocalTrack()) remoteAudio.add(event.getUserID());
    }

    // Jobs 57, 60: a call from the chat room's toolbar rings, connects, shows notification 999 on Home
    // and, hung up, returns to the chat with its call message
    @Test
    public void callFromAChatRoomsToolbarEndsBackInTheChatWithItsCallMessage() {
        QuickbloxManager manager = fixture.signIn();
        Phone bob = new Phone(friend("Bob"));
        // Creates a dialog with just the peer and no name, waiting for its room id.
        String roomId = await(manager.createGroupDialog(Collections.singletonList(bob.id()), null));
        MainActivity main = openMain();
        Fragment chat = voiceCallFrom(main, roomId);

        until(() -> !bob.rung.isEmpty());
        QBRTCSession atBob = bob.rung.get(0);
        // The ring reaching the peer must carry my user id as caller and mark the call as audio in
        // its user info.
        assertEquals(fixture.me.id, atBob.getCallerID().intValue());
        assertEquals("audio", atBob.getUserInfo().get("call_type"));
        // peer.run performs the accept in the peer's client context rather than the app's.
        bob.peer.run(client -> atBob.acceptCall(null));
        until(() -> remoteAudio.contains(bob.id()) && atBob.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        Fragment call = screen(main, BaseCallFragment.class);

        // Simulates leaving the app with the call up, which must post notification 999.
        controller.userLeaving();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(999));

        call.getView().findViewById(R.id.btn_hangup).performClick();
        // Hanging up must close the peer's session, bring the same chat fragment back and store a
        // message in the room.
        until(() -> bob.closed.contains(atBob) && main.getCurrentFragment() == chat
                && !RealmManager.getInstance("default").getRoom(roomId).getMessages().isEmpty());
        Message message = RealmManager.getInstance("default").getRoom(roomId).getMessages().get(0);
        assertEquals(MessageType.Call.toString(), message.getType());
        // The call message text must be two two-digit groups around a colon; the text itself
        // serves as the failure message.
        assertTrue(message.getText(), message.getText().matches("\\d\\d:\\d\\d"));
        // The ongoing-call notification is removed, and no call remains in progress.
        assertNull(shadowOf(notifications).getNotification(999));
        assertFalse(manager.isCallInProgress());
    }

    // Job 61: with the app in front a call shows the incoming screen, where Back rejects it; an
    // accepted call's screen closes when the caller hangs up
    @Test
    public void incomingScreenRejectsOnBackAndTheCallScreenClosesWhenTheCallerHangsUp() {
        fixture.signIn();
        Phone bob = new Phone(friend("Bob"));
        MainActivity main = openMain();

        // Back on the incoming screen must reject: the peer's session closes, and its reject list
        // holds only my id.
        QBRTCSession first = bob.call(fixture.me.id);
        screen(main, IncomingcallViewFragment.class);
        main.onBackPressed();
        until(() -> bob.closed.contains(first) && !(main.getCurrentFragment() instanceof IncomingcallViewFragment));
        assertEquals(Collections.singletonList(fixture.me.id), bob.rejectedBy);

        // A second call is accepted from the incoming screen's button; once it is connected the
        // peer hangs up, and the app must leave the call screen for a ChatFragment.
        QBRTCSession second = bob.call(fixture.me.id);
        screen(main, IncomingcallViewFragment.class).getView().findViewById(R.id.btn_accept).performClick();
        screen(main, BaseCallFragment.class);
        until(() -> second.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        bob.peer.run(client -> second.hangUp(null));
        until(() -> !(main.getCurrentFragment() instanceof BaseCallFragment));
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
    }

    // Job 58: a group call from the room's toolbar lists the members who answer; hang-up asks first, then the
    // call message is written
    @Test
    public void groupCallListsItsMembersAndHangUpAsksFirst() {
        QuickbloxManager manager = fixture.signIn();
        // Group peers are made with otherSide only, not through friend, so they are not contacts.
        Phone bob = new Phone(fixture.otherSide("Bob"));
        Phone carol = new Phone(fixture.otherSide("Carol"));
        // The group dialog holds both peers and is named "Team".
        String roomId = await(manager.createGroupDialog(Arrays.asList(bob.id(), carol.id()), "Team"));
        MainActivity main = openMain();
        Fragment chat = voiceCallFrom(main, roomId);

        answerThenHangUpWithConfirmation(main, bob, carol);
        until(() -> main.getCurrentFragment() == chat && !RealmManager.getInstance("default").getRoom(roomId).getMessages().isEmpty());
        assertEquals(MessageType.Call.toString(), RealmManager.getInstance("default").getRoom(roomId).getMessages().get(0).getType());
    }

    // Job 59: a call from a friend's details leaves its call message in a new 1:1 room and returns to the details
    @Test
    public void callFromContactDetailsReturnsToTheDetails() {
        fixture.signIn();
        Phone bob = new Phone(friend("Bob"));
        MainActivity main = openMain();
        // Opens the peer's details for the "default" account and starts the call from its call
        // button.
        main.pushFragment(ContactPersonalDetailsFragment.newInstance((long) bob.id(), "default"));
        Fragment details = screen(main, ContactPersonalDetailsFragment.class);
        details.getView().findViewById(R.id.btn_phonecall).performClick();

        until(() -> !bob.rung.isEmpty());
        QBRTCSession atBob = bob.rung.get(0);
        bob.peer.run(client -> atBob.acceptCall(null));
        until(() -> atBob.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        bob.peer.run(client -> atBob.hangUp(null));
        until(() -> {
            // The call is expected to leave its message in a private room found by the peer alone,
            // without the Me user.
            Room room = RealmManager.getInstance("default").findRoom(ImmutableSet.of(bob.id()), DialogType.Private, false);
            return room != null && !room.getMessages().isEmpty();
        });
        // Keeps polling for over a second after the message, so a late screen change would happen
        // before the check that the details are still in front.
        long stored = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() > stored + 1000);
        assertSame(details, main.getCurrentFragment());
    }

    // Jobs 53, 58: a group call from the group's details, hung up, leaves its call message and returns to the details
    @Test
    public void groupCallFromTheGroupsDetailsReturnsToTheDetails() {
        QuickbloxManager manager = fixture.signIn();
        Phone bob = new Phone(fixture.otherSide("Bob"));
        Phone carol = new Phone(fixture.otherSide("Carol"));
        String roomId = await(manager.createGroupDialog(Arrays.asList(bob.id(), carol.id()), "Team"));
        MainActivity main = openMain();
        main.pushFragment(GroupDetailsFragment.newInstance(roomId, "default"));
        Fragment details = screen(main, GroupDetailsFragment.class);
        details.getView().findViewById(R.id.btn_phonecall).performClick();

        answerThenHangUpWithConfirmation(main, bob, carol);
        // The same one-second wait follows before checking that the group's details are still in
        // front.
        until(() -> !RealmManager.getInstance("default").getRoom(roomId).getMessages().isEmpty());
        long stored = System.currentTimeMillis();
        until(() -> System.currentTimeMillis() > stored + 1000);
        assertSame(details, main.getCurrentFragment());
    }

    // Job 63: a VoIP push after the app's own disconnect signs it in again, and the call rings
    @Test
    public void voipPushAfterADisconnectSignsInAgainAndTheCallRings() {
        QuickbloxManager manager = fixture.signIn();
        Phone bob = new Phone(fixture.otherSide("Bob"));
        // Waits for fixture.me.appToken to be set before disconnecting.
        until(() -> fixture.me.appToken != null);
        await(manager.disconnect());

        QBRTCSession call = bob.call(fixture.me.id);
        // A ServerDomain for the peer's account lets FriendPushNotifier send the push as that
        // peer.
        ServerDomain bobsAccount = new ServerDomain();
        bobsAccount.setId("bob");
        bobsAccount.setDomain(fixture.server.url());
        bobsAccount.setAccount(bob.peer.user.login);
        // The push carries the caller id and the session id of the call just started.
        await(new FriendPushNotifier(bobsAccount).sendCallPush(String.valueOf(bob.id()), Collections.singletonList(fixture.me.id),
                ImmutableMap.of("key_caller_id", String.valueOf(bob.id()), "key_rtc_session_id", call.getSessionID())));
        // the push starts the messaging service, which starts the call-in service, which starts the activation
        until(() -> {
            // Each poll takes the next started service intent and runs the matching service by
            // hand, walking the chain until a session event arrives.
            Intent started = shadowOf(App.shared()).getNextStartedService();
            String service = started == null ? "" : started.getComponent().getClassName();
            if (service.equals(UiMMessagingService.class.getName())) {
                Robolectric.buildService(UiMMessagingService.class, started).create().startCommand(0, 1);
            } else if (service.equals(VoIPCallInService.class.getName())) {
                Robolectric.buildService(VoIPCallInService.class, started).create().startCommand(0, 1);
            } else if (service.equals(AccountActivateIntentService.class.getName())) {
                // The activation service is an IntentService, so its intent is handled directly.
                Robolectric.buildIntentService(AccountActivateIntentService.class, started).create().handleIntent();
            }
            return !sessionEvents.isEmpty();
        });
        // The first event is the new session, and by then the app is connected again.
        assertEquals(RTCSessionType.NewSession, sessionEvents.get(0).getSessionType());
        assertTrue(manager.isConnected());
        manager.rejectCall();
        until(() -> bob.closed.contains(call));
    }

    // Job 65: the call records list shows a record as the app writes it (no start date, peer 0), follows its
    // change, and its toolbar's delete-all empties it
    @Test
    public void callRecordsListShowsARecordAndDeletesThemAll() {
        fixture.signIn();
        MainActivity main = openMain();
        RealmManager realm = RealmManager.getInstance("default");
        // Writes a record as the app does, then sets its end date.
        realm.updateCallRecord("call-1", true);
        realm.setCallEndDate("call-1", new Date());
        main.pushFragment(CallRecordFragment.newInstance());
        Fragment records = screen(main, CallRecordFragment.class);
        RecyclerView all = records.getView().findViewById(R.id.recycler_call_record);
        // Waits for the single record's row, then changes its end date and expects it still listed
        // once.
        until(() -> rows(all) == 1);
        realm.setCallEndDate("call-1", new Date(System.currentTimeMillis() + 1000));
        until(() -> rows(all) == 1);

        ((Toolbar) records.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After delete-all from the toolbar and the confirmed dialog, the list must empty.
        until(() -> rows(all) == 0);
    }

    // Job 80: picking another account's domain in the call records' spinner signs that account in
    @Test
    public void pickingAnotherDomainInTheCallRecordsSignsThatAccountIn() {
        fixture.signIn();
        // A second server user is created and stored as account "second", with its eighth argument
        // false.
        Backend.User second = fixture.backend.createUser("second", "seconds-secret", "Second");
        RealmManager.saveServerDomain("second", fixture.server.url(), second.id, second.login, second.password, "Second", true, false, null);
        MainActivity main = openMain();
        main.pushFragment(CallRecordFragment.newInstance());
        AppCompatSpinner domains = screen(main, CallRecordFragment.class).getView().findViewById(R.id.view_spinner);
        // Waits for the spinner to list both accounts before picking the second.
        until(() -> domains.getCount() == 2);
        domains.setSelection(1);
        ServerFixture.networkValidated();
        // The pick must connect that account as the new user; it is logged out afterwards so its
        // session does not remain.
        until(() -> QuickbloxManagerBase.isConnectedTo("second") && QuickbloxManagerBase.getOrCreate("second").getCurrentUserId() == second.id);
        await(QuickbloxManagerBase.logout("second"));
    }

    /**
     * Measures and lays out the list at 480 by 800 before counting, so the child count reflects
     * the current adapter; only rows that fit that size are counted.
     */
    private static int rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    // Job 66: dialling a number that is neither a contact nor known to the company server says so; a
    // non-contact's extension is found by the server and called
    @Test
    public void dialingAnUnknownNumberSaysItIsInvalidAndANonContactsExtensionIsCalled() {
        fixture.signIn();
        Phone bob = new Phone(fixture.otherSide("Bob"));
        MainActivity main = openMain();
        main.pushFragment(DialFragment.newInstance());
        Fragment dial = screen(main, DialFragment.class);
        // 987 is neither a contact nor known to the server, so the invalid-number snackbar must
        // appear.
        dial(dial, "987");
        until(() -> {
            TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return snackbar != null && main.getString(R.string.text_invalid_number).contentEquals(snackbar.getText());
        });

        // Long-pressing the back key is expected to clear 987 before the peer's alias is typed.
        dial.getView().findViewById(R.id.view_number_back).performLongClick();
        dial(dial, bob.peer.user.alias);
        until(() -> !bob.rung.isEmpty());
        // The peer rejects, and the app must return to the dial screen.
        bob.peer.run(client -> bob.rung.get(0).rejectCall(null));
        until(() -> main.getCurrentFragment() == dial);
    }

    /** Types the number on the keypad and taps Call. */
    private static void dial(Fragment dial, String number) {
        for (char digit : number.toCharArray()) {
            // Relies on the ten digit ids running consecutively from view_number_0, so the number
            // must hold digits only; the Looper is idled after each key.
            dial.getView().findViewById(R.id.view_number_0 + digit - '0').performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        dial.getView().findViewById(R.id.view_number_call).performClick();
    }

    @Test
    public void incomingCallIsAcceptedAndASecondCallWhileBusyIsRejected() {
        // Both peers are set up before sign-in, and neither is a contact.
        Phone bob = new Phone(fixture.otherSide("Bob"));
        Phone carol = new Phone(fixture.otherSide("Carol"));
        QuickbloxManager manager = fixture.signIn();

        QBRTCSession fromBob = bob.call(fixture.me.id);
        until(() -> !sessionEvents.isEmpty());
        assertEquals(RTCSessionType.NewSession, sessionEvents.get(0).getSessionType());
        assertEquals(ConferenceType.Audio, sessionEvents.get(0).getCallType());
        // Before answering, the session event must report an audio call, and the manager must name
        // the first peer as caller.
        assertEquals(bob.id(), manager.getCallerId());

        // the callee's call screen answers (job 61)
        manager.resetState();
        until(() -> fromBob.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        assertTrue(manager.isCallInProgress());

        // job 64
        QBRTCSession fromCarol = carol.call(fixture.me.id);
        // A second call while busy must be rejected: the calling peer sees its session closed and
        // rejected by my id, and no second session event reaches the app.
        until(() -> carol.closed.contains(fromCarol));
        assertEquals(Collections.singletonList(fixture.me.id), carol.rejectedBy);
        assertEquals(1, sessionEvents.size());
        assertTrue(manager.isCallInProgress());
        assertEquals(bob.id(), manager.getCallerId());

        // Hanging up must produce a CloseSession event.
        manager.hangUp();
        until(this::closed);
    }

    private MainActivity openMain() {
        // Grants camera and microphone up front, so the call screens do not stop to ask.
        shadowOf(App.shared()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // setup() creates, starts and resumes the activity; the controller is kept for userLeaving
        // and closing.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The members answer the group call; once its list shows them all, I hang up and confirm. */
    private static void answerThenHangUpWithConfirmation(MainActivity main, Phone... members) {
        // Each member's ring is awaited and accepted in turn.
        for (Phone phone : members) {
            until(() -> !phone.rung.isEmpty());
            phone.peer.run(client -> phone.rung.get(0).acceptCall(null));
        }
        Fragment call = screen(main, AudioCallGroupFragment.class);
        RecyclerView list = call.getView().findViewById(R.id.list);
        // Hang-up waits until the call list shows one row per member.
        until(() -> rows(list) == members.length);

        // Hang-up opens a confirmation dialog whose positive button ends the call.
        call.getView().findViewById(R.id.btn_hangup).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Opens the room's chat and starts a voice call from its toolbar's call panel. */
    private static Fragment voiceCallFrom(MainActivity main, String roomId) {
        // Enters the room, waits for its message screen, opens the toolbar's call panel and taps
        // the audio button.
        main.enterRoom(roomId);
        Fragment chat = screen(main, ChatMessageFragment.class);
        ((Toolbar) chat.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_call, 0);
        chat.getView().findViewById(R.id.btn_audio).performClick();
        return chat;
    }

    /** The screen of that kind once it is in front with its views. */
    private static <T extends Fragment> T screen(MainActivity main, Class<T> type) {
        // Waits for both the fragment type and its view, since the view exists only some time
        // after the fragment comes to front.
        until(() -> type.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null);
        return type.cast(main.getCurrentFragment());
    }

    /** A user who asked me to be friends, which auto-accept (on by default) made a contact. */
    private ServerFixture.Peer friend(String name) {
        ServerFixture.Peer peer = fixture.otherSide(name);
        // The peer subscribes to me in mutual roster mode; auto-accept should then store it as a
        // Contact, which the poll waits for.
        peer.run(client -> QBChatService.getInstance().getRoster(QBRoster.SubscriptionMode.mutual, null).subscribe(fixture.me.id));
        until(() -> {
            User user = RealmManager.getInstance("default").getUser(peer.user.id);
            return user != null && user.getType() == FriendStatus.Contact.toCode();
        });
        return peer;
    }

    /**
     * True once any CloseSession event has arrived.
     */
    private boolean closed() {
        for (RTCSessionEvent event : sessionEvents) {
            if (event.getSessionType() == RTCSessionType.CloseSession) return true;
        }
        return false;
    }

    /** The other side's calls, in its own client context. */
    private static final class Phone {
        final ServerFixture.Peer peer;
        final List<QBRTCSession> rung = new CopyOnWriteArrayList<>();
        final List<QBRTCSession> closed = new CopyOnWriteArrayList<>();
        final List<Integer> rejectedBy = new CopyOnWriteArrayList<>();
        /**
         * The peer's RTC client, set inside its client context by the constructor.
         */
        private QBRTCClient rtc;

        Phone(ServerFixture.Peer peer) {
            this.peer = peer;
            peer.run(client -> {
                rtc = QBRTCClient.getInstance(App.shared());
                // Only signalings created remotely are added to the client, so incoming calls
                // reach its session callbacks.
                QBChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener((signaling, createdLocally) -> {
                    if (!createdLocally) rtc.addSignaling(signaling);
                });
                rtc.addSessionCallbacksListener(new QBRTCClientSessionCallbacksImpl() {
                    @Override
                    public void onReceiveNewSession(QBRTCSession session) {
                        rung.add(session);
                    }

                    @Override
                    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
                        rejectedBy.add(userId);
                    }

                    @Override
                    public void onSessionClosed(QBRTCSession session) {
                        closed.add(session);
                    }
                });
                // Readies the client to receive calls once its listeners are in place.
                rtc.prepareToProcessCalls();
            });
        }

        Integer id() {
            return peer.user.id;
        }

        /** Calls a user as the app's call screen does (voice, 1:1). */
        QBRTCSession call(int userId) {
            // A one-element array carries the session out of the lambda that runs in the peer's
            // context.
            QBRTCSession[] session = new QBRTCSession[1];
            peer.run(client -> {
                session[0] = rtc.createNewSessionWithOpponents(Collections.singletonList(userId), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
                // Starts the call with the same user info the app's call screen sends: audio, not
                // a group.
                session[0].startCall(ImmutableMap.of("call_type", "audio", "is_group", "false"));
            });
            return session[0];
        }
    }
}
