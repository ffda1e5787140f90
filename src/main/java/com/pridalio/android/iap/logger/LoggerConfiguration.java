/*
 * Holds the logger settings built with Builder: setProjectKey stores the key and returns the
 * builder for chaining, and build copies the key into a new LoggerConfiguration, so changing the
 * builder later leaves configurations already built unchanged.
 */
package com.pridalio.android.iap.logger;

import android.support.annotation.NonNull;

/**
 * Logger 설정입니다.
 */
public final class LoggerConfiguration {

    private final String mProjectKey;

    private LoggerConfiguration(@NonNull Builder builder) {
        mProjectKey = builder.mProjectKey;
    }

    public String getProjectKey() {
        return mProjectKey;
    }

    public static final class Builder {

        private String mProjectKey;

        public Builder() {
        }

        public Builder setProjectKey(String projectKey) {
            mProjectKey = projectKey;
            return this;
        }

        public LoggerConfiguration build() {
            return new LoggerConfiguration(this);
        }
    }
}
