/*
 * Builder collects the address, method, body type and parameters. build() turns them into a
 * package-private HttpGet or HttpPost with those settings, and a runner such as JSONRequestRunner
 * then calls getResponse. Parameters given as a JSONObject are first turned into plain maps and
 * lists, so the later encoding sees ordinary Java values.
 */
package com.milevo.mobill.net;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request to the IAP server, described by a Builder: url, method, body type and
 * parameters.
 */
public abstract class AbstractRequest {

    /**
     * Performs the request and returns the body text; it blocks on network I/O, so it must not run
     * on the main thread.
     */
    abstract String getResponse() throws IOException;

    public static class Builder {

        private final String url;

        /**
         * Without a call to method(), the request is a GET.
         */
        private HttpMethod method = HttpMethod.GET;

        /**
         * False unless enableJsonBody(true) is called, which makes build() pick the NORMAL
         * (form-encoded) body type.
         */
        private boolean jsonBody;

        /**
         * LinkedHashMap keeps entries in the order they were added, so the query or body fields
         * follow that order. Adding a key a second time replaces its value but keeps its first
         * position.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder enableJsonBody(boolean enable) {
            this.jsonBody = enable;
            return this;
        }

        /**
         * Adds every entry of the JSON object, converted to plain maps and lists so that Gson
         * writes the same JSON.
         */
        public Builder params(JSONObject params) {
            // Keys already present are overwritten by the JSON object's values; params and
            // addParameter can be mixed in any order.
            parameters.putAll(toMap(params));
            return this;
        }

        public Builder addParameter(String key, Object value) {
            parameters.put(key, value);
            return this;
        }

        OKHttpTemplate build() {
            // Only POST gives HttpPost; every other method value, GET included, gives HttpGet.
            OKHttpTemplate template = method == HttpMethod.POST ? new HttpPost(url) : new HttpGet(url);
            template.bodyType = jsonBody ? OKHttpTemplate.BodyType.JSON : OKHttpTemplate.BodyType.NORMAL;
            // The template gets the builder's own map, not a copy, so parameters added to the
            // builder after build() also show up in that template.
            template.parameters = parameters;
            return template;
        }

        /**
         * Copies keys in the order the JSONObject's iterator returns them.
         */
        private static Map<String, Object> toMap(JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns JSONObject.NULL for a JSON null, which toPlain turns into a Java
                // null.
                map.put(key, toPlain(object.opt(key)));
            }
            return map;
        }

        /**
         * Converts recursively. For example {"a":[1,{"b":null}]} becomes a map a -> list [1, map b
         * -> null]. Strings, numbers and booleans pass through unchanged.
         */
        private static Object toPlain(Object value) {
            if (value instanceof JSONObject) {
                return toMap((JSONObject) value);
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(toPlain(array.opt(i)));
                }
                return list;
            }
            // Enums become their constant name, so they encode as plain text.
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            if (value == JSONObject.NULL) {
                return null;
            }
            return value;
        }
    }
}
