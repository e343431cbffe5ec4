package com.tutk.IOTC;

import android.util.Log;

/**
 * Stand-in for the TUTK P2P SDK's log helper L: writes to the Android log.
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
