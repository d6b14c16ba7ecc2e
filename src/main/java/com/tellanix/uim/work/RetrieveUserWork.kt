/*
 * Adds or updates one user in a realm's store with the friend status taken from the input data. A
 * user already stored is updated locally. Otherwise the user is fetched from the server, saved,
 * and then given the status. doWork blocks on a latch until the asynchronous fetch, save and
 * update report back, then returns the result they wrote. A failed lookup or update ends in
 * failure, never in a retry.
 */
package com.tellanix.uim.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.manager.realm.FriendStatus
import com.tellanix.uim.manager.realm.RealmManager
import java.util.concurrent.CountDownLatch

class RetrieveUserWork(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object {
        private var tag = "ReceiveInviteRoomWork"

        fun getTag(): String {
            return tag
        }
    }

    override fun doWork(): Result {
        val realmIdentifier = inputData.getString("key_realm_identifier") ?: return Result.failure()
        val userId = inputData.getInt("who", 0)
        // A missing retrieve_type defaults to the Member code; a code fromCode does not recognise
        // maps to UnKnown and is rejected below.
        val retrieveType = FriendStatus.fromCode(inputData.getInt("retrieve_type", FriendStatus.Member.toCode()))
            ?: FriendStatus.UnKnown

        // A missing who key reads as 0 and fails here.
        if (userId == 0 || retrieveType == FriendStatus.UnKnown) {
            return Result.failure()
        }
        val contains = RealmManager.getRepository(realmIdentifier).containsUser(userId)
        // A stored user loses its removed mark and takes the new status, with no network lookup.
        if (contains) {
            RealmManager.getRepository(realmIdentifier).removeUsers(arrayOf(userId), false)
            RealmManager.getRepository(realmIdentifier).updateUsers(arrayOf(userId), retrieveType)
            return Result.success()
        }

        // Counted down once on each path below: an empty result, a failed fetch, or the finished
        // status update.
        val latch = CountDownLatch(1)
        var result = Result.success()

        val task = FriendPushNotifier.getInstance(realmIdentifier).fetchUsers(userId.toString())
        task.addOnSuccessListener { list ->
            val apiUser = list.firstOrNull()
            // An empty list means the server returned no such user, which fails without a retry.
            if (apiUser == null) {
                result = Result.failure()
                latch.countDown()
            } else {
                // The fetched user (login and full name) is stored first, then given its status.
                RealmManager.getRepository(realmIdentifier).saveApiUsers(list).addOnCompleteListener {
                    RealmManager.getRepository(realmIdentifier).updateUsers(
                        arrayOf(userId),
                        retrieveType
                    ) { success ->
                        result = if (success) {
                            Result.success()
                        } else {
                            Result.failure()
                        }
                        latch.countDown()
                    }
                }
            }
        }
        // A failed fetch also ends in failure rather than a retry.
        task.addOnFailureListener {
            result = Result.failure()
            latch.countDown()
        }

        // Blocks this worker thread until one of the callbacks counts down, so the result read
        // next is the one it set.
        latch.await()
        return result
    }

}
