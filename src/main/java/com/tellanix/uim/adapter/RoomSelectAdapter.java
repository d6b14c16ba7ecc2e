/*
 * Shows chat rooms for multi-selection and keeps the chosen room ids in the inherited items list.
 * The constructor queries the user's Realm store for every room except the first given id, newest
 * update_date first. Tapping a row adds or removes its id and redraws the list, with selected rows
 * gray and the others white. Avatars come from an existing photo file through Glide, or fall back
 * to the default image.
 */
package com.tellanix.uim.adapter;

import android.graphics.Color;
import android.view.View;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.utils.MediaFileUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;

public class RoomSelectAdapter extends BaseContactAdapter {
    // 缓存房间列表
    private RealmResults<Room> rooms;

    private RequestOptions requestOptions;

    private String userId;

    public RoomSelectAdapter(ArrayList<String> roomIds, String userId) {
        this.userId = userId;
        requestOptions = new RequestOptions();
        requestOptions = requestOptions.circleCrop();
        requestOptions = requestOptions.placeholder(R.mipmap.icon_personphoto_big_default_person);
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);

        items = new ArrayList<>();

        // 初始化房间列表
        RealmQuery<Room> query = RealmManager.getInstance(this.userId).getRooms().where();
        // Only the first id is excluded. roomIds needs at least one entry, or get(0) throws
        // IndexOutOfBoundsException.
        query.notEqualTo("id", roomIds.get(0));
        query.sort("update_date", Sort.DESCENDING);
        // The results are indexed directly by position in bind and sized in getItemCount.
        rooms = query.findAll();
    }

    @Override
    public void onBindViewHolder(final ContactHolder holder, int position) {
        Room room = holder.room = rooms.get(position);
        if (items.contains(holder.room.getId())) {
            holder.itemView.setBackgroundColor(Color.GRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
        holder.nameView.setText(room.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.contains(holder.room.getId())) {
                    // Removes the id as an object, dropping its first occurrence from the
                    // selection.
                    items.remove(holder.room.getId());
                } else {
                    items.add(holder.room.getId());
                }
                notifyDataSetChanged();
            }
        });

        holder.dividerView.setVisibility(position != rooms.size() - 1 ? View.VISIBLE : View.GONE);

        // 使用Glide展示头像
        File file = MediaFileUtils.getExistingFile(holder.room.getPhotoPath());
        if (file == null) {
            // Clearing cancels any Glide load still pending on the recycled view before the
            // default image is set.
            Glide.with(holder.avatarView.getContext()).clear(holder.avatarView);
            holder.avatarView.setImageResource(R.mipmap.icon_personphoto_big_default_person);
            return;
        }
        if (!file.exists()) {
            return;
        }
        Glide.with(holder.avatarView.getContext()).load(file).apply(requestOptions).into(holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }
}
