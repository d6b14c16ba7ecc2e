/*
 * Handles a room invitation. It shows a notification naming the inviting user unless that room is
 * the one currently open, then refreshes the stored room list. The inviter's name comes from the
 * local store, or from a server lookup when the stored user or name is missing. That lookup can
 * finish after doWork has returned. The notification carries the room id and the user id in a
 * Bundle.
 */
package com.tellanix.uim.work

import android.content.Context
import android.os.Bundle
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tellanix.uim.R
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.quickblox.QuickbloxManagerBase
import com.tellanix.uim.utils.NotificationUtils

class ReceiveInviteRoomWork(private val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object {
        private var tag = "ReceiveInviteRoomWork"

        fun getTag(): String {
            return tag
        }
    }

    override fun doWork(): Result {
        val realmIdentifier = inputData.getString("key_realm_identifier") ?: return Result.failure()
        val userId = inputData.getInt("who", 0)
        // A missing room id becomes an empty string, which is then compared and looked up like any
        // other id.
        val roomId = inputData.getString("roomID") ?: ""

        val user = RealmManager.getUserById(userId)

        // No notification is shown for the room the user is currently in.
        if (QuickbloxManagerBase.getOrCreate(realmIdentifier).getCurrentRoomId() != roomId) {
            if (user == null || user.name == null) {
                val task = FriendPushNotifier.getInstance(realmIdentifier).fetchUsers(userId.toString())
                task.addOnSuccessListener { list ->
                    val apiUser = list.firstOrNull()
                    if (apiUser != null) {
                        // A remote id that is not a number gives null, and showInviteNotification
                        // then shows nothing.
                        val id = apiUser.remoteID.toIntOrNull()
                        val name = apiUser.fullName
                        showInviteNotification(id, name, roomId)
                    }
                }
            } else {
                val id = user.id.toInt()
                val name = user.name
                showInviteNotification(id, name, roomId)
            }
        }

        // A room that is already stored is listed again. Otherwise dialogs are fetched again on the
        // periodic schedule.
        if (RealmManager.getRepository(realmIdentifier).hasDialog(roomId)) {
            RealmManager.getRepository(realmIdentifier).removeDialogs(arrayOf(roomId), false)
        } else {
            WorkScheduler.enqueuePeriodicRetrieveDialog()
        }

        // Success is returned without waiting for the server lookup or the notification it may
        // trigger.
        return Result.success()
    }

    /**
     * A null id ends without a notification; otherwise the message is the name, a space and the
     * localized invite text.
     */
    private fun showInviteNotification(id: Int?, name: String, roomId: String) {
        if (id == null) {
            return
        }
        val bundle = Bundle()
        bundle.putString("roomID", roomId);
        bundle.putString("who", id.toString());
        val message = name + " " + context.resources.getString(R.string.text_who_invite)
        NotificationUtils.showRoomInviteNotification(bundle, message, roomId)
    }
}
