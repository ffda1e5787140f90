package com.pridalio.android.iap.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Receives connectivity changes and passes on the active network, or null when there is none.
 */
public abstract class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        onReceive(manager == null ? null : manager.getActiveNetworkInfo());
    }

    public abstract void onReceive(@Nullable NetworkInfo networkInfo);
}
