package com.tellanix.uim;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Robolectric runs this in place of the manifest's App (its "Test" + class name rule). Robolectric
 * installs no manifest content providers, so WorkManager's initializer never runs: this gives
 * WorkManager the set-up its initializer would (an in-memory database; work-testing is not served),
 * then App.onCreate runs unchanged.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // WorkManager's task executor is one serial thread, as on a device (enqueueing and scheduling run
        // there, in order); workers run on threads of their own, as WorkManager runs them
        Executor tasks = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "WorkManager tasks");
            thread.setDaemon(true);
            return thread;
        });
        TaskExecutor serial = new WorkManagerTaskExecutor(tasks);
        Configuration config = new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).setTaskExecutor(tasks).build();
        // the constraint trackers are a process-wide singleton: each test's application watches its own network
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, config, serial, true));
        super.onCreate();
    }
}
