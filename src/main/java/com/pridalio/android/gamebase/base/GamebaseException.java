package com.pridalio.android.gamebase.base;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An error of the SDK: the domain that raised it, a code, a message, an optional cause and
 * optional extras (e.g. the details of a failed transfer-account login).
 */
public class GamebaseException extends Exception {
    private final String domain;
    private final int code;
    private final Map<String, Object> extras = new HashMap<>();

    public GamebaseException(String domain, int code, String message) {
        this(domain, code, message, null);
    }

    public GamebaseException(String domain, int code, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.domain = domain;
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GamebaseException{domain=").append(domain)
                .append(", code=").append(code)
                .append(", message=").append(getMessage());
        if (getCause() != null) {
            sb.append(", cause=").append(getCause());
        }
        if (!extras.isEmpty()) {
            sb.append(", extras=").append(extras);
        }
        return sb.append('}').toString();
    }
}
