/*
 * Reports whether the device currently has an active network that is connected. A null context
 * makes Utils._assert throw an AssertionError, which is caught here, so the method returns false
 * instead of failing.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    public static boolean isNetworkAvailable(Context context) {
        boolean assertOk = (context != null);

        try {
            Utils._assert(assertOk, "context is null");
        } catch (AssertionError e) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        return true;
    }

}
