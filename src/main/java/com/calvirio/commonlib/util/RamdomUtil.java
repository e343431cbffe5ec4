/*
 * Builds random strings of letters and digits from one shared SecureRandom.
 */
package com.calvirio.commonlib.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public class RamdomUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * 由字母和数字组成的随机字符串
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each of the 62 characters with equal chance, once per position;
            // length 0 gives an empty result.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
