/*
 * Posts Android notifications for general pushes, incoming chat messages and room invites, all
 * built through one shared NotificationHelper. The helper creates the "default" channel on Android
 * O and later, then supplies a base builder with title, icon, colour and auto-cancel. The
 * companion methods write the latest builder, intent and pending intent into shared lateinit
 * fields, so each call overwrites what the previous one left there. Each show method returns early
 * when the push-notification-sound setting is false. Otherwise it puts a "roomID" in the extras,
 * wraps them in a PendingIntent and posts under a fixed or given id. Message notifications first
 * drop old, duplicate, already-read, self-sent or currently-viewed messages.
 */
package com.tellanix.uim.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.tellanix.uim.App
import com.tellanix.uim.R
import com.tellanix.uim.activity.MainActivity
import com.tellanix.uim.manager.realm.FriendStatus
import com.tellanix.uim.manager.realm.MessageType
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.entities.Room
import com.tellanix.uim.manager.realm.entities.User
import com.tellanix.uim.quickblox.QuickbloxManagerBase
import com.quickblox.chat.model.QBChatMessage

class NotificationUtils {

   companion object {
       /**
        * These are set when the companion is first touched, so App.shared() must already be
        * initialised by then; creating the helper also registers the notification channel once per
        * process.
        */
       val appContext: Context = App.shared().applicationContext
       val appName: String = ResourceUtils.getString(R.string.app_name)
       val helper = NotificationHelper(appContext)
       /**
        * The three lateinit fields hold no value until a show method assigns them, and reading one
        * before that throws.
        */
       lateinit var builder: NotificationCompat.Builder
       lateinit var intent: Intent
       lateinit var pendingIntent: PendingIntent

       /**
        * With null extras the intent opens MainActivity bare. Non-system notifications are ongoing
        * and cannot be swiped away, though auto-cancel from the helper still clears them on tap.
        */
       fun showNotification(extras: Bundle?, notificationBody: String, isSystem: Boolean, id: Int) {
           if(App.shared().isPushNotificationSound()==false)return
           intent = Intent(appContext,MainActivity::class.java)
           extras?.let{
               intent.putExtras(extras)
           }

           // The notification id is the request code, so FLAG_UPDATE_CURRENT replaces only the
           // extras of an earlier notification with the same id.
           pendingIntent = PendingIntent.getActivity(appContext, id, intent,
                   PendingIntent.FLAG_UPDATE_CURRENT)
           builder = helper.buildNotification(appName, notificationBody)
           (builder as NotificationCompat.Builder).setOngoing(!isSystem)
           builder.setSound(FileUtils.getNotificationUri())
           builder.setContentIntent(pendingIntent)
           helper.notify(id, builder)
       }
        fun showMessageNotification(realmIdentifier: String, qbChatMSG: QBChatMessage, room: Room)
        {
            // The identifier selects which RealmManager and Quickblox manager instance the checks
            // below read from.
            var realm = realmIdentifier
            val roomsBuilder = Bundle()
            if(App.shared().isPushNotificationSound()==false)return
            if(!room.isAllowNotification())return
            // Messages sent before the room's stored time are skipped, and a room with no
            // date never notifies. The times are whole seconds: one in the same second as the room's
            // last message is new unless the room holds it already (fetched again after its push).
            if(room.getDate()==null || qbChatMSG.dateSent < room.getSecs())return
            // The key is the "uuid" property when the message has one, else the message id, so a
            // message already stored in the room does not notify a second time.
            val msgKey: Any? = if (qbChatMSG.propertyNames.contains("uuid")) qbChatMSG.getProperty("uuid") else qbChatMSG.id
            if (room.getMessages().any { it.getId() == msgKey }) return
            var readids = qbChatMSG.readIds
            var usr = RealmManager.shared(realm).localUser()
            // A message whose read list includes the local user was already read elsewhere and
            // gets no notification.
            if (readids.contains(usr.getId().toInt())) return
            val roomToken: String? = qbChatMSG.dialogId
            // No notification for the room the user is looking at while the app is in the
            // foreground.
            if (roomToken == QuickbloxManagerBase.getOrCreate(realm).getCurrentRoomId() && App.isAppActive) return
            val usrFrom: User = RealmManager.shared(realm).userById(qbChatMSG.senderId!!.toLong())
            // The sender's local type marks messages the local user sent.
            if (FriendStatus.fromCode(usrFrom.getType()) === FriendStatus.Me) return
            if (!TextUtils.isEmpty(roomToken)) roomsBuilder.putString("roomID", roomToken)
            var msgType: MessageType? = MessageType.Text
            // A missing "type" property leaves the message as Text; a present one must be a String
            // or the cast throws.
            if (qbChatMSG.propertyNames.contains("type")) {
                val mediaTypeRaw: Any? = qbChatMSG.getProperty("type")
                msgType = MessageType.fromString(mediaTypeRaw as String)
            }
            // Only a call message whose body is "Cancel" produces a missed-call notice, posted as
            // non-ongoing under id 800; every other call message returns silently.
            if (msgType === MessageType.Call) {
                if (qbChatMSG.body == "Cancel") {
                    val callMsgEx = ResourceUtils.getString(R.string.text_missed_call)
                    var msg: String = String.format(callMsgEx, usrFrom.getName())
                    showNotification(roomsBuilder, msg, true, 800)
                }
                return
            }
            // notification for chat message
            var username: String? = ResourceUtils.getString(R.string.text_unknowcaller)
            if (!TextUtils.isEmpty(usrFrom.getName())) username = usrFrom.getName()
            var msg1 = ""
            msg1 = if (!TextUtils.isEmpty(username))
            {
                val txtformat = ResourceUtils.getString(R.string.text_new_message_from)
                String.format(txtformat, username)
            } else ResourceUtils.getString(R.string.text_new_message)
            builder = helper.buildNotification("$appName", "$msg1")
            builder.setSound(FileUtils.getNotificationUri())
            // This overrides whatever defaults buildNotification set, forcing lights and
            // vibration.
            builder.setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)

            // In the foreground with another room open, the tap sends a broadcast with the custom
            // action and the roomID extras. In the background it opens MainActivity instead, using
            // request code 800.
            if (App.isAppActive)
                if(!TextUtils.equals(roomToken,QuickbloxManagerBase.getOrCreate(realm).getCurrentRoomId()))
                {
                    intent= Intent("ACTION_NOTIFICATIONcom.tellanix.uim")
                    intent.putExtras(roomsBuilder)
                    pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    builder.setContentIntent(pendingIntent)
                }
                else
                {
                }
            else
            {
                intent = Intent(appContext, MainActivity::class.java)
                intent.putExtras(roomsBuilder)
                pendingIntent = PendingIntent.getActivity(appContext, 800, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT)
                builder.setContentIntent(pendingIntent)
            }
            // Every chat message and missed call shares id 800, so a new one replaces the one
            // still showing.
            helper.notify(800,builder)
        }
        fun showRoomInviteNotification(bundle: Bundle,notificationBody: String, roomID: String) {
            if(App.shared().isPushNotificationSound()==false)return
            var notbuilder: Bundle = Bundle()
            notbuilder.putString("roomID", roomID)
            intent = Intent(appContext, MainActivity::class.java)
            // The invite's roomID is added after the caller's bundle, so it wins over any "roomID"
            // key already in that bundle.
            intent.putExtras(bundle)
            intent.putExtras(notbuilder)
            pendingIntent = PendingIntent.getActivity(appContext, 700, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            var title:String = ResourceUtils.getString(R.string.text_roominvite)
            builder = helper.buildNotification(title, notificationBody)
            builder.setSound(FileUtils.getNotificationUri())
            builder.setContentIntent(pendingIntent)
            // Invites share id 700, so only the latest invite stays visible.
            helper.notify(700,builder)
        }

        /**
         * Passing -1 clears all of this app's notifications; any other value cancels that single
         * id.
         */
        fun cancelNotification(id:Int)
        {
            helper.cancel(id)
        }
    }


