package com.tellanix.uim;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

import org.robolectric.Shadows;

/**
 * Robolectric runs this in place of the manifest's App (its "Test" + class name rule). Robolectric
 * installs no manifest content providers, so WorkManager's initializer never runs: this gives
 * WorkManager the synchronous set-up work-testing's WorkManagerTestInitHelper would (work-testing
 * is not served), then App.onCreate runs unchanged. WorkManager keeps its constraint trackers
 * (network etc.) in a static: they are dropped so that each test's work follows its own application
 * and not the trackers a previous test's waiting work still holds.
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
        Configuration config = new Configuration.Builder().setExecutor(TestApp::doWork).setTaskExecutor(direct).build();
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, config, instant, true));
        super.onCreate();
    }

    /**
     * A worker's doWork, finished before the call returns as before; one started on the main thread
     * runs on a thread of its own while the main looper is idled, since workers (e.g. SetWrongPassword)
     * may wait for task listeners that run on the main thread, as they do on a device.
     */
    private static void doWork(Runnable work) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            work.run();
            return;
        }
        Thread worker = new Thread(work, "worker");
        worker.start();
        while (worker.isAlive()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                worker.join(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
