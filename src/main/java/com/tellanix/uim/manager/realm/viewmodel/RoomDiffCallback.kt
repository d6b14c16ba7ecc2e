/*
 * Lets DiffUtil compare two lists of rooms by position: areItemsTheSame pairs rooms by id, and
 * areContentsTheSame passes each pair to isEqual.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.manager.realm.entities.Room

/**
 * Rooms match by id; isEqual decides whether a matched room's shown contents changed.
 */
class RoomDiffCallback(private val olds: List<Room>,
                       private val news: List<Room>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = olds.size

    override fun getNewListSize(): Int = news.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return olds[oldItemPosition].id == news[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return isEqual(olds[oldItemPosition], news[newItemPosition])
    }

    companion object {
        @JvmStatic
        fun isEqual(lhs: Room?, rhs: Room?): Boolean {
            // Two nulls count as equal, and one null with one room counts as different.
            if (lhs == null || rhs == null) return lhs == rhs
            // Messages are compared only by count, and occupants by their ordered ids, so the same
            // occupants in a new order count as a change. Type, jid, update date and the
            // forbid-talking switch are not compared.
            return lhs.name == rhs.name && lhs.photoPath == rhs.photoPath && lhs.date == rhs.date &&
                lhs.unreadMessages == rhs.unreadMessages && lhs.isAllowNotification == rhs.isAllowNotification &&
                lhs.knockBy == rhs.knockBy && lhs.isDelete == rhs.isDelete && lhs.messages.size == rhs.messages.size &&
                lhs.occupants.map { it.id } == rhs.occupants.map { it.id }
        }
    }
}
