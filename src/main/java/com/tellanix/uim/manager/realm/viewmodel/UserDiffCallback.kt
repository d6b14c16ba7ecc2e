/*
 * Lets DiffUtil compare two lists of users: it pairs users by id, and isEqual checks the shown
 * fields of each pair.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.manager.realm.entities.User

/**
 * Users match by id; isEqual decides whether a matched user's shown contents changed.
 */
class UserDiffCallback(private val olds: List<User>,
                       private val news: List<User>) : DiffUtil.Callback() {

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
        fun isEqual(lhs: User, rhs: User): Boolean {
            // name and displayName both read getName(), which gives the label, else the full name,
            // else the login. A new label therefore counts as a change, while tags, blob id and
            // the unfriended flag do not.
            return lhs.name == rhs.name && lhs.displayName == rhs.displayName && lhs.avatar == rhs.avatar &&
                lhs.note == rhs.note && lhs.type == rhs.type && lhs.isFavorite == rhs.isFavorite
        }
    }
}
