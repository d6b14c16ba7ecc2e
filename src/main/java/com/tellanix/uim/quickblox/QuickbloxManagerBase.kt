package com.tellanix.uim.quickblox

import com.tellanix.uim.call.model.ConferenceType
import com.tellanix.uim.call.model.ConnectionStatus
import com.tellanix.uim.api.FriendPushNotifier
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.WeakHashMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Base for the chat and call managers.
 *
 * Keeps one [QuickbloxManager] per session key; a null key maps to "default".
 */
abstract class QuickbloxManagerBase protected constructor() : ChatService, CallService {

    companion object {
        /**
         * Keys are held weakly, so an entry can vanish once its key string is no longer strongly
         * reachable elsewhere.
         */
        @Volatile
        private var instances = WeakHashMap<String, QuickbloxManager?>()

        /** Picks the first manager whose call state is not Unknown, else the first session key. */
        @Synchronized
        fun getSessionInfo(): ConnectionStatus {
            val status = ConnectionStatus()
            // WeakHashMap iteration order is unspecified, so "first" may differ between calls.
            val connectedSession = instances.asSequence()
                .firstOrNull { it.value.let { manager -> manager != null && manager.getCallState() != ConferenceType.Unknown } }
                ?.key
            if (connectedSession != null) {
                status.sessionToken = connectedSession
                status.isConnected = true
            } else {
                // An empty map leaves sessionToken null. This fallback can return a key whose
                // manager was nulled by logout.
                status.sessionToken = instances.asSequence().firstOrNull()?.key
            }
            return status
        }

        /** Disconnects and forgets the manager for [sessionToken]. */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun logout(sessionToken: String? = null): Task<Void> {
            val result = TaskCompletionSource<Void>()
            val sessionKey = sessionToken ?: "default"
            val instance = instances[sessionKey]
            // The entry is nulled rather than removed, so the key stays in the map. getOrCreate
            // treats it as absent.
            instances[sessionKey] = null

            if (instance != null) {
                // The result always succeeds, because the listener fires on success or failure. A
                // null disconnect() Task completes immediately.
                instance.disconnect()?.addOnCompleteListener { result.trySetResult(null) }
                    ?: result.trySetResult(null)
            } else {
                result.trySetResult(null)
            }

            return result.task
        }

        /** Disconnects and forgets every manager except the one for [excludedSessionToken]. */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun logoutAll(excludedSessionToken: String? = null): Task<Void> {
            val result = TaskCompletionSource<Void>()

            // This body runs later on the main dispatcher and takes the companion lock itself, so the
            // method returns before any session is touched.
            MainScope().launch {
                synchronized(this@Companion) {
                val sessionsToDisconnect = instances.keys
                    .filter { it != excludedSessionToken }

                // Every session is evicted from FriendPushNotifier before any disconnect starts.
                sessionsToDisconnect.forEach { sessionId ->
                    FriendPushNotifier.evict(sessionId)
                }

                sessionsToDisconnect.forEach { sessionId ->
                    instances[sessionId]?.disconnect()
                    instances[sessionId] = null
                }
                }

                result.setResult(null)
            }

            return result.task
        }

        /** Calls [disconnect] on every manager. */
        @Synchronized
        fun disconnectAll() {
            instances.values.forEach { it?.disconnect() }
        }

        @Synchronized
        fun destroyAll() {
            instances.values.forEach { it?.release() }
        }

        /** True if the manager for [sessionToken] reports being connected. */
        @JvmStatic
        @Synchronized
        fun isConnectedTo(sessionToken: String?): Boolean {
            return instances[sessionToken ?: "default"]?.isConnected() == true
        }

        @Synchronized
        fun hasConnectedUsers(): Boolean {
            // Nulled entries count as having no call in progress.
            return instances.values.filter { it?.isCallInProgress() == true }.size > 0
        }

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun getOrCreate(sessionToken: String? = null): QuickbloxManager {
            val sessionKey = sessionToken ?: "default"
            // A null token maps to "default". A key nulled by logout gets a fresh manager here.
            val instance = instances[sessionKey] ?: QuickbloxManager(sessionKey)
            instances[sessionKey] = instance
            return instance
        }
    }
}
