/*
 * Stand-in for the GCM network manager (play-services-gcm is served by no registry). It keeps the scheduled
 * tasks by tag and starts each task's GcmTaskService with ACTION_TASK_READY once a period, on the main looper.
 * Network and charging constraints are not watched.
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        Runnable previous = scheduled.get(task.tag);
        if (previous != null) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(previous);
        }
        final long periodMillis = ((PeriodicTask) task).periodSeconds * 1000L;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setComponent(new ComponentName(context, task.serviceName))
                        .putExtra(GcmTaskService.EXTRA_TAG, task.tag);
                context.startService(intent);
                handler.postDelayed(this, periodMillis);
            }
        };
        scheduled.put(task.tag, run);
        handler.postDelayed(run, periodMillis);
    }
}
