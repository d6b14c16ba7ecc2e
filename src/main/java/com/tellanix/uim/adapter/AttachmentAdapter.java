/*
 * Feeds a list widget with one row per attachment, each showing a localized name and an icon
 * loaded from a URI. setAttachments copies the given collection and signals a refresh, and
 * getCount and getView then read that copy. getView reuses recycled rows and either starts a Glide
 * bitmap load with a placeholder or clears the image view back to the placeholder. Until
 * setAttachments is first called, the list reports no rows.
 */
package com.tellanix.uim.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanix.uim.R;
import com.tellanix.uim.manager.api.models.Attach;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttachmentAdapter extends BaseAdapter {

    /**
     * Null until setAttachments runs; getCount treats null as zero rows.
     */
    private List<Attach> attachments = null;
    /**
     * Shared by every icon load: it shows the placeholder while loading and caches the decoded
     * resource on disk.
     */
    private RequestOptions placeholderOptions = new RequestOptions()
            .placeholder(R.mipmap.icon_placeholder_pic)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

    public void setAttachments(Collection<Attach> attachments) {
        // Copying into a new list means later changes to the caller's collection don't alter the
        // rows until setAttachments is called again.
        this.attachments = new ArrayList<>(attachments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return attachments == null ? 0 : attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachlist_item_layout, null);
        }
        TextView nameView = convertView.findViewById(R.id.view_name);
        ImageView imageView = convertView.findViewById(R.id.view_image);

        Attach attach = (Attach) getItem(position);
        // The name value is chosen by the locale string taken from resources, so the text follows
        // the app's current language.
        nameView.setText(attach.getName().value(parent.getResources().getString(R.string.text_locale)));

        // Load the icon only when the attachment has one
        if (!TextUtils.isEmpty(attach.getIcon())) {
            com.bumptech.glide.RequestBuilder<Bitmap> full = Glide.with(imageView.getContext())
                    .asBitmap();
            full.load(Uri.parse(attach.getIcon()));

            full = full.apply(placeholderOptions);
            full.thumbnail(0.1f);
            full.into(imageView);
        } else {
            // Clearing first cancels any Glide request still pending from the row's earlier
            // position, so a recycled view does not later receive a stale icon over the
            // placeholder.
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageResource(R.mipmap.icon_placeholder_pic);
        }
        return convertView;
    }

}
