/*
 * Works out the device's current connection from ConnectivityManager's active network. No manager,
 * no active network, or one not yet connected all give UN_CONNECTED; a connected network maps by
 * its type.
 */
package com.tellanix.uim.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on now, as NetworkChangeReceiver reports it.
 */
public enum NetworkStatus {
    WIFI,
    MOBILE,
    OTHER,
    UN_CONNECTED;

    public static NetworkStatus getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unconnected, so WIFI and MOBILE
        // are reported only once it is connected.
        if (info == null || !info.isConnected()) {
            return UN_CONNECTED;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            // Any other connected type, such as Ethernet, falls to OTHER.
            default:
                return OTHER;
        }
    }
}
