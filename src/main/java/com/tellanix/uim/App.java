/*
 * Application object that sets up process-wide state at start (audio engine, device id, storage
 * folders, Realm, preferences, event subscription, periodic work) and then acts as a shared store.
 * Other code reaches it through shared(), which returns the instance assigned in onCreate and is
 * null before that. Most methods are thin getters and setters over one AppPreferences store, with
 * a default used when a key is absent; a few pairs interact, such as the screen locker flag
 * clearing its password and getInstallTime preferring the stored destructed time. It also owns a
 * lazily built Volley request queue and image loader, and starts the incoming-call service for new
 * RTC sessions while the app is inactive.
 */
package com.tellanix.uim;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.tellanix.uim.manager.fcm.VoIPCallInService;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.audio.AudioEngineManager;
import com.tellanix.uim.service.MessageSyncTask;
import com.tellanix.uim.utils.BitmapLruCache;
import com.tellanix.uim.utils.DeviceId;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;
import com.tellanix.uim.work.WorkScheduler;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.common.eventbus.Subscribe;

import io.realm.Realm;

import jonathanfinerty.once.Once;

import java.io.File;
import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

/**
 * 唯一的Application
 *
 */

public class App extends MultiDexApplication {
    static final String TAG = "App";
    private static final String DEVICE_ID_PREFIX = "a.";
    /**
     * Device id set once in onCreate: "a." followed by the device UUID without dashes.
     */
    public static String uuid;
    public static File fileDir;
    public static File cacheDir;
    /**
     * Static flags are shared by all activities; isConnectedToInternet is written by
     * BaseActivity's connectivity subscription.
     */
    public static boolean isAppActive = false;
    public static boolean isFragmentForResult = false;
    public static boolean isConnectedToInternet = false;
    /**
     * Mirrors the screen locker setting when setScreenLocker is called; it starts true.
     */
    public static boolean checkPassCode = true;

    private static App instance;

    public synchronized static App shared() {
        return instance;
    }

    private AppPreferences appPreferences;

    private DeviceId factory;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    public final boolean LOGO_ROTATE = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that shared() is non-null for anything the following steps call.
        instance = this;

        AudioEngineManager.initialize(this);

        factory = new DeviceId(getApplicationContext());

        // A 36-character UUID such as 123e4567-e89b-12d3-a456-426614174000 loses its four dashes,
        // giving 32 characters, and with the prefix uuid is 34 characters long.
        uuid = DEVICE_ID_PREFIX + factory.getDeviceUuid().toString().replace("-","");

        cacheDir = getCacheDir();

