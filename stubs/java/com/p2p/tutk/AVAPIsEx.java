package com.p2p.tutk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the TUTK P2P SDK's AVAPIsEx password coding, used for camera passwords kept in the
 * local database and for the camera secret the cloud server sends (its "cPassword"). The
 * stand-in's coding is Base64 of the UTF-8 text; the cloud stand-in encodes with the same rule.
 */
public class AVAPIsEx {

    public static String encodePassword(Context context, String password) {
        if (password == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for null or for text that is not Base64.
     */
    public static String decodePassword(Context context, String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
