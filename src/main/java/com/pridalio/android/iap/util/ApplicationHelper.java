/*
 * Static lookups of application and device facts, read from the given Context or from the JVM
 * default locale; the private constructor blocks instantiation, and any result may be null.
 */
package com.pridalio.android.iap.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Application and device facts; each may be null, callers substitute a default.
 */
public final class ApplicationHelper {

    private ApplicationHelper() {
    }

    @Nullable
    public static String getLabel(@NonNull Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    @Nullable
    public static String getPackageName(@NonNull Context context) {
        return context.getPackageName();
    }

    @Nullable
    public static String getSimCountryCode(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When the system offers no telephony service the result is null instead of a call on a
        // null manager.
        return manager == null ? null : manager.getSimCountryIso();
    }

    @Nullable
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
