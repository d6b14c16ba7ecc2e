/*
 * Watches the default Realm for the selected, active, non-deleted ServerDomain and reports changes
 * to a SelectionListener. The first match is kept as a detached copy, and each change of the live
 * query compares the new first match with it by id. A different id reports the old and new ids.
 * The same id reports changedSelect(true) only when the active flag turned true. release clears
 * the listener, removes the query's change listeners and closes the Realm.
 */
package com.tellanix.uim.selection

import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.ServerDomain
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.lang.ref.WeakReference

class DomainSelectionTracker(private var listener: SelectionListener? = null) {
    private val realm: Realm? = RealmManager.getRealm("default").realmInstance
    private var selectedDomains: RealmResults<ServerDomain>? = null
    private var selectedDomain: ServerDomain? = null
    private val weakSelf: WeakReference<DomainSelectionTracker> = WeakReference(this)

    init {
        loadSelection()
    }

    private fun loadSelection() {
        if (realm == null) return
        selectedDomains = realm.where(ServerDomain::class.java).equalTo("delete", false)
                .equalTo("selected", true)
                .equalTo("active", true)
                .findAll()
        // copyFromRealm detaches the copy, so it keeps its old values for comparison after the
        // live results change.
        selectedDomain = selectedDomains?.firstOrNull()?.let { realm.copyFromRealm(it) }
        // selectedDomain was just set from the same results, so this first call sees an equal id
        // and reports nothing.
        updateSelection(selectedDomains)

        selectedDomains?.addChangeListener(RealmChangeListener { domains ->
            weakSelf.get()?.let {
                updateSelection(domains)
            }
        })
    }

    private fun updateSelection(domains: RealmResults<ServerDomain>?) {
        if (domains == null) return
        val nullableSelectedDomain = domains.firstOrNull()?.let { realm?.copyFromRealm(it) }
        // Ids also count as equal when both are null, as when nothing is selected before or after;
        // then nothing is reported.
        if (selectedDomain?.id == nullableSelectedDomain?.id) {
            if (selectedDomain?.isActive != nullableSelectedDomain?.isActive) {
                if (nullableSelectedDomain?.isActive == true) {
                    listener?.let {
                        it.changedSelect(true)
                    }
                }
            }
            return
        }

        val oldSelectedDomainId = selectedDomain?.id
        listener?.let {
            it.changedSelect(oldSelectedDomainId, nullableSelectedDomain?.id)
        }

        // The stored copy is replaced only after the listener has received the old id.
        selectedDomain = nullableSelectedDomain
    }

    fun release() {
        listener = null
        selectedDomains?.removeAllChangeListeners()
        realm?.close()
    }
}
