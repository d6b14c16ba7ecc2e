/*
 * Hosts the main bottom-tab screen. A FragNavController keeps one back stack per tab and also
 * holds the pushed chat, call, login and password fragments. onResume registers a broadcast
 * receiver and the RTC event observer, and onPause unregisters both, so they are live only while
 * the activity is in front. Each resume can restart to the login activity after a long pause, show
 * the incoming-call view, open a room named in the launch intent and call tryLogin. tryLogin logs
 * out every session for a realm and then logs in again as one Task chain. It then checks whether
 * the user still needs to set a name, and a failure shows a snackbar.
 */
package com.tellanix.uim.activity

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

import com.tellanix.uim.App
import com.tellanix.uim.BaseActivity
import com.tellanix.uim.BaseFragment
import com.tellanix.uim.FeatureFlags
import com.tellanix.uim.R
import com.tellanix.uim.getCurrentDomainId
import com.tellanix.uim.runMain
import com.tellanix.uim.showUploadDialog
import com.tellanix.uim.removeHttp
import com.tellanix.uim.weak
import com.tellanix.uim.keepalive.KeepAliveManager
import com.tellanix.uim.api.FriendPushNotifier
import com.tellanix.uim.quickblox.QuickbloxManagerBase
import com.tellanix.uim.fragment.ApplicationFragment
import com.tellanix.uim.fragment.BaseCallFragment
import com.tellanix.uim.fragment.BaseChatFragment
import com.tellanix.uim.fragment.BaseWebViewFragment
import com.tellanix.uim.fragment.ChatMessageFragment
import com.tellanix.uim.fragment.ContactFragment
import com.tellanix.uim.fragment.DreamgemFragment
import com.tellanix.uim.fragment.IncomingcallViewFragment
import com.tellanix.uim.fragment.LoginFragment
import com.tellanix.uim.fragment.MoreInfoFragment
import com.tellanix.uim.fragment.PasswordFragment
import com.tellanix.uim.manager.api.models.APIUser
import com.tellanix.uim.manager.exception.QuickbloxInitException
import com.tellanix.uim.manager.exception.SDKParamsException
import com.tellanix.uim.manager.exception.UnauthorizedException
import com.tellanix.uim.manager.realm.RealmManager
import com.tellanix.uim.manager.realm.viewmodel.InvitesViewModel
import com.tellanix.uim.service.DeleteMessageJobIS
import com.tellanix.uim.service.RestartService
import com.tellanix.uim.utils.BroadcastUtils
import com.tellanix.uim.utils.DateUtils2
import com.tellanix.uim.utils.DialogManager
import com.tellanix.uim.utils.observer.EventObserver
import com.tellanix.uim.utils.observer.RTCSessionEvent
import com.tellanix.uim.utils.observer.model.RTCSessionType
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.ncapdevi.fragnav.FragNavController

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Date

/**
 * Subclasses can move the chat and friends badges to other tabs by overriding the two tab-index
 * methods, and can replace the tab selection listener.
 */
