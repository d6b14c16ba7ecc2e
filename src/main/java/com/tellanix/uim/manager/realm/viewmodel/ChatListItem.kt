/*
 * Wraps either a Room or a Newsletter for a merged chat list, deriving kind, date and id from
 * whichever reference is set.
 */
package com.tellanix.uim.manager.realm.viewmodel

import com.tellanix.uim.manager.realm.entities.Newsletter
import com.tellanix.uim.manager.realm.entities.Room
import java.util.Date

class ChatListItem(
    val room: Room? = null,
    val newsletter: Newsletter? = null
) {
    private var storedType: ChatListItemType = ChatListItemType.Unknown

    fun setType(type: ChatListItemType) {
        storedType = type
    }

    /**
     * Sort key for the merged list; null for Unknown items.
     */
    val date: Date?
        get() {
           return when (type) {
                ChatListItemType.Room -> {
                    room?.date
                }
                ChatListItemType.Newsletter -> {
                    newsletter?.date
                }
                else -> {
                    null
                }
            }
        }

    /**
     * Room wins when both are set: an item built with both reports Room and takes its date and id
     * from the room; with neither it is Unknown, and date and id are null.
     */
    val type: ChatListItemType
        get() {
            return if (room != null) {
                return ChatListItemType.Room
            } else if (newsletter != null) {
                return ChatListItemType.Newsletter
            } else {
                return ChatListItemType.Unknown
            }
        }

    val id: String?
        get() {
            return when (type) {
                ChatListItemType.Room -> {
                    room?.id
                }
                ChatListItemType.Newsletter -> {
                    newsletter?.id
                }
                else -> {
                    null
                }
            }
        }
}
