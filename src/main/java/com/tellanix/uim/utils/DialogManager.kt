/*
 * Shows Material Dialogs on behalf of activities and keeps a handle on the most recent one so it
 * can be closed later. Each public entry point comes in two forms. One takes a nullable Activity,
 * wraps it with weak() and forwards. The other takes a WeakReference, reads the activity back and
 * does nothing if it is gone. Most confirmation flows funnel into two private showConfirmDialog
 * variants: a cancellable two-button one and a non-cancellable single-button one. Every builder
 * path stores its shown dialog in the dialog field, dismiss or dismissDialog closes whichever was
 * stored last, and one instance is shared through the companion's synchronized getOrCreate.
 */
package com.tellanix.uim.utils

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.text.InputType
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.InputCallback
import com.afollestad.materialdialogs.MaterialDialog.ListCallback
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.tellanix.uim.R
import com.tellanix.uim.adapter.MaterialListAdapter
import com.tellanix.uim.adapter.MaterialListItem
import com.tellanix.uim.weak
import java.lang.ref.WeakReference

/**
 * The constructor is private, so the only instance is the one the companion creates and hands out.
 */
class DialogManager private constructor() {
    /**
     * Holds the dialog shown last by any method here, and dismissDialog sets it back to null. Only
     * showMessageDialog, showWaitDialog, the titled showRetryDialog, showPermissionDialog and the
     * single-button showConfirmDialog close the tracked dialog before showing. The others just
     * overwrite this reference, so an earlier dialog stays open but is no longer tracked.
     */
    private var dialog: MaterialDialog? = null
    /**
     * As in every Activity? overload here, a null activity or a null result from weak() means no
     * dialog is shown and no callback is called.
     */
    fun showDeleteRoomDialog(activityRef: Activity?, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        activityRef?.weak()
                ?.let {
                    showDeleteRoomDialog(it, singleButtonCallback, cancelListener)
                }
    }

    fun showDeleteRoomDialog(ref: WeakReference<Activity?>, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        // Routes to the two-button, cancellable showConfirmDialog because a cancel listener is
        // passed; the positive button reads action_clear.
        showConfirmDialog(ref, R.string.message_delete_room, R.string.action_clear, singleButtonCallback, cancelListener)
    }

    /**
     * Has no WeakReference twin and calls the two-button showConfirmDialog directly with the
     * delete-all message.
     */
    fun showDeleteAllDialog(activity: Activity?, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        activity?.weak()
                ?.let {
                    showConfirmDialog(it, R.string.message_delete_all_messages, R.string.action_clear, singleButtonCallback, cancelListener)
                }
    }

    fun showCancelInviteDialog(activity: Activity?, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        activity?.weak()
                ?.let {
                    showCancelInviteDialog(it, singleButtonCallback, cancelListener)
                }
    }

    fun showCancelInviteDialog(ref: WeakReference<Activity?>, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        showConfirmDialog(ref, R.string.message_cancel_invite, R.string.action_cancel_invite, singleButtonCallback, cancelListener)
    }

    fun showHangUpDialog(activity: Activity?, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        activity?.weak()
                ?.let {
                    showHangUpDialog(it, singleButtonCallback, cancelListener)
                }
    }

    fun showHangUpDialog(ref: WeakReference<Activity?>, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        // Hang-up confirmation whose positive button reads action_ok, routed to the two-button
        // variant.
        showConfirmDialog(ref, R.string.message_hang_up, R.string.action_ok, singleButtonCallback, cancelListener)
    }

    fun showLeaveOrDismissRoomDialog(activity: Activity?, isMine: Boolean, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        activity?.weak()
                ?.let {
                    showLeaveOrDismissRoomDialog(it, isMine, singleButtonCallback, cancelListener)
                }
    }

