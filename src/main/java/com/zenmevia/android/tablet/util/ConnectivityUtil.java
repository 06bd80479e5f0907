/*
 * Answers from the system's ConnectivityManager whether the active network is connected.
 */
package com.zenmevia.android.tablet.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * Whether there is a data connection now.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null network means there is no default network at all, and one that is still
        // connecting counts as not connected.
        return network != null && network.isConnected();
    }
}
