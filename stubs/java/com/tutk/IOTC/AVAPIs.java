package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's AVAPIs: only the version query the app shows.
 */
public class AVAPIs {

    /** The stand-in's own version, one byte per part: 1.0.0.1. */
    public static int avGetAVApiVer() {
        return 0x01000001;
    }
}
