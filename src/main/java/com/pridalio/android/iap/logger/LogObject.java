package com.pridalio.android.iap.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Validate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Logger 처리를 위한 로그 정보 필드 데이터입니다.
 */
public class LogObject implements Serializable {
    /**
     * Changing this value makes previously serialized LogObjects fail to deserialize.
     */
    private static final long serialVersionUID = 7560359905297430245L;
    private static final String TAG = LogObject.class.getSimpleName();


    //--- fixed field ---------------------------------------------------------------------------//

    private final Map<String, Object> mData;

    /**
     * LogObject를 생성하기 위한 빌더입니다.
     * {@code LogObject}를 생성합니다.
     */
    public final static class Builder {

        private String mLogType;
        private String mLogSource;
        private LogLevel mLogLevel;
        private String mLogMessage;
        /**
         * Each Builder starts with its own random UUID, so a log whose transaction ID is never set
         * still gets a unique one.
         */
        private String mTransactionId = UUID.randomUUID().toString();

        /**
         * 로그를 남기는 소스를 설정합니다.
         */
        public Builder setLogSource(@Nullable String logSource) {
            // Null becomes an empty string. A field whose setter is never called stays null and is
            // rejected in build().
            mLogSource = logSource == null ? "" : logSource;
            return this;
        }

        /**
         * 로그 유형을 설정합니다.
         */
        public Builder setLogType(@Nullable String logType) {
            mLogType = logType == null ? "" : logType;
            return this;
        }

        /**
         * 로그 레벨을 설정합니다.
         */
        public Builder setLogLevel(@Nullable LogLevel logLevel) {
            // Null falls back to DEBUG instead of leaving the level unset.
            mLogLevel = logLevel == null ? LogLevel.DEBUG : logLevel;
            return this;
        }

        /**
         * 로그 메시지를 설정합니다.
         */
        public Builder setLogMessage(@Nullable String logMessage) {
            mLogMessage = logMessage == null ? "" : logMessage;
            return this;
        }

        /**
         * TransactionId를 설정합니다.
         */
        public Builder setTransactionId(@Nullable String transactionId) {
            // Null or empty input keeps the generated UUID instead of clearing it.
            if (transactionId != null && !transactionId.isEmpty()) {
                mTransactionId = transactionId;
            }
            return this;
        }

        /**
         * {@link LogObject} 객체를 빌드합니다.
         */
        public LogObject build() {
            // All four setters must be called first. The transaction ID check always passes
            // because it is prefilled.
            Validate.notNull(mLogType, "Log type cannot be null.");
            Validate.notNull(mLogSource, "Log source cannot be null.");
            Validate.notNull(mLogLevel, "Log level cannot be null.");
            Validate.notNull(mLogMessage, "Log message cannot be null.");
            Validate.notNull(mTransactionId, "Log transaction id cannot be null.");
            return new LogObject(this);
        }
    }




    //--- Constructor ---------------------------------------------------------------------------//

    private LogObject(@NonNull Builder builder) {
        mData = new HashMap<String, Object>();

        mData.put(LogField.LOG_TYPE, builder.mLogType);
        mData.put(LogField.LOG_SOURCE, builder.mLogSource);
        mData.put(LogField.LOG_VERSION, "v2");
        // Stored as the enum name, so LogLevel.ERROR becomes "ERROR".
        mData.put(LogField.LOG_LEVEL, builder.mLogLevel.name());
        mData.put(LogField.LOG_MESSAGE, builder.mLogMessage);
        // Milliseconds since the epoch, taken when the object is built, not when it is sent.
        mData.put(LogField.LOG_CREATE_TIME, System.currentTimeMillis());

        mData.put(LogField.LOG_TRANSACTION_ID, builder.mTransactionId);
    }

    protected LogObject(@NonNull LogObject log) {
        // The new map holds the same value objects as the source log.
        mData = new HashMap<String, Object>(log.get());
    }



    //--- User Log Data -------------------------------------------------------------------------//

    /**
     * 수집할 로그 데이터를 취득합니다.
     *
     * @param key 취득하고자 하는 로그 데이터의 키
     * @return 지정한 키에 의하여 가지는 로그에 삽입된 값
     */
    public Object get(@NonNull String key) {
        return mData.get(key);
    }

    /**
     * 수집할 로그 데이터 전체를 취득합니다.
     *
     * @return 로그 데이터 Map
     */
    public @NonNull Map<String, Object> get() {
        // This is the live map, so changes made through it alter this log.
        return mData;
    }

    /**
     * 수집할 로그 데이터를 저장합니다.
     *
     * @param key 저장할 로그 데이터의 키
     * @param value 저장할 로그 데이터의 값
     */
    protected void put(@NonNull String key, @Nullable Object value) {
        // A null value removes the key rather than storing null.
        if(value == null) {
            mData.remove(key);
        } else {
            mData.put(key, value);
        }
    }

    /**
     * 수집할 로그 데이터를 일괄적으로 저장합니다.
     *
     * @param data 저장하고자 하고 로그 데이터의 Map
     */
    protected void putAll(@NonNull Map<? extends String, ?> data) {
        // Entries whose key matches a fixed field, such as logLevel, replace that field.
        mData.putAll(data);
    }

}
