/*
 * Holds one camera share: token, secret, expiry, server timestamp and share type, each filled
 * through a setter. Only token and secret can be read back.
 */
package com.calvirio.commonlib.viewmodel;

/**
 * 分享摄像机二维码的内容：服务器发的分享 token，以及用分享密钥加密的摄像机密钥（secret）。
 * 二维码文本为 {"t":token,"s":secret,"n":""}。
 */
public class ShareQrCodeViewModel {
    private String token;
    private String secret;
    /**
     * 过期时间（服务器 expireAt）
     */
    private long expireAt;
    /**
     * 服务器时间戳（ts）
     */
    private long ts;
    /**
     * 分享类型，1 为二维码分享
     */
    private int type;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public ShareQrCodeViewModel() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(int type) {
        this.type = type;
    }
}
