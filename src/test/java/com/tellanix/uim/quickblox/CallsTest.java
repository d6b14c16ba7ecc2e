package com.tellanix.uim.quickblox;

import static com.tellanix.uim.testing.ServerFixture.await;
import static com.tellanix.uim.testing.ServerFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.BaseSession.QBRTCSessionState;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl;
import com.tellanix.uim.App;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.testing.ServerFixture;
import com.tellanix.uim.utils.observer.AudioTrackEvent;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls through QuickbloxManager and RtcCallSession (jobs 57, 60, 61, 64); the other sides use the SDK. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    @Rule
    public final ServerFixture fixture = new ServerFixture();

    private final List<RTCSessionEvent> sessionEvents = new CopyOnWriteArrayList<>();
    private final List<Integer> remoteAudio = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        EventObserver.shared().register(this);
    }

    @After
    public void stopListening() {
        EventObserver.shared().unRegister(this);
    }

    @Subscribe
    public void event(RTCSessionEvent event) {
        sessionEvents.add(event);
    }

    @Subscribe
    public void event(AudioTrackEvent event) {
        if (!event.isLocalTrack()) remoteAudio.add(event.getUserID());
    }

    @Test
    public void callToAFriendConnectsAndHangUpLeavesTheCallMessageInTheChat() {
        Phone bob = new Phone(fixture.otherSide("Bob"));
        QuickbloxManager manager = fixture.signIn();
        String roomId = await(manager.createGroupDialog(Collections.singletonList(bob.id()), null));

        // as the call screen does: the session, then the call itself (job 57)
        await(manager.inviteUsers(roomId, Collections.singletonList(bob.id()), false));
        manager.setCallState(ConferenceType.Audio, false);
        until(() -> !bob.rung.isEmpty());
        QBRTCSession atBob = bob.rung.get(0);
        assertEquals(fixture.me.id, atBob.getCallerID().intValue());
        assertEquals("audio", atBob.getUserInfo().get("call_type"));

        bob.peer.run(client -> atBob.acceptCall(null));
        until(() -> remoteAudio.contains(bob.id()) && atBob.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        assertTrue(manager.isCallInProgress());
        assertEquals(bob.id(), manager.getCallerId());

        manager.hangUp();
        until(() -> closed() && bob.closed.contains(atBob));
        assertFalse(manager.isCallInProgress());

        await(manager.sendCallMessage(roomId, "00:05", false, false));
        until(() -> !RealmManager.getInstance("default").getRoom(roomId).getMessages().isEmpty());
        Message call = RealmManager.getInstance("default").getRoom(roomId).getMessages().get(0);
        assertEquals("00:05", call.getText());
        assertEquals(MessageType.Call.toString(), call.getType());
    }

    @Test
    public void incomingCallIsAcceptedAndASecondCallWhileBusyIsRejected() {
        Phone bob = new Phone(fixture.otherSide("Bob"));
        Phone carol = new Phone(fixture.otherSide("Carol"));
        QuickbloxManager manager = fixture.signIn();

        QBRTCSession fromBob = bob.call(fixture.me.id);
        until(() -> !sessionEvents.isEmpty());
        assertEquals(RTCSessionType.NewSession, sessionEvents.get(0).getSessionType());
        assertEquals(ConferenceType.Audio, sessionEvents.get(0).getCallType());
        assertEquals(bob.id(), manager.getCallerId());

        // the callee's call screen answers (job 61)
        manager.resetState();
        until(() -> fromBob.getState() == QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        assertTrue(manager.isCallInProgress());

        // job 64
        QBRTCSession fromCarol = carol.call(fixture.me.id);
        until(() -> carol.closed.contains(fromCarol));
        assertEquals(Collections.singletonList(fixture.me.id), carol.rejectedBy);
        assertEquals(1, sessionEvents.size());
        assertTrue(manager.isCallInProgress());
        assertEquals(bob.id(), manager.getCallerId());

        manager.hangUp();
        until(this::closed);
    }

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
        private QBRTCClient rtc;

        Phone(ServerFixture.Peer peer) {
            this.peer = peer;
            peer.run(client -> {
                rtc = QBRTCClient.getInstance(App.shared());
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
                rtc.prepareToProcessCalls();
            });
        }

        Integer id() {
            return peer.user.id;
        }

        /** Calls a user as the app's call screen does (voice, 1:1). */
        QBRTCSession call(int userId) {
            QBRTCSession[] session = new QBRTCSession[1];
            peer.run(client -> {
                session[0] = rtc.createNewSessionWithOpponents(Collections.singletonList(userId), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
                session[0].startCall(ImmutableMap.of("call_type", "audio", "is_group", "false"));
            });
            return session[0];
        }
    }
}
