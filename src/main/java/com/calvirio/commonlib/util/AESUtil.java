/*
 * Encrypts bytes to a single-line Base64 string and decrypts such a string back to bytes with AES
 * in CBC mode and PKCS5 padding. Both directions build their cipher through createCipher, which
 * turns the key and IV strings into bytes with the named charset.
 */
package com.calvirio.commonlib.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加解密。密钥和 IV 是字符串，按 charset 取字节：
 * 密钥须为 16、24 或 32 字节，IV 为 16 字节。密文以 Base64（无换行）传递。
 */
public class AESUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 加密 data，返回 Base64 密文
     */
    public static String encryptCBC(byte[] data, String charset, String key, String iv) throws Exception {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, charset, key, iv);
        byte[] encrypted = cipher.doFinal(data);
        // NO_WRAP keeps the output on one line, matching the NO_WRAP decode in decryptCBCForBytes.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * 解密 Base64 密文，返回明文字节
     */
    public static byte[] decryptCBCForBytes(String data, String charset, String key, String iv) throws Exception {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, charset, key, iv);
        // Input that is not valid Base64 makes decode throw before any decryption is attempted.
        byte[] encrypted = Base64.decode(data, Base64.NO_WRAP);
        return cipher.doFinal(encrypted);
    }

    private static Cipher createCipher(int mode, String charset, String key, String iv) throws Exception {
        Charset cs = Charset.forName(charset);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(cs), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(cs));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The length limits apply to the encoded bytes, not to the characters, so a key with
        // multibyte characters can fail in init even with 16 characters; an unknown charset name
        // already throws in Charset.forName.
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }
}
