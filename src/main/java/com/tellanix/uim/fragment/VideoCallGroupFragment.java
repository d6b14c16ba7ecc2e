/*
 * Group video call screen that shows each participant's track in a grid. Video track events from
 * the base call fragment add or remove grid items by user id. They also update the call-status
 * label and schedule two delayed messages on a weakly held handler. Message 0 hides the status
 * label after one second, and message 1 resizes the grid's columns half a second later.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.adapter.VideoGridAdapter;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.observer.VideoTrackEvent;

import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class VideoCallGroupFragment extends BaseCallFragment {

	ImageButton btnVideo;
	TextView callType;
	RecyclerView recyclerView;

	/**
	 * Last status text. It is kept so that onResume can apply it to the label if it was set while
	 * the view did not exist.
	 */
	private String callStatus;

	private VideoGridAdapter mAdapter;
	private TaskHandler taskHandler;

	public static VideoCallGroupFragment newInstance() {
		return new VideoCallGroupFragment();
	}

	/**
	 * Does nothing until the label is bound and a status exists; onResume and setWaitInviting call
	 * it again later.
	 */
	private void updateCallState() {
		if (callType == null || TextUtils.isEmpty(callStatus)) {
			return;
		}

		callType.setText(callStatus);
	}

	@Override
	protected int layoutRes() {
		return R.layout.fragment_videocall_group;
	}

	@Override
	protected ConferenceType calType() {
		return ConferenceType.Video;
	}

	public void clickCallControl(View view) {
		int id = view.getId();
		if (id == R.id.btn_video) {
			// The button's activated state is flipped locally before the manager toggles the
			// video, so the icon follows each tap.
			view.setActivated(!view.isActivated());
			QuickbloxManagerBase.getOrCreate().toggleVideoState();
		} else if (id == R.id.btn_switch) {
			QuickbloxManagerBase.getOrCreate().switchCamera();
		}
	}

	/**
	 * The handler holds the fragment weakly, so a pending delayed message does not keep a
	 * destroyed fragment alive; if it has been collected, the message is dropped.
	 */
	private static class TaskHandler extends Handler {
		private final WeakReference<VideoCallGroupFragment> weak;

		private TaskHandler(VideoCallGroupFragment fragment) {
			this.weak = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				VideoCallGroupFragment fragment = weak.get();
				if (fragment == null) {
					return;
				}

				try {
					// callType is nulled by unbind; the catch turns a late message after that into
					// a no-op.
					fragment.callType.setVisibility(View.GONE);
				} catch (NullPointerException e) {
					// Do nothing
				}
				break;
			case 1:
				fragment = weak.get();
				if (fragment == null) {
					return;
				}

				RecyclerView.LayoutManager lm = fragment.recyclerView.getLayoutManager();
				if (lm instanceof GridLayoutManager) {
					int spanCount = MediaFileUtils.mapToBucket(weak.get().mAdapter.getItemCount());
					GridLayoutManager gm = (GridLayoutManager) lm;
					// setSpanCount is called only when the computed column count differs from the
					// current one, which avoids needless relayouts.
					if (gm.getSpanCount() == spanCount) {
						break;
					}
					gm.setSpanCount(spanCount);
				}
			}
		}
	}

	@Override
	public void event(VideoTrackEvent event) {
		super.event(event);
		// Clearing pending messages first means only the latest timers run. For example, two
		// remote events 200 ms apart cause a single resize 500 ms after the second event, and a
		// single hide 1000 ms after it.
		taskHandler.removeCallbacksAndMessages(null);
		if (event.isRemove()) {
			mAdapter.removeItem(event.getUserID());
		} else {
			if (event.isLocalTrack()) {
				// The button's activated state reflects the manager's mute flag after a local
				// track arrives.
				btnVideo.setActivated(QuickbloxManagerBase.getOrCreate().isVideoMuted());
			} else {
				callStatus = getResources().getString(R.string.text_rtc_connected);
				updateCallState();
				taskHandler.sendEmptyMessageDelayed(0, 1000);
			}
			mAdapter.addItem(event.getUserID(), event.isLocalTrack());
		}
		taskHandler.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	protected Task<Void> executeCreateSession() {
		return QuickbloxManagerBase.getOrCreate(realmIdentifier).inviteUsers(roomId, peerIds, true);
	}

	@Override
	protected boolean isGroup() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isVideo = true;
		mAdapter = new VideoGridAdapter(realmIdentifier);
		super.onCreate(savedInstanceState);
		taskHandler = new TaskHandler(this);
	}

	@Override
	public void onDestroyView() {
		// Pending messages are cancelled before teardown so they do not reach a view being
		// destroyed. Then each visible grid holder's video view is released.
		taskHandler.removeCallbacksAndMessages(null);
		if (recyclerView != null) {
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				RecyclerView.ViewHolder v = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
				if (v != null && v instanceof VideoGridAdapter.ViewHolder) {
					((VideoGridAdapter.ViewHolder) v).getVideoView().release();
				}
			}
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
		// The grid starts at one column; message 1 adjusts it once items arrive.
		recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 1));
		recyclerView.setAdapter(mAdapter);
	}
}
