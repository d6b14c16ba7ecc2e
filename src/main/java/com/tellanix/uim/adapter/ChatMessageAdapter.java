/*
 * Shows one room's chat messages in a RecyclerView, reading them from a live Realm query that
 * keeps only non-deleted messages, sorted by client send time. getItemViewType picks a
 * MessageViewType from each message's stored type and from whether the current user sent it.
 * onCreateViewHolder then inflates the matching layout and holder, and onBindViewHolder passes
 * that holder to the matching bind method. Each holder sets up its click listeners once and reads
 * the message stored on it at bind time, so taps either toggle selection in select mode or go to
 * MessageActionListener. A Realm change listener turns change sets into item notifications, and
 * the bind methods also drive send-state icons, self-destruct countdowns and redownload requests
 * through that listener.
 */
package com.tellanix.uim.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.tellanix.uim.App;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.DialogType;
import com.tellanix.uim.ui.AudioPlayerView;
import com.tellanix.uim.ui.LinkTextView;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.utils.DateUtils2;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.ResourceUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daasuu.bl.BubbleLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The adapter holds one live RealmResults of messages plus the selection list, and every callback
 * goes to a single MessageActionListener. Construction loads the room at once. Call release when
 * the screen goes away, so the Realm listener is detached and callbacks stop.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.BaseViewHolder> {
    /**
     * Set from the room's type in the constructor and in updateRoom. bindPeerBase shows the
     * sender's name only when this is true.
     */
    private boolean groupChat = false;
    /**
     * Key for the account's Realm and Quickblox manager. Many lookups here pass it along,
     * including the user id that decides whether a message counts as local or peer.
     */
    private String accountKey;
    /**
     * Countdowns show an hours field only when the remaining period is at least this many
     * milliseconds. For example, 5400000 (90 minutes) shows hours, while 1800000 (30 minutes)
     * shows only minutes and seconds.
     */
    private int periodThresholdMillis = 3600000; // 1 hour

    /**
     * Maps each kind of row to the integer view type RecyclerView uses to pick and reuse holders.
     * Peer kinds use 1–6 and local kinds 11–16 for the older types, and the later kinds take
     * 17–24. Empty (-1) marks a row whose Realm object is no longer valid.
     */
    private enum MessageViewType {
        Empty {
            @Override
            public int getViewTypeId() {
                return -1;
            }
        },
        Global_Date {
            @Override
            public int getViewTypeId() {
                return 0;
            }
        },
        Peer_Text {
            @Override
            public int getViewTypeId() {
                return 1;
            }
        },
        Local_Text {
            @Override
            public int getViewTypeId() {
                return 11;
            }
        },
        Peer_Call {
            @Override
            public int getViewTypeId() {
                return 2;
            }
        },
        Local_Call {
            @Override
            public int getViewTypeId() {
                return 12;
            }
        },
        Peer_Image {
            @Override
            public int getViewTypeId() {
                return 3;
            }
        },
        Local_Image {
            @Override
            public int getViewTypeId() {
                return 13;
            }
        },
        Peer_Video {
            @Override
            public int getViewTypeId() {
                return 4;
            }
        },
        Local_Video {
            @Override
            public int getViewTypeId() {
                return 14;
            }
        },
        Peer_Audio {
            @Override
            public int getViewTypeId() {
                return 5;
            }
        },
        Local_Audio {
            @Override
            public int getViewTypeId() {
                return 15;
            }
        },
        Peer_Url {
            @Override
            public int getViewTypeId() {
                return 6;
            }
        },
        Local_Url {
            @Override
            public int getViewTypeId() {
                return 16;
            }
        },
        Peer_WebView {
            @Override
            public int getViewTypeId() {
                return 17;
            }
        },
        Local_WebView {
            @Override
            public int getViewTypeId() {
                return 18;
            }
        },
        Peer_WebView_App {
            @Override
            public int getViewTypeId() {
                return 19;
            }
        },
        Local_WebView_App {
            @Override
            public int getViewTypeId() {
                return 20;
            }
        },
        Peer_Other_File {
            @Override
            public int getViewTypeId() {
                return 21;
            }
        },
        Local_Other_File {
            @Override
            public int getViewTypeId() {
                return 22;
            }
        },
        Local_Sticker {
            @Override
            public int getViewTypeId() {
                return 24;
            }
        },
        Peer_Sticker {
            @Override
            public int getViewTypeId() {
                return 23;
            }
        };

        // Return the integer constant that represents this type.
        public abstract int getViewTypeId();

        /**
         * Reverses getViewTypeId so onCreateViewHolder and onBindViewHolder can switch on the
         * enum. Any id not listed, including -1, maps to Empty, which gets the empty layout and is
         * never bound.
         */
        public static MessageViewType fromViewTypeId(int typeId) {
            switch (typeId) {
                case 0:
                    return Global_Date;
                case 1:
                    return Peer_Text;
                case 2:
                    return Peer_Call;
                case 3:
                    return Peer_Image;
                case 4:
                    return Peer_Video;
                case 5:
                    return Peer_Audio;
                case 6:
                    return Peer_Url;
                case 11:
                    return Local_Text;
                case 12:
                    return Local_Call;
                case 13:
                    return Local_Image;
                case 14:
                    return Local_Video;
                case 15:
                    return Local_Audio;
                case 16:
                    return Local_Url;
                case 17:
                    return Peer_WebView;
                case 18:
                    return Local_WebView;
                case 19:
                    return Peer_WebView_App;
                case 20:
                    return Local_WebView_App;
                case 21:
                    return Peer_Other_File;
                case 22:
                    return Local_Other_File;
                case 23:
                    return Peer_Sticker;
                case 24:
                    return Local_Sticker;
                default:
                    return Empty;
            }
        }
    }

    /**
     * Common holder type for the adapter. It is used directly, with no extra views, for the Empty
     * layout.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Base for every bound row. It looks up the time label and the selection radio, and keeps the
     * message of the current bind.
     */
    private class MessageBaseHolder extends BaseViewHolder {
        protected final View rootView;
        protected final TextView timeText;
        protected final ImageButton selectRadio;
        /**
         * Assigned on every bind by bindSentBase or bindPeerBase. The listeners created once in
         * the constructor read this field, so a recycled holder always acts on the message it
         * currently shows.
         */
        protected Message message = null;

        public MessageBaseHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            timeText = rootView.findViewById(R.id.view_time);
            selectRadio = rootView.findViewById(R.id.btn_radio);
            // Tapping the row or the radio does nothing outside select mode. In select mode it
            // adds or removes this holder's message from the selection.
            View.OnClickListener clicker = view -> {
                if (!selectMode) {
                    return;
                }
                toggleSelection(message);
            };
            rootView.setOnClickListener(clicker);
            // Some layouts, such as the date row, may lack a radio, so the listener is attached
            // only when the view exists.
            if (selectRadio != null) {
                selectRadio.setOnClickListener(clicker);
            }
        }
    }

    /**
     * Day-separator row. bindDateHolder fills in the label and hides the whole row when it
     * directly follows another separator or is the final item.
     */
    private class DateHolder extends MessageBaseHolder {
        protected final TextView dateText;
        protected final View rootView2;

        public DateHolder(View itemView) {
            super(itemView);

            rootView2 = itemView;
            dateText = rootView2.findViewById(R.id.view_date);
        }
    }

    /**
     * Base for messages from other users: it adds the avatar, the sender name and a self-destruct
     * countdown view.
     */
    private class PeerBaseHolder extends MessageBaseHolder {
        protected final CircleImageView avatarView;
        protected final TextView nameText;
        protected final CountdownView countdownView;

        public PeerBaseHolder(View itemView) {
            super(itemView);

            avatarView = rootView.findViewById(R.id.view_avatar);
            // Outside select mode, tapping the avatar reports the bound message through
            // avatarAction. In select mode the tap is ignored.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        return;
                    }

                    actionListener.avatarAction(message);
                }
            });
            nameText = rootView.findViewById(R.id.view_name);
            countdownView = rootView.findViewById(R.id.view_period_timer);
        }
    }

    /**
     * Base for messages from the current user: it adds the delivery state icon and a self-destruct
     * countdown view.
     */
    private class SentBaseHolder extends MessageBaseHolder {
        protected final ImageView stateIcon;
        protected final CountdownView countdownView;
        /**
         * Written by bindSendState. It is false only while the failure icon is shown, and that is
         * the one case in which tapping the icon asks for a resend.
         */
        private boolean resendEnabled = false;

        SentBaseHolder(View itemView) {
            super(itemView);
            stateIcon = rootView.findViewById(R.id.view_state);
            stateIcon.setVisibility(View.INVISIBLE);
            countdownView = rootView.findViewById(R.id.view_period_timer);

            // The tap resends only when resendEnabled is false, which bindSendState sets after the
            // third failed attempt. In every other state the tap does nothing.
            stateIcon.setOnClickListener(stateView -> {
                if (resendEnabled) {
                    return;
                }
                if (actionListener != null) {
                    actionListener.resendAction(message);
                }
            });
        }
    }

    /**
     * Text bubble from another user. It wires taps for select mode and for e-mail text, and uses a
     * long press for the message menu.
     */
    private class PeerTextHolder extends PeerBaseHolder {
        protected final LinkTextView textView;
        protected final BubbleLayout bubble;

        public PeerTextHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            bubble = rootView.findViewById(R.id.chat_bubble);
            // Outside select mode, a tap acts only when the whole text is a valid e-mail address,
            // and then it goes through the URL callback. Other text ignores plain taps.
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        if (MediaFileUtils.isValidEmail(message.getText())) {
                            handleUrlClick(message);
                        }
                    }
                }
            });
            // Consumes the long press in every case so it never also fires a click. Outside select
            // mode, a sent message opens the text action and an unsent one is resent.
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, null);
                    return true;
                }
            });
        }
    }

    /**
     * Text bubble for the current user's own messages. Its tap and long-press rules match
     * PeerTextHolder.
     */
    private class LocalTextHolder extends SentBaseHolder {
        protected final LinkTextView textView;
        protected final BubbleLayout bubble;

        LocalTextHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(clicker -> {
                if (selectMode) {
                    toggleSelection(message);
                } else {
                    if (MediaFileUtils.isValidEmail(message.getText())) {
                        handleUrlClick(message);
                    }
                }
            });
            bubble.setOnLongClickListener(clicker -> {
                if (selectMode) {
                    return true;
                }
                handleTextClick(message, null);
                return true;
            });
        }
    }

    /**
     * Builds on the peer text layout and adds the call icon. A plain tap on the icon only toggles
     * selection, and a long press outside select mode goes to handleCallClick.
     */
    private class PeerCallHolder extends PeerTextHolder {
        protected final ImageView callIcon;

        public PeerCallHolder(View itemView) {
            super(itemView);

            final ProgressBar progressBar = rootView.findViewById(R.id.view_progress);

            callIcon = rootView.findViewById(R.id.view_call);

            callIcon.setOnClickListener(callClick -> {
                if (selectMode) {
                    toggleSelection(message);
                }
            });
            callIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleCallClick(message);
                    return true;
                }
            });
        }
    }

    /**
     * Local call row. The call icon image is fixed here at creation rather than on each bind, and
     * the progress bar is kept so bindLocalCall can hide it.
     */
    private class LocalCallHolder extends LocalTextHolder {
        protected final ProgressBar progressBar;
        protected final ImageView callIcon;

        public LocalCallHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);

            callIcon = rootView.findViewById(R.id.view_call);
            // Uses the application's resources, so the drawable does not depend on the context of
            // this row's inflation.
            callIcon.setImageDrawable(App.shared().getResources().getDrawable(R.mipmap.icon_phone_history_user));
            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View callClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    }
                }
            });
            callIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleCallClick(message);
                    return true;
                }
            });
        }
    }

    /**
     * Peer image bubble. A tap outside select mode opens the full image, and a long press sends
     * IMAGE as the attachment type to the text action.
     */
    private class PeerImageHolder extends PeerBaseHolder {
        protected final ProgressBar progressBar;
        protected final ImageView imageView;

        public PeerImageHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            imageView = rootView.findViewById(R.id.view_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleImageClick(message);
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.IMAGE);
                    return true;
                }
            });
        }
    }

    /**
     * Peer sticker row. It uses a GifImageView so animated stickers can play, and its taps follow
     * the image rules.
     */
    private class PeerStickerHolder extends PeerBaseHolder {
        protected final ProgressBar progressBar;
        protected final GifImageView gifView;

        public PeerStickerHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            gifView = rootView.findViewById(R.id.view_image);
            gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleImageClick(message);
                    }
                }
            });
            gifView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.IMAGE);
                    return true;
                }
            });
        }
    }

    /**
     * Local image bubble. Its listeners behave like those of PeerImageHolder, and the send state
     * comes from SentBaseHolder.
     */
    private class LocalImageHolder extends SentBaseHolder {
        protected final ProgressBar progressBar;
        protected final ImageView imageView;

        public LocalImageHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            imageView = rootView.findViewById(R.id.view_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleImageClick(message);
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.IMAGE);
                    return true;
                }
            });
        }
    }

    /**
     * Local sticker row. Taps follow the image rules, and long presses report IMAGE as the
     * attachment type.
     */
    private class LocalStickerHolder extends SentBaseHolder {
        protected final ProgressBar progressBar;
        protected final GifImageView gifView;

        public LocalStickerHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            gifView = rootView.findViewById(R.id.view_image);
            gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleImageClick(message);
                    }
                }
            });
            gifView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.IMAGE);
                    return true;
                }
            });
        }
    }

    /**
     * Reuses the peer image layout and adds the duration label. The long press is inherited from
     * the image holder and still reports IMAGE.
     */
    private class PeerVideoHolder extends PeerImageHolder {
        protected final TextView totalTimeText;

        public PeerVideoHolder(View itemView) {
            super(itemView);

            totalTimeText = rootView.findViewById(R.id.view_total_time);

            // Replaces the tap listener set by PeerImageHolder, so outside select mode a tap opens
            // the video instead of the image viewer.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleVideoClick(message);
                    }
                }
            });
        }
    }

    /**
     * Local counterpart of PeerVideoHolder: it likewise swaps the inherited image tap for a video
     * tap.
     */
    private class LocalVideoHolder extends LocalImageHolder {
        protected final TextView totalTimeText;

        public LocalVideoHolder(View itemView) {
            super(itemView);

            totalTimeText = rootView.findViewById(R.id.view_total_time);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imgClick) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleVideoClick(message);
                    }
                }
            });
        }
    }

    /**
     * Peer voice or audio row. Taps play through audioAction, and long presses report AUDIO to the
     * text action.
     */
    private class PeerAudioHolder extends PeerBaseHolder {
        protected final ProgressBar progressBar;
        protected final AudioPlayerView audioPlayer;

        public PeerAudioHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            audioPlayer = rootView.findViewById(R.id.view_audio);
            audioPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleAudioClick(message);
                    }
                }
            });
            // Marks the player as showing a received clip. LocalAudioHolder sets true for the
            // user's own clips.
            audioPlayer.setLocal(false);
            audioPlayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.AUDIO);
                    return true;
                }
            });
        }
    }

    /**
     * Local audio row, wired like PeerAudioHolder except that the player is flagged as local.
     */
    private class LocalAudioHolder extends SentBaseHolder {
        protected final ProgressBar progressBar;
        protected final AudioPlayerView audioPlayer;

        public LocalAudioHolder(View itemView) {
            super(itemView);

            progressBar = rootView.findViewById(R.id.view_progress);
            audioPlayer = rootView.findViewById(R.id.view_audio);
            audioPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleAudioClick(message);
                    }
                }
            });
            audioPlayer.setLocal(true);
            audioPlayer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.AUDIO);
                    return true;
                }
            });
        }
    }

    /**
     * Local HTML bubble. Its link spans are made inert in bindLocalWebView, so only selection and
     * the long-press menu react to touches.
     */
    private class LocalWebViewHolder extends SentBaseHolder {
        protected final LinkTextView textView;
        protected final BubbleLayout bubble;

        public LocalWebViewHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            // SpanTouchMethod lets the TextView dispatch touches to the clickable spans set up
            // during binding.
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, null);
                    return true;
                }
            });
        }

    }

    /**
     * Peer HTML bubble. Its links are routed to handleWebviewClick by the spans that
     * bindPeerWebView installs.
     */
    private class PeerWebViewHolder extends PeerBaseHolder {
        protected final LinkTextView textView;
        protected final BubbleLayout bubble;

        public PeerWebViewHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, null);
                    return true;
                }
            });
        }
    }

    /**
     * Peer file row showing the name, extension and size. A tap outside select mode opens the
     * file, and a long press reports Other as the attachment type.
     */
    private class PeerOtherFileHolder extends PeerBaseHolder {
        protected final LinkTextView textView, extensionText, sizeText;
        protected final BubbleLayout bubble;

        public PeerOtherFileHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            extensionText = rootView.findViewById(R.id.view_extension);
            sizeText = rootView.findViewById(R.id.view_size);

            final ImageView icon = rootView.findViewById(R.id.view_icon);
            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleFileClick(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.Other);
                    return true;
                }
            });
        }
    }

    /**
     * Local file row. Its listeners match PeerOtherFileHolder.
     */
    private class LocalOtherFileHolder extends SentBaseHolder {
        protected final LinkTextView textView;
        protected final LinkTextView sizeText, extensionText;
        protected final BubbleLayout bubble;

        public LocalOtherFileHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            sizeText = rootView.findViewById(R.id.view_size);
            extensionText = rootView.findViewById(R.id.view_extension);

            final ImageView icon = rootView.findViewById(R.id.view_icon);
            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleFileClick(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, AttachmentType.Other);
                    return true;
                }
            });
        }
    }

    /**
     * Link preview from another user. It reuses the image holder for the preview picture and adds
     * the title, link text and a prompt.
     */
    private class PeerUrlHolder extends PeerImageHolder {
        protected final LinkTextView textView;
        protected final TextView extensionText, clickText;
        protected final ConstraintLayout layout;

        public PeerUrlHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            extensionText = rootView.findViewById(R.id.view_extension);
            clickText = rootView.findViewById(R.id.txt_click);
            layout = rootView.findViewById(R.id.view_layout);
            // The click is attached to the enclosing layout rather than to the image. Outside
            // select mode it opens the URL through handleUrlClick.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleUrlClick(message);
                    }
                }
            });
            // Outside select mode, a long press opens the URL popup for a sent message or resends
            // an unsent one.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    showUrlPopupOrResend(message);
                    return true;
                }
            });
        }
    }

    /**
     * Local link preview, with the same listener layout as PeerUrlHolder.
     */
    private class LocalUrlHolder extends LocalImageHolder {
        protected final LinkTextView textView;
        protected final TextView extensionText, clickText;
        protected final ConstraintLayout layout;

        public LocalUrlHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            extensionText = rootView.findViewById(R.id.view_extension);
            clickText = rootView.findViewById(R.id.txt_click);
            layout = rootView.findViewById(R.id.view_layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        handleUrlClick(message);
                    }
                }
            });
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    showUrlPopupOrResend(message);
                    return true;
                }
            });
        }
    }

    /**
     * Peer web-app card with an icon, app name, title and gift line. Tapping it outside select
     * mode opens the message's web view URL.
     */
    private class PeerWebViewAppHolder extends PeerBaseHolder {
        protected final LinkTextView textView, extensionText, appText, giftInfoText;
        protected final ImageView iconView;
        protected final BubbleLayout bubble;


        public PeerWebViewAppHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            extensionText = rootView.findViewById(R.id.view_extension);
            giftInfoText = rootView.findViewById(R.id.view_gift_info);
            appText = rootView.findViewById(R.id.view_app);
            iconView = rootView.findViewById(R.id.view_icon);

            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    } else {
                        // Passes the URL stored on the message itself, unlike the inline HTML
                        // links, which pass the URL of the span that was tapped.
                        handleWebviewClick(message, message.getWebviewUrl());
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, null);
                    return true;
                }
            });
        }
    }

    /**
     * Local web-app card. Outside select mode a tap does nothing, and only the long-press menu is
     * available.
     */
    private class LocalWebViewAppHolder extends SentBaseHolder {
        protected final LinkTextView textView, extensionText, appText, giftInfoText;
        protected final ImageView iconView;
        protected final BubbleLayout bubble;


        public LocalWebViewAppHolder(View itemView) {
            super(itemView);
            textView = rootView.findViewById(R.id.view_text);
            textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
            extensionText = rootView.findViewById(R.id.view_extension);
            giftInfoText = rootView.findViewById(R.id.view_gift_info);
            appText = rootView.findViewById(R.id.view_app);
            iconView = rootView.findViewById(R.id.view_icon);

            bubble = rootView.findViewById(R.id.chat_bubble);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        toggleSelection(message);
                    }
                }
            });
            bubble.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectMode) {
                        return true;
                    }
                    handleTextClick(message, null);
                    return true;
                }
            });
        }
    }


    /**
     * Inflates one layout per MessageViewType and wraps it in the matching holder. The holder
     * class chosen here must match the cast in onBindViewHolder for the same view type id.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder viewHolder;
        // The int from getItemViewType is turned back into the enum, so an unknown id, or -1 for
        // an invalid Realm object, falls through to the default branch.
        MessageViewType viewType2 = MessageViewType.fromViewTypeId(viewType);
        switch (viewType2) {
            case Global_Date: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_day, viewGroup, false);
                viewHolder = new DateHolder(view);
                break;
            }
            case Peer_Text: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_text_peer, viewGroup, false);
                viewHolder = new PeerTextHolder(view);
                break;
            }
            case Peer_Call: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_call_peer, viewGroup, false);
                viewHolder = new PeerCallHolder(view);
                break;
            }
            case Peer_Image: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_image_peer, viewGroup, false);
                viewHolder = new PeerImageHolder(view);
                break;
            }
            case Peer_Video: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_video_peer, viewGroup, false);
                viewHolder = new PeerVideoHolder(view);
                break;
            }
            case Peer_Audio: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_audio_peer, viewGroup, false);
                viewHolder = new PeerAudioHolder(view);
                break;
            }
            case Peer_Url: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_url_peer, viewGroup, false);
                viewHolder = new PeerUrlHolder(view);
                break;
            }
            case Peer_WebView: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_webview_peer, viewGroup, false);
                viewHolder = new PeerWebViewHolder(view);
                break;
            }
            case Peer_WebView_App: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_webview_app_peer, viewGroup, false);
                viewHolder = new PeerWebViewAppHolder(view);
                break;
            }
            case Peer_Other_File: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_other_file_peer, viewGroup, false);
                viewHolder = new PeerOtherFileHolder(view);
                break;
            }
            case Peer_Sticker: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_sticker_peer, viewGroup, false);
                viewHolder = new PeerStickerHolder(view);
                break;
            }
            case Local_Text: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_text_local, viewGroup, false);
                viewHolder = new LocalTextHolder(view);
                break;
            }
            case Local_Call: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_call_local, viewGroup, false);
                viewHolder = new LocalCallHolder(view);
                break;
            }
            case Local_Image: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_image_local, viewGroup, false);
                viewHolder = new LocalImageHolder(view);
                break;
            }
            case Local_Video: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_video_local, viewGroup, false);
                viewHolder = new LocalVideoHolder(view);
                break;
            }
            case Local_Audio: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_audio_local, viewGroup, false);
                viewHolder = new LocalAudioHolder(view);
                break;
            }
            case Local_Url: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_url_local, viewGroup, false);
                viewHolder = new LocalUrlHolder(view);
                break;
            }
            case Local_WebView: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_webview_local, viewGroup, false);
                viewHolder = new LocalWebViewHolder(view);
                break;
            }
            case Local_WebView_App: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_webview_app_local, viewGroup, false);
                viewHolder = new LocalWebViewAppHolder(view);
                break;
            }
            case Local_Other_File: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_other_file_local, viewGroup, false);
                viewHolder = new LocalOtherFileHolder(view);
                break;
            }
            case Local_Sticker: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_sticker_local, viewGroup, false);
                viewHolder = new LocalStickerHolder(view);
                break;
            }
            // Covers Empty: a blank layout with a plain BaseViewHolder, which onBindViewHolder
            // leaves untouched.
            default: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_chat_message_empty, viewGroup, false);
                viewHolder = new BaseViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Looks up the message at the position and casts the holder to the class onCreateViewHolder
     * made for its view type. The casts are sound because the holder's own view type decided its
     * class, and Empty rows match no case and are left as they are.
     */
    @Override
    public void onBindViewHolder(final ChatMessageAdapter.BaseViewHolder holder, int position) {
        Message message = messages.get(position);
        switch (MessageViewType.fromViewTypeId(holder.getItemViewType())) {
            case Global_Date:
                bindDateHolder((ChatMessageAdapter.DateHolder) holder, message);
                break;
            case Peer_Text:
                bindPeerText((ChatMessageAdapter.PeerTextHolder) holder, message);
                break;
            case Peer_Call:
                bindPeerCall((ChatMessageAdapter.PeerCallHolder) holder, message);
                break;
            case Peer_Image:
                bindPeerImage((ChatMessageAdapter.PeerImageHolder) holder, message);
                break;
            case Peer_Video:
                bindPeerVideo((ChatMessageAdapter.PeerVideoHolder) holder, message);
                break;
            case Peer_Audio:
                bindPeerAudio((ChatMessageAdapter.PeerAudioHolder) holder, message);
                break;
            case Peer_Url:
                bindPeerUrl((ChatMessageAdapter.PeerUrlHolder) holder, message);
                break;
            case Peer_WebView:
                bindPeerWebView((ChatMessageAdapter.PeerWebViewHolder) holder, message);
                break;
            case Peer_WebView_App:
                bindPeerWebViewApp((ChatMessageAdapter.PeerWebViewAppHolder) holder, message);
                break;
            case Peer_Other_File:
                bindPeerOtherFile((ChatMessageAdapter.PeerOtherFileHolder) holder, message);
                break;
            case Peer_Sticker:
                bindPeerSticker((ChatMessageAdapter.PeerStickerHolder) holder, message);
                break;
            case Local_Text:
                bindLocalText((ChatMessageAdapter.LocalTextHolder) holder, message);
                break;
            case Local_Call:
                bindLocalCall((ChatMessageAdapter.LocalCallHolder) holder, message);
                break;
            case Local_Image:
                bindLocalImage((ChatMessageAdapter.LocalImageHolder) holder, message);
                break;
            case Local_Video:
                bindLocalVideo((ChatMessageAdapter.LocalVideoHolder) holder, message);
                break;
            case Local_Audio:
                bindLocalAudio((ChatMessageAdapter.LocalAudioHolder) holder, message);
                break;
            case Local_Url:
                bindLocalUrl((ChatMessageAdapter.LocalUrlHolder) holder, message);
                break;
            case Local_WebView:
                bindLocalWebView((ChatMessageAdapter.LocalWebViewHolder) holder, message);
                break;
            case Local_WebView_App:
                bindLocalWebViewApp((ChatMessageAdapter.LocalWebViewAppHolder) holder, message);
                break;
            case Local_Other_File:
                bindLocalOtherFile((ChatMessageAdapter.LocalOtherFileHolder) holder, message);
                break;
            case Local_Sticker:
                bindLocalSticker((ChatMessageAdapter.LocalStickerHolder) holder, message);
                break;
        }
    }

    /**
     * Callbacks the adapter makes to its host. The holders call them from taps, and the bind
     * methods and the Realm change listener call them for resend, delete, redownload and read
     * state. After release the field is null, and the handle methods check for that before
     * calling.
     */
    public interface MessageActionListener {
        void urlItemAction(Message message);

        void urlItemPopup(Message message);

        void fileItemAction(Message message);

        void imageItemAction(String imagePath);

        void videoItemAction(String videoPath);

        void audioAction(Message message);

        /**
         * Called from a tap on the failure icon, and from a long press on a message that is not
         * yet sent.
         */
        void resendAction(Message message);

        void textItemAction(Message message, AttachmentType attachmentType);

        void avatarAction(Message message);

        void selectedItems(Collection<Message> messages);

        void redownloadAction(Message message);

        /**
         * Called when a countdown ends, or when binding finds the remaining period is already
         * zero.
         */
        void deleteAction(Message message);

        void webviewAction(Message message, String url);

        void knockAction(Message message, long userId);

        void callAction(Message message);

        /**
         * Receives the size of the whole message list after a change set that contains insertions.
         */
        void received(int count);

        void markReadAction();

        /**
         * Called from the constructor when more than ten messages are unread, with the unread
         * count and the target row, or 0 if none was found.
         */
        void scrollUnreadMessageAction(int unreadCount, int currentPos);
    }

    /**
     * Realm for the account, obtained once in the constructor. If it is null, refreshMessages
     * broadcasts a restart instead of querying.
     */
    private Realm realm;
    /**
     * Live, auto-updating results. getItemCount, getItemViewType and onBindViewHolder all read
     * this directly, and it becomes null after release.
     */
    private RealmResults<Message> messages;
    /**
     * Holds the messages ticked in select mode. It is cleared by refreshMessages and
     * setSelectMode, and toggleSelection adds or removes one entry per tap.
     */
    private List<Message> selectedMessages;
    private MessageActionListener actionListener;
    private RequestOptions avatarOptions, imageOptions, videoOptions, stickerOptions;
    /**
     * When true, row taps toggle selection and long presses are swallowed; when false, taps open
     * content.
     */
    private boolean selectMode;
    private OrderedRealmCollectionChangeListener<RealmResults<Message>> changeListener;
    /**
     * Set by isAfterDateSeparator during date binding. The change listener then redraws everything
     * after an insertion, because a separator's visibility depends on the row before it.
     */
    private boolean needsFullRefresh = false;
    /**
     * Despite the name, it is filled with the latest message whose sender is not the current user.
     * isReadByOthers compares against it to decide whether the read icon applies.
     */
    private Message lastOwnMessage = null;
    /**
     * Found by scrollToFirstUnread, and later located again by getFirstUnreadPosition.
     */
    private Message firstUnreadMessage = null;
    /**
     * Every query and re-sort here orders by client send time, oldest first, so position 0 is the
     * earliest message.
     */
    String[] sortFields = new String[]{"dateSentClient"};
    Sort[] sortOrders = new Sort[]{Sort.ASCENDING};

    /**
     * Returns 0 before the first load and after release, so the list stays empty instead of
     * reading a null result.
     */
    @Override
    public int getItemCount() {
        return (messages == null) ? 0 : messages.size();
    }

    /**
     * Leaves the default behaviour, which gives no stable item ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Chooses the row kind from the message's type and its sender. For example, an Image sent by
     * the current user gives Local_Image (13), and the same message from someone else gives
     * Peer_Image (3).
     */
    @Override
    public int getItemViewType(int position) {
        Message object = messages.get(position);
        // A message deleted from Realm after the query may still be in the list. It gets -1, so it
        // is shown as an empty row instead of having its fields read.
        if (!object.isValid()) return -1;

        MessageType type = MessageType.fromString(object.getType());
        // A message is local when its sender id equals the current account's user id.
        Boolean isLocal = object.getSenderID() == RealmManager.getCurrentUserId(accountKey);
        MessageViewType viewType = null;
        switch (type) {
            case Text:
                viewType = isLocal ? MessageViewType.Local_Text : MessageViewType.Peer_Text;
                break;
            case GlobalDate:
                viewType = MessageViewType.Global_Date;
                break;
            case Call:
                viewType = isLocal ? MessageViewType.Local_Call : MessageViewType.Peer_Call;
                break;
            case Image:
                viewType = isLocal ? MessageViewType.Local_Image : MessageViewType.Peer_Image;
                break;
            case Video:
                viewType = isLocal ? MessageViewType.Local_Video : MessageViewType.Peer_Video;
                break;
            case Audio:
                viewType = isLocal ? MessageViewType.Local_Audio : MessageViewType.Peer_Audio;
                break;
            case Url:
                viewType = isLocal ? MessageViewType.Local_Url : MessageViewType.Peer_Url;
                break;
            case WebView:
                viewType = isLocal ? MessageViewType.Local_WebView : MessageViewType.Peer_WebView;
                break;
            case WebViewApp:
                viewType = isLocal ? MessageViewType.Local_WebView_App : MessageViewType.Peer_WebView_App;
                break;
            case Sticker:
                viewType = isLocal ? MessageViewType.Local_Sticker : MessageViewType.Peer_Sticker;
                break;
            case Other:
                viewType = isLocal ? MessageViewType.Local_Other_File : MessageViewType.Peer_Other_File;
                break;
            // Any other MessageType is shown as a date separator.
            default:
                viewType = MessageViewType.Global_Date;
                break;
        }

        return viewType.getViewTypeId();
    }

    /**
     * Sets up state in a fixed order. The group flag comes from the room, the listener and request
     * options must exist before refreshMessages attaches the change listener, and the unread
     * scroll needs the loaded results.
     */
    public ChatMessageAdapter(String id, MessageActionListener listener, String accountKey) {
        super();
        this.accountKey = accountKey;
        realm = RealmManager.forAccount(accountKey).getRealm();
        Room room = RealmManager.forAccount(accountKey).getRoom(id);
        if (room != null) {
            groupChat = DialogType.fromString(room.getRoomType()) == DialogType.Group;
        }

        initWithListener(listener);

        // Loads the room's messages, attaches the Realm listener and requests a full redraw.
        refreshMessages(id);

        // Runs only after refreshMessages, because it searches the freshly loaded results.
        scrollToFirstUnread(id);
    }

    /**
     * Fills a day separator. Its label reads today or yesterday when those apply, and otherwise
     * shows the full date.
     */
    private void bindDateHolder(DateHolder holder, Message message) {
        // Hides the separator when it is the last item or directly follows another separator. This
        // also updates needsFullRefresh.
        boolean isLast = isAfterDateSeparator(message);
        holder.rootView2.setVisibility(isLast ? View.GONE : View.VISIBLE);
        if (DateUtils2.isSameDay(message.getDate())) {
            holder.dateText.setText(holder.rootView2.getResources().getString(R.string.text_today));
        } else if (DateUtils2.isYesterday(message.getDate())) {
            holder.dateText.setText(holder.rootView2.getResources().getString(R.string.text_yesterday));
        } else {
            holder.dateText.setText(DateUtils2.formatFullDate(message.getDate()));
        }
    }

    /**
     * Shared binding for the user's own messages: it stores the message for the listeners, sets
     * the time and draws the selection radio.
     */
    private void bindSentBase(SentBaseHolder holder, Message message) {
        holder.message = message;
        holder.timeText.setText(DateUtils2.formatTime(new Date(message.getDateSentClient())));
        holder.selectRadio.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The checked image appears only in select mode. Outside it the radio is hidden anyway and
        // shows the unchecked image.
        boolean isChecked = selectedMessages.contains(message);
        holder.selectRadio.setBackgroundResource((selectMode && isChecked) ? R.mipmap.icon_checked
                : R.mipmap.icon_uncheck);
    }

    /**
     * Shared binding for other users' messages: it stores the message, shows the name in group
     * chats, draws the selection radio and loads the sender's avatar.
     */
    private void bindPeerBase(PeerBaseHolder holder, Message message) {
        holder.message = message;
        holder.nameText.setVisibility(groupChat ? View.VISIBLE : View.GONE);
        // Cancels any avatar load still pending for this recycled view and resets it to the
        // default picture, so a slow load for an earlier message cannot land on this row.
        Glide.with(holder.avatarView.getContext()).clear(holder.avatarView);
        holder.avatarView.setImageResource(R.mipmap.icon_personphoto_small_default_person);
        holder.timeText.setText(DateUtils2.formatTime(new Date(message.getDateSentClient())));
        holder.selectRadio.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            boolean isChecked = selectedMessages.contains(message);
            holder.selectRadio.setBackgroundResource(isChecked ? R.mipmap.icon_checked
                    : R.mipmap.icon_uncheck);
        }
        // An unknown sender leaves the name blank and keeps the default avatar.
        User user = RealmManager.forAccount(accountKey).getUser((int) message.getSenderID());
        if (user == null) {
            holder.nameText.setText("");
            return;
        }

        holder.nameText.setText(user.getName());
        // The avatar is read only from a local file path. An empty path or a missing file keeps
        // the default picture.
        if (TextUtils.isEmpty(user.getAvatar())) return;
        File file = new File(user.getAvatar());
        if (!file.exists()) return;
        RequestBuilder<Drawable> requestBuilder = Glide
                .with(holder.avatarView.getContext())
                .load(file)
                .apply(avatarOptions);
        // Shows a copy at 10% of full size first, while the full avatar decodes.
        requestBuilder.thumbnail(0.1f);
        requestBuilder.into(holder.avatarView);
    }

    /**
     * Binds the user's own text. The countdown and state icon start hidden, and the later
     * countdown and state calls decide whether each one shows.
     */
    private void bindLocalText(LocalTextHolder holder, Message message) {
        holder.countdownView.setVisibility(View.GONE);
        holder.stateIcon.setVisibility(View.GONE);
        // Turns e-mail autolinking on only when the whole text is an address. Clearing the mask
        // otherwise stops a recycled view from keeping links from an earlier message.
        if (MediaFileUtils.isValidEmail(message.getText())) {
            holder.textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            holder.textView.setLinkTextColor(androidx.core.content.ContextCompat.getColor(holder.textView.getContext(), R.color.color_white_1));
        } else {
            holder.textView.setAutoLinkMask(0);
        }

        // Called before the text and send state are bound. It may call deleteAction at once if the
        // period has already run out.
        bindOutgoingCountdown(holder, message);

        holder.textView.setText(message.getText());
        bindSentBase(holder, message);
        bindSendState(holder, message);
        // Only when the debug flag is set and the text holds at least one <knock>@…</knock> tag is
        // it replaced with clickable mention spans.
        if (FeatureFlags.debugLoggingEnabled && message.getText().matches("(.|\\s)*(<knock>@[^>]+</knock>)(.|\\s)*")) {
            holder.textView.setText(buildKnockText(message));
            holder.textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
        }
    }

    /**
     * Peer version of bindLocalText. It uses a blue link colour and the peer countdown, and shows
     * no send state.
     */
    private void bindPeerText(PeerTextHolder holder, Message message) {
        if (MediaFileUtils.isValidEmail(message.getText())) {
            holder.textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            holder.textView.setLinkTextColor(androidx.core.content.ContextCompat.getColor(holder.textView.getContext(), R.color.color_blue_1));
        } else {
            holder.textView.setAutoLinkMask(0);
        }

        bindPeerCountdown(holder, message);

        holder.textView.setText(message.getText());
        bindPeerBase(holder, message);
        if (FeatureFlags.debugLoggingEnabled && message.getText().matches("(.|\\s)*(<knock>@[^>]+</knock>)(.|\\s)*")) {
            holder.textView.setText(buildKnockText(message));
            holder.textView.setMovementMethod(LinkTextView.SpanTouchMethod.getInstance());
        }
    }

    /**
     * A call record: text containing a colon is shown as it is, and anything else, including null,
     * shows the cancel string.
     */
    private void bindLocalCall(LocalCallHolder holder, Message message) {
        bindSentBase(holder, message);
        holder.progressBar.setVisibility(View.GONE);
        bindSendState(holder, message);
        // The colon test is the only thing that chooses between the message's own text and the
        // cancel label.
        if (message.getText() != null && message.getText().contains(":")) {
            holder.textView.setText(message.getText());
        } else {
            holder.textView.setText(R.string.title_cancel);
        }
    }

    /**
     * Same text rule as bindLocalCall. The countdown is always hidden for call rows.
     */
    private void bindPeerCall(PeerCallHolder holder, Message message) {
        bindPeerBase(holder, message);
        if (message.getText() != null && message.getText().contains(":")) {
            holder.textView.setText(message.getText());
        } else {
            holder.textView.setText(R.string.title_cancel);
        }
        holder.countdownView.setVisibility(View.GONE);
    }

    /**
     * Binds the user's own image. The progress bar shows while the message is preparing, and the
     * bubble's aspect ratio comes from the decoded file before Glide draws a rounded version.
     */
    private void bindLocalImage(LocalImageHolder holder, Message message) {
        bindSentBase(holder, message);
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        holder.countdownView.setVisibility(View.GONE);

        bindSendState(holder, message);

        // Looks at the attachment first and the message's resource path second. With neither, a
        // square grey placeholder is shown.
        File file = getMessageFile(message);
        if (file == null) {
            setImageAspectRatio(holder.rootView, 1.0f);
            holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
            holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
            return;
        }

        // Decodes the whole file here only to learn its size. If decoding fails, binding stops and
        // the view keeps whatever it showed before.
        Drawable drawable = FileUtils.loadDrawable(file.getAbsolutePath());
        if (drawable == null) return;

        // Divides height by width. For example, an image 1080 wide and 720 high gives 0.67.
        setImageAspectRatio(holder.rootView, ((float) drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth());

        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.imageView.getContext())
                .asDrawable()
                .apply(imageOptions);
        thumbnailRequest.load(file.getAbsolutePath());
        thumbnailRequest
                .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
                    @Override
                    public void onResourceReady(Drawable drawable2, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        super.onResourceReady(drawable2, transition);
                        holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
                        holder.progressBar.setVisibility(View.GONE);
                        // Once the image is drawn, a sent message gets its send state and
                        // countdown refreshed, because they may have changed during the load.
                        try {
                            if (message.isSend()) {
                                bindSendState(holder, message);
                                bindOutgoingCountdown(holder, message);
                            }
                        } catch (IllegalStateException ex) {
                            // the Realm object may no longer be valid
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Binds a local sticker from the app's assets. GIF names are decoded directly so they animate,
     * and other names go through Glide.
     */
    private void bindLocalSticker(LocalStickerHolder holder, Message message) {
        bindSentBase(holder, message);
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        holder.countdownView.setVisibility(View.GONE);

        bindSendState(holder, message);

        // The message text is the sticker's file name inside the sticker asset folder.
        String filename = String.format("sticker/%s", message.getText());
        if (filename.endsWith(".gif")) {
            GifDrawable gifFromAssets = null;
            try {
                // An IOException while opening the GIF falls back to the Glide path with the same
                // name.
                gifFromAssets = new GifDrawable(holder.gifView.getContext().getAssets(), filename);
                holder.gifView.setImageDrawable(gifFromAssets);
            } catch (IOException e) {
                loadLocalSticker(holder, message);
            }
            holder.gifView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.gifView.getContext(), android.R.color.transparent));
            holder.progressBar.setVisibility(View.GONE);
            try {
                if (message.isSend()) {
                    bindSendState(holder, message);
                    bindOutgoingCountdown(holder, message);
                }
            } catch (IllegalStateException ex) {
                // the Realm object may no longer be valid
                ex.printStackTrace();
            }
        } else {
            loadLocalSticker(holder, message);
        }
    }

    /**
     * Loads a still sticker from assets with Glide. A name without any dot gets .png appended, so
     * smile becomes smile.png, while a.gif is left unchanged.
     */
    private void loadLocalSticker(LocalStickerHolder holder, Message message) {
        String fileName = message.getText();
        // split on a dot gives one piece only when the name has no dot.
        if (fileName.split("\\.").length == 1) {
            fileName += ".png";
        }
        fileName = String.format("file:///android_asset/sticker/%s", fileName);
        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.gifView.getContext())
                .asDrawable()
                .apply(stickerOptions);
        Uri uri = Uri.parse(fileName);
        thumbnailRequest.load(uri);
        thumbnailRequest.into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.gifView) {
            @Override
            public void onResourceReady(Drawable drawable2, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                super.onResourceReady(drawable2, transition);
                holder.gifView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.gifView.getContext(), android.R.color.transparent));
                holder.progressBar.setVisibility(View.GONE);

                try {
                    if (message.isSend()) {
                        bindSendState(holder, message);
                        bindOutgoingCountdown(holder, message);
                    }
                } catch (IllegalStateException ex) {
                    // the Realm object may no longer be valid
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds a received image. It asks for a redownload when the original is missing and draws the
     * preview, or the original when no preview path is set.
     */
    private void bindPeerImage(PeerImageHolder holder, Message message) {
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        bindPeerBase(holder, message);

        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        File previewFile = MediaFileUtils.getPreviewFile(message.getAttachments());

        // Without the original file, a redownload is requested while the failure count is 5 or
        // less and isDownloadBlocked allows it. If there is no preview either, a square
        // placeholder is shown and binding stops.
        if (file == null) {
            // redownload the missing original
            if (message.getDownloadFailedTimes() <= 5 && !isDownloadBlocked(message)) {
                actionListener.redownloadAction(message);
            }
            if (previewFile == null) {
                setImageAspectRatio(holder.rootView, 1.0f);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
                holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
                return;
            }
        }

        // Size and paths come from the first attachment, even when only its preview exists on
        // disk.
        Attachment attachment = message.getAttachments().first();

        // Uses the attachment's stored height over width instead of decoding the file.
        setImageAspectRatio(holder.rootView, attachment.getHeight() / attachment.getWidth());
        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.imageView)
                .asDrawable()
                .apply(imageOptions);
        // Loads the preview path when one is set and the full file otherwise.
        thumbnailRequest.load(TextUtils.isEmpty(attachment.getPreviewAbsolutePath()) ? attachment.getAbsolutePath() : attachment.getPreviewAbsolutePath());
        thumbnailRequest.into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                super.onResourceReady(drawable, transition);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
                holder.progressBar.setVisibility(View.GONE);

                bindPeerCountdown(holder, message);
            }
        });
    }

    /**
     * Peer version of bindLocalSticker. GIFs from assets are drawn directly, and other names are
     * loaded by loadPeerSticker.
     */
    private void bindPeerSticker(PeerStickerHolder holder, Message message) {
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        bindPeerBase(holder, message);

        String filename = String.format("sticker/%s", message.getText());
        if (filename.endsWith(".gif")) {
            GifDrawable gifFromAssets = null;
            try {
                gifFromAssets = new GifDrawable(holder.gifView.getContext().getAssets(), filename);
                holder.gifView.setImageDrawable(gifFromAssets);
            } catch (IOException e) {
                loadPeerSticker(holder, message);
            }
            holder.gifView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.gifView.getContext(), android.R.color.transparent));
            holder.progressBar.setVisibility(View.GONE);

            bindPeerCountdown(holder, message);

        } else {
            loadPeerSticker(holder, message);
        }
    }

    /**
     * Like loadLocalSticker, but it uses a custom ImageViewTarget. The countdown starts only after
     * the image has been drawn.
     */
    private void loadPeerSticker(PeerStickerHolder holder, Message message) {
        String fileName = message.getText();
        // Adds .png only to a name with no dot, as in loadLocalSticker.
        if (fileName.split("\\.").length == 1) {
            fileName += ".png";
        }
        fileName = String.format("file:///android_asset/sticker/%s", fileName);

        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.gifView)
                .load(Uri.parse(fileName))
                .apply(stickerOptions);

        // setResource must be overridden on ImageViewTarget. Here it puts the decoded drawable
        // straight into the GIF view.
        com.bumptech.glide.request.target.ImageViewTarget<Drawable> target = new com.bumptech.glide.request.target.ImageViewTarget<Drawable>(holder.gifView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                super.onResourceReady(drawable, transition);
                holder.gifView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.gifView.getContext(),
                        android.R.color.transparent));
                holder.progressBar.setVisibility(View.GONE);

                bindPeerCountdown(holder, message);
            }

            // Called by Glide for the loaded resource and for placeholders, so the placeholder
            // also appears in the GIF view.
            @Override
            protected void setResource(Drawable resource) {
                holder.gifView.setImageDrawable(resource);
            }
        };
        thumbnailRequest.into(target);
        // clearOnDetach makes Glide cancel the request when the view leaves the window and restart
        // it when the view returns.
        target.clearOnDetach();
    }

    /**
     * Renders the user's own HTML message. Each link span is swapped for one with the same range
     * whose tap does nothing.
     */
    private void bindLocalWebView(LocalWebViewHolder holder, Message message) {
        holder.countdownView.setVisibility(View.GONE);
        // Html.fromHtml turns anchor tags into URLSpans. These are read from the original Spanned,
        // while the builder copy is edited.
        Spanned str = Html.fromHtml(message.getText());
        SpannableStringBuilder html = new SpannableStringBuilder(str);
        // The spans come from the unedited original, so removing them from the copy does not
        // disturb the loop.
        URLSpan[] urls = str.getSpans(0, str.length(), URLSpan.class);

        for (URLSpan span : urls) {
            String url = span.getURL();
            int start = html.getSpanStart(span);
            int end = html.getSpanEnd(span);

            // The old span is removed before the new one goes on the same start and end.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the link from growing if text is inserted at its
            // edges.
            html.removeSpan(span);
            URLSpan noLine = new URLSpan(url) {
                @Override
                public void onClick(View widget) {
                    // link clicks are ignored
                }
            };
            html.setSpan(noLine, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.textView.setText(html);
        bindSentBase(holder, message);
        bindSendState(holder, message);
        bindOutgoingCountdown(holder, message);
    }

    /**
     * Peer version of bindLocalWebView: here each rebuilt link sends its own URL to
     * handleWebviewClick, which acts only for sent messages.
     */
    private void bindPeerWebView(PeerWebViewHolder holder, Message message) {
        Spanned str = Html.fromHtml(message.getText());
        SpannableStringBuilder html = new SpannableStringBuilder(str);
        URLSpan[] urls = str.getSpans(0, str.length(), URLSpan.class);

        for (URLSpan span : urls) {
            String url = span.getURL();
            int start = html.getSpanStart(span);
            int end = html.getSpanEnd(span);

            html.removeSpan(span);
            // getURL() is the span's own URL, so several links in one message each open their own
            // target.
            URLSpan noLine = new URLSpan(url) {
                @Override
                public void onClick(View widget) {
                    handleWebviewClick(message, getURL());
                }
            };
            html.setSpan(noLine, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.textView.setText(html);
        bindPeerBase(holder, message);
        bindPeerCountdown(holder, message);
    }

    /**
     * Binds the user's own web-app card. The gift line is hidden, a custom font colour is applied
     * when it parses, and the remote icon is loaded.
     */
    private void bindLocalWebViewApp(LocalWebViewAppHolder holder, Message message) {
        holder.textView.setText(message.getText());
        holder.extensionText.setText(message.getTitle());
        holder.appText.setText(message.getWebviewAppName());
        holder.giftInfoText.setVisibility(View.GONE);
        holder.countdownView.setVisibility(View.GONE);
        // The font color is applied only when set and Color.parseColor accepts it, such as
        // "#RRGGBB".
        if (!TextUtils.isEmpty(message.getFontColor())) {
            try {
                int fontColor = Color.parseColor(message.getFontColor());
                holder.textView.setTextColor(fontColor);
                holder.extensionText.setTextColor(fontColor);
            } catch (IllegalArgumentException e) {
                // an unrecognised colour string keeps the current text colour
            }
        }
        bindSentBase(holder, message);
        bindSendState(holder, message);

        // Loads the icon from the message's URL with the rounded image options and a 10%
        // thumbnail. The countdown is bound only after the icon arrives.
        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.iconView.getContext())
                .asDrawable();
        thumbnailRequest.load(message.getIconUrl());
        RequestBuilder<Drawable> iconRequest = thumbnailRequest.apply(imageOptions);
        iconRequest.thumbnail(0.1f);
        iconRequest.into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.iconView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                // Draws a new drawable made from the loaded one's constant state rather than the
                // instance Glide returned.
                Drawable imageDrawable = drawable.getConstantState().newDrawable();
                super.onResourceReady(imageDrawable, transition);
                holder.iconView.setImageDrawable(imageDrawable);
                holder.iconView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.iconView.getContext(), android.R.color.transparent));
                bindOutgoingCountdown(holder, message);
            }
        });
    }

    /**
     * Peer version of bindLocalWebViewApp. It always shows the receive-gift prompt, and the
     * countdown is bound only once the icon has loaded.
     */
    private void bindPeerWebViewApp(PeerWebViewAppHolder holder, Message message) {
        holder.textView.setText(message.getText());
        holder.extensionText.setText(message.getTitle());
        holder.appText.setText(message.getWebviewAppName());

        // The prompt is always visible here, while the local card hides it.
        holder.giftInfoText.setVisibility(View.VISIBLE);
        holder.giftInfoText.setText(App.shared().getApplicationContext().getText(R.string.text_gift_click_to_receive));

        if (!TextUtils.isEmpty(message.getFontColor())) {
            try {
                int fontColor = Color.parseColor(message.getFontColor());
                holder.textView.setTextColor(fontColor);
                holder.extensionText.setTextColor(fontColor);
            } catch (IllegalArgumentException e) {
                // an unrecognised colour string keeps the current text colour
            }
        }
        bindPeerBase(holder, message);

        RequestBuilder<Drawable> thumbnailRequest = Glide
                .with(holder.iconView.getContext())
                .asDrawable();
        thumbnailRequest.load(message.getIconUrl());
        RequestBuilder<Drawable> iconRequest = thumbnailRequest.apply(imageOptions);
        iconRequest.thumbnail(0.1f);
        iconRequest.into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.iconView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                Drawable imageDrawable = drawable.getConstantState().newDrawable();
                super.onResourceReady(imageDrawable, transition);
                holder.iconView.setImageDrawable(imageDrawable);
                holder.iconView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.iconView.getContext(), android.R.color.transparent));

                bindPeerCountdown(holder, message);
            }
        });
    }

    /**
     * Binds the user's own file: its name, the formatted extension, then the size and countdown
     * once the file is found.
     */
    private void bindLocalOtherFile(LocalOtherFileHolder holder, Message message) {
        holder.textView.setText(message.getText());
        holder.countdownView.setVisibility(View.GONE);

        // With an empty title, the extension label keeps whatever text it had before.
        if (!TextUtils.isEmpty(message.getTitle())) {
            holder.extensionText.setText(String.format(ResourceUtils.getString2(R.string.text_extension), message.getTitle()));
        }

        bindSentBase(holder, message);
        bindSendState(holder, message);

        // If neither the attachment nor the resource path gives an existing file, binding stops
        // before the size and countdown.
        File file = getMessageFile(message);
        if (file == null) return;

        // The size is bytes divided by 1000 with integer division. For example, 2,500,000 bytes
        // shows 2500, and anything under 1000 bytes shows 0.
        String size = String.valueOf(file.length() / 1000);
        holder.sizeText.setText(String.format(ResourceUtils.getString2(R.string.text_file_size),
                Integer.parseInt(size)));

        bindOutgoingCountdown(holder, message);
    }

    /**
     * Binds a received file. If the file is missing, it may request a redownload and skips the
     * size and countdown.
     */
    private void bindPeerOtherFile(PeerOtherFileHolder holder, Message message) {
        holder.textView.setText(message.getText());

        if (!TextUtils.isEmpty(message.getTitle())) {
            holder.extensionText.setText(String.format(ResourceUtils.getString2(R.string.text_extension), message.getTitle()));
        }

        bindPeerBase(holder, message);

        File file = getMessageFile(message);
        // The same redownload rule as for images: the failure count must be 5 or less and the
        // download must not be blocked.
        if (file == null) {
            // redownload it
            if (message.getDownloadFailedTimes() <= 5 && !isDownloadBlocked(message)) {
                actionListener.redownloadAction(message);
            }
            return;
        }
        String size = String.valueOf(file.length() / 1000);
        holder.sizeText.setText(String.format(ResourceUtils.getString2(R.string.text_file_size),
                Integer.parseInt(size)));

        bindPeerCountdown(holder, message);
    }

    /**
     * Binds the user's own video. It shows a stored thumbnail at once, then a rounded frame from
     * the video file once Glide has decoded it.
     */
    private void bindLocalVideo(LocalVideoHolder holder, Message message) {
        holder.totalTimeText.setText("00:00");

        holder.countdownView.setVisibility(View.GONE);

        // The message's thumbnail path is used only if that file exists. Otherwise the placeholder
        // is drawn on grey.
        if (MediaFileUtils.getExistingFile(message.getThumbnail()) != null) {
            holder.imageView.setImageDrawable(FileUtils.loadDrawable(message.getThumbnail()));
            holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
        } else {
            holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
            holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
        }

        bindSentBase(holder, message);
        // The spinner shows only while the message is preparing and a resend is pending.
        holder.progressBar.setVisibility(message.isPreparing() && isResendPending(message) ? View.VISIBLE : View.GONE);
        bindSendState(holder, message);

        // Without the video file, the thumbnail and the 00:00 default stay and no countdown is
        // bound.
        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        if (file == null) return;

        holder.totalTimeText.setText(MediaFileUtils.getVideoDurationText(file));

        // Glide can pull a frame from a local video URI, and this frame replaces the thumbnail
        // once it is ready.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(holder.imageView).asDrawable();
        thumbnailRequest.load(Uri.fromFile(file));

        thumbnailRequest.apply(videoOptions)
                .into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
                    @Override
                    public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                        super.onResourceReady(drawable, transition);
                        holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
                        holder.progressBar.setVisibility(View.GONE);
                        try {
                            if (message.isSend()) {
                                bindSendState(holder, message);
                                bindOutgoingCountdown(holder, message);
                            }
                        } catch (IllegalStateException ex) {
                            // the Realm object may no longer be valid
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Binds a received video. A missing original may trigger a redownload, and then the preview is
     * drawn; the duration is known only when the original exists.
     */
    private void bindPeerVideo(PeerVideoHolder holder, Message message) {
        holder.totalTimeText.setText("00:00");
        // The spinner shows only while the message is preparing and not yet sent.
        holder.progressBar.setVisibility((message.isPreparing()) && !message.isSend() ? View.VISIBLE : View.GONE);
        bindPeerBase(holder, message);

        // With no original file, the duration label stays at 00:00.
        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        if (file == null) {
            //redownload it
            if (message.getDownloadFailedTimes() <= 5 && !isDownloadBlocked(message)) {
                actionListener.redownloadAction(message);
            }
            // With no original and no preview, only the placeholder is shown and Glide is not
            // called.
            File previewFile = MediaFileUtils.getPreviewFile(message.getAttachments());
            if (previewFile == null) {
                holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
                return;
            }
        } else {
            holder.totalTimeText.setText(MediaFileUtils.getVideoDurationText(file));
        }

        // Loads the preview path if set, otherwise the full path, from the first attachment.
        Attachment attachment = message.getAttachments().first();

        RequestBuilder<Drawable> thumbnailRequest = Glide.with(holder.imageView).asDrawable();
        thumbnailRequest.load(TextUtils.isEmpty(attachment.getPreviewAbsolutePath()) ? attachment.getAbsolutePath() : attachment.getPreviewAbsolutePath());
        thumbnailRequest.apply(videoOptions).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                super.onResourceReady(drawable, transition);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
                holder.progressBar.setVisibility(View.GONE);

                bindPeerCountdown(holder, message);
            }
        });
    }

    /**
     * Binds the user's own link preview. It resets every view that an earlier bind may have
     * hidden, then hides the picture, extension and prompt if there is no attachment file.
     */
    private void bindLocalUrl(LocalUrlHolder holder, Message message) {
        holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
        holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
        holder.countdownView.setVisibility(View.GONE);
        holder.clickText.setVisibility(View.VISIBLE);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.extensionText.setVisibility(View.VISIBLE);
        holder.extensionText.setText(message.getTitle());
        holder.textView.setText(message.getText());
        bindSentBase(holder, message);
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        bindSendState(holder, message);

        // A link with no attachment file is shown as text only.
        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        if (file == null) {
            holder.imageView.setVisibility(View.GONE);
            holder.extensionText.setVisibility(View.GONE);
            holder.clickText.setVisibility(View.GONE);
            return;
        }
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(holder.imageView).asDrawable();
        thumbnailRequest.load(Uri.fromFile(file));
        thumbnailRequest.apply(videoOptions).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                // Does not call super. It puts a new drawable from the loaded one's constant state
                // into the view, then refreshes the send state and countdown.
                Drawable imageDrawable = drawable.getConstantState().newDrawable();
                holder.imageView.setImageDrawable(imageDrawable);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));
                holder.progressBar.setVisibility(View.GONE);
                bindSendState(holder, message);
                bindOutgoingCountdown(holder, message);
            }
        });
    }

    /**
     * Binds a received link preview. It resets the recycled views first, and hides the preview
     * parts when the original file is missing.
     */
    private void bindPeerUrl(PeerUrlHolder holder, Message message) {
        holder.imageView.setImageResource(R.mipmap.icon_placeholder_pic);
        holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), R.color.color_gray_4));
        holder.clickText.setVisibility(View.VISIBLE);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.extensionText.setVisibility(View.VISIBLE);
        holder.extensionText.setText(message.getTitle());
        holder.textView.setText(message.getText());
        bindPeerBase(holder, message);

        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        File previewFile = MediaFileUtils.getPreviewFile(message.getAttachments());

        // A missing file hides the picture, extension and prompt. A redownload is asked for only
        // when the message carries media data, and if there is also no preview, binding stops.
        if (file == null) {
            // redownload it but if the media data is not included, just show the default
            holder.imageView.setVisibility(View.GONE);
            holder.extensionText.setVisibility(View.GONE);
            holder.clickText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(message.getMediaData())) {
                if (message.getDownloadFailedTimes() <= 5 && !isDownloadBlocked(message)) {
                    actionListener.redownloadAction(message);
                }
            }
            if (previewFile == null) return;
        }

        // Reached when the original or a preview exists, and loads the preview path when one is
        // set.
        Attachment attachment = message.getAttachments().first();

        RequestBuilder<Drawable> thumbnailRequest = Glide.with(holder.imageView).asDrawable();
        thumbnailRequest
                .load(TextUtils.isEmpty(attachment.getPreviewAbsolutePath()) ? attachment.getAbsolutePath() : attachment.getPreviewAbsolutePath());
        thumbnailRequest.apply(videoOptions).into(new com.bumptech.glide.request.target.DrawableImageViewTarget(holder.imageView) {
            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                super.onResourceReady(drawable, transition);
                holder.imageView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(holder.imageView.getContext(), android.R.color.transparent));

                bindPeerCountdown(holder, message);
            }
        });
    }

    /**
     * Binds the user's own audio. The player is cleared first so a recycled row cannot play the
     * previous clip, then pointed at the attachment once it exists.
     */
    private void bindLocalAudio(LocalAudioHolder holder, Message message) {
        holder.audioPlayer.resetVisualizer();
        holder.audioPlayer.setResourcePath(null);

        holder.countdownView.setVisibility(View.GONE);

        bindSentBase(holder, message);
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        bindSendState(holder, message);

        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        if (file == null) {
            // When the file is missing and the manager has no session under this name, the spinner
            // is hidden and the send state redrawn. With a session it is left as set above.
            if (!QuickbloxManagerBase.getOrCreate(accountKey).hasSession("refreshLocalAudio")) {
                holder.progressBar.setVisibility(View.GONE);
                bindSendState(holder, message);
            }
            return;
        }

        // Once the file exists, the spinner is hidden and the state and countdown are refreshed.
        holder.audioPlayer.setResourcePath(file.getAbsolutePath());

        holder.progressBar.setVisibility(View.GONE);
        bindSendState(holder, message);
        bindOutgoingCountdown(holder, message);
    }

    /**
     * Peer version of bindLocalAudio. It has no send state, and the countdown starts only once the
     * file exists.
     */
    private void bindPeerAudio(PeerAudioHolder holder, Message message) {
        holder.audioPlayer.resetVisualizer();
        holder.audioPlayer.setResourcePath(null);
        bindPeerBase(holder, message);
        holder.progressBar.setVisibility(message.isPreparing() ? View.VISIBLE : View.GONE);

        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        // Without the file, the player stays without a path and no countdown is shown.
        if (file == null) return;

        holder.audioPlayer.setResourcePath(file.getAbsolutePath());

        bindPeerCountdown(holder, message);
    }

    /**
     * Shows a self-destruct countdown on the user's own message. It appears only for a sent
     * message with a period set, and it runs only after the message has more than one read.
     */
    private void bindOutgoingCountdown(final SentBaseHolder holder, final Message message) {
        // Unsent messages and messages without a period never show a countdown.
        if (!message.isSend() || TextUtils.isEmpty(message.getMessagePeriod())) {
            holder.countdownView.setVisibility(View.GONE);
            return;
        }

        DynamicConfig.Builder builder = new DynamicConfig.Builder();
        // A result of 0 means the period has already run out, so the message is deleted through
        // the listener and no countdown is shown.
        long period = getPeriodMillis(message);
        if (period == 0) {
            actionListener.deleteAction(message);
            return;
        }
        // Days and milliseconds are always hidden, and hours show only for a period of at least
        // periodThresholdMillis.
        builder.setShowDay(false).setShowHour(period >= periodThresholdMillis).setShowMinute(true).setShowSecond(true).setShowMillisecond(false);
        holder.countdownView.dynamicShow(builder.build());
        holder.countdownView.setVisibility(View.VISIBLE);

        // With more than one read, the timer runs and deletes the message when it ends. Otherwise
        // the full period is shown frozen.
        if (message.getReads() > 1) {
            holder.countdownView.start(period);
            holder.countdownView.setOnCountdownEndListener(clicker -> {
                if (actionListener != null) {
                    actionListener.deleteAction(message);
                }
            });
        } else {
            holder.countdownView.updateShow(period);
        }
    }

    /**
     * Peer version of bindOutgoingCountdown. It first returns if the Realm object is no longer
     * valid, because it is also called from image-load callbacks after binding.
     */
    private void bindPeerCountdown(final PeerBaseHolder holder, final Message message) {
        // A deleted message would throw on the field reads below, so the method stops here.
        if (!message.isValid()) {
            return;
        }
        if (!message.isSend() || TextUtils.isEmpty(message.getMessagePeriod())) {
            holder.countdownView.setVisibility(View.GONE);
            return;
        }

        DynamicConfig.Builder builder = new DynamicConfig.Builder();
        long period = getPeriodMillis(message);
        if (period == 0) {
            actionListener.deleteAction(message);
            return;
        }
        builder.setShowDay(false).setShowHour(period >= periodThresholdMillis).setShowMinute(true).setShowSecond(true).setShowMillisecond(false);
        holder.countdownView.dynamicShow(builder.build());
        holder.countdownView.setVisibility(View.VISIBLE);

        // Same start rule as the outgoing countdown. This end listener calls actionListener
        // without a null check.
        if (message.getReads() > 1) {
            holder.countdownView.start(period);
            holder.countdownView.setOnCountdownEndListener(clicker -> actionListener.deleteAction(message));
        } else {
            holder.countdownView.updateShow(period);
        }
    }

    /**
     * Works out the remaining self-destruct time in milliseconds from the stored period in seconds
     * and the stored start and end times. Returns 0 when there is no period or it has already
     * ended.
     */
    private long getPeriodMillis(Message message) {
        if (TextUtils.isEmpty(message.getMessagePeriod())) {
            return 0;
        }
        // The period is stored as a string number of seconds. For example, "30" becomes 30000 ms.
        long totalPeriod = Long.parseLong(message.getMessagePeriod()) * 1000;
        long currentTime;
        // Once both a start and an end time are stored, the remaining time is the end time minus
        // now. For example, an end 12000 ms in the future gives 12000, and an end already past
        // gives 0.
        if (message.getMessageStartTime() > 0 && message.getMessageEndTime() > 0) {
            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            currentTime = date.getTime();
            if (message.getMessageEndTime() > currentTime) {
                return message.getMessageEndTime() - currentTime;
            } else {
                return 0;
            }
        }

        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        currentTime = date.getTime();

        // With no times stored yet and more than one read, the clock starts now, and the manager
        // records a window of now to now plus the full period.
        if (message.getReads() > 1) {
            QuickbloxManagerBase.getOrCreate(accountKey).updateMessageTime(message, currentTime, currentTime + totalPeriod);
        }

        // Returns the full period whether or not the times were just recorded.
        return totalPeriod;
    }

    /**
     * Sets the state icon for the user's own message and sets resendEnabled, which decides whether
     * tapping the icon resends.
     */
    private void bindSendState(SentBaseHolder holder, Message message) {
        // While a resend is pending and fewer than three have been tried, the icon is hidden and
        // resendEnabled keeps its previous value.
        if (isResendPending(message) && message.getResendTimes() < 3) {
            holder.stateIcon.setVisibility(View.GONE);
            return;
        }
        // resendEnabled true means the icon tap does nothing. Only the failure branch below sets
        // it false.
        holder.resendEnabled = true;


        // A sent message shows the read icon when it is older than a later peer message read more
        // than once, or when it has more than one read itself. Otherwise it shows the sent icon.
        if (message.isSend()) {
            if (isReadByOthers(message) || message.getReads() > 1) {
                holder.stateIcon.setImageResource(R.mipmap.icon_chat_read);
            } else {
                holder.stateIcon.setImageResource(R.mipmap.icon_chat_send);
            }
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // An unsent message stays without an icon until three resends have been tried, then
            // shows the failure icon, which can be tapped to resend.
            if (message.getResendTimes() < 3) {
                holder.stateIcon.setVisibility(View.GONE);
            } else {
                holder.resendEnabled = false;
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageResource(R.mipmap.icon_chat_fail);
            }
        }
    }

    /**
     * Returns the first attachment file found, or failing that the message's resource path if that
     * file exists; null when neither exists.
     */
    private File getMessageFile(Message message) {
        File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
        if (file != null) {
            return file;
        }
        file = MediaFileUtils.getExistingFile(message.getResource());
        if (file != null) {
            return file;
        }
        return null;
    }

    /**
     * Creates the selection list, the Glide request options and the Realm change listener. It must
     * run before refreshMessages, which attaches changeListener and clears selectedMessages.
     */
    private void initWithListener(MessageActionListener listener) {
        selectedMessages = new ArrayList<>();
        // Avatars are cropped to a circle and are not cached on disk, because bindPeerBase loads
        // them from local files.
        avatarOptions = new RequestOptions()
                .circleCrop()
                .placeholder(R.mipmap.icon_personphoto_small_default_person)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // Video and link previews are center-cropped with 25 px rounded corners, and Glide's
        // decoded result is cached on disk.
        videoOptions = new RequestOptions()
                .skipMemoryCache(false)
                .placeholder(R.mipmap.icon_placeholder_pic)
                .centerCrop()
                .dontAnimate()
                .transform(new jp.wasabeef.glide.transformations.RoundedCornersTransformation(25, 0))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        // The same as the video options but without the center crop, so images keep the aspect
        // ratio set by setImageAspectRatio.
        imageOptions = new RequestOptions()
                .skipMemoryCache(false)
                .placeholder(R.mipmap.icon_placeholder_pic)
                .dontAnimate()
                .transform(new jp.wasabeef.glide.transformations.RoundedCornersTransformation(25, 0))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        // Stickers come from the APK's assets and are not written to Glide's disk cache.
        stickerOptions = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .placeholder(R.mipmap.icon_placeholder_pic)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));

        actionListener = listener;
        // Turns each Realm change set into RecyclerView notifications. On insertions it also marks
        // messages read, may redraw everything, re-sorts and reports the new count. It then finds
        // lastOwnMessage again.
        changeListener = new OrderedRealmCollectionChangeListener<RealmResults<Message>>() {
            @Override
            public void onChange(RealmResults<Message> messages, OrderedCollectionChangeSet changeSet) {
                Log.i("ChatMessageAdapter", "sourceMessages.size()= " + ChatMessageAdapter.this.messages.size() + " changeSet= " + (changeSet == null ? 0 : changeSet.getInsertions().length));
                // Realm passes no change set on the first delivery, so the whole list is redrawn.
                if (changeSet == null) {
                    notifyDataSetChanged();
                    return;
                }
                // deletions are applied from the last range backwards
                OrderedCollectionChangeSet.Range[] deletionRanges = changeSet.getDeletionRanges();
                // Working from the highest range down keeps the start index of each earlier range
                // valid while later rows are removed.
                for (int index = deletionRanges.length - 1; index >= 0; index--) {
                    OrderedCollectionChangeSet.Range range = deletionRanges[index];
                    notifyItemRangeRemoved(range.startIndex, range.length);
                }
                // Insertions and changes are given in the indices of the new list, so they are
                // notified after all removals.
                for (OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges()) {
                    notifyItemRangeInserted(range.startIndex, range.length);
                }
                for (OrderedCollectionChangeSet.Range range : changeSet.getChangeRanges()) {
                    notifyItemRangeChanged(range.startIndex, range.length);
                }
                // The later steps run only when this change set contains insertions.
                if (changeSet.getInsertions().length > 0) {
                    if (App.isAppActive) {
                        listener.markReadAction();
                    }
                    // The last date separator bound asked for a full redraw, because its
                    // visibility depends on its neighbours, and new rows may change that.
                    if (needsFullRefresh) {
                        notifyDataSetChanged();
                    }
                    resortMessages();

                    // Checks the listener captured when this listener was created, not the field
                    // that release clears.
                    if (listener != null) {
                        listener.received(ChatMessageAdapter.this.messages.size());
                    }
                }

                // lastOwnMessage is refreshed after every change, and set to null when no message
                // from another user exists.
                if (ChatMessageAdapter.this.messages.size() > 0) {
                    try {
                        int localUserId = RealmManager.getCurrentUserId(accountKey);
                        // Takes the newest message whose sender is not the current user. last()
                        // throws IndexOutOfBoundsException when that set is empty.
                        lastOwnMessage = ChatMessageAdapter.this.messages.where().notEqualTo("senderID", localUserId).findAll().sort(sortFields, sortOrders).last();
                    } catch (IndexOutOfBoundsException e) {
                        lastOwnMessage = null;
                    }
                }
            }
        };
    }

    /**
     * Reloads for another room id: it updates the group flag when the room exists, then refreshes
     * messages. An empty id is ignored.
     */
    public void updateRoom(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        Room room = RealmManager.forAccount(accountKey).getRoom(id);
        if (room != null) {
            groupChat = DialogType.fromString(room.getRoomType()) == DialogType.Group;
        }
        refreshMessages(id);
    }

    /**
     * Builds the live query for a room. It clears the selection, detaches the listener from the
     * old results and attaches it to the new ones, then redraws everything.
     */
    public void refreshMessages(String id) {
        Log.i("ChatMessageAdapter", "refreshMessages");
        selectedMessages.clear();
        // Detaching first stops the old results from notifying after they are replaced.
        if (messages != null) {
            messages.removeAllChangeListeners();
        }

        // Without a Realm or a matching room, a restart broadcast is sent and the old results stay
        // in place, already without a listener.
        if (realm == null) {
            BroadcastUtils.broadcastRestart();
            return;
        }
        RealmQuery<Room> realmQuery = realm.where(Room.class);
        realmQuery.equalTo("id", id);

        Room room = realmQuery.findFirst();

        if (room == null) {
            BroadcastUtils.broadcastRestart();
            return;
        }

        // Excludes messages flagged as deleted and sorts oldest first by client send time. This
        // RealmResults is what every index in the adapter refers to.
        messages = room.getMessages().where().equalTo("delete", false).findAll().sort(sortFields, sortOrders);

        messages.addChangeListener(changeListener);

        // Fills lastOwnMessage before the first bind. Here the user id comes from the Quickblox
        // manager, while the change listener uses RealmManager.
        if (messages.size() > 0) {
            try {
                QuickbloxManagerBase managerBase = QuickbloxManagerBase.getOrCreate(accountKey);
                lastOwnMessage = messages.where().notEqualTo("senderID", managerBase.getUserId()).findAll().sort(sortFields, sortOrders).last();
            } catch (IndexOutOfBoundsException e) {
                lastOwnMessage = null;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Runs only when more than ten messages are unread. It picks the newest message from another
     * user whose perused flag is true, and hands its row to scrollUnreadMessageAction.
     */
    private void scrollToFirstUnread(String id) {
        if (messages == null || messages.size() <= 0) {
            return;
        }
        int unreadCount = RealmManager.forAccount(accountKey).countUnread(new String[]{id});
        if (unreadCount > 10) {
            try {
                // last() throws when no message matches, and the catch then reports row 0.
                firstUnreadMessage = messages.where()
                        .notEqualTo("senderID", QuickbloxManagerBase.getOrCreate(accountKey).getUserId())
                        .equalTo("perused", true)
                        .findAll().sort(sortFields, sortOrders)
                        .last();
                // indexOf gives the message's place in the adapter's ordering, which is also its
                // RecyclerView position.
                actionListener.scrollUnreadMessageAction(unreadCount, messages.indexOf(firstUnreadMessage));
            } catch (IndexOutOfBoundsException | NullPointerException ex) {
                firstUnreadMessage = null;
                actionListener.scrollUnreadMessageAction(unreadCount, 0);
            }
        }
    }

    /**
     * Detaches the adapter: callbacks stop because the listener is null, Realm updates stop, and
     * getItemCount returns 0.
     */
    public void release() {
        actionListener = null;
        if (messages != null) {
            messages.removeAllChangeListeners();
        }
        messages = null;
    }

    /**
     * Returns the live RealmResults itself, so the list changes with the database.
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Returns the adapter's own list, so callers see later toggles as they happen.
     */
    public List<Message> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Finds the saved first-unread message again in the current results. Returns 0 when there are
     * no messages, none was saved, or the lookup throws.
     */
    public int getFirstUnreadPosition() {
        if (messages.size() > 0 && firstUnreadMessage != null) {
            try {
                return messages.lastIndexOf(firstUnreadMessage);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Adds or removes one message from the selection and rebinds only that row. A message that is
     * not in the current results is ignored.
     */
    public void toggleSelection(Message message) {
        int position = messages.indexOf(message);
        // indexOf gives -1 for a message that is not in the results, so nothing is toggled or
        // redrawn.
        if (position < 0) {
            return;
        }

        if (selectedMessages.contains(message)) {
            selectedMessages.remove(message);
        } else {
            selectedMessages.add(message);
        }
        if (actionListener != null) {
            actionListener.selectedItems(selectedMessages);
        }
        // Rebinding this row lets bindSentBase or bindPeerBase redraw the radio with its new
        // checked state.
        notifyItemChanged(position);
    }

    /**
     * Entering or leaving select mode always starts with an empty selection. All rows are rebound
     * so each radio appears or disappears.
     */
    public void setSelectMode(boolean aSelectMode) {
        selectedMessages.clear();
        selectMode = aSelectMode;
        this.notifyDataSetChanged();
    }

    /**
     * Sorts again by client send time, oldest first. The change listener calls this after
     * insertions.
     */
    public void resortMessages() {
        messages.sort(sortFields, sortOrders);
    }

    /**
     * True when a peer message newer than this one has been read more than once. Returns false if
     * lastOwnMessage throws IllegalStateException, as a deleted Realm object does.
     */
    private boolean isReadByOthers(Message message) {
        try {
            // The log line also reads lastOwnMessage, which throws when that object is no longer
            // valid.
            Log.i("ChatMessageAdapter", lastOwnMessage != null ? "lastMessage=" + lastOwnMessage.getText() : "lastMessage = null");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        // Compares message dates. For example, a message dated 10:00 counts as read when the
        // latest peer message is from 10:05 and has 2 reads.
        return (lastOwnMessage != null && lastOwnMessage.getReads() > 1 && message.getDate().getTime() < lastOwnMessage.getDate().getTime()) ? true : false;
    }

    /**
     * Decides whether a date separator should be hidden, and records the result in
     * needsFullRefresh for the change listener.
     */
    private boolean isAfterDateSeparator(Message message) {
        int index = messages.indexOf(message);
        // The separator is hidden when it is the last row (and not the only row), or when the row
        // just before it is also a date. For example, in [date, text, date] the date at index 2 is
        // hidden.
        if (index > 0 && index == (messages.size() - 1)) {
            needsFullRefresh = true;
            return true;
        } else if (index >= 1 && messages.get(index - 1).getType().equals(MessageType.GlobalDate.toString())) {
            needsFullRefresh = true;
            return true;
        } else {
            needsFullRefresh = false;
            return false;
        }
    }

    /**
     * Blocks an automatic redownload for a message with no date, one dated at or before the app's
     * install time, or one less than 9 seconds old.
     */
    private boolean isDownloadBlocked(Message message) {
        return message.getDate() == null
                || message.getDate().getTime() <= App.shared().getInstallTime()
                || DateUtils2.secondsSince(message.getDate()) <= 8;
    }

    /**
     * True only for an unsent, postponed message dated within the last 30 seconds. bindSendState
     * hides the icon during this window.
     */
    private boolean isResendPending(Message message) {
        return !message.isSend() && message.isPostponed() && (DateUtils2.secondsSince(message.getDate()) <= 30);
    }

    /**
     * Opens the full image, but only for a sent message with an existing attachment file, and
     * passes its absolute path.
     */
    private void handleImageClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
            if (file == null) {
                return;
            }
            String filePath = file.getAbsolutePath();
            actionListener.imageItemAction(filePath);
        }
    }

    /**
     * Same gate as handleImageClick, but passes the video file's path to videoItemAction.
     */
    private void handleVideoClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
            if (file == null) {
                return;
            }
            String filePath = file.getAbsolutePath();
            actionListener.videoItemAction(filePath);
        }
    }

    /**
     * Plays audio only for a sent message. The host receives the whole message, not a file path.
     */
    private void handleAudioClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.audioAction(message);
        }
    }

    /**
     * Reports a sent file to the host only once the file exists, passing the message rather than
     * the path.
     */
    private void handleFileClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            File file = MediaFileUtils.getAttachmentFile(message.getAttachments());
            if (file == null) {
                return;
            }
            actionListener.fileItemAction(message);
        }
    }

    /**
     * Reached from a long press on the call icon. It reports the call only for a sent message.
     */
    private void handleCallClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.callAction(message);
        }
    }

    /**
     * For a long press on a link preview: a sent message opens the popup and an unsent one is
     * resent.
     */
    private void showUrlPopupOrResend(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.urlItemPopup(message);
        } else {
            actionListener.resendAction(message);
        }
    }

    /**
     * Used for long presses on most rows. A sent message opens the action menu with the given
     * attachment type (null for plain text), and an unsent one is resent.
     */
    private void handleTextClick(Message message, AttachmentType attachmentType) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.textItemAction(message, attachmentType);
        } else {
            actionListener.resendAction(message);
        }
    }

    /**
     * Used by link previews, and by text bubbles whose text is an e-mail address. It reports a
     * sent message only.
     */
    private void handleUrlClick(Message message) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.urlItemAction(message);
        }
    }

    /**
     * Reports the URL to open together with its message. Taps on unsent messages are ignored.
     */
    private void handleWebviewClick(Message message, String url) {
        if (message == null || actionListener == null) {
            return;
        }
        if (message.isSend()) {
            actionListener.webviewAction(message, url);
        }
    }

    private SpannableStringBuilder buildKnockText(Message message) {
        SpannableStringBuilder spanString = new SpannableStringBuilder().append(message.getText());
        // The knock ids are taken out once, so the click handlers below can index into them.
        Object[] knocks = message.getKnocks().toArray();
        int index = 0;
        // The loop runs while any opening tag followed by @ remains, and each pass strips the
        // first tag pair.
        while (Pattern.compile("(.|\\s)*<knock>@(.|\\s)*").matcher(spanString).matches()) {
            // For "hi <knock>@bob</knock>": start is 3, startContent 10 (the @), startUsername 11,
            // end 14 and endContent 22, so username is "bob".
            int start = spanString.toString().indexOf("<knock>");
            int startContent = start + 7;
            int end = spanString.toString().indexOf("</knock>");
            int endContent = end + 8;
            int startUsername = startContent + 1;
            String username = spanString.subSequence(startUsername, end).toString();

            // Tags beyond the number of stored ids are still stripped, but they get no name lookup
            // and no span.
            if (index < knocks.length) {
                String name = RealmManager.forAccount(accountKey).getContactName(Integer.parseInt(knocks[index].toString()));
                // When the contact's name differs from the text, it replaces the text, and both
                // end indices move by the length difference. For example, "bob" becomes "Robert",
                // so end goes from 14 to 17 and endContent from 22 to 25.
                if (name != null && !TextUtils.equals(username, name)) {
                    spanString.replace(startUsername, end, "");
                    spanString.insert(startUsername, name);
                    end += name.length() - username.length();
                    endContent += name.length() - username.length();
                }
                final int position = index;
                final Message knockMessage = message;
                // The click reports the knocked user's id, parsed as a long, together with the
                // message.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        actionListener.knockAction(knockMessage, Long.parseLong(knocks[position].toString()));
                    }
                };
                // The span first covers the whole tag pair. Deleting the tags below shrinks it, so
                // it ends up covering only "@Robert".
                spanString.setSpan(clickableSpan, start, endContent, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The closing tag is removed before the opening one, so the indices of the opening tag
            // are still right when it is removed.
            spanString.replace(end, endContent, "");
            spanString.replace(start, startContent, "");
            index += 1;
        }

        return spanString;
    }

    /**
     * Sets the dimension ratio of the image inside the bubble's chat_content layout. The "h,"
     * prefix tells ConstraintLayout to work out the height side from the value given.
     */
    private void setImageAspectRatio(View view, float aspectRatio) {
        ConstraintLayout bubble = view.findViewById(R.id.chat_content);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bubble);
        // Locale.US keeps a dot as the decimal separator whatever the device locale is. For
        // example, 0.5625 is written as "h,0.56".
        constraintSet.setDimensionRatio(R.id.view_image, String.format(Locale.US, "h,%.2f", aspectRatio));
        constraintSet.applyTo(bubble);
    }
}
