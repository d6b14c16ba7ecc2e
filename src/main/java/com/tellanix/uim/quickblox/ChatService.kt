/*
 * Declares the chat side of the client: connection and login, contacts and blocking, rooms
 * (dialogs) and message sending. QuickbloxManagerBase implements it together with CallService.
 * Most operations are asynchronous and return a Google Play Services Task that callers chain with
 * listeners, while the query methods return current values directly. Blocked-user ids come back as
 * LiveData, and block changes report through Boolean callbacks rather than Tasks. The
 * QBChatMessage send methods return nothing, so their outcome is not visible through a return
 * value.
 */
package com.tellanix.uim.quickblox

import androidx.lifecycle.LiveData
import com.tellanix.uim.manager.api.models.ChatMenu
import com.tellanix.uim.manager.api.models.WebViewApp
import com.tellanix.uim.chat.callback.ConnectionStateListener
import com.tellanix.uim.call.model.AsyncResult
import com.tellanix.uim.call.model.AttachmentType
import com.tellanix.uim.call.model.ConnectionState
import com.tellanix.uim.call.model.SyncState
import com.tellanix.uim.manager.realm.entities.Message
import com.tellanix.uim.manager.realm.entities.Room
import com.tellanix.uim.manager.realm.entities.User
import com.google.android.gms.tasks.Task
import com.quickblox.chat.model.QBChatMessage
import java.io.File
import java.net.URL

interface ChatService {
    // Connection management
    fun initialize(): Task<Void>
    fun login(account: String, password: String): Task<Void>
    /**
     * QuickbloxManagerBase.logout waits for this Task before completing its own, while logoutAll
     * and disconnectAll call it without waiting on the result.
     */
    fun disconnect(): Task<Void>
    fun getConnectionState(): ConnectionState
    /**
     * QuickbloxManagerBase.isConnectedTo answers from this value for the manager stored under the
     * given session key, or under "default" when the key is null.
     */
    fun isConnected(): Boolean
    fun isLoggedIn(): Boolean
    fun getUserId(): Int?
    fun getCurrentUserId(): Int?
    fun setToken(token: String)
    fun getSyncState(): SyncState
    fun addConnectionStateListener(listener: ConnectionStateListener)
    /**
     * QuickbloxManagerBase.destroyAll calls this on every stored manager but leaves them in its
     * session map.
     */
    fun release()
    fun clearLocalData(): Task<Void>
    fun setOnline2(isFirstLogin: Boolean): Task<Void>
    fun getChatMenu(): ChatMenu?

    // Contacts
    fun refreshContacts(): Task<Void>
    fun addContact(userId: Int): Task<Void>
    fun addCallee(userId: Int): Task<AsyncResult<Array<Int>>>
    fun confirmInvite(userId: Int): Task<Void>
    fun rejectInvite(userId: Int): Task<Void>
    fun removeContact(userId: Int, isRemoveTwoSide: Boolean, actionIds: Collection<String>?): Task<Void>
    fun updateName(fullName: String): Task<Void>
    fun updateContactName(userId: Int, label: String): Task<Void>
    fun setContactNote(userId: Int, notes: String): Task<Void>
    fun uploadAvatar(imgFile: File): Task<Void>
    /**
     * Returned as LiveData, so callers observe the list rather than read a single snapshot.
     */
    fun getBlockedUserIds(): LiveData<List<Int>>
    /**
     * The outcome comes back through the callback's Boolean instead of a Task, unlike the other
     * contact methods.
     */
    fun blockUser(userId: Int, callback: (Boolean) -> Unit)
    fun unblockUser(userId: Int, callback: (Boolean) -> Unit)

