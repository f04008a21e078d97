/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi, from the
 * active network that ConnectivityManager gives. Each call looks the manager up again through the
 * shared application context.
 */
package com.TelneTia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, asked through the application context that AndromoApplication keeps.
 */
public class NetworkUtils {

    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
