/*
 * Lets DiffUtil compare two newsletter lists. Rows with the same id count as the same item, and
 * isEqual compares that item's fields, so a row is reported as changed only when one of them
 * differs.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.manager.realm.entities.Newsletter

class NewsletterDiffCallback(private val olds: List<Newsletter>,
                             private val news: List<Newsletter>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = olds.size

    override fun getNewListSize(): Int = news.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val lhs = olds[oldItemPosition]
        val rhs = news[newItemPosition]
        return lhs.id == rhs.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val lhs = olds[oldItemPosition]
        val rhs = news[newItemPosition]
        return isEqual(lhs,rhs)
    }

    companion object {
        fun isEqual(lhs: Newsletter, rhs: Newsletter): Boolean
        {
            val isH = lhs.link == rhs.link
            val isP = lhs.photo == rhs.photo
            val isVCNT = lhs.viewcnt == rhs.viewcnt
            val isTl = lhs.title == rhs.title
            val isC = lhs.content == rhs.content
            val isDL = lhs.isDelete == rhs.isDelete
            val isCA = lhs.createAt == rhs.createAt
            // Dates match when both are set and compareTo returns zero, or when both are null. One
            // null and one set gives false, because the inner let yields null and the fallback
            // check fails.
            val isDT = lhs.date?.let { lhsDate -> rhs.date?.let { rhsDate -> lhsDate.compareTo(rhsDate) == 0 } } ?: (lhs.date == null && rhs.date == null)
            return isH && isP && isVCNT && isTl && isC && isDL && isCA && isDT
        }
    }
}
