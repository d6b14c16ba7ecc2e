package com.tellanix.uim.api

import com.google.android.gms.tasks.Task
import com.tellanix.uim.manager.realm.RealmManager
import org.json.JSONObject

/**
 * Pushes through the company server's notify, sent by the manager of the sender's own domain.
 */
object PushDispatcher {
    @JvmStatic
    fun sendPush(senderId: String, to: List<Int>, text: String?, notification: JSONObject?, type: String, data: JSONObject?): Task<JSONObject> {
        val domainId = senderId.toIntOrNull()?.let { RealmManager.getDomainId(it) }
        return FriendPushNotifier.getInstance(domainId).client.sendNotification(senderId, to, text, notification, type, data)
    }
}
