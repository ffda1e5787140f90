/*
 * An application class that adds MultiDex support and NPAccount setup to FabricApplication's
 * startup.
 */
package com.callalin.prapp;

import android.content.Context;
import android.support.multidex.MultiDex;

import io.fabric.unity.android.FabricApplication;

import kr.co.nexon.npaccount.NPAccount;

public class MultiDexFabricApplication extends FabricApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        NPAccount.onApplicationCreated(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before NPAccount's hook so classes in secondary dex files can
        // load.
        MultiDex.install(this);
        NPAccount.onApplicationAttachBaseContext(this);
    }
}
