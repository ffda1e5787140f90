package com.pridalio.android.gamebase;

import android.content.Context;

/**
 * App-level set-up, done once.
 */
final class ApplicationInitializer {
    private static final ApplicationInitializer INSTANCE = new ApplicationInitializer();

    private Context applicationContext;

    private ApplicationInitializer() {
    }

    static ApplicationInitializer getInstance() {
        return INSTANCE;
    }

    synchronized void initialize(Context applicationContext) {
        if (this.applicationContext == null) {
            this.applicationContext = applicationContext;
        }
    }
}
