/*
 * Keeps five lists in step with the current domain's Realm database: favorite contacts, invites,
 * groups, other contacts and pending users. prepare opens the Realm, and each prepare step runs a
 * live query, attaches a change listener and also feeds the first result straight away. Each
 * result is copied out with copyFromRealm, diffed against the previous copy with DiffUtil and sent
 * to apprise under a fixed type code (0 favorites, 1 invites, 2 groups, 3 contacts, 4 pendding).
 * destroy runs on each prepare and on onCleared; it drops the listeners, empties the lists and
 * closes the Realm.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.call.model.DialogType
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.FriendStatus
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.Room
import com.tellanix.uim.manager.realm.entities.User
import com.tellanix.uim.manager.realm.viewmodel.ViewModelUtils.Companion.updateCallback
import io.realm.Realm
import io.realm.RealmResults
import io.realm.RealmObject

/**
 * apprise is optional; when it is null the queries and copies still run, but no diff is computed
 * or dispatched.
 */
class FriendsViewModel(private val apprise: ViewModelApprise<Collection<RealmObject>>? = null) : ViewModel() {
    //for change callback
    private var sourceFavorites: RealmResults<User>? = null
    private var sourceInvites: RealmResults<User>? = null
    private var sourceGroups: RealmResults<Room>? = null
    private var sourceContacts: RealmResults<User>? = null
    private var sourcePadding: RealmResults<User>? = null
    //last copied results, used as the old lists when diffing
    var favorites: List<User> = listOf()
    var invites: List<User> = listOf()
    var groups: List<Room> = listOf()
    var contacts: List<User> = listOf()
    var pendding: List<User> = listOf()

    var realm: Realm? = null

    /**
     * Emptying each list means the first diff after the next prepare treats every row as newly
     * inserted.
     */
    private fun destroy() {
        favorites = listOf()
        sourceFavorites?.removeAllChangeListeners()
        sourceFavorites = null

        invites = listOf()
        sourceInvites?.removeAllChangeListeners()
        sourceInvites = null

        groups = listOf()
        sourceGroups?.removeAllChangeListeners()
        sourceGroups = null

        contacts = listOf()
        sourceContacts?.removeAllChangeListeners()
        sourceContacts = null

        pendding = listOf()
        sourcePadding?.removeAllChangeListeners()
        sourcePadding = null

        realm?.close()
        realm = null
    }

    /**
     * newDatas receives the new list before the diff is dispatched, so the receiver already holds
     * the new rows when the update calls for this type arrive. detectMoves is false, so a
     * reordering is reported as removals and insertions rather than moves.
     */
    internal fun refreshUser(type: Int, olds: List<User>, news: List<User>) {
        apprise?.let {
            it.newDatas(type, news)
            DiffUtil.calculateDiff(UserDiffCallback(olds, news), false)
                .dispatchUpdatesTo(type.updateCallback(it))
        }
    }

    /**
     * Same flow as refreshUser, with RoomDiffCallback comparing the rooms.
     */
    internal fun refreshRoom(type: Int, olds: List<Room>, news: List<Room>) {
        apprise?.let {
            it.newDatas(type, news)
            DiffUtil.calculateDiff(RoomDiffCallback(olds, news), false)
                .dispatchUpdatesTo(type.updateCallback(it))
        }
    }


    private fun prepareGroups() {
        // The copy is a detached snapshot, so the stored list stays fixed when the live results
        // change and can serve as the old side of the next diff. A null realm gives an empty list.
        val processChanges: (RealmResults<Room>?) -> Unit = { rooms ->
            val copy: List<Room> = realm?.copyFromRealm(rooms) ?: emptyList()
            refreshRoom(2, groups, copy)
            groups = copy
        }
        // Groups are rooms not marked deleted whose type is the Group dialog type; unlike the user
        // lists, they get no sort.
        realm?.where(Room::class.java)?.apply {
            equalTo("delete",false)
            equalTo("type",DialogType.Group.toString())
        }?.findAll().apply {
            // apply runs even when the chain is null, which leaves sourceGroups null; the listener
            // is kept on the field so destroy can remove it.
            sourceGroups = this
            sourceGroups?.addChangeListener { it,_ ->
                processChanges(it)
            }
        }
        // The listener does not report the first result, so this call delivers it. Example: after
        // destroy, groups is empty, so three matching rooms diff as one insertion of three rows at
        // position 0.
        processChanges(sourceGroups)
    }

    private fun prepareFavorites() {
        val processChanges: (RealmResults<User>?) -> Unit = { users ->
            val copy: List<User> = realm?.copyFromRealm(users) ?: emptyList()
            refreshUser(0, favorites, copy)
            favorites = copy
        }
        // Favorites and contacts split the non-deleted Contact users on the favorite flag, so each
        // of them lands in one of the two lists; both lists are sorted by displayName.
        realm?.where(User::class.java)?.apply {
            equalTo("delete",false)
            equalTo("favorite",true)
            equalTo("type",FriendStatus.Contact.toCode())
        }?.findAll()
            ?.sort("displayName")
            .apply {
                sourceFavorites = this
                sourceFavorites?.addChangeListener { it,_ ->
                    processChanges(it)
                }
            }
        processChanges(sourceFavorites)
    }

    private fun prepareContacts() {
        val processChanges: (RealmResults<User>?) -> Unit = { users ->
            val copy: List<User> = realm?.copyFromRealm(users) ?: emptyList()
            refreshUser(3, contacts, copy)
            contacts = copy
        }
        realm?.where(User::class.java)?.apply {
            equalTo("delete",false)
            equalTo("favorite",false)
            equalTo("type",FriendStatus.Contact.toCode())
        }?.findAll()
            ?.sort("displayName")
            .apply {
                sourceContacts = this
                sourceContacts?.addChangeListener { it,_ ->
                    processChanges(it)
                }
            }
        processChanges(sourceContacts)
    }

    private fun prepareInvites() {
        val processChanges: (RealmResults<User>?) -> Unit = { users ->
            val copy: List<User> = realm?.copyFromRealm(users) ?: emptyList()
            refreshUser(1, invites, copy)
            invites = copy
        }
        realm?.where(User::class.java)?.apply {
            equalTo("delete",false)
            equalTo("type",FriendStatus.Invite.toCode())
        }?.findAll()
            ?.sort("displayName")
            .apply {
                sourceInvites = this
                sourceInvites?.addChangeListener { it,_ ->
                    processChanges(it)
                }
            }
        processChanges(sourceInvites)
    }

    private fun preparePendding() {
        val processChanges: (RealmResults<User>?) -> Unit = { users ->
            val copy: List<User> = realm?.copyFromRealm(users) ?: emptyList()
            refreshUser(4, pendding, copy)
            pendding = copy
        }
        realm?.where(User::class.java)?.apply {
            equalTo("delete",false)
            equalTo("type",FriendStatus.Pending.toCode())
        }?.findAll()
            ?.sort("displayName")
            .apply {
                sourcePadding = this
                sourcePadding?.addChangeListener { it,_ ->
                    processChanges(it)
                }
            }
        processChanges(sourcePadding)
    }

    /**
     * destroy runs first, so a repeat call never stacks listeners or leaves an earlier Realm open.
     * The steps then run in this order, so apprise receives types 0, 1, 2, 3 and 4 in turn, each
     * as a full insertion.
     */
    fun prepare() {
        destroy()

        realm = RealmManager.shared(getCurrentDomainId()).open()

        prepareFavorites()
        prepareInvites()
        prepareGroups()

        prepareContacts()
        preparePendding()

    }

    override fun onCleared() {
        destroy()
        super.onCleared()
    }

}
