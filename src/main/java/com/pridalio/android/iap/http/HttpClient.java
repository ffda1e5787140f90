/*
 * Performs one blocking HTTP exchange with HttpURLConnection and returns the status code, status
 * message and whole body as text. execute sets up the connection from the HttpRequest and writes
 * the optional body as UTF-8. It then reads either the normal or the error stream through read,
 * and disconnects the connection in every case.
 */
package com.pridalio.android.iap.http;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Executes a {@link HttpRequest} over HttpURLConnection.
 */
public final class HttpClient {

    private HttpClient() {
    }

    /**
     * Sends the request and reads the whole answer. Any status code is returned in the response;
     * only I/O failures (connect, timeout, unknown host) are thrown.
     */
    @NonNull
    @WorkerThread
    public static HttpResponse execute(@NonNull HttpRequest request) throws IOException {
        // openConnection does not connect yet, so the method, timeouts and headers set below still
        // take effect; the connection is made at getOutputStream or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setUseCaches(false);

            Map<String,String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String,String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            String body = request.getBody();
            if (body != null) {
                // setDoOutput has to come before getOutputStream, and the headers above have to be
                // set before it because getOutputStream connects.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            HttpResponse response = new DefaultHttpResponse();
            // getResponseCode completes the request if it has not been sent yet, and can throw the
            // I/O failures that this method passes on.
            int code = connection.getResponseCode();
            response.setCode(code);
            response.setMessage(connection.getResponseMessage());
            // A status of 400 or above is read from the error stream (for example a 404 page), and
            // any lower status from the input stream; getErrorStream can return null, which gives
            // a null body.
            response.setBody(read(code >= 400 ? connection.getErrorStream() : connection.getInputStream()));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null for a null stream. Otherwise it collects 4096-byte chunks and decodes them only
     * once as UTF-8, so a multibyte character split across two chunks stays whole.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
