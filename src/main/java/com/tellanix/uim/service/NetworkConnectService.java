/*
 * Foreground IntentService that, when told the network is connected, keeps calling
 * ChatConnector.connect until one attempt succeeds or MAX_RETRY attempts have failed.
 * onHandleIntent runs on the worker thread and blocks on connectLatch. This keeps the service
 * alive while the attempts finish on their callbacks.
 */
package com.tellanix.uim.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tellanix.uim.R;
import com.tellanix.uim.call.model.ChatConnector;
import com.tellanix.uim.utils.NotificationUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

public class NetworkConnectService extends IntentService {

    public static final String IS_NETWORK_CONNECTED = "isNetworkConnected";

    private static final int MAX_RETRY = 5;
    /**
     * Attempts made for the current intent; reset to 0 before each connect run.
     */
    private int retryCount = 0;
    /**
     * Counted down on the first success or when the retries run out, which releases the waiting
     * worker thread.
     */
    private CountDownLatch connectLatch = new CountDownLatch(1);

    public NetworkConnectService() {
        super(NetworkConnectService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both callers start this service with startForegroundService, so it must go foreground.
        new NotificationUtils.NotificationHelper(this);
        startForeground(701, new NotificationCompat.Builder(this, "default").setSmallIcon(R.drawable.ic_stat_ic_notification).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        Bundle extras = intent.getExtras();
        boolean isNetworkConnected = extras.getBoolean(IS_NETWORK_CONNECTED);

        if(isNetworkConnected) {
            retryCount = 0;
            connect();
            // Wait until connected or all retries are used up
            try {
                connectLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void connect() {
        // Example: attempts 1 to 5 all fail, so the sixth call sees retryCount 5, releases the
        // latch and stops.
        if (retryCount >= MAX_RETRY) {
            connectLatch.countDown();
            return;
        }
        retryCount++;
        Log.i(NetworkConnectService.class.getSimpleName(), "do connect retry=" + retryCount);
        ChatConnector.connect().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    connectLatch.countDown();
                } else {
                    // A failed attempt starts the next one from its completion callback, not from
                    // a loop.
                    connect();
                }
            }
        });
    }
}
