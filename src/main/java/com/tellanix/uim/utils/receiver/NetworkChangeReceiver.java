/*
 * Turns the current network type into a connected flag. It forwards the flag, inside the received
 * intent, to NetworkConnectService of this package, started as a foreground service.
 */
package com.tellanix.uim.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellanix.uim.service.NetworkConnectService;
import com.tellanix.uim.utils.NetworkStatus;

import androidx.core.content.ContextCompat;

public class NetworkChangeReceiver extends BroadcastReceiver {



    /**
     * Reuses the broadcast intent, so its action and extras travel along. setComponent retargets
     * it to the service, and isNetworkConnected carries the flag. ContextCompat starts it as a
     * foreground service on API 26 and later.
     */
    private void sendNetworkState(Context context, Intent intent, boolean isConnected){

        ComponentName comp = new ComponentName(context.getPackageName(), NetworkConnectService.class.getName());

        intent.putExtra("isNetworkConnected", isConnected);
        ContextCompat.startForegroundService(context, (intent.setComponent(comp)));
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected;

        switch (NetworkStatus.getNetworkType(context)) {
            case WIFI:
            case MOBILE:
                Log.e("NetworkReceiver", "WIFI or MOBILE");
                isConnected = true;
                sendNetworkState(context, intent, isConnected);
                break;
            case UN_CONNECTED:
                Log.e("NetworkReceiver", "UN_CONNECTED");
                isConnected = false;
                sendNetworkState(context, intent, isConnected);
                break;
            // Any other network type starts no service.
            default:
                break;

        }
    }
}
