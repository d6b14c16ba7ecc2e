/*
 * Produces one UUID per app install, shared by all instances through a static field that is filled
 * on the first construction. It prefers a UUID already saved in the private preferences file, then
 * one derived from the Android ID. Failing that, it uses the telephony device ID when
 * READ_PHONE_STATE is granted, and otherwise a random UUID. UUIDs from the telephony path are
 * saved, while the Android ID one is recomputed in each process from the same input.
 */
package com.tellanix.uim.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Device ID
 */
public class DeviceId {

    /**
     * Null until the first constructor call, then the same value for the rest of the process.
     */
    protected static UUID deviceUuid = null;

    public DeviceId(Context context) {
        // Checked again inside the lock so that two threads racing on the first construction
        // compute it only once.
        if (deviceUuid == null) {
            synchronized (DeviceId.class) {
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);

                    } else {

                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                            if (!"9774d56d682e549c".equals(androidId) && androidId != null) {
                                // nameUUIDFromBytes builds a name-based MD5 UUID, so the same
                                // Android ID always gives the same UUID.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // android id is not available, fallback on deviceId
                                if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    // 没有权限
                                    deviceUuid = UUID.randomUUID();
                                    prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                                    // Returns from the constructor; the saved random id is read
                                    // back from preferences on later starts.
                                    return;
                                }

                                TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                                String deviceId;
                                try {
                                    // A SecurityException here is treated the same as a missing
                                    // id.
                                    deviceId = telephonyManager.getDeviceId();
                                } catch (SecurityException e) {
                                    deviceId = null;
                                }
                                if (deviceId == null) {
                                    // deviceId is not available, fallback on random UUID
                                    deviceUuid = UUID.randomUUID();
                                    prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                                }
                                else {
                                    deviceUuid = (deviceId != null) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                                    // commit writes synchronously, so the id is on disk before the
                                    // constructor returns.
                                    prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Java requires UTF-8 support, so this branch is not expected to run
                            // in practice.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the shared static value, which is the same for every instance.
     */
    public UUID getDeviceUuid() {
        return deviceUuid;
    }

}
