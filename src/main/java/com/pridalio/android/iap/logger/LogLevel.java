package com.pridalio.android.iap.logger;

/**
 * 로그 레벨입니다. 이름이 logLevel 필드로 전송됩니다.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    ERROR
}
