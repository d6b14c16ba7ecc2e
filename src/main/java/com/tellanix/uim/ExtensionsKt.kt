/*
 * Top-level helpers for the app: domain lookup, string and list conversions, keyboard and view
 * enabling, coroutine launchers, privacy-list filtering, and a profile-name dialog flow. The
 * dialog flow runs in order: a Realm domain lookup for credentials, a remote name edit through
 * FriendPushNotifier, then a QuickBlox name update. A failure in either network step re-opens the
 * dialog. JvmName exposes these functions to Java as static methods of ExtensionsKt.
 */
@file:JvmName("ExtensionsKt")

package com.tellanix.uim

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.afollestad.materialdialogs.MaterialDialog
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.quickblox.QuickbloxManagerBase
import com.tellanix.uim.utils.DialogManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.quickblox.chat.model.QBPrivacyListItem
import com.quickblox.users.model.QBUser
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Returns the stored domain's id only when remote config is on and a domain is found; every other
 * case yields "default".
 */
fun getCurrentDomainId(): String {
    return if (FeatureFlags.remoteConfigEnabled) {
        val domain = RealmManager.getDomain(true, true)
        domain?.id ?: "default"
    } else {
        "default"
    }
}

fun String.fileProviderAuth() = "$this.fileprovider"

fun String.removeHttp(): String =
    this.replace("https://", "", ignoreCase = true).replace("http://", "", ignoreCase = true)

/**
 * Drops users whose id is 0, and mapNotNull also drops null ids, so the array holds only non-zero
 * ids.
 */
fun List<QBUser>.ids() = this.mapNotNull { if (it.id != 0) it.id else null }.toTypedArray()

fun View.hideKeyboard() {
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

fun Activity.weak(): WeakReference<Activity?> {
    return WeakReference(this)
}

@JvmOverloads
fun runMain(delay: Long? = null, block: () -> Unit) = MainScope().launch {
    if (delay != null) {
        kotlinx.coroutines.delay(delay)
    }
    block()
}

@JvmOverloads
fun runBackGround(dispatcher: CoroutineDispatcher = Dispatchers.Default, block: () -> Unit) = GlobalScope.launch(dispatcher) {
    block()
}

fun showUploadDialog(ref: WeakReference<Activity?>) {
    // Nothing is shown if the activity has already been collected.
    val activity = ref.get() ?: return

    fun uploadPrompt(name: String) {
        DialogManager.getInstance().showWaitDialog(activity)
        val logout = QuickbloxManagerBase.getOrCreate().updateName(name)
        logout.addOnCompleteListener(activity, OnCompleteListener {
            DialogManager.getInstance().dismiss()
        })
        logout.addOnFailureListener(activity, OnFailureListener {
            showUploadDialog(activity.weak())
            DialogManager.getInstance().checkReference(activity)
        })
    }

    fun loginUpload(name: String) {
        DialogManager.getInstance().showWaitDialog(activity)
        // Credentials come from the "default" domain. If it is missing, or its account or password
        // is empty, the wait dialog is dismissed and no request is made.
        RealmManager.findDomainById("default")?.let {
            if (it.account.isNullOrEmpty() || it.password.isNullOrEmpty()) {
                DialogManager.getInstance().dismiss()
                return
            }
            val login = FriendPushNotifier.instanceFor().editProfileName(
                it.account, it.password, name)
            login.addOnCompleteListener(activity, OnCompleteListener {
                DialogManager.getInstance().dismiss()
            })
            // The success value is passed to uploadPrompt as the new QuickBlox name, with a fresh
            // wait dialog shown.
            login.addOnSuccessListener(activity) { s ->
                uploadPrompt(s)
            }
            login.addOnFailureListener(activity, OnFailureListener {
                showUploadDialog(activity.weak())
                DialogManager.getInstance().checkReference(activity)
            })
        } ?: DialogManager.getInstance().dismiss()
    }

    // Empty input is ignored, so no request starts.
    DialogManager.getInstance().showProfileNameDialog(activity, MaterialDialog.InputCallback { _, input ->
        if (TextUtils.isEmpty(input)) {
            return@InputCallback
        }

        loginUpload(input.toString())
    })
}

fun ViewGroup.setEnableWithChild(isEnabled: Boolean) {
    this.isEnabled = isEnabled
    // Only direct children are toggled. Views nested deeper keep their own enabled state.
    for (i in 0 until this.childCount) {
        this.getChildAt(i)?.isEnabled = isEnabled
    }
}

fun getFirstInstallDate(email: String?): Date {
    val unixTime = App.shared().installTime / 1000
    val now = Date(App.shared().installTime)
    val storedDate = RealmManager.getFirstInstall(email)
    storedDate?.let {
        listOf(now, it).min()
    }
    return now
}

/**
 * toInt keeps only the low 32 bits, so 4294967297L becomes 1. Values that collide after conversion
 * merge in the resulting set.
 */
fun Set<Long>.intSet(): Set<Int> = this.map { it.toInt() }.toSet()

fun List<QBPrivacyListItem>?.filterPrivacyItems(
    removeType: Int, vararg appends: QBPrivacyListItem): List<QBPrivacyListItem> {
    // Removes items whose parsed user id equals removeType, then adds the appends. A null receiver
    // yields just the appends.
    this?.filter { com.quickblox.chat.JIDHelper.parseUserId(it.valueForType) != removeType }?.toMutableList()?.let {
        it.addAll(appends)
        return it
    } ?: kotlin.run {
        val mut = mutableListOf<QBPrivacyListItem>()
        mut.addAll(appends)
        return mut
    }
}

fun List<QBPrivacyListItem>?.getBlockedTypes(): List<Int> {
    // Keeps only deny items, maps them to parsed user ids and drops non-positive ids. A null list
    // gives an empty result.
    return this?.filter { !it.isAllow }?.map { com.quickblox.chat.JIDHelper.parseUserId(it.valueForType) }
        ?.filter { it > 0 } ?: listOf()
}
