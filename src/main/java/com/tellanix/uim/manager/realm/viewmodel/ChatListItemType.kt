/*
 * Kinds of entry a ChatListItem can hold; Unknown when it wraps nothing.
 */
package com.tellanix.uim.manager.realm.viewmodel

enum class ChatListItemType {
    Unknown,
    Room,
    Newsletter
}
