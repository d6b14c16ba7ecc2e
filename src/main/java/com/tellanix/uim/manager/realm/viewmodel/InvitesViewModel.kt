/*
 * Reports how many users carry the Invite type code in the current domain's Realm. The Realm is
 * opened and the query started as soon as the view model is built. Each change passes the new
 * count to onChangedInvites, and onCleared removes the listener and closes the Realm.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.lifecycle.ViewModel
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.FriendStatus
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.User
import io.realm.Realm
import io.realm.RealmResults

class InvitesViewModel(private val onChangedInvites: (Int) -> Unit = {}) : ViewModel() {
    private var realm: Realm? = null
    //for change callback
    private var invitesSource: RealmResults<User>? = null

    init {
        prepare()
    }

    private fun destroy() {
        invitesSource?.removeAllChangeListeners()
        invitesSource = null

        realm?.close()
    }

    private fun prepare() {
        destroy()

        realm = RealmManager.shared(getCurrentDomainId()).open()

        realm?.where(User::class.java)?.apply {
            equalTo("type",FriendStatus.Invite.toCode())
        }?.findAllAsync().apply {
            invitesSource = this
            invitesSource?.addChangeListener { it,_ ->
                onChangedInvites(it.size)
            }
        }

    }

    override fun onCleared() {
        destroy()
        super.onCleared()
    }

}
