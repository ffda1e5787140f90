/*
 * A LogObject extended with the project key, project version, batch index and send time, each
 * stored as an entry under a LogField key so the values travel with the record. Instances come
 * only from the Builder, which checks the key and version before building. The typed getters cast
 * the stored entries back.
 */
package com.pridalio.android.iap.logger.internal.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.logger.LogField;
import com.pridalio.android.iap.logger.LogObject;
import com.pridalio.android.iap.util.Validate;

import java.util.Map;

public class LogData extends LogObject {
    private LogData(@NonNull Builder builder) {
        super(builder.mLog);
        put(LogField.PROJECT_KEY, builder.mProjectKey);
        put(LogField.PROJECT_VERSION, builder.mProjectVersion);
    }

    String getProjectKey() {
        return (String)get(LogField.PROJECT_KEY);
    }

    String getProjectVersion() {
        return (String)get(LogField.PROJECT_VERSION);
    }

    void setCollectionData(@NonNull Map<? extends String, ?> data) {
        putAll(data);
    }

    int getBulkIndex() {
        // The cast and unboxing assume setBulkIndex ran first, which BulkLog.add does.
        return (Integer)get(LogField.LOG_BULK_INDEX);
    }

    public void setBulkIndex(int index) {
        put(LogField.LOG_BULK_INDEX, index);
    }

    long getSendTime() {
        // Likewise assumes BulkLog.setSendTime has stamped the record.
        return (Long)get(LogField.LOG_SEND_TIME);
    }

    public void setSendTime(long sendTime) {
        put(LogField.LOG_SEND_TIME, sendTime);
    }

    public long size() {
        // Size is counted in characters of get()'s string form, not bytes; for example, a form
        // printing as {a=1} counts 5.
        return get().toString().length();
    }

    /**
     * toString is overridden to the same get().toString(), so this returns the same value as
     * size().
     */
    public long sizeOfMap() {
        return toString().length();
    }

    @Override
    public String toString() {
        return get().toString();
    }

    public static class Builder {
        private String mProjectKey;
        private String mProjectVersion;
        private String mUserId;
        private LogObject mLog;

        public Builder(@NonNull LogObject log) {
            mLog = log;
        }

        public Builder setProjectKey(@NonNull String key) {
            mProjectKey = key;
            return this;
        }

        public Builder setProjectVersion(@NonNull String version) {
            mProjectVersion = version;
            return this;
        }

        public Builder setUserId(@Nullable String userId) {
            mUserId = userId;
            return this;
        }

        public LogData build() {
            // Only the key and version are checked.
            Validate.notNullOrEmpty(mProjectKey, "Project key cannot be null or empty.");
            Validate.notNullOrEmpty(mProjectVersion, "Project version cannot be null or empty.");

            return new LogData(this);
        }
    }
}
