/*
 * Sends the parameters as a URL query string over a connection opened by the OkHttp client, and
 * returns the body text of a 200 or 201 answer. Any other status is thrown as the IOException from
 * failedResponse. getResponse blocks on the network, so callers such as JSONRequestRunner run it
 * off the main thread.
 */
package com.milevo.mobill.net;

import com.milevo.mobill.util.CodecUtils;
import com.milevo.mobill.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET request whose parameters go into the query string. Only 200 and 201 count as success; every
 * other status becomes an IOException.
 */
class HttpGet extends OKHttpTemplate {
    HttpGet(String url) {
        super(url);
    }

    @Override
    String getResponse() throws IOException {
        String fullUrl = url;
        // A "?" is added only when there are parameters. For example, a=1 and b="x y" give
        // url?a=1&b=x+y, while an empty map leaves the address unchanged.
        if (parameters != null && !parameters.isEmpty()) {
            fullUrl = url + "?" + CodecUtils.encodeURLParameters(parameters);
        }

        HttpURLConnection connection = client.open(new URL(fullUrl));
        InputStream in = null;
        String response;
        try {
            // The method must be set before getResponseCode, because that call sends the request.
            connection.setRequestMethod(HttpMethod.GET.name());

            // This call sends the request and waits for the status line. It can throw IOException
            // on connection failure, which goes straight to the caller.
            int responseCode = connection.getResponseCode();
            DebugLog.d("------------------------------ HTTP Request -------------------------------------------------------");
            DebugLog.d("URL: %s", fullUrl);
            DebugLog.d("Method: %s", HttpMethod.GET.name());

            // Other 2xx codes such as 204 are treated as failures here.
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                in = connection.getInputStream();
                response = CodecUtils.readStreamToString(in);
                DebugLog.d("responseCode: %d", responseCode);
                DebugLog.d("[ResponseBody]\n%s", response);
            } else {
                // The thrown exception's message carries the status, headers and error body, which
                // are read from the connection before throwing.
                throw failedResponse(connection);
            }
        } finally {
            // in stays null on the failure path, and closeQuietly skips null, so this finally
            // block never throws.
            CodecUtils.closeQuietly(in);
        }
        // Only reached after the success branch, because the other branch throws, so response is
        // always assigned here.
        return response;
    }
}
