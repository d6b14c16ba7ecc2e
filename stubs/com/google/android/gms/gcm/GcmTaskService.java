/*
 * Stand-in for the GCM network manager's GcmTaskService (play-services-gcm is served by no registry): started
 * with ACTION_TASK_READY by GcmNetworkManager, it runs onRunTask on a background thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG));
            new Thread(() -> {
                // The value onRunTask returns is ignored here, so RESULT_RESCHEDULE brings no
                // retry, unlike the real service, which reschedules the task.
                onRunTask(params);
                stopSelf(startId);
            }, "gcm-task").start();
        } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            onInitializeTasks();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
