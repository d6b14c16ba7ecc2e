/*
 * One-to-one video call screen with fixed local and remote video views. Each track event from the
 * base call fragment is attached to one of the two views by the QuickBlox manager. A local track
 * syncs the video button with the mute state. A remote track shows a connected status that a
 * weakly held handler hides one second later.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.ui.RTCVideoView;
import com.tellanix.uim.utils.observer.VideoTrackEvent;

import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class VideoCallPrivateFragment extends BaseCallFragment {
	static final String TAG = "VideoCallPrivateFragment";

	RTCVideoView localView;
	RTCVideoView remoteView;
	ImageButton btnVideo;
	TextView callType;

	/**
	 * Kept so that onResume or setWaitInviting can reapply it once callType is bound.
	 */
	private String callStatus;
	private Handler taskHandler;

	public static VideoCallPrivateFragment newInstance() {
		return new VideoCallPrivateFragment();
	}

	private void updateCallState() {
		if (callType == null || TextUtils.isEmpty(callStatus)) {
			return;
		}

		callType.setText(callStatus);
	}

	@Override
	protected int layoutRes() {
		return R.layout.fragment_videocall_private;
	}

	@Override
	protected ConferenceType calType() {
		return ConferenceType.Video;
	}

	/**
	 * btn_video flips its activated state and then toggles video; btn_switch only switches camera.
	 * Any other id is ignored.
	 */
	public void clickCallControl(View view) {
		int id = view.getId();
		if (id == R.id.btn_video) {
			view.setActivated(!view.isActivated());
			QuickbloxManagerBase.getOrCreate(realmIdentifier).toggleVideoState();
		} else if (id == R.id.btn_switch) {
			QuickbloxManagerBase.getOrCreate(realmIdentifier).switchCamera();
		}
	}

	@Override
	public void event(VideoTrackEvent event) {
		super.event(event);
		RTCVideoView view;
		// Events are routed by track origin only, so a later event of the same kind reattaches to
		// the same view.
		if (event.isLocalTrack()) {
			view = localView;
		} else {
			view = remoteView;
		}
		// The last argument is true only for a remote track.
		QuickbloxManagerBase.getOrCreate(realmIdentifier).attachVideoView(event.getUserID(), view,
				!event.isLocalTrack());
		if (event.isLocalTrack()) {
			btnVideo.setActivated(QuickbloxManagerBase.getOrCreate(realmIdentifier).isVideoMuted());
		} else {
			callStatus = getResources().getString(R.string.text_rtc_connected);
			updateCallState();
			// After one second, any message reaching TaskHandler hides the status label.
			taskHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	@Override
	protected Task<Void> executeCreateSession() {
		return QuickbloxManagerBase.getOrCreate(realmIdentifier).inviteUsers(roomId, peerIds, true);
	}

	@Override
	protected boolean isGroup() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// isVideo is set before super.onCreate runs, and the handler is created after it.
		isVideo = true;
		super.onCreate(savedInstanceState);
		taskHandler = new TaskHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Both renderers are released before super.onDestroyView; null checks cover a view that
		// was never bound.
		if (localView != null) {
			localView.release();
		}
		if (remoteView != null) {
			remoteView.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateCallState();
	}

	@Override
	protected void setWaitInviting() {
		callStatus = getResources().getString(R.string.text_rtc_inviting);
		updateCallState();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// localView must already be bound at this point, otherwise this throws
		// NullPointerException; the flag puts the local preview in the media overlay layer.
		localView.setZOrderMediaOverlay(true);
	}

	/**
	 * The handler ignores msg.what: every message hides the status label if the fragment still
	 * exists.
	 */
	static class TaskHandler extends Handler {
		private WeakReference<VideoCallPrivateFragment> weak;

		TaskHandler(VideoCallPrivateFragment fragment) {
			weak = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			VideoCallPrivateFragment fragment = weak.get();
			if (fragment == null) {
				return;
			}
			try {
				fragment.callType.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				// Do nothing
			}
		}
	}
}
