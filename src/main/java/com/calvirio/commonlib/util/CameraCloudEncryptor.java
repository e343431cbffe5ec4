/*
 * Finds the AES key and IV for a camera and uses them to decrypt event images and the
 * cloud-recording key. The pair is either derived from the account's hex private key and the
 * camera UID, or read from a pair saved when the camera was shared. findCameraKeyIv picks the
 * source by matching a 4-byte MD5 check value, while decryptCloudAesKey tries the shared pair and
 * then the derived pair until GCM authentication succeeds. Shared pairs live in the default
 * SharedPreferences, one entry per UID, and decoded images are written to the cache through
 * FileOperationUtil.
 */
package com.calvirio.commonlib.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.Account;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 云端媒体加密。
 * <ul>
 * <li>账号私钥：十六进制字符串（Account.getCurrent），云端只存校验值 privateKeyHashHex =
 * getAccountHex(私钥字节) = MD5(私钥字节) 前 4 字节的小写十六进制。事件的 keyHashHex 也是这个值。</li>
 * <li>每台摄像机的密钥：key = PBKDF2WithHmacSHA256(私钥十六进制, salt = UID, 1000 次, 16 字节)，
 * IV = PBKDF2WithHmacSHA256(key 的十六进制, salt = UID, 1000 次, 16 字节)。</li>
 * <li>别人分享来的摄像机没有私钥，保存分享时收到的 key、IV 和分享者私钥的校验值（saveShareCameraKeyIv）。</li>
 * <li>事件图片：帧数据为 AES/CBC/PKCS5Padding(JPEG) ，用上面的 key、IV。</li>
 * <li>云录像的 AES 密钥：服务器下发的密文用 AES/GCM（96 位 tag，nonce 为 IV 前 12 字节，
 * AAD 为设备公钥）加密，decryptCloudAesKey 解出。</li>
 * </ul>
 */
public class CameraCloudEncryptor {
    /**
     * These are the iteration count and the output length in bytes for both the key and the IV;
     * changing either yields different keys, so data encrypted with the old ones stops decrypting.
     */
    private static final int ITERATIONS = 1000;
    private static final int KEY_LENGTH = 16;
    /**
     * Number of MD5 bytes kept for the check value: 4 bytes give 8 hex characters.
     */
    private static final int CHECK_LENGTH = 4;
    /**
     * A 96-bit tag means the last 12 bytes of the GCM input are the tag; the nonce is the first 12
     * bytes of the 16-byte IV.
     */
    private static final int GCM_TAG_BITS = 96;
    private static final int GCM_NONCE_LENGTH = 12;
    /**
     * The uppercased UID is appended to this prefix, so the UIDs "abc" and "ABC" share one entry.
     */
    private static final String SHARE_KEY_PREFIX = "share_camera_key_";

    /**
     * 私钥的校验值：MD5 前 4 字节的小写十六进制
     */
    public static String getAccountHex(byte[] privateKey) {
        // For example, any private key digests to 16 MD5 bytes, of which the first 4 are kept and
        // rendered as 8 hex characters.
        return PBKDF2.bytesToHex(md5(privateKey, CHECK_LENGTH));
    }

