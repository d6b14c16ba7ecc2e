package com.tellanix.uim.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Optional;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.AttachmentAdapter;
import com.tellanix.uim.adapter.ChatMessageAdapter;
import com.tellanix.uim.adapter.KnockAdapter;
import com.tellanix.uim.adapter.StickerAdapter;
import com.tellanix.uim.manager.api.models.Attach;
import com.tellanix.uim.manager.api.models.ChatMenu;
import com.tellanix.uim.manager.api.models.WebViewApp;
import com.tellanix.uim.manager.api.models.WebViewMessage;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.DefaultRoomViewModelListener;
import com.tellanix.uim.manager.realm.viewmodel.RoomViewModel;
import com.tellanix.uim.manager.realm.viewmodel.RoomViewModelListener;
import com.tellanix.uim.audio.AudioEngineManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.call.model.SyncState;
import com.tellanix.uim.ui.MentionSpan;
import com.tellanix.uim.ui.MoreMenu;
import com.tellanix.uim.ui.TimerPicker;
import com.tellanix.uim.ui.WaveFormView;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.work.WorkScheduler;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.briteria.aacenc.VoAACEncoder;

import com.google.android.gms.tasks.Task;

import io.realm.RealmQuery;

import kotlin.Unit;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * mFragmentNavigation, viewFragment, connectionState, showDialog, the permission checks and the
 * snackbar helpers are used here but not declared here, so they come from BaseFragment; layoutRes,
 * configureActionBar and selectedRealmIdentifier are overrides of it.
 */
public class ChatMessageFragment extends BaseFragment {
    final String TAG = "ChatMessageFragment";

    // intent request code
    private final int RequestCode_ChooseFile = 1;
    /**
     * Used only for the ACTION_VIEW started from a URL message; onActivityResult does nothing for
     * it beyond marking this room active again.
     */
    private final int RequestCode_MessageDetail = 2;
    /**
     * Only the pre-N photo path starts an activity with this code, and its result is read from
     * tmpFilePath rather than from the returned Intent.
     */
    private final int RequestCode_CameraImageFile = 3;
    /**
     * Both camera-record branches use this code: on N and above the result file is tmpFilePath,
     * below N the path comes from the result Intent's data URI.
     */
    private final int RequestCode_CameraVideoFile = 4;
    /**
     * Request code for the PictureSelector gallery opened by openChooseFile; the picked items come
     * back through PictureSelector.obtainMultipleResult.
     */
    private final int RequestCode_ChooseFile_Matisse = 5;
    /**
     * Positions in the two-entry list built by showCameraSelector: index 0 is the photo entry and
     * index 1 the record entry, so the list and these values must keep the same order.
     */
    private final int CAMERA_MODE_PHOTO = 0;
    private final int CAMERA_MODE_RECOD = 1;
    /**
     * Parent that openMask re-adds ivMask to, and the layout on which beginTransition runs before
     * the call panel or more menu changes.
     */
    ConstraintLayout rootLayout;
    /**
     * Handler for delayed work keyed by the TASK_ codes. It is created in onCreate and set to null
     * by removeHandlerTask; leaveChatRoom recreates it only when the room deletion fails.
     */
    private TaskHandler taskHandler;
    /**
     * Built in onCreate and handed to the RoomViewModel factory, so the model can report
     * forbids-talking changes and room deletion back to this fragment.
     */
    private RoomViewModelListener roomViewModelListener;
    /**
     * Assigned by onLongClicked when a recording starts, and set back to null inside the
     * completion listener that onTouch installs before stopping the recording.
     */
    private VoAACEncoder voAACEncoder;
    /**
     * Assigned in onCreate when the fragment has arguments; the send, delete, refresh and
     * mark-read paths read the room id from it.
     */
    private RoomViewModel roomViewModel;
    /**
     * Store owned by this fragment instance rather than the activity, so onDestroy can clear it
     * and release the RoomViewModel with the fragment.
     */
    private final ViewModelStore roomViewModelStore = new ViewModelStore();
    /**
     * Created in setupList with stackFromEnd; while it is null, isNeedScroll and
     * isNeedCancelReminder both answer true.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * Created in setupAdapter, then released and set to null in onDestroy; several Task callbacks
     * test it for null before refreshing because they can finish after that.
     */
    private ChatMessageAdapter mChatMessageAdapter;
    /**
     * Global layout listener built in setupAdapter, attached to the list's ViewTreeObserver in
     * setupList and removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyBoardListener;
    /**
     * Fetched in initUI; the panel openers, the timer button and the swipe panel use it to hide or
     * show the soft keyboard.
     */
    private InputMethodManager imm;
    /**
     * Output file of the pre-N photo capture or of the N-and-above video capture. onActivityResult
     * sends it when it is non-null, and checkComplete clears it after any send finishes.
     */
    private File tmpFilePath;
    private AttachmentAdapter attachAdapter;
    /**
     * Options menu stored by onCreateOptionsMenu. It is null until then, so
     * refreshWithForbidsTalking returns early, and messagesSelect reads it only when
     * selectorLayout is bound.
     */
    private Menu menu;
    /**
     * Created in initUI. Its callback rewrites the label that says when a message will be deleted,
     * and the swipe panel keeps the keyboard hidden while the picker is showing.
     */
    private TimerPicker messageTimerPicker;
    /**
     * True while the soft keyboard is taken to be open. The global layout listener flips it only
     * when isNeedScroll is true, and the panel openers, the swipe panel and the timer button only
     * hide the keyboard while it is true.
     */
    private boolean keyBoardToggle = true;

    /**
     * The view fields from here on are bound by ButterKnife in onCreateView and may be null before
     * binding or after unbind, which is why many methods check them before use.
     */
    Toolbar toolbar;
    TextView toolbarTitle;
    ImageView toolbarMute;
    ImageView ivMask;
    /**
     * Call panel; isCallLayoutOpen tests it for null before reading its visibility, and the
     * call-panel toggles put the mask behind it.
     */
    RelativeLayout field_call;
    /**
     * Expandable menu whose delete-all, leave, dismiss, invite, settings, members, mute and block
     * actions are wired in initUI; the toolbar handler calls bindRoom before each open.
     */
    MoreMenu moreMenu;
    ConstraintLayout audioRecordLayout;
    ImageButton btnAudio;
    ImageButton btnVideo;
    ImageButton btnMic;
    ImageButton btnTimer;
    ImageButton btnAddFile;
    ImageButton btnStickers;
    EditText editor;
    ImageButton btnSend;
    ConstraintLayout editorLayout;
    /**
     * Editor inside the swipe-in limited layout, which is set up only for private rooms; btn_send
     * reads it instead of editor while isOpenSwipeLayout is true.
     */
    EditText editorLimited;
    ImageButton btnMicLimited;
    ImageButton btnAddFileLimited;
    ImageButton btnStickersLimited;
    ImageButton btnSendLimited;
    FrameLayout layoutChatControl;
    ConstraintLayout editorLayoutLimited;
    ImageView swipeRight;
    ImageView slider;
    FrameLayout dim;
    FrameLayout dimLimited;
    ConstraintLayout contentSlideUpView;
    GridView mediafileLayout;
    ConstraintLayout stickersLayout;
    GridView gvStickers;
    ImageButton btnScrollDown;
    TextView btnScrollUnreadMessage;
    TextView networkStatus;
    ConstraintLayout selectorLayout;
    Button btnSelectorCancel;
    Button actionButton;
    ConstraintLayout knocksLayout;
    RecyclerView recyclerKnocks;
    View gridMask;
    GifImageView gifStickerPreview;
    Guideline guidelineRight;
    Guideline guidelineBottom;
    /**
     * The swipe panel sets its guidePercent to 0.01 when the limited editor hides and to 0.95 when
     * it is fully shown.
     */
    Guideline guidelineCenter;
    TextView textWillDeleted;
    /**
     * Receives waveform samples from the AAC encoder during a recording and is reset with null
     * when the recording completes.
     */
    WaveFormView waveFormView;
    TextView btnRecord;
    TextView viewSyncState;
    RecyclerView chatRecyclerView;
    SwipyRefreshLayout refreshLayout;
    WebView webview;
    Bitmap bitMapThumbnail;
    /**
     * 已经收到获其他客户端发送的消息，要重新下载的消息队列
     */
    private Set<String> redownloadMessages;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, where an
     * IllegalStateException from unbinding pops the fragment.
     */
    Unbinder unbinder;
    /**
     * Written into the saved instance state under "file_uri" by onSaveInstanceState.
     */
    private Uri camera_FileUri;
    private com.mancj.slideup.SlideUp slideUp;
    /**
     * Menu 中子菜单的对应的项目选择的菜单
     */
    private final int[] urlActionArray = new int[]{R.string.action_forward, R.string.action_copy, R.string.action_share, R.string.action_delete, R.string.action_cancel};
    /**
     * Order must match TEXT_ACTION_*: forward 0, copy 1, delete 2, cancel 3, because the dialog
     * callback only reports the tapped position.
     */
    private final int[] textActionArray = new int[]{R.string.action_forward, R.string.action_copy, R.string.action_delete, R.string.action_cancel};
    /**
     * Order must match MULTIMEDIA_ACTION_*: redownload 0, forward 1, delete 2, cancel 3.
     */
    private final int[] multimediaActionArray = new int[]{R.string.action_redownload, R.string.action_forward, R.string.action_delete, R.string.action_cancel};
    /**
     * Order must match RESEND_ACTION_*: resend 0, delete 1, cancel 2.
     */
    private final int[] resendActionArray = new int[]{R.string.action_resend, R.string.action_delete, R.string.action_cancel};
    /**
     * Order must match CALL_ACTION_*: delete 0, cancel 1.
     */
    private final int[] callActionArray = new int[]{R.string.action_delete, R.string.action_cancel};
    /**
     * Order must match FILE_ACTION_*: download 0, cancel 1. Only the download position has a case,
     * so cancel just dismisses the dialog.
     */
    private final int[] fileActionArray = new int[]{R.string.action_download_file, R.string.action_cancel};
    /**
     * Positions reported by showActionList for textActionArray; inserting an entry into the array
     * shifts every later index here.
     */
    private final int TEXT_ACTION_FORWARD = 0;
    private final int TEXT_ACTION_COPY = 1;
    private final int TEXT_ACTION_DELETE = 2;
    private final int TEXT_ACTION_CANCEL = 3;
    /**
     * Positions in urlActionArray, which has share at 2, so delete and cancel sit one higher than
     * in the text list.
     */
    private final int URL_ACTION_FORWARD = 0;
    private final int URL_ACTION_COPY = 1;
    private final int URL_ACTION_SHARE = 2;
    private final int URL_ACTION_DELETE = 3;
    private final int URL_ACTION_CANCEL = 4;
    private final int MULTIMEDIA_ACTION_REDOWNLOAD = 0;
    private final int MULTIMEDIA_ACTION_FORWARD = 1;
    private final int MULTIMEDIA_ACTION_DELETE = 2;
    private final int MULTIMEDIA_ACTION_CANCEL = 3;
    private final int FILE_ACTION_DOWNLOAD = 0;
    private final int FILE_ACTION_CANCEL = 1;
    private final int RESEND_ACTION_SEND = 0;
    private final int RESEND_ACTION_DELETE = 1;
    private final int RESEND_ACTION_CANCEL = 2;
    private final int CALL_ACTION_DELETE = 0;
    private final int CALL_ACTION_CANCEL = 1;
    /**
     * Values of selectMode. CANCEL means no selection; FORWARD and DELETE decide what the selector
     * action button does and which label and color it gets.
     */
    private final int SELECT_MODE_CANCEL = 0;
    private final int SELECT_MODE_FORWARD = 1;
    private final int SELECT_MODE_DELETE = 2;

    /**
     * Handler message codes dispatched by TaskHandler.handleMessage; removeHandlerTask removes
     * each one by code before clearing the whole queue.
     */
    private final int TASK_SET_SCROLL_POSITION = 0;
    private final int TASK_MARK_READED = 1;
    private final int TASK_REDOWNLOAD_MESSAGE = 2;
    private final int TASK_REFRESH_DAILOG = 3;
    private final int TASK_SET_SCROLL_POSITION_UNREAD_MESSAGE = 4;
    /**
     * isNeedScroll answers true when the item count minus the last visible position is at most 12.
     * For example, 100 items with position 90 last visible gives 10, so new messages keep the list
     * at the bottom.
     */
    private final int NEED_SCROLL_TO_BOTTOM = 12;
    private final int NEED_SCROLL_TO_LOAD = 100;
    /**
     * Bundle flag set by pull-to-refresh; with it, TASK_REFRESH_DAILOG fetches from 6 hours before
     * the last update instead of 30 minutes.
     */
    private final String KEY_PULL_TO_REFRESH = "KEY_PULL_TO_REFRESH";
    /**
     * Starts as SELECT_MODE_CANCEL; canExit, onBackPressed, initUI and the selector buttons branch
     * on it.
     */
    private int selectMode = SELECT_MODE_CANCEL;
    /**
     * True once the swipe panel reaches progress 1 or less, and false again at 100 or more. It
     * picks the editor that btn_send reads and is passed to the send and forward calls.
     */
    private boolean isOpenSwipeLayout = false;
    /**
     * Set by the list's scroll listener during dragging or settling. The record, sticker and
     * media-file openers return early while it holds, and the panel transitions are skipped.
     */
    private boolean isScrolling = false;
    /**
     * Adapter position reported by scrollUnreadMessageAction; isNeedCancelReminder compares the
     * last visible position with it.
     */
    private int lastUnreadMessagePosition = 0;
    /**
     * Count reported by scrollUnreadMessageAction; the scroll listener clears the reminder only
     * when this is 11 or more.
     */
    private int unreadMessageCount = 0;
    private boolean firstOpenRoom = false;
    /**
     * True while a sticker preview is showing over the grid; back then closes the preview before
     * it closes the sticker panel.
     */
    private boolean isStickerSelected = false;
    /**
     * File name of the last tapped gif or png sticker; clickSticker sends it when the preview is
     * tapped.
     */
    private String fileNameOfSticker = null;

