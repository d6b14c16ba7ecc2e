/*
 * Lists one user's contacts that match a keyword in a RecyclerView. The constructor copies the
 * matches from that user's Realm store once, so later store changes do not reach this list. With
 * an empty user id the list stays empty. Each row shows the name, a circle-cropped avatar from a
 * local file or the default person image, and a divider on every row except the last. Tapping a
 * row hands that row's user to the listener.
 */
package com.tellanix.uim.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.Iterables;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 联系人页面列表
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>{
    // 事件
    private ContactActionListener listener;

    // 缓存朋友列表
    private Collection<User> users = new ArrayList<User>();

    /**
     * Glide options shared by every row and built once in the constructor: circle crop, the
     * default person placeholder, and no disk caching.
     */
    private RequestOptions requestOptions;

    public ContactAdapter(String userId, String friendKeyword, ContactAdapter.ContactActionListener listener) {
        this.listener = listener;

        requestOptions = new RequestOptions();
        requestOptions = requestOptions.circleCrop();
        requestOptions = requestOptions.placeholder(R.mipmap.icon_personphoto_big_default_person);
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);

        // TextUtils.isEmpty is true for both null and "". In either case the store is never opened
        // and getItemCount returns 0.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // 初始化列表
        users.addAll(RealmManager.getInstance(userId).searchContacts(friendKeyword));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // A Collection has no index access, so Iterables.get walks to the position. Storing the
        // user on the holder lets its click handler report whichever user was bound last.
        User user = Iterables.get(users, position);
        holder.user = user;
        holder.name.setText(user.getName());

        // Glide is used only when the path is non-empty and names an existing file. Otherwise the
        // default drawable is set directly.
        File file = null;
        if (!TextUtils.isEmpty(user.getAvatar())) {
            file = new File(user.getAvatar());
        }
        if (file != null && file.exists()) {
            Glide.with(holder.avatar.getContext())
                    .load(file)
                    .apply(requestOptions)
                    .into(holder.avatar);
        } else {
            holder.avatar.setImageDrawable(
                    App.shared().getResources().getDrawable(R.mipmap.icon_personphoto_big_default_person)
            );
        }

        // Example: with 3 users, positions 0 and 1 show the divider and position 2 hides it.
        holder.divider.setVisibility(position != users.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    public void clear() {
    }

    /**
     * 联系人页面的列表项
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final CircleImageView avatar;
        public final View divider;
        // 显示的用户信息
        public User user;

        public ContactViewHolder(View view) {
            super(view);
            // The lambda reads the holder's user field at click time, so after the holder is
            // rebound a tap reports the new row's user.
            view.setOnClickListener(v -> listener.showAction(user));
            this.avatar = view.findViewById(R.id.view_avatar);
            this.name = view.findViewById(R.id.view_name);
            this.divider = view.findViewById(R.id.divider);
        }
    }

    public interface ContactActionListener {
        void showAction(User user);
    }
}
