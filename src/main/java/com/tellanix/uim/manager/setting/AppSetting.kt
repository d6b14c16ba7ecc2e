/*
 * Realm-stored record of app preferences, kept as a single row whose key defaults to "default",
 * with getter and setter pairs for five list-collapse flags that AppSettings calls on a detached
 * copy.
 */
package com.tellanix.uim.manager.setting

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class AppSetting : RealmObject() {

    /**
     * AppSettings upserts with id "default", so every write lands on this one row.
     */
    @PrimaryKey
    var id: String? = "default"
    var description: String? = null
    var soundEnabled = false
    var showAvatars = true
    var ringtone: String? = null
    var theme: String? = null
    var autoSync = false
    var lastUpdated: Date? = null
    var avatar: ByteArray? = null
    var favoritesCollapse = false //好友收藏列表是否折叠隐藏
    var invitesCollapse = false //邀请列表是否折叠隐藏
    var groupsCollapse = false //加入群列表是否折叠隐藏
    var contactsCollapse = false //联系人列表是否折叠隐藏
    var pendingsCollapse = false //申请人列表是否隐藏
    var fontScale = 1F
    var language: String? = null

    /**
     * These are plain field writes, and on a Realm-managed instance they are only allowed inside a
     * write transaction.
     */
    fun setFavoritesCollapsed(b: Boolean) {
        favoritesCollapse = b
    }

    fun isFavoritesCollapsed(): Boolean {
        return favoritesCollapse
    }

    fun setInvitesCollapsed(b: Boolean) {
        invitesCollapse = b
    }

    fun isInvitesCollapsed(): Boolean {
        return invitesCollapse
    }

    fun setGroupsCollapsed(b: Boolean) {
        groupsCollapse = b
    }
    fun isGroupsCollapsed(): Boolean {
        return groupsCollapse
    }

    fun setContactsCollapsed(b: Boolean) {
        contactsCollapse = b
    }

    fun isContactsCollapsed(): Boolean {
        return contactsCollapse
    }

    fun setPendingsCollapsed(b: Boolean) {
        pendingsCollapse = b
    }

    fun isPendingsCollapsed(): Boolean {
        return pendingsCollapse
    }
}
