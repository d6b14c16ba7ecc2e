package com.tellanix.uim.quickblox

import androidx.lifecycle.LiveData
import com.tellanix.uim.manager.api.models.ChatMenu
import com.tellanix.uim.manager.api.models.WebViewApp
import com.tellanix.uim.chat.callback.ConnectionStateListener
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

/**
 * Methods returning Task<Void> report only completion or failure. Methods returning nothing give
 * the caller no way to wait for or observe the outcome.
 */
interface ChatService {
    // Connection management
    fun connect(): Task<Void>
    fun getOnlineUsers(): LiveData<List<Int>>
    fun reconnect(): Task<Void>
    fun disconnect(): Task<Void>
    fun signOutAll(): Task<Void>
    fun signOut(userId: String): Task<Void>
    fun clearSession(sessionId: String)
    fun getStatus(): ConnectionState
    fun isConnected(): Boolean
    /**
     * This is nullable, so callers must handle the absent case before using it as an id.
     */
    fun getUserId(): Int?
    fun getQbUserId(): Int?
    fun getToken(): String
    fun getSettings(): SyncState
    fun addListener(listener: ConnectionStateListener)
    fun release()
    fun setOnline2(online: Boolean): Task<Void>
    fun isBusy(): Boolean
    fun getChatMenu2(): ChatMenu


    // Dialog management
    fun getSessionToken(sessionId: String): Task<String>
    fun getDialogNames(users: Collection<User>, sessionId: String): Task<String>
    fun fetchDialogName(dialogIds: Collection<Int>, sessionId: String): Task<String>
    fun loadDialog(sessionId: String): Task<Void>
    /**
     * The session id is an Int here but a String in loadDialog, so callers must pass the form each
     * method declares.
     */
    fun loadHistory(sessionId: Int): Task<Void>
    fun createDialog(name: String, type: String): Task<Void>
    fun leaveDialog(sessionId: Int): Task<Void>
    fun createGroupDialog(name: String, joinMessage: String, isSystem: Boolean, participants: List<String>): Task<Void>
    /**
     * No Task is returned, so completion and errors of dialog creation cannot be observed by the
     * caller.
     */
    fun createPrivateDialog(text: String, photo: String, type: String, users: List<User>)
    fun sendChatMessageWithFlag(message: QBChatMessage, participants: String, isSystem: Boolean)
    fun sendChatMessage(message: QBChatMessage)


    fun renameDialog(sessionId: String, name: String, sync: Boolean): Task<Void>
    fun updateDialogName(dialogId: String?, name: String?, refresh: Boolean): Task<Void>
    fun updateDialogOccupants(dialogId: String, addedOccupants: Collection<String>, removedOccupants: Collection<String>): Task<Void>
    fun addDialogOccupants(sessionId: Int, isSystem: Boolean, occupants: Collection<String>): Task<Void>
    fun setDialogFlags(dialogId: String, name: String, online: Boolean, isSystem: Boolean): Task<Void>
    fun fetchDialog(sessionId: Int): Task<Void>
    fun joinDialog(sessionId: Int, userId: String): Task<Void>
    fun removeFromDialog(sessionId: Int, userId: String): Task<Void>
    fun deleteDialog(sessionId: String, userId: String): Task<Void>
    /**
     * Both the array and its elements may be null, so implementations must accept a null array and
     * skip null entries.
     */
    fun deleteDialogs(sessionIds: Array<String?>?, sync: Boolean): Task<Void>
    fun setNotifications(sessionId: String, sync: Boolean): Task<Void>
    fun setMuted(sessionId: String, mute: Boolean): Task<Void>
    fun setDialogStatus(sessionId: String, userId: Int)

    // Messaging
    fun sendMessage(sessionId: String, messageId: Message, isSystem: Boolean): Task<Void>
    fun sendRoomMessage(room: Room, messageId: Message, isSystem: Boolean): Task<Void>
    fun sendUrlAttachment(sessionId: String, attachmentId: String, url: URL?, isSystem: Boolean): Task<Void>
    fun sendAttachmentMessage(recipientId: String, message: Message, file: File, isSystem: Boolean): Task<Void>
    fun sendChatMessageTo(message: QBChatMessage, sessionId: String)
    fun sendChatMessageOptions(message: QBChatMessage, sessionId: String, check: Boolean, isSystem: Boolean)
    /**
     * The collection and its elements may be null. An implementation must cope with either before
     * sending.
     */
    fun sendMessagesBatch(messages: Collection<QBChatMessage?>?, toId: String)
    fun editMessage(recipientId: String, message: Message, isSystem: Boolean): Task<Void>
    fun updateMessage(sessionId: String, message: Message, isSystem: Boolean): Task<Void>
    fun deleteMessage(sessionId: String, message: Message, isSystem: Boolean): Task<Void>
    /**
     * The collection and its elements may be null, so implementations must handle both.
     */
    fun deleteMessages(messages: Collection<Message?>?): Task<Void>
    fun updateMessages(messages: Collection<Message>, isSystem: Boolean, sync: Boolean): Task<Void>
    fun replyToMessage(sessionId: String, replyMessage: Message, isSystem: Boolean): Task<Void>
    fun shareWebViewApp(sessionId: String, app: WebViewApp, isSystem: Boolean): Task<Void>
    fun updateMessageTime(message: Message, offsetTimestamp: Long, timestamp: Long)
    fun setTyping(dialogId: String?, toId: Boolean): Task<Void>
    /**
     * The dialog id, the collection and each id in it are all nullable.
     */
    fun removeMessages(dialogId: String?, messageId: Collection<Long?>?, sync: Boolean): Task<Void>

    // Attachments
    fun uploadFile(file: File): Task<Void>
    /**
     * This overload accepts a null file. The overload below requires a file and also takes an
     * attachment type and a state flag.
     */
    fun uploadAttachment(sessionId: String, file: File?): Task<Void>
    fun uploadAttachment(sessionId: String, file: File, type: AttachmentType, state: Boolean): Task<Void>

    // Session management
    fun hasSession(sessionId: String): Boolean
    /**
     * The result arrives through the callback rather than a return value, so it may come after
     * this call returns.
     */
    fun checkPermission(permission: Int, callback: (Boolean) -> Unit)
    fun requestPermission(permission: Int, callback: (Boolean) -> Unit)
    fun setBlocked(userId: String, sync: Boolean): Task<Void>
}
