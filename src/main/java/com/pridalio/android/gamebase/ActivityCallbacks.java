package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * Keeps the push flag and the launching info it is told about.
 */
final class ActivityCallbacks extends LaunchingInfoObserver implements PushSettings.Listener {
    private volatile boolean pushEnabled = true;
    private volatile LaunchingInfo launchingInfo;

    @Override
    public void onPushEnabledChanged(boolean enabled) {
        pushEnabled = enabled;
    }

    @Override
    public void applyLaunchingInfo(LaunchingInfo launchingInfo) {
        this.launchingInfo = launchingInfo;
    }
}
