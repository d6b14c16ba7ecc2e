/*
 * Loads finished call records from the current domain's Realm, keeps a detached copy, and pushes
 * each change to the apprise sink together with the users matching the records' peer ids. A fetch
 * method first tears down the previous query. It then builds a new filtered and sorted query,
 * processes the initial results once, and attaches a change listener so every later update runs
 * through processResults again. Each pass hands the new struct to apprise before dispatching a
 * DiffUtil diff computed against the previous list.
 */
package com.tellanix.uim.manager.realm.viewmodel

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.DiffUtil
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.CallRecord
import com.tellanix.uim.manager.realm.entities.User
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

class CallRecordViewModel(
    private val apprise: ViewModelApprise<ViewModelAppriseStruct<CallRecord, User>>?) : ViewModel() {

    /**
     * Cleared by destroy, which both fetch methods call first, so it must be assigned after
     * fetchAll or fetchMissedIncoming to receive emptied.
     */
    var modelListener: ViewModelListener? = null
    private var sources: RealmResults<CallRecord>? = null
    /**
     * Detached copy of the last results; it becomes the old side of the next diff.
     */
    private var datas: MutableList<CallRecord> = mutableListOf()

    private fun destroy() {
        modelListener = null
        sources?.removeAllChangeListeners()
        // getRealm opens through RealmManager on each call, so this closes the instance returned
        // here rather than one held by the view model.
        getRealm()?.close()
    }

    private fun observe() {
        val sources = this.sources ?: return

        sources.addChangeListener(object : RealmChangeListener<RealmResults<CallRecord>> {
            override fun onChange(collection: RealmResults<CallRecord>?) {
                this@CallRecordViewModel.processResults(collection)
            }
        })
    }

    private fun processResults(collection: RealmResults<CallRecord>?) {
        val olds: MutableList<CallRecord> = datas.toMutableList()
        val news: List<CallRecord> = if(collection != null) getRealm()?.copyFromRealm(collection) ?: listOf() else listOf()

        // Fires only on a transition to empty: old [A, B] and new [] calls emptied, while old []
        // and new [] does not.
        if (modelListener != null && news.isEmpty() && olds.isNotEmpty()) {
            modelListener?.emptied()
        }

        datas = news.toMutableList()

        apprise?.let {
            val peerIds: Array<Long> = datas.map { it.peerId }.toTypedArray()
            // Loads the User rows whose id appears among the records' peer ids, so the sink
            // receives records and their peers together.
            val usersCollection: RealmResults<User>? = getRealm()?.where(User::class.java)?.apply {
                `in`("id", peerIds)
            }?.findAll()

            val users: List<User> = if(usersCollection != null) getRealm()?.copyFromRealm(usersCollection) ?: listOf() else listOf()
            it.newDatas(0, ViewModelAppriseStruct(datas, users))

            // The diff runs after newDatas, so the sink already holds the new struct when update
            // callbacks arrive.
            val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(CallRecordDiffCallback(olds, news), false)
            result.dispatchUpdatesTo(ViewModelUtils.updateCallback(0, it))
        }
    }

    private fun getRealm(): Realm? {
        return RealmManager.shared(getCurrentDomainId()).open()
    }

    fun delete(id: String) {
        // An empty id returns before any Realm is opened; otherwise every record with that id is
        // removed in an asynchronous transaction.
        if (id.isEmpty()) return

        val realm: Realm? = getRealm()
        realm?.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val r: RealmQuery<CallRecord> = realm.where(CallRecord::class.java)
                r.equalTo("id", id)
                r.findAll().deleteAllFromRealm()
            }
        })
    }

    fun fetchAll() {
        this.destroy()

        val realm: Realm? = getRealm()
        val query: RealmQuery<CallRecord>? = realm?.where(CallRecord::class.java)
        // Only records with endAt set are listed, newest startAt first.
        query?.isNotNull("endAt")
        query?.sort("startAt", Sort.DESCENDING)

        sources = query?.findAll()
        processResults(sources)
        observe()
    }

    fun fetchMissedIncoming() {
        this.destroy()

        val realm: Realm? = getRealm()
        val query: RealmQuery<CallRecord>? = realm?.where(CallRecord::class.java)
        query?.isNotNull("endAt")
        // Same pipeline as fetchAll, narrowed to records with outGoing false and miss true.
        query?.equalTo("outGoing", false)
        query?.equalTo("miss", true)
        query?.sort("startAt", Sort.DESCENDING)

        sources = query?.findAll()
        processResults(sources)
        observe()
    }

    override fun onCleared() {
        datas.clear()
        this.destroy()

        super.onCleared()
    }
}
