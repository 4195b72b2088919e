/*
 * Wraps one shared Gson instance to turn JSON text into objects, by Class or by generic Type, and
 * to turn objects back into JSON strings.
 */
package com.brabevia.game_bot.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {
    private static Gson gson = new Gson();

    public static <T> T fromJson(Class<T> clazz, String json) {
        T t = null;
        t = gson.fromJson(json, clazz);

        return t;
    }

    public static <T> T fromJson(Type type, String json) {
        return gson.fromJson(json, type);
    }

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }
}
