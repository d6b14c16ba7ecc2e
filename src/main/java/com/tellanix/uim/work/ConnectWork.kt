/*
 * Brings a realm's chat connection up in the background. It makes the realm's server domain the
 * selected one, reinitializes the client for that realm, logs in with the stored account and, if
 * asked, calls setOnline2(true). The three steps are callback lambdas, and each starts only from
 * the previous step's true callback. doWork returns success right after starting the chain without
 * waiting for it, and also when the realm identifier or its server is missing, so no outcome here
 * is retried.
 */
package com.tellanix.uim.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.quickblox.QuickbloxManagerBase

class ConnectWork(context: Context, workerParams: WorkerParameters): Worker(context,workerParams) {

    companion object {
        private var tag = "ConnectWork"

        fun getTag(): String {
            return tag
        }
    }

    override fun doWork(): Result {
        val realmIdentifier = inputData.getString("key_realm_identifier") ?: return Result.success()
        val server = RealmManager.getInstance().getServerDomain(realmIdentifier) ?: return Result.success()
        val online = inputData.getBoolean("key_fetch_dialog", false)

        // Reports false for an inactive server and true when it is already selected. Otherwise it
        // selects this domain and logs out, then reports true whatever the logout outcome.
        val activate = { cb: (check: Boolean) -> Unit ->
            if (!server.isActive) {
                cb(false)
            } else if (server.isSelected) {
                cb(true)
            } else {
                RealmManager.selectDomain(realmIdentifier, true)
                val task = QuickbloxManagerBase.logout()
                task.addOnCompleteListener {
                    cb(true)
                }
            }
        }

        // Logs out every session for this realm, then initializes its client; it reports true only
        // when the task returned by initialize succeeds.
        val connect = { cb: (check: Boolean) -> Unit ->
            val task = QuickbloxManagerBase.logoutAll(realmIdentifier).continueWithTask { QuickbloxManagerBase.getOrCreate(realmIdentifier).initialize() }
            task.addOnSuccessListener {
                cb(true)
            }
            task.addOnFailureListener {
                cb(false)
            }
        }

        // Skips login when the client is already connected; otherwise it needs a non-empty account
        // and password from the server record, and reports false without them.
        val login = { cb: (check: Boolean) -> Unit ->
            val isConnected = QuickbloxManagerBase.getOrCreate(realmIdentifier).isConnected()
            if (isConnected) {
                cb(true)
            } else {
                val accountName = server.account
                val password = server.password
                if (accountName != null && accountName.isNotEmpty() && password != null && password.isNotEmpty()) {
                    val task = QuickbloxManagerBase.getOrCreate(realmIdentifier).login(accountName, password)
                    task.addOnSuccessListener {
                        cb(true)
                    }
                    task.addOnFailureListener {
                        cb(false)
                    }
                } else {
                    cb(false)
                }
            }
        }

        // Each step runs only if the previous one succeeded
        val chain = { active: Boolean ->
            if (active) {
                connect { connected ->
                    if (connected) {
                        login { loggedIn ->
                            if (loggedIn) {
                                // online comes from key_fetch_dialog and defaults to false.
                                if (online) {
                                    QuickbloxManagerBase.getOrCreate(realmIdentifier).setOnline2(true)
                                }
                            }
                        }
                    }
                }
            }
        }

        activate(chain)

        // Returned before the asynchronous chain finishes, so WorkManager sees success even if
        // connecting or logging in fails later.
        return Result.success()
    }

}
