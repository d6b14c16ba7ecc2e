/*
 * Keeps one process-wide copy of the settings in memory and persists collapse flags to a dedicated
 * Realm file. The copy is loaded once, on first access, from the first stored AppSetting row, and
 * getters read only that copy. Each setter changes the copy at once, then upserts just that field
 * on a new background thread, so callers never wait on disk and are not told whether the write
 * succeeded.
 */
package com.tellanix.uim.manager.setting

import android.util.Log
import io.realm.Realm
import io.realm.RealmConfiguration
import org.json.JSONObject

class AppSettings private constructor() {

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls share one instance.
         */
        val share: AppSettings by lazy {
            AppSettings()
        }
    }

    private val config: RealmConfiguration by lazy {
        RealmConfiguration.Builder().apply {
            this.name("settings.realm")
            this.schemaVersion(0)
            // A 4 MB file using 1.5 MB has a ratio of 0.375 and is compacted, while any file of 2
            // MB or less is left as is.
            this.compactOnLaunch { totalBytes, usedBytes ->
                // 如果文件大小超过2M,并且使用的大小小于50%,则压缩
                (totalBytes > 2 * 1024 * 1024 && (usedBytes.toDouble() / totalBytes) < 0.5)
            }
            this.modules(SettingModules())
        }.build()
    }

    /**
     * copyFromRealm detaches the row so it outlives the Realm closed by use and can be changed
     * without a transaction; with no stored row, a new AppSetting with field defaults is used but
     * not saved.
     */
    private val inMemory: AppSetting by lazy {
        Realm.getInstance(config)?.use {
            it.where(AppSetting::class.java)?.findFirst()?.let { setting ->
                it.copyFromRealm(setting)
            } ?: AppSetting()
        } ?: AppSetting()
    }

    fun setFavoritesCollapsed(b: Boolean) {
        inMemory.setFavoritesCollapsed(b)
        // The JSON holds only the key and one field, so the upsert changes that column of the
        // "default" row and leaves the others as stored, or creates the row with field defaults.
        this.writeAsync({ realm ->
            val json = JSONObject()
            json.put("id", "default")
            json.put("favoritesCollapse", b)
            realm.createOrUpdateObjectFromJson(AppSetting::class.java, json)
        })

    }
    fun isFavoritesCollapsed(): Boolean {
        return inMemory.isFavoritesCollapsed()
    }
    fun setInvitesCollapsed(b: Boolean) {
        inMemory.setInvitesCollapsed(b)
        this.writeAsync({ realm ->
            val json = JSONObject()
            json.put("id", "default")
            json.put("invitesCollapse", b)
            realm.createOrUpdateObjectFromJson(AppSetting::class.java, json)
        })

    }

    fun isInvitesCollapsed(): Boolean {
        return inMemory.isInvitesCollapsed()
    }
    fun setGroupsCollapsed(b: Boolean) {
        inMemory.setGroupsCollapsed(b)
        this.writeAsync({ realm ->
            val json = JSONObject()
            json.put("id", "default")
            json.put("groupsCollapse", b)
            realm.createOrUpdateObjectFromJson(AppSetting::class.java, json)
        })
    }

    fun isGroupsCollapsed(): Boolean {
        return inMemory.isGroupsCollapsed()
    }
    fun setContactsCollapsed(b: Boolean) {
        inMemory.setContactsCollapsed(b)
        this.writeAsync({ realm ->
            val json = JSONObject()
            json.put("id", "default")
            json.put("contactsCollapse", b)
            realm.createOrUpdateObjectFromJson(AppSetting::class.java, json)
        })
    }

    fun isContactsCollapsed(): Boolean {
        return inMemory.isContactsCollapsed()
    }

    fun setPendingsCollapsed(b: Boolean) {
        inMemory.setPendingsCollapsed(b)
        this.writeAsync({ realm ->
            val json = JSONObject()
            json.put("id", "default")
            json.put("pendingsCollapse", b)
            realm.createOrUpdateObjectFromJson(AppSetting::class.java, json)
        })
    }

    fun isPendingsCollapsed(): Boolean {
        return inMemory.isPendingsCollapsed()
    }
    /**
     * f runs inside executeTransaction, which cancels the transaction if f throws, and g then gets
     * false. i is the thread priority, where 5 is normal. Each call starts its own thread, so two
     * quick writes may commit in either order.
     */
    private fun writeAsync(f: (realm: Realm) -> Unit, g: (success: Boolean) -> Unit = {}, i:Int = 5) {
        val writeThread = object: Thread() {
            override fun run() {
                Realm.getInstance(config)?.use {
                    try {
                        it.executeTransaction {
                            f(it)
                        }
                        g(true)
                    }catch (e: Exception) {
                        Log.i("RealmManager", "writeAsync false ${e.localizedMessage}")
                        g(false)
                    }
                }
            }
        }

        writeThread.name = "write setting"
        writeThread.priority = i
        writeThread.start()
    }
}
