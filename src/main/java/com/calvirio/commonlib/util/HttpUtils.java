/*
 * Wraps URLDecoder and URLEncoder with UTF-8, passes null through, and returns the input unchanged
 * when the call throws.
 */
package com.calvirio.commonlib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL 编码/解码（UTF-8）
 */
public class HttpUtils {

    /**
     * 解码失败时原样返回
     */
    public static String UrlDecode(String str) {
        if (str == null) {
            return null;
        }
        try {
            // A stray '%', as in "100%", makes decode throw IllegalArgumentException, so the text
            // comes back unchanged.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            return str;
        }
    }

    public static String UrlEncode(String str) {
        if (str == null) {
            return null;
        }
        try {
            // This is form encoding: a space becomes '+', so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }
}
