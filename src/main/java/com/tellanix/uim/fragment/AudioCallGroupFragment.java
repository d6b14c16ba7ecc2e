/*
 * Runs the screen for a group audio call on top of BaseCallFragment. It lists participants in a
 * RecyclerView through AudioCallAdapter and shows a member count header, a call status line and a
 * loudspeaker toggle. Remote track events from the base class add or remove rows and mark the call
 * connected, and one second later a Handler hides the status line. The speaker button follows both
 * its own clicks and audio device change events. Pause and resume toggle proximity sensor
 * registration, and row waveforms are unregistered from the shared EventObserver before the view
 * is destroyed.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.AudioCallAdapter;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.ui.WaveFormView;
import com.tellanix.uim.utils.observer.AudioDeviceChangeEvent;
import com.tellanix.uim.utils.observer.AudioTrackEvent;
import com.tellanix.uim.utils.observer.EventObserver;

import com.google.android.gms.tasks.Task;
import com.google.common.eventbus.Subscribe;

import java.lang.ref.WeakReference;

public class AudioCallGroupFragment extends BaseCallFragment {

    RecyclerView recyclerView;
    ImageButton btnLoud;
    TextView view_Header;
    TextView callType;

    private AudioCallAdapter mAdapter;

    /**
     * Last status text, kept so that onResume can put it back on the view.
     */
    private String callStatus;

    public static AudioCallGroupFragment newInstance() {
        final  AudioCallGroupFragment fragment = new  AudioCallGroupFragment();
        return fragment;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_audiocall_group;
    }

    @Override
    protected ConferenceType calType() {
        return ConferenceType.Audio;
    }

    @Override
    protected boolean isGroup() {
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        taskHandler = new TaskHandler(this);
    }

    private void updateCallState(){
        // Skips the update while the view is unbound or before any status is set, which leaves the
        // layout's own text in place.
        if (callType != null && !TextUtils.isEmpty(callStatus)) {
            callType.setText(callStatus);
        }
    }

    public void clickLoud( View buttonView) {
        // The speaker state is read back after the toggle, so the button shows the actual output.
        QuickbloxManagerBase.getOrCreate().toggleAudioOutput();
        btnLoud.setActivated(QuickbloxManagerBase.getOrCreate().isSpeakerphoneOn());
    }

    @Override
    protected void setWaitInviting(){
        callStatus = getResources().getString(R.string.text_rtc_inviting);
        updateCallState();
    }

    @Override
    public void onDestroyView() {
        //Before destroy
        if (recyclerView != null) {
            // Only rows attached at this moment are visited; each one's waveform is unregistered
            // from the shared EventObserver.
            for (int i=0; i<recyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if(holder != null && holder instanceof AudioCallAdapter.AudioCallViewHolder) {
                    WaveFormView waveFormView = ((AudioCallAdapter.AudioCallViewHolder) holder).getWaveForm();
                    EventObserver.shared().unRegister(waveFormView);
                }
            }
        }
        super.onDestroyView();
    }

    /**
     * onPause passes true and onResume passes false to registerProximitySensor, each time with
     * this fragment.
     */
    @Override
    public void onPause() {
        ((BaseActivity)getActivity()).registerProximitySensor(true, this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCallState();
        ((BaseActivity)getActivity()).registerProximitySensor(false, this);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header starts at zero members; event updates it from the adapter's row count.
        String strMember = String.format(getResources().getString(R.string.text_members), 0);
        view_Header.setText(strMember);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAdapter = new AudioCallAdapter(realmIdentifier);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void event(AudioTrackEvent event) {
        super.event(event);
        // A removal drops the user's row, and a remote track adds a row and marks the call
        // connected; local tracks add no row.
        if(event.isRemove()) {
            mAdapter.removeUser(event.getUserID());
        }
        else if(!event.isLocalTrack()) {
            mAdapter.addUser(event.getUserID(), event.isLocalTrack());
            callStatus = getResources().getString(R.string.text_rtc_connected);
            updateCallState();
            // handleMessage ignores the what value: after one second it always hides the status
            // line.
            taskHandler.sendEmptyMessageDelayed(0, 1000);
        }

        // When a local track arrives with the speaker on, the toggle moves output off the
        // speakerphone.
        if(event.isLocalTrack() && QuickbloxManagerBase.getOrCreate().isSpeakerphoneOn()) {
            QuickbloxManagerBase.getOrCreate().toggleAudioOutput();
        }

        // Counts only remote rows. Example: two remote adds and then one removal show a count of
        // 1.
        String strMember = String.format(getResources().getString(R.string.text_members), mAdapter.getItemCount());
        view_Header.setText(strMember);
    }

    @Subscribe
    public void event(AudioDeviceChangeEvent event) {
        // Device events can arrive after unbind, and a null button ends handling.
        if(btnLoud == null) { return; }
        btnLoud.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isSpeakerphoneOn());
    }

    @Override
    protected Task<Void> executeCreateSession() {
        // Creates the session by inviting the users in peerIds to roomId through this realm's
        // manager.
        return QuickbloxManagerBase.getOrCreate(realmIdentifier).inviteUsers(roomId, peerIds, false);
    }

    /**
     * Static and holding the fragment only weakly, so a delayed message keeps no strong reference
     * to the fragment.
     */
    static class TaskHandler extends Handler {
        private WeakReference<AudioCallGroupFragment> weak;

        TaskHandler(AudioCallGroupFragment fragment) {
            weak = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioCallGroupFragment fragment = weak.get();
            if(fragment == null) { return; }
            // callType is null after unbind; the resulting NullPointerException is swallowed, so a
            // late message has no effect.
            try {
                fragment.callType.setVisibility(View.GONE);
            }
            catch (NullPointerException e) {

            }
        }
    }

    /**
     * Created in onCreate and used only for the one-second hide of the status line.
     */
    private Handler taskHandler;

}
