/*
 * Pages full-screen through the images of one chat room. loadRoom finds the room in the Realm
 * store and keeps its Image or Url messages whose first attachment has a non-empty absolute path.
 * It stores those paths as a lazy Guava view. Each page inflates a zoomable image view fitted to
 * the screen. If the file exists, Glide loads it as a bitmap with a placeholder, rounded corners
 * and a half-size thumbnail. Until loadRoom finds images, getCount is 0.
 */
package com.tellanix.uim.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import io.realm.RealmQuery;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class FullImagePagerAdapter extends PagerAdapter {
    private Collection<String> imagePaths = null;

    private RequestOptions requestOptions = new RequestOptions();

    public FullImagePagerAdapter() {
        super();
        requestOptions = requestOptions.placeholder(R.mipmap.icon_placeholder_pic);
        // Corner radius of 10 with a margin of 0 for the rounded-corner transformation.
        int roundingRadius = 10;
        requestOptions = requestOptions.transform(new RoundedCornersTransformation(roundingRadius, 0));
        // RESOURCE keeps the decoded, transformed image in Glide's disk cache.
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
    }

    private void loadImages(String roomId) {
        RealmQuery<Room> query = RealmManager.getInstance().getRooms().where();
        query.equalTo("id", roomId);
        Room room = query.findFirst();
        // An unknown room id leaves imagePaths as it was, as does a room with no matching messages
        // below. That means null before any load, or the earlier room's paths.
        if (room == null) {
            return;
        }

        RealmQuery<Message> messageQuery = room.getMessages().where();
        // 可以在此过滤条件，查询一部分
        messageQuery.equalTo("type", MessageType.Image.toString());
        // or() joins the two equalTo conditions, so a message matches when its type is Image or
        // Url.
        messageQuery.or();
        messageQuery.equalTo("type", MessageType.Url.toString());
        List<Message> messages = messageQuery.findAll();
        if (messages.size() == 0) {
            return;
        }

        // filter and transform are live views over the Realm results. Each iteration, including
        // every Iterables.get by position, reruns the predicate and the mapping from the start.
        Collection<Message> validMessages = Collections2.filter(messages, new Predicate<Message>() {
            @Override
            public boolean apply(Message message) {
                return message.getAttachments() != null && message.getAttachments().size() > 0 && !
                        TextUtils.isEmpty(message.getAttachments().first().getAbsolutePath());
            }
        });
        imagePaths = Collections2.transform(validMessages, new Function<Message, String>() {
            @Override
            public String apply(Message message) {
                return message.getAttachments().first().getAbsolutePath();
            }
        });
    }


    public void loadRoom(final String roomId) {
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        loadImages(roomId);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ViewGroup) object);
    }

    @Override
    public int getCount() {
        if (imagePaths == null) {
            return 0;
        }
        return imagePaths.size();
    }

    public String getItem(int position) {
        try {
            // Iterables.get throws IndexOutOfBoundsException for a position outside the paths.
            // That case and an unloaded adapter both return null.
            return imagePaths != null?
                    Iterables.get(imagePaths, position) : null;
        } catch (IndexOutOfBoundsException ignored) {
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        if (imagePaths == null) {
            return 0;
        }
        final String path = (String) object;
        // indexOf gives the first position whose path equals the given one, or -1 when no path
        // does.
        return Iterables.indexOf(imagePaths, new Predicate<String>() {
            @Override
            public boolean apply(String imagePath) {
                return TextUtils.equals(imagePath, path);
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so the view can be added to the container explicitly below,
        // as PagerAdapter requires of instantiateItem.
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.viewpager_item_fullimage, container, false);
        ImageViewTouch imageView = itemView.findViewById(R.id.image_view);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        String path = Iterables.get(imagePaths, position);
        File file = new File(path);
        if (file.exists()) {
            com.bumptech.glide.RequestBuilder<Bitmap> builder = Glide.with(container.getContext()).asBitmap();
            builder.load(Uri.fromFile(file));
            builder = builder.apply(requestOptions);
            // thumbnail(0.5f) shows a half-size version of the same image while the full one
            // loads.
            builder.thumbnail(0.5f);
            builder.into(imageView);
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        // destroyItem relies on this when it casts the key back to a ViewGroup.
        return view == object;
    }
}
