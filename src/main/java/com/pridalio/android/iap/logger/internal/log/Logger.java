package com.pridalio.android.iap.logger.internal.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.logger.LogObject;

import java.util.Map;

/**
 * Takes a log with the user's extra fields and delivers it.
 */
public interface Logger {
    void log(@NonNull LogObject log, @Nullable Map<? extends String, ?> userFields);
}
