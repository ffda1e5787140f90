/*
 * Provides static helpers for the networking code: UTF-8 Base64 encoding and decoding, reading a
 * stream into a UTF-8 string, closing without throwing, and building the form-encoded k=v&k=v text
 * that HttpGet appends to addresses. readStreamToString does not close the stream it reads.
 * HttpGet therefore pairs it with closeQuietly in a finally block.
 */
package com.milevo.mobill.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encoding and stream helpers.
 */
public class CodecUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encodeBase64(String value) {
        // NO_WRAP keeps the output on one line with no line breaks, so it can go into a single
        // header or field.
        return Base64.encodeToString(value.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64(String value) {
        // DEFAULT decoding accepts input with or without line breaks, so it also reads the NO_WRAP
        // output of encodeBase64.
        return new String(Base64.decode(value, Base64.DEFAULT), UTF_8);
    }

    /**
     * Reads the whole stream as UTF-8; a null stream gives an empty string.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks; a body of 10000 bytes takes three reads before read returns
        // -1.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decodes once at the end, so a multi-byte UTF-8 character split across two chunks is
        // still decoded correctly.
        return new String(out.toByteArray(), UTF_8);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, and an IOException from close is dropped, so this never
        // throws.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Form encoding: k=v pairs joined with '&', both URL-encoded in UTF-8.
     */
    public static String encodeURLParameters(Map<String, Object> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // A null map gives the empty string, the same result as an empty map.
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // The separator goes before every pair except the first, giving "a=1&b=2" with no
                // leading or trailing '&'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into '+'. String.valueOf turns a null value into the
                // text "null", so q="a b" and n=null encode as "q=a+b&n=null". UTF-8 is always
                // supported, so the declared exception does not occur in practice.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
