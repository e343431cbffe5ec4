/*
 * Defines the single camera contract the app uses whatever P2P stack sits underneath, together
 * with the nested enums, the completion callback for async work and a singleton factory that picks
 * the concrete class. Callers build a camera through MyCameraFactory and from then on hold only
 * IMyCamera, so the factory is where DgCamera, HichipCamera and MyCamera are chosen. The members
 * fall into stored identity and device info, feature checks, connection state, connect and command
 * calls, listener registration, events and push, and persistence. Each getter and setter pair
 * reads and writes state held by the implementing class.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;

/**
 * 摄像机接口，TUTK（TutkCamera 及其子类 MyCamera、DgCamera）和 HiChip（HichipCamera）摄像机都实现它。
 * 界面只通过这个接口使用摄像机；摄像机对象由 {@link MyCameraFactory} 创建。
 */
public interface IMyCamera {

    /**
     * 供应商
     */
    enum Supllier {
        /**
         * UnKnown is what the four-argument createCamera passes, so for such cameras only the UID
         * length picks the class.
         */
        FB, DG, AN, UnKnown
    }

    /**
     * P2P 连接类型
     */
    enum CameraP2PType {
        TutkP2P, HichipP2P
    }

    /**
     * 异步任务完成后的回调（在主线程调用）
     */
    interface TaskExecute {
        /**
         * What result holds depends on the call: TutkCameraCore passes null after stopping a
         * camera, a channel or video, and after saveSnapShot it passes the saved file path, or
         * null on failure.
         */
        void onPosted(IMyCamera camera, Object result);
    }

    /**
     * 摄像机工厂：按供应商和 UID 选择摄像机的类。
     * 17 位 UID 为 HiChip 摄像机（添加流程按 UID 长度区分，见 AddDeviceApWirelessSettingActivity），
     * 供应商 DG（以及借用 DG 界面的 AN）为 DgCamera，其余为 TUTK 的 MyCamera（FB）。
     */
    class MyCameraFactory {
        /**
         * Created on the first shareInstance call; the factory keeps no other state, so every
         * caller shares this one object.
         */
        private static MyCameraFactory instance;

        private MyCameraFactory() {
        }

        /**
         * synchronized, so two threads making the first call at the same moment cannot each build
         * their own instance.
         */
        public static synchronized MyCameraFactory shareInstance() {
            if (instance == null) {
                instance = new MyCameraFactory();
            }
            return instance;
        }

        /**
         * 按 UID 创建摄像机（供应商未知）
         *
         * @param nickName 摄像机名称
         * @param uid      摄像机 UID
         * @param account  摄像机用户名
         * @param password 摄像机密码
         */
        public IMyCamera createCamera(String nickName, String uid, String account, String password) {
            // Passes UnKnown, so the UID alone decides: a 17-character UID gives HichipCamera, and
            // a null UID or one of any other length gives MyCamera.
            return createCamera(Supllier.UnKnown, nickName, uid, account, password);
        }

        /**
         * 按供应商创建摄像机
         */
        public IMyCamera createCamera(Supllier supplier, String nickName, String uid, String account, String password) {
            // MyCamera(uid, name, …) and DgCamera(uid, account, password, nickName) hand their
            // arguments on to TutkCamera(name, UID, acc, pwd) in that order, so both take
            // (nickName, uid, account, password) positionally; the names end up where TutkCamera
            // expects them.
            if (supplier == Supllier.DG || supplier == Supllier.AN) {
                // The supplier test runs before the UID test, so a DG or AN camera becomes
                // DgCamera even when its UID has 17 characters.
                return new DgCamera(nickName, uid, account, password);
            }
            // Checking null first lets a missing UID fall through to MyCamera instead of throwing
            // NullPointerException.
            if (uid != null && uid.length() == 17) {
                return new HichipCamera(nickName, uid, account, password);
            }
            return new MyCamera(nickName, uid, account, password);
        }
    }

    /*************************************基础信息*******************************************/
    String getUid();

    String getNickName();

    /**
     * clearAndAddCloudCameras overwrites the nickname and password of a reused camera on every
     * sync.
     */
    void setNickName(String name);

    String getAccount();

    String getPassword();

    void setPassword(String password);

    String getSecretKey();

    void setSecretKey(String secretKey);

    int getIntId();

    CameraP2PType getP2PType();

    Supllier getSupplier();

    CameraState getState();

    String getModelName();

    void setModelName(String model);

    int getCameraModel();

    int setCameraModel(int model);

    /**
     * TwsDataValue copies this from the cloud model on every sync, and treats source 1 as a cloud
     * camera when it records the cloud list snapshot.
     */
    int getCameraSource();

    void setCameraSource(int sourceType);

    long getCreateTime();

    void setCreateTime(long createTime);

    long getDatabaseId();

    /**
     * TwsDataValue fills this from the row id when it loads cameras saved on the device.
     */
    void setDatabaseId(long databaseId);

