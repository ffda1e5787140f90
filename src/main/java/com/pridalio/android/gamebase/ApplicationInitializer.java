package com.pridalio.android.gamebase;

import android.content.Context;

/**
 * App-level set-up, called once per Application by activateApp; nothing in this build needs
 * any, so it keeps nothing.
 */
final class ApplicationInitializer {
    private static final ApplicationInitializer INSTANCE = new ApplicationInitializer();

    private ApplicationInitializer() {
    }

    static ApplicationInitializer getInstance() {
        return INSTANCE;
    }

    void initialize(Context applicationContext) {
    }
}
