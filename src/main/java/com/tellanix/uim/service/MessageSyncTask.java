/*
 * Periodic GcmNetworkManager task that, on each run, starts NetworkConnectService with the
 * network-connected flag set, as a foreground service on Android 8.0 and later. schedulePeriodic
 * registers the task under its tag. onInitializeTasks registers it again when Play services clears
 * scheduled tasks.
 */
package com.tellanix.uim.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

public class MessageSyncTask extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        Intent intent = new Intent();
        intent.setAction("");
        intent.setPackage(getPackageName());
        intent.putExtra(NetworkConnectService.IS_NETWORK_CONNECTED, true);
        ComponentName cn = new ComponentName(getPackageName(), NetworkConnectService.class.getName());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent.setComponent(cn));
            } else {
                startService(intent.setComponent(cn));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    public static void schedulePeriodic(Context context) {
        GcmNetworkManager googleCloudMessaging = GcmNetworkManager.getInstance(context);
        PeriodicTask.Builder builder = new PeriodicTask.Builder();
        // Period and flex are in seconds. setUpdateCurrent replaces a task with the same tag
        // instead of adding a second, and setPersisted keeps the task across reboots.
        builder.setPeriod(1L);
        builder.setFlex(0L);
        builder.setRequiredNetwork(0);
        builder.setTag("MessageSyncTask");
        builder.setService(MessageSyncTask.class);
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setUpdateCurrent(true);
        PeriodicTask task = builder.build();
        googleCloudMessaging.schedule(task);
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        schedulePeriodic(this);
    }
}
