/*
 * Deserializes JSON for the models with one shared Gson instance; the caller gives the target
 * type.
 */
package com.velmeren.Helpers;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonParser {
    private static final Gson GSON = new Gson();

    /**
     * Throws com.google.gson.JsonParseException for malformed JSON.
     */
    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
