/*
 * Shows an incoming call screen that rings, displays the caller and lets the user accept or
 * reject. onCreate reads the realm identifier, registers for session events and starts a looping
 * ringtone once the sound pool finishes loading; onDestroy releases the pool and undoes the
 * speaker and observer setup. onStart reads the call type from the realm's call manager and fills
 * in the caller. onResume then stops the screen for an unknown call type, rejects the call after a
 * denied permission, or asks for camera and microphone access. Button taps and close-session
 * events reach the host through the listener it sets with setListener.
 */
package com.tellanix.uim.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IncomingcallViewFragment extends BaseFragment {

    private OnIncomingcallListener mListener;

    /**
     * True from the permission request in checkPermissions until its result arrives; while it is
     * true, onHomePressed does not notify the listener.
     */
    private boolean showNeedPermssion = false;
    /**
     * Set when any requested permission is denied; the next onResume then rejects the call instead
     * of asking again, and nothing here sets it back to false.
     */
    private boolean noPermission = false;

    /**
     * Starts as Unknown and is read again in each onStart; Unknown makes onResume stop the screen
     * and makes refreshPeerInfo skip all updates.
     */
    private ConferenceType callType = ConferenceType.Unknown;
    private String realmIdentifier;

    ImageView avatar;
    TextView callerName;
    TextView txtCallType;
    ImageView ivCallType;

    ImageButton btnAccept;

    private SoundPool soundPool;
    /**
     * Sample id returned by soundPool.load; the load-complete listener plays this id.
     */
    private int ringtone;

    // Updates caller name and avatar from the fetched user.
    private static class TaskHandler extends Handler {

        /**
         * Held weakly so a pending message does not keep a destroyed fragment alive; handleMessage
         * drops the message once the fragment has been collected.
         */
        private final WeakReference<IncomingcallViewFragment> fragment;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            IncomingcallViewFragment fragment = this.fragment.get();
            if (fragment == null) {
                return;
            }

            // msg.obj carries the APIUser posted by refreshPeerInfo; a message without a user is
            // ignored.
            APIUser user = (APIUser) msg.obj;
            if (user == null) {
                return;
            }

            // If unbind has already set callerName or avatar to null, the resulting
            // NullPointerException is caught and printed instead of ending the app.
            try {

                if (!TextUtils.isEmpty(user.getFullName())) {
                    fragment.callerName.setText(user.getFullName());
                }

                if (!TextUtils.isEmpty(user.getAvatar())) {

                    // The avatar is loaded from a local file path and cropped to a circle.
                    com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                            .circleCrop();
                    com.bumptech.glide.Glide.with(fragment)
                            .load(new File(user.getAvatar()))
                            .apply(options)
                            .into(fragment.avatar);
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        private TaskHandler(IncomingcallViewFragment friendFragment) {

            fragment = new WeakReference<>(friendFragment);
        }
    }

    /**
     * Built when the field is initialised, so the handler binds to the thread that creates the
     * fragment.
     */
    private TaskHandler taskHandler = new TaskHandler(this);

    public static IncomingcallViewFragment newInstance(final String realmIdentifier) {

        Bundle bundle = new Bundle();

        // A null or empty identifier is left out of the bundle, so onCreate then reads null for
        // it.
        if (!TextUtils.isEmpty(realmIdentifier)) {
            bundle.putString("user_selected_realm_identifier", realmIdentifier);
        }

        IncomingcallViewFragment fragment = new IncomingcallViewFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public IncomingcallViewFragment() {
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_incomingcall;
    }

    @Override
    protected String selectedRealmIdentifier() {

        // The base class gets its realm from the current domain id, not from realmIdentifier.
        return ExtensionsKt.getCurrentDomainId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // realmIdentifier is read before super.onCreate, so it is already set while the base
        // class's onCreate runs.
        if (getArguments() != null) {

            realmIdentifier = getArguments().getString("user_selected_realm_identifier", null);
        }

        super.onCreate(savedInstanceState);

        EventObserver.shared().register(this);

        // On API 21 and later the pool is built with attributes for call signalling; older
        // versions use the voice call stream. Both versions allow one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            SoundPool.Builder builder = new SoundPool.Builder();
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).build();

            builder.setMaxStreams(1).setAudioAttributes(attributes);
            soundPool = builder.build();

        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 5);
        }

        // The listener is set before load is called, so the load-complete callback cannot be
        // missed; if the fragment has left its activity by then, nothing plays.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {

            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            ((BaseActivity) activity).setSpeakerphoneOn(true);

            // A loop value of -1 repeats the ringtone until the pool is paused or released.
            soundPool.play(ringtone, 1, 1, 0, -1, 1);
        });
        ringtone = soundPool.load(getContext(), R.raw.ringtone, 0);
    }

    @Override
    public void onDestroy() {

        // Releasing the pool stops the looping ringtone; the speakerphone that was switched on
        // when loading finished is turned off again.
        soundPool.release();

        ((BaseActivity) getActivity()).setSpeakerphoneOn(false);

        EventObserver.shared().unRegister(this);

        App.shared().setIncomingNewSession(false);

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        // The call type is read again on every start, so refreshPeerInfo and onResume act on the
        // current call state.
        callType = QuickbloxManagerBase.getOrCreate(realmIdentifier).getCallState();
        refreshPeerInfo();
    }

    @Override
    public void onPause() {

        // While a permission request from checkPermissions is pending, pausing leaves the ringtone
        // playing.
        if (App.isFragmentForResult == false) {

            soundPool.autoPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        App.shared().setIncomingNewSession(true);

        soundPool.autoResume();

        // Unknown means there is no call to show, so the host is told to stop. Otherwise an
        // earlier denial rejects the call, and with no denial the permissions are checked.
        if (callType == ConferenceType.Unknown) {

            if (mListener != null) {
                mListener.onIncomingCallStop();
            }
        } else {

            if (noPermission) {

                QuickbloxManagerBase.getOrCreate(realmIdentifier).rejectCall();

            } else {

                checkPermissions();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onBackPressed() {

        // Back rejects the call and clears the incoming-session flag without notifying the
        // listener.
        QuickbloxManagerBase.getOrCreate(realmIdentifier).rejectCall();

        App.shared().setIncomingNewSession(false);
    }

    @Override
    public void onHomePressed() {

        if (mListener != null && showNeedPermssion == false) {
            mListener.onIncomingviewReject();
        }
    }

    @Override
    protected boolean connectedChatServer() {
        return QuickbloxManagerBase.getOrCreate(realmIdentifier).isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 99 matches the request made in checkPermissions. One denied entry in grantResults
        // is enough to set noPermission; an empty array leaves it unchanged.
        if (requestCode == 99) {

            App.isFragmentForResult = false;
            showNeedPermssion = false;

            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {

                    noPermission = true;
                    break;
                }
            }
        }
    }

    /**
     * Bound to both buttons. Accept is refused with a toast while the realm's call manager is
     * disconnected; reject notifies the listener before rejecting.
     */
    public void click(View view) {

        if (view.getId() == R.id.btn_reject) {

            if (mListener != null) {
                mListener.onIncomingviewReject();
            }

            QuickbloxManagerBase.getOrCreate(realmIdentifier).rejectCall();

        } else if (view.getId() == R.id.btn_accept) {

            if (connectedChatServer() == false) {

                Toast.makeText(getActivity(), getString(R.string.message_network_wrong), Toast.LENGTH_LONG).show();
                return;
            }

            if (mListener != null) {
                mListener.onIncomingviewAccept(realmIdentifier);
            }
        }
    }

    @com.google.common.eventbus.Subscribe
    public void event(RTCSessionEvent event) {

        RTCSessionType eventType = event.getSessionType();
        // Other session types are ignored. Closing dismisses any shared dialog before the host is
        // told to stop.
        if (eventType == RTCSessionType.CloseSession) {

            DialogManager.getSharedInstance().dismiss();

            if (mListener != null) {
                mListener.onIncomingCallStop();
            }
        }
    }

    private void refreshPeerInfo() {

        if (callType == ConferenceType.Unknown) {
            return;
        }

        // The text, icon and accept button all follow callType; Audio and Video each get their own
        // string, and any other type gets the generic new-call text.
        txtCallType.setText(getResources().getString(getCallTypeString()));
        ivCallType.setImageDrawable(getResources().getDrawable(getCallTypeImageRes()));
        btnAccept.setImageDrawable(getResources().getDrawable(getCallAcceptImageRes()));

        // With no caller id the call-type views stay updated, but the name and avatar are not
        // fetched.
        Integer peerID = QuickbloxManagerBase.getOrCreate(realmIdentifier).getCallerId();
        if (peerID == null) {
            return;
        }

        // A user that the realm database holds is fetched through MediaFileUtils; otherwise the
        // push notifier is asked and the first result is used. Both paths pass the user to
        // taskHandler.
        if (RealmManager.getInstance(realmIdentifier).hasUser(peerID)) {

            MediaFileUtils.fetchUser(peerID, realmIdentifier).addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<APIUser>() {
                @Override
                public void onSuccess(APIUser obj) {

                    Message message = Message.obtain();
                    message.obj = obj;

                    taskHandler.sendMessage(message);
                }
            });

        } else {

            FriendPushNotifier.getInstance(realmIdentifier).fetchUsers(peerID.toString())
                    .addOnSuccessListener(getActivity(), (com.google.android.gms.tasks.OnSuccessListener<List<APIUser>>) list -> {

                        // An empty list leaves the caller display unchanged.
                        if (list.size() == 0) { return; }

                        Message message = Message.obtain();
                        message.obj = list.get(0);

                        taskHandler.sendMessage(message);
                    });
        }
    }

    private int getCallTypeImageRes() {

        // Any type other than Video, including Audio, gets the audio icon.
        return callType == ConferenceType.Video ? R.mipmap.icon_phonecall_video : R.mipmap.icon_phonecall_audio;
    }

    private int getCallAcceptImageRes() {

        int drawableId = callType == ConferenceType.Video ? R.drawable.btn_videocall_accept : R.drawable.btn_phonecall_accept;
        return drawableId;
    }

    private int getCallTypeString() {

        switch (callType) {
            case Audio:
                return R.string.text_audiocall;

            case Video:
                return R.string.text_videocall;

            default:
                return R.string.text_newcall;
        }
    }

    private void checkPermissions() {

        List<String> permissions = new ArrayList<>();

        // The camera is requested only for video calls; the microphone is requested for every call
        // type.
        if (callType == ConferenceType.Video) {
            if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }

        if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // Nothing is requested when every permission is already granted. Otherwise
        // isFragmentForResult keeps onPause from pausing the ringtone, and showNeedPermssion
        // blocks onHomePressed until the result arrives.
        if (permissions.size() > 0) {

            App.isFragmentForResult = true;
            App.checkPassCode = false;

            showNeedPermssion = true;

            String[] mPermission = permissions.toArray(new String[permissions.size()]);
            requestPermissions(mPermission, 99);
        }
    }

    public void setListener(OnIncomingcallListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks to the host: accept with the realm id, reject, and stop when the call is gone or
     * its session closes.
     */
    public interface OnIncomingcallListener {

        void onIncomingviewAccept(String realmIdentifer);

        void onIncomingviewReject();

        void onIncomingCallStop();
    }
}
