/*
 * Drives the screen for a one-to-one mixed audio and video call: it starts the session by calling
 * the first id in peerIds, shows that peer's name and avatar, and mirrors speaker, local video and
 * remote video state in its views. Button clicks change state on the QuickbloxManagerBase for
 * realmIdentifier, then post messages to a TaskHandler that redraws views and re-enables the
 * button 500 ms later. Event-bus callbacks for video tracks, audio device changes and peer video
 * toggles either update views directly or go through the same handler. The view fields are filled
 * by MixCallPrivateFragment_ViewBinding and set to null on unbind, so view code either checks for
 * null or runs inside the handler's NullPointerException catch.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.ui.RTCVideoView;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.observer.AudioDeviceChangeEvent;
import com.tellanix.uim.utils.observer.PeerVideoEvent;
import com.tellanix.uim.utils.observer.VideoTrackEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class MixCallPrivateFragment extends BaseCallFragment {
  ImageButton btnVideo;
  RTCVideoView rtcLocalView;
  RTCVideoView rtcRemoteView;
  ImageButton btnSwitch;
  ImageButton btnSpeaker;
  ImageView avatar;
  TextView callerName;
  TextView callTime;
  TextView callType;
  /**
   * Created in onCreate, so it exists before onViewCreated posts its first messages; it is bound
   * to the looper of the thread that runs onCreate, which is where view updates and button
   * re-enables run.
   */
  private Handler taskHandler;
  /**
   * Text for callType: the inviting string from setWaitInviting, then the connected string once a
   * remote track arrives; kept here so onViewCreated and onResume can redraw it.
   */
  private String callStatus;

  public static MixCallPrivateFragment newInstance() {
    return new MixCallPrivateFragment();
  }

  /**
   * Sets the name, then loads the avatar from a local file path with a circular crop; an empty
   * avatar path leaves the current image as it is.
   */
  private void refreshPeerInfo(APIUser currentUser) {
    if (callerName != null) {
      callerName.setText(currentUser.getFullName());
    }

    if (avatar != null && !TextUtils.isEmpty(currentUser.getAvatar())) {
      RequestOptions requestOptions = new RequestOptions()
          .circleCrop();
      Glide
          .with(this)
          .load(new File(currentUser.getAvatar()))
          .apply(requestOptions)
          .into(avatar);
    }
  }

  /**
   * true shows the remote video and hides name and avatar; false does the reverse, so the peer's
   * identity shows only while no remote video plays.
   */
  private void showRemoveView(boolean enable) {
    if (rtcRemoteView != null) {
      rtcRemoteView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    if (callerName != null) {
      callerName.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

    if (avatar != null) {
      avatar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }

  }

  /**
   * Called only from TaskHandler, whose NullPointerException catch covers a btnSpeaker already
   * cleared by unbind.
   */
  private void updateAudioViews() {
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    boolean available = quickbloxManager.isSpeakerphoneOn();
    btnSpeaker.setActivated(available);
  }

  /**
   * Leaves callType unchanged while callStatus is still null or empty, e.g. before setWaitInviting
   * or the first remote track.
   */
  private void updateCallState() {
    if (callType != null && !TextUtils.isEmpty(callStatus)) {
      callType.setText(callStatus);
    }
  }

  private void updatePeerInfo() {
    // Only the first peer id is used; a null entry means there is nothing to show.
    Integer currentUserId = peerIds.get(0);
    if (currentUserId == null) {
      return;
    }
    // Users already stored in Realm come from MediaFileUtils.fetchUser; any other id is requested
    // as a string through FriendPushNotifier. Both listeners are scoped to the activity, so the
    // Tasks API drops them once it stops.
    if (RealmManager.getInstance(realmIdentifier).containsUser(currentUserId)) {
      MediaFileUtils.fetchUser(currentUserId, realmIdentifier).addOnSuccessListener(getActivity(), new OnSuccessListener<APIUser>() {
        @Override
        public void onSuccess(APIUser result) {
          refreshPeerInfo(result);
        }
      });
    } else {
      FriendPushNotifier friendPushNotifier = FriendPushNotifier.getInstance(realmIdentifier);
      friendPushNotifier.fetchUsers(currentUserId.toString()).addOnSuccessListener(getActivity(), (OnSuccessListener<List<APIUser>>) result -> {
        // An empty list leaves the name and avatar as they are.
        if (result.size() == 0) {
          return;
        }
        refreshPeerInfo(result.get(0));
      });
    }
  }

  private void updateVideoViews() {
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    // Video controls count as available only while the local video is on.
    updateVideoViews(!quickbloxManager.isVideoMuted());
  }

  /**
   * onViewCreated passes false, so the call starts with the local preview and camera-switch button
   * hidden.
   */
  private void updateVideoViews(boolean available) {
    btnVideo.setActivated(available);
    rtcLocalView.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
    btnSwitch.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  protected ConferenceType calType() {
    return ConferenceType.Mix;
  }

  @Override
  protected boolean isGroup() {
    return false;
  }

  @Override
  protected int layoutRes() {
    return R.layout.fragment_mixcall_private;
  }

  @Override
  protected void setWaitInviting() {
    callStatus = getResources().getString(R.string.text_rtc_inviting);
    updateCallState();
  }

  @Override
  protected void updateCallTime(String callTime) {
    // getResources throws IllegalStateException while the fragment is not attached; the time
    // update is then dropped.
    try {
      String strTime = String.format(getResources().getString(R.string.text_calltime), callTime);
      this.callTime.setText(strTime);
    } catch (IllegalStateException ex) {
    }
  }

  public void clickVideo(View view) {
    // The button is disabled at once and re-enabled 500 ms later by CLICKABLE_VIDEO, limiting
    // toggles to one per half second; REFRESH_VIDEO_VIEWS is queued first so the views show the
    // new mute state.
    view.setEnabled(false);
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    quickbloxManager.toggleVideoState();
    taskHandler.sendEmptyMessage(TaskHandler.REFRESH_VIDEO_VIEWS);
    taskHandler.sendEmptyMessageDelayed(TaskHandler.CLICKABLE_VIDEO, 500L);
  }

  public void clickSwitch(View view) {
    // Same 500 ms lockout as clickVideo, released by CLICKABLE_SWITCH.
    view.setEnabled(false);
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    quickbloxManager.switchCamera();
    taskHandler.sendEmptyMessageDelayed(TaskHandler.CLICKABLE_SWITCH, 500L);
  }

  public void clickLoud(View view) {
    view.setEnabled(false);

    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    quickbloxManager.toggleAudioOutput();

    // Queued after toggleAudioOutput so btnSpeaker reflects the new speakerphone state.
    taskHandler.sendEmptyMessage(TaskHandler.REFRESH_AUDIO_VIEWS);
    taskHandler.sendEmptyMessageDelayed(TaskHandler.CLICKABLE_SPEAKER, 500L);
  }

  @Override
  public void event(VideoTrackEvent event) {
    super.event(event);
    // Local tracks render in the local preview and remote tracks in the remote view; the last
    // argument is true only for remote tracks. A remote track also marks the call as connected and
    // reveals the call timer.
    RTCVideoView rtcVideoView = event.isLocalTrack() ? rtcLocalView : rtcRemoteView;
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    quickbloxManager.attachVideoView(event.getUserID(), rtcVideoView, !event.isLocalTrack());
    if (!event.isLocalTrack()) {
      callTime.setVisibility(View.VISIBLE);
      callStatus = getResources().getString(R.string.text_rtc_connected);
      updateCallState();
    }
  }

  @com.google.common.eventbus.Subscribe
  public void event(AudioDeviceChangeEvent action) {
    // The event can arrive after unbind has cleared the views; it is then ignored.
    if (btnSpeaker == null) {
      return;
    }
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    btnSpeaker.setActivated(quickbloxManager.isSpeakerphoneOn());
  }

  @com.google.common.eventbus.Subscribe
  public void event(PeerVideoEvent event) {
    // Posted rather than handled here, so showRemoveView runs on the handler's looper thread; the
    // flag travels as a boxed Boolean in obj.
    taskHandler.sendMessage(
        Message.obtain(taskHandler,
            TaskHandler.REMOTE_VIDEO_ENABLE, event.isEnable()));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    taskHandler = new TaskHandler(this);
  }

  @Override
  public void onDestroyView() {
    // Releases both video renderers before the superclass tears down the view.
    if (rtcLocalView != null) {
      rtcLocalView.release();
    }
    if (rtcRemoteView != null) {
      rtcRemoteView.release();
    }
    super.onDestroyView();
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
    ((BaseActivity) getActivity()).registerProximitySensor(false, this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Resets the screen to its pre-connection state: time 00:00, current status text, local video
    // hidden. The audio and peer refreshes are posted, so they run after this method returns.
    updateCallTime("00:00");
    updateCallState();
    updateVideoViews(false);
    // Places the local preview surface above other media surfaces such as the remote view.
    rtcLocalView.setZOrderMediaOverlay(true);
    taskHandler.sendEmptyMessage(TaskHandler.REFRESH_AUDIO_VIEWS);
    taskHandler.sendEmptyMessage(TaskHandler.REFRESH_PEER_INFO);
  }

  @Override
  protected Task<Void> executeCreateSession() {
    QuickbloxManagerBase quickbloxManager = QuickbloxManagerBase.getOrCreate(realmIdentifier);
    // Calls exactly one user, the first id in peerIds.
    return quickbloxManager.callUsers(null, new int[]{peerIds.get(0)});
  }

  // Runs view updates for the fragment, holding it only weakly
  static class TaskHandler extends Handler {
    /**
     * REFRESH_* codes redraw from manager or peer data, CLICKABLE_* codes end a button's 500 ms
     * lockout, and REMOTE_VIDEO_ENABLE carries a Boolean in obj.
     */
    static final int REFRESH_VIDEO_VIEWS = 1;
    static final int CLICKABLE_VIDEO = 2;
    static final int CLICKABLE_SWITCH = 3;
    static final int CLICKABLE_SPEAKER = 4;
    static final int REFRESH_AUDIO_VIEWS = 5;
    static final int REMOTE_VIDEO_ENABLE = 6;
    static final int REFRESH_PEER_INFO = 7;

    /**
     * Lets the fragment be collected while delayed messages are still queued; handleMessage then
     * gets null and ignores the message.
     */
    private WeakReference<MixCallPrivateFragment> weakReference;

    private TaskHandler(MixCallPrivateFragment cls) {
      weakReference = new WeakReference<>(cls);
    }

    @Override
    public void handleMessage(Message message) {
      MixCallPrivateFragment cls = weakReference.get();
      if (cls == null) {
        return;
      }
      // A NullPointerException, e.g. from a view field cleared by unbind while a delayed message
      // was pending, is swallowed, so late messages do nothing.
      try {
        switch (message.what) {
          case REFRESH_AUDIO_VIEWS:
            cls.updateAudioViews();
            return;
          case REFRESH_VIDEO_VIEWS:
            cls.updateVideoViews();
            return;
          case REFRESH_PEER_INFO:
            cls.updatePeerInfo();
            break;
          case CLICKABLE_VIDEO:
            cls.btnVideo.setEnabled(true);
            return;
          case CLICKABLE_SWITCH:
            cls.btnSwitch.setEnabled(true);
            return;
          case CLICKABLE_SPEAKER:
            cls.btnSpeaker.setEnabled(true);
            return;
          case REMOTE_VIDEO_ENABLE:
            // obj is the Boolean posted by the PeerVideoEvent handler.
            cls.showRemoveView((Boolean) message.obj);
            break;
          default:
            return;
        }
      } catch (NullPointerException ex) {
      }
    }
  }
}
