package com.pridalio.android.gamebase;

import android.content.Intent;

/**
 * Receives the activity results GamebaseCore passes on. Nothing waits for one: the sign-in
 * adapters in use need no screen.
 */
final class ActivityResultHandler {
    private ActivityResultHandler() {
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