    // Notification Helper Class
    class NotificationHelper(context: Context) : ContextWrapper(context) {
        /**
         * The manager is fetched lazily but is first used by the channel setup in init.
         */
        private val manager: NotificationManager by lazy {
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
          /**
           * On Android O and later, notifications posted to the "default" channel need it to
           * exist, so it is created here with high importance and private lock-screen visibility.
           */
          init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                        "default",
                        getString(R.string.noti_channel_important),
                        NotificationManager.IMPORTANCE_HIGH
                )
                channel.lightColor = Color.GREEN
                channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
                manager.createNotificationChannel(channel)
            }
        }

        /**
         * A null or empty title falls back to the app name. Defaults and the custom sound are
         * applied only when the sound setting is on, otherwise defaults are 0.
         */
        fun buildNotification(title: String?, body: String): NotificationCompat.Builder {
            val notification = NotificationCompat.Builder(applicationContext, "default")
            notification.setContentText(body)
            notification.setDefaults(if(App.shared().isPushNotificationSound()) Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE else 0)
            notification.setSmallIcon(R.drawable.ic_stat_ic_notification)
            notification.setAutoCancel(true)
            notification.setContentTitle(if(title.isNullOrEmpty()) appName else title)
            notification.color = resources.getColor(R.color.style)
            if(App.shared().isPushNotificationSound()) notification.setSound( FileUtils.getNotificationUri())
            return notification
        }

        /**
         * Posting with an id that is already showing replaces that notification rather than adding
         * another.
         */
        fun notify(id: Int, notificationBuilder: NotificationCompat.Builder) {
            manager.notify(id, notificationBuilder.build())
        }

        fun cancel(id: Int) {
            if (id == -1) manager.cancelAll() else manager.cancel(id)
        }
    }
}
