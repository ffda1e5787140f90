// Stand-in for Fabric's Unity application wrapper; the real one starts crash reporting, an
// outside service, which is not rebuilt here.
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application {
    public static boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
    }
}
