package com.pridalio.android.gamebase;

/**
 * GamebaseCore adds it to the push settings' and the launching info's listeners; nothing in
 * this build reads what it is told, so it keeps nothing.
 */
final class ActivityCallbacks extends LaunchingInfoObserver implements PushSettings.Listener {
    @Override
    public void onPushEnabledChanged(boolean enabled) {
    }
}
