/*
 * Sticky service that keeps the chat connection up and answers alive checks. Each start resets a
 * Handler loop that calls ChatConnector.connect at once and then every 30 seconds until the
 * service is destroyed. A receiver registered in onCreate turns each Check_Alive broadcast into a
 * message that posts aliveRunnable, which broadcasts Response_Alive. startConnect is the static
 * entry that starts the service.
 */
package com.tellanix.uim.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tellanix.uim.call.model.ChatConnector;

import java.lang.ref.WeakReference;

public class RestartService extends Service {

    /**
     * Created in onCreate on the main thread, so all messages and the runnable run there.
     */
    private Handler handler = null;
    private BroadcastReceiver receiver;
    private Runnable aliveRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.tellanix.uim.manager.fcm.action.Response_Alive");
            sendBroadcast(intent);
        }
    };

    public RestartService() {
        Log.i("RestartService", "RestartService()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new RestartHandler(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.sendEmptyMessage(0);
            }
        };
        IntentFilter filter = new IntentFilter("com.tellanix.uim.manager.fcm.action.Check_Alive");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {

        if (receiver != null) unregisterReceiver(receiver);
        // Removing every message and callback ends the 30-second loop, which would otherwise keep
        // rescheduling itself after destroy.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("RestartService", "onStartCommand");
        // One reconnect loop per service: a repeated start restarts it instead of adding another
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);

        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again, which restarts the loop.
        return START_STICKY;
    }

    /**
     * Handles what 0 as an alive reply and what 1 as one step of the reconnect loop, and does
     * nothing once the service is gone.
     */
    private class RestartHandler extends Handler {

        private WeakReference<RestartService> serviceRef = null;

        RestartHandler(RestartService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RestartService service = this.serviceRef.get();
            if (service == null) return;

            switch (msg.what) {
                case 0:
                    service.handler.post(service.aliveRunnable);
                    break;
                case 1:
                    // Reconnect now and again every 30 seconds
                    Log.i("RestartService", "QBConnector");
                    ChatConnector.connect();
                    service.handler.sendEmptyMessageDelayed(1, 30 * 1000);
                    break;
            }
        }
    }

    public static void startConnect(Context context) {
        Intent intent = new Intent(context, RestartService.class);
        intent.setAction("com.tellanix.uim.manager.fcm.action.Connect");
        context.startService(intent);
    }
}
