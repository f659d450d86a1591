/*
 * Converts objects to JSON and JSON into a string-keyed map, both through one shared Gson
 * instance.
 */
package org.galrerex.stone.commmon.util;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON 转换 (Gson)
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static Map<String, Object> jsonToMapString(String json) {
        // The anonymous TypeToken keeps the generic map type available to Gson at runtime.
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
