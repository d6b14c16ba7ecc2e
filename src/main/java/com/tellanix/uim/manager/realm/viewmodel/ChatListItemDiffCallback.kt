/*
 * Compares two ChatListItem snapshots for DiffUtil, matching items by kind plus id and delegating
 * content checks to the room or newsletter comparers.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.DiffUtil

class ChatListItemDiffCallback(
    private val olds: List<ChatListItem>,
    private val news: List<ChatListItem>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return olds.size
    }

    override fun getNewListSize(): Int {
        return news.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old: ChatListItem = olds[oldItemPosition - 0]
        val new: ChatListItem = news[newItemPosition - 0]

        // A room and a newsletter that share an id still count as different items, because their
        // kinds differ.
        return old.type == new.type && old.id == new.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old: ChatListItem = olds[oldItemPosition - 0]
        val new: ChatListItem = news[newItemPosition - 0]

        // Mixed kinds or a missing wrapped entity report different contents, so DiffUtil
        // dispatches a change for that row.
        return if (old.type == ChatListItemType.Room && new.type == ChatListItemType.Room) {
            if (old.room == null || new.room == null) return false
            RoomDiffCallback.isEqual(old.room, new.room)
        } else if (old.type == ChatListItemType.Newsletter && new.type == ChatListItemType.Newsletter) {
            if (old.newsletter == null || new.newsletter == null) return false
            NewsletterDiffCallback.isEqual(old.newsletter, new.newsletter)
        } else {
            false
        }
    }
}
