/*
 * Login screen host that either sends the user straight to MainActivity or drives an automatic
 * sign-up. onCreate builds a FragNavController whose root is AutoSignUpFragment, and onStart pulls
 * a chat room id out of a push notification's "custom" JSON. onResume registers for event-bus
 * events and runs doFlow, which stops at a first-start dialog or a camera and microphone
 * permission dialog and otherwise opens MainActivity after a one-second delay. autoSignUp
 * initializes the chat manager when needed, requests an account and retries failures a limited
 * number of times; on success it registers the account under the "default" domain before opening
 * MainActivity.
 */
package com.tellanix.uim.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tellanix.uim.App;
import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.fragment.AutoSignUpFragment;
import com.tellanix.uim.fragment.PermissionCameraMicFragment;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.fcm.FcmCommands;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.LoadingRotate;
import com.tellanix.uim.utils.observer.SignUpEvent;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.eventbus.Subscribe;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.ncapdevi.fragnav.FragNavController;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLoginActivity extends BaseActivity implements BaseFragment.FragmentNavigation, FragNavController.RootFragmentListener, FragNavController.TransactionListener {

    private static final String TAG = "LoginActivity";
    private final int INDEX_LOGIN = 0;
    private final int INDEX_SIGN_UP = 1;

    BottomNavigationView mBottomBar;

    private FragNavController mNavController;
    private String roomIDByNotification = "";
    private String commandString = "";
    private int tryAutoSignUp = 0;

    /**
     * Runs on every onResume, so each check repeats until it passes; the first-start flag is
     * cleared only when the user confirms the dialog.
     */
    private void doFlow() {
        if (App.shared().isFirstStarted()) {
            showAutoStartWaring();
            return;
        }
        if (!grantedCamMicPermission()) {
            showRationaleForCamMic();
            return;
        }
        ExtensionsKt.runMain((long)1000, () -> {
            startMainActivity();
            return null;
        });
    }

    /**
     * Shows the loading indicator, stores the alias for the "default" domain and registers the
     * account under that domain, using a stored server domain when one exists and a built-in host
     * otherwise. The completion callback is moved to the UI thread before it starts MainActivity
     * or shows the failure dialog.
     */
    private void processAutoSignUpSuccess(APIUser user) {
        EventObserver.shared().post(new LoadingRotate(true));
        RealmManager.setAlias("default", user.getAlias());
        ServerDomain stored = RealmManager.findServerDomain("default");
        RealmManager.addRealm("default", stored != null ? stored.getDomain() : ExtensionsKt.removeHttp("https://chat.host.example"),
            user.getRemoteID(), user.getLogin(),
            user.getRemotePW(), "default", true,
                true, isSuccess -> {
                    this.runOnUiThread(() -> {
                        if (isSuccess) {
                            startMainActivity();
                        } else {
                            processLoginFailed();
                        }
                    });
                    return null;
                });
    }

    /**
     * Hides the loading indicator and offers a retry; pressing it calls autoSignUp again, which
     * can lead back here after further failures.
     */
    private void processLoginFailed() {
        EventObserver.shared().post(new LoadingRotate(false));
        DialogManager.getSharedInstance().showRetryDialog(this, R.string.message_operation_failed, (dialog, which) -> {
            EventObserver.shared().post(new LoadingRotate(false));
            autoSignUp();
        });
    }

    /**
     * Confirming clears the first-start flag, so doFlow moves past this step on the next resume,
     * and opens a help page through an ACTION_VIEW intent.
     */
    private void showAutoStartWaring() {
        DialogManager.getSharedInstance().showConfirmDialog(ExtensionsKt.weak(this), (MaterialDialog.SingleButtonCallback) (dialog, which) -> {
            App.shared().setFirstStarted(false);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://help.host.example/autostart"));
            startActivity(intent);
        });

    }

    /**
     * The confirm callback is empty, so this dialog only informs; doFlow shows it again on each
     * resume until both permissions are granted. An IllegalStateException from showDialog is
     * caught, and in that case the dialog is not shown.
     */
    private void showRationaleForCamMic() {
        PermissionCameraMicFragment cameraMicFragment = new PermissionCameraMicFragment();
        cameraMicFragment.setCallBack(confirmed -> {
        });
        try {
            showDialog(cameraMicFragment);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * When the chat manager is already logged in, a single sign-up request is made and any failure
     * goes straight to processLoginFailed. Otherwise initialization and sign-up are chained, and
     * failures there are retried.
     */
    public void autoSignUp() {
        if (QuickbloxManagerBase.getOrCreate().isLoggedIn()) {
            Task<APIUser> task = FriendPushNotifier.getDefaultInstance().autoSignUp();
            task.addOnSuccessListener(this, (OnSuccessListener<APIUser>) user -> {
                processAutoSignUpSuccess(user);
            });
            task.addOnFailureListener(this, e -> {
                processLoginFailed();
            });
        } else {
            QuickbloxManagerBase.getOrCreate().initialize().continueWithTask(task -> {
                // A failed initialization is reported here and turned into a cancelled task, so
                // the next step sees isCanceled and does not report the failure a second time.
                if (!task.isSuccessful()) {
                    Log.i(TAG, "configureSDK Failed");
                    processLoginFailed();
                    return Tasks.forCanceled();
                }
                return FriendPushNotifier.getDefaultInstance().autoSignUp();
            }).continueWith(task -> {
                if (task.isSuccessful()) {
                    processAutoSignUpSuccess(task.getResult());
                    return null;
                }
                else if (task.isCanceled()) {
                    return null;
                }
                else {
                    Log.i(TAG, "APIUser Failed e="+task.getException());
                    // Only this increment touches tryAutoSignUp, so the limit counts across the
                    // life of the activity: failures 1 to 10 each retry, and the 11th shows the
                    // retry dialog.
                    tryAutoSignUp++;
                    if (tryAutoSignUp <= 10) {
                        autoSignUp();
                    } else {
                        processLoginFailed();
                    }
                    return null;
                }
            });
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_login;
    }

    public void clearStack() {
        mNavController.clearStack();
    }

    @Override
    protected void configureBottomBar() {
        // Needs mBottomBar, which ButterKnife.bind in onCreate fills before onCreate calls this.
        showBottomBar(View.GONE);
        mBottomBar.setSelectedItemId(0);
    }

    /**
     * Guava event-bus handler, delivered only while the activity is registered, which is between
     * onResume and onPause.
     */
    @Subscribe
    public void event(SignUpEvent event) {
        Task task = FriendPushNotifier.getDefaultInstance().signUp(event.getAccount(), event.getEmail(), event.getFullname(), event.getPassword());
        // Complete fires on both outcomes, so the progress dialog is dismissed whether the request
        // succeeds or fails.
        task.addOnCompleteListener(this, completedTask -> {
            DialogManager.getSharedInstance().dismiss();
        });
        task.addOnSuccessListener(this, (OnSuccessListener<Void>) avoid -> {
            // Clearing the stack leaves the root AutoSignUpFragment as the current fragment; the
            // cast on the next line relies on this to pass in the new account.
            clearStack();
            ((AutoSignUpFragment) mNavController.getCurrentFrag()).setAccount(event.getAccount());
        });
        task.addOnFailureListener(this, e -> {
            DialogManager.getSharedInstance().showMessageDialog(BaseLoginActivity.this, R.string.message_signup_failed);
        });
    }

    @Override
    public Fragment getCurrentFragment() {
        return (BaseFragment) mNavController.getCurrentFrag();
    }

    @Override
    public void resetFragments() {
    }

    @Override
    public Fragment getRootFragment(int index) {
        // Only index 0 has a root fragment, the AutoSignUpFragment; any other index throws.
        switch (index) {
            case 0:
                return AutoSignUpFragment.newInstance(0);
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }

    @Override
    public void onBackPressed() {
        // Below the root, Back pops one screen and keeps the bottom bar hidden; at the root it
        // falls through to the default behaviour.
        if (!mNavController.isRootFragment()) {
            mNavController.popFragment();
            showBottomBar(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCenter.start(getApplication(), "YOUR_APP_CENTER_SECRET", Crashes.class);

        ButterKnife.bind(this);

        // Passing savedInstanceState lets the controller restore the stack that
        // onSaveInstanceState saved.
        FragNavController.Builder builder = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.container);

        builder.transactionListener(this);
        builder.rootFragmentListener(this, 2);

        mNavController = builder.build();

        configureBottomBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulled so that the transaction callbacks and the push, pop, replace and switch methods,
        // which check for null, do nothing after destruction.
        mNavController = null;
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if ((null==mNavController)||(null==getSupportActionBar())) {
            return ;
        }

        // The Up arrow shows only while a screen sits above the root.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!mNavController.isRootFragment());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!mNavController.isRootFragment()) {
                    mNavController.popFragment();
                    showBottomBar(View.GONE);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        EventObserver.shared().unRegister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventObserver.shared().register(this);

        // doFlow runs on each resume, including when the user returns from the help page or from
        // settings.
        doFlow();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears the launcher badge count each time the screen starts.
        ShortcutBadger.applyCount(App.shared().getApplicationContext(),0);

        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // A "custom" extra holds the notification's JSON; when its "cmd" parses to the Chat
        // command, the room id is kept for startMainActivity.
        if (null != extras && extras.keySet().contains("custom")) {
            String jsonString = extras.getString("custom");
            Log.i(TAG, "notification start jsonString="+jsonString);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                // Returns quietly when there is no command or the command is empty.
                if (jsonObject.opt("cmd")==null) return;

                this.commandString = jsonObject.getString("cmd");
                if (TextUtils.isEmpty(this.commandString)) return;

                FcmCommands.PushCommand command = FcmCommands.PushCommand.parse(this.commandString);
                if (command == FcmCommands.PushCommand.Chat) {
                    this.roomIDByNotification= jsonObject.optString("roomID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        if ((null==mNavController)||(null==getSupportActionBar())) return;

        getSupportActionBar().setDisplayHomeAsUpEnabled(!mNavController.isRootFragment());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void popFragment() {
        if (null != mNavController) mNavController.popFragment();
    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (null != mNavController) mNavController.pushFragment(fragment);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        if (null != mNavController) mNavController.replaceFragment(fragment);
    }

    @Override
    public void showBottomBar(int state) {
        mBottomBar.setVisibility(state);
    }

    /**
     * Forwards every launch extra plus any notification room id, switches screens without
     * animation, and finishes this activity so Back from MainActivity does not return here.
     */
    protected void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(null!=getIntent().getExtras()){
            intent.putExtras(getIntent().getExtras());
        }
        if (!TextUtils.isEmpty(roomIDByNotification)) intent.putExtra("roomID", roomIDByNotification);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void switchTabFragment(int tab) {
        if (null != mNavController) mNavController.switchTab(tab);
    }

}
