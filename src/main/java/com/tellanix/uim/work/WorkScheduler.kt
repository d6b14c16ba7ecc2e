/*
 * Builds background jobs and hands them to WorkManager: dialog, message and user refreshes,
 * connecting, accepting friend invites, room invites and the wrong-password count. Each method
 * packs its arguments into Data under the keys its worker reads. All but the wrong-password method
 * require a connected network and enqueue under a unique name with REPLACE, so a newer request
 * supersedes a pending or running one of that name. Methods taking a realmId return without
 * queuing anything when it is null or empty. The chosen names therefore decide which requests
 * displace each other.
 */
package com.tellanix.uim.work

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.tellanix.uim.manager.realm.FriendStatus

import java.util.Locale
import java.util.concurrent.TimeUnit

class WorkScheduler {
    companion object {
        /**
         * 週期性地讀取 Dialog 最新資料.
         */
        @JvmStatic
        fun enqueuePeriodicRetrieveDialog() {
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The interval is 15 × 60 × 1000 = 900000 ms and the flex is 300000 ms, so each run
            // may fall in the last five minutes of each 15-minute period.
            val workRequest = PeriodicWorkRequest.Builder(
                RetrieveDialogWork::class.java,
                15 * 60 * 1000L,
                TimeUnit.MILLISECONDS,
                5 * 60 * 1000L,
                TimeUnit.MILLISECONDS
            )
                .addTag(RetrieveDialogWork.TAG)
                .setConstraints(networkConstraints)
                .build()

            // REPLACE on periodic work cancels the existing schedule and starts this one, so
            // calling again restarts the period instead of adding a second schedule.
            WorkManager.getInstance().enqueueUniquePeriodicWork(RetrieveDialogWork.TAG, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 讀取 Dialog 最新資料.
         */
        fun enqueueRetrieveDialog() {
            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // It carries the same tag as the periodic request, so a lookup or cancel by
            // RetrieveDialogWork.TAG covers both.
            val workRequest = OneTimeWorkRequest.Builder(RetrieveDialogWork::class.java)
                .addTag(RetrieveDialogWork.TAG)
                .setConstraints(networkConstraints)
                .build()

            // REPLACE drops a pending or running one-time retrieve, so a burst of calls ends in
            // one run of the latest request. Its own name: under the periodic request's, REPLACE cancelled that one
            WorkManager.getInstance().enqueueUniqueWork(RetrieveDialogWork.TAG + "_once", ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 讀取 Message 最新資料.
         */
        @JvmStatic
        fun enqueueRetrieveMessage(realmId: String?, dialogId: String, updateAt: Long, enableNotification: Boolean) {
            if (realmId.isNullOrEmpty()) {
                return
            }
            // Passes a limit of 0, which reaches the worker as limit_messages.
            return enqueueRetrieveMessage(realmId, dialogId, updateAt, 0, enableNotification)
        }



        /**
         * 讀取 Message 最新資料.
         */
        fun enqueueRetrieveMessage(realmId: String?, dialogId: String, updateAt: Long,limit:Int, enableNotification: Boolean) {
            if (realmId.isNullOrEmpty()) {
                return
            }

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // These literal keys must match the ones RetrieveMessageWork reads; renaming either
            // side breaks the hand-off.
            val inputData = Data.Builder()
                .putString("key_realm_identifier", realmId)
                .putString("roomID", dialogId)
                .putLong("update_at", updateAt)
                .putInt("limit_messages", limit)
                .putBoolean("key_enable_notification", enableNotification)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(RetrieveMessageWork::class.java)
                .addTag(RetrieveMessageWork.TAG)
                .setInputData(inputData)
                .setConstraints(networkConstraints)
                .build()

            // The realm and dialog ids are joined with no separator, for example "r1" and "d2"
            // give "r1d2". A newer request for the same dialog therefore replaces one still
            // pending or running.
            val realmWorkName = realmId + dialogId
            WorkManager.getInstance().enqueueUniqueWork(realmWorkName, ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 連線並讀取 Dialog.
         */
        fun enqueueFetchDialog(realmId: String?, fetchDialog: Boolean) {
            if (realmId.isNullOrEmpty()) {
                return
            }

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("key_realm_identifier", realmId)
                .putBoolean("key_fetch_dialog", fetchDialog)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(ConnectWork::class.java)
                .addTag(ConnectWork.getTag())
                .setInputData(inputData)
                .setConstraints(networkConstraints)
                .build()

            // The name is the tag alone, so at most one connect job exists across all realms; a
            // call for another realm replaces a pending one for the first.
            WorkManager.getInstance().enqueueUniqueWork(ConnectWork.getTag(), ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 接受某 Friend 的邀請, 並加入 Friend.
         */
        @JvmStatic
        fun enqueueAcceptFriendInvite(realmId: String?, receiverId: Int) {
            // A receiverId of 0 counts as no receiver, and nothing is queued.
            if (realmId.isNullOrEmpty() || receiverId == 0) {
                return
            }

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("key_realm_identifier", realmId)
                .putInt("key_receiver_id", receiverId)
                .build()

            // The name is the tag plus the receiver, for example receiver 42 gives "<tag>_42".
            // Repeated accepts for one friend replace each other, while different friends run side
            // by side. The realmId is not part of the name.
            val workName = String.format(
                Locale.getDefault(),
                "%s_%d",
                AcceptFriendInviteMessageWork.getTag(), receiverId
            )

            // This is the only request here with backoff criteria. They apply when the worker
            // returns a retry result, and the delays grow linearly from the base.
            val workRequest = OneTimeWorkRequest.Builder(AcceptFriendInviteMessageWork::class.java)
                .addTag(workName)
                .setConstraints(networkConstraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1,
                    TimeUnit.SECONDS
                )
                .setInputData(inputData)
                .build()

            WorkManager.getInstance().enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 監聽被其他 Friend 加入我的 Dialog.
         */
        fun enqueueReceiveInviteRoom(realmId: String?, who: Int, roomId: String) {
            if (realmId.isNullOrEmpty()) {
                return
            }

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("key_realm_identifier", realmId)
                .putInt("who", who)
                .putString("roomID", roomId)
                .build()

            // The name combines the tag, realmId and who, for example "<tag>_r1_7". roomId is left
            // out, so a second invite from the same friend in the same realm replaces the first,
            // even for another room.
            val workName = String.format(
                Locale.getDefault(),
                "%s_%s_%d",
                ReceiveInviteRoomWork.getTag(), realmId, who
            )

            val workRequest = OneTimeWorkRequest.Builder(ReceiveInviteRoomWork::class.java)
                .addTag(workName)
                .setConstraints(networkConstraints)
                .setInputData(inputData)
                .build()

            WorkManager.getInstance().enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 讀取 Friend 最新資料.
         */
        fun enqueueRetrieveUser(realmId: String?, who: Int, type: FriendStatus) {
            if (realmId.isNullOrEmpty()) {
                return
            }

            val networkConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("key_realm_identifier", realmId)
                .putInt("who", who)
                .putInt("retrieve_type", type.toCode())
                .build()

            // This follows the same pattern as the room invite, one job per realm and friend, so
            // repeated refreshes of one friend collapse into the latest request.
            val workName = String.format(
                Locale.getDefault(),
                "%s_%s_%d",
                RetrieveUserWork.getTag(), realmId, who
            )

            val workRequest = OneTimeWorkRequest.Builder(RetrieveUserWork::class.java)
                .addTag(workName)
                .setConstraints(networkConstraints)
                .setInputData(inputData)
                .build()

            WorkManager.getInstance().enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest)
        }

        /**
         * 設定密碼錯誤累計.
         */
        @JvmStatic
        fun enqueueSetWrongPassword(wrongCount: Int) {
            // There is no network constraint and no unique name, so every call queues a separate
            // job with its own count, and none replaces another.
            val inputData = Data.Builder()
                .putInt("key_wrong_count", wrongCount)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(SetWrongPassword::class.java)
                .addTag(SetWrongPassword.getTag())
                .setInputData(inputData)
                .build()

            WorkManager.getInstance().enqueue(workRequest)
        }
    }
}