    /**
     * The id travels in the "room_id" argument. onCreate reads it to build the view model, and
     * forwardAction reads it again to pass the current room to the selector.
     */
    public static ChatMessageFragment newInstance(String roomID) {
        Bundle bundle = new Bundle();
        bundle.putString("room_id", roomID);

        ChatMessageFragment mChatMessageFragment = new ChatMessageFragment();
        mChatMessageFragment.setArguments(bundle);
        return mChatMessageFragment;
    }

    /**
     * Owners are never restricted, and nothing happens until the options menu exists, which is why
     * onCreateOptionsMenu calls this once menu is set; changedForbidsTalking calls it again on
     * later changes.
     */
    private void refreshWithForbidsTalking() {
        if (roomViewModel.isOwner()) {
            return;
        }

        if (menu == null) {
            return;
        }

        boolean isChatEnabled = !roomViewModel.isForbidsTalking();

        MenuItem item = menu.findItem(R.id.action_call);

        if (item != null) {
            item.setEnabled(isChatEnabled);
        }

        if (editorLayout != null) {
            ExtensionsKt.setEnableWithChild(editorLayout, isChatEnabled);
        }

        // Writing the notice into the editor, or clearing it when talking is allowed again,
        // replaces any draft the user had typed.
        if (editor != null) {
            if (isChatEnabled) {
                editor.setText("");
            } else {
                editor.setText(R.string.message_owner_forbids_talking);
            }
        }

        if (editorLayoutLimited != null) {
            ExtensionsKt.setEnableWithChild(editorLayoutLimited, isChatEnabled);
        }

        if (editorLimited != null) {
            if (isChatEnabled) {
                editorLimited.setText("");
            } else {
                editorLimited.setText(R.string.message_owner_forbids_talking);
            }
        }
    }

    /**
     * Points the view model and the adapter at roomId and refreshes the title. It runs after an
     * existing or new group room is found, after pull-to-refresh, and after a call record is sent.
     */
    private void refreshDatas(String roomId) {
        roomViewModel.setRoomId(roomId);

        if (toolbarTitle != null) {
            toolbarTitle.setText(roomViewModel.getRoomName());
        }

        mChatMessageAdapter.updateRoom(roomId);
    }

    private void checkReadMicPermission() {
        // Rooms that are neither a friend chat nor a group never open the record panel.
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        // Without permission the rationale dialog asks; its callback only re-enables btnMic, so
        // the user taps the mic again to open the panel.
        if (!grantedMicPermission()) {
            showRationaleForRecordAudio();
            return;
        }

        openAudioRecordLayout();
    }

    private void checkReadExternalStoragePermission() {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        // Checks READ_EXTERNAL_STORAGE through PermissionChecker. When the permission is missing,
        // the rationale callback opens the media panel itself on success.
        if (androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            showRationaleForREStorage();
            return;
        }

        openMediaFileLayout();
    }

    private void checkCamMicPermission(final Runnable onAvailable) {
        // The call panel toggles before onAvailable runs. The call panel toggles only while
        // FeatureFlags.verboseNetworkLogging is off, and showRationaleForCamMic repeats this
        // order.
        if (grantedCamMicPermission()) {
            if (!FeatureFlags.verboseNetworkLogging) {
                openCallLayout();
            }

            if (onAvailable != null) {
                onAvailable.run();
            }

            return;
        }

        showRationaleForCamMic(onAvailable);
    }

    private void showCameraSelector() {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        // Entry order must match CAMERA_MODE_PHOTO and CAMERA_MODE_RECOD, since the callback
        // receives only the tapped index.
        String[] item = {getResources().getString(R.string.camera_photograph_mode), getResources().getString(R.string.camera_record_mode)};

        DialogManager.getSharedInstance().showListDialog(getActivity(), R.string.choose_camera, item, (dialog, view, which, text) -> {
            switch (which) {
                case CAMERA_MODE_PHOTO:
                    openCameraPhoto();

                    break;
                case CAMERA_MODE_RECOD:
                    openCameraRecord();

                    break;
            }
        }, cancel -> DialogManager.getSharedInstance().dismiss());
    }

