/*
 * Stand-in for the HiChip camera SDK's byte helpers (com.hichip.tools.Packet): little-endian
 * numbers and C strings (zero-terminated byte arrays) as the HiChip structs carry them. Written from
 * its callers (SyncServerDataUtils, AddDeviceApWirelessSettingActivity) and the stand-in's own
 * structs; not the vendor's code.
 */
package com.hichip.tools;

import java.nio.charset.StandardCharsets;

public class Packet {

    public static int byteArrayToInt_Little(byte[] b, int from) {
        return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8) | ((b[from + 2] & 0xFF) << 16) | ((b[from + 3] & 0xFF) << 24);
    }

    public static short byteArrayToShort_Little(byte[] b, int from) {
        return (short) ((b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8));
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /**
     * A byte array is read as a C string: up to its first zero byte (or its end), UTF-8. A String is
     * returned as it is, null as "", anything else by its toString().
     */
    public static String getString(Object data) {
        if (data == null) {
            return "";
        }
        if (data instanceof byte[]) {
            byte[] b = (byte[]) data;
            int len = 0;
            while (len < b.length && b[len] != 0) {
                len++;
            }
            return new String(b, 0, len, StandardCharsets.UTF_8);
        }
        return data.toString();
    }

    /**
     * Copies the string's UTF-8 bytes into a zero-filled array of the given size; a longer string is
     * cut so the last byte stays 0.
     */
    public static byte[] stringToBytes(String s, int size) {
        byte[] out = new byte[size];
        if (s != null) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, out, 0, Math.min(b.length, size - 1));
        }
        return out;
    }
}
