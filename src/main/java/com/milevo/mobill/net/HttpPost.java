/*
 * Sends the inherited parameters as a POST body and returns the response body as text when the
 * status is 200 or 201. getResponse opens a connection through the inherited client and picks the
 * Content-Type from bodyType. It then writes the bytes from parametersToByteValue and logs the
 * request and response. Both methods branch on bodyType, so a form header always goes with a form
 * body and a JSON header with a JSON body.
 */
package com.milevo.mobill.net;

import com.google.gson.Gson;
import com.milevo.mobill.util.CodecUtils;
import com.milevo.mobill.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpPost extends OKHttpTemplate {
    HttpPost(String url) {
        super(url);
    }

    @Override
    String getResponse() throws IOException {
        // Taken before the connection opens, so the logged time covers connecting, writing and
        // waiting for the status.
        long requestTime = System.currentTimeMillis();

        HttpURLConnection connection = client.open(new URL(url));
        if (bodyType.equals(BodyType.NORMAL)) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } else {
            connection.setRequestProperty("Content-Type", "application/json");
        }

        OutputStream out = null;
        InputStream in = null;
        String response;
        try {
            connection.setRequestMethod(HttpMethod.POST.name());

            // The body is written and closed before getResponseCode is read.
            out = connection.getOutputStream();
            out.write(parametersToByteValue());
            out.close();

            int responseCode = connection.getResponseCode();
            long responseTime = System.currentTimeMillis() - requestTime;

            DebugLog.d("------------------------------ HTTP Request -------------------------------------------------------");
            DebugLog.d("URL: %s", url);
            DebugLog.d("Method: %s", HttpMethod.POST.name());
            // The logged body comes from a second call, so it shows the same encoding that was
            // sent.
            DebugLog.d("[RequestBody]\n%s", new String(parametersToByteValue(), "utf-8"));
            DebugLog.d("---------------------------------------------------------------------------------------------------");

            // Other statuses, including other 2xx codes, become the exception that failedResponse
            // builds.
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                in = connection.getInputStream();
                response = CodecUtils.readStreamToString(in);

                DebugLog.d("------------------------------ HTTP Response ------------------------------------------------------");
                DebugLog.d("responseCode: %d, responseTime:%dm/s", responseCode, responseTime);
                DebugLog.d("[ResponseBody]\n%s", response);
                DebugLog.d("---------------------------------------------------------------------------------------------------");

            } else {
                throw failedResponse(connection);
            }
        } finally {
            // Runs on success and on throw; in stays null when the status was rejected.
            CodecUtils.closeQuietly(out);
            CodecUtils.closeQuietly(in);
        }
        return response;
    }

    private byte[] parametersToByteValue() throws UnsupportedEncodingException {
        String params;
        if (bodyType.equals(BodyType.NORMAL)) {
            params = CodecUtils.encodeURLParameters(parameters);
        } else {
            Gson gson = new Gson();
            params = gson.toJson(parameters);
        }
        return params.getBytes("utf-8");
    }
}
