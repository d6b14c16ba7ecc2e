/*
 * Runs the shared flow of a one-to-one or group call screen: onCreate reads the call arguments,
 * loads a looping ringback tone, and either logs in or starts the outgoing call. Event-bus
 * subscribers drive the rest. A logged-in event starts the call out, the first remote audio or
 * video track stops the tone and starts two self-repeating handler timers, and a close-session
 * event reports the call time to the listener. Subclasses supply the call type, the group flag and
 * session creation, and may override the UI hooks. The proximity sensor callback shows or hides a
 * black mask.
 */
package com.tellanix.uim.fragment;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.chat.dialog.remote.RtcCallSession;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.NotificationUtils;
import com.tellanix.uim.utils.observer.AudioTrackEvent;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.LoginStateEvent;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.VideoTrackEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;
import com.google.common.collect.Lists;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class BaseCallFragment extends BaseFragment implements SensorEventListener {
    // Periodically refreshes the displayed call duration and the call connection status.
    private static class TaskHandler extends Handler {
        private final WeakReference<BaseCallFragment> fragment;
        final int UPDATE_CALL_TIME = 0;
        final int UPDATE_CALL_TSTATUS = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseCallFragment fm = fragment.get();
            if (fm == null) {
                return;
            }
            switch (msg.what) {
                case UPDATE_CALL_TIME: {
                    String call_dt = fm.calcCallTime();
                    fm.updateCallTime(call_dt);
                    sendEmptyMessageDelayed(0, 300);
                    break;
                }
                case UPDATE_CALL_TSTATUS: {
                    boolean isActive = RtcCallSession.isMediaActive();
                    if (connectionState == ConnectionState.Closed) {
                        isActive = true;
                    }
                    fm.updateCallStatus(isActive);
                    sendEmptyMessageDelayed(1, 2000);
                    break;
                }
                default: {
                }
            }
        }

        private TaskHandler(BaseCallFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }
    }

    public interface BaseCallListener {
        void didEndRTCCall(String dt);
    }

    ImageButton btnMute;
    protected boolean isCaller = false;
    protected BaseCallListener mListener;
    private long startMillis;
    private long totalMillis;
    private TaskHandler taskHandler;
    private int ringback_tone;
    private SoundPool soundPool;
    protected String realmIdentifier;
    protected String roomId;

    private int playingID = 0;
    private float firstProximityValue = -1;
    View mBlackMask;
    protected boolean isEndCall = false;
    protected boolean isVideo = false;
    View mTransparentMask;
    private boolean stopRingbackTone = true;
    private boolean soundLoaded = false;
    protected List<Integer> peerIds = null;

    /**
     * Elapsed time is read as a UTC time of day and printed as mm:ss, or hh:mm:ss once an hour has
     * passed; for example 65,000 ms gives "01:05" and 3,725,000 ms gives "01:02:05". It also
     * stores the result in totalMillis, which callTime reads.
     */
    private String calcCallTime() {
        totalMillis = (new Date()).getTime() - startMillis;
        DateTime myDate = new DateTime(totalMillis, DateTimeZone.UTC);
        int second = myDate.getSecondOfMinute();
        int minute = myDate.getMinuteOfHour();
        int hour = myDate.getHourOfDay();
        String sDt;
        if (hour > 0) {
            sDt = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        } else {
            sDt = String.format(Locale.getDefault(), "%02d:%02d", minute, second);
        }
        return sDt;
    }

    /**
     * Gives the value passed to didEndRTCCall. It is null for the callee and "Cancel" for a caller
     * whose timer never ran, since totalMillis stays 0 until the first timer tick. Otherwise it is
     * the formatted duration.
     */
    private String callTime() {
        if (!isCaller) {
            return null;
        }
        if (this.totalMillis == 0) {
            return "Cancel";
        }
        return calcCallTime();
    }

    /**
     * Does nothing while the manager already has a call in progress. Without a "Call out" session
     * it logs in first, and the resulting logged-in event then leads to executeCallOut.
     */
    private void checkLoginOrStartCall() {
        QuickbloxManagerBase manager = QuickbloxManagerBase.getOrCreate(this.realmIdentifier);
        if (manager.isCallInProgress()) {
            return;
        }
        if (!manager.hasSession("Call out")) {
            doLoginQB();
        } else {
            executeCallOut();
        }
    }

    /**
     * Without stored credentials for the realm the call cannot proceed, so the screen is popped.
     */
    private void doLoginQB() {
        final ServerDomain domain = RealmManager.getInstance().getServerDomain(this.realmIdentifier);
        if (domain == null) {
            this.mFragmentNavigation.popFragment();
            return;
        }
        executeLogin(domain.getAccount(), domain.getPassword(), this.realmIdentifier);
    }

    /**
     * The caller shows the waiting UI and allows the tone. It plays the tone now only if the
     * sample has finished loading; otherwise onLoadComplete starts it. The manager's call state is
     * set only after the session is created, and the callee just resets the manager state.
     */
    private void executeCallOut() {
        if (isCaller) {
            setWaitInviting();
            stopRingbackTone = false;
            if (soundLoaded) {
                doRingbacktone();
            }
            executeCreateSession().addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    QuickbloxManagerBase.getOrCreate(realmIdentifier).setCallState(calType(), isGroup());
                }
            });
        } else {
            QuickbloxManagerBase.getOrCreate(realmIdentifier).resetState();
        }
    }

    /**
     * Skipped once the call has ended. A failed login pops the screen, unless the user hung up in
     * the meantime.
     */
    protected void executeLogin(String account, String password, String realmId) {
        if (isEndCall) {
            return;
        }
        QuickbloxManagerBase.getOrCreate(realmId).login(account, password).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful() && !isEndCall) {
                    mFragmentNavigation.popFragment();
                }
            }
        });
    }

    protected abstract ConferenceType calType();

    protected abstract boolean isGroup();

    protected abstract Task<Void> executeCreateSession();

    protected void setWaitInviting() {

    }

    protected void updateCallTime(String dt) {

    }

    protected void updateCallStatus(boolean isAct) {

    }

    /**
     * Maps the video flag to Video or Audio and delegates to the ConferenceType overload.
     */
    public static BaseCallFragment newInstance(final boolean isVideo, boolean isGroup, String realmIdentifier, String roomId, List<Integer> pids) {
        return newInstance(isVideo ? ConferenceType.Video : ConferenceType.Audio, isGroup, realmIdentifier, roomId, pids);
    }

    /**
     * Picks the concrete screen: Mix always gets the private mix fragment whatever isGroup says,
     * and other types split by video and group. Empty realm and room ids are left out of the
     * arguments, so onCreate reads them as null. The peer list is copied into an ArrayList, and a
     * null list makes the fragment the callee.
     */
    public static BaseCallFragment newInstance(final ConferenceType callType, boolean isGroup, String realmIdentifier, String roomId, List<Integer> pids) {
        BaseCallFragment frag = null;

        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(realmIdentifier)) {
            bundle.putString("user_selected_realm_identifier", realmIdentifier);
        }
        if (pids != null) {
            bundle.putIntegerArrayList("peer_user_ids", Lists.newArrayList(pids));
        }
        if (!TextUtils.isEmpty(roomId)) {
            bundle.putString("room_id", roomId);
        }

        boolean isVideo = callType == ConferenceType.Video;
        switch (callType) {
            case Mix: {
                frag = MixCallPrivateFragment.newInstance();
                break;
            }
            default: {
                if (isVideo) {
                    frag = isGroup ? VideoCallGroupFragment.newInstance() : VideoCallPrivateFragment.newInstance();
                } else {
                    frag = isGroup ? AudioCallGroupFragment.newInstance() : AudioCallPrivateFragment.newInstance();
                }
                break;
            }
        }
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Shared click handler for the bound buttons.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_hangup: {
                // Group calls ask for confirmation first: a negative answer or a cancel only
                // dismisses the dialog, and any other action hangs up.
                if (this instanceof AudioCallGroupFragment || this instanceof VideoCallGroupFragment) {
                    DialogManager.getSharedInstance().showHangUpDialog(getActivity(), (dialog, which) -> {
                        if (which == DialogAction.NEGATIVE) {
                            DialogManager.getSharedInstance().dismiss();
                        } else {
                            hangUp();
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DialogManager.getSharedInstance().dismiss();
                        }
                    });
                } else {
                    hangUp();
                }
                break;
            }
            case R.id.btn_mute: {
                // The button state is read back from the manager after toggling, not flipped
                // locally.
                QuickbloxManagerBase.getOrCreate(realmIdentifier).muteAudio();
                btnMute.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isUserInCall(0));
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        stopRingbacktone();
        hangUp();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getArguments() != null) {
            this.peerIds = getArguments().getIntegerArrayList("peer_user_ids");
            this.realmIdentifier = getArguments().getString("user_selected_realm_identifier", null);
            this.roomId = getArguments().getString("room_id", null);
        }

        this.taskHandler = new BaseCallFragment.TaskHandler(this);
        EventObserver.shared().register(this);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One stream is enough for the single ringback sample; API levels below Lollipop use the
        // legacy constructor with the voice-call stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            AudioAttributes attrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).build();
            builder.setMaxStreams(1).setAudioAttributes(attrs);
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 5);
        }
        // Loading is asynchronous, so the tone may become ready before or after executeCallOut.
        // Both paths try to play it, and doRingbacktone's guard keeps it from playing twice.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
                if (QuickbloxManagerBase.getOrCreate(realmIdentifier).hasSession("Call out")) {
                    doRingbacktone();
                }
            }
        });
        ringback_tone = soundPool.load(getContext(), R.raw.ringback_tone, 0);
        isCaller = peerIds != null;
        checkLoginOrStartCall();
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventObserver.shared().unRegister(this);
        taskHandler.removeMessages(0);
        taskHandler.removeMessages(1);
        stopRingbacktone();
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Synchronized with stopRingbacktone. It plays only while a "Call out" session exists, the
     * tone is allowed and playingID is still 0. Because a stop sets playingID to -1, a stopped
     * tone never restarts on this fragment. Loop -1 repeats the sample until it is stopped.
     */
    protected synchronized void doRingbacktone() {
        if (QuickbloxManagerBase.getOrCreate(realmIdentifier).hasSession("Call out") && !stopRingbackTone && this.playingID == 0) {
            this.playingID = this.soundPool.play(ringback_tone, 1, 1, 0, -1, 1);
        }
    }

    @com.google.common.eventbus.Subscribe
    public void event(RTCSessionEvent evt) {
        if (evt.getSessionType() == RTCSessionType.CloseSession) {
            NotificationUtils.Companion.cancelNotification(999);
            isEndCall = true;

            taskHandler.removeCallbacksAndMessages(null);
            stopRingbacktone();
            DialogManager.getSharedInstance().dismiss();
            mTransparentMask.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.didEndRTCCall(callTime());
            }
        }
    }

    @com.google.common.eventbus.Subscribe
    public void event(LoginStateEvent loginStateEvent) {
        if (!isEndCall) {
            if (loginStateEvent.isLogged()) {
                executeCallOut();
            }
        }
    }

    @com.google.common.eventbus.Subscribe
    public void event(VideoTrackEvent event) {
        if (!event.isLocalTrack()) {
            stopRingbacktone();
            if (this.startMillis == 0) {
                this.startMillis = (new Date()).getTime();
                this.taskHandler.sendEmptyMessageDelayed(0, 300);
                this.taskHandler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    @com.google.common.eventbus.Subscribe
    public void event(AudioTrackEvent event) {
        if (event.isLocalTrack()) {
            btnMute.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isUserInCall(0));
        } else {
            stopRingbacktone();
            if (this.startMillis == 0) {
                this.startMillis = (new Date()).getTime();
                this.taskHandler.sendEmptyMessageDelayed(0, 300);
                this.taskHandler.sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    @Override
    public void onHomePressed() {
        if (mListener != null) {
            NotificationUtils.Companion.showNotification(null, getResources().getString(R.string.text_videocall_connected), false, 999);
        }
    }

    @Override
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }

    /**
     * isEndCall is set first so later login results and events are ignored. The mask is shown
     * while the manager hangUp call waits 500 ms on the task handler.
     */
    private void hangUp() {
        isEndCall = true;
        if (mTransparentMask != null) {
            mTransparentMask.setVisibility(View.VISIBLE);
        }
        taskHandler.postDelayed(new Runnable() {
            public void run() {
                QuickbloxManagerBase.getOrCreate(realmIdentifier).hangUp();
            }
        }, 500);
    }

    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    /**
     * A lower reading than the baseline shows the black mask, and any other reading hides it. For
     * example, with a baseline of 5, a reading of 0 shows it and a reading of 5 hides it.
     */
    public void onSensorChanged(SensorEvent event) {
        // The first proximity reading serves as the baseline for "near".
        if (firstProximityValue == -1) {
            float value = event.values[0];
            firstProximityValue = value;
        } else if (event.values[0] < firstProximityValue) {
            mBlackMask.setVisibility(View.VISIBLE);
        } else {
            mBlackMask.setVisibility(View.GONE);
        }
    }

    /**
     * A positive playingID means the tone is already playing, so a recreated view gets the waiting
     * UI again.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (playingID > 0) {
            setWaitInviting();
        }
    }

    public void setListener(BaseCallListener listener) {
        mListener = listener;
    }

    /**
     * The flag is set before the early return, so a tone that has not started yet is also blocked.
     * playingID becomes -1 rather than 0 so doRingbacktone will not play it again.
     */
    protected synchronized void stopRingbacktone() {
        stopRingbackTone = true;
        if (playingID <= 0) {
            return;
        }
        soundPool.stop(playingID);
        playingID = -1;
    }
}
