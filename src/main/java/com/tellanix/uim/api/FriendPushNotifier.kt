/*
 * Builds and sends friend-invitation push notifications for one server domain. The companion
 * caches one instance per domain id and creates it on first request through getOrCreate;
 * getInstance first resolves the domain through RealmManager, using the id "default" when none is
 * given. Each notify method builds a localized notification payload whose only argument is the
 * display name. It also builds a data object carrying a push command and the sender id, and hands
 * both to PushDispatcher.sendPush as a normal push.
 */
package com.tellanix.uim.api

import com.tellanix.uim.manager.api.models.PushType
import com.tellanix.uim.manager.fcm.FcmCommands
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.ServerDomain
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

class FriendPushNotifier(serverDomain: ServerDomain?): ApiManager(serverDomain) {

    companion object {
        @Volatile private var instances = WeakHashMap<String, FriendPushNotifier>()
        @JvmStatic @JvmOverloads @Synchronized fun getInstance(serverDomainId:String? = null) : FriendPushNotifier {
            return getOrCreate(RealmManager.getInstance().getServerDomain(serverDomainId ?: "default"))
        }
        @JvmStatic fun getDefaultInstance() = getInstance()
        @JvmStatic fun instanceFor() = getInstance()
        /**
         * Keys the cache by the domain's id, or "default" when the domain is null, so repeated
         * calls for one domain return the same instance; being synchronized, two threads cannot
         * both create an instance for the same key.
         */
        @Synchronized fun getOrCreate(serverDomain: ServerDomain?): FriendPushNotifier {
            val domainId = serverDomain?.id ?: "default"
            var instance = instances[domainId]
            if (instance == null) {
                instance = FriendPushNotifier(serverDomain)
                instances[domainId] = instance
            }
            return instance
        }
        /**
         * Drops the cached instance for that key, so the next request for the domain builds a new
         * one.
         */
        @Synchronized fun evict(key: String) {
            instances.remove(key)
        }
    }

    fun notifyInviteSent(senderId: String, to: List<Int>, displayName: String){
        val notification = JSONObject()
        val notificationArgs = JSONArray();
        notificationArgs.put(displayName)
        notification.put("loc-key", "invitation_as_friend")
        notification.put("loc-args", notificationArgs)
        // The same key and argument array are written under both the hyphenated and the
        // underscored field names.
        notification.put("body_loc_key", "invitation_as_friend")
        notification.put("body_loc_args", notificationArgs)


        val data = JSONObject()
        // The receiving side reads cmd to tell the push kinds apart, and senderID to know who sent
        // it.
        data.put("cmd", FcmCommands.PushCommand.InviteFriend.toString())
        data.put("senderID", senderId)

        PushDispatcher.sendPush(senderId, to, null, notification, PushType.Normal.toString(), data)
    }

    /**
     * Same payload shape as notifyInviteSent; only the localization key and the command differ.
     */
    fun notifyInviteAccepted(senderId: String, to: List<Int>, displayName: String){
        val notification = JSONObject()
        val notificationArgs = JSONArray()
        notificationArgs.put(displayName)
        notification.put("loc-key", "agree_to_be_friends")
        notification.put("loc-args", notificationArgs)
        notification.put("body_loc_key", "agree_to_be_friends")
        notification.put("body_loc_args", notificationArgs)

        val data = JSONObject()
        data.put("cmd", FcmCommands.PushCommand.InviteFriendAccept.toString())
        data.put("senderID", senderId)

        PushDispatcher.sendPush(senderId, to, null, notification, PushType.Normal.toString(), data)
    }
}
