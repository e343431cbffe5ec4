/*
 * Stand-in for the HiChip camera SDK's log helper (com.hichip.base.HiLog): e(String) writes an error
 * line to the Android log under the tag "HiLog". Written from its callers; not the vendor's code.
 */
package com.hichip.base;

import android.util.Log;

public class HiLog {
    private static final String TAG = "HiLog";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
