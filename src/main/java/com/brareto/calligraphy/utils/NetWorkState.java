/*
 * Both checks read the active NetworkInfo through activeNetwork. activeNetwork turns a missing
 * ConnectivityManager or a runtime failure into null, so each check answers false rather than
 * throwing.
 */
package com.brareto.calligraphy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public class NetWorkState {

    public static boolean isNetWorkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** True when the active connection is mobile data. */
    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi and other connection types give false even when they are connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
