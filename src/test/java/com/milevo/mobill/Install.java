package com.milevo.mobill;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/** For start scripts: grants INTERNET as installing the app does (Robolectric leaves it denied). */
public final class Install {
    public static void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
    }
}
