/*
 * Stand-in for Firebase messaging's FirebaseMessagingService (see stubs/com/google/firebase/iid/FirebaseInstanceId
 * for why Firebase messaging is stood in). The cloud messaging hub (stand_in.fcm.CloudMessaging) starts it with
 * com.google.firebase.MESSAGING_EVENT; like the real one, it calls onMessageReceived, or onNewToken for a new
 * token, on a background thread, one message at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_NEW_TOKEN = "token";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                String token = intent.getStringExtra(EXTRA_NEW_TOKEN);
                if (token != null) {
                    onNewToken(token);
                } else if (intent.getExtras() != null) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
