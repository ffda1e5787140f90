package com.pridalio.android.gamebase.base;

import java.util.Locale;

/**
 * Device facts used by the UI texts.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * The device language code.
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
