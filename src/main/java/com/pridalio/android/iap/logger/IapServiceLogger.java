/*
 * Turns payment-flow log calls into IapLogger entries with type IAP and source NEIAP, adding the
 * payment's fields, an optional result and a stack trace as string options. Every public method
 * goes through send, which picks the IapLogger method for the level. Both initialize and send
 * catch RuntimeException and only warn to logcat, so a logging failure does not interrupt a
 * purchase. The overloads that take a result set hasResult, so even a null result is recorded as
 * the text "null"; the overloads without a result add no result key.
 */
package com.pridalio.android.iap.logger;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.milevo.mobill.api.model.Payment;

import java.util.HashMap;
import java.util.Map;

/**
 * IAP 결제 흐름의 로그를 결제 정보와 함께 {@link IapLogger}로 전달합니다.
 * 결제 흐름에 예외를 던지지 않으며, payment와 result는 null이어도 됩니다.
 */
public final class IapServiceLogger {
    private static final String TAG = "IapServiceLogger";

    private static final String LOG_TYPE = "IAP";
    private static final String LOG_SOURCE = "NEIAP";

    private IapServiceLogger() {}

    public static void initialize(@NonNull Context context) {
        try {
            IapLogger.initialize(context);
        } catch (RuntimeException e) {
            Log.w(TAG, "initialize failed", e);
        }
    }

    public static void logInfo(@Nullable Payment payment, @Nullable Object result, String message) {
        send(LogLevel.INFO, payment, result, true, message, null);
    }

    public static void logInfo(@Nullable Payment payment, String message) {
        send(LogLevel.INFO, payment, null, false, message, null);
    }

    public static void logError(@Nullable Payment payment, @Nullable Object result, String message) {
        send(LogLevel.ERROR, payment, result, true, message, null);
    }

    public static void logError(@Nullable Payment payment, String message) {
        send(LogLevel.ERROR, payment, null, false, message, null);
    }

    public static void logError(@Nullable Payment payment, @Nullable Throwable throwable) {
        // The message is the throwable's toString, or "null" when the throwable is null; the full
        // trace goes into the stackTrace option only for a non-null throwable.
        send(LogLevel.ERROR, payment, null, false, String.valueOf(throwable), throwable);
    }

    public static void logDebug(@Nullable Payment payment, String message) {
        send(LogLevel.DEBUG, payment, null, false, message, null);
    }

    public static void logDebug(@Nullable Payment payment, @Nullable Object result, String message) {
        send(LogLevel.DEBUG, payment, result, true, message, null);
    }

    private static void send(@NonNull LogLevel level, @Nullable Payment payment, @Nullable Object result,
                             boolean hasResult, @Nullable String message, @Nullable Throwable throwable) {
        try {
            // Only String values, so every log can be stored with Java serialisation.
            Map<String, Object> options = new HashMap<>();
            if (payment != null) {
                putIfNotNull(options, "paymentSeq", payment.getPaymentSeq());
                putIfNotNull(options, "marketItemId", payment.getMarketItemId());
                putIfNotNull(options, "currency", payment.getCurrency());
                // The price is added for every non-null payment and converted with String.valueOf
                // whatever its type. The three fields above are left out when they are null.
                options.put("price", String.valueOf(payment.getPrice()));
            }
            if (hasResult) {
                options.put("result", String.valueOf(result));
            }
            if (throwable != null) {
                options.put("stackTrace", Log.getStackTraceString(throwable));
            }

            // A null message is sent as the text "null" rather than null.
            String text = String.valueOf(message);
            switch (level) {
                case INFO:
                    IapLogger.i(LOG_TYPE, LOG_SOURCE, text, options);
                    break;
                case DEBUG:
                    IapLogger.d(LOG_TYPE, LOG_SOURCE, text, options);
                    break;
                // ERROR, and any level not matched above, goes to IapLogger.e.
                default:
                    IapLogger.e(LOG_TYPE, LOG_SOURCE, text, options);
                    break;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "log failed", e);
        }
    }

    private static void putIfNotNull(@NonNull Map<String, Object> options, @NonNull String key, @Nullable String value) {
        if (value != null) {
            options.put(key, value);
        }
    }
}
