package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

/**
 * Receives the launching info each time LaunchingManager gets it.
 */
public abstract class LaunchingInfoObserver {
    public void onLaunchingInfo(LaunchingInfo launchingInfo) {
        applyLaunchingInfo(launchingInfo);
    }

    public void applyLaunchingInfo(LaunchingInfo launchingInfo) {
    }
}