    fun showLeaveOrDismissRoomDialog(ref: WeakReference<Activity?>, isMine: Boolean, singleButtonCallback: SingleButtonCallback, cancelListener: DialogInterface.OnCancelListener) {
        // isMine picks both strings: false gives message_leave_room with text_leave, true gives
        // message_dismiss_room with text_dismiss_room.
        showConfirmDialog(ref,
                if (!isMine) R.string.message_leave_room else R.string.message_dismiss_room,
                if (!isMine) R.string.text_leave else R.string.text_dismiss_room,
                singleButtonCallback, cancelListener)
    }

    fun showProfileNameDialog(activity: Activity?, callback: InputCallback) {
        activity?.weak()
                ?.let {
                    showProfileNameDialog(it, callback)
                }
    }

    /**
     * This name prompt cannot be closed by back press or an outside touch and has only a save
     * button, so the user can leave it only through save.
     */
    fun showProfileNameDialog(ref: WeakReference<Activity?>, callback: InputCallback) {
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.title_change_name)
                    .content(R.string.message_input_profilename)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.message_input_profilename_holder, 0, callback)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .positiveText(R.string.action_save)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
            dialog = builder.show()
        }
    }

    /**
     * Room-name prompt titled as a name change; unlike the profile prompt it can be cancelled and
     * has a cancel button.
     */
    fun showChangeNameDialog(ref: WeakReference<Activity?>, callback: InputCallback) {
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.title_change_name)
                    .content(R.string.message_input_roomname)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.message_input_roomname_holder, 0, callback)
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .positiveText(R.string.action_save)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
                    .negativeText(R.string.action_cancel)
                    .negativeColor(ContextCompat.getColor(activity, R.color.style))
            dialog = builder.show()
        }
    }

    fun showChangeNameDialog(activity: Activity?, callback: InputCallback) {
        activity?.weak()
                ?.let {
                    showChangeNameDialog(it, callback)
                }
    }

    /**
     * Generic text prompt with caller-supplied strings; the typed value arrives through callback
     * on save.
     */
    fun showInputDialog(ref: WeakReference<Activity?>,
                        title: String,
                        content: String,
                        input: String,
                        empty: String?,
                        callback: InputCallback) {
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(title)
                    .content(content)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(input, empty, callback)
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .positiveText(R.string.action_save)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
                    .negativeText(R.string.action_cancel)
                    .negativeColor(ContextCompat.getColor(activity, R.color.style))
            dialog = builder.show()
        }
    }

    fun showInputDialog(activity: Activity?,
                        title: String,
                        content: String,
                        input: String,
                        empty: String?,
                        callback: InputCallback) {
        activity?.weak()
                ?.let {
                    showInputDialog(it, title, content, input, empty, callback)
                }
    }

    fun showInviteDialog(activity: Activity?, resId: Int, singleButtonCallback: SingleButtonCallback) {
        // Passes a possibly null WeakReference straight on; the private overload handles both a
        // null reference and a cleared one.
        showInviteDialog(activity?.weak(), resId, singleButtonCallback)
    }

    private fun showInviteDialog(activityRef: WeakReference<Activity?>?, resId: Int, callback: SingleButtonCallback) {
        val activity = activityRef?.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            // resId is the body text; this dialog has no title.
            builder.content(resId)
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .positiveText(R.string.action_confirm_invite)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
                    .onPositive(callback)
                    .negativeText(R.string.action_refuse)
                    .negativeColor(ContextCompat.getColor(activity, R.color.style))
                    .onNegative(callback)
            dialog = builder.show()
        }
    }

    fun showActionList(activity: Activity?, actions: IntArray, callback: MaterialListAdapter.MaterialListItemListener) {
        activity?.weak()
                ?.let {
                    showActionList(it, actions, callback)
                }
    }

    /**
     * Lists one row per string resource in actions, in array order, with white text. For example,
     * actions holding three ids gives three rows, with the first id on top. Selection handling
     * lives in callback, which is the adapter's item listener.
     */
    fun showActionList(ref: WeakReference<Activity?>, actions: IntArray, callback: MaterialListAdapter.MaterialListItemListener) {
        val activity = ref.get()
        if (activity != null) {
            val adapter = MaterialListAdapter(callback)
            actions.forEach {
                val builder = MaterialListItem.MaterialListItemBuilder(activity)
                builder.contentRes(it)
                        .color(Color.WHITE)
                adapter.addItem(builder.build())
            }
            val dialogBuilder = MaterialDialog.Builder(activity)
            // The layout-manager argument is null, leaving that choice to the library.
            dialogBuilder.adapter(adapter, null)
            dialog = dialogBuilder.show()
        }
    }

    fun showListDialog(activity: Activity?, resId: Int, items: Array<String>, listCallback: ListCallback, cancelListener: DialogInterface.OnCancelListener) {
        activity?.weak()
                ?.let {
                    showListDialog(it, resId, items, listCallback, cancelListener)
                }
    }

    /**
     * Shows a plain item list under the resId text. listCallback gets the picked position and
     * text, and cancelListener covers back press or an outside touch.
     */
    fun showListDialog(ref: WeakReference<Activity?>, resId: Int, items: Array<String>, listCallback: ListCallback, cancelListener: DialogInterface.OnCancelListener) {
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.content(resId)
                    .items(*items)
                    .itemsColor(ContextCompat.getColor(activity, R.color.style))
                    .itemsCallback(listCallback)
                    .cancelListener(cancelListener)
            dialog = builder.show()
        }
    }

    /**
     * Delegates to dismissDialog with no extra steps.
     */
    fun dismiss() {
        dismissDialog()
    }

    fun showAddRoomDialog(activity: Activity?, callback: InputCallback) {
        activity?.weak()
                ?.let {
                    showAddRoomDialog(it, callback)
                }
    }

    /**
     * Same prompt as showChangeNameDialog except for the title_add_room title.
     */
    fun showAddRoomDialog(ref: WeakReference<Activity?>, callback: InputCallback) {
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.title_add_room)
                    .content(R.string.message_input_roomname)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(R.string.message_input_roomname_holder, 0, callback)
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .positiveText(R.string.action_save)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
                    .negativeText(R.string.action_cancel)
                    .negativeColor(ContextCompat.getColor(activity, R.color.style))
            dialog = builder.show()
        }
    }

    fun dismissDialog() {
        // This only drops the reference when no dialog has been shown or the tracked one is
        // already hidden. The reference is cleared after dismissing.
        if (dialog?.isShowing != true) {
            dialog = null
            return
        } else {
            dialog?.dismiss()
            dialog = null
        }
    }

    fun showMessageDialog(activity: Activity?, resId: Int) {
        activity?.weak()
                ?.let {
                    showMessageDialog(it, resId)
                }
    }

    fun showMessageDialog(ref: WeakReference<Activity?>, resId: Int) {
        // Passes no title; the private overload skips builder.title when it gets null.
        showMessageDialog(ref, null, resId)
    }

    private fun showMessageDialog(activityRef: WeakReference<Activity?>,
                                  title: Int?,
                                  resId: Int) {
        // Closes the tracked dialog first, so a message does not stack on top of the last managed
        // dialog.
        dismissDialog()
        val activity = activityRef.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            title?.run {
                builder.title(this)
            }
            builder.content(resId)
                    .positiveText(R.string.action_ok)
                    .positiveColor(Color.RED)
            dialog = builder.show()
        }
    }

    fun showError(activity: Activity?) {
        // Shows the fixed operation-failed message through the nullable-activity path.
        showMessageDialog(activity, R.string.message_operation_failed)
    }

    fun showWaitDialog(activity: Activity?) {
        activity?.weak()
                ?.let {
                    showWaitDialog(it)
                }
    }

    /**
     * Non-cancellable spinner dialog: back press and outside taps do nothing, so the caller must
     * end it with dismiss or dismissDialog.
     */
    fun showWaitDialog(ref: WeakReference<Activity?>) {
        dismissDialog()
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.title(R.string.title_wait)
                    .content(R.string.message_processing)
                    .progress(true, 0)
                    .widgetColor(Color.RED)
                    .cancelable(false)
                    .progressIndeterminateStyle(true)
            dialog = builder.show()
        }
    }

    fun showDeleteCallRecordDialog(activity: Activity?, singleButtonCallback: SingleButtonCallback) {
        activity?.weak()
                ?.let {
                    showDeleteCallRecordDialog(it, singleButtonCallback)
                }
    }

    fun showDeleteCallRecordDialog(ref: WeakReference<Activity?>, singleButtonCallback: SingleButtonCallback) {
        // Two-button confirm with no cancel listener, so a back press closes it without calling
        // anything.
        showConfirmDialog(ref, R.string.message_delete_call_record, R.string.action_delete, singleButtonCallback, null)
    }

    fun showUpgradeDialog(activity: Activity?, callback: SingleButtonCallback?) {
        activity?.weak()
                ?.let {
                    showUpgradeDialog(it, callback)
                }
    }

    /**
     * This resolves to the four-argument showConfirmDialog, so the upgrade prompt has one button
     * and cannot be cancelled. With a null callback the button only closes it.
     */
    fun showUpgradeDialog(ref: WeakReference<Activity?>, callback: SingleButtonCallback?) {
        showConfirmDialog(ref, R.string.message_new_version, R.string.text_upgrade, callback)
    }

    fun showRetryDialog(activity: Activity?, messageResId: Int, callback: SingleButtonCallback?) {
        activity?.weak()
                ?.let {
                    showRetryDialog(it, messageResId, callback)
                }
    }

    /**
     * This form is a single retry button that back press cannot dismiss; the titled overload below
     * gives a cancellable version with a cancel button.
     */
    fun showRetryDialog(ref: WeakReference<Activity?>, messageResId: Int, callback: SingleButtonCallback?) {
        showConfirmDialog(ref, messageResId, R.string.action_retry, callback)
    }

    fun showRetryDialog(activity: Activity?,
                        titleResId: Int?,
                        messageResId: Int,
                        callback: SingleButtonCallback?) {
        activity?.weak()
                ?.let {
                    showRetryDialog(it, titleResId, messageResId, callback)
                }
    }

    fun showRetryDialog(ref: WeakReference<Activity?>,
                        titleResId: Int?,
                        messageResId: Int,
                        callback: SingleButtonCallback?) {
        dismissDialog()
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            // A null titleResId leaves the dialog untitled.
            titleResId?.run {
                builder.title(this)
            }
            builder.content(messageResId)
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .positiveText(R.string.action_retry)
                    .positiveColor(Color.RED)
            // Without a callback the retry button only closes the dialog.
            if (callback != null) {
                builder.onPositive(callback)
            }
            // The cancel button gets no handler and only closes the dialog.
            builder.negativeText(R.string.action_cancel)
            dialog = builder.show()
        }
    }

    fun showLogoutDialog(activity: Activity?, singleButtonCallback: SingleButtonCallback) {
        activity?.weak()
                ?.let {
                    showLogoutDialog(it, singleButtonCallback)
                }
    }

    fun showPermissionDialog(activity: Activity?, callback: SingleButtonCallback?) {
        activity?.weak()
                ?.let {
                    showPermissionDialog(it, callback)
                }
    }

    /**
     * Offers a settings button and a cancel button; callback, if given, runs only for the settings
     * button.
     */
    fun showPermissionDialog(ref: WeakReference<Activity?>, callback: SingleButtonCallback?) {
        dismissDialog()
        val activity = ref.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.content(R.string.message_permission)
                    .positiveText(R.string.action_setting)
                    .negativeText(R.string.action_cancel)
                    .positiveColor(Color.RED)
                    .negativeColor(Color.LTGRAY)
            if (callback != null) {
                builder.onPositive(callback)
            }
            // The negative button only closes the dialog.
            builder.onNegative { _, _ -> }
            dialog = builder.show()
        }
    }

    /**
     * Single OK button with no handler, not cancellable, via the four-argument variant.
     */
    fun showConfirmDialog(activity: Activity?, messageResId: Int) {
        activity?.weak()
                ?.let {
                    showConfirmDialog(it, messageResId, R.string.action_ok, null)
                }
    }

    fun showConfirmDialog(activity: Activity?, messageResId: Int, callback: SingleButtonCallback?) {
        activity?.weak()
                ?.let {
                    showConfirmDialog(it, messageResId, callback)
                }
    }

    /**
     * Resolves to the single-button variant with an OK label, not the two-button one.
     */
    fun showConfirmDialog(ref: WeakReference<Activity?>, messageResId: Int, callback: SingleButtonCallback?) {
        showConfirmDialog(ref, messageResId, R.string.action_ok, callback)
    }

    /**
     * Two-button, cancellable confirm used by the delete, delete-all, cancel-invite, hang-up,
     * leave-or-dismiss, call-record and logout prompts. Unlike the single-button variant, it does
     * not close the tracked dialog first.
     */
    private fun showConfirmDialog(activityRef: WeakReference<Activity?>,
                                  messageResId: Int,
                                  buttonTitle: Int,
                                  callback: SingleButtonCallback?,
                                  cancelListener: DialogInterface.OnCancelListener?) {
        val activity = activityRef.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            // The same callback handles both buttons, so it must check the DialogAction to tell
            // confirm from cancel. A null callback leaves both buttons only closing the dialog.
            callback?.let { builder.onPositive(it).onNegative(it) }
            builder.content(messageResId)
                    .positiveText(buttonTitle)
                    .positiveColor(ContextCompat.getColor(activity, R.color.style))
                    .negativeText(R.string.action_cancel)
                    .negativeColor(ContextCompat.getColor(activity, R.color.style))
            // cancelListener runs on back press or an outside touch; button clicks do not reach
            // it.
            cancelListener?.run {
                builder.cancelListener(this)
            }
            dialog = builder.show()
        }
    }

    fun checkReference(activity: Activity?) {
        activity?.weak()
                ?.let {
                    checkReference(it)
                }
    }

    fun checkReference(ref: WeakReference<Activity?>) {
    }

    // Single-button dialog that cannot be cancelled by the user.
    private fun showConfirmDialog(activityRef: WeakReference<Activity?>,
                                  messageResId: Int,
                                  buttonTitle: Int,
                                  callback: SingleButtonCallback?) {
        // Closing the tracked dialog first keeps this blocking prompt from sitting over an older
        // managed one.
        dismissDialog()
        val activity = activityRef.get()
        if (activity != null) {
            val builder = MaterialDialog.Builder(activity)
            builder.content(messageResId)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .positiveText(buttonTitle)
                    .positiveColor(Color.RED)
            // With a null callback the single button only closes the dialog.
            if (callback != null) {
                builder.onPositive(callback)
            }
            dialog = builder.show()
        }
    }

    /**
     * Auto-start prompt with a confirm label: one button, not cancellable.
     */
    fun showConfirmDialog(ref: WeakReference<Activity?>, callback: SingleButtonCallback?) {
        showConfirmDialog(ref, R.string.message_auto_start, R.string.action_confirm, callback)
    }

    fun showLogoutDialog(ref: WeakReference<Activity?>, singleButtonCallback: SingleButtonCallback) {
        // Two-button confirm with no cancel listener, so back press closes it without a callback.
        showConfirmDialog(ref, R.string.logout_affirmation, R.string.logout, singleButtonCallback, null)
    }

    /**
     * Holds the one shared DialogManager.
     */
    companion object {
        /**
         * Volatile, so a write made in getOrCreate is visible to threads that read instance later.
         */
        @Volatile
        private var instance: DialogManager? = null

        /**
         * Synchronized on the companion, so two first calls cannot both construct an instance. The
         * first call creates it and each later call returns that same object.
         */
        @Synchronized
        fun getOrCreate(): DialogManager {
            var current = instance
            if (current == null) {
                current = DialogManager()
                instance = current
            }
            return current
        }

        /**
         * Takes the companion lock and then getOrCreate re-enters it, which JVM monitors allow.
         */
        @JvmStatic
        @Synchronized
        fun getSharedInstance(): DialogManager {
            return getOrCreate()
        }

        @JvmStatic
        fun getInstance(): DialogManager {
            return getOrCreate()
        }
    }
}
