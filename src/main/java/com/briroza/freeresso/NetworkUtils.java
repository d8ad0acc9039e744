/*
 * Reports whether the device has a connected active network, asking the connectivity service
 * through the application context so callers need no context of their own.
 */
package com.briroza.freeresso;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks through the application context. */
final class NetworkUtils {
    private NetworkUtils() { }

    static boolean isOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) FreeRessoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
