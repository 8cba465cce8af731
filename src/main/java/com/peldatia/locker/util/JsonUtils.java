/*
 * Wraps Jackson serialization and deserialization so that failures are logged and turned into null
 * instead of thrown.
 */
package com.peldatia.locker.util;

import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {
    private final static String LOGGING_TAG = "JsonUtils";
    /**
     * Shared only by toJson; every toObject overload without a mapper builds a fresh ObjectMapper.
     */
    private static final ObjectMapper DEFAULT_OBJECT_MAPPER = new ObjectMapper();

    public static String toJson(ObjectMapper mapper, Object object) {
        String json = null;
        try {
            json = mapper.writeValueAsString(object);
        } catch (Exception e) {
            Log.e(LOGGING_TAG, "Unable to serialize to json: " + e.getMessage(), e);
        }

        // null means serialization failed.
        return json;
    }

    public static String toJson(Object object) {
        return toJson(DEFAULT_OBJECT_MAPPER, object);
    }

    public static <T> T toObject(JsonNode json, Class<T> c) {
        // A new mapper per call means the relaxed setting applied on retry never carries over to
        // later calls.
        return toObject(new ObjectMapper(), json, c);
    }

    public static <T> T toObject(ObjectMapper mapper, JsonNode json, Class<T> c) {
        T t = null;
        try {
            t = mapper.readValue(json, c);
        } catch (JsonParseException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);
        } catch (JsonMappingException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);

            // This changes the caller's mapper for good: later reads with it also skip unknown
            // properties.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                // Only mapping errors get this second try; parse errors and other I/O failures
                // return null at once.
                t = mapper.readValue(json, c);
            } catch (Exception e1) {
                Log.e(LOGGING_TAG, e1.getMessage(), e1);
            }
        } catch (IOException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);
        }

        // null when both attempts or the single parse failed.
        return t;
    }

    public static <T> T toObject(String json, Class<T> c) {
        return toObject(new ObjectMapper(), json, c);
    }

    public static <T> T toObject(ObjectMapper mapper, String json, Class<T> c) {
        T t = null;
        try {
            t = mapper.readValue(json, c);
        } catch (JsonParseException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);
        } catch (JsonMappingException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);

            // Same fallback as the JsonNode overload: mapping failures are retried with unknown
            // properties ignored, on the mapper that was passed in.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                t = mapper.readValue(json, c);
            } catch (Exception e1) {
                Log.e(LOGGING_TAG, e1.getMessage(), e1);
            }
        } catch (IOException e) {
            Log.e(LOGGING_TAG, e.getMessage(), e);
        }

        return t;
    }
}
