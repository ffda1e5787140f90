package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.iap.util.Validate;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A HttpRequest implementation.
 */

public class DefaultHttpRequest implements HttpRequest {

    // Instance variables
    private URL    mUrl;
    private String mMethod;
    private int    mReadTimeout;
    private int    mConnectTimeout;
    private Map<String,String> mHeaders;
    private String mBody;

    /**
     * The builder's header map is shared by reference, not copied, so headers added to the same
     * builder after build() also show up in this request's getHeaders().
     */
    private DefaultHttpRequest(@NonNull Builder builder) {
        mUrl            = builder.mUrl;
        mMethod         = builder.mMethod;
        mReadTimeout    = builder.mReadTimeout;
        mConnectTimeout = builder.mConnectTimeout;
        mHeaders        = builder.mHeaders;
        mBody           = builder.mBody;
    }

    @Override
    @NonNull
    public URL getUrl() {
        return mUrl;
    }

    @Override
    @NonNull
    public String getMethod() {
        return mMethod;
    }

    @Override
    public int getReadTimeout() {
        return mReadTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    @Override
    @Nullable
    public Map<String,String> getHeaders() {
        return mHeaders;
    }

    @Override
    @Nullable
    public String getBody() {
        return mBody;
    }

    /**
     * The {@link DefaultHttpRequest} builder.
     */
    public static class Builder {

        // Instance variables
        private URL    mUrl;
        private String mMethod;
        /**
         * Both timeouts stay at 5000 unless their setters are called. They are passed through as
         * given, with no range check.
         */
        private int    mReadTimeout    = 5000;
        private int    mConnectTimeout = 5000;
        private Map<String,String> mHeaders;
        private String mBody;

        /**
         * Builders are obtained only through newBuilder().
         */
        private Builder() {
        }

        /**
         * Set target url.
         *
         * @param url target url
         * @return builder
         */
        @NonNull
        public Builder setUrl(@NonNull URL url) {
            mUrl = url;
            return this;
        }

        /**
         * Set target url.
         *
         * @param url target url
         * @return builder
         * @throws MalformedURLException if invalid url
         */
        @NonNull
        public Builder setUrl(@NonNull String url) throws MalformedURLException {
            // If the string cannot be parsed, MalformedURLException is thrown and any URL set
            // earlier is kept.
            mUrl = new URL(url);
            return this;
        }

        /**
         * Set method. GET, POST
         *
         * @param method method
         * @return builder
         */
        @NonNull
        public Builder setMethod(@NonNull String method) {
            mMethod = method;
            return this;
        }

        /**
         * Set read timeout.
         *
         * @param readTimeout read timeout
         * @return builder
         */
        @NonNull
        public Builder setReadTimeout(int readTimeout) {
            mReadTimeout = readTimeout;
            return this;
        }

        /**
         * Set connect timeout.
         *
         * @param connectTimeout connect timeout
         * @return builder
         */
        @NonNull
        public Builder setConnectTimeout(int connectTimeout) {
            mConnectTimeout = connectTimeout;
            return this;
        }

        /**
         * Add header.
         *
         * @param key header key
         * @param value header value
         * @return builder
         */
        @NonNull
        public Builder addHeader(String key, String value) {
            // The map is created on first use, so getHeaders() returns null when no header was
            // ever added. Adding the same key again replaces its earlier value.
            if (mHeaders == null) {
                mHeaders = new HashMap<String,String>();
            }

            mHeaders.put(key, value);

            return this;
        }

        /**
         * Set body.
         *
         * @param body body
         * @return builder
         */
        @NonNull
        public Builder setBody(String body) {
            mBody = body;
            return this;
        }

        /**
         * @return DefaultHttpRequest
         */
        @NonNull
        public DefaultHttpRequest build() {
            // Only url and method are required. Timeouts, headers and body are accepted as they
            // are, including null headers and a null body.
            Validate.notNull(mUrl, "Url cannot be null.");
            Validate.notNullOrEmpty(mMethod, "Method cannot be null or empty.");

            return new DefaultHttpRequest(this);
        }
    }

    /**
     * @return HttpRequest builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

}