    private void openCameraPhoto() {
        // On N and above the in-app CameraFragment takes the photo, given the domain, room and
        // isOpenSwipeLayout, and nothing comes back through onActivityResult. An empty room id
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (TextUtils.isEmpty(roomViewModel.getRoomId())) {
                return;
            }
            mFragmentNavigation.pushFragment(CameraFragment.newInstance(ExtensionsKt.getCurrentDomainId(), roomViewModel.getRoomId(), isOpenSwipeLayout));
            mFragmentNavigation.showBottomBar(View.GONE);
        } else {
            // Below N the system camera writes a timestamped jpg into the app's external "qb"
            // directory, reached through a FileProvider URI, and onActivityResult later sends
            // tmpFilePath.
            File filePath = getActivity().getExternalFilesDir("qb");
            tmpFilePath = new File(filePath, MediaFileUtils.createTimestampedName("jpg"));

            Uri photoUri = androidx.core.content.FileProvider.getUriForFile(getContext(), ExtensionsKt.fileProviderAuth("com.tellanix.uim"), tmpFilePath);

            App.shared().setCameraOrRecorder(true);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, RequestCode_CameraImageFile);
        }
    }

    private void openCameraRecord() {
        // On N and above the video is written to a timestamped mp4 through a FileProvider URI,
        // with read and write grants for the camera app; onActivityResult then sends tmpFilePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File filePath = getActivity().getExternalFilesDir("qb");
            tmpFilePath = new File(filePath, MediaFileUtils.createTimestampedName("mp4"));

            Uri videoUri = androidx.core.content.FileProvider.getUriForFile(getContext(), ExtensionsKt.fileProviderAuth("com.tellanix.uim"), tmpFilePath);

            App.shared().setCameraOrRecorder(true);

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, RequestCode_CameraVideoFile);
        } else {
            // Below N no output URI is given, so the camera app picks the location and the result
            // Intent carries it back.
            App.shared().setCameraOrRecorder(true);

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(intent, RequestCode_CameraVideoFile);
        }
    }

    private void showRationaleForREStorage() {
        PermissionGalleryFragment dialogFragment = new PermissionGalleryFragment();
        // btnAddFile is re-enabled whatever the answer; success opens the media panel, and refusal
        // shows the never-ask notice.
        dialogFragment.setCallBack(isPass -> {
            btnAddFile.setEnabled(true);

            System.out.println("requestPermissionDone isPass: " + isPass);

            if (isPass) {
                openMediaFileLayout();
            } else {
                showNeverAskForPermission();
            }
        });

        showDialog(dialogFragment);
    }

    private void showRationaleForRecordAudio() {
        PermissionMicFragment permissionRecordAudioFragment = new PermissionMicFragment();
        // Only re-enables btnMic and reports refusal; a granted permission does not open the
        // record panel from here.
        permissionRecordAudioFragment.setCallBack(isPass -> {
            btnMic.setEnabled(true);

            System.out.println("requestPermissionDone isPass: " + isPass);

            if (!isPass) {
                showNeverAskForPermission();
            }
        });

        showDialog(permissionRecordAudioFragment);
    }

    private void showRationaleForCamMic(Runnable onAvailable) {
        PermissionCameraMicFragment permissionRecordAudioFragment = new PermissionCameraMicFragment();
        // On success this repeats checkCamMicPermission's granted branch: the call panel toggles
        // unless verboseNetworkLogging is on, then onAvailable runs.
        permissionRecordAudioFragment.setCallBack(isPass -> {
            if (isPass) {
                if (!FeatureFlags.verboseNetworkLogging) {
                    openCallLayout();
                }

                if (onAvailable != null) {
                    onAvailable.run();
                }
            } else {
                showNeverAskForPermission();
            }
        });

        showDialog(permissionRecordAudioFragment);
    }

    private void closeMediaFileLayout() {
        // Both add-file buttons share the icon state, so the regular and limited editors stay in
        // step.
        btnAddFile.setImageResource(R.mipmap.btn_chatroom_add_normal);
        btnAddFileLimited.setImageResource(R.mipmap.btn_chatroom_add_normal);

        mediafileLayout.setVisibility(View.GONE);
    }

    private void openMediaFileLayout() {
        // Ignored while the list scrolls. Otherwise it toggles: an open grid closes, and a closed
        // grid opens after the more menu, call panel, record panel and sticker panel are closed.
        if (isScrolling) {
            return;
        }

        if (isMediaFileOpen()) {
            closeMediaFileLayout();
        } else {
            if (isMenuMoreLayoutOpen()) {
                closeMoreMenu();
            }

            if (isCallLayoutOpen()) {
                closeCallLayout();
            }

            if (isAudioRecordOpen()) {
                closeAudioRecordLayout();
            }

            if (isStickersLayoutOpened()) {
                closeStickersLayout();
            }

            if (keyBoardToggle) {
                // The keyboard is hidden only when keyBoardToggle says it is open.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            btnAddFile.setImageResource(R.mipmap.btn_chatroom_add_pressed);
            btnAddFileLimited.setImageResource(R.mipmap.btn_chatroom_add_pressed);

            mediafileLayout.setVisibility(View.VISIBLE);
        }
    }

    private void openCallLayout() {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        // Toggle: a visible panel closes; otherwise it is shown, with a transition unless the list
        // is scrolling, and the mask is placed under it.
        if (isCallLayoutOpen()) {
            closeCallLayout();
        } else {
            if (!isScrolling) {
                beginTransition(rootLayout);
            }

            field_call.setVisibility(View.VISIBLE);

            openMask(field_call);
        }
    }

    private void closeCallLayout() {
        // Hides the call panel and its mask, animating only when the list is not scrolling.
        if (!isScrolling) {
            beginTransition(rootLayout);
        }

        field_call.setVisibility(View.GONE);

        closeMask();
    }

    private void closeAudioRecordLayout() {
        audioRecordLayout.setVisibility(View.GONE);
    }

    private void openAudioRecordLayout() {
        // Ignored while scrolling. Otherwise it toggles, closing the call panel, more menu,
        // keyboard, sticker panel and media grid before showing itself.
        if (isScrolling) {
            return;
        }

        if (isAudioRecordOpen()) {
            closeAudioRecordLayout();
        } else {
            if (isCallLayoutOpen()) {
                closeCallLayout();
            }

            if (isMenuMoreLayoutOpen()) {
                closeMoreMenu();
            }

            if (keyBoardToggle) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            if (isStickersLayoutOpened()) {
                closeStickersLayout();
            }

            if (isMediaFileOpen()) {
                closeMediaFileLayout();
            }

            audioRecordLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCallLayoutOpen() {
        return field_call != null && field_call.getVisibility() == View.VISIBLE;
    }

    private boolean isMenuMoreLayoutOpen() {
        // moreMenu is read without a null check, so callers that can run without a view, such as
        // didChangedConnectionState, test moreMenu first.
        return moreMenu.isExpanded();
    }

    private boolean isAudioRecordOpen() {
        return audioRecordLayout.getVisibility() == View.VISIBLE;
    }

    private boolean isMediaFileOpen() {
        return mediafileLayout.getVisibility() == View.VISIBLE;
    }

    private void openMoreMenu() {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        // Toggle like the call panel: an expanded menu collapses, otherwise it expands over the
        // mask. Rooms that are neither a friend chat nor a group never open it.
        if (isMenuMoreLayoutOpen()) {
            closeMoreMenu();
        } else {
            if (!isScrolling) {
                beginTransition(rootLayout);
            }

            moreMenu.expand();

            openMask(moreMenu);
        }
    }

    /**
     * Close More Menu
     */
    private void closeMoreMenu() {
        // The mask hides together with the menu; the transition is skipped while the list scrolls.
        if (!isScrolling) {
            beginTransition(rootLayout);
        }

        moreMenu.collapse();
        closeMask();
    }

    private boolean isStickersLayoutOpened() {
        // stickersLayout may be absent, and then counts as closed.
        if (stickersLayout == null) {
            return false;
        }
        return stickersLayout.getVisibility() == View.VISIBLE;
    }

    private void openStickersLayout() {
        // Ignored while scrolling. Otherwise it toggles, first closing the call panel, more menu,
        // record panel, media grid and keyboard.
        if (isScrolling) {
            return;
        }

        if (isStickersLayoutOpened()) {
            closeStickersLayout();
        } else {
            if (isCallLayoutOpen()) {
                closeCallLayout();
            }

            if (isMenuMoreLayoutOpen()) {
                closeMoreMenu();
            }

            if (isAudioRecordOpen()) {
                closeAudioRecordLayout();
            }

            if (isMediaFileOpen()) {
                closeMediaFileLayout();
            }

            if (keyBoardToggle) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            if (stickersLayout != null) {
                stickersLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void closeStickersLayout() {
        if (stickersLayout != null) {
            stickersLayout.setVisibility(View.GONE);
        }

        // Closing also hides the preview and its mask and clears isStickerSelected, so a reopened
        // panel starts without a preview.
        gridMask.setVisibility(View.GONE);
        gifStickerPreview.setVisibility(View.GONE);

        isStickerSelected = false;
    }

    private boolean isNeedScroll() {
        // A missing manager or adapter, or an NPE from the manager, counts as being near the
        // bottom.
        if (mLayoutManager == null || mChatMessageAdapter == null) {
            return true;
        }

        try {
            // For example, 40 items with position 30 last visible gives 10, which is at most 12,
            // so true; with position 20 last visible it gives 20, so false.
            return mChatMessageAdapter.getItemCount() - mLayoutManager.findLastVisibleItemPosition() <= NEED_SCROLL_TO_BOTTOM;
        } catch (NullPointerException e) {
            e.printStackTrace();

            return true;
        }
    }

    private boolean isNeedCancelReminder() {
        // Missing objects answer true, and an NPE answers false.
        if (mLayoutManager == null || mChatMessageAdapter == null) {
            return true;
        }

        try {
            // True once the view shows nothing past the last unread message. For example, last
            // unread at 50 with position 48 last visible is true; with 55 last visible it is
            // false.
            return mLayoutManager.findLastVisibleItemPosition() <= lastUnreadMessagePosition;
        } catch (NullPointerException e) {
            e.printStackTrace();

            return false;
        }
    }

    private void openMask(View view) {
        // The mask is detached and re-added to rootLayout so it is drawn above earlier children;
        // addView throws for a view that already has a parent, so the removal must come first.
        if (ivMask.getParent() != null) {
            ((ViewGroup) ivMask.getParent()).removeView(ivMask);
        }

        rootLayout.addView(ivMask);

        ivMask.setVisibility(View.VISIBLE);

        // The combination of mask and view
        view.bringToFront();
    }

    private void closeMask() {
        // Only hides the mask; it stays in rootLayout, and openMask moves it again the next time.
        ivMask.setVisibility(View.GONE);
    }

    private void showMembersList() {
        // Members
        RoomMembersListFragment fragment = RoomMembersListFragment.build(
                roomViewModel.getRoomId(), ExtensionsKt.getCurrentDomainId());
        // Invite from the member list leads to inviteMembers, so the picked users are added or
        // form a new group just as from the more menu.
        fragment.setListener(new RoomMembersListFragment.OnRoomMembersListener() {
            @Override
            public void onInvite() {
                inviteMembers();
            }
        });

        // Navigation
        mFragmentNavigation = (FragmentNavigation) getActivity();
        mFragmentNavigation.pushFragment(fragment);
    }

    private void inviteMembers() {
        // The current occupants go to the selector, which receives the picked users or rooms
        // through the listener below.
        SelecTabFragment fragment = SelecTabFragment.newInstance(0,
                false, roomViewModel.getOccupantIds(),
                null,
                ExtensionsKt.getCurrentDomainId());
        fragment.setListener(new SelecTabFragment.OnSelUserListener() {
            @Override
            public void onSeletedUserIDs(Collection<Long> ids) {
                // An empty selection does nothing. In a group room the users are added in place;
                // in a private room a new group is built from them plus the current occupants.
                if (ids.size() == 0) {
                    return;
                }

                if (roomViewModel.isGroup()) {
                    processAddOccupants(ids);
                } else {
                    processCreateGroupRoom(ids);
                }
            }

            @Override
            public void onSeletedRoomIDs(Collection<String> ids) {
            }
        });

        mFragmentNavigation = (FragmentNavigation) getActivity();
        mFragmentNavigation.pushFragment(fragment);
    }

    private void processCreateGroupRoom(Collection<Long> occupantSelectedIds) {
        // Show Create Group View
        Set<Long> occIds = new HashSet<>();
        // Union of picked and current occupants, so duplicates collapse; for example, picked {7,
        // 9} with occupants {3, 7} gives {3, 7, 9}.
        occIds.addAll(occupantSelectedIds);
        occIds.addAll(roomViewModel.getOccupantIds());

        final Set<Integer> occupantIDs = ExtensionsKt.intSet(occIds);

        // An existing group with exactly these occupants is reused, and the screen switches to it
        // instead of asking for a name.
        Room room = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).findExactRoom(occupantIDs, DialogType.Group);

        if (room != null) {
            refreshDatas(room.getId());

            return;
        }

        // The current user is removed only after the exact-room lookup, which uses the full set,
        // and before the set is sent to createGroupDialog.
        occupantIDs.remove(RealmManager.getCurrentUserId(ExtensionsKt.getCurrentDomainId()));

        DialogManager.getSharedInstance().showAddRoomDialog(getActivity(), new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
            @Override
            public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                // An empty name returns without creating the group.
                if (TextUtils.isEmpty(input)) {
                    return;
                }

                Task<String> task = QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).createGroupDialog(occupantIDs, input.toString());
                task.addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // Completion always dismisses the dialog; an exception also goes to
                        // checkReference, as does the failure listener below.
                        DialogManager.getSharedInstance().dismiss();

                        if (task.getException() != null) {
                            DialogManager.getSharedInstance().checkReference(getActivity());
                        }
                    }
                });

                task.addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // The screen switches only when the new room id is already in the local
                        // database.
                        if (!RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).hasRoom(result)) {
                            return;
                        }

                        refreshDatas(result);
                    }
                });

                task.addOnFailureListener(getActivity(), new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        DialogManager.getSharedInstance().checkReference(getActivity());
                    }
                });
            }
        });
    }

    private void processAddOccupants(final Collection<Long> occupantIDs) {
        // Completion dismisses the dialog, and a failure goes to checkReference; the list is not
        // refreshed here.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).addOccupants(roomViewModel.getRoomId(), occupantIDs, false).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                DialogManager.getSharedInstance().dismiss();

                if (!task.isSuccessful()) {
                    DialogManager.getSharedInstance().checkReference(getActivity());
                }
            }
        });
    }

    private void createRoom(User user) {
        // A null user does nothing, and an existing private room with the user replaces this
        // screen at once.
        if (user == null) {
            return;
        }

        Room room = findRoom(user.getId());

        if (room != null) {
            mFragmentNavigation.replaceFragment(newInstance(room.getId()));
            mFragmentNavigation.showBottomBar(View.GONE);

            return;
        }

        List<User> users = new ArrayList<>();
        users.add(user);

        // Otherwise a private dialog is created. On success the room is read back from the
        // database by id, and a missing row goes to checkReference instead of navigating.
        Task<String> task = QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).createPrivateDialog(users, user.getName());
        task.addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                DialogManager.getSharedInstance().dismiss();

                if (task.getException() != null) {
                    DialogManager.getSharedInstance().checkReference(getActivity());
                }
            }
        });

        task.addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
                RealmQuery<Room> query = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).getDatabase().whereRooms();
                query.equalTo("id", result);
                Room createdRoom = query.findFirst();

                if (createdRoom == null) {
                    DialogManager.getSharedInstance().checkReference(getActivity());

                    return;
                }

                mFragmentNavigation.replaceFragment(newInstance(createdRoom.getId()));
                mFragmentNavigation.showBottomBar(View.GONE);
            }
        });
    }

    private void setScrollPositionStayBottom() {
        // Scrolls through TASK_SET_SCROLL_POSITION after 5 ms, so the handler reads the adapter's
        // item count when it runs rather than now. Nothing is queued while the list is unbound.
        if (chatRecyclerView != null) {
            taskHandler.sendEmptyMessageDelayed(TASK_SET_SCROLL_POSITION, 5);
        }
    }

    private void setScrollPosition(int position) {
        try {
            // Scrolls to position - 1, so passing the item count lands on the last item; for
            // example, 25 items scroll to index 24. An NPE from an unbound list is ignored.
            chatRecyclerView.scrollToPosition(position - 1);
        } catch (NullPointerException e) {
        }
    }

    private void setScrollToUnreadMessage() {
        if (chatRecyclerView == null || mChatMessageAdapter == null || btnScrollUnreadMessage == null) {
            return;
        }

        // The unread button hides first. The scroll-down button shows when 12 or more items follow
        // the last unread message; for example, 60 items with last unread at 40 gives 20.
        btnScrollUnreadMessage.setVisibility(View.GONE);

        if (mChatMessageAdapter.getItemCount() - lastUnreadMessagePosition >= 12) {
            btnScrollDown.setVisibility(View.VISIBLE);
        }

        // The jump itself runs through TASK_SET_SCROLL_POSITION_UNREAD_MESSAGE after 5 ms, which
        // also resets the unread counters.
        taskHandler.sendEmptyMessageDelayed(TASK_SET_SCROLL_POSITION_UNREAD_MESSAGE, 5);
    }

    private void setupKnocksAdapter(int cursor, String matchtext) {
        // Finds the mention being typed in the text before the cursor. For example, "hi @@al" has
        // its last '@' at 4, steps back to 3 and yields mentionName "@al", while "hi @al" yields
        // "al".
        int knockIndex = matchtext.lastIndexOf("@");

        // step back to the first '@' of a run of '@'
        while (knockIndex > 0 && matchtext.charAt(knockIndex - 1) == '@') {
            knockIndex--;
        }

        // With no '@' the name stays empty, and every remaining occupant then passes the filter
        // below, since every name contains the empty string.
        String mentionName = "";

        if (knockIndex >= 0) {
            mentionName = matchtext.substring(knockIndex + 1);
        }

        // Candidates are the room's occupants minus the current user and anyone already mentioned
        // by a MentionSpan in editor.
        List<User> occupants = Objects.requireNonNull(roomViewModel.fetchRoom()).getOccupants();
        occupants.remove(RealmManager.getInstance(selectedRealmIdentifier()).getCurrentUser());

        Editable text = editor.getText();
        for (MentionSpan span : text.getSpans(0, editor.length(), MentionSpan.class)) {
            occupants.remove(RealmManager.getInstance(selectedRealmIdentifier()).getUser(span.getUserId()));
        }

        // filter knocks
        for (User occupant : new ArrayList<>(occupants)) {
            // Case-insensitive substring match, so "AL" keeps a user named "Alpha".
            if (!occupant.getName().toLowerCase().contains(mentionName.toLowerCase())) {
                occupants.remove(occupant);
            }
        }

        // With no candidate the panel hides. This method only ever hides knocksLayout; the callers
        // decide when it is shown.
        if (occupants.size() <= 0) {
            knocksLayout.setVisibility(View.GONE);
            return;
        }

        if (recyclerKnocks != null && getContext() != null) {
            final String mentionString = mentionName;
            // On pick, the typed '@' and name before the cursor are replaced by a MentionSpan and
            // a space. For example, "hi @al there" with the cursor at 6 and "Alpha" picked becomes
            // "hi @Alpha " followed by " there".
            recyclerKnocks.setAdapter(new KnockAdapter(occupants, (userId, knockName) -> {
                Rect ke = new Rect();

                SpannableStringBuilder selectedMention = new SpannableStringBuilder();

                // text1 is everything before the cursor and text2 everything after it, both
                // keeping their existing spans.
                SpannableStringBuilder text1 = new SpannableStringBuilder(editor.getText()).delete(cursor, editor.length());
                SpannableStringBuilder text2 = new SpannableStringBuilder(editor.getText()).delete(0, cursor);

                // The rendered bounds of "@" plus knockName give the width and height handed to
                // MentionSpan.
                editor.getPaint().getTextBounds("@" + knockName, 0, ("@" + knockName).length(), ke);

                selectedMention.append("@").append(knockName);

                selectedMention.setSpan(new MentionSpan(getContext(), editor.getId(), getResources().getColor(R.color.style), ke.width(),
                        ke.height(), false, userId, knockName), 0, (selectedMention.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The space is appended after the span is set, so it falls outside the
                // EXCLUSIVE_EXCLUSIVE range.
                selectedMention.insert(selectedMention.length(), " ");

                // Removes mentionString and its '@' from the end of text1, which relies on the
                // cursor still sitting right after the typed name, as when the list was built.
                editor.setText(new SpannableStringBuilder().append(text1).delete(text1.length() - (mentionString.length() + 1), text1.length()).append(
                        selectedMention).append(text2));
                // The cursor lands after the inserted mention and its space; in the example, 6 + 7
                // - 3 = 10, the length of "hi @Alpha ".
                editor.setSelection((text1.length() + selectedMention.length()) - (mentionString.length() + 1));

                knocksLayout.setVisibility(View.GONE);
            }));
        }
    }

    private void setupAdapter() {
        // One listener receives the adapter's item gestures and list events and routes them to the
        // dialogs, selection, send and delete helpers in this class.
        mChatMessageAdapter = new ChatMessageAdapter(roomViewModel.getRoomId(), new ChatMessageAdapter.MessageActionListener() {
            @Override
            public void selectedItems(Collection<Message> messages) {
                // The label and color follow selectMode; for example, three messages in forward
                // mode show the forward count string with 3 on blue, otherwise the delete count on
                // red.
                actionButton.setText(
                        selectMode == SELECT_MODE_FORWARD ?
                                String.format(getResources().getString(R.string.action_forward_count), messages.size())
                                : String.format(getResources().getString(R.string.action_delete_count), messages.size()));
                actionButton.setBackgroundColor(
                        getResources().getColor(selectMode == SELECT_MODE_FORWARD ? R.color.color_blue_1 : R.color.color_red_1));
            }

            @Override
            public void audioAction(Message target) {
            }

            @Override
            public void avatarAction(final Message target) {
                // The sender id is narrowed to int for the user lookup, and the contact details
                // screen opens when the fetch completes.
                RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).fetchUser(Integer.valueOf((int) target.getSenderID()))
                        .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<User>() {
                            @Override
                            public void onComplete(Task<User> task) {
                                ContactPersonalDetailsFragment detailsFragment = ContactPersonalDetailsFragment.newInstance(task.getResult().getId());
                                mFragmentNavigation.pushFragment(detailsFragment);
                                mFragmentNavigation.showBottomBar(View.GONE);
                            }
                        });
            }

            @Override
            public void knockAction(Message target, long userId) {
                mFragmentNavigation.pushFragment(ContactPersonalDetailsFragment.newInstance(userId));
            }

            @Override
            public void received(int lastVisibleItemPosition) {
                // New incoming messages move the list only when the user was already near the
                // bottom.
                if (isNeedScroll()) {
                    setScrollPosition(lastVisibleItemPosition);
                }
            }

            @Override
            public void markReadAction() {
                if (taskHandler != null) {
                    // Read marking is deferred by 500 ms; each call queues another
                    // TASK_MARK_READED message.
                    taskHandler.sendEmptyMessageDelayed(TASK_MARK_READED, 500);
                }
            }

            public void unsendAction(final Message target) {
                // Resends the single message through the same type switch that the resend dialog
                // uses.
                resendMessages(Collections.nCopies(1, target));
            }

            @Override
            public void textItemAction(final Message target, final AttachmentType attach) {
                // onBackPressed closes open panels and leaves selection mode before the action
                // list appears. A null attachment type means a plain text message and gets the
                // text list.
                onBackPressed();

                if (attach == null) {
                    DialogManager.getSharedInstance().showActionList(getActivity(), textActionArray, (dialog, position, item) -> {
                        switch (position) {
                            case TEXT_ACTION_FORWARD:
                                messagesSelect(true, target, SELECT_MODE_FORWARD);

                                break;
                            case TEXT_ACTION_COPY:
                                setClipboard(target.getText());

                                break;
                            case TEXT_ACTION_DELETE:
                                messagesSelect(true, target, SELECT_MODE_DELETE);

                                break;
                            case TEXT_ACTION_CANCEL:
                                break;
                        }

                        // Every choice, including cancel, dismisses the shared dialog after
                        // acting.
                        DialogManager.getSharedInstance().dismiss();
                    });
                } else {
                    DialogManager.getSharedInstance().showActionList(getActivity(), multimediaActionArray, (dialog, position, item) -> {
                        switch (position) {
                            case MULTIMEDIA_ACTION_REDOWNLOAD:
                                // Redownload shows a wait dialog. It stops early with a network
                                // message when there is no session, or silently when the id or
                                // type is empty.
                                DialogManager.getSharedInstance().showWaitDialog(getActivity());

                                if (!QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).hasSession("MULTIMEDIA_ACTION_REDOWNLOAD")) {
                                    DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_network_wrong);

                                    break;
                                }
                                if (TextUtils.isEmpty(target.getId()) || TextUtils.isEmpty(target.getType())) {
                                    DialogManager.getSharedInstance().dismiss();

                                    break;
                                }

                                // An existing local file that is locked is left alone, and an
                                // IOException from the lock check also cancels the redownload.
                                if (target.getResource() != null) {
                                    try {
                                        File _file = new File(target.getResource());

                                        if (_file.exists()) {
                                            if (MediaFileUtils.isFileLocked(_file)) {
                                                DialogManager.getSharedInstance().dismiss();
                                                break;
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();

                                        DialogManager.getSharedInstance().dismiss();

                                        break;
                                    }
                                }

                                // Runs at once with isAuto false, so a failure shows a toast;
                                // redownloadMessages also drops this id from the queued set.
                                redownloadMessages(new ArrayList<>(Collections.nCopies(1, target.getId())), false);
                                DialogManager.getSharedInstance().dismiss();

                                break;
                            case MULTIMEDIA_ACTION_FORWARD:
                                messagesSelect(true, target, SELECT_MODE_FORWARD);
                                DialogManager.getSharedInstance().dismiss();

                                break;
                            case MULTIMEDIA_ACTION_DELETE:
                                messagesSelect(true, target, SELECT_MODE_DELETE);
                                DialogManager.getSharedInstance().dismiss();

                                break;
                            case MULTIMEDIA_ACTION_CANCEL:
                                DialogManager.getSharedInstance().dismiss();
                                break;
                        }
                    });
                }
            }

            @Override
            public void urlItemPopup(final Message target) {
                onBackPressed();

                DialogManager.getSharedInstance().showActionList(getActivity(), urlActionArray, (dialog, position, item) -> {
                    switch (position) {
                        case URL_ACTION_FORWARD:
                            messagesSelect(true, target, SELECT_MODE_FORWARD);

                            break;
                        case URL_ACTION_COPY:
                            setClipboard(target.getText());

                            break;
                        case URL_ACTION_SHARE:
                            messageShare(target.getText());

                            break;
                        case URL_ACTION_DELETE:
                            messagesSelect(true, target, SELECT_MODE_DELETE);

                            break;
                        case URL_ACTION_CANCEL:
                            break;
                    }

                    DialogManager.getSharedInstance().dismiss();
                });
            }

            @Override
            public void fileItemAction(final Message target) {
                onBackPressed();

                // Only existing files react. An apk or zip file offers a copy to storage named
                // after the message text; any other file opens in an external app.
                final File _file = MediaFileUtils.getAttachmentFile(target.getAttachments());

                if (_file.exists()) {
                    if (Files.getFileExtension(_file.getName()).equals("apk") || Files.getFileExtension(_file.getName()).equals("zip")) {
                        DialogManager.getSharedInstance().showActionList(getActivity(), fileActionArray, (dialog, position, item) -> {
                            switch (position) {
                                case FILE_ACTION_DOWNLOAD:
                                    copyToStorage(_file.getAbsolutePath(), target.getText());

                                    break;
                            }

                            DialogManager.getSharedInstance().dismiss();
                        });
                    } else {
                        MediaFileUtils.openFileWithIntent(getActivity(), _file, null);
                    }
                }
            }

            public void returnToChatList() {
                Log.i(TAG, "returnToChatList");

                mFragmentNavigation.popFragment();
            }

            @Override
            public void webviewAction(Message target, String url) {
                // An empty URL is ignored; otherwise the page opens in RedEnvelopsFragment for
                // this room.
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                RedEnvelopsFragment fragment = RedEnvelopsFragment.newInstance(url, roomViewModel.getRoomId());
                mFragmentNavigation.pushFragment(fragment);
            }

            @Override
            public void callAction(final Message target) {
                // Call records only offer delete or cancel, after any open panel is closed.
                onBackPressed();

                DialogManager.getSharedInstance().showActionList(getActivity(), callActionArray, (dialog, position, item) -> {
                    switch (position) {
                        case CALL_ACTION_DELETE:
                            messagesSelect(true, target, SELECT_MODE_DELETE);
                            DialogManager.getSharedInstance().dismiss();

                            break;
                        case CALL_ACTION_CANCEL:
                            DialogManager.getSharedInstance().dismiss();

                            break;
                    }
                });
            }

            @Override
            public void resendAction(final Message target) {
                onBackPressed();

                DialogManager.getSharedInstance().showActionList(getActivity(), resendActionArray, (dialog, position, item) -> {
                    switch (position) {
                        case RESEND_ACTION_SEND:
                            resendMessages(Collections.nCopies(1, target));
                            DialogManager.getSharedInstance().dismiss();

                            break;
                        case RESEND_ACTION_DELETE:
                            messagesSelect(true, target, SELECT_MODE_DELETE);
                            DialogManager.getSharedInstance().dismiss();

                            break;
                        case RESEND_ACTION_CANCEL:
                            DialogManager.getSharedInstance().dismiss();

                            break;
                    }
                });
            }

            @Override
            public void redownloadAction(Message target) {
                // Queues the id in a LinkedHashSet, so duplicates collapse and insertion order is
                // kept. Once five or more are queued, each call schedules a batch in 5 s; fewer
                // ids wait for the repeating TASK_REDOWNLOAD_MESSAGE.
                if (redownloadMessages == null) {
                    redownloadMessages = new LinkedHashSet<>();
                }

                redownloadMessages.add(target.getId());

                if (redownloadMessages.size() >= 5) {
                    taskHandler.sendEmptyMessageDelayed(TASK_REDOWNLOAD_MESSAGE, 5000);
                }
            }

            @Override
            public void deleteAction(Message target) {
                // Deletes with firm set to true, unlike the selector and delete-all paths, which
                // pass false.
                messagesDelete(target, true);
            }

            @Override
            public void scrollUnreadMessageAction(int unreadMessageCount, int lastPosition) {
                // Stores the count and last unread position that the scroll listener and the
                // unread jump read, then shows the reminder with the count.
                ChatMessageFragment.this.unreadMessageCount = unreadMessageCount;
                ChatMessageFragment.this.lastUnreadMessagePosition = lastPosition;

                btnScrollUnreadMessage.setText(String.format(getResources().getString(R.string.text_unread_messages), unreadMessageCount));
                btnScrollUnreadMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void imageItemAction(String attachPath) {
                mFragmentNavigation.pushFragment(ImageViewerFragment.newInstance(roomViewModel.getRoomId(), attachPath));
                mFragmentNavigation.showBottomBar(View.GONE);
            }

            @Override
            public void urlItemAction(final Message target) {
                // Text with a URL opens its first URL through ACTION_VIEW. Text without one is
                // treated as an e-mail address and offered to mail apps through a chooser.
                if (MediaFileUtils.containsUrl(target.getText())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(MediaFileUtils.extractUrls(target.getText()).get(0)));
                    startActivityForResult(intent, RequestCode_MessageDetail);
                } else {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{target.getText()});
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            }

            @Override
            public void videoItemAction(final String attachPath) {
                final File file = new File(attachPath);

                if (file.exists()) {
                    MediaFileUtils.openFileWithIntent(getActivity(), file, "video/*");
                }
            }

        }, ExtensionsKt.getCurrentDomainId());

        keyBoardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (chatRecyclerView == null) {
                    return;
                }

                // A gap of more than 200 dp between the root view and the list counts as the
                // keyboard being shown. For example, a 2000 px root and an 1100 px list leave 900
                // px, which is over the threshold if 200 dp converts to 600 px.
                if (chatRecyclerView.getRootView().getHeight() - chatRecyclerView.getHeight() > MediaFileUtils.dpToPx(getActivity(), 200.0f)) {
                    isAudioRecordOpen();

                    // The flag changes only when isNeedScroll is true, together with a scroll that
                    // keeps the newest message in view.
                    if (!keyBoardToggle && isNeedScroll()) {
                        setScrollPositionStayBottom();

                        keyBoardToggle = true;
                    }
                } else {
                    if (keyBoardToggle && isNeedScroll()) { // First layout after the keyboard closed: scroll to the bottom
                        setScrollPositionStayBottom();

                        keyBoardToggle = false;
                    }
                }
            }
        };
    }

    /**
     * Init UI
     */
    private void initUI() {
        // Sets up the editors according to the room kind, the more-menu actions, the swipe panel
        // for private rooms, and the timer picker; onCreateView calls it after the adapter and
        // list exist.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        toolbarTitle.setText(roomViewModel.getRoomName());

        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            // Rooms that are neither a friend chat nor a group get a read-only editor with the
            // unfriended hint and no listeners.
            editor.setFocusable(false);
            editor.setHint(R.string.text_unfriended);
        } else {
            editor.setOnClickListener(v -> {
                // Tapping the editor closes the record, sticker or media panel by calling each
                // opener, which toggles an open panel shut.
                if (isAudioRecordOpen()) {
                    openAudioRecordLayout();
                }

                if (isStickersLayoutOpened()) {
                    openStickersLayout();
                }

                if (isMediaFileOpen()) {
                    openMediaFileLayout();
                }
            });

            editor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int curosor = editor.getSelectionStart();
                    // Only the text before the cursor is searched for a mention.
                    String matchtext = s.subSequence(0, curosor).toString();

                    // Empty or whitespace-only text, such as "   ", brings back the add-file
                    // button and hides both the send button and the mention list.
                    if (s.length() == 0 || s.toString().matches("\\s+")) {
                        if (btnAddFile != null) {
                            btnAddFile.setVisibility(View.VISIBLE);
                        }

                        if (btnSend != null) {
                            btnSend.setVisibility(View.INVISIBLE);
                        }

                        if (knocksLayout != null) {
                            knocksLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (btnAddFile != null) {
                            btnAddFile.setVisibility(View.INVISIBLE);
                        }

                        if (btnSend != null) {
                            btnSend.setVisibility(View.VISIBLE);
                        }

                        // Mentions are offered only in groups while
                        // FeatureFlags.debugLoggingEnabled is on. The panel shows when '@' starts
                        // the text or follows whitespace, so "hi @a" shows it but "mail@x" does
                        // not.
                        if (knocksLayout != null && FeatureFlags.debugLoggingEnabled && roomViewModel.isGroup()) {
                            knocksLayout.setVisibility(matchtext.matches("(.*(\\s| )+@|@)(.|\\s)*") ? View.VISIBLE : View.GONE);

                            setupKnocksAdapter(curosor, matchtext);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        moreMenu.setMoreMenuListener(new MoreMenu.MoreMenuListener() {
            @Override
            public void delete_all() {
                DialogManager.getSharedInstance().showDeleteAllDialog(getActivity(), new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        // Only the positive button deletes, and the unread reminder is hidden
                        // first.
                        if (which == com.afollestad.materialdialogs.DialogAction.NEGATIVE) {
                            return;
                        }

                        if (btnScrollUnreadMessage != null && btnScrollUnreadMessage.getVisibility() != View.GONE) {
                            btnScrollUnreadMessage.setVisibility(View.GONE);
                        }

                        // Collections2.filter returns a live view that skips messages whose
                        // isMaintain is true; messagesSelectedDelete walks it once to split them
                        // by sender.
                        Collection<Message> filterSet = Collections2.filter(mChatMessageAdapter.getMessages(), new Predicate<Message>() {
                            @Override
                            public boolean apply(Message message) {
                                return !message.isMaintain();
                            }
                        });
                        messagesSelectedDelete(filterSet, false);
                        closeMoreMenu();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }

            @Override
            public void leave() {
                // leave and dismissRoom share leaveChatRoom, with the flag choosing the dialog
                // variant.
                leaveChatRoom(false);
            }

            @Override
            public void dismissRoom() {
                leaveChatRoom(true);
            }

            @Override
            public void invite() {
                inviteMembers();
            }

            @Override
            public void setting() {
                mFragmentNavigation.pushFragment(RoomSettingsFragment.newInstance(roomViewModel.getRoomId(), ExtensionsKt.getCurrentDomainId()));
            }

            @Override
            public void showMembers() {
                showMembersList();
            }

            @Override
            public void mute() {
                DialogManager.getSharedInstance().showWaitDialog(getActivity());

                // The new notification flag is the negation of isNotifyOn(), and the icon is
                // refreshed from the same call afterwards.
                QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).setRoomMuted(roomViewModel.getRoomId(), !roomViewModel.isNotifyOn()).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.i(TAG, "mute() = " + task.isSuccessful());

                        if (toolbarMute != null) {
                            // The icon appears when notifications are off, reading the model once
                            // the mute request has completed.
                            toolbarMute.setVisibility(roomViewModel.isNotifyOn() ? View.GONE : View.VISIBLE);

                            DialogManager.getSharedInstance().dismiss();
                        }
                    }
                });
            }

            @Override
            public void block(boolean isBlock) {
                String log = "click Block 1: " + isBlock;

                // Takes the first id in the room's occupant set; an empty set does nothing, and
                // the callback's result is not used.
                Set<Integer> users = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).getRoomOccupantIds(roomViewModel.getRoomId(), false);

                if (users.size() == 0) return;

                Integer userId = users.iterator().next();
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1<Boolean, Unit>) result -> {
                    String log2 = "click Block 2: " + result;
                    return null;
                };

                if (isBlock) {
                    QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).blockUser(userId.intValue(), callback);
                } else {
                    QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).unblockUser(userId.intValue(), callback);
                }
            }
        });

        if (roomViewModel.isGroup()) {
            // Groups have no limited editor or swipe affordance. Private rooms get the limited
            // editor's listeners and a sliding panel driven from swipeRight, slider and dim.
            swipeRight.setVisibility(View.GONE);
            editorLayoutLimited.setVisibility(View.GONE);
        } else {
            editorLimited.setOnClickListener(v -> {
                if (isAudioRecordOpen()) {
                    openAudioRecordLayout();
                }

                if (isStickersLayoutOpened()) {
                    openStickersLayout();
                }

                if (isMediaFileOpen()) {
                    openMediaFileLayout();
                }
            });

            editorLimited.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same empty-or-whitespace rule as the main editor, without the mention list.
                    if (s.length() == 0 || s.toString().matches("\\s+")) {
                        if (btnAddFileLimited != null) {
                            btnAddFileLimited.setVisibility(View.VISIBLE);
                        }

                        if (btnSendLimited != null) {
                            btnSendLimited.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (btnAddFileLimited != null) {
                            btnAddFileLimited.setVisibility(View.INVISIBLE);
                        }

                        if (btnSendLimited != null) {
                            btnSendLimited.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Each call builds its own SlideUp for editorLayoutLimited, with a different view as
            // the drag source.
            setupLimitedSlidingEventOnView(swipeRight);
            setupLimitedSlidingEventOnView(slider);
            setupLimitedSlidingEventOnView(dim);
        }

        messageTimerPicker = new TimerPicker(getActivity(), new TimerPicker.TimerListener() {
            @Override
            public void onSetTimer(String txt) {
                // The picked period text is formatted into the will-be-deleted label.
                textWillDeleted.setText(String.format(getString(R.string.text_this_message_will_be_deleted), txt));
            }
        });
        textWillDeleted.setText(String.format(getString(R.string.text_this_message_will_be_deleted), App.shared().getTimerPeriodTag()));

        // A rebuilt view always starts outside selection mode.
        if (selectMode != SELECT_MODE_CANCEL) {
            messagesSelect(false, null, SELECT_MODE_CANCEL);
        }

        if (toolbarMute != null) {
            toolbarMute.setVisibility(roomViewModel.isNotifyOn() ? View.GONE : View.VISIBLE);
        }
    }

    private void setupLimitedSlidingEventOnView(View view) {
        final ConstraintLayout.LayoutParams paramsGuideline;

        paramsGuideline = (ConstraintLayout.LayoutParams) guidelineCenter.getLayoutParams();

        // The panel starts hidden and slides from the start edge. onSlide reacts to the progress
        // as follows: 100 or more hides it, 91 to 98 and 3 to 89 are the in-between states, and 1
        // or less shows it; 2, 90 and 99 change nothing.
        com.mancj.slideup.SlideUpBuilder slidingPanel = new com.mancj.slideup.SlideUpBuilder(editorLayoutLimited);
        slidingPanel.withListeners(new com.mancj.slideup.SlideUp.Listener.Events() {
            @Override
            public void onSlide(float progress) {
                if (editorLayout == null || guidelineCenter == null || dim == null ||
                        editor == null || textWillDeleted == null || swipeRight == null ||
                        editorLayoutLimited == null || slider == null || editorLimited == null) {
                    // Any unbound view pops the fragment instead of updating the layout.
                    mFragmentNavigation.popFragment();
                    return;
                }

                int offet = (int) progress;
                // Hidden: the main editor returns, the guideline moves to 0.01 and dim turns
                // transparent. When the keyboard was open, the main editor takes focus and the
                // keyboard shows unless a panel is open.
                if (offet >= 100) { //hide
                    isOpenSwipeLayout = false;

                    editorLayout.setVisibility(View.VISIBLE);
                    paramsGuideline.guidePercent = 0.01f;
                    guidelineCenter.setLayoutParams(paramsGuideline);
                    dim.setVisibility(View.VISIBLE);
                    dim.setBackgroundResource(R.color.color_transparent);
                    if (keyBoardToggle) {
                        editor.requestFocus();
                        if (!isAudioRecordOpen() && !isStickersLayoutOpened() && !isMediaFileOpen()) {
                            imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    }
                    textWillDeleted.setVisibility(View.GONE);
                } else if (offet < 99 && offet > 90) {
                    swipeRight.setVisibility(View.VISIBLE);
                    editorLayoutLimited.setVisibility(View.INVISIBLE);
                } else if (offet < 90 && offet > 2) {
                    swipeRight.setVisibility(View.INVISIBLE);
                    editorLayoutLimited.setVisibility(View.VISIBLE);
                    slider.setImageResource(R.mipmap.btn_pull_all);
                    slider.setVisibility(View.VISIBLE);
                    dim.setVisibility(View.INVISIBLE);
                } else if (offet <= 1) { //show
                    isOpenSwipeLayout = true;

                    slider.setImageResource(R.mipmap.btn_pull_left);
                    textWillDeleted.setVisibility(View.VISIBLE);
                    paramsGuideline.guidePercent = 0.95f;
                    guidelineCenter.setLayoutParams(paramsGuideline);
                    dim.setVisibility(View.VISIBLE);
                    dim.setBackgroundResource(R.color.color_gray_8);
                    if (keyBoardToggle) {
                        editorLimited.requestFocus();
                        if (!isAudioRecordOpen()
                                && !isStickersLayoutOpened()
                                && !isMediaFileOpen()
                                && !messageTimerPicker.isShowing()) {
                            imm.showSoftInput(editorLimited, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    }
                }
            }

            @Override
            public void onVisibilityChanged(int visibility) {

            }
        });
        slidingPanel.withStartGravity(Gravity.START); // Slide from the start edge
        slidingPanel.withLoggingEnabled(true);
        slidingPanel.withStartState(com.mancj.slideup.SlideUp.State.HIDDEN);
        slidingPanel.withSlideFromOtherView(view);
        slidingPanel.build();
    }

    private void setupList() {
        mLayoutManager = new LinearLayoutManager(getActivity());
        // stackFromEnd keeps a short list against the bottom edge, where new messages appear.
        mLayoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(mLayoutManager);

        chatRecyclerView.setAdapter(mChatMessageAdapter);

        chatRecyclerView.setHasFixedSize(true);
        // No item animator is used, and 30 item views are cached off screen.
        chatRecyclerView.setItemAnimator(null);
        chatRecyclerView.setItemViewCacheSize(30);
        chatRecyclerView.setDrawingCacheEnabled(true);
        chatRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        chatRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL));
        // The keyboard listener is attached here and removed in onDestroyView.
        chatRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(keyBoardListener);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // TaskHandler reads the "what" bundle entry before msg.what, so this message is
                // handled as TASK_REFRESH_DAILOG with the 6-hour lookback although msg.what stays
                // 0.
                android.os.Message msg = new android.os.Message();

                Bundle bundle = new Bundle();
                msg.setData(bundle);
                bundle.putInt("what", TASK_REFRESH_DAILOG);
                bundle.putBoolean(KEY_PULL_TO_REFRESH, true);
                taskHandler.sendMessageAtTime(msg, 100);

                // The spinner stops at once, and refreshDatas rebinds the model and adapter to the
                // same room.
                refreshLayout.setRefreshing(false);

                refreshDatas(roomViewModel.getRoomId());
            }
        });

        btnScrollDown.setVisibility(View.GONE);
        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // isScrolling is true only while dragging or settling, and false once the list is
                // idle.
                isScrolling = (newState == RecyclerView.SCROLL_STATE_DRAGGING) ||
                        (newState == RecyclerView.SCROLL_STATE_SETTLING);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Moves of 30 px or less are ignored. Larger ones show scroll-down when away from
                // the bottom, and clear the unread reminder once 11 or more unread messages have
                // been scrolled past.
                if (Math.abs(dy) > 30) {
                    btnScrollDown.setVisibility(isNeedScroll() ? View.GONE : View.VISIBLE);

                    if (unreadMessageCount >= 11 && isNeedCancelReminder()) {
                        btnScrollUnreadMessage.setVisibility(View.GONE);
                        unreadMessageCount = 0;
                        lastUnreadMessagePosition = 0;
                    }
                }
            }
        });

        // Initial scroll to the newest message.
        setScrollPositionStayBottom();
    }

    private void redownloadMessages(final Collection<String> messages, final boolean isAuto) {
        // The ids are copied first because the caller may pass the redownloadMessages field itself
        // (TASK_REDOWNLOAD_MESSAGE does). The next line removes those ids from that set, which
        // would otherwise empty the loop.
        List<String> downfailIDs = new ArrayList<>();
        downfailIDs.addAll(messages);

        redownloadMessages.removeAll(downfailIDs);

        // Each id gets its own redownload Task; with isAuto true, as from the repeating task,
        // failures stay silent.
        for (String mid : downfailIDs) {
            final Task<Void> task = QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).redownloadMessage(mid);

            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                }
            });

            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    if (!isAuto) {
                        Toast.makeText(getActivity(), getString(R.string.message_cannot_downloaded), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    protected String selectedRealmIdentifier() {
        // Realm lookups in this fragment use the current domain id.
        return ExtensionsKt.getCurrentDomainId();
    }

    private void messagesSelect(boolean setSelected, final Message target, int actionType) {
        // Stores the mode, switches the adapter's selection mode and shows or hides the selector;
        // when selectorLayout is bound, every options menu item is disabled while selecting. A
        // non-null target is toggled, which preselects the pressed message.
        selectMode = actionType;

        mChatMessageAdapter.setSelectMode(setSelected);

        if (selectorLayout != null) {
            selectorLayout.setVisibility(setSelected ? View.VISIBLE : View.GONE);

            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setEnabled(!setSelected);
            }
        }

        if (target != null) {
            mChatMessageAdapter.toggleSelection(target);
        }
    }

    private void messagesDelete(final Collection<Message> messages, boolean _2all, boolean _2peer) {
        // Deletes with the given flags, and redraws the list on completion even after a failure,
        // which also goes to checkReference.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteMessages(messages, _2all, _2peer).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    DialogManager.getSharedInstance().checkReference(getActivity());
                }

                mChatMessageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void messagesDelete(final Message target, boolean firm) {
        // Wraps one message into a list for messagesSelectedDelete.
        Collection<Message> messages = new ArrayList<>();

        messages.add(target);

        messagesSelectedDelete(messages, firm);
    }

    private void messagesSelectedDelete(final Collection<Message> messages, boolean firm) {
        // Null or empty input does nothing. Otherwise the messages are split into own and peer by
        // comparing each sender with the current user id.
        if (messages == null || messages.size() == 0) {
            return;
        }

        Collection<Message> own = new ArrayList<>();
        Collection<Message> peer = new ArrayList<>();

        for (Message msg : messages) {
            try {
                int userID = QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).getCurrentUserId().intValue();

                if (msg.getSenderID() == userID) {
                    own.add(msg);
                } else {
                    peer.add(msg);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        messagesSelectedDelete(own, peer, firm);
    }

    private void messagesSelectedDelete(Collection<Message> own, Collection<Message> peer, boolean firm) {
        if (getActivity() == null) {
            return;
        }

        // Own messages are deleted with the second argument true, peer messages with false. When
        // both exist, the own deletion runs after the peer Task completes, whether it succeeded or
        // not, and the list refreshes only if that chained Task succeeds.
        if (own.size() > 0 && peer.size() > 0) {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteMessages(peer, false, firm).continueWithTask(new com.google.android.gms.tasks.Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) {
                    return QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteMessages(own, true, firm);
                }
            }).addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (mChatMessageAdapter != null) {
                        mChatMessageAdapter.refreshMessages(roomViewModel.getRoomId());
                    }
                }
            });
        } else if (own.size() > 0) {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteMessages(own, true, firm).addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (mChatMessageAdapter != null) {
                        mChatMessageAdapter.refreshMessages(roomViewModel.getRoomId());
                    }
                }
            });
        } else if (peer.size() > 0) {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteMessages(peer, false, firm).addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // Peer-only deletions refresh the list after 500 ms through taskHandler.
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mChatMessageAdapter != null) {
                                mChatMessageAdapter.refreshMessages(roomViewModel.getRoomId());
                            }
                        }
                    }, 500);
                }
            });
        }
    }

    private void leaveChatRoom(boolean peer) {
        DialogManager.getSharedInstance().showLeaveOrDismissRoomDialog(getActivity(), peer,
                (dialog, position) -> {
                    // The negative button only dismisses the dialog.
                    if (position == com.afollestad.materialdialogs.DialogAction.NEGATIVE) {
                        DialogManager.getSharedInstance().dismiss();

                        return;
                    }

                    // Scheduled handler tasks are cancelled before leaving, and removeHandlerTask
                    // sets taskHandler to null. Code that runs after a confirmed leave must not
                    // expect the handler to exist unless the delete failed, which recreates it.
                    removeHandlerTask();

                    QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).deleteRooms(new String[]{roomViewModel.getRoomId()}, true).addOnCompleteListener(getActivity(), (com.google.android.gms.tasks.OnCompleteListener<Void>) task -> {
                        DialogManager.getSharedInstance().dismiss();

                        // Success pops this screen. Failure reports through checkReference and
                        // restarts the repeating redownload on a fresh handler.
                        if (task.isSuccessful()) {
                            Log.i(TAG, "leaveChatRoom Successful");

                            mFragmentNavigation.popFragment();
                        } else {
                            DialogManager.getSharedInstance().checkReference(getActivity());

                            taskHandler = new TaskHandler(ChatMessageFragment.this);
                            taskHandler.sendEmptyMessageDelayed(TASK_REDOWNLOAD_MESSAGE, 5000);
                        }
                    });
                }, dialog -> DialogManager.getSharedInstance().dismiss());
    }

    private void openChooseFile(String mMimeType) {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }
        // Wraps the single type for the array overload.
        String[] mMimeTypes = {mMimeType};
        openChooseFile(mMimeTypes);
    }

    private void openChooseFile(String[] types) {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }
        // Opens the gallery for all media, with 1 to 10 items, multiple selection, no camera, gifs
        // allowed, compression on and videos from 1 to 300 s; the result arrives as
        // RequestCode_ChooseFile_Matisse.
        PictureSelector.create(ChatMessageFragment.this)
                .openGallery(PictureMimeType.ofAll())
                .maxSelectNum(10)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(false)
                .isCamera(false)
                .imageFormat(".JPEG")
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/CustomPath")
                .enableCrop(false)
                .withAspectRatio(3, 2)
                .compress(true)
                .hideBottomControls(true)
                .isGif(true)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(false)
                .previewEggs(true)
                .minimumCompressSize(100)
                .synOrAsy(true)
                .scaleEnabled(true)
                .videoQuality(0)
                .videoMaxSecond(300)
                .videoMinSecond(1)
                .recordVideoSecond(300)
                .isDragFrame(false)
                .forResult(RequestCode_ChooseFile_Matisse);
    }

    private void copyToStorage(String filePath, String fileName) {
        DialogManager.getSharedInstance().showWaitDialog(getActivity());

        // The wait dialog closes when copying finishes, then a toast reports success or failure.
        MediaFileUtils.copyToStorage(filePath, fileName).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<File>() {
            @Override
            public void onComplete(Task<File> task) {
                DialogManager.getSharedInstance().dismiss();

                if (task.isSuccessful()) {
                    Toast.makeText(getActivity(), getString(R.string.message_downloaded_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.message_cannot_downloaded), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendMediaGallery(List<LocalMedia> selectList) {
        String log = "sendMediaGallery selectList=" + selectList.size();

        for (LocalMedia media : selectList) {
            // Entries with an empty path, or without an existing file, are skipped.
            if (TextUtils.isEmpty(media.getPath())) {
                continue;
            }

            final File mediaFile = MediaFileUtils.getExistingFile(media.getPath());

            if (mediaFile == null) {
                String log2 = "sendMediaGallery mediaFile=" + mediaFile;
                continue;
            }

            // The switch sends case 1 as IMAGE, 2 as VIDEO and 3 as AUDIO; any other value is
            // dropped.
            int mediaType = PictureMimeType.isPictureType(PictureMimeType.fileToType(mediaFile));

            switch (mediaType) {
                case 1:
                    sendMediaMessages(mediaFile, AttachmentType.IMAGE);

                    break;
                case 2:
                    final AttachmentType finalType = AttachmentType.VIDEO;

                    // Videos are sent 1 s later through a new Handler on the calling thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMediaMessages(mediaFile, finalType);
                        }
                    }, 1000);

                    break;
                case 3:
                    sendMediaMessages(mediaFile, AttachmentType.AUDIO);

                    break;
            }
        }

        // Delete the original cache
        PictureFileUtils.deleteCacheDirFile(getActivity());
    }

    private void sendMediaMessages(final File mediaFile, final AttachmentType type) {
        // A detached fragment sends nothing, since the listeners are tied to the activity.
        if (getActivity() == null) {
            return;
        }

        if (type == AttachmentType.VIDEO) {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendMediaMessage(roomViewModel.getRoomId(), mediaFile, type, isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    checkComplete(task);
                }
            });
        } else {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendMediaMessage(roomViewModel.getRoomId(), mediaFile, type, isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    checkComplete(task);
                }
            });
        }
    }

    private void sendAudioMessages(final File mediaFile, boolean isSwipe) {
        // The recorded file is deleted after a successful upload, and a failure shows
        // showNotLoggedSnackbar. This listener is not tied to the activity.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendMediaMessage(roomViewModel.getRoomId(), mediaFile, AttachmentType.AUDIO, isSwipe).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mediaFile.delete();
                } else {
                    showNotLoggedSnackbar();
                }

                checkComplete(task);
            }
        });
    }

    private void sendWebViewMessage(WebViewMessage appEntity) {
        // Sends only when both text and type are set; a success scrolls only when near the bottom.
        if (!TextUtils.isEmpty(appEntity.getText()) && !TextUtils.isEmpty(appEntity.getType())) {
            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendWebViewMessage(roomViewModel.getRoomId(), appEntity.getText(), isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (isNeedScroll()) {
                            setScrollPositionStayBottom();
                        }
                    } else {
                        DialogManager.getSharedInstance().checkReference(getActivity());
                    }
                }
            });
        }
    }

    private void sendWebViewAppMessage(final WebViewApp entity) {
        // An incomplete entity is dropped; a success scrolls only when near the bottom, and a
        // failure goes to checkReference.
        if (entity.isUncomplete()) {
            return;
        }

        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendWebViewAppMessage(roomViewModel.getRoomId(), entity, isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    if (isNeedScroll()) {
                        setScrollPositionStayBottom();
                    }
                } else {
                    DialogManager.getSharedInstance().checkReference(getActivity());
                }
            }
        });
    }

    private void sendStickerMessage(String filename) {
        // Sticker results go through checkComplete like other sends.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendStickerMessage(roomViewModel.getRoomId(), filename, isOpenSwipeLayout).addOnCompleteListener((com.google.android.gms.tasks.OnCompleteListener<Void>) task -> checkComplete(task));
    }

    private void sendMessages(String roomID, String text, List<String> knocks) {
        if (text == null || text.isEmpty()) {
            DialogManager.getSharedInstance().showMessageDialog(getActivity(), R.string.message_blank_message_illegal);
        } else {
            // Text that contains a URL and is not an e-mail address is sent as a URL message built
            // from the first URL found. If that URL is malformed, it is sent as a text message.
            if (!MediaFileUtils.isValidEmail(text) && MediaFileUtils.containsUrl(text)) {
                List<String> urls = MediaFileUtils.extractUrls(text);

                try {
                    URL url = new URL(urls.get(0));

                    sendURLMessages(roomID, text, url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();

                    sendTextMessages(roomID, text, knocks);
                }
            } else {
                sendTextMessages(roomID, text, knocks);
            }
        }
    }

    private void sendURLMessages(String roomID, String text, URL url) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendUrlMessage(roomID, text, url, isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failure clears whichever editor is active and shows the snackbar;
                // checkComplete then reports the failure or scrolls.
                if (!task.isSuccessful()) {
                    if (isOpenSwipeLayout) {
                        editorLimited.setText("");
                    } else {
                        editor.setText("");
                    }

                    showNotLoggedSnackbar();
                }

                checkComplete(task);
            }
        });
    }

    private void sendTextMessages(String roomID, String text, List<String> knocks) {
        if (getActivity() == null) {
            return;
        }

        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendTextMessage(roomID, text, isOpenSwipeLayout, knocks).addOnCompleteListener(getActivity(), (com.google.android.gms.tasks.OnCompleteListener<Void>) task -> {
            // Forwarding sends while this room's view is gone (editors unbound): nothing to clear then.
            if (!task.isSuccessful() && editorLimited != null && editor != null) {
                if (isOpenSwipeLayout) {
                    editorLimited.setText("");
                } else {
                    editor.setText("");
                }
            }

            checkComplete(task);
        });
    }

    private void resendMessages(Collection<Message> messages) {
        // An empty collection does nothing, and the loop walks a copy of the input.
        if (messages.size() <= 0) {
            return;
        }

        for (Message msg : new ArrayList<>(messages)) {
            switch (MessageType.fromString(msg.getType())) {
                case Audio:
                    // An audio message with no resource path cannot be resent, so it is deleted
                    // with firm set to false.
                    if (TextUtils.isEmpty(msg.getResource())) {
                        messagesDelete(msg, false);

                        break;
                    }

                    resendMediaMessages(msg, new File(msg.getResource()));

                    break;
                case Video:
                case Image:
                case Other:
                    // Video, image and other media resolve their file from the resource path and
                    // the attachment type derived from the message type.
                    resendMediaMessages(msg, MediaFileUtils.getFileForType(msg.getResource(), AttachmentType.fromMimeType(msg.getType())));

                    break;
                case Url:
                    resendURLMessages(msg);

                    break;
                case WebView:
                    resendWebViewAppMessage(msg);

                    break;
                case Sticker:
                    resendStickerMessage(msg);

                    break;
                // Text and any other type go through resendTextMessage.
                default:
                    resendTextMessages(msg);

                    break;
            }
        }
    }

    private void resendMediaMessages(Message target, File mediaFile) {
        if (getActivity() == null) {
            return;
        }

        // The resend calls pass true as their last argument, while first sends pass
        // isOpenSwipeLayout.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendMediaMessage(roomViewModel.getRoomId(), target, mediaFile, true).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                checkComplete(task);
            }
        });
    }

    private void resendStickerMessage(Message target) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendStickerMessage(roomViewModel.getRoomId(), target, true).addOnCompleteListener((com.google.android.gms.tasks.OnCompleteListener<Void>) task -> checkComplete(task));
    }

    private void resendTextMessages(Message target) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendTextMessage(roomViewModel.getRoomId(), target, true).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Only a successful text resend scrolls; failures are not reported here.
                if (task.isSuccessful() && isNeedScroll()) {
                    setScrollPositionStayBottom();
                }
            }
        });
    }

    private void resendURLMessages(Message target) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendUrlMessage(roomViewModel.getRoomId(), target, true).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                checkComplete(task);
            }
        });
    }

    private void resendWebViewAppMessage(Message target) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendWebViewAppMessage(roomViewModel.getRoomId(), target, true).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                checkComplete(task);
            }
        });
    }

    private void resendWebViewMessage(Room room, Message target) {
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).resendWebViewMessage(room, target, true).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                checkComplete(task);
            }
        });
    }

    private void checkComplete(Task<Void> task) {
        // tmpFilePath is cleared after every send, so a later camera result without a new capture
        // finds null and sends nothing.
        tmpFilePath = null;

        if (task.isSuccessful()) {
            if (isNeedScroll()) {
                setScrollPositionStayBottom();
            }

            return;
        }

        DialogManager.getSharedInstance().checkReference(getActivity());
    }

    private void removeHandlerTask() {
        // Removes each TASK_ code, then every remaining message and Runnable, including the
        // delayed title update and the self-rescheduling redownload, and then drops the handler.
        if (taskHandler != null) {
            taskHandler.removeMessages(TASK_MARK_READED);
            taskHandler.removeMessages(TASK_SET_SCROLL_POSITION);
            taskHandler.removeMessages(TASK_REDOWNLOAD_MESSAGE);
            taskHandler.removeMessages(TASK_REFRESH_DAILOG);
            taskHandler.removeMessages(TASK_SET_SCROLL_POSITION_UNREAD_MESSAGE);
            taskHandler.removeCallbacksAndMessages(null);
            taskHandler = null;
        }
    }

    private void executeCallOut(boolean videoEnabled) {
        // The call is refused when any occupant is a user logged in on this device.
        Set<Integer> ids = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).getRoomOccupantIds(roomViewModel.getRoomId(), false);

        if (RealmManager.getDefault().findLocalUser(ids) != null) {
            showSnackbar(R.string.text_unavailable_call_same_device);
            return;
        }

        // The call fragment gets the video flag, the group flag, the domain, the room and the
        // occupant ids.
        BaseCallFragment callFragment = BaseCallFragment.newInstance(videoEnabled, roomViewModel.isGroup(),
                ExtensionsKt.getCurrentDomainId(), roomViewModel.getRoomId(), Lists.newArrayList(ids));

        callFragment.setListener(new BaseCallFragment.BaseCallListener() {
            @Override
            public void didEndRTCCall(String callSessionId) {
                // When a session id comes back, a call record is sent and, on success, the room
                // rebinds and scrolls; the call screen is popped either way.
                if (callSessionId != null) {
                    QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).sendCallMessage(roomViewModel.getRoomId(),
                            callSessionId, false, false).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (mChatMessageAdapter != null) {
                                    refreshDatas(roomViewModel.getRoomId());
                                }

                                setScrollPositionStayBottom();
                            } else {
                                DialogManager.getSharedInstance().checkReference(getActivity());
                            }
                        }
                    });
                }

                Log.i(TAG, "sendCallMessage didEndRTCCall");

                mFragmentNavigation.popFragment();
            }
        });
        mFragmentNavigation.pushFragment(callFragment);
    }

    private void messageShare(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.action_share)));
    }

    private Room findRoom(long contactId) {
        // Looks up the private room holding exactly the contact and the current user.
        List<Long> userIds = new ArrayList<>(Collections.nCopies(1, contactId));

        userIds.add(Long.valueOf(QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).getCurrentUserId().intValue()));

        return RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).findPrivateRoom(userIds);
    }

    private void forwardMessages(final String roomId, Message message) {
        // Forwarded results go through checkComplete like first sends.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).forwardMessage(roomId, message, isOpenSwipeLayout).addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                checkComplete(task);
            }
        });
    }

    private void forwardMessage(String chatRoomID, Collection<Message> messages) {
        // Messages with an empty type are skipped. Text and URL messages are sent again as new
        // text with their mentions, image, video and audio go through forwardMessage, and any
        // other type is dropped.
        for (Message msg : messages) {
            String msgType = msg.getType();

            if (TextUtils.isEmpty(msgType)) {
                continue;
            }

            MessageType type = MessageType.fromString(msgType);

            switch (type) {
                case Text:
                case Url:
                    sendMessages(chatRoomID, msg.getText(), (List) msg.getKnocks());

                    break;
                case Image:
                case Video:
                case Audio:
                    forwardMessages(chatRoomID, msg);

                    break;
                default:
                    break;
            }
        }
    }

    private void forwardAction(final Collection<Message> messages) {
        if (messages.size() <= 0) {
            return;
        }

        // The current occupants and this room's id go to the selector.
        ArrayList<Long> members = roomViewModel.getOccupantIds();
        ArrayList<String> roomIdList = new ArrayList<>();
        roomIdList.add(getArguments().getString("room_id"));
        SelecTabFragment fragment = SelecTabFragment.newInstance(0,
                true, members,
                roomIdList, ExtensionsKt.getCurrentDomainId());
        fragment.setListener(new SelecTabFragment.OnSelUserListener() {
            @Override
            public void onSeletedUserIDs(Collection<Long> ids) {
                if (ids.size() == 0) {
                    return;
                }

                // For each picked user, the messages go into an existing private room. Otherwise a
                // private dialog is created from the fetched user, and the messages follow on
                // success if the new room is stored locally.
                for (Long id : ids) {
                    Room room = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId())
                            .findRoom(new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(id.intValue())})), DialogType.Private, false);

                    if (room != null) {
                        forwardMessage(room.getId(), messages);
                    } else {
                        Task<String> task = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).fetchUser(Integer.valueOf(id.intValue())).continueWithTask(new com.google.android.gms.tasks.Continuation<User, Task<String>>() {
                            @Override
                            public Task<String> then(Task<User> task) {
                                User user = task.getResult();
                                return QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).createPrivateDialog(ImmutableList.of(user), user.getName());
                            }
                        });
                        task.addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.getException() != null) {
                                    DialogManager.getSharedInstance().checkReference(getActivity());
                                }
                            }
                        });

                        task.addOnSuccessListener(getActivity(), new com.google.android.gms.tasks.OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                if (!RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).hasRoom(result)) {
                                    DialogManager.getSharedInstance().checkReference(getActivity());

                                    return;
                                }

                                forwardMessage(result, messages);
                            }
                        });

                        task.addOnFailureListener(getActivity(), new com.google.android.gms.tasks.OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                DialogManager.getSharedInstance().checkReference(getActivity());
                            }
                        });
                    }
                }

                // The shared dialog is dismissed once all users are handled, while the room
                // creations may still be running.
                DialogManager.getSharedInstance().dismiss();
            }

            @Override
            public void onSeletedRoomIDs(Collection<String> ids) {
                if (ids.size() == 0) {
                    return;
                }

                // Picked rooms that are not present locally are skipped.
                for (String id : ids) {
                    if (!RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).hasRoom(id)) {
                        continue;
                    }

                    forwardMessage(id, messages);
                }
            }
        });

        mFragmentNavigation = (FragmentNavigation) getActivity();
        mFragmentNavigation.pushFragment(fragment);
    }

    private void updateState(SyncState state) {
        // Shown only on Sync_failed; its text is the failed message unless the connection is
        // connecting, in which case it reads syncing.
        if (viewSyncState != null && App.shared().showStatusBar()) {
            viewSyncState.setVisibility(state != SyncState.Sync_failed ? View.GONE : View.VISIBLE);

            viewSyncState.setText(connectionState != ConnectionState.Connecting && state == SyncState.Sync_failed ? R.string.text_sync_failed : R.string.text_syncing);
        }
    }

    private void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        // Copies the text as a plain-text clip with no label.
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    public boolean canExit() {
        // Leaving is allowed only when every panel is closed and no selection is active.
        return !isCallLayoutOpen() && !isMenuMoreLayoutOpen() && !isAudioRecordOpen() && !isStickersLayoutOpened()
                && !isMediaFileOpen() && selectMode == SELECT_MODE_CANCEL;
    }

    @Optional
    public void clickSticker(View view) {
        // Tapping the mask cancels the preview, tapping the preview sends fileNameOfSticker and
        // hides the preview, and any other bound view toggles the sticker panel.
        switch (view.getId()) {
            case R.id.mask_stickers:
                isStickerSelected = false;

                gridMask.setVisibility(View.GONE);
                gifStickerPreview.setVisibility(View.GONE);

                break;
            case R.id.preview_image:
                isStickerSelected = false;

                sendStickerMessage(fileNameOfSticker);

                gridMask.setVisibility(View.GONE);
                gifStickerPreview.setVisibility(View.GONE);

                break;
            default:
                openStickersLayout();

                break;
        }
    }

    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);

        if (getActivity() == null) {
            return;
        }

        // The status view and panels are updated on the UI thread because this callback can
        // arrive on another thread. The floating menu and call panels close on every change.
        getActivity().runOnUiThread(() -> {
            refreshConnectState(state, networkStatus);

            if (moreMenu != null && isMenuMoreLayoutOpen()) {
                closeMoreMenu();
            }

            if (isCallLayoutOpen()) {
                closeCallLayout();
            }
        });
    }

    @com.google.common.eventbus.Subscribe
    public void event(SyncState state) {
        // Receives SyncState posts while registered with EventObserver, from onViewCreated to
        // onDestroyView.
        updateState(state);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start begins with an empty redownload queue.
        if (redownloadMessages == null) {
            redownloadMessages = new LinkedHashSet<>();
        }

        redownloadMessages.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _view = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is built first because setupList attaches it and the keyboard listener;
        // initUI follows, and ButterKnife binds the returned view afterwards.
        setupAdapter();
        setupList();
        initUI();
        refreshConnectState(networkStatus);

        unbinder = ButterKnife.bind(this, _view);

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed activities are ignored; otherwise this room is marked active again
        // before anything is sent.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).setActiveRoomId(roomViewModel.getRoomId());

        switch (requestCode) {
            case RequestCode_ChooseFile: {
                // A null URI or an unresolved path shows a failure toast. Otherwise the type is
                // derived from the MIME type and the send is posted with runMain.
                final Uri chosenFileUri = data.getData();

                if (chosenFileUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.text_fail), Toast.LENGTH_SHORT).show();

                    return;
                }

                final String example = FileUtils.getPath(getContext(), data.getData());

                if (TextUtils.isEmpty(example)) {
                    Toast.makeText(getActivity(), getString(R.string.text_fail), Toast.LENGTH_SHORT).show();

                    return;
                }

                final AttachmentType type = AttachmentType.fromMimeType(
                        MediaFileUtils.resolveMimeType(getActivity(), chosenFileUri));
                ExtensionsKt.runMain(() -> {
                    sendMediaMessages(MediaFileUtils.getFileForType(example, type), type);
                    return null;
                });

                break;
            }
            case RequestCode_ChooseFile_Matisse: {
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);

                // An empty selection only clears the picker cache.
                if (selectList.size() > 0) {
                    sendMediaGallery(selectList);
                } else {
                    PictureFileUtils.deleteCacheDirFile(getActivity());
                }

                break;
            }
            case RequestCode_CameraVideoFile: {
                // On N and above the video was recorded into tmpFilePath; below N the result URI
                // is resolved the same way as a chosen file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (tmpFilePath != null) {
                        sendMediaMessages(tmpFilePath, AttachmentType.VIDEO);
                    }
                } else {
                    Uri chosenFileUri = data.getData();

                    if (chosenFileUri == null) {
                        Toast.makeText(getActivity(), getString(R.string.text_fail), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    String example = FileUtils.getPath(getContext(), data.getData());

                    if (TextUtils.isEmpty(example)) {
                        Toast.makeText(getActivity(), getString(R.string.text_fail), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    AttachmentType type = AttachmentType.fromMimeType(
                            MediaFileUtils.resolveMimeType(getActivity(), chosenFileUri));
                    ExtensionsKt.runMain(() -> {
                        sendMediaMessages(MediaFileUtils.getFileForType(example,
                                type), type);
                        return null;
                    });
                }

                break;
            }
            case RequestCode_CameraImageFile:
                // Sends the photo that the pre-N capture wrote to tmpFilePath.
                if (tmpFilePath != null) {
                    sendMediaMessages(tmpFilePath, AttachmentType.IMAGE);
                }

                break;
            case RequestCode_MessageDetail: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes every open panel in one press; with a sticker preview showing, only the preview
        // closes, so a second press closes the sticker panel. Selection mode ends too.
        if (isCallLayoutOpen()) {
            closeCallLayout();
        }

        if (isMenuMoreLayoutOpen()) {
            closeMoreMenu();
        }

        if (isAudioRecordOpen()) {
            closeAudioRecordLayout();
        }

        if (isStickersLayoutOpened()) {
            if (isStickerSelected) {
                gridMask.setVisibility(View.GONE);
                gifStickerPreview.setVisibility(View.GONE);

                isStickerSelected = false;
            } else {
                closeStickersLayout();
            }
        }

        if (isMediaFileOpen()) {
            closeMediaFileLayout();
        }

        if (selectMode != SELECT_MODE_CANCEL) {
            messagesSelect(false, null, SELECT_MODE_CANCEL);
        }
    }

    public void onClickCall(View view) {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return;
        }

        // The call panel toggles before the call screen is pushed; the video button starts a video
        // call, and any other view a voice call.
        openCallLayout();

        executeCallOut(view.getId() == R.id.btn_video);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false in every branch after handling the item.
        switch (item.getItemId()) {
            case R.id.action_call:
                if (isMenuMoreLayoutOpen()) {
                    closeMoreMenu();
                }

                if (isAudioRecordOpen()) {
                    closeAudioRecordLayout();
                }

                if (isStickersLayoutOpened()) {
                    closeStickersLayout();
                }

                if (isMediaFileOpen()) {
                    closeMediaFileLayout();
                }

                // The call item closes the other panels and then checks camera and mic permission
                // with no follow-up action.
                checkCamMicPermission(null);

                break;
            case R.id.action_more:
                // The more item is refused when the chat server is not connected, and bindRoom
                // runs before each open.
                if (!connectedChatServer()) {
                    return false;
                }

                if (isCallLayoutOpen()) {
                    closeCallLayout();
                }

                if (isMenuMoreLayoutOpen()) {
                    closeMoreMenu();
                } else {
                    moreMenu.bindRoom(roomViewModel.getRoomId(), ExtensionsKt.getCurrentDomainId());
                    openMoreMenu();
                }

                if (isAudioRecordOpen()) {
                    closeAudioRecordLayout();
                }

                if (isStickersLayoutOpened()) {
                    closeStickersLayout();
                }

                if (isMediaFileOpen()) {
                    closeMediaFileLayout();
                }

                break;
        }

        return false;
    }

    @Override
    public void onPause() {
        // Dismisses the shared dialog and stops audio playback when the screen pauses.
        DialogManager.getSharedInstance().dismiss();
        AudioEngineManager.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("file_uri", camera_FileUri);
    }

    @Override
    public void onDestroyView() {
        // Unregisters events, detaches the adapter and keyboard listener and hides the keyboard
        // before unbinding; an IllegalStateException from unbind pops the fragment.
        EventObserver.shared().unRegister(this);

        chatRecyclerView.setAdapter(null);
        chatRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(keyBoardListener);

        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (unbinder != null) {
            try {
                unbinder.unbind();
            } catch (IllegalStateException e) {
                mFragmentNavigation.popFragment();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Clears the active room, releases the adapter, cancels handler work and clears the
        // view-model store, in that order.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).setActiveRoomId("");

        if (mChatMessageAdapter != null) {
            mChatMessageAdapter.release();
            mChatMessageAdapter = null;
        }

        removeHandlerTask();

        roomViewModelStore.clear();
        super.onDestroy();
    }

    public boolean onLongClicked(View view) {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return false;
        }

        // Starts an AAC recording at 44100 Hz into a timestamped file in App.fileDir and forwards
        // waveform samples to waveFormView; onTouch stops it on release.
        File file = new File(App.fileDir, MediaFileUtils.createTimestampedName("aac"));

        voAACEncoder = new VoAACEncoder(file);
        voAACEncoder.setSampleRate(44100);
        voAACEncoder.setWaveFormListener(new VoAACEncoder.WaveFormListener() {
            @Override
            public void onWaveFormDataCaptured(int[] data) {
                if (waveFormView != null) {
                    waveFormView.setSamples(data);
                }
            }
        });
        voAACEncoder.start4();

        return true;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (!roomViewModel.isPeerFriend() && !roomViewModel.isGroup()) {
            return false;
        }

        // On release or cancel, the completion callback is set before stop(). Recordings with a
        // duration under 1 are discarded.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (voAACEncoder != null) {
                voAACEncoder.setCompleteListener(new VoAACEncoder.RecordCompleteListener() {
                    @Override
                    public void completeRecord(File file) {
                        waveFormView.setSamples(null);

                        voAACEncoder.setCompleteListener(null);
                        voAACEncoder = null;

                        Log.i(TAG, "Duration= " + MediaFileUtils.getMediaDuration(file.getPath()));

                        if (!TextUtils.isEmpty(file.getPath()) && MediaFileUtils.getMediaDuration(file.getPath()) >= 1) {
                            ExtensionsKt.runMain(() -> {
                                sendAudioMessages(file, isOpenSwipeLayout);
                                return null;
                            });
                        }
                    }
                });

                voAACEncoder.stop();
            }
        }

        return false;
    }

    public void onViewClicked(View view) {
        // Dispatches clicks from the bound views by id.
        switch (view.getId()) {
            case R.id.btn_add_file:
            case R.id.btn_add_file_limited:
                checkReadExternalStoragePermission();

                break;
            case R.id.btn_cancel_knocks:
                knocksLayout.setVisibility(View.GONE);

                break;
            case R.id.btn_mic:
            case R.id.btn_mic_limited:
                checkReadMicPermission();

                break;
            case R.id.btn_scroll_down:
                setScrollPositionStayBottom();

                break;
            case R.id.btn_scroll_unread_message:
                setScrollToUnreadMessage();

                break;
            case R.id.btn_selector_action:
                if (selectMode == SELECT_MODE_FORWARD) {
                    forwardAction(mChatMessageAdapter.getSelectedMessages());
                } else if (selectMode == SELECT_MODE_DELETE) {
                    messagesSelectedDelete(mChatMessageAdapter.getSelectedMessages(), false);
                    messagesSelect(false, null, SELECT_MODE_CANCEL);
                }

                break;
            case R.id.btn_selector_cancel:
                messagesSelect(false, null, SELECT_MODE_CANCEL);

                break;
            case R.id.btn_send:
            case R.id.btn_send_limited:
                // With the swipe editor open, its trimmed text is sent with no mentions, and the
                // editor clears right after.
                if (isOpenSwipeLayout) {
                    if (!TextUtils.isEmpty(editorLimited.getText())
                            && (roomViewModel.isPeerFriend() || roomViewModel.isGroup())) {
                        sendMessages(roomViewModel.getRoomId(), editorLimited.getText().toString().trim(), new ArrayList<>());

                        editorLimited.setText("");
                    }

                    break;
                }

                // In the main editor, only non-empty text in a friend or group room is sent, and
                // the editor clears as soon as the send is queued.
                if (!TextUtils.isEmpty(editor.getText()) && (roomViewModel.isPeerFriend() || roomViewModel.isGroup())) {
                    String text = editor.getText().toString();
                    List<String> knocks = new ArrayList<>();

                    // replace mention spans with their message form and collect the mentioned user ids
                    for (MentionSpan span : editor.getText().getSpans(0, editor.length(), MentionSpan.class)) {
                        text = text.replace(span.toString(), span.getKnockText());
                        knocks.add(String.valueOf(span.getUserId()));
                    }

                    sendMessages(roomViewModel.getRoomId(), text.trim(), knocks);

                    editor.setText("");
                }

                break;
            case R.id.btn_timer:
                // The keyboard is hidden before the timer picker shows.
                if (keyBoardToggle) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                if (messageTimerPicker != null) {
                    messageTimerPicker.show();
                }

                break;
            case R.id.editor:
            case R.id.editor_limited: {
                // Re-checks mentions on tap, using the text before the cursor; this pattern
                // accepts an '@' anywhere, so "mail@x" matches here, unlike in the text watcher.
                EditText currentEditor = isOpenSwipeLayout ? editorLimited : editor;

                int selectionStart = currentEditor.getSelectionStart();
                String matchtext = currentEditor.getText().toString().substring(0, selectionStart);

                if (knocksLayout != null && FeatureFlags.debugLoggingEnabled && roomViewModel.isGroup()) {
                    knocksLayout.setVisibility(matchtext.matches(".*(\\s| )*@(.|\\s)*") ? View.VISIBLE : View.GONE);

                    setupKnocksAdapter(selectionStart, matchtext);
                }

                break;
            }
            case R.id.mask:
                // Tapping the mask acts like back.
                onBackPressed();

                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers for SyncState posts; onDestroyView unregisters.
        EventObserver.shared().register(this);
        // Set Whether To Display MainActivity Bottom Navigation
        mFragmentNavigation.showBottomBar(!(mFragmentNavigation.getCurrentFragment()
                instanceof ChatMessageFragment) ? View.VISIBLE : View.GONE);

        // Shows the current sync state and starts with the more menu collapsed.
        updateState(QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).getSyncState());
        closeMoreMenu();
        // mediafiles
        mediafileLayout.setAdapter(attachAdapter);
        mediafileLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final Attach attach = (Attach) attachAdapter.getItem(position);

                // Sys entries are keyed by their lowercased url: video, photo, file, voicecall,
                // videocall and camera, and unknown keys do nothing. WebView entries open their
                // url, and any WebViewApp the page returns is sent.
                switch (attach.getType()) {
                    case Sys:
                        String key = attach.getUrl().toLowerCase();

                        switch (key) {
                            case "video":
                                openChooseFile("video/*");

                                break;
                            case "photo":
                                String[] video_image = new String[]{"video/*", "image/*"};

                                openChooseFile(video_image);

                                break;
                            case "file":
                                String[] file = new String[]{"video/*", "image/*", "audio/*", "application/*", "text/plain"};

                                openChooseFile(file);

                                break;
                            case "voicecall":
                                // Calls start only after camera and mic permission, and the call
                                // panel toggles first.
                                checkCamMicPermission(() -> executeCallOut(false));

                                break;
                            case "videocall":
                                checkCamMicPermission(() -> executeCallOut(true));

                                break;
                            case "camera":
                                showCameraSelector();

                                break;
                        }

                        break;
                    case WebView:
                        if (TextUtils.isEmpty(attach.getUrl())) {
                            return;
                        }

                        RedEnvelopsFragment matchFragment = RedEnvelopsFragment.newInstance(attach.getUrl(),
                                roomViewModel.getRoomId());

                        matchFragment.setCallback(new RedEnvelopsFragment.GiftFragmentCallback() {
                            @Override
                            public void newGift(WebViewApp m) {
                                sendWebViewAppMessage(m);
                            }
                        });

                        mFragmentNavigation.pushFragment(matchFragment);

                        break;
                }
            }
        });

        if (btnStickers != null) {
            // The sticker buttons and grid are set up only while FeatureFlags.betaFeaturesEnabled
            // is on.
            btnStickers.setVisibility(FeatureFlags.betaFeaturesEnabled ? View.VISIBLE : View.GONE);
        }
        if (btnStickersLimited != null) {
            btnStickersLimited.setVisibility(FeatureFlags.betaFeaturesEnabled ? View.VISIBLE : View.GONE);
        }
        if (FeatureFlags.betaFeaturesEnabled) {
            StickerAdapter adapter = new StickerAdapter();

            gvStickers.setAdapter(adapter);
            gvStickers.setOnItemClickListener((parent, view1, position, id) -> {
                isStickerSelected = true;

                // The preview is centred on the tapped cell and clamped inside the grid. For
                // example, a cell at x 300 with width 100 and a 200-wide preview gives x 250; in a
                // 400-wide grid 250 + 200 overflows, so x becomes 200.
                taskHandler.post(() -> {
                    float x = view1.getX() + (view1.getWidth() / 2 - gifStickerPreview.getWidth() / 2);
                    float y = view1.getY() + (view1.getHeight() / 2 - gifStickerPreview.getHeight() / 2);

                    if (x < 0) {
                        x = 0;
                    } else if (x + gifStickerPreview.getWidth() > parent.getWidth()) {
                        x = parent.getWidth() - gifStickerPreview.getWidth();
                    }

                    if (y < 0) {
                        y = 0;
                    } else if (y + gifStickerPreview.getHeight() > parent.getHeight()) {
                        y = parent.getHeight() - gifStickerPreview.getHeight();
                    }

                    gifStickerPreview.setX(x);
                    gifStickerPreview.setY(y);
                });

                StickerAdapter stickers = (StickerAdapter) parent.getAdapter();

                // Gifs load from assets into a GifDrawable, and pngs load through Glide with
                // resource disk caching and a 0.1 thumbnail; either way the file name is kept for
                // sending.
                if (stickers.isGif(position)) {
                    fileNameOfSticker = stickers.getItem(position);
                    try {
                        GifDrawable gifFromAssets = new GifDrawable(getResources().getAssets(), stickers.getStickerUrl(position));

                        gifStickerPreview.setImageDrawable(gifFromAssets);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else if (stickers.isPng(position)) {
                    fileNameOfSticker = stickers.getItem(position);
                    com.bumptech.glide.RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide
                            .with(gifStickerPreview.getContext())
                            .asDrawable();

                    thumbnailRequest.load(Uri.parse(stickers.getStickerUrl(position)));

                    final com.bumptech.glide.RequestBuilder<Drawable> build = thumbnailRequest.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE));

                    build.thumbnail(0.1f);
                    build.into(gifStickerPreview);
                }

                gridMask.setVisibility(View.VISIBLE);
                gifStickerPreview.setVisibility(View.VISIBLE);
            });
        }
        // The mention list gets its layout manager only in groups while
        // FeatureFlags.debugLoggingEnabled is on, the same condition that shows it.
        if (roomViewModel.isGroup() && FeatureFlags.debugLoggingEnabled) {
            recyclerKnocks.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        // Any pending mark-read is dropped first. Then read marking runs after 100 ms, the title
        // refreshes after 1 s, the dialog refresh after 1 s, and the repeating redownload after 5
        // s.
        taskHandler.removeMessages(TASK_MARK_READED);
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toolbarTitle != null) {
                    try {
                        toolbarTitle.setText(roomViewModel.getRoomName());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
        taskHandler.sendEmptyMessageDelayed(TASK_MARK_READED, 100);
        taskHandler.sendEmptyMessageDelayed(TASK_REFRESH_DAILOG, 1000);
        taskHandler.sendEmptyMessageDelayed(TASK_REDOWNLOAD_MESSAGE, 5000);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_chat_room;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // Installs the layout's toolbar as the action bar with an empty title and an up button;
        // the room name is shown in toolbarTitle instead.
        toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(16);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With verboseNetworkLogging on, the menu variant without the call item is inflated.
        inflater.inflate(FeatureFlags.verboseNetworkLogging ? R.menu.action_bar_chat_room_no_call : R.menu.action_bar_chat_room, menu);
        super.onCreateOptionsMenu(menu, inflater);

        this.menu = menu;

        refreshWithForbidsTalking();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler and listener exist before the view model is built, since the factory passes
        // the listener in.
        taskHandler = new TaskHandler(this);
        roomViewModelListener = new DefaultRoomViewModelListener() {
            @Override
            public void changedForbidsTalking() {
                refreshWithForbidsTalking();
            }

            @Override
            public void deletedRoom() {
                // A deleted room resets the navigation stack when navigation is available.
                if (mFragmentNavigation != null) {
                    mFragmentNavigation.resetFragments();
                }
            }
        };

        // The more menu shows blocked when any room occupant is in the observed blocked list; the
        // observer follows this fragment's lifecycle.
        QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).getBlockedUserIds().observe(this, new Observer<List<Integer>>() {
            @Override
            public void onChanged(List<Integer> blockedUserIds) {
                boolean isOccupantBlocked = !Collections.disjoint(blockedUserIds,
                        RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).getRoomOccupantIds(roomViewModel.getRoomId(), false));

                moreMenu.setBlocked(isOccupantBlocked);
                String log = "on Blocked Change: " + isOccupantBlocked;
            }
        });

        if (getArguments() != null) {
            // Marks the room active as soon as the fragment is created; onDestroy resets it to
            // empty.
            final String roomId = getArguments().getString("room_id");

            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).setActiveRoomId(roomId);

            // The store is this instance's own, so a recreated fragment gets a model over its new
            // listener.
            roomViewModel = new ViewModelProvider(roomViewModelStore, new ViewModelProvider.Factory() {
                @Override
                public <T extends ViewModel> T create(Class<T> modelClass) {
                    // The factory ignores modelClass and always builds a RoomViewModel for the
                    // current domain and this room.
                    return (T) new RoomViewModel(ExtensionsKt.getCurrentDomainId(), roomId, roomViewModelListener);
                }
            }).get(RoomViewModel.class);
        }

        // attach
        initAttachAdapter();
    }

    private void initAttachAdapter() {
        attachAdapter = new AttachmentAdapter();

        // Attachment entries come from the chat menu; without one the adapter stays empty.
        ChatMenu menu = QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).getChatMenu();

        if (menu != null) {
            attachAdapter.setAttachments(menu.getAttach());
        }
    }

    private class TaskHandler extends Handler {
        /**
         * Holds the fragment weakly so queued messages do not keep it alive; once it is collected,
         * each message is ignored.
         */
        private WeakReference<ChatMessageFragment> weakReference;

        TaskHandler(ChatMessageFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            final ChatMessageFragment fragment = weakReference.get();

            if (fragment == null) {
                return;
            }

            // A "what" entry in the data bundle overrides msg.what; for example, the
            // pull-to-refresh message has what 0 but a bundle value of 3.
            int what = msg.getData().getInt("what", -1) == -1 ? msg.what : msg.getData().getInt("what", TASK_REFRESH_DAILOG);

            switch (what) {
                case TASK_SET_SCROLL_POSITION:
                    try {
                        // Scrolls to the last item and hides scroll-down; an NPE from an unbound
                        // list is ignored.
                        fragment.setScrollPosition(mChatMessageAdapter.getItemCount());
                        fragment.btnScrollDown.setVisibility(View.GONE);
                    } catch (NullPointerException e) {
                    }

                    break;
                case TASK_SET_SCROLL_POSITION_UNREAD_MESSAGE:
                    // Jumps to the adapter's first unread position and resets the counters so the
                    // reminder stops.
                    setScrollPosition(mChatMessageAdapter.getFirstUnreadPosition());
                    unreadMessageCount = 0;
                    lastUnreadMessagePosition = 0;

                    break;
                case TASK_MARK_READED:
                    // Read marking runs on a new thread. The latest messages' ids and external ids
                    // go to markMessagesRead, and nothing is sent when there are none.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Message: id，externalId
                            List<Message> lastestMsgs = RealmManager.getLatestMessages(roomViewModel.getRoomId());

                            Collection<String> reids = Collections2.transform(lastestMsgs, new Function<Message, String>() {
                                @Override
                                public String apply(Message entry) {
                                    return entry.getId();
                                }
                            });
                            Collection<String> peerids = Collections2.transform(lastestMsgs, new Function<Message, String>() {
                                @Override
                                public String apply(Message entry) {
                                    return entry.getExternalID();
                                }
                            });

                            if (peerids.size() <= 0) {
                                return;
                            }

                            QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).markMessagesRead(roomViewModel.getRoomId(), reids, peerids);
                        }
                    }).start();

                    break;
                case TASK_REDOWNLOAD_MESSAGE:
                    // Each run redownloads the queued ids when a session exists, then reschedules
                    // itself 5 s later, so the loop continues until removeHandlerTask clears it.
                    taskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (QuickbloxManagerBase.getOrCreate(ExtensionsKt.getCurrentDomainId()).hasSession("TASK_REDOWNLOAD_MESSAGE")
                                    && redownloadMessages != null
                                    && redownloadMessages.size() > 0) {
                                redownloadMessages(redownloadMessages, true);
                            }

                            taskHandler.sendEmptyMessageDelayed(TASK_REDOWNLOAD_MESSAGE, 5000);
                        }
                    });

                    break;
                case TASK_REFRESH_DAILOG:
                    if (roomViewModel != null && !TextUtils.isEmpty(roomViewModel.getRoomId())) {

                        // Refreshes the dialog, then queues a message fetch that starts before the
                        // last update.
                        QuickbloxManagerBase.getOrCreate().refreshDialog(roomViewModel.getRoomId());

                        try {
                            // The pull-to-refresh flag looks back 21,600,000 ms (6 hours),
                            // otherwise 1,800,000 ms (30 minutes); for example, a last update at
                            // 50,000,000 ms starts the fetch at 48,200,000.
                            long start = msg.getData() != null && msg.getData().getBoolean(KEY_PULL_TO_REFRESH, false)
                                    ? roomViewModel.getLastUpdate().getTime() - (1000 * 60 * 60 * 6) // message: 6 hours ago
                                    : roomViewModel.getLastUpdate().getTime() - (1000 * 60 * 30); // 30 min ago
                            WorkScheduler.enqueueRetrieveMessage(ExtensionsKt.getCurrentDomainId(), roomViewModel.getRoomId(), start, App.isAppActive);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();

                            // An IllegalStateException whose message contains "deleted by another
                            // thread?" pops the screen; other ones are only printed.
                            if (e.getMessage().contains("deleted by another thread?")) {
                                mFragmentNavigation.popFragment();
                            }
                        }
                    }

                    break;
            }
        }
    }
}