        // The external "qb" folder is used when external storage is mounted or built in; otherwise
        // files go to a "qb" folder inside the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            fileDir = getExternalFilesDir("qb");
        } else {
            fileDir = new File(getCacheDir(), "qb");
        }

        // == Realm ==========================================================

        Realm.init(this);

        // Must exist before doAccountPreferences2DB and every getter and setter below, all of
        // which read or write this store.
        appPreferences = new AppPreferences(getApplicationContext());

        // Runs after Realm.init because the migrated values are handed to RealmManager.
        doAccountPreferences2DB();

        // Registers this object so that its @Subscribe method event receives RTCSessionEvent
        // posts.
        EventObserver.shared().register(this);

        WorkScheduler.enqueuePeriodicRetrieveDialog();

        scheduleSync();
    }

    /**
     * Moves stored account and password strings out of preferences into Realm under the "default"
     * key. Each key is removed before it is saved, and an empty or absent value is left alone, so
     * later launches find nothing to move.
     */
    private void doAccountPreferences2DB() {
        // == move preference to db ==========================================
        final String user = appPreferences.getString("KEY_ACCOUNT", "");
        if (!TextUtils.isEmpty(user)) {
            appPreferences.remove("KEY_ACCOUNT");
            RealmManager.saveAccount("default", user);
        }

        final String pass = appPreferences.getString("KEY_PASSWORD", "");
        if (!TextUtils.isEmpty(pass)) {
            appPreferences.remove("KEY_PASSWORD");
            RealmManager.savePassword("default", pass);
        }
        // ===================================================================
    }

    private void scheduleSync() {
        Once.initialise(this);

        // set up the periodic sync only once
        if (!Once.beenDone(0, "Setup_Sync_Task")) {
            MessageSyncTask.schedulePeriodic(this);

            Once.markDone("Setup_Sync_Task");
        }
    }


    /**
     * Starts the incoming-call service only for a new session while no activity marks the app
     * active; when the app is in use nothing is done here.
     */
    @Subscribe
    public void event(RTCSessionEvent event) {
        if (event.getSessionType() == RTCSessionType.NewSession && !App.isAppActive)
            VoIPCallInService.startCallIn(getBaseContext(), event.getRealmIdentifier());
    }

    /**
     * An empty or null tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
     * requests.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing when no request has ever been queued, because the queue is created only on
     * first use.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * getRequestQueue() is called first for its side effect of creating mRequestQueue, which the
     * ImageLoader constructor below reads straight from the field.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new BitmapLruCache());
        }

        return this.mImageLoader;
    }

    /**
     * The toast appears only when the value actually changes; the preference is written in every
     * case.
     */
    public void enablePushNotificationSound(boolean enable) {
        if (enable != isPushNotificationSound())
            Toast.makeText(this, enable ?
                    getText(R.string.enable_notification_sound) : getText(R.string.disable_notification_sound), Toast.LENGTH_SHORT).show();

        appPreferences.put("KEY_NOTIFICATION_SOUND", enable);
    }

    @SuppressWarnings("ConstantConditions")
    public boolean isPushNotificationSound() {
        return appPreferences.getBoolean("KEY_NOTIFICATION_SOUND", true);
    }

    public boolean isScreenLocker() {
        return appPreferences.getBoolean("KEY_SCREEN_LOCKER", false);
    }

    /**
     * Turning the locker off also clears the stored locker password to an empty string.
     */
    public void setScreenLocker(boolean screenLocker) {
        checkPassCode = screenLocker;
        appPreferences.put("KEY_SCREEN_LOCKER", screenLocker);
        if (!screenLocker)
            setScreenLockerPassword("");
    }

    public float getFontScale() {
        return appPreferences.getFloat("KEY_FONT_SCALE", 1.0f);
    }

    public void setFontScale(float fontScale) {
        appPreferences.put("KEY_FONT_SCALE", fontScale);
    }

    public boolean showStatusBar() {
        return appPreferences.getBoolean("KEY_SHOW_STATUS_BAR",false);
    }

    public void enableStatusBar(boolean enable) {
        appPreferences.put("KEY_SHOW_STATUS_BAR",enable);
    }

    /**
     * Returns the stored destructed time when one is set (non-zero); otherwise the package's first
     * install time, or the current time if the package lookup fails.
     */
    public long getInstallTime() {
        if (getDestructedTime() == 0) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                return packageInfo.firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return new Date().getTime();
            }
        } else {
            return getDestructedTime();
        }
    }

    public String getAppUrl() {
        return appPreferences.getString("KEY_APP_URL", "/webview/bulletin/?def");
    }

    public void setAppUrl(String appUrl) {
        appPreferences.put("KEY_APP_URL", appUrl);
    }

    public String getScreenLockerPassword() {
        return appPreferences.getString("KEY_SCREEN_LOCKER_PASSWORD", "");
    }

    public void setScreenLockerPassword(String password) {
        appPreferences.put("KEY_SCREEN_LOCKER_PASSWORD", password);
    }

    public void setQRCodePath(String path) {
        appPreferences.put("KEY_QRCODE_PATH", path);
    }

    public String getQRCodePath() {
        return appPreferences.getString("KEY_QRCODE_PATH", "");
    }

    public void setRestart(boolean isRestart) {
        appPreferences.put("KEY_RESTART", isRestart);
    }

    public boolean isRestart() {
        return appPreferences.getBoolean("KEY_RESTART", false);
    }

    /**
     * Returns null when nothing is stored; otherwise decodes the Base64 text written by
     * setSecureKey.
     */
    public byte[] getSecureKey() {
        String macBase64Str = appPreferences.getString("KEY_SECURE", "");
        if (TextUtils.isEmpty(macBase64Str)) {
            return null;
        } else {
            return Base64.decode(macBase64Str, Base64.DEFAULT);
        }
    }

    /**
     * A null argument is ignored, so it cannot be used to clear an existing value.
     */
    public void setSecureKey(byte[] macNonce) {
        if (macNonce == null)
            return;

        String macBase64Str = Base64.encodeToString(macNonce, Base64.DEFAULT);
        appPreferences.put("KEY_SECURE", macBase64Str);
    }

    public void setDestructed(boolean isDestructed) {
        appPreferences.put("KEY_DESTRUCTED", isDestructed);
    }

    public boolean isDestructed() {
        return appPreferences.getBoolean("KEY_DESTRUCTED", false);
    }

    public void setDestructedTime(long destructTime) {
        appPreferences.put("KEY_DESTRUCTED_TIME", destructTime);
    }

    public void setRestartAndShowPass(boolean isRestart) {
        appPreferences.put("KEY_RESTART_SHOW_PASS", isRestart);
    }

    public boolean isRestartAndShowPass() {
        // Defaults to true when the key has never been written.
        return appPreferences.getBoolean("KEY_RESTART_SHOW_PASS", true);
    }

    public long getDestructedTime() {
        return appPreferences.getLong("KEY_DESTRUCTED_TIME", 0L);
    }

    public void setCameraOrRecorder(boolean open) {
        appPreferences.put("KEY_SDK_CAMARA_OR_RECORDER", open);
    }

    public boolean isCameraOrRecorderOpen() {
        return appPreferences.getBoolean("KEY_SDK_CAMARA_OR_RECORDER", false);
    }

    public boolean isSaveMode() {
        return appPreferences.getBoolean("KEY_SAVE_MODE", false);
    }

    public void setSaveMode(boolean saveMode) {
        appPreferences.put("KEY_SAVE_MODE", saveMode);
    }

    public void setFirstStarted(boolean firstStarted) {
        appPreferences.put("KEY_FIRST_TIME", firstStarted);
    }

    public boolean isFirstStarted() {
        // Defaults to true until setFirstStarted(false) is stored.
        return appPreferences.getBoolean("KEY_FIRST_TIME", true);
    }

    public void setAutoAccept(boolean autoAccept) {
        appPreferences.put("KEY_AUTO_ACCEPT", autoAccept);
    }

    public boolean isAutoAccept() {
        // When the key is unset the default comes from FeatureFlags.analyticsEnabled.
        return appPreferences.getBoolean("KEY_AUTO_ACCEPT", FeatureFlags.analyticsEnabled);
    }

    public boolean isRTCSessionChecked(){
        return appPreferences.getBoolean("key_rtc_session_id",false);
    }

    public void setRTCSessionChecked(boolean enable){
        appPreferences.put("key_rtc_session_id",enable);
    }

    public String getTimerPeriod() {
        // The period is kept as a string and defaults to "5"; its display label is kept separately
        // under KEY_TIMER_PERIOD_TAG.
        return appPreferences.getString("KEY_TIMER_PERIOD", "5");
    }

    public void setTimerPeriod(String timer) {
        appPreferences.put("KEY_TIMER_PERIOD", timer);
    }

    public String getTimerPeriodTag() {
        return appPreferences.getString("KEY_TIMER_PERIOD_TAG", getString(R.string.timer_five_sec));
    }

    public void setTimerPeriodTag(String timer) {
        appPreferences.put("KEY_TIMER_PERIOD_TAG", timer);
    }

    public long getPauseTime() {
        // 0 means no pause is recorded; BaseActivity writes the time in onPause and resets it to 0
        // in onDestroy.
        return appPreferences.getLong("KEY_PAUSE_TIME", (long)0);
    }

    public void setPauseTime(long time) {
        appPreferences.put("KEY_PAUSE_TIME", time);
    }

    public boolean isIncomingNewSession() {
        return appPreferences.getBoolean("NEW_SESSION", false);
    }

    public void setIncomingNewSession(boolean isNewSession) {
        appPreferences.put("NEW_SESSION", isNewSession);
    }

    public boolean isLockerShow() {
        return appPreferences.getBoolean("KEY_SCREEN_LOCKER_SHOW", false);
    }

    public void setLockerShow(boolean lockerShow) {
        appPreferences.put("KEY_SCREEN_LOCKER_SHOW", lockerShow);
    }
}
