/*
 * Turns a caller's LogObject into a LogData stamped with the project key and version, adds the
 * caller's fields and the app and device fields, and hands it to an InternalLogger. The
 * InternalLogger batches, sends and persists the record. The constructor reads the app and device
 * details once and substitutes placeholders for empty values. It also builds an InternalLogger,
 * which starts worker threads and registers a network receiver, so each DefaultLogger gets its own
 * queues and storage directory for its project key.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.iap.logger.LogField;
import com.pridalio.android.iap.logger.LogObject;
import com.pridalio.android.iap.logger.LoggerConfiguration;
import com.pridalio.android.iap.util.ApplicationHelper;

import java.util.HashMap;
import java.util.Map;

public final class DefaultLogger implements Logger {
    /**
     * Fixed per process and stamped on every record by log().
     */
    private final String mOs = "ANDROID";
    private final String mOsVersion = Build.VERSION.RELEASE;

    private final String mProjectKey;
    private String mProjectVersion;
    private String mApplicationName;
    private String mPackageName;
    private String mCountryCode;
    private String mLanguageCode;

    private InternalLogger mInternalLogger;

    public DefaultLogger(@NonNull Context context, @NonNull LoggerConfiguration configuration) {
        mProjectKey = configuration.getProjectKey();

        mProjectVersion = "1.5.3";
        mApplicationName = ApplicationHelper.getLabel(context);
        mPackageName = ApplicationHelper.getPackageName(context);
        mCountryCode = ApplicationHelper.getSimCountryCode(context);
        mLanguageCode = ApplicationHelper.getLanguageCode();

        // The InternalLogger starts its receive and transfer threads inside its constructor, so
        // logging works as soon as this constructor returns.
        mInternalLogger = new InternalLogger(context, mProjectKey);

        // Null or empty values fall back to placeholders, so every record carries each common
        // field with a non-empty value.
        if (TextUtils.isEmpty(mProjectVersion)) {
            mProjectVersion = "0.0.0";
        }

        if (TextUtils.isEmpty(mApplicationName)) {
            mApplicationName = "unknown";
        }

        if (TextUtils.isEmpty(mPackageName)) {
            mPackageName = "unknown";
        }

        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = "unknown";
        }

        if (TextUtils.isEmpty(mLanguageCode)) {
            mLanguageCode = "unknown";
        }
    }

    @Override
    public void log(@NonNull LogObject log, @Nullable Map<? extends String, ?> userFields) {
        // build() checks that the key and version are non-empty on every log call rather than once
        // at construction.
        LogData logData = new LogData.Builder(log)
            .setProjectKey(mProjectKey)
            .setProjectVersion(mProjectVersion)
            .build();

        // A null userFields map is replaced by an empty one because setCollectionData passes it
        // straight to putAll.
        final Map<? extends String, ?> extra = userFields == null ? new HashMap<String, Object>() : userFields;

        Map<String, String> commonData = new HashMap<>();
        commonData.put(LogField.OS, mOs);
        commonData.put(LogField.OS_VERSION, mOsVersion);
        commonData.put(LogField.APP_NAME, mApplicationName);
        commonData.put(LogField.APP_ID, mPackageName);
        commonData.put(LogField.COUNTRY_CODE, mCountryCode);
        commonData.put(LogField.LANGUAGE_CODE, mLanguageCode);
        commonData.put(LogField.DEVICE_MODEL, Build.MODEL);

        // The caller's fields are put first and the common fields second, so the common fields are
        // applied last when keys clash.
        logData.setCollectionData(extra);
        logData.setCollectionData(commonData);

        mInternalLogger.log(logData);
    }
}
