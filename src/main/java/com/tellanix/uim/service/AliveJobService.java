/*
 * Job run that checks whether a process is running and, if it is not, starts RestartService to
 * reconnect. onStartJob hands the job parameters to a Handler on the main thread and returns true.
 * The job stays open until handleMessage calls jobFinished.
 */
package com.tellanix.uim.service;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AliveJobService extends JobService {

    /**
     * Set on the first job start and read by isRunning.
     */
    private static volatile Service instance;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (ProcessUtils.isProcessRunning(getApplicationContext(), "")) {
                Log.i("KeepAliveService", "");
            } else {
                Log.i("KeepAliveService", "");
                RestartService.startConnect(getApplicationContext());
            }
            // false asks the scheduler not to retry this run.
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        instance = this;
        Message msg = Message.obtain(handler, 1, params);
        handler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops a pending check. Returning false means the job is not rescheduled.
        handler.removeMessages(1);
        return false;
    }
}
