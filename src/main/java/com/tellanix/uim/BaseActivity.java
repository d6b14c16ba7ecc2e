/*
 * Abstract base for the app's activities. onCreate inflates the layout given by layoutRes, makes
 * the status bar translucent and tints it, then pads the content root so it starts below the bar.
 * Subclasses opt into connectivity updates with subscribeDisposable and receive them through
 * changedNetworkStatus; the subscription is disposed in onDestroy. Further helpers cover a server
 * version check returned as a Task, speakerphone switching that saves and restores the audio
 * state, window flags for showing over the lock screen, permission checks, a wake lock, the
 * proximity sensor and single-instance dialogs, while onPause and onDestroy keep the App's pause
 * time current.
 */
package com.tellanix.uim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.MediaFileUtils;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class BaseActivity extends AppCompatActivity {
    private io.reactivex.disposables.Disposable internetDisposable;
    /**
     * Audio state saved by setSpeakerphoneOn(true) and restored by setSpeakerphoneOn(false).
     */
    private int savedAudioMode = -1;
    private boolean savedSpeakerOn = false;

    protected abstract int layoutRes();

    protected abstract void configureBottomBar();

    /**
     * Must run after setContentView, since it reads the first child of the content view to pad its
     * top by the status bar height; without the padding the content would sit under the
     * translucent bar.
     */
    public void setStatusBar(boolean changeColor){
        com.readystatesoftware.systembartint.SystemBarTintManager barTint = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        barTint.setStatusBarTintEnabled(changeColor);
        if(changeColor)
            barTint.setStatusBarTintResource(R.drawable.toolbar_background);
        else
            barTint.setStatusBarTintColor(android.R.color.transparent);
        // the status bar is translucent: the content starts below the tint's band
        android.view.View root = ((android.view.ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        root.setPadding(root.getPaddingLeft(), barTint.getConfig().getStatusBarHeight(), root.getPaddingRight(), root.getPaddingBottom());
    }

    /**
     * Empty hook that subclasses override to react to connectivity changes from
     * subscribeDisposable.
     */
    protected void changedNetworkStatus(boolean isConnected) {

    }

    protected void subscribeDisposable() {
        // Each activity holds its own subscription until it is destroyed. Its callback reaches
        // only this activity, through changedNetworkStatus.
        if (internetDisposable == null || internetDisposable.isDisposed())
            internetDisposable = com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork.observeInternetConnectivity().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean isConnected) {
                            // Runs on the main thread because of observeOn, so the static flag and
                            // the subclass hook are updated there.
                            App.isConnectedToInternet = isConnected;
                            changedNetworkStatus(isConnected);
                        }
                    });
    }

    protected void safelyDispose() {
        if (internetDisposable != null && !internetDisposable.isDisposed())
            internetDisposable.dispose(); // 中斷訂閱 Activity
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The bit is set or cleared in place on the window's current flags, then written back with
        // setAttributes.
        final int bits = 1 << 26; // WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setStatusBar, which needs the content root to exist.
        setContentView(layoutRes());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        setStatusBar(true);
    }


    /**
     * Returns a Task that succeeds when the server version is not newer than the built-in "1.3.40"
     * and fails when it is, showing an upgrade dialog at the same time. A failed server request
     * also fails the Task. The listeners are bound to this activity, so they are removed when it
     * stops.
     */
    protected com.google.android.gms.tasks.Task<Void> checkVersion() {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        FriendPushNotifier.getDefaultInstance().getServerVersion().addOnSuccessListener(this, (com.google.android.gms.tasks.OnSuccessListener<String>) serverVersion -> {
            if (MediaFileUtils.isNewerVersion(serverVersion, "1.3.40")) {
                result.setException(new Exception("Need upgrade UiM"));

                com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback listener = (dialog, which) -> {
                    String url = "https://app-download.example/app"; // Online UiM Web Site
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // The download page opens in a new task that clears the existing one.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                };

                DialogManager.getSharedInstance().showUpgradeDialog(this, listener);

            } else {
                result.setResult((Void) null);
            }
        }).addOnFailureListener(this, e -> result.trySetException(e));

        return result.getTask();
    }

    public void setSpeakerphoneOn(final boolean on) {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null)
            return;

        // Calling with true saves the current mode and speaker state before switching to ringtone
        // mode, so a later call with false can restore them.
        if (on) {
            savedAudioMode = mAudioManager.getMode();
            savedSpeakerOn = mAudioManager.isSpeakerphoneOn();

            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            mAudioManager.setSpeakerphoneOn(on);
        } else {
            mAudioManager.setMode(savedAudioMode);
            mAudioManager.setSpeakerphoneOn(savedSpeakerOn);
        }
    }

    /**
     * The two arguments are independent: addFlags controls showing over and dismissing the lock
     * screen, and screenOn controls turning the screen on and keeping it on.
     */
    protected void letScreenOn(boolean addFlags, boolean screenOn) {
        Window window = getWindow();
        if (addFlags) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        if (screenOn) {
            // KEEP Screen on while the Activity is running.
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected void showNeverAskForPermission() {
        // Show the dialog and check if Open Settings is selected
        // to open app settings or finish the activity
        DialogManager.getSharedInstance().showPermissionDialog(this, new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction button) {
                Intent intent = MediaFileUtils.createAppSettingsIntent(getPackageName());
                startActivity(intent);
                BaseActivity.this.finish();
            }
        });
    }

    protected boolean grantedCamMicPermission() {
        // True only when both camera and microphone permissions are granted.
        return !(androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                | androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);
    }

    protected boolean grantedMicPermission() {
        return androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns an unacquired partial wake lock, or null when PowerManager is unavailable, the
     * device is below Lollipop, or the level is not supported. It is not reference-counted, so a
     * single release frees it however many times it was acquired.
     */
    @SuppressLint("WakelockTimeout")
    public PowerManager.WakeLock getWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && pm.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uim_wakelock");
            wakeLock.setReferenceCounted(false);
            return wakeLock;
        }

        return null;
    }

    public void registerProximitySensor(boolean unregister, SensorEventListener listener) {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
            return;

        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The flag selects between removing and adding the listener for the default proximity
        // sensor.
        if (unregister) {
            sensorManager.unregisterListener(listener, proximitySensor);
        } else {
            sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Removes any fragment already tagged "dialog" so only one such dialog exists, and puts the
     * transaction on the back stack so Back dismisses it.
     */
    protected void showDialog(DialogFragment dialog) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack((String) null);
        dialog.show(ft, "dialog");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records when the activity was last paused in App's shared preferences.
        App.shared().setPauseTime( System.currentTimeMillis());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the connectivity subscription and clears the recorded pause time, resetting it to
        // 0.
        safelyDispose();
        App.shared().setPauseTime(0);
    }
}
