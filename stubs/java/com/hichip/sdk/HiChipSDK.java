/*
 * Stand-in for the HiChip camera SDK's entry class (com.hichip.sdk.HiChipSDK): getSDKVersion() names
 * this stand-in, which VersionActivity shows next to the TUTK version. Written from its caller; not
 * the vendor's code.
 */
package com.hichip.sdk;

public class HiChipSDK {
    private static final String VERSION = "1.0.0 (stand-in)";

    public static String getSDKVersion() {
        return VERSION;
    }
}
