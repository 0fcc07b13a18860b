package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform's ConnectivityManager whether the device is online. Callers pass no Context,
 * so the application of this process is taken from its ActivityThread.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }
        catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
