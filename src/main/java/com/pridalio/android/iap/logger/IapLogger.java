/*
 * Exposes a static, process-wide logging facade: initialize builds one DefaultLogger from the
 * application context and a configuration carrying PROJECT_KEY, and the i, d and e methods differ
 * only in the LogLevel they hand to internalSend. internalSend wraps type, source, level and
 * message in a LogObject and passes it, with the caller's optional fields, to that shared logger.
 * Calls made before initialize are dropped without error, so initialize must run first for
 * anything to be recorded.
 */
package com.pridalio.android.iap.logger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.logger.internal.log.DefaultLogger;
import com.pridalio.android.iap.logger.internal.log.Logger;

import java.util.Map;

/**
 * IAP Logger 입니다.
 */
public class IapLogger {
    private static final String TAG = "IapLogger";

    /**
     * Sent as the project key of every logger this class configures.
     */
    private static final String PROJECT_KEY = "YOUR_PROJECT_KEY";

    /**
     * Stays null until initialize succeeds; internalSend treats null as not ready.
     */
    @Nullable
    private static Logger sLogger = null;

    private IapLogger() {}

    /**
     * 로그를 쌓기위한 객체를 생성합니다.
     * @param context 애플리케이션 컨텍스트
     */
    public synchronized static void initialize(@NonNull Context context) {
        // Repeated initialize calls keep the first logger and its context.
        if (sLogger != null) {
            LoggerDebug.d(TAG, "It has already been initialized.");
            return;
        }

        LoggerConfiguration config = new LoggerConfiguration.Builder()
                .setProjectKey(PROJECT_KEY)
                .build();

        // Keeps the application context so the stored static logger does not hold whatever
        // shorter-lived context the caller passed.
        sLogger = new DefaultLogger(context.getApplicationContext(), config);
    }

    /**
     * 디버그 모드를 설정합니다.
     * @param debugMode 디버그 모드 사용 여부
     */
    public static void setDebugMode(boolean debugMode) {
        LoggerDebug.setDebugMode(debugMode);
    }

    /**
     * 수집할 정보를 INFO 레벨로 기록합니다.
     */
    public static void i(@NonNull String logType,
                         @NonNull String logSource,
                         @NonNull String logMessage,
                         @Nullable Map<String, Object> logOptions) {

        internalSend(logType, logSource, LogLevel.INFO, logMessage, logOptions);
    }

    /**
     * 수집할 정보를 DEBUG 레벨로 기록합니다.
     */
    public static void d(@NonNull String logType,
                         @NonNull String logSource,
                         @NonNull String logMessage,
                         @Nullable Map<String, Object> logOptions) {

        internalSend(logType, logSource, LogLevel.DEBUG, logMessage, logOptions);
    }

    /**
     * 수집할 정보를 ERROR 레벨로 기록합니다.
     */
    public static void e(@NonNull String logType,
                         @NonNull String logSource,
                         @NonNull String logMessage,
                         @Nullable Map<String, Object> logOptions) {

        internalSend(logType, logSource, LogLevel.ERROR, logMessage, logOptions);
    }

    /**
     * 초기화된 Logger를 이용하여 로그를 전송합니다.
     */
    private static void internalSend(@NonNull String logType, @NonNull String logSource,
                                     @NonNull LogLevel level, @NonNull String logMessage,
                                     @Nullable Map<String, Object> userFields) {
        if (sLogger != null) {
            // Each call builds a new LogObject, so each entry gets its own random transaction id
            // and creation time.
            final LogObject logObject = new LogObject.Builder()
                    .setLogMessage(logMessage)
                    .setLogLevel(level)
                    .setLogType(logType)
                    .setLogSource(logSource)
                    .build();

            sLogger.log(logObject, userFields);
        }
    }
}
