/*
 * Shows the participants of an audio call as RecyclerView rows, one per user id in an ordered
 * list. addUser and removeUser edit that list and notify the view. onBindViewHolder looks each id
 * up in the Realm store for the server key, loads the avatar from a local file with Glide, and
 * sets the mute button from QuickbloxManagerBase. Each holder is registered with EventObserver
 * when created, and its mute button acts on the id last bound to it.
 */
package com.tellanix.uim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.ui.WaveFormView;
import com.tellanix.uim.utils.observer.EventObserver;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AudioCallAdapter extends RecyclerView.Adapter<AudioCallAdapter.AudioCallViewHolder> {

    /**
     * Participant ids in display order, one row per entry; addUser keeps it free of duplicates.
     */
    private List<Integer> selectedIds;
    /**
     * Shared Glide options for avatars: circle crop, a placeholder while loading, and no disk
     * caching.
     */
    private com.bumptech.glide.request.RequestOptions requestOptions;
    private String serverKey;

    public AudioCallAdapter(String serverKey) {
        super();
        selectedIds = new ArrayList<>();
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .circleCrop()
                .placeholder(R.mipmap.icon_personphoto_big_default_person)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        this.serverKey = serverKey;
    }

    @Override
    public void onBindViewHolder(AudioCallViewHolder viewHolder, int position) {

        Integer selectedId = selectedIds.get(position);
        viewHolder.setUserId(selectedId);
        // Cancels any avatar load still running on this recycled holder, so an earlier user's
        // image cannot land on this row, then resets to the default picture.
        com.bumptech.glide.Glide.with(viewHolder.avatarView.getContext()).clear(viewHolder.avatarView);
        viewHolder.avatarView.setImageResource(R.mipmap.icon_personphoto_small_default_person);

        User user = RealmManager.getInstance(serverKey).findUser(selectedId);
        // An id with no stored user still gets a row, with a blank name and the default avatar but
        // a live mute state.
        if (user == null) {
            viewHolder.nameView.setText("");
            viewHolder.muteButton.setActivated(QuickbloxManagerBase.getOrCreate().isUserInCall(selectedId));
            return;
        }
        // A null avatar path leaves the default image set above.
        if (user.getAvatar() != null) {
            com.bumptech.glide.Glide
                    .with(viewHolder.avatarView.getContext())
                    .load(new File(user.getAvatar()))
                    .apply(requestOptions)
                    .into(viewHolder.avatarView);
        }
        viewHolder.nameView.setText(user.getName());
        viewHolder.muteButton.setActivated(QuickbloxManagerBase.getOrCreate().isUserInCall(selectedId));
    }

    @Override
    public int getItemCount() {
        return selectedIds.size();
    }

    @Override
    public AudioCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_audiocall, parent, false);

        AudioCallViewHolder holder = new AudioCallViewHolder(view);
        // Registration happens once per holder at creation, not on every bind.
        EventObserver.shared().register(holder);
        return holder;
    }

    /**
     * hasTime puts the id first, otherwise it is appended; the LinkedHashSet then keeps each id's
     * first occurrence. Example: [5, 7] plus 7 with hasTime gives [7, 5, 7], then [7, 5]; plus 5
     * without hasTime gives [5, 7, 5], then [5, 7], leaving the order unchanged.
     */
    public void addUser(Integer userId, boolean hasTime) {
        List<Integer> tmpSelectedIds = Lists.newArrayList(selectedIds);
        if (hasTime) {
            tmpSelectedIds.add(0, userId);
        } else {
            tmpSelectedIds.add(userId);
        }

        // Drops duplicate ids.
        Set<Integer> uniqueIds = Sets.newLinkedHashSet(tmpSelectedIds);
        selectedIds = Lists.newArrayList(uniqueIds);
        notifyDataSetChanged();
    }

    /**
     * The id must be in the list, since indexOf returns -1 otherwise and remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void removeUser(Integer userId) {

        int position = selectedIds.indexOf(userId);
        selectedIds.remove(position);
        notifyItemRemoved(position);
    }


    public class AudioCallViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatarView;
        private final TextView nameView;
        private final WaveFormView waveForm;
        private final ImageButton muteButton;
        /**
         * Id of the user last bound to this holder; it is 0 until onBindViewHolder sets it.
         */
        private Integer userId = 0;

        public AudioCallViewHolder(View view) {
            super(view);
            avatarView = view.findViewById(R.id.view_avatar);
            nameView = view.findViewById(R.id.view_name);
            waveForm = view.findViewById(R.id.view_waveform);
            muteButton = view.findViewById(R.id.btn_mute);
            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuickbloxManagerBase.getOrCreate().toggleUserMute(userId);
                    // The button state is re-read from the call manager after toggling rather than
                    // flipped locally.
                    v.setActivated(QuickbloxManagerBase.getOrCreate().isUserInCall(userId));
                }
            });
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public WaveFormView getWaveForm() {
            return waveForm;
        }
    }
}
