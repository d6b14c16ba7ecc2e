package com.tellanix.uim.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.App;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Newsletter;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.viewmodel.ChatListItem;
import com.tellanix.uim.manager.realm.viewmodel.ChatListItemType;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelApprise;
import com.tellanix.uim.utils.DateUtils2;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.ResourceUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.swipe.SwipeLayout;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for the chat list, fed through ViewModelApprise. newDatas replaces the whole item list.
 * The changed/inserted/moved/removed callbacks pass their second and third arguments on to the
 * matching RecyclerView notify call. Each row is either a room or a newsletter.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder>
        implements ViewModelApprise<Collection<ChatListItem>> {

    private List<ChatListItem> items;
    private com.tellanix.uim.adapter.ChatListAdapter.ChatListListener listener;
    private com.bumptech.glide.request.RequestOptions requestOptions;
    private int avatarSize = 120;
    private final String serverKey;

    /**
     * avatarSize is truncated to int, so 120.7f becomes 120. It must be set before
     * initRequestOptions, which reads it. serverKey is read once here and is final, so it stays
     * fixed for this adapter's lifetime.
     */
    public ChatListAdapter(float avatarSize) {
        super();
        items = new ArrayList<>();
        this.serverKey = ExtensionsKt.getCurrentDomainId();
        this.avatarSize = (int) avatarSize;
        initRequestOptions();
    }

    private void initRequestOptions() {
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions()
                .circleCrop()
                .override(avatarSize, avatarSize)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        this.requestOptions = requestOptions;
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    public void changed(int deletions, int insertions, int modifications) {
        notifyItemRangeChanged(insertions, modifications);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * The listener hears about the new position before the RecyclerView is notified.
     */
    @Override
    public void inserted(int deletions, int insertions, int modifications) {
        if (listener!=null){
            listener.newItemAt(insertions);
        }
        notifyItemRangeInserted(insertions, modifications);
    }

    @Override
    public void moved(int deletions, int insertions, int modifications) {
        notifyItemMoved(insertions, modifications);
    }

    @Override
    public void removed(int deletions, int insertions, int modifications) {
        notifyItemRangeRemoved(insertions, modifications);
    }

    /**
     * Every field a row can set is reset first. Holders are recycled, and bindRoom and
     * bindNewsletter only set what applies to their type. Without the reset, a previous row's
     * badge, icon, time or click handler would show on this one.
     */
    @Override
    public void onBindViewHolder(ChatListViewHolder viewHolder, int position) {
        ChatListItem item = items.get(position);
        // The divider is hidden only under the last row.
        viewHolder.divider.setVisibility(items.size() - 1 == position ? View.GONE : View.VISIBLE);
        viewHolder.swipeLayout.setSwipeEnabled(false);
        viewHolder.background.setOnClickListener(null);
        viewHolder.unreadCountView.setVisibility(View.GONE);
        viewHolder.groupSizeView.setVisibility(View.GONE);
        viewHolder.notificationIcon.setVisibility(View.GONE);
        viewHolder.iconView.setImageResource(android.R.color.darker_gray);
        viewHolder.lastMessageView.setText(null);
        viewHolder.lastMessageTimeView.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
        viewHolder.nameView.setText(null);
        // The listener is read when the click happens, so taps do nothing after removeListener.
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(v->{
            if (listener!=null){
                listener.selectedItem(item);
            }
        });
        if (item.getType() == ChatListItemType.Room) {
            // Only room rows get a delete handler and swiping. Newsletter rows keep the null click
            // listener and disabled swipe set above.
            viewHolder.background.setOnClickListener(v -> {
                if (listener != null) {
                    listener.delete(position, item.getRoom());
                }
            });
            bindRoom(viewHolder, item.getRoom());
        } else {
            bindNewsletter(viewHolder, item.getNewsletter());
        }

    }

    @Override
    public ChatListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View chatItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_dialog, parent, false);

        return new ChatListViewHolder(chatItemView);
    }


    /**
     * Title and content are always shown. The photo loads only when the server key, its
     * ServerDomain, a non-empty domain and a non-empty photo path all exist. Otherwise the gray
     * placeholder from onBindViewHolder stays.
     */
    private void bindNewsletter(ChatListViewHolder holder, Newsletter newsletter) {
        holder.nameView.setText(newsletter.getTitle());
        holder.lastMessageView.setText(newsletter.getContent());
        if (TextUtils.isEmpty(serverKey)) {
            return;
        }
        ServerDomain serverDomain = RealmManager.getInstance().getServerDomain(serverKey);
        if (serverDomain == null) {
            return;
        }
        if (TextUtils.isEmpty(serverDomain.getDomain())) {
            return;
        }
        if (TextUtils.isEmpty(newsletter.getPhoto())) {
            return;
        }

        com.bumptech.glide.RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide
                .with(holder.getForeground().getContext())
                .asDrawable();
        thumbnailRequest.thumbnail(0.1f);
        // The photo path is appended right after the host with no separator, so it needs its own
        // leading slash to form a valid path.
        thumbnailRequest.load(String.format("https://%s%s", serverDomain.getDomain(), newsletter.getPhoto()));

        thumbnailRequest.apply(requestOptions).into(holder.iconView);
    }

    private void bindRoom(ChatListViewHolder holder, Room room) {
        holder.swipeLayout.setSwipeEnabled(true);
        holder.notificationIcon.setVisibility(room != null && !room.isAllowNotification() ? View.VISIBLE : View.GONE);
        if (!TextUtils.equals("uimplus", "anbotalk")) {
            holder.getForeground().setBackgroundColor(ResourceUtils.getColor2(android.R.color.white));
        }
        // More than two occupants counts as a group. A room of two or fewer is shown as a
        // one-to-one chat.
        boolean isGroup = room.getOccupants().size() > 2;

        int defaultIcon = isGroup ? R.mipmap.icon_personphoto_big_default_group : R.mipmap.icon_personphoto_big_default_person;
        requestOptions = requestOptions.placeholder(defaultIcon);
        holder.iconView.setImageResource(defaultIcon);
        holder.nameView.setText(room.getName());
        holder.groupSizeView.setText(String.format(" (%1$s)", room.getOccupants().size()));
        holder.groupSizeView.setVisibility(isGroup ? View.VISIBLE : View.GONE);

        // Icon source order: the room's own photo file if it exists. Otherwise, for one-to-one
        // rooms, the other occupant's avatar file. Otherwise the default icon set above stays.
        if (MediaFileUtils.getExistingFile(room.getPhotoPath()) != null) {
            com.bumptech.glide.RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide
                    .with(holder.getForeground().getContext())
                    .asDrawable();

            thumbnailRequest.thumbnail(0.1f);
            thumbnailRequest.load(new File(room.getPhotoPath()));

            thumbnailRequest
                    .apply(requestOptions)
                    .into(holder.iconView);
        } else if (!isGroup) {
            // For one-to-one rooms, the other occupant's non-empty name replaces the room name.
            User u = findContactUser(room);
            if (u != null) {
                if (!TextUtils.isEmpty(u.getName())) {
                    holder.nameView.setText(u.getName());
                }
                if (!TextUtils.isEmpty(u.getAvatar()) && MediaFileUtils.getExistingFile(u.getAvatar()) != null && MediaFileUtils.getExistingFile(u.getAvatar()) != null) {
                    com.bumptech.glide.RequestBuilder<Drawable> thumbnailRequest = com.bumptech.glide.Glide
                            .with(holder.getForeground().getContext())
                            .asDrawable();
                    thumbnailRequest.thumbnail(0.1f);
                    thumbnailRequest.load(new File(u.getAvatar()));

                    thumbnailRequest
                            .apply(requestOptions)
                            .into(holder.iconView);
                }
            }
        }

        holder.lastMessageView.setText(null);
        Log.i("ChatListAdapter","room name = "+room.getName()+"    getUnreadMessages="+room.getUnreadMessages());
        // Zero or negative counts hide the badge but keep its space. Counts are capped, so 1500
        // shows "999".
        if (room.getUnreadMessages() <= 0) {
            holder.unreadCountView.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadCountView.setVisibility(View.VISIBLE);
            holder.unreadCountView.setText(String.valueOf(room.getUnreadMessages() < 999 ? room.getUnreadMessages() : 999));
        }
        // Without a listener the last message can't be fetched, so the time and text stay blank.
        if (listener == null) {
            holder.lastMessageTimeView.setVisibility(View.INVISIBLE);
            return;
        }
        Message message = listener.lastMessage(room.getId());
        if (message == null) {
            holder.lastMessageTimeView.setVisibility(View.INVISIBLE);
            return;
        }
        // Time label: today shows hour:minute, yesterday shows a localized word, this year shows
        // month/day, and older dates show year/month/day. Padding comes from DateUtils2.
        if (DateUtils2.isSameDay(message.getDate())) {
            holder.lastMessageTimeView.setText(String.valueOf(DateUtils2.formatHour(message.getDate()) + ":" + DateUtils2.formatMinute(message.getDate())));
        } else if (DateUtils2.isYesterday(message.getDate())) {
            holder.lastMessageTimeView.setText(App.shared().getString(R.string.text_yesterday));
        } else if (DateUtils2.isSameYear(message.getDate())) {
            holder.lastMessageTimeView.setText(String.valueOf(DateUtils2.formatMonth(message.getDate()) + "/" + DateUtils2.formatDay(message.getDate())));
        } else {
            holder.lastMessageTimeView.setText(String.valueOf(DateUtils2.formatYear(message.getDate()) + "/" +
                    DateUtils2.formatMonth(message.getDate()) + "/" + DateUtils2.formatDay(message.getDate())));
        }
        // Text-like types show the text with knock tags removed. Other listed types show a fixed
        // label. Types not listed keep the text cleared above.
        switch (MessageType.fromString(message.getType())) {
            case Text:
            case Url:
            case WebViewApp:
                holder.lastMessageView.setText(stripKnockTags(message.getText()));
                break;
            case Call:
                holder.lastMessageView.setText(R.string.text_call);
                break;
            case Sticker:
                holder.lastMessageView.setText(R.string.text_sticker);
                break;
            case Image:
                holder.lastMessageView.setText(R.string.text_image);
                break;
            case Video:
                holder.lastMessageView.setText(R.string.text_video);
                break;
            case Audio:
                holder.lastMessageView.setText(R.string.text_audio);
                break;
            case Other:
                holder.lastMessageView.setText(R.string.text_file);
                break;
        }

        if (FeatureFlags.debugLoggingEnabled) {
            if (isGroup) {
                // Shows the knock marker when a message of the room knocks the current user
                // and keeps the room's knocking sender in sync.
                List<Message> messages = RealmManager.findMessages(room.getId());
                // With no messages, the marker is hidden and a stored knocker is reset to 0.
                if (messages.size() == 0) {
                    holder.knockedView.setVisibility(View.INVISIBLE);
                    if (room.getKnockBy() != 0) {
                        RealmManager.getInstance(serverKey).setKnockBy(room.getId(), 0);
                    }
                }

                for (Message m : messages) {
                    // The first message whose knock list holds the current user's id, as a string,
                    // wins. Its sender is written back only when it differs, so rebinding an
                    // unchanged room writes nothing.
                    if (m.getKnocks().contains(String.valueOf(RealmManager.getCurrentUserId(serverKey)))) {
                        holder.knockedView.setVisibility(View.VISIBLE);
                        if (room.getKnockBy() != m.getSenderID()) {
                            RealmManager.getInstance(serverKey).setKnockBy(room.getId(), (int) m.getSenderID());
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the first occupant whose id differs from the current user's. Returns null when there
     * is no server key, the current user id is 0, or there is no other occupant. Ids are compared
     * after narrowing the long id to int.
     */
    private User findContactUser(Room room) {
        if (TextUtils.isEmpty(serverKey)) {
            return null;
        }
        int currentUserId = RealmManager.getCurrentUserId(serverKey);
        if (currentUserId == 0) {
            return null;
        }
        Collection<User> users = Collections2.filter(room.getOccupants(), new Predicate<User>() {
            @Override
            public boolean apply(User input) {
                if (input == null) {
                    return false;
                }
                return Long.valueOf(input.getId()).intValue() != currentUserId;
            }
        });
        if (users.size() == 0) {
            return null;
        }
        return Iterables.get(users, 0);
    }


    // Removes the <knock> markup from texts that contain a knock mention.
    private String stripKnockTags(String str) {
        // (?s) lets '.' match newlines, so multi-line texts still match. Only the tags are removed
        // and the mention stays: "hi <knock>@user</knock>" becomes "hi @user".
        if (str.matches("(?s).*(<knock>@[^>]+</knock>).*")) {
            return str.replaceAll("</?knock>", "");
        }
        return str;
    }

    public class ChatListViewHolder extends com.tellanix.uim.adapter.SwipeViewHolder {
        private SwipeLayout swipeLayout;
        private TextView nameView;
        private TextView lastMessageView;
        private ImageView iconView;
        private TextView unreadCountView;
        private TextView lastMessageTimeView;
        private View divider;
        private ImageView notificationIcon;
        private TextView groupSizeView;
        private TextView knockedView;
        private RelativeLayout background;

        ChatListViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.dialog_swipeLayout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // Dragging from the right edge pulls out the child tagged "DeleteBottom", so the
            // layout must contain a view with that tag.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewWithTag("DeleteBottom"));

            background = itemView.findViewById(R.id.view_background);
            nameView = itemView.findViewById(R.id.text_dialog_name);
            lastMessageView = itemView.findViewById(R.id.text_dialog_last_message);
            iconView = itemView.findViewById(R.id.image_dialog_icon);
            unreadCountView = itemView.findViewById(R.id.text_dialog_unread_count);
            lastMessageTimeView = itemView.findViewById(R.id.text_last_message_time);
            divider = itemView.findViewById(R.id.divider);
            notificationIcon = itemView.findViewById(R.id.view_dialog_notification);
            groupSizeView = itemView.findViewById(R.id.text_group_size);
            knockedView = itemView.findViewById(R.id.txt_knocked);
        }
    }

    public void setListener(com.tellanix.uim.adapter.ChatListAdapter.ChatListListener chatListListener) {
        listener = chatListListener;
    }

    /**
     * position is ignored and nothing is notified here. The RecyclerView sees the new list only
     * through a later notify call.
     */
    @Override
    public void newDatas(int position, Collection<ChatListItem> value) {
        items.clear();
        items.addAll(value);
    }

    public interface ChatListListener {
        void selectedItem(ChatListItem item);
        void delete(int index, Room room);
        /**
         * May return null; bindRoom then leaves the time and text blank.
         */
        Message lastMessage(String roomId);
        void newItemAt(int index);
    }

}
