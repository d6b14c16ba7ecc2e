/*
 * Shows a login form, checks the terms box, ID and password, then signs in through
 * FriendPushNotifier and opens the "default" realm with the credentials it returns. A login click
 * reads the two fields only after hasErrorOnLoginData passes. executeLogin first opens the realm
 * with "n/a" credentials, records the login time and shows a wait dialog, then runs the remote
 * login. On success it reopens the realm with the remote ID, login and password, queues fetch work
 * and resets navigation on the main thread. lastEdit links the focus listener to the background
 * tap, which hides the keyboard.
 */
package com.tellanix.uim.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.tellanix.uim.App
import com.tellanix.uim.BaseFragment
import com.tellanix.uim.FeatureFlags
import com.tellanix.uim.R
import com.tellanix.uim.ResourceIds
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.hideKeyboard
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.removeHttp
import com.tellanix.uim.utils.DialogManager
import com.tellanix.uim.work.WorkScheduler
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

class LoginFragment : BaseFragment() {
    /**
     * The EditText that last gained focus. onEditFocusChanged sets it and clickBackground reads
     * it, and losing focus never clears it.
     */
    private var lastEdit: EditText? = null

    /**
     * The login button, the sign-up button and the terms layout all share this listener, but only
     * the two button ids have a branch.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.btn_login -> {
                    // Each failed check has already shown its own dialog, so this only stops
                    // before the fields are read.
                    if (hasErrorOnLoginData) return
                    val id = requireView().findViewById<EditText>(ResourceIds.login_enter_id).text.toString()
                    val pw = requireView().findViewById<EditText>(ResourceIds.login_enter_password).text.toString()
                    executeLogin(id, pw)
                }
                R.id.btn_sign_up -> {
                    // Opens SignUpFragment with argument 0 and hides the bottom bar.
                    mFragmentNavigation?.pushFragment(SignUpFragment.newInstance(0))
                    mFragmentNavigation?.showBottomBar(View.GONE)
                }
            }
        }
    }

    private fun executeLogin(id: String, pw: String) {
        // Without an attached activity nothing is opened or shown, because the dialogs and the
        // activity-scoped task listeners need it.
        val activity = activity ?: return

        // The stored domain's host stays where one is stored
        val host = RealmManager.findServerDomain("default")?.domain ?: "https://app.example".removeHttp()
        // Open the default realm with placeholder credentials until the login succeeds
        RealmManager.getInstance().openRealm(
            "default",
            host,
            null,
            "n/a",
            "n/a",
            "default",
            false,
            false
        )
        // The last-login time is written before the remote login runs, so it changes even if the
        // login later fails.
        RealmManager.getInstance().updateLastLogin("default", Date())

        DialogManager.getInstance().showWaitDialog(activity)
        val notifier = FriendPushNotifier.getInstance()
        // login returns a Play services Task, and both listeners are scoped to the activity, so
        // they are removed when it stops.
        val loginTask = notifier.login(id, pw)
        loginTask.addOnSuccessListener(activity) {
            // A missing or non-numeric remote ID, or a missing login or password, ends the
            // listener with the login failure message.
            val remoteID: Int = it.remoteID?.toIntOrNull() ?: run { showLoginFailed(); return@addOnSuccessListener }
            val loginID: String = it.login ?: run { showLoginFailed(); return@addOnSuccessListener }
            val password: String = it.remotePW ?: run { showLoginFailed(); return@addOnSuccessListener }
            // An empty deviceID counts as unbound: "" passes, the same value as App.uuid passes,
            // and only a different non-empty ID blocks the login.
            val deviceID: String = it.deviceID
            // The account is already bound to another device
            if (deviceID.isNotEmpty() && it.deviceID != App.uuid) {
                DialogManager.getInstance().showConfirmDialog(this@LoginFragment.activity, R.string.message_duplicate_device_logout)
                return@addOnSuccessListener
            }

            // Reached only after all three fields parsed and the device check passed, so the wait
            // dialog is dismissed only on this path.
            DialogManager.getInstance().dismiss()
            FriendPushNotifier.getInstance("default")
            // Reopens the same realm name and host with the remote ID, login ID and password, and
            // with both flags now true.
            RealmManager.getInstance().openRealm("default", host,
                remoteID, loginID, password, "default", true, true) { migration ->
                CoroutineScope(Dispatchers.Main).launch {
                    WorkScheduler.enqueueFetchDialog("default", true)

                    // Navigation is reset only after the fetch work for "default" has been queued.
                    mFragmentNavigation?.resetFragments()
                }
            }
        }
        // Any failure of the remote task shows the same message as an incomplete success result.
        loginTask.addOnFailureListener(activity, OnFailureListener {
            DialogManager.getInstance().showConfirmDialog(this@LoginFragment.activity, R.string.text_login_faild)
        })
    }

    /**
     * Used by the three field checks in the success listener, so each one reports the same failure
     * text.
     */
    private fun showLoginFailed() {
        DialogManager.getInstance().showConfirmDialog(activity, R.string.text_login_faild)
    }

