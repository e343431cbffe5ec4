/*
 * Mutable snapshot of one device's cloud-recording facts plus its identity strings. Each field is
 * read and written through its own accessor, with no validation or cross-field rules. The two
 * support flags and the validity flag start false, the service type starts 0, and every string
 * starts null until set.
 */
package com.calvirio.commonlib.viewmodel;

/**
 * 设备信息 数据快照
 */
public class CloudCameraSnapshot {
    /**
     * 当前设备是否支持云事件录像服务
     */
    private boolean isSupprotCloudEventRecord;
    /**
     * 当前设备是否支持云全时录像
     */
    private boolean isSupprotCloudFulltimeRecord;
    /**
     * 当前账户是否持有对当前设备的有效的云录像服务
     */
    private boolean cloudServiceIsValid = false;
    /**
     * 云服务类型
     */
    private int cloudServiceType = 0;

    /**
     * Identity and sharing strings; the getters return them exactly as set, null included.
     */
    private String ipcName;
    private String cid;
    private String cPassword;
    private String cameraModel;
    private String shareFrom;

    public boolean isSupprotCloudEventRecord() {
        return isSupprotCloudEventRecord;
    }


    public void setSupprotCloudEventRecord(boolean supprotCloudEventRecord) {
        isSupprotCloudEventRecord = supprotCloudEventRecord;
    }

    public boolean isSupprotCloudFulltimeRecord() {
        return isSupprotCloudFulltimeRecord;
    }

    public void setSupprotCloudFulltimeRecord(boolean supprotCloudFulltimeRecord) {
        isSupprotCloudFulltimeRecord = supprotCloudFulltimeRecord;
    }


    /**
     * Accessor names follow the field names as they stand, so callers use isCloudServiceIsValid
     * and the set/isSupprot forms.
     */
    public boolean isCloudServiceIsValid() {
        return cloudServiceIsValid;
    }

    public void setCloudServiceIsValid(boolean cloudServiceIsValid) {
        this.cloudServiceIsValid = cloudServiceIsValid;
    }

    public int getCloudServiceType() {
        return cloudServiceType;
    }

    /**
     * Any int is stored, and no range of service types is enforced here.
     */
    public void setCloudServiceType(int cloudServiceType) {
        this.cloudServiceType = cloudServiceType;
    }

    public String getIpcName() {
        return ipcName;
    }

    public void setIpcName(String ipcName) {
        this.ipcName = ipcName;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getcPassword() {
        return cPassword;
    }

    public void setcPassword(String cPassword) {
        this.cPassword = cPassword;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public String getShareFrom() {
        return shareFrom;
    }

    public void setShareFrom(String shareFrom) {
        this.shareFrom = shareFrom;
    }
}
