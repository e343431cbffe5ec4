/*
 * Derives PBKDF2-HmacSHA256 keys through the JCA SecretKeyFactory and converts bytes to lowercase
 * hex and back.
 */
package com.calvirio.commonlib.util;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2（HmacSHA256）密钥派生，以及十六进制与字节的互转
 */
public class PBKDF2 {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 由 password 和 salt 派生 keyLength 字节
     */
    static byte[] derive(char[] password, byte[] salt, int iterations, int keyLength) throws GeneralSecurityException {
        // PBEKeySpec takes its length in bits, so a keyLength of 32 bytes asks for 256 bits.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLength * 8);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // The spec's password is cleared in finally, whether derivation succeeds or throws.
            spec.clearPassword();
        }
    }

    /**
     * 小写十六进制
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> copies from a negative byte: (byte) 0xa5 shifts
            // to -6, masked to 10, giving 'a'.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * 十六进制（大小写均可）转字节；长度为奇数或含非十六进制字符时抛出 IllegalArgumentException
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex length must be even");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for a non-hex character, which is rejected below; "A5" or
            // "a5" yields 10 and 5, packed as (byte) 0xa5.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
