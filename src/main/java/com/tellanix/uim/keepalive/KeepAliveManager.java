/*
 * Keeps one process-wide instance that holds the application context and, on API 21 and up, the
 * JobScheduler. scheduleAliveJob registers a persisted periodic job that starts AliveJobService,
 * but only when that service reports it is not running.
 */
package com.tellanix.uim.keepalive;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.tellanix.uim.service.AliveJobService;

public class KeepAliveManager
{
    private static            KeepAliveManager instance;
    private static Context appContext;
    private JobScheduler jobScheduler;

    private KeepAliveManager(Context context)
    {
        // private constructor
        appContext = context;
        
        // Below API 21, jobScheduler stays null, which scheduleAliveJob guards against through
        // isPreLollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }
    
    /**
     * The first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static final KeepAliveManager getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new KeepAliveManager(context);
        }
        return instance;
    }
    
    private boolean isPreLollipop()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
    
    
    @TargetApi(21)
    public void scheduleAliveJob()
    {
        // Schedule a persisted periodic job unless the alive service is already running
        if(!AliveJobService.isRunning() && !isPreLollipop()) {
            // The job id is fixed at 1, so scheduling again replaces the earlier job with that id.
            JobInfo.Builder job = new JobInfo.Builder(1, new ComponentName(appContext, AliveJobService.class));
            // The interval is in milliseconds; the platform raises periods shorter than its
            // minimum.
            job.setPeriodic(3000);
            // Keeps the job across reboots, which the platform allows only with the boot-completed
            // permission.
            job.setPersisted(true);
            // The job only runs while the device is charging.
            job.setRequiresCharging(true);
            JobInfo jobInfo = job.build();
            jobScheduler.schedule(jobInfo);
        }
    }
    
}
