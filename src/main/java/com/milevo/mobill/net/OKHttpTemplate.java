package com.milevo.mobill.net;

import com.milevo.mobill.util.CodecUtils;
import com.milevo.mobill.util.DebugLog;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Base of the requests sent through OkHttp: url, body type, parameters and the client.
 */
abstract class OKHttpTemplate extends AbstractRequest {

    enum BodyType {
        /** form-URL-encoded */
        NORMAL,
        JSON
    }

    final String url;

    BodyType bodyType = BodyType.NORMAL;

    Map<String, Object> parameters;

    final OkHttpClient client = new OkHttpClient();

    OKHttpTemplate(String url) {
        this.url = url;
    }

    /**
     * The logged failure of an answer other than 200 or 201. Its message carries the status,
     * headers and error body, so callers see the server's reply without reading the connection
     * again.
     */
    IOException failedResponse(HttpURLConnection connection) throws IOException {
        IOException exception = new IOException("HTTP Response - " + connection.getResponseCode() + " " + connection.getResponseMessage()
                + "\n[HEADERS]\n"
                + getArrangedHeaders(connection.getHeaderFields())
                + "[BODY]\n"
                + CodecUtils.readStreamToString(connection.getErrorStream()));
        DebugLog.e(exception);
        return exception;
    }

    /**
     * One "name: value, value" line per header.
     */
    private String getArrangedHeaders(Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                sb.append(entry.getKey()).append(": ");
                List<String> values = entry.getValue();
                for (int i = 0; i < values.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(values.get(i));
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
