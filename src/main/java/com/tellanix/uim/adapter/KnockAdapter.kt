/*
 * Shows a fixed list of users as tappable rows, each with a circular avatar loaded from a local
 * file and the user's name. onBindViewHolder copies the user's id, converted to Int, into the
 * holder. The click listener is set once per holder in its init block, and at tap time it reads
 * that field and the current name text. A recycled holder therefore reports whichever user it was
 * last bound to, and taps go to the OnKnockListener given at construction.
 */
package com.tellanix.uim.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.tellanix.uim.R
import com.tellanix.uim.manager.realm.entities.User
import com.bumptech.glide.load.engine.DiskCacheStrategy

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File

class KnockAdapter(opponents: List<User>, private val onKnockListener: OnKnockListener) :
    RecyclerView.Adapter<KnockAdapter.KnockViewHolder>() {
    /**
     * The list is held as passed and is never modified here, so the item count changes only if the
     * caller's list changes.
     */
    private val users: List<User> = opponents

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KnockViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.recycler_item_knock, parent, false)

        return KnockViewHolder(view)
    }

    override fun onBindViewHolder(holder: KnockViewHolder, position: Int) {
        val user: User = users[position]
        // A null avatar is still loaded, as an empty path, rather than skipped. Disk caching is
        // off for these images.
        Glide.with(holder.ivAvatar.context).load(File(user.avatar ?: ""))
            .apply(RequestOptions().circleCrop()
                .placeholder(R.mipmap.icon_personphoto_small_default_person)
                .diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.ivAvatar)
        holder.tvName.text = (user.name)
        holder.userId = user.id.toInt()
    }

    inner class KnockViewHolder constructor(v: View) :
        RecyclerView.ViewHolder(v) {
        val ivAvatar: ImageView = v.findViewById(R.id.iv_avatar)
        val tvName: TextView = v.findViewById(R.id.tv_name)
        var userId: Int = 0

        /**
         * The listener is attached once, when the holder is created, rather than on each bind.
         * Reading userId and tvName when tapped keeps it in step with the latest bind.
         */
        init {
            v.findViewById<ConstraintLayout>(R.id.layout_knock_item)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onKnockListener.onKnock(userId, tvName.text.toString())
                    }
                })
        }
    }

    interface OnKnockListener {
        /**
         * The first argument carries the holder's userId, not the adapter position.
         */
        fun onKnock(position: Int, name: String)
    }
}
