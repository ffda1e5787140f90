package com.milevo.mobill.net;

import com.squareup.okhttp.OkHttpClient;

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
     * One "name: value, value" line per header.
     */
    String getArrangedHeaders(Map<String, List<String>> headers) {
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
