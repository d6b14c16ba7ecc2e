package com.tellanix.uim;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Robolectric runs this in place of the manifest's App (its "Test" + class name rule). Robolectric
 * installs no manifest content providers, so WorkManager's initializer never runs: this gives
 * WorkManager the synchronous set-up work-testing's WorkManagerTestInitHelper would (work-testing
 * is not served; workers still run on threads of their own), then App.onCreate runs unchanged.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        Executor direct = Runnable::run;
        SerialExecutor serial = new SerialExecutor(direct);
        TaskExecutor instant = new TaskExecutor() {
            public void postToMainThread(Runnable r) { r.run(); }
            public Executor getMainThreadExecutor() { return direct; }
            public void executeOnBackgroundThread(Runnable r) { r.run(); }
            public SerialExecutor getBackgroundExecutor() { return serial; }
        };
        // Workers run on threads of their own, as WorkManager runs them: a worker that waits for an answer
        // whose callback enqueues more work must not hold the serial executor meanwhile
        Configuration config = new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).setTaskExecutor(direct).build();
        // the constraint trackers are a process-wide singleton: each test's application watches its own network
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, config, instant, true));
        super.onCreate();
    }
}
