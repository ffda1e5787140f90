/*
 * Holds what HttpClient.execute read: the status code, the status message and the decoded body,
 * filled in through the setters; each implementation decides what counts as a success.
 */
package com.pridalio.android.iap.http;

import android.support.annotation.Nullable;

/**
 * A HTTP response returned by {@link HttpClient}.
 */
public interface HttpResponse {

    int getCode();

    void setCode(int code);

    @Nullable
    String getMessage();

    void setMessage(String message);

    boolean isSuccess();

    @Nullable
    String getBody();

    void setBody(String body);
}
