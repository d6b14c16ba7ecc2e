/*
 * Runs the screen for a one-to-one audio call on top of BaseCallFragment. It shows the peer's name
 * and avatar, the call status, elapsed time, a connection indicator and a loudspeaker toggle. On
 * start it syncs the speaker button and fetches the peer's profile in the background, then fills
 * in the views if they are still bound. A remote track event marks the call connected and shows
 * the timer, while a local track with the speaker on switches the output. The base class supplies
 * the timer text and the connection state through overridden callbacks, and pause and resume
 * toggle proximity sensor registration.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.R;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.observer.AudioDeviceChangeEvent;
import com.tellanix.uim.utils.observer.AudioTrackEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.common.eventbus.Subscribe;

import java.io.File;

public class AudioCallPrivateFragment extends BaseCallFragment {

    ImageView avatar;
    TextView callerName;
    TextView callType;
    ImageButton btnLoud;
    TextView callTime;
    TextView connectStatus;

    /**
     * Last status text, kept so that onResume can put it back on the view.
     */
    private String callStatus;

    public static AudioCallPrivateFragment newInstance() {
        final AudioCallPrivateFragment fragment = new AudioCallPrivateFragment();
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_audiocall_private;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ConferenceType calType() {
        return ConferenceType.Audio;
    }

    @Override
    protected boolean isGroup() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped once the call has ended, so a finished call neither fetches the peer again nor
        // reads the speaker state.
        if (!isEndCall) {
            btnLoud.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isSpeakerphoneOn());
            refreshPeerInfo();
        }
    }

    @Override
    public void onPause() {
        ((BaseActivity) getActivity()).registerProximitySensor(true, this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCallState();
        // The connection indicator is hidden on every resume until updateCallStatus shows it
        // again.
        connectStatus.setVisibility(View.INVISIBLE);
        ((BaseActivity) getActivity()).registerProximitySensor(false, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timer reads 00:00, formatted through text_calltime, until the base class reports
        // elapsed time.
        updateCallTime("00:00");
    }

    private void refreshPeerInfo() {
        final Integer callerId;
        // The first peer id is used; with no peers, the manager's caller id is used instead.
        if (peerIds != null && peerIds.size() > 0) {
            callerId = peerIds.get(0);
        }
        else {
            callerId = QuickbloxManagerBase.getOrCreate(realmIdentifier).getCallerId();
        }
        // Nothing is fetched without a caller id or while the fragment is detached.
        if (callerId != null && getActivity() != null) {
            // Tying the listener to the activity removes it when the activity stops; the view
            // fields are null-checked because the fetch may finish after unbind.
            MediaFileUtils.fetchUser(callerId,realmIdentifier).addOnSuccessListener(getActivity(), (com.google.android.gms.tasks.OnSuccessListener<APIUser>) user -> {
                if (callerName != null) {
                    callerName.setText(user.getFullName());
                }
                String avatarURl = user.getAvatar();
                if (!TextUtils.isEmpty(avatarURl) && avatar != null) {
                    // The avatar value is loaded as a local file path and drawn cropped to a
                    // circle.
                    Glide.with(getActivity()).load(new File(avatarURl))
                            .apply(new RequestOptions().circleCrop())
                            .into(avatar);
                }
            });
        }
    }

    private void updateCallState() {
        if (callType != null && !TextUtils.isEmpty(callStatus)) {
            callType.setText(callStatus);
        }
    }

    @Override
    protected void setWaitInviting() {
        callStatus = getResources().getString(R.string.text_rtc_inviting);
        updateCallState();
    }

    @Override
    protected void updateCallTime(String time) {
        try {
            // If getResources throws IllegalStateException, this time update is skipped.
            String callTimeContent = String.format(getResources().getString(R.string.text_calltime), time);
            if (callTime != null) {
                callTime.setText(callTimeContent);
            }
        }
        catch (IllegalStateException ex) {
        }
    }

    @Override
    protected void updateCallStatus(boolean show) {
        if (connectStatus != null) {
            connectStatus.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void event(AudioTrackEvent event) {
        super.event(event);

        // When a local track arrives with the speaker on, the toggle moves output off the
        // speakerphone.
        if (event.isLocalTrack() && QuickbloxManagerBase.getOrCreate(realmIdentifier).isSpeakerphoneOn()) {
            QuickbloxManagerBase.getOrCreate(realmIdentifier).toggleAudioOutput();
        }

        // Remote audio counts as connected: the timer appears and the status reads connected.
        if (!event.isLocalTrack()) {
            callTime.setVisibility(View.VISIBLE);
            callStatus = getResources().getString(R.string.text_rtc_connected);
            updateCallState();
        }
    }

    @Subscribe
    public void event(AudioDeviceChangeEvent event) {
        if (btnLoud == null) {
            return;
        }
        btnLoud.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isSpeakerphoneOn());
    }

    public void clickLoud(View buttonView) {
        QuickbloxManagerBase.getOrCreate(realmIdentifier).toggleAudioOutput();
        btnLoud.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isSpeakerphoneOn());
    }

    @Override
    protected Task<Void> executeCreateSession() {
        return QuickbloxManagerBase.getOrCreate(realmIdentifier).inviteUsers(roomId, peerIds, false);
    }
}
