/*
 * Builds one chat list from non-deleted Rooms and Newsletters in the current domain's Realm,
 * merged and ordered by date, newest first. prepare opens a single Realm that the view model
 * keeps. Each kind then gets its own live query, whose initial result and every later change go
 * through a refresh method. A refresh replaces that kind's snapshot and merges it with the other
 * kind's latest snapshot. It hands the merged list to apprise, dispatches a DiffUtil diff against
 * the previous merged list, and then stores the merged list as the new previous one.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.App
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.MessageType
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.Message
import com.tellanix.uim.manager.realm.entities.Newsletter
import com.tellanix.uim.manager.realm.entities.Room
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date

class ChatsListViewModel(
    private val apprise: ViewModelApprise<Collection<ChatListItem>>? = null) : ViewModel() {

    /**
     * Last detached snapshot per kind, so a refresh of one kind can merge with the other without
     * querying again.
     */
    private var roomsData: List<ChatListItem> = listOf()
    private var newslettersData: List<ChatListItem> = listOf()
    /**
     * Previous merged list, used as the old side of each diff; it is updated even when apprise is
     * null.
     */
    private var datas: List<ChatListItem> = listOf()
    private var roomsSource: RealmResults<Room>? = null
    private var newslettersSource: RealmResults<Newsletter>? = null
    private var realm: Realm? = null
    /**
     * Shared by both queries: sort on date, descending.
     */
    private val sortFieldNames = arrayOf("date")
    private val sortOrder: Array<Sort> = arrayOf(Sort.DESCENDING)

    private fun destroy() {
        // Listeners are removed before the sources are dropped, so no change reaches a refresh
        // after teardown.
        roomsSource?.removeAllChangeListeners()
        roomsSource = null
        newslettersSource?.removeAllChangeListeners()
        newslettersSource = null
        realm?.close()
    }

    private fun prepareRooms() {
        val staticQuery: RealmQuery<Room>? = realm?.where(Room::class.java)
        staticQuery?.equalTo("delete", false)

        // A positive destructedTime hides rooms whose date is not after it; zero or a negative
        // value applies no date filter.
        if (App.shared().destructedTime > 0) {
            val destructedTime: Date = Date(App.shared().destructedTime)
            staticQuery?.greaterThan("date", destructedTime)
        }
        roomsSource = staticQuery?.findAll()?.sort(sortFieldNames, sortOrder)

        refreshRooms(roomsSource)
        roomsSource?.addChangeListener(object : RealmChangeListener<RealmResults<Room>> {
            override fun onChange(collection: RealmResults<Room>?) {
                refreshRooms(collection)
            }
        })
    }

    private fun refreshRooms(collection: RealmResults<Room>?) {
        // copyFromRealm detaches the rows, so the list stays readable after the Realm closes; a
        // null realm yields an empty list.
        val data: MutableList<ChatListItem> =
            realm?.copyFromRealm(collection)?.map { ChatListItem(room = it) }?.toMutableList() ?: mutableListOf()
        roomsData = data

        // Items with a null date sort last, because descending order places nulls after any date.
        val new: List<ChatListItem> = (roomsData + newslettersData).sortedByDescending { it.date }

        apprise?.let {
            // newDatas runs before the diff is dispatched, so the sink holds the new list when
            // update callbacks arrive.
            it.newDatas(0, new)

            val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(ChatListItemDiffCallback(datas, new), false)
            result.dispatchUpdatesTo(ViewModelUtils.updateCallback(apprise = it))
        }
        datas = new
    }

    private fun prepareNewsletters() {
        val staticQuery: RealmQuery<Newsletter>? = realm?.where(Newsletter::class.java)
        staticQuery?.equalTo("delete", false)
        newslettersSource = staticQuery?.findAll()?.sort(sortFieldNames, sortOrder)

        refreshNewsletters(newslettersSource)
        newslettersSource?.addChangeListener(object : RealmChangeListener<RealmResults<Newsletter>> {
            override fun onChange(collection: RealmResults<Newsletter>?) {
                refreshNewsletters(collection)
            }
        })
    }

    private fun refreshNewsletters(collection: RealmResults<Newsletter>?) {
        val data: MutableList<ChatListItem> =
            realm?.copyFromRealm(collection)?.map { ChatListItem(newsletter = it) }?.toMutableList() ?: mutableListOf()
        newslettersData = data

        val new: List<ChatListItem> = (roomsData + newslettersData).sortedByDescending { it.date }

        apprise?.let {
            it.newDatas(0, new)

            val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(ChatListItemDiffCallback(datas, new), false)
            result.dispatchUpdatesTo(ViewModelUtils.updateCallback(apprise = it))
        }
        datas = new
    }

    /**
     * Reads from the view model's own Realm, so it returns null before prepare, when no room has
     * this id, or when the room has no eligible message.
     */
    fun fetchLastMessage(roomId: String): Message? {
        val realm: Realm = this.realm ?: return null

        val room: Room = realm.where<Room>(Room::class.java).run {
            this.equalTo("id", roomId)
            return@run findFirst() as? Room?
        } ?: return null

        // Queries only this room's messages list, skipping deleted ones and GlobalDate markers.
        val messagesQuery: RealmQuery<Message> = room.messages.where()

        messagesQuery.equalTo("delete", false)

        messagesQuery.apply {
            this.notEqualTo("type", MessageType.GlobalDate.toString())
        }

        // The descending sort plus firstOrNull picks the message with the latest dateSentClient.
        val messages: MutableList<Message> = messagesQuery
            .findAll()
            .sort(arrayOf("dateSentClient"), arrayOf(Sort.DESCENDING))


        return messages.firstOrNull()
    }

    override fun onCleared() {
        roomsData = listOf()
        newslettersData = listOf()
        datas = listOf()
        destroy()

        super.onCleared()
    }

    /**
     * Newsletters load first, so the first room refresh already merges with them; a repeated
     * prepare tears down the old queries and Realm before reopening.
     */
    fun prepare() {
        this.destroy()

        realm = RealmManager.shared(getCurrentDomainId()).open()

        prepareNewsletters()
        prepareRooms()
    }
}
