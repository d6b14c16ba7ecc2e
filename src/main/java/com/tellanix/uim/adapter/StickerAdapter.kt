package com.tellanix.uim.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.tellanix.uim.App
import com.tellanix.uim.R
import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class StickerAdapter : BaseAdapter() {
    private val strStickers = App.shared().resources.getStringArray(R.array.stickers)

    fun getStickerUrl(position: Int): String {
        return if (isGif(position)) {
            String.format("sticker/%s", strStickers[position])
        } else String.format("file:///android_asset/sticker/%s", strStickers[position])
    }

    fun isGif(position: Int): Boolean {
        return strStickers[position].endsWith(".gif")
    }

    /**
     * Entries ending in neither .gif nor .png are treated as static images by getView and
     * getStickerUrl.
     */
    fun isPng(position: Int): Boolean {
        return strStickers[position].endsWith(".png")
    }

    override fun getCount(): Int {
        return strStickers.size
    }

    override fun getItem(position: Int): String {
        return strStickers[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View? = convertView ?: LayoutInflater.from(parent.context).inflate(
            R.layout.stickers_item_layout, parent, false
        )
        val icon = view!!.findViewById<GifImageView>(R.id.view_image)
        if (strStickers[position].endsWith(".gif")) {
            // GIF stickers show an animated thumbnail straight from the assets
            val thumb = icon.resources.assets
            val thumbName = String.format("sticker/thumb_%s", strStickers[position])

            // GifDrawable opens the thumb_ asset straight from the AssetManager and throws if that
            // file is missing. Clearing the view's Glide request first keeps an earlier static
            // load from overwriting this drawable when the view is recycled.
            val gifFromAssets = GifDrawable(thumb, thumbName)
            Glide.with(icon.context).clear(icon)
            icon.setImageDrawable(gifFromAssets)
        } else {
            val requestOptions = RequestOptions()
                .placeholder(R.mipmap.icon_placeholder_pic)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            // Static stickers keep their decoded result in Glide's disk cache. thumbnail(0.1f)
            // shows a copy at a tenth of the target size while the full image loads.
            Glide.with(icon.context)
                .asDrawable()
                .load(Uri.parse(String.format("file:///android_asset/sticker/%s", strStickers[position])))
                .apply(requestOptions).thumbnail(0.1f).into(icon)
        }
        return view
    }
}
