/*
 * Pushes a wrong-password count to every stored server domain in one background job. doWork reads
 * the count from its input data and starts one asynchronous setWrongCount call per domain from
 * RealmManager. If no domains are stored, it makes a single call with a null domain. It then
 * blocks until every call's completion listener has counted the shared latch down, and reports
 * success.
 */
package com.tellanix.uim.work

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.manager.realm.entities.ServerDomain
import com.tellanix.uim.manager.realm.RealmManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.concurrent.CountDownLatch

class SetWrongPassword(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    companion object {
        /**
         * 設定密碼錯誤累計tag
         */
        private var TAG = "SetWrongPassword"

        fun getTag() = TAG
    }

    // 等待所有請求完成
    private var latch: CountDownLatch? = null

    override fun doWork(): ListenableWorker.Result {
        val wrongCount = inputData.getInt("key_wrong_count", 0)
        val serverDomains = RealmManager.getServerDomains()
        // With three stored domains the count is 3; with none it is 1, for the single null-domain
        // call.
        latch = CountDownLatch(if (serverDomains.isEmpty()) 1 else serverDomains.size)
        if (serverDomains.isEmpty()) {
            resetWrongCount(null, wrongCount)
        } else {
            for (serverDomain in serverDomains) {
                resetWrongCount(serverDomain, wrongCount)
            }
        }
        // Keeps doWork from returning, and so the job from finishing, before every asynchronous
        // request has completed.
        latch?.await()
        return ListenableWorker.Result.success()
    }

    private fun resetWrongCount(domain: ServerDomain?, count: Int) {
        FriendPushNotifier.getOrCreate(domain)
            .setWrongCount(count)
            .addOnCompleteListener(object : OnCompleteListener<Boolean> {
                // onComplete fires whether the task succeeded or failed, so either outcome
                // releases one count.
                override fun onComplete(task: Task<Boolean>) {
                    latch?.countDown()
                }
            })
    }
}
