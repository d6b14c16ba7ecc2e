/*
 * Shows contacts for multi-selection and keeps the chosen user ids in the inherited items list.
 * The constructor fetches contacts for the given ids from the user's Realm store and sorts them by
 * name, ignoring case. Tapping a row adds its id to items or removes it, then redraws the whole
 * list so the gray selected background follows. Avatars come from an existing local file through
 * Glide, or fall back to the default image.
 */
package com.tellanix.uim.adapter;

import android.view.View;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.utils.MediaFileUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactSelectAdapter extends BaseContactAdapter {
    private final List<User> mUsers;
    private RequestOptions requestOptions;
    private String userId;

    public ContactSelectAdapter(ArrayList<Long> existIds, String userId) {
        this.userId = userId;

        requestOptions = new RequestOptions();
        requestOptions = requestOptions.circleCrop();
        requestOptions = requestOptions.placeholder(R.mipmap.icon_personphoto_big_default_person);
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        items = new ArrayList<>();

        // 初始化好友列表
        mUsers = RealmManager.getInstance(this.userId).getUsersByTypeAndIds(FriendStatus.Contact, existIds);
        // The order ignores case, so "alice" sorts before "Bob". A null user compares equal to
        // anything and stays wherever the sort leaves it.
        Collections.sort(mUsers, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                if (o1 == null || o2 == null) {
                    return 0;
                }
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    @Override
    public void onBindViewHolder(final ContactHolder holder, final int position) {
        User user = holder.user = mUsers.get(position);
        // Selection is stored by user id rather than by position, so it survives rebinding and
        // recycling.
        if (items.contains(holder.user.getId())) {
            holder.itemView.setBackgroundResource(R.color.color_gray_9);
        } else {
            holder.itemView.setBackgroundResource(R.color.transparent);
        }
        holder.nameView.setText(user.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.contains(holder.user.getId())) {
                    // Boxing the id makes this call remove the matching id object rather than an
                    // element at an index.
                    items.remove(Long.valueOf(holder.user.getId()));
                } else {
                    items.add(Long.valueOf(holder.user.getId()));
                }
                notifyDataSetChanged();
            }
        });

        holder.dividerView.setVisibility(position != mUsers.size() - 1 ? View.VISIBLE : View.GONE);

        // 使用Glide展示头像
        File file = MediaFileUtils.getExistingFile(holder.user.getAvatar());
        // Clearing first cancels any Glide load still pending on this recycled view. That keeps an
        // earlier row's avatar from arriving after the default image is set.
        if (file == null) {
            Glide.with(holder.avatarView.getContext()).clear(holder.avatarView);
            holder.avatarView.setImageResource(R.mipmap.icon_personphoto_big_default_person);
            return;
        }
        Glide.with(holder.avatarView.getContext()).load(file).apply(requestOptions).into(holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }
}
