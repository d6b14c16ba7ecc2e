/*
 * Wires the views of a chat screen layout into the fields of a ChatMessageFragment, routes their
 * events back to it, and later undoes both. The constructor looks up each view in the source
 * hierarchy and casts it into the matching fragment field. For interactive views it also attaches
 * a listener that forwards to onViewClicked, clickSticker, onClickCall, onLongClicked or onTouch.
 * Every view that gets a listener is also kept in a private field here, so that unbind can detach
 * it later. unbind can succeed only once per instance; it nulls the fragment's fields and then
 * clears those listeners.
 */
package com.tellanix.uim.fragment;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.MoreMenu;
import com.tellanix.uim.ui.WaveFormView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds its fragment from construction until unbind. The fragment's bound fields are valid only in
 * that window.
 */
public class ChatMessageFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. A null value is how unbind recognises a second
   * call.
   */
  private ChatMessageFragment target;

  /**
   * Each of these fields keeps a view that received a listener, so that unbind can remove that
   * listener. Fields for optional views stay null when the layout has no such id.
   */
  private View viewBtnAddFile;

  private View viewBtnMic;

  private View viewBtnStickers;

  private View viewBtnSend;

  private View viewBtnRecord;

  private View viewBtnSelectorAction;

  private View viewEditor;

  private View viewEditorLimited;

  private View viewBtnMicLimited;

  private View viewBtnStickersLimited;

  private View viewBtnTimer;

  private View viewBtnAddFileLimited;

  private View viewBtnSendLimited;

  private View viewBtnSelectorCancel;

  private View viewBtnVideo;

  private View viewBtnAudio;

  private View viewBtnScrollDown;

  private View viewBtnScrollUnreadMessage;

  private View viewMask;

  private View viewMaskStickers;

  private View viewPreviewImage;

  private View viewBtnCancelKnocks;

  /**
   * The lint suppression covers the OnTouchListener set on the record button below, which lint
   * flags for accessibility. Lookups run top to bottom. When a required id is missing from source,
   * Butter Knife throws IllegalStateException at that step, after the earlier fields were already
   * assigned, and the quoted description names the field and method in that error.
   */
  @SuppressLint("ClickableViewAccessibility")
  public ChatMessageFragment_ViewBinding(final ChatMessageFragment target, View source) {
    this.target = target;

    View view;
    // Required typed lookups also check the class, so a view of the wrong type fails here rather
    // than later where it is used.
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.chatRecyclerView = Utils.findRequiredViewAsType(source, R.id.chat_recycler_view, "field 'chatRecyclerView'", RecyclerView.class);
    // The view is found once and reused: the same object is assigned to the fragment field,
    // remembered in viewBtnAddFile and given the listener.
    view = Utils.findRequiredView(source, R.id.btn_add_file, "field 'btnAddFile' and method 'onViewClicked'");
    target.btnAddFile = Utils.castView(view, R.id.btn_add_file, "field 'btnAddFile'", ImageButton.class);
    viewBtnAddFile = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick. Many views
    // forward to the same onViewClicked, so the view passed in is the fragment's only way to tell
    // them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_mic, "field 'btnMic' and method 'onViewClicked'");
    target.btnMic = Utils.castView(view, R.id.btn_mic, "field 'btnMic'", ImageButton.class);
    viewBtnMic = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Optional view: findViewById returns null when the layout has no sticker button. In that case
    // no listener is attached here and unbind skips its cleanup.
    view = source.findViewById(R.id.btn_stickers);
    target.btnStickers = Utils.castView(view, R.id.btn_stickers, "field 'btnStickers'", ImageButton.class);
    if (view != null) {
      viewBtnStickers = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.clickSticker(v);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSend' and method 'onViewClicked'");
    target.btnSend = Utils.castView(view, R.id.btn_send, "field 'btnSend'", ImageButton.class);
    viewBtnSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'rootLayout'", ConstraintLayout.class);
    target.mediafileLayout = Utils.findRequiredViewAsType(source, R.id.layout_chat_mediafile, "field 'mediafileLayout'", GridView.class);
    target.audioRecordLayout = Utils.findRequiredViewAsType(source, R.id.layout_chat_audiorecord, "field 'audioRecordLayout'", ConstraintLayout.class);
    // Optional lookup: when the id is absent, stickersLayout is left null instead of throwing, so
    // fragment code using it must allow for null.
    target.stickersLayout = Utils.findOptionalViewAsType(source, R.id.layout_chat_stickers, "field 'stickersLayout'", ConstraintLayout.class);
    target.waveFormView = Utils.findRequiredViewAsType(source, R.id.view_waveform, "field 'waveFormView'", WaveFormView.class);
    // The record button gets a long-click listener and a touch listener but no click listener.
    // Both return the fragment's boolean unchanged, so the fragment decides whether each event is
    // consumed.
    view = Utils.findRequiredView(source, R.id.btn_record, "field 'btnRecord', method 'onLongClicked', and method 'onTouch'");
    target.btnRecord = Utils.castView(view, R.id.btn_record, "field 'btnRecord'", TextView.class);
    viewBtnRecord = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onLongClicked(v);
      }
    });
    // When this listener returns true, Android skips the view's own touch handling, including
    // long-press detection. onTouch must therefore return false during a press for onLongClicked
    // to fire.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouch(v, event);
      }
    });
    target.field_call = Utils.findRequiredViewAsType(source, R.id.field_call, "field 'field_call'", RelativeLayout.class);
    target.moreMenu = Utils.findRequiredViewAsType(source, R.id.view_menu, "field 'moreMenu'", MoreMenu.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.view_network_status, "field 'networkStatus'", TextView.class);
    target.selectorLayout = Utils.findRequiredViewAsType(source, R.id.layout_selector, "field 'selectorLayout'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_selector_action, "field 'actionButton' and method 'onViewClicked'");
    target.actionButton = Utils.castView(view, R.id.btn_selector_action, "field 'actionButton'", Button.class);
    viewBtnSelectorAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.viewSyncState = Utils.findRequiredViewAsType(source, R.id.view_sync_state, "field 'viewSyncState'", TextView.class);
    target.webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webview'", WebView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipyRefreshLayout.class);
    target.editorLayout = Utils.findRequiredViewAsType(source, R.id.editor_layout, "field 'editorLayout'", ConstraintLayout.class);
    target.editorLayoutLimited = Utils.findRequiredViewAsType(source, R.id.editor_layout_limited, "field 'editorLayoutLimited'", ConstraintLayout.class);
    // The editor and its limited counterpart below send taps to onViewClicked, so taps on the text
    // fields reach the same dispatcher as the buttons.
    view = Utils.findRequiredView(source, R.id.editor, "field 'editor' and method 'onViewClicked'");
    target.editor = Utils.castView(view, R.id.editor, "field 'editor'", EditText.class);
    viewEditor = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.editor_limited, "field 'editorLimited' and method 'onViewClicked'");
    target.editorLimited = Utils.castView(view, R.id.editor_limited, "field 'editorLimited'", EditText.class);
    viewEditorLimited = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.swipeRight = Utils.findRequiredViewAsType(source, R.id.swipe_right, "field 'swipeRight'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_mic_limited, "field 'btnMicLimited' and method 'onViewClicked'");
    target.btnMicLimited = Utils.castView(view, R.id.btn_mic_limited, "field 'btnMicLimited'", ImageButton.class);
    viewBtnMicLimited = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Same optional pattern as btnStickers: wiring and cleanup happen only when the layout
    // contains the id.
    view = source.findViewById(R.id.btn_stickers_limited);
    target.btnStickersLimited = Utils.castView(view, R.id.btn_stickers_limited, "field 'btnStickersLimited'", ImageButton.class);
    if (view != null) {
      viewBtnStickersLimited = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.clickSticker(v);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btn_timer, "field 'btnTimer' and method 'onViewClicked'");
    target.btnTimer = Utils.castView(view, R.id.btn_timer, "field 'btnTimer'", ImageButton.class);
    viewBtnTimer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_add_file_limited, "field 'btnAddFileLimited' and method 'onViewClicked'");
    target.btnAddFileLimited = Utils.castView(view, R.id.btn_add_file_limited, "field 'btnAddFileLimited'", ImageButton.class);
    viewBtnAddFileLimited = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_limited, "field 'btnSendLimited' and method 'onViewClicked'");
    target.btnSendLimited = Utils.castView(view, R.id.btn_send_limited, "field 'btnSendLimited'", ImageButton.class);
    viewBtnSendLimited = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_selector_cancel, "field 'btnSelectorCancel' and method 'onViewClicked'");
    target.btnSelectorCancel = Utils.castView(view, R.id.btn_selector_cancel, "field 'btnSelectorCancel'", Button.class);
    viewBtnSelectorCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The video and audio buttons share onClickCall instead of onViewClicked. The tapped view
    // passed to it is the only thing that distinguishes the two.
    view = Utils.findRequiredView(source, R.id.btn_video, "field 'btnVideo' and method 'onClickCall'");
    target.btnVideo = Utils.castView(view, R.id.btn_video, "field 'btnVideo'", ImageButton.class);
    viewBtnVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCall(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_audio, "field 'btnAudio' and method 'onClickCall'");
    target.btnAudio = Utils.castView(view, R.id.btn_audio, "field 'btnAudio'", ImageButton.class);
    viewBtnAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCall(v);
      }
    });
    target.textWillDeleted = Utils.findRequiredViewAsType(source, R.id.text_will_deleted, "field 'textWillDeleted'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_scroll_down, "field 'btnScrollDown' and method 'onViewClicked'");
    target.btnScrollDown = Utils.castView(view, R.id.btn_scroll_down, "field 'btnScrollDown'", ImageButton.class);
    viewBtnScrollDown = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.guidelineBottom = Utils.findRequiredViewAsType(source, R.id.guideline_bottom, "field 'guidelineBottom'", Guideline.class);
    target.layoutChatControl = Utils.findRequiredViewAsType(source, R.id.layout_chat_control, "field 'layoutChatControl'", FrameLayout.class);
    target.slider = Utils.findRequiredViewAsType(source, R.id.slider, "field 'slider'", ImageView.class);
    target.dim = Utils.findRequiredViewAsType(source, R.id.dim, "field 'dim'", FrameLayout.class);
    target.guidelineCenter = Utils.findRequiredViewAsType(source, R.id.guideline_center, "field 'guidelineCenter'", Guideline.class);
    target.toolbarMute = Utils.findRequiredViewAsType(source, R.id.toolbar_mute, "field 'toolbarMute'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_scroll_unread_message, "field 'btnScrollUnreadMessage' and method 'onViewClicked'");
    target.btnScrollUnreadMessage = Utils.castView(view, R.id.btn_scroll_unread_message, "field 'btnScrollUnreadMessage'", TextView.class);
    viewBtnScrollUnreadMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.guidelineRight = Utils.findRequiredViewAsType(source, R.id.guideline_right, "field 'guidelineRight'", Guideline.class);
    target.dimLimited = Utils.findRequiredViewAsType(source, R.id.dim_limited, "field 'dimLimited'", FrameLayout.class);
    target.contentSlideUpView = Utils.findRequiredViewAsType(source, R.id.content_slide_up_view, "field 'contentSlideUpView'", ConstraintLayout.class);
    // The fragment field is ivMask while the id is mask. The description string carries the field
    // name, which is what an error would report.
    view = Utils.findRequiredView(source, R.id.mask, "field 'ivMask' and method 'onViewClicked'");
    target.ivMask = Utils.castView(view, R.id.mask, "field 'ivMask'", ImageView.class);
    viewMask = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Optional grid: it is left null when absent and has no listener to clean up.
    target.gvStickers = Utils.findOptionalViewAsType(source, R.id.grid_stickers, "field 'gvStickers'", GridView.class);
    // Stored as a plain View with no cast, so a view of any type under this id is accepted. Taps
    // on it forward to clickSticker, like the sticker buttons.
    view = source.findViewById(R.id.mask_stickers);
    target.gridMask = view;
    if (view != null) {
      viewMaskStickers = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.clickSticker(v);
        }
      });
    }
    // Optional: when present it must be a GifImageView or the cast fails. Taps on it also reach
    // clickSticker.
    view = source.findViewById(R.id.preview_image);
    target.gifStickerPreview = Utils.castView(view, R.id.preview_image, "field 'gifStickerPreview'", GifImageView.class);
    if (view != null) {
      viewPreviewImage = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.clickSticker(v);
        }
      });
    }
    target.knocksLayout = Utils.findRequiredViewAsType(source, R.id.layout_knocks, "field 'knocksLayout'", ConstraintLayout.class);
    target.recyclerKnocks = Utils.findRequiredViewAsType(source, R.id.recycler_knocks, "field 'recyclerKnocks'", RecyclerView.class);
    // Bound only for its click listener, with no fragment field set. viewBtnCancelKnocks is
    // therefore the only reference unbind has for detaching it.
    view = Utils.findRequiredView(source, R.id.btn_cancel_knocks, "method 'onViewClicked'");
    viewBtnCancelKnocks = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Clears the fragment fields first, then detaches listeners in the same order the constructor
   * attached them.
   */
  @Override
  public void unbind() {
    ChatMessageFragment target = this.target;
    // A second call finds target null and throws, so it never touches view references that the
    // first call already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other work, so an exception later in this method still leaves the binding
    // marked as released.
    this.target = null;

    // Dropping these references lets the fragment release the old view hierarchy. Fragment code
    // running after unbind sees null rather than a detached view.
    target.toolbarTitle = null;
    target.toolbar = null;
    target.chatRecyclerView = null;
    target.btnAddFile = null;
    target.btnMic = null;
    target.btnStickers = null;
    target.btnSend = null;
    target.rootLayout = null;
    target.mediafileLayout = null;
    target.audioRecordLayout = null;
    target.stickersLayout = null;
    target.waveFormView = null;
    target.btnRecord = null;
    target.field_call = null;
    target.moreMenu = null;
    target.networkStatus = null;
    target.selectorLayout = null;
    target.actionButton = null;
    target.viewSyncState = null;
    target.webview = null;
    target.refreshLayout = null;
    target.editorLayout = null;
    target.editorLayoutLimited = null;
    target.editor = null;
    target.editorLimited = null;
    target.swipeRight = null;
    target.btnMicLimited = null;
    target.btnStickersLimited = null;
    target.btnTimer = null;
    target.btnAddFileLimited = null;
    target.btnSendLimited = null;
    target.btnSelectorCancel = null;
    target.btnVideo = null;
    target.btnAudio = null;
    target.textWillDeleted = null;
    target.btnScrollDown = null;
    target.guidelineBottom = null;
    target.layoutChatControl = null;
    target.slider = null;
    target.dim = null;
    target.guidelineCenter = null;
    target.toolbarMute = null;
    target.btnScrollUnreadMessage = null;
    target.guidelineRight = null;
    target.dimLimited = null;
    target.contentSlideUpView = null;
    target.ivMask = null;
    target.gvStickers = null;
    target.gridMask = null;
    target.gifStickerPreview = null;
    target.knocksLayout = null;
    target.recyclerKnocks = null;

    // Every required view was found in the constructor, so these listeners are removed without
    // null checks.
    viewBtnAddFile.setOnClickListener(null);
    viewBtnAddFile = null;
    viewBtnMic.setOnClickListener(null);
    viewBtnMic = null;
    // Optional views may never have been found, so only the ones that were wired get cleared.
    if (viewBtnStickers != null) {
      viewBtnStickers.setOnClickListener(null);
      viewBtnStickers = null;
    }
    viewBtnSend.setOnClickListener(null);
    viewBtnSend = null;
    // Both listeners on the record button are removed; clearing only one would leave it calling
    // into the fragment.
    viewBtnRecord.setOnLongClickListener(null);
    viewBtnRecord.setOnTouchListener(null);
    viewBtnRecord = null;
    viewBtnSelectorAction.setOnClickListener(null);
    viewBtnSelectorAction = null;
    viewEditor.setOnClickListener(null);
    viewEditor = null;
    viewEditorLimited.setOnClickListener(null);
    viewEditorLimited = null;
    viewBtnMicLimited.setOnClickListener(null);
    viewBtnMicLimited = null;
    if (viewBtnStickersLimited != null) {
      viewBtnStickersLimited.setOnClickListener(null);
      viewBtnStickersLimited = null;
    }
    viewBtnTimer.setOnClickListener(null);
    viewBtnTimer = null;
    viewBtnAddFileLimited.setOnClickListener(null);
    viewBtnAddFileLimited = null;
    viewBtnSendLimited.setOnClickListener(null);
    viewBtnSendLimited = null;
    viewBtnSelectorCancel.setOnClickListener(null);
    viewBtnSelectorCancel = null;
    viewBtnVideo.setOnClickListener(null);
    viewBtnVideo = null;
    viewBtnAudio.setOnClickListener(null);
    viewBtnAudio = null;
    viewBtnScrollDown.setOnClickListener(null);
    viewBtnScrollDown = null;
    viewBtnScrollUnreadMessage.setOnClickListener(null);
    viewBtnScrollUnreadMessage = null;
    viewMask.setOnClickListener(null);
    viewMask = null;
    if (viewMaskStickers != null) {
      viewMaskStickers.setOnClickListener(null);
      viewMaskStickers = null;
    }
    if (viewPreviewImage != null) {
      viewPreviewImage.setOnClickListener(null);
      viewPreviewImage = null;
    }
    // After this last removal, the instance holds no view or fragment references.
    viewBtnCancelKnocks.setOnClickListener(null);
    viewBtnCancelKnocks = null;
  }
}
