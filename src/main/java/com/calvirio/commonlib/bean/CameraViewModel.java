/*
 * Plain mutable holder for one camera's details: identity, login values, nickname, share and push
 * state, firmware, hardware and server versions, network MACs, and creation time. Only the
 * four-argument constructor sets fields at creation. Every other field keeps its Java default
 * (null, 0 or false) until its setter runs. No method checks or derives anything, and each getter
 * returns the value last stored.
 */
package com.calvirio.commonlib.bean;

public class CameraViewModel {

    private String uid;
    private String nickName;
    private String account;
    private String pwd;
    private String modelName;
    /**
     * Defaults to 0 until setShareState runs; this class gives no meaning to particular values.
     */
    private int shareState;
    private boolean pushOpen;
    private String firmwareVersion;
    /**
     * Defaults to 0 until set; the unit is not fixed by this class.
     */
    private long createTime;
    private String serverVendor;
    private String serverSoftwareVersion;
    private String MAC;
    private String cableMAC;
    private String hardwareVersion;
    private int cameraSource;
    /**
     * Starts false and changes only through its setter; its getter uses a get prefix rather than
     * is.
     */
    private boolean tryAllPasswordConnectFailed;
    private String shareFrom;
    /**
     * secretKey and password are separate from the constructor's pwd, so setting one leaves the
     * others unchanged.
     */
    private String secretKey;
    private String password;

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean getTryAllPasswordConnectFailed() {
        return tryAllPasswordConnectFailed;
    }

    public void setTryAllPasswordConnectFailed(boolean tryAllPasswordConnectFailed) {
        this.tryAllPasswordConnectFailed = tryAllPasswordConnectFailed;
    }

    public String getShareFrom() {
        return shareFrom;
    }

    public void setShareFrom(String shareFrom) {
        this.shareFrom = shareFrom;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getShareState() {
        return shareState;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public boolean isPushOpen() {
        return pushOpen;
    }

    public void setPushOpen(boolean pushOpen) {
        this.pushOpen = pushOpen;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getServerVendor() {
        return serverVendor;
    }

    public void setServerVendor(String serverVendor) {
        this.serverVendor = serverVendor;
    }

    public String getServerSoftwareVersion() {
        return serverSoftwareVersion;
    }

    public void setServerSoftwareVersion(String serverSoftwareVersion) {
        this.serverSoftwareVersion = serverSoftwareVersion;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getCableMAC() {
        return cableMAC;
    }

    public void setCableMAC(String cableMAC) {
        this.cableMAC = cableMAC;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getCameraSource() {
        return cameraSource;
    }

    public void setCameraSource(int cameraSource) {
        this.cameraSource = cameraSource;
    }

    /**
     * Takes nickName first and uid second, unlike the field order. Both are String, so swapping
     * them at a call site still compiles and silently stores each value in the other field.
     */
    public CameraViewModel(String nickName, String uid, String account, String pwd) {
        this.uid = uid;
        this.nickName = nickName;
        this.account = account;
        this.pwd = pwd;
    }
}
