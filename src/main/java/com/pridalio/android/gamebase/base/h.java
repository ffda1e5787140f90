package com.pridalio.android.gamebase.base;

import java.util.Locale;

/**
 * Device facts used by the UI texts.
 */
public final class h {
    private h() {
    }

    /**
     * The device language code.
     */
    public static String b() {
        return Locale.getDefault().getLanguage();
    }
}
