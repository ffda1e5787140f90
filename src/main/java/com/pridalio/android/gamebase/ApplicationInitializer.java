package com.pridalio.android.gamebase;

import android.content.Context;

/**
 * App-level set-up, done once per Application.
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
        this.applicationContext = applicationContext;
    }
}