    /**
     * 本机保存的私钥校验值等于 hashHex（不区分大小写）时返回该私钥，否则返回 null
     */
    public static String getAccountKeyByHex(String hashHex) {
        // The stored key is returned only when it hashes to hashHex; hashHex is trimmed and
        // compared without regard to case.
        String key = Account.getCurrent();
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(hashHex)) {
            return null;
        }
        try {
            if (getAccountHex(PBKDF2.hexToBytes(key)).equalsIgnoreCase(hashHex.trim())) {
                return key;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 摄像机的 AES 密钥（16 字节），由账号私钥和 UID 派生
     */
    public static byte[] getAccountAesKey(String uid, String accountPrivateKey) {
        try {
            // The password is the lowercased hex private key and the salt is the UTF-8 UID bytes.
            // Lowercasing makes "AB12" and "ab12" give the same key, but the UID is not
            // case-folded, so UIDs that differ only in case derive different keys.
            return PBKDF2.derive(accountPrivateKey.toLowerCase().toCharArray(), uid.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 摄像机的 AES IV（16 字节），由摄像机密钥和 UID 派生
     */
    public static byte[] getAccountAesIV(String uid, byte[] aesKey) {
        try {
            // The IV is derived from the key's hex form, so it depends only on the private key and
            // the UID and needs no storage.
            return PBKDF2.derive(PBKDF2.bytesToHex(aesKey).toCharArray(), uid.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 摘要的前 length 字节
     */
    public static byte[] md5(byte[] data, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            // Math.min caps the length at the 16-byte digest; a larger length returns all 16 bytes
            // with no padding.
            return Arrays.copyOf(digest, Math.min(length, digest.length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 保存分享来的摄像机密钥。checkHex 为分享者私钥的校验值（与事件的 keyHashHex 相同）。
     */
    public static void saveShareCameraKeyIv(String uid, String checkHex, byte[] key, byte[] iv) {
        Context context = App.getContext();
        if (context == null || uid == null) {
            return;
        }
        // The value is stored as "check:keyHex:ivHex"; getShareCameraKeyIv splits it on ':' and
        // expects exactly three parts.
        String value = checkHex.toLowerCase() + ":" + PBKDF2.bytesToHex(key) + ":" + PBKDF2.bytesToHex(iv);
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the pair is saved before this returns; a later save for
        // the same UID replaces it.
        spf.edit().putString(SHARE_KEY_PREFIX + uid.toUpperCase(), value).commit();
    }

    /**
     * 分享来的摄像机密钥 {key, iv}；没有保存过，或 checkHex 不为空且与保存的校验值不同时为 null
     */
    public static byte[][] getShareCameraKeyIv(String uid, String checkHex) {
        Context context = App.getContext();
        if (context == null || uid == null) {
            return null;
        }
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        String value = spf.getString(SHARE_KEY_PREFIX + uid.toUpperCase(), null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(":");
        if (parts.length != 3) {
            return null;
        }
        // A null or empty checkHex skips the check; decryptCloudAesKey relies on this to get the
        // pair whoever shared it.
        if (!TextUtils.isEmpty(checkHex) && !parts[0].equalsIgnoreCase(checkHex.trim())) {
            return null;
        }
        try {
            // A part that is not valid hex makes hexToBytes throw, and that is reported as no
            // pair.
            return new byte[][]{PBKDF2.hexToBytes(parts[1]), PBKDF2.hexToBytes(parts[2])};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 解密事件图片，解出的图片存入缓存。keyHashHex 决定用账号私钥还是分享来的密钥；
     * 找不到密钥、解密失败或解不出图片时返回 null。
     * 文件头和帧头的扩展数据不参与解密。
     */
    public static Bitmap decrypt2BitmapAndSave(Context context, String uid, byte[] frameData, byte[] fileHeaderExt, byte[] frameHeaderExt,
                                               String keyHashHex, String filePath, String date, String fileExtension) {
        // The account's own derived key is preferred over a shared pair; see findCameraKeyIv.
        byte[][] keyIv = findCameraKeyIv(uid, keyHashHex);
        if (keyIv == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The frame data must be a whole number of 16-byte blocks with valid padding. A wrong
            // key either fails padding and lands in the catch, or yields bytes that BitmapFactory
            // cannot decode; both cases return null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
            byte[] image = cipher.doFinal(frameData);
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            // Only a successfully decoded image is cached.
            if (bitmap != null) {
                FileOperationUtil.saveBitmap(bitmap, filePath, date, uid, fileExtension);
            }
            return bitmap;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 未加密的事件图片（JPEG 帧数据）解为图片并存入缓存。
     * outInfo[0]/[1] 返回宽高，outSize[0] 返回数据长度；解不出时返回 null。
     */
    public static Bitmap Decode2BitmapByData(byte[] frameData, int[] outInfo, int[] outSize, String uid,
                                             String filePath, String date, String fileExtension) {
        // The output arrays are filled only after a successful decode, so when the method returns
        // null they keep their previous contents.
        if (frameData == null || frameData.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
        if (bitmap == null) {
            return null;
        }
        // Arrays that are null or too short are skipped without error.
        if (outInfo != null && outInfo.length >= 2) {
            outInfo[0] = bitmap.getWidth();
            outInfo[1] = bitmap.getHeight();
        }
        if (outSize != null && outSize.length >= 1) {
            outSize[0] = frameData.length;
        }
        FileOperationUtil.saveBitmap(bitmap, filePath, date, uid, fileExtension);
        return bitmap;
    }

    /**
     * 解出云录像的 AES 密钥。先试分享来的密钥，再试账号私钥派生的密钥，以 GCM 校验通过的为准；
     * 都不行时返回 null。
     */
    public static byte[] decryptCloudAesKey(Activity activity, String uid, byte[] srvEncryptCloudAesKey, byte[] devPublicKey, byte[] aeadAes128Tag12) {
        // devPublicKey may be null, in which case no AAD is supplied.
        if (uid == null || srvEncryptCloudAesKey == null || aeadAes128Tag12 == null) {
            return null;
        }
        List<byte[][]> candidates = new ArrayList<>();
        byte[][] share = getShareCameraKeyIv(uid, null);
        if (share != null) {
            candidates.add(share);
        }
        String privateKey = Account.getCurrent();
        if (!TextUtils.isEmpty(privateKey)) {
            byte[] key = getAccountAesKey(uid, privateKey);
            candidates.add(new byte[][]{key, getAccountAesIV(uid, key)});
        }
        // Java's GCM decryption expects the tag appended to the ciphertext, so the two are joined;
        // for example, a 16-byte encrypted key plus a 12-byte tag gives 28 bytes of input.
        byte[] input = new byte[srvEncryptCloudAesKey.length + aeadAes128Tag12.length];
        System.arraycopy(srvEncryptCloudAesKey, 0, input, 0, srvEncryptCloudAesKey.length);
        System.arraycopy(aeadAes128Tag12, 0, input, srvEncryptCloudAesKey.length, aeadAes128Tag12.length);
        for (byte[][] keyIv : candidates) {
            try {
                // Each candidate gets its own cipher. The first candidate whose tag verifies wins;
                // a failed tag throws AEADBadTagException, a GeneralSecurityException, and the
                // loop moves on.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"),
                        new GCMParameterSpec(GCM_TAG_BITS, Arrays.copyOf(keyIv[1], GCM_NONCE_LENGTH)));
                if (devPublicKey != null) {
                    cipher.updateAAD(devPublicKey);
                }
                return cipher.doFinal(input);
            } catch (GeneralSecurityException e) {
                // 校验不通过，换下一个密钥
            }
        }
        return null;
    }

    /**
     * keyHashHex 对应的摄像机 {key, iv}：本机私钥的校验值相同则用私钥派生，否则用分享来的密钥
     */
    private static byte[][] findCameraKeyIv(String uid, String keyHashHex) {
        // getAccountKeyByHex returns null when keyHashHex is empty or belongs to another account.
        // The method then falls through to the shared pair, checked against the same value.
        String privateKey = getAccountKeyByHex(keyHashHex);
        if (!TextUtils.isEmpty(privateKey)) {
            byte[] key = getAccountAesKey(uid, privateKey);
            return new byte[][]{key, getAccountAesIV(uid, key)};
        }
        return getShareCameraKeyIv(uid, keyHashHex);
    }
}