    // Dialog management
    fun getCurrentRoomId(): String
    fun setActiveRoomId(roomId: String)
    fun refreshDialog(dialogId: String): Task<String>
    fun createPrivateDialog(users: Collection<User>, name: String?): Task<String>
    fun createGroupDialog(userIds: Collection<Int>, name: String?): Task<String>
    fun updateRoomName(dialogId: String, roomName: String): Task<Void>
    fun updateRoomPhoto(dialogId: String, imgFile: File): Task<Void>
    /**
     * Takes user ids as Long, unlike the Int ids used elsewhere in this interface, so callers
     * holding Int ids must widen them first.
     */
    fun addOccupants(dialogId: String, userIds: Collection<Long>, isSendMessage: Boolean): Task<Void>
    fun removeOccupant(dialogId: String, userId: Int): Task<Void>
    fun deleteRooms(dialogIds: Array<String>, local: Boolean): Task<Void>
    fun setRoomMuted(dialogId: String, muted: Boolean): Task<Void>
    fun setAllowInvite(dialogId: String, allowInvite: Boolean): Task<Void>
    fun setAllowAddFriends(roomId: String, allowAddFriends: Boolean): Task<Void>
    fun setForbidsTalking(dialogId: String, isForbid: Boolean): Task<Void>
    fun notifyOccupants(messageText: String, roomId: String, messageId: String, occupants: List<User>)
    fun notifyRoomDeleted(dialogId: String, type: Int)

    // Messaging
    fun sendTextMessage(roomId: String, text: String, sendDate: Boolean, knocks: List<String>): Task<Void>
    fun sendCallMessage(roomId: String, message: String, sendDate: Boolean, hasPeriod: Boolean): Task<Void>
    fun sendUrlMessage(roomId: String, title: String, url: URL?, sendDate: Boolean): Task<Void>
    fun sendMediaMessage(roomId: String, file: File, type: AttachmentType, isForward: Boolean): Task<Void>
    fun sendStickerMessage(roomId: String, custom: String, isSendDate: Boolean): Task<Void>
    fun sendWebViewMessage(roomId: String, htmlText: String, isForward: Boolean): Task<Void>
    fun sendWebViewAppMessage(roomId: String, app: WebViewApp, isSendDate: Boolean): Task<Void>
    fun forwardMessage(roomId: String, message: Message, isForward: Boolean): Task<Void>
    fun resendTextMessage(roomId: String, message: Message, isForward: Boolean): Task<Void>
    fun resendMediaMessage(roomId: String, message: Message, file: File, isForward: Boolean): Task<Void>
    fun resendStickerMessage(roomId: String, message: Message, isForward: Boolean): Task<Void>
    fun resendUrlMessage(roomId: String, message: Message, isForward: Boolean): Task<Void>
    fun resendWebViewAppMessage(roomId: String, message: Message, isForward: Boolean): Task<Void>
    /**
     * Takes the Room itself, while every other resend method takes only a room id string.
     */
    fun resendWebViewMessage(room: Room, message: Message, isForward: Boolean): Task<Void>
    fun redownloadMessage(messageId: String): Task<Void>
    /**
     * These four send variants and sendMessagesBatch return Unit, so a caller gets no Task to
     * learn when or whether the send finished.
     */
    fun sendChatMessage(message: QBChatMessage)
    fun sendChatMessageTo(message: QBChatMessage, dialogId: String)
    fun sendChatMessageWithFlag(message: QBChatMessage, dialogId: String, isCallback: Boolean)
    fun sendChatMessageOptions(message: QBChatMessage, dialogId: String, isCallback: Boolean, isOnPause: Boolean)
    fun sendMessagesBatch(messages: Collection<QBChatMessage>, dialogId: String)
    fun deleteMessages(messages: Collection<Message>): Task<Void>
    fun deleteMessages(messages: Collection<Message>, byClearAll: Boolean, byRecipient: Boolean): Task<Void>
    /**
     * Takes message ids and external ids as two separate collections for the same room.
     */
    fun markMessagesRead(roomId: String, messageIds: Collection<String>, externalIds: Collection<String>): Task<Void>
    fun updateMessageTime(message: Message, start: Long, end: Long)

    // Session management
    fun hasSession(tag: String): Boolean
}