open class BaseMainActivity : BaseActivity(),
    BaseFragment.FragmentNavigation,
    FragNavController.TransactionListener,
    FragNavController.RootFragmentListener {

    private val TAG = "MainActivity"
    /**
     * Built in onCreate; every navigation call goes through a safe call, so before that it does
     * nothing.
     */
    private var mNavController: FragNavController? = null
    /**
     * Armed by the first exitApp call and reset by job after 3.5 seconds; while true, the next
     * exitApp finishes the activity.
     */
    private var canExitApp = false
    /**
     * Set when popFragment runs while the app is not active; onResume clears it and replays that
     * single pop.
     */
    private var doPopFragment = false
    /**
     * True from onRestart until the next onPause.
     */
    private var isRestarted = false
    /**
     * Records whether the keyguard was locked when the incoming-call view opened, so ending or
     * rejecting the call calls letScreenOn(false, false) only in that case.
     */
    private var isScreenOff = false

    /**
     * Registered in setupBadgesReceiver on each resume and unregistered and nulled in onPause, so
     * at most one registration exists at a time.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Passed to the InvitesViewModel factory; the model reports an invite count through it, and
     * that count shows or hides the dot on the friends tab.
     */
    private val inviteCallBack: (Int) -> Unit by lazy { { setBottomBarInviteNote(it) } }
    private var invitesViewModel: InvitesViewModel? = null
    /**
     * Cleared in onDestroy, which also clears the model it holds.
     */
    private val invitesViewModelStore = ViewModelStore()

    /**
     * Time of the login attempt made in onResume; changedNetworkStatus skips its own attempt
     * within 2000 ms of it.
     */
    private var lastOnResumeTryLoginMillis: Long = 0
    // The "Me" row, watched while it is not stored yet (see checkUserName).
    private var meStored: io.realm.RealmResults<com.tellanix.uim.manager.realm.entities.User>? = null
    // The name prompt is shown once while in front (onPause dismisses it): the stored row and the sign-in both ask for it.
    private var namePrompted = false
    /**
     * The 3.5-second coroutine that disarms canExitApp; cancelled in onDestroy.
     */
    private var job: Job? = null
    /**
     * Only set on API 21 and later.
     */
    private var mJobManager: KeepAliveManager? = null

    /**
     * Child index of the chat item in the bottom bar (where the unread badge is added) and the tab
     * that switchToChatList opens.
     */
    protected open fun getChatTabIndex(): Int = 0

    /**
     * Child index of the bottom-bar item that gets the invite dot.
     */
    protected open fun getFriendsTabIndex(): Int = 1

    override fun layoutRes() = R.layout.activity_bottom_tabs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        subscribeDisposable()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mJobManager = KeepAliveManager.getInstance(this)
            mJobManager?.scheduleAliveJob()
        }

        // Passing savedInstanceState lets the controller restore its tab stacks after recreation;
        // onSaveInstanceState writes them back.
        mNavController = FragNavController.newBuilder(savedInstanceState, supportFragmentManager, R.id.container)
            .apply {
                transactionListener(this@BaseMainActivity)
                // Declares 5 root tabs, but getRootFragment only maps indexes 0 to 3; any other
                // index gets a chat list.
                rootFragmentListener(this@BaseMainActivity, 5)
            }
            .build()

        // checkPushPasswordFragment reads this flag in onStart and pushes the password page only
        // while it is false.
        App.shared().isLockerShow = false

        // Selecting the chat item runs the selection listener, so the chat tab is shown at start.
        configureBottomBar()

        if (this != null) {
            // The store is this instance's own, so a recreated activity gets a model over its own
            // callback that shows the invite dot.
            invitesViewModel = ViewModelProvider(invitesViewModelStore, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>) = InvitesViewModel(inviteCallBack) as T
            }).get(InvitesViewModel::class.java)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mNavController?.onSaveInstanceState(outState)
    }

    /**
     * Tab roots in bottom-bar order: chat list, contacts, applications, more info.
     */
    override fun getRootFragment(index: Int): Fragment {
        when (index) {
            0 -> return BaseChatFragment.newInstance(0)
            1 -> return ContactFragment.newInstance(0)
            2 -> return ApplicationFragment.newInstance()
            3 -> return MoreInfoFragment.newInstance(0)
        }
        return BaseChatFragment.newInstance(0)
    }

    /**
     * The up arrow shows only while a non-root fragment is on top; a null controller makes the
     * comparison false and hides it.
     */
    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        supportActionBar?.setDisplayHomeAsUpEnabled(
            mNavController?.isRootFragment() == false
        )
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType?) {
        supportActionBar?.setDisplayHomeAsUpEnabled(
            mNavController?.isRootFragment() == false
        )
    }

    /**
     * Ignored unless the top fragment is a BaseFragment. At a tab root, the chat, Dreamgem and
     * web-view fragments first handle back themselves until canExit() returns true, and any other
     * root goes to the double-press exit.
     */
    override fun onBackPressed() {
        val fragment = mNavController?.getCurrentFrag()
        if (fragment != null && fragment is BaseFragment) {
            if (mNavController == null || mNavController?.isRootFragment() == true) {
                if (fragment is BaseChatFragment) {
                    if (fragment.canExit()) exitApp()
                    else fragment.onBackPressed()
                } else if (fragment is DreamgemFragment) {
                    if (fragment.canExit()) exitApp()
                    else fragment.onBackPressed()
                } else if (fragment is BaseWebViewFragment) {
                    if (fragment.canExit()) exitApp()
                    else fragment.onBackPressed()
                } else {
                    exitApp()
                }
            } else {
                // Above the root, each fragment type handles back its own way; a plain fragment is
                // popped through popFragment, which may defer the pop.
                when (fragment) {
                    is ChatMessageFragment -> {
                        if (fragment.canExit())
                            switchToChatList()
                        else
                            fragment.onBackPressed()
                    }
                    is BaseCallFragment -> fragment.onBackPressed()
                    is IncomingcallViewFragment -> fragment.onBackPressed()
                    is PasswordFragment -> if (App.shared().isLockerShow) exitApp() else fragment.backToPreviousFragment()
                    is BaseWebViewFragment -> if (fragment.canExit()) exitApp() else fragment.onBackPressed()
                    is LoginFragment -> exitApp()
                    else -> popFragment()
                }
            }
        }
    }

    /**
     * Forwards a Home press or task switch to the fragment on top.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        (mNavController?.getCurrentFrag() as? BaseFragment)?.onHomePressed()
    }

    /**
     * A tap on the item that is already selected clears that tab's stack back to its root. Because
     * of this, calling configureBottomBar while chat is selected resets the chat tab.
     */
    override fun configureBottomBar() {
        findViewById<BottomNavigationView>(R.id.view_bottom_bar).setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        findViewById<BottomNavigationView>(R.id.view_bottom_bar).setOnNavigationItemReselectedListener { mNavController?.clearStack() }
        findViewById<BottomNavigationView>(R.id.view_bottom_bar).setSelectedItemId(R.id.bb_menu_chat)
    }

    fun clearStack() {
        mNavController?.clearStack()
    }

    /**
     * Pops one fragment, then selects the given menu item; the selection listener then switches
     * the tab.
     */
    open fun switchTabFragment(fragmentId: Int) {
        mNavController?.popFragment()
        findViewById<BottomNavigationView>(R.id.view_bottom_bar)?.setSelectedItemId(fragmentId)
    }

    protected fun switchTabPage(index: Int) {
        // The bottom bar is made visible on every tab switch before the switch happens.
        showBottomBar(View.VISIBLE)
        mNavController?.switchTab(index)
    }

    /**
     * The getter builds a new listener on each read. Each menu id maps to a tab index, and
     * returning true keeps the tapped item shown as selected; unknown ids change nothing.
     */
    protected open val onNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener
        get() = BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.bb_menu_chat -> switchTabPage(0)
                R.id.bb_menu_contact -> switchTabPage(1)
                R.id.bb_menu_bulletin -> switchTabPage(2)
                R.id.bb_menu_more -> switchTabPage(3)
            }
            true
        }

    /**
     * Only the second call inside the 3.5-second window disposes subscriptions and finishes; the
     * first shows the press-again toast.
     */
    private fun exitApp() {
        if (canExitApp) {
            safelyDispose()
            finish()
        } else {
            // A second back press within 3.5 seconds leaves the app
            canExitApp = true
            val pressAgainMessage = String.format(
                resources.getString(R.string.message_click_again_to_leave),
                resources.getString(R.string.app_name)
            )
            Toast.makeText(this, pressAgainMessage, Toast.LENGTH_LONG).show()
            job = GlobalScope.launch {
                delay(3500)
                canExitApp = false
            }
        }
    }

    /**
     * Pops one fragment, switches to the chat tab, marks the chat item selected and shows the
     * bottom bar.
     */
    private fun switchToChatList() {
        mNavController?.popFragment()
        mNavController?.switchTab(getChatTabIndex())
        findViewById<BottomNavigationView>(R.id.view_bottom_bar).setSelectedItemId(R.id.bb_menu_chat)
        showBottomBar(View.VISIBLE)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent lets the next onResume read the roomID extra from the new intent.
        setIntent(intent)
    }

    override fun pushFragment(fragment: Fragment?) {
        // Null fragments are ignored.
        fragment?.let {
            mNavController?.pushFragment(it)
        }
    }

    override fun popFragment() {
        // While in the background the pop is deferred to onResume
        doPopFragment = !App.isAppActive
        if (doPopFragment) return
        // The bar hides while a pushed fragment remains and shows again once the pop reaches a tab
        // root.
        mNavController?.popFragment()
        showBottomBar(if (mNavController?.isRootFragment() == false) View.GONE else View.VISIBLE)
    }

    override fun replaceFragment(fragment: Fragment) {
        mNavController?.replaceFragment(fragment)
    }

    override fun resetFragments() {
        // With the app marked destructed and a session still present, the activity restarts to
        // login. Otherwise the stack is cleared, chat is reselected, and the login page is pushed
        // when no server domain is stored.
        if (App.shared().isDestructed && QuickbloxManagerBase.getOrCreate().hasSession("$TAG ,resetFragments")) {
            restartActivity(false)
        } else {
            clearStack()
            configureBottomBar()
            if (isNeedToPushLoginFragment()) pushFragment(LoginFragment.newInstance())
            showBottomBar(if (mNavController?.isRootFragment() == false) View.GONE else View.VISIBLE)
        }
    }

    /**
     * Returns null when the controller is null or the top fragment is not a BaseFragment.
     */
    override fun getCurrentFragment(): Fragment? {
        mNavController?.getCurrentFrag().let {
            return it as? BaseFragment
        }
    }

    override fun showBottomBar(visibility: Int) {
        // Badges are recounted only when the bar goes from hidden to visible, so repeated VISIBLE
        // calls do not recount.
        if (findViewById<BottomNavigationView>(R.id.view_bottom_bar).getVisibility() != visibility && visibility == View.VISIBLE) {
            setBottomBarBadges(BroadcastUtils.refreshBadgeCount(applicationContext))
        }
        findViewById<BottomNavigationView>(R.id.view_bottom_bar).setVisibility(visibility)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Up works like back for pushed fragments: a chat message returns to the chat list,
            // and anything else is popped. The event is consumed even at a root.
            android.R.id.home -> {
                if (mNavController != null && mNavController?.isRootFragment() == false) {
                    if (mNavController?.getCurrentFrag() is ChatMessageFragment)
                        switchToChatList()
                    else {
                        mNavController?.popFragment()
                        showBottomBar(if (mNavController?.isRootFragment() == false) View.GONE else View.VISIBLE)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        FriendPushNotifier.getInstance(getCurrentDomainId()).prepareServerDomain()
        RestartService.startConnect(this)
        App.isAppActive = true
        Log.i(TAG, "onResume TimeDiff= " + DateUtils2.secondsSince(Date(App.shared().getPauseTime())))

        // After more than 300 seconds in the background the app starts over from the login screen
        if (App.shared().getPauseTime() > 0 && DateUtils2.secondsSince(Date(App.shared().getPauseTime())) > 300 &&
            (!QuickbloxManagerBase.getSessionInfo().isConnected() && !App.shared().isCameraOrRecorderOpen)
        ) {
            App.shared().setPauseTime(0)
            restartActivity(false)
            return
        }

        // Reset so a later resume does not act on the same pause.
        App.shared().setPauseTime(0)
        App.shared().setCameraOrRecorder(false)
        setupBadgesReceiver()
        // Read before the extra is removed, so a later resume will not open the same room again.
        val roomIDByNotification = roomIDByNotification
        intent.removeExtra("roomID")
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Delivers RTCSessionEvent to event(); undone in onPause.
        EventObserver.shared().register(this)
        if (doPopFragment) {
            doPopFragment = false
            popFragment()
        }
        // The version check is delayed 500 ms so it can be cancelled below if the call view takes
        // over.
        val checkVersionJob = runMain(500) { checkVersion() }

        val rtcState = QuickbloxManagerBase.getSessionInfo()
        // A connected session with no call view on screen gets the incoming-call view.
        if (rtcState.isConnected() && !isCallViewExist()) {
            checkVersionJob.cancel()
            incomingCallView(rtcState.sessionToken)
        }

        Log.i(TAG, "roomIDByNotification = $roomIDByNotification")
        if (!TextUtils.isEmpty(roomIDByNotification)) BroadcastUtils.broadcastEnterRoom(
            roomIDByNotification
        )
        // Stamped before tryLogin so a network callback arriving at the same time does not start a
        // second attempt.
        lastOnResumeTryLoginMillis = Date().time
        setBottomBarBadges(BroadcastUtils.refreshBadgeCount(applicationContext))
        tryLogin()
    }

    override fun onRestart() {
        super.onRestart()
        isRestarted = true
    }

    override fun onStart() {
        super.onStart()
        // Resets the launcher icon badge to 0 on every start.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(applicationContext, 0)
        checkPushPasswordFragment()
    }

    override fun onPause() {
        // Marks the app inactive first, so any popFragment from here on is deferred to the next
        // onResume.
        App.isAppActive = false
        isRestarted = false
        DialogManager.getInstance().dismiss()
        // Reset so the next stay in front may prompt for a name once again.
        namePrompted = false
        EventObserver.shared().unRegister(this)
        broadcastReceiver?.let {
            unregisterReceiver(broadcastReceiver)
        }
        broadcastReceiver = null
        super.onPause()
    }

    override fun onDestroy() {
        // Teardown order: stop the exit timer, detach the Realm listener, reject a pending
        // incoming call, then destroy every call manager and clear the incoming flag.
        job?.cancel()
        job = null
        meStored?.removeAllChangeListeners()
        if (App.shared().isIncomingNewSession()) {
            QuickbloxManagerBase.getOrCreate().rejectCall()
        }
        QuickbloxManagerBase.destroyAll()
        App.shared().setIncomingNewSession(false)
        invitesViewModelStore.clear()
        super.onDestroy()
    }

    /**
     * Handles four actions: a badge count, a notification that opens a room, a return to the chat
     * list and a restart to login.
     */
    private fun setupBadgesReceiver() {

        val filter = IntentFilter()
        filter.addAction("ACTION_BADGEcom.tellanix.uim")
        filter.addAction("ACTION_NOTIFICATIONcom.tellanix.uim")
        filter.addAction("ACTION_RESTART")
        filter.addAction("BROADCAST_RETURN_CHATLIST")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action ?: return
                when (action) {
                    "ACTION_BADGEcom.tellanix.uim" -> {
                        // A broadcast without KEY_BADGE gives -1, which hides the badge.
                        val count = intent.getIntExtra("KEY_BADGE", -1)
                        setBottomBarBadges(count)
                    }
                    "ACTION_NOTIFICATIONcom.tellanix.uim" -> {
                        val bundle = intent.extras ?: return
                        // A room is not opened from a notification while a call is connected, a
                        // call view exists or the screen locker is on.
                        if (QuickbloxManagerBase.getSessionInfo()
                                .isConnected() || isCallViewExist() || App.shared().isScreenLocker()
                        ) {
                            return
                        }
                        val roomID = bundle.getString("roomID") ?: return
                        enterRoom(roomID)
                    }
                    "BROADCAST_RETURN_CHATLIST" -> {
                        clearStack()
                        configureBottomBar()
                    }
                    "ACTION_RESTART" -> {
                        restartActivity(false)
                    }
                }
            }
        }
        // On API 33 and later the receiver is registered not exported, so other apps' broadcasts
        // cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
    }

    /**
     * Checks App.checkPassCode as it stands on entry, then reloads it from isScreenLocker. The
     * page is pushed only when the locker is on, not already shown, and isRestartAndShowPass is
     * still true. restartActivity(false) sets that flag to false, and each onStart sets it back to
     * true.
     */
    private fun checkPushPasswordFragment() {
        if (App.checkPassCode) {
            if (App.shared().isScreenLocker && App.shared().isLockerShow == false && App.shared().isRestartAndShowPass) {
                clearStack()
                pushFragment(PasswordFragment.newInstance(0, "valid"))
                showBottomBar(View.GONE)
            }
        }
        App.checkPassCode = App.shared().isScreenLocker
        App.shared().isRestartAndShowPass = true
    }

    /**
     * Takes the call state and group flag from the manager of the given realm. When the call ends,
     * the fragment is popped and the screen turned back on only if the keyguard was locked when
     * the call came in.
     */
    private fun showCallView(realmIdentifier: String) {
        val listener: BaseCallFragment.BaseCallListener = object : BaseCallFragment.BaseCallListener {
            override fun didEndRTCCall(realmIdentifier: String?) {
                popFragment()
                if (isScreenOff) letScreenOn(false, false)
            }
        }
        val fragment = BaseCallFragment.newInstance(
            QuickbloxManagerBase.getOrCreate(realmIdentifier).getCallState(),
            QuickbloxManagerBase.getOrCreate(realmIdentifier).isGroupCall(), realmIdentifier, null, null
        )
        fragment.setListener(listener)
        pushFragment(fragment)
        showBottomBar(View.GONE)
    }

    /**
     * Accepting pops the incoming view and pushes the call view. Stopping turns the screen back on
     * if needed and pops the view, while rejecting only turns the screen back on.
     */
    private fun incomingCallView(realmIdentifier: String) {
        DialogManager.getInstance().dismiss()
        val listener: IncomingcallViewFragment.OnIncomingcallListener =
            object : IncomingcallViewFragment.OnIncomingcallListener {
                override fun onIncomingCallStop() {
                    if (isScreenOff) letScreenOn(false, false)
                    popFragment()
                }

                override fun onIncomingviewAccept(realmIdentifier: String) {
                    popFragment()
                    showCallView(realmIdentifier)
                }

                override fun onIncomingviewReject() {
                    if (isScreenOff) letScreenOn(false, false)
                }
            }
        val fragment = IncomingcallViewFragment.newInstance(realmIdentifier)
        val myKM = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // On a locked keyguard the screen is woken for the call, and isScreenOff remembers to undo
        // it afterwards.
        if (myKM.isKeyguardLocked()) {
            isScreenOff = true
            letScreenOn(true, true)
        } else {
            isScreenOff = false
        }

        fragment.setListener(listener)
        showBottomBar(View.GONE)
        pushFragment(fragment)
    }

    /**
     * Guava EventBus subscriber; only NewSession events open the incoming-call view.
     */
    @com.google.common.eventbus.Subscribe
    fun event(event: RTCSessionEvent) {
        if (event.sessionType === RTCSessionType.NewSession) {
            val realmIdentifier = event.realmIdentifier
            incomingCallView(realmIdentifier)
        }
    }

    /**
     * Reads the roomID extra of the current intent, or null when the intent has no extras.
     */
    private val roomIDByNotification: String?
        get() {
            val bundle = intent.extras
            if (bundle != null) {
                Log.i(TAG, "getRoomIDByNotification bundle=$bundle")
                val roomID = bundle.getString("roomID")
                return roomID
            }
            return null
        }

    /**
     * True when any users are connected to a call or an incoming session is flagged.
     */
    private fun isCallViewExist(): Boolean {
        return QuickbloxManagerBase.hasConnectedUsers() || App.shared().isIncomingNewSession()
    }

    private var tvChatBadge: TextView? = null
    /**
     * On the first call the badge layout is inflated into the chat item; child 0 of the bar is its
     * menu view. Counts of 0 or less hide it, and the text is capped: 42 shows "42" and 1000 shows
     * "999+".
     */
    private fun setBottomBarBadges(unreadCount: Int) {

        if (tvChatBadge == null) {
            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.view_bottom_bar)
            val bottomNavigationMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView

            val itemView = bottomNavigationMenuView.getChildAt(getChatTabIndex()) as BottomNavigationItemView
            val badgeView = LayoutInflater.from(this)
                .inflate(R.layout.view_bottom_nav_bar_chat_badge, bottomNavigationMenuView, false)
            itemView.addView(badgeView)
            tvChatBadge = badgeView.findViewById(R.id.view_dot)
        }
        tvChatBadge?.visibility = if (unreadCount <= 0) View.GONE else View.VISIBLE
        tvChatBadge?.text = if (unreadCount <= 999) "$unreadCount" else "999+"
    }

    private var tvFriendBadge: TextView? = null
    /**
     * The invite note is only a dot, so its text is set once to a space, and only visibility
     * follows the count.
     */
    internal fun setBottomBarInviteNote(unreadCount: Int) {

        if (tvFriendBadge == null) {
            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.view_bottom_bar)
            val bottomNavigationMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView

            val itemView = bottomNavigationMenuView.getChildAt(getFriendsTabIndex()) as BottomNavigationItemView
            val noteView = LayoutInflater.from(this)
                .inflate(
                    R.layout.view_bottom_nav_bar_invite_note,
                    bottomNavigationMenuView, false
                )
            itemView.addView(noteView)
            tvFriendBadge = noteView.findViewById(R.id.view_dot)

            tvFriendBadge?.text = " "
        }
        tvFriendBadge?.visibility = if (unreadCount <= 0) View.GONE else View.VISIBLE
    }

    private fun checkUserName() {
        // Skipped when remote config is on or no user id is stored (0).
        if (FeatureFlags.remoteConfigEnabled) return
        val userId = RealmManager.getUserId("default")
        if (userId == 0) return
        val u = RealmManager.getRealm("default").getUser(userId)
        // The "Me" row is stored a moment after the sign-in task completes: checked again once it is.
        if (u?.name == null) {
            meStored?.removeAllChangeListeners()
            // Watches the row with this id and a non-null name; once it appears, the listener
            // removes itself and runs the check again.
            meStored = RealmManager.getInstance("default").getUsers().where().equalTo("id", userId.toLong()).isNotNull("name").findAll()
            meStored?.addChangeListener { r -> if (r.isNotEmpty()) { r.removeAllChangeListeners(); checkUserName() } }
            return
        }
        u?.let {
            // A user whose name still equals its id has not set a name yet
            if (it.id.toString() != it.name) return
            // Prompts when the name still equals the id, for example id 12345 with name "12345",
            // and only once until onPause resets namePrompted.
            if (namePrompted) return
            namePrompted = true
            showUploadDialog(this.weak())
        }
    }

    /**
     * Does nothing without the root layout. With connectionObserverDisabled the snackbar is long
     * with OK, and otherwise it stays until dismissed with Retry. Either action disconnects the
     * realm's manager, and only Retry logs in again after a successful disconnect.
     */
    private fun exit(failedMessage: Int, realmIdentifier: String) {
        val rootView =
            findViewById<RelativeLayout>(R.id.layout_activity_root) ?: return
        val snackbar: Snackbar = Snackbar.make(
            rootView, failedMessage,
            if (FeatureFlags.connectionObserverDisabled) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(
            (if (FeatureFlags.connectionObserverDisabled) R.string.action_ok else R.string.action_retry),
            View.OnClickListener {
                val taskCallback = QuickbloxManagerBase.getOrCreate(realmIdentifier)
                    .disconnect()
                taskCallback.addOnCompleteListener(
                    this@BaseMainActivity,
                    OnCompleteListener<Void?> { DialogManager.getInstance().dismiss() })


                taskCallback.addOnSuccessListener(this@BaseMainActivity, OnSuccessListener {
                    if (!FeatureFlags.connectionObserverDisabled) tryLogin()
                })
            })
        snackbar.show()
    }

    /**
     * A connected manager is disconnected first, and process runs only if that disconnect
     * succeeds; otherwise process runs at once. process releases the manager, resets the tabs,
     * sets the restart flags and starts the login activity.
     */
    private fun restartActivity(showPassPage: Boolean) {
        Log.i(TAG, "restartActivity ")
        fun process() {
            QuickbloxManagerBase.getOrCreate().release()
            clearStack()
            configureBottomBar()
            App.shared().isRestartAndShowPass = showPassPage
            App.shared().isRestart = true
            startLoginActivity()
        }
        if (QuickbloxManagerBase.getOrCreate(getCurrentDomainId()).isConnected()) {
            val task = QuickbloxManagerBase.getOrCreate().disconnect()
            task.addOnCompleteListener(this, OnCompleteListener<Void?> { DialogManager.getInstance().dismiss() })
            task.addOnSuccessListener(this, OnSuccessListener { process() })
        } else {
            process()
        }
    }

    fun enterRoom(roomId: String?) {

        // Null or empty ids are ignored.
        if (roomId.isNullOrEmpty()) return

        // With connectionObserverDisabled the realm comes from the room, and a null result opens
        // nothing; otherwise "default" is used.
        val realmIdentifier =
            if (FeatureFlags.connectionObserverDisabled)
                RealmManager.getRoomRealmIdentifier(roomId)
            else
                "default"

        realmIdentifier?.let {
            // The room is checked again after a refresh, so a room that still is not stored after
            // refreshDialog does not open.
            fun complete() {
                if (!RealmManager.getRealm(realmIdentifier).hasRoom(roomId))
                    return

                configureBottomBar()
                pushFragment(ChatMessageFragment.newInstance(roomId))
                showBottomBar(View.GONE)
            }

            if (RealmManager.getRealm(realmIdentifier).hasRoom(roomId))
                complete()
            else {
                QuickbloxManagerBase.getOrCreate(it).refreshDialog(roomId).addOnSuccessListener(
                    this,
                    OnSuccessListener {
                        complete()
                    })
            }
        }
    }

    internal fun startLoginActivity() {
        Intent(this, LoginActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK replaces the whole task with the login activity; together
            // with overridePendingTransition(0, 0) the switch has no animation.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            startActivity(this)
            overridePendingTransition(0, 0)
        }
    }

    /**
     * True only with connectionObserverDisabled on, remote config off and no stored server domain.
     */
    private fun isNeedToPushLoginFragment(): Boolean {
        return FeatureFlags.connectionObserverDisabled &&
                !FeatureFlags.remoteConfigEnabled &&
                RealmManager.getServerDomain(true, true) == null
    }

    internal fun tryLogin() {
        // Nothing to do while a call session is connected.
        if (QuickbloxManagerBase.getSessionInfo().isConnected()) return

        fun executeLoginQB(realmIdentifier: String, account: String, password: String) {
            // An already connected manager only needs the name check.
            if (QuickbloxManagerBase.getOrCreate(realmIdentifier).isConnected()) {
                checkUserName()
            } else {
                val taskContinuation = com.google.android.gms.tasks.Continuation<Void, Task<Void>> { task ->
                    if (!task.isSuccessful) {
                        // A failed logout throws here, so login is skipped and the failure
                        // listener gets that exception, or a generic one when none is set.
                        throw task.exception ?: Exception()
                    }

                    QuickbloxManagerBase.getOrCreate(realmIdentifier)
                        .login(account, password)
                }

                val taskQB: Task<Void?> =
                    QuickbloxManagerBase.logoutAll(realmIdentifier).continueWithTask(taskContinuation)

                taskQB.addOnCompleteListener(
                    this@BaseMainActivity,
                    OnCompleteListener<Void?> {
                        // Only a successful login queues message cleanup for the current user id,
                        // checks the name and marks the user online.
                        if (!it.isSuccessful) return@OnCompleteListener
                        DeleteMessageJobIS.enqueue(
                            applicationContext,
                            Intent().putExtra(
                                "qb_user_id",
                                QuickbloxManagerBase.getOrCreate(realmIdentifier).getCurrentUserId()
                            )
                        )
                        checkUserName()
                        QuickbloxManagerBase.getOrCreate(realmIdentifier).setOnline2(true)
                    })

                taskQB.addOnFailureListener(
                    this@BaseMainActivity,
                    OnFailureListener {
                        // An init error reruns the whole logout-and-login sequence, an
                        // unauthorized error marks the realm unauthorized before its snackbar, and
                        // other exception types are ignored.
                        if (it is QuickbloxInitException) {
                            executeLoginQB(realmIdentifier, account, password)
                        } else if (it is UnauthorizedException) {
                            RealmManager.setUnauthorized(realmIdentifier, true)
                            exit(R.string.message_unauthorized, realmIdentifier)
                        } else if (it is SDKParamsException) {
                            exit(R.string.message_wrong_parameter, realmIdentifier)
                        }
                    })
            }
        }

        if (FeatureFlags.connectionObserverDisabled) {
            // Without a stored domain this path shows the login page, or returns quietly when
            // remote config is on.
            val serverDomain = RealmManager.getServerDomain(true, true) ?: run {
                if (FeatureFlags.remoteConfigEnabled) return
                pushFragment(LoginFragment.newInstance())
                showBottomBar(View.GONE)
                return
            }
            executeLoginQB("default", serverDomain.account, serverDomain.password)
        } else {
            // Without a stored domain an account is created with autoSignUp and then used to log
            // in.
            val serverDomain = RealmManager.getServerDomain(true, true)
            if (serverDomain != null) {
                executeLoginQB("default", serverDomain.account, serverDomain.password)
            } else {
                FriendPushNotifier.getInstance("default").autoSignUp().addOnSuccessListener(
                    this@BaseMainActivity,
                    OnSuccessListener<APIUser?> { user ->
                        val remoteID = user?.remoteID?.toIntOrNull()
                        val login = user?.login
                        val remotePassword = user?.remotePW
                        // All four values must be present, and remoteID must parse as an Int:
                        // "123" gives 123 and "abc" gives null, which stops here.
                        if (user != null && remoteID != null && login != null && remotePassword != null) {
                            RealmManager.setAlias("default", user.alias)
                            RealmManager.saveServerDomain(
                                "default", RealmManager.findServerDomain("default")?.domain ?: "https://server.example".removeHttp(), remoteID, login, remotePassword, "default", true, true
                            ) {
                                // Once the domain is saved, the login runs on the main thread.
                                runMain {
                                    executeLoginQB("default", login, remotePassword)
                                }
                            }
                        }
                    })
            }
        }
    }

    override fun changedNetworkStatus(isAvailable: Boolean) {
        // For example, with onResume at time t, a network-available event at t+1500 ms is skipped
        // and one at t+2500 ms tries to log in.
        if (isAvailable && (Date().time - lastOnResumeTryLoginMillis >= 2000)) {
            tryLogin()
        }
    }
}
