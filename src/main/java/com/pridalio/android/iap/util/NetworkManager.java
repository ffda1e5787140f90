package com.pridalio.android.iap.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;

/**
 * Registers network receivers for connectivity changes for the life of the application.
 */
public final class NetworkManager {

    private NetworkManager() {
    }

    public static void registerReceiver(@NonNull Context context, @NonNull NetworkReceiver receiver) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.getApplicationContext().registerReceiver(receiver, filter);
    }
}
