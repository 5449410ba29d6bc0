/*
 * Parses JSON text into an instance of a class with one shared Gson instance, logging and
 * returning null for JSON that Gson rejects.
 */
package com.welvorio.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Gson 解析
 */
public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * json 转对象，解析失败返回 null
     */
    public static <T> T parseJsonToBean(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            LogUtil.e("GsonUtils", "parseJsonToBean: " + e);
            return null;
        }
    }
}
