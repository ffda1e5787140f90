/*
 * Describes one HTTP call for HttpClient.execute: the URL, the method, the timeouts in
 * milliseconds, and optional headers and body; a null body sends no content.
 */
package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Map;

/**
 * A HTTP request executed by {@link HttpClient}.
 */
public interface HttpRequest {

    @NonNull
    URL getUrl();

    @NonNull
    String getMethod();

    int getReadTimeout();

    int getConnectTimeout();

    @Nullable
    Map<String,String> getHeaders();

    @Nullable
    String getBody();
}
