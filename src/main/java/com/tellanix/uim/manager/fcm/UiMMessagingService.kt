/*
 * Receives Firebase Cloud Messaging pushes and turns them into local work. A data payload's
 * "custom" JSON is parsed into a PushCommand and dispatched: it can start a VoIP call, or it can
 * queue WorkScheduler jobs for rooms, friends and messages. A notification payload becomes a local
 * notification, with its text taken from a string resource. Four of the five handled commands
 * resolve the receiver id to a domain through RealmManager, and every handled command quietly
 * stops when a required field is missing or zero. A new FCM token is registered with the
 * FriendPushNotifier of each enabled domain.
 */
package com.tellanix.uim.manager.fcm

import com.tellanix.uim.App
import com.tellanix.uim.manager.fcm.FcmCommands.PushCommand
import com.tellanix.uim.manager.realm.FriendStatus
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.errors.ApiError
import com.tellanix.uim.errors.ErrorLogger
import com.tellanix.uim.utils.NotificationUtils
import com.tellanix.uim.work.WorkScheduler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONException
import org.json.JSONObject

class UiMMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The data part is handled first, then the notification part; each handler returns early
        // when its part is absent.
        handleData(remoteMessage.data)
        handleNotification(remoteMessage.notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // An empty token is not registered with any domain.
        if(token.isEmpty()){
            return
        }

        RealmManager.getEnabledDomains().forEach { domain ->
            FriendPushNotifier.getInstance(domain.id).registerPushToken(domain.account ?: App.uuid, token)
        }

    }

    private fun handleNotification(notification: RemoteMessage.Notification?) {
        if(notification == null) return
        // The body localization key is used as a string resource name and its args as format
        // arguments; if either is missing, nothing is shown.
        val title = notification.bodyLocalizationKey ?: return
        val body = notification.bodyLocalizationArgs ?: return
        // Diagnostic texts, not used further
        val titleLog = "processMessage title $title"
        val bodyLog = "processMessage body $body"
        // This is "" when no resource matches the key, and the notification is still posted.
        val realTitle = getLocalizedBody(title, body)
        val realTitleLog = "processMessage body $realTitle"
        val notificationHelper = NotificationUtils.NotificationHelper(baseContext)
        val nb = notificationHelper.buildNotification(null, realTitle)
        // Every notification from this method is posted with the same id, 700.
        notificationHelper.notify(700, nb)
    }

    private fun handleData(data: Map<String, String>) {
        val json = data["custom"]
        // Diagnostic text, not used further
        val jsonLog = "processData $json"
        // Messages without a non-empty "custom" string are ignored.
        if(json.isNullOrEmpty()) return
        // Malformed JSON, or a missing key read with getString, throws JSONException; the empty
        // catch below then ends handling with nothing done.
        try {
            val payload = JSONObject(json)
            // A missing "cmd" becomes "", which parse turns into Unknown, and the else branch
            // ignores it.
            val command = PushCommand.parse(payload.optString("cmd", ""))
            when(command){
                PushCommand.VoIP -> {
                    ErrorLogger.getInstance().logError(
                        ApiError.Receive_VOIP,
                        "Receive voip notification",
                        command.toString()
                    )
                    // With no session id, a plain connect starts only while the app is not active.
                    // With one, the caller, receiver and session values must all be present.
                    if (payload.opt("key_rtc_session_id") == null) {
                        if (App.isAppActive) return
                        VoIPCallInService.startConnect(baseContext)
                    } else {
                        // getString throws when "key_caller_id" is absent, so the catch skips the
                        // call.
                        val callerId = payload.getString("key_caller_id")
                        val receiverId = payload.optInt("key_receiver_id")
                        val rtcSessionId = payload.getString("key_rtc_session_id")
                        // optInt returns 0 for a missing receiver id, so 0 is treated as absent.
                        if (callerId.isNullOrEmpty() || receiverId == 0 || rtcSessionId.isNullOrEmpty()) {
                            return
                        }
                        VoIPCallInService.startDomainConnect(
                            baseContext, callerId, receiverId, rtcSessionId
                        )
                    }
                }
               PushCommand.InviteRoom -> {
                   val receiverId = payload.optInt("key_receiver_id")
                   // A receiver id with no known domain gives null and stops handling here.
                   val domainId = RealmManager.getDomainId(receiverId) ?: return
                   val roomId = payload.optString("roomID")
                   // who is not checked, so a missing value is passed on as 0.
                   val who = payload.optInt("who")
                   if(roomId.isNullOrEmpty()) return
                   WorkScheduler.enqueueReceiveInviteRoom(domainId, who, roomId)
               }
               PushCommand.InviteFriend,
               PushCommand.InviteFriendAccept -> {
                   handleInviteFriend(command, payload)
               }
               PushCommand.Chat -> {
                   val receiverId = payload.optInt("key_receiver_id")
                   // optInt gives 0 for a missing or non-numeric id, which is treated as no
                   // receiver.
                   if(receiverId == 0) return
                   val domainId = RealmManager.getDomainId(receiverId)
                   val dialogId = payload.optString("roomID")
                   val messageId = payload.optString("messageId")
                   if (domainId.isNullOrEmpty() || dialogId.isNullOrEmpty()) {
                       return
                   }
                   // Dialog not stored locally yet: schedule a message sync instead
                   if(!RealmManager.getRealm(domainId).hasDialog(dialogId)) {
                       WorkScheduler.enqueueRetrieveDialog()
                       return
                   }
                   // If the pushed message is already stored, no fetch is queued; with no
                   // messageId, the fetch is always queued.
                   if(!messageId.isNullOrEmpty() && RealmManager.getRealm(domainId).hasMessages(arrayOf(messageId))) return
                   WorkScheduler.enqueueRetrieveMessage(domainId, dialogId, 0, App.isAppActive)
               }
               PushCommand.RetrieveDialogs -> {
                   val receiverId = payload.optInt("key_receiver_id")
                   if(receiverId == 0) return
                   // Looks up the domain through the domain store rather than through
                   // RealmManager.getDomainId as the other branches do.
                   val domainId = RealmManager.getDomainStore().findDomainId(receiverId)
                   val dialogId = payload.optString("roomID")
                   // Passes 4 as the message limit when "limit_messages" is absent.
                   val limit = payload.optInt("limit_messages", 4)
                   if (domainId.isNullOrEmpty() || dialogId.isNullOrEmpty()) {
                       return
                   }
                   WorkScheduler.enqueueRetrieveMessage(domainId, dialogId, 0, limit, App.isAppActive)
               }
               else -> {}
            }
        } catch (e: JSONException) {
        }
    }

    /**
     * Looks up a string resource named by title in this package. An id of 0 means no such resource
     * and yields "". Otherwise the args fill the format, so a resource "%1$s new" with args ["5"]
     * gives "5 new".
     */
    private fun getLocalizedBody(
        title: String, body: Array<String>?
    ): String {
        val resources = baseContext.resources
        val id = resources.getIdentifier(title, "string", baseContext.packageName)
        val strBuilder: String = if (id != 0) {
            if(body != null){
                baseContext.getString(id, *body)
            }else{
                baseContext.getString(id)
            }
        } else {
            ""
        }
        return strBuilder
    }

    /**
     * Only InviteFriend and InviteFriendAccept map to a status, Invite or Contact, and queue a
     * user fetch. An unknown receiver or a zero senderID stops earlier.
     */
    private fun handleInviteFriend(command: PushCommand, payload: JSONObject){
        val receiverId = payload.optInt("key_receiver_id")
        val domainId = RealmManager.getDomainId(receiverId) ?: return
        val friendId = payload.optInt("senderID")
        if(friendId == 0) return
        val friendStatus = when(command){
            PushCommand.InviteFriend -> FriendStatus.Invite
            PushCommand.InviteFriendAccept -> FriendStatus.Contact
            else -> { null }
        }
        friendStatus?.let {
            WorkScheduler.enqueueRetrieveUser(domainId, friendId, friendStatus)
        }
    }

}