    /**
     * Checks run in the order terms, ID, password and stop at the first failure, so only one
     * dialog appears. For example, with the box unchecked and both fields empty, only the
     * affirmation message shows. The terms check applies only while its layout is visible.
     */
    private val hasErrorOnLoginData: Boolean
        get() {
            if (requireView().findViewById<ConstraintLayout>(ResourceIds.login_terms_check_layout).visibility == View.VISIBLE) {
                if (!requireView().findViewById<CheckBox>(ResourceIds.i_agree).isChecked) {
                    DialogManager.getInstance().showConfirmDialog(activity, R.string.login_affirmation)
                    return true
                }
            }
            if (requireView().findViewById<EditText>(ResourceIds.login_enter_id).text.isNullOrEmpty()) {
                DialogManager.getInstance().showConfirmDialog(activity, R.string.login_enter_id)
                return true
            }
            if (requireView().findViewById<EditText>(ResourceIds.login_enter_password).text.isNullOrEmpty()) {
                DialogManager.getInstance().showConfirmDialog(activity, R.string.login_enter_password)
                return true
            }
            return false
        }

    private val clickBackground: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            lastEdit?.let {
                it.hideKeyboard()
            }
        }
    }

    private val onEditFocusChanged: View.OnFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Only gaining focus updates lastEdit, and a view that is not an EditText sets it to
            // null.
            if (hasFocus) lastEdit = v as? EditText
        }
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_login
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // INVISIBLE hides the sign-up button and blocks taps but keeps its space in the layout.
        requireView().findViewById<Button>(ResourceIds.btn_sign_up).visibility = View.INVISIBLE
        // The terms checkbox is required only while the mock server flag is on, because
        // hasErrorOnLoginData checks it only when this layout is visible.
        requireView().findViewById<ConstraintLayout>(ResourceIds.login_terms_check_layout).visibility = if (FeatureFlags.mockServerEnabled) View.VISIBLE else View.GONE
        // A tap on the background hides the keyboard of the last focused field.
        requireView().findViewById<ConstraintLayout>(ResourceIds.layout_root).setOnClickListener(clickBackground)
        requireView().findViewById<ConstraintLayout>(ResourceIds.login_terms_check_layout).setOnClickListener(clickListener)
        requireView().findViewById<Button>(ResourceIds.btn_login).setOnClickListener(clickListener)
        requireView().findViewById<Button>(ResourceIds.btn_sign_up).setOnClickListener(clickListener)
        requireView().findViewById<EditText>(ResourceIds.login_enter_id).onFocusChangeListener = onEditFocusChanged
        requireView().findViewById<EditText>(ResourceIds.login_enter_password).onFocusChangeListener = onEditFocusChanged
    }

    companion object {
        @JvmStatic
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
