/*
 * Wraps fastjson parsing so callers get null instead of an exception, for both missing and
 * malformed input.
 */
package com.calvirio.commonlib.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * fastjson 解析，解析失败时返回 null
 */
public class JsonUtil {

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        // Any parse exception is printed and turned into null, so a null result cannot tell bad
        // JSON from null input.
        try {
            return JSON.parseArray(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject parseJsonObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
