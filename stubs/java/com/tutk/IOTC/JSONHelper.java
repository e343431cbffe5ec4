package com.tutk.IOTC;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Stand-in for the TUTK P2P SDK's JSONHelper, done with fastjson: JSON text to an object or an
 * array of objects, and an object to JSON text.
 */
public class JSONHelper {

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] parseArray(String json, Class<T> clazz) {
        List<T> list = JSON.parseArray(json, clazz);
        if (list == null) {
            return null;
        }
        return list.toArray((T[]) Array.newInstance(clazz, list.size()));
    }

    public static String toJSON(Object object) {
        return JSON.toJSONString(object);
    }
}
