/*
 * Wraps one shared Gson instance, which is thread-safe, so parse failures come back to callers as
 * null instead of exceptions.
 */
package com.wellelor.parameter.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

public class ParserJsonUtils {
    private static final Gson gson = new Gson();

    /**
     * json为null或不合法时返回null
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Use this form for generic targets such as a list of beans, whose element type a Class cannot
     * carry; errors also yield null.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        try {
            return gson.fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