    String getFirmwareVersion();

    void setFirmwareVersion(String firmwareVersion);

    String getSoftVersion();

    void setSoftVersion(String softVersion);

    String getCustomTypeVersion();

    void setCustomTypeVersion(String customTypeVersion);

    String getVendorTypeVersion();

    void setVendorTypeVersion(String vendorTypeVersion);

    String getSystemTypeVersion();

    void setSystemTypeVersion(String systemTypeVersion);

    String getServerVendor();

    void setServerVendor(String serverVendor);

    String getServerSoftwareVersion();

    void setServerSoftwareVersion(String serverSoftwareVersion);

    String getHardwareVersion();

    void setHardwareVersion(String hardwareVersion);

    String getMAC();

    void setMAC(String mac);

    String getCableMAC();

    void setCableMAC(String cableMAC);

    boolean supportCable();

    String getShareFrom();

    void setShareFrom(String shareFrom);

    boolean isShareFrom();

    int getShareState();

    void setShareState(int shareState);

    boolean needSyncDeviceInfo2Server();

    void setNeedSyncDeviceInfo2Server(boolean needSyncDeviceInfo2Server);

    boolean isSupportCloudEventRecord();

    void setSupportCloudEventRecord(boolean isSupport);

    int getTotalSDSize();

    void setTotalSDSize(int totalSDSize);

    BatteryStatus getBatteryStatus();

    boolean supportBattery();

    LampStateModel getLampStateModel();

    float getVideoRatio(Context context);

    void setVideoRatio(Context context, float ratio);

    Bitmap getSnapshot();

    void setSnapshot(Bitmap bitmap);

    String getGuardScheduleName(Context context, int idx, int dayOfWeek);

    void setGuardScheduleName(Context context, int idx, String nickname, int dayOfWeek);

    /*************************************功能*******************************************/
    boolean isDefaultFunc();

    boolean hasSetFunctionFlag();

    void setFunctionFlag(Context context, byte[] functionFlag);

    boolean hasSDSlot(Context context);

    boolean hasZoom(Context context);

    boolean hasPreset(Context context);

    boolean hasListen(Context context);

    boolean hasPTZ(Context context);

    boolean hasLamp();

    boolean getAudioInSupported(int channel);

    boolean getAudioOutSupported(int channel);

    /*************************************连接状态*******************************************/
    boolean isExist();

    boolean isConnected();

    boolean isConnecting();

    boolean isSessionConnected();

    boolean isDisconnect();

    boolean isNotConnect();

    boolean isPasswordWrong();

    boolean getCheckingpassword();

    void setCheckingpassword(boolean checkingPassword);

    boolean isTryAllPasswordConnectFailed();

    /**
     * Copied from the cloud model on every clearAndAddCloudCameras, so a local change lasts only
     * until the next sync.
     */
    void setTryAllPasswordConnectFailed(boolean tryAllPasswordConnectFailed);

    String getCameraStateDesc();

    int getCameraStateBackgroundColor();

    /*************************************连接与命令*******************************************/
    void connect();

    void start();

    void stop();

    /**
     * TwsDataValue calls start from this callback to reconnect after a password change, so the
     * callback has to come after the stop has finished.
     */
    void asyncStop(TaskExecute taskExecute);

    void sendIOCtrl(int channel, int type, byte[] data);

    /**
     * Queues the command and returns at once; no callback reports whether it was sent.
     */
    void asyncSendIOCtrl(int channel, int type, byte[] data);

    int getVideoQuality();

    void startAudio();

    void stopAudio();

    void stopSpeak();

    /*************************************Listener*******************************************/
    void registerIOTCListener(IIOTCListener listener);

    void unregisterIOTCListener(IIOTCListener listener);

    void registerPlayStateListener(IPlayStateListener listener);

    void unregisterPlayStateListener(IPlayStateListener listener);

    void registerDownloadListener(IDownloadCallback downloadListener);

    void unregisterDownloadListener(IDownloadCallback downloadListener);

    void unregisterAllListener();

    /*************************************事件与推送*******************************************/
    int getEventCount();

    int getEventNum(int ch);

    void setEventNum(int bMsgNotifyEnable, int ch);

    int refreshEventNum(Context context, int ch);

    int clearEventNum(Context context, int ch);

    boolean isPushOpen();

    boolean setPushOpen(boolean set);

    boolean shouldPush(int channel, long time);

    void openPush(CameraClient.ServerResultListener2 s1, CameraClient.ServerResultListener2 s2);

    void closePush(Context context, CameraClient.ServerResultListener2 s1, CameraClient.ServerResultListener2 s2);

    /*************************************保存*******************************************/
    void save(Context context, TenvisApiHttpUtil.ResponseHandler handler);

    void remove(Context context, TenvisApiHttpUtil.ResponseHandler handler);

    void syncName2Server(Context context, TenvisApiHttpUtil.ResponseHandler handler);

    boolean sync2Db(Context context);
}
