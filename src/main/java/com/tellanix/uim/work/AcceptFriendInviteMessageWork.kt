package com.tellanix.uim.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tellanix.uim.R
import com.tellanix.uim.quickblox.QuickbloxManagerBase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch

class AcceptFriendInviteMessageWork(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    companion object {
        private var tag = "AcceptFriendInviteMessageWork"

        fun getTag(): String {
            return tag
        }
    }

    override fun doWork(): Result {

        // After more than five attempts the work fails for good instead of asking for another
        // retry.
        if (runAttemptCount > 5) {
            return Result.failure()
        }

        // Missing or non-positive input fails at once, since retrying cannot change it.
        val realmIdentifier = inputData.getString("key_realm_identifier") ?: return Result.failure()
        val senderId = inputData.getInt("key_receiver_id", 0)
        if (senderId <= 0 ) {
            return Result.failure()
        }

        var result = Result.success()

        // Released once the message task has finished, successful or not
        val latch = CountDownLatch(1)

        // The chain starts on the main thread while this worker thread waits on the latch below.
        MainScope().launch {
            QuickbloxManagerBase.getOrCreate(realmIdentifier).fetchDialogName(listOf(senderId), null)
                .continueWith<Void> { task ->
                    val listIdUser = task.result ?: throw Exception()
                    if (task.isSuccessful) {
                        val body = context.resources.getString(R.string.message_accept_invite_text)
                        QuickbloxManagerBase.getOrCreate(realmIdentifier).createGroupDialog(listIdUser, body, false, ArrayList())
                        return@continueWith null
                    }
                    throw task.exception ?: Exception()
                }.addOnFailureListener {
                    // Any failure in the chain, including a missing result, makes WorkManager
                    // retry the work.
                    result = Result.retry()
                }.addOnCompleteListener {
                    latch.countDown()
                }
        }

        // doWork runs off the main thread, so this wait does not stall the launched block.
        latch.await()
        return result
    }

}
