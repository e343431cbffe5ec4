/*
 * Represents one camera reached through the IOTC P2P library. On top of the connection core it
 * extends, it adds saving and removal, listener lists, push control, per-channel event counters,
 * and the status text and badge for the UI. Saving and removal branch on whether DatabaseManager
 * holds a logged-in account. With no account they write the local database and answer the handler
 * at once with code 0; with an account they hand the work to SyncServerDataUtils. Push calls go to
 * a TutkCameraPush built in the constructor. Status text and badge come from CameraState first,
 * then from the numeric connect_state kept by the superclass.
 */
package com.calvirio.commonlib.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.p2p.tutk.AVAPIsEx;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * TUTK摄像机
 */
public class TutkCamera extends TutkCameraCore implements IMyCamera{
    /**
     * Created once in the constructor with this camera passed to it. Every push method below
     * forwards to it, so it is in place before any of them can run.
     */
    protected TutkCameraPush tutkCameraPush;
    /**
     * Built only when the constructor receives createListeners true, otherwise left null.
     * stopWithChangeConnectState calls it directly, so that method needs an instance built with
     * listeners.
     */
    protected TutkIOTCListener tutkIOTCListener;
    protected TutkPlayStateCallback tutkPlayStateCallback;

    /**
     * The constructor wraps a Vector with Collections.synchronizedList for both lists. The
     * register methods check contains before add, so registering the same listener twice in a row
     * stores it once.
     */
    protected List<IPlayStateListener> mPlayStateListeners;
    protected List<IIOTCListener> mIOTCListeners;

    /**
     * 当前摄像机状态
     */
    private CameraState cameraState;

    /**
     * 是否尝试过所有密码连接失败
     */
    private boolean isTryAllPasswordConnectFailed;

    /**
     * 重启超时时间，默认两分钟
     */
    private long rebootTimeout;

    /**
     * 当前正在重启的时间
     */
    private long beginRebootTime;

    /**
     * 是否拿到过设备信息
     */
    private boolean hasGetDeviceInfo;

    /**
     * 是否拿到过版本号,平台+厂家版本版本
     */
    private boolean hasGetVersionInfo;

    /**
     * 供应商
     */
    private IMyCamera.Supllier supllier;
    /**
     * Static table shared by every instance and filled by the static block below.
     */
    static public HashMap<Integer, Integer> SessionStateHashMap = new HashMap<>();

    private boolean bIsIOAlarm; // IO alarm or PIR alarm

    private int mEventCount;

    private boolean nIsSupportTimeZone = false;
    private BatteryStatus batteryStatus = new BatteryStatus();
    private int nGMTDiff = 0;
    protected byte[] szTimeZoneString = new byte[256];

    private float videoRatio;
    private long createTime;
    private String firmwareVersion;
    private boolean needSyncDeviceInfo2Server;
    private String customTypeVersion;
    private String vendorTypeVersion;
    private String systemTypeVersion;
    private String shareFrom;
    private int shareState;
    private int sourceType;
    private String modelName;
    LampStateModel lampStateModel;
    protected Map<String, Integer> mSupportList;
    private boolean isShareFrom;
    private String serverVendor;
    private String serverSoftwareVersion;
    private String hardwareVersion;
    private String mac;
    private String cableMAC;
    private boolean isSupportCloudEventRecord;
    protected byte[] functionFlag;//功能模块化标志位
    static {
        // Each key from 0 to 10 maps to the same number. A lookup of 4 returns 4, and a key
        // outside that range, such as 11, returns null.
        SessionStateHashMap.put(0, 0);
        SessionStateHashMap.put(1, 1);
        SessionStateHashMap.put(2, 2);
        SessionStateHashMap.put(3, 3);
        SessionStateHashMap.put(4, 4);
        SessionStateHashMap.put(5, 5);
        SessionStateHashMap.put(6, 6);
        SessionStateHashMap.put(7, 7);
        SessionStateHashMap.put(8, 8);
        SessionStateHashMap.put(9, 9);
        SessionStateHashMap.put(10, 10);
    }
    /**
     * Records init progress in MyConfig: 1 while Camera.init runs, then 2 on a non-negative result
     * or 0 on a negative one. The method is synchronized on the class, so two callers cannot
     * interleave these three writes.
     */
    public static synchronized void initP2P() {
        MyConfig.setP2pInitState(1);
        if (Camera.init() >= 0) {
            MyConfig.setP2pInitState(2);
        } else {
            MyConfig.setP2pInitState(0);
        }
    }
    /**
     * Returns the stored response object itself. The field is null until something assigns it.
     */
    public AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp getDeviceInfo()
    {
        return deviceInfo;
    }
    /*************************************基础信息*******************************************/
    /**
     * 当前密码是否正确
     */
    private boolean checkingpassword;

    /**
     * 设备信息
     */
    protected AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo;

    /**
     * 摄像机秘钥
     */
    private String secretKey;
    /*************************************setter and getter*******************************************/

    /**
     * 摄像机是否存活
     */
    @Override
    public boolean isExist() {
        // Compares by identity, not equals. A different object with the same UID does not count,
        // so only the exact instance held in TwsDataValue's list is reported as existing.
        for (IMyCamera each : TwsDataValue.cameraList()) {
            if (each == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在本地或者服务器删除摄像机
     */
    @Override
    public void remove(Context context, TenvisApiHttpUtil.ResponseHandler responseHandler) {
        // No stored account means local mode. The camera is dropped from the in-memory list and
        // its database row is removed by UID, then the handler gets a built result with code 0.
        // With an account, the cloud helper does the removal and is given the handler to answer.
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            TwsDataValue.removeCamera(this);
            dbm.removeDeviceByUID(this.getUid());
            if (responseHandler != null) {
                TenvisApiResultModel model = new TenvisApiResultModel();
                model.setCode(0);
                responseHandler.onResponse(model);
            }
        } else {
            SyncServerDataUtils.removeOneCamera2Cloud(context, this, responseHandler);
        }
    }

    /**
     * 保存摄像机到本地或者服务器
     */
    @Override
    public void save(Context context, TenvisApiHttpUtil.ResponseHandler handler) {
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            // In local mode, a camera whose UID already appears in the in-memory list is not
            // written again. The handler still receives code 0, the same answer a new save gets.
            if (null != TwsDataValue.cameraList()) {
                for (IMyCamera each : TwsDataValue.cameraList()) {
                    if (null != each && null != each.getUid()) {
                        if (each.getUid().equals(this.getUid())) {
                            if (handler != null) {
                                TenvisApiResultModel model = new TenvisApiResultModel();
                                model.setCode(0);
                                handler.onResponse(model);
                            }
                            return;
                        }
                    }
                }
            }

            // The literal password "admin" is stored as it is. Any other password is passed
            // through AVAPIsEx.encodePassword before it reaches the database.
            String en_password = this.getPassword();

            if (!this.getPassword().equals( "admin"))
            {
                //身份检测密码保存前进行加密
                en_password = AVAPIsEx.encodePassword(context, this.getPassword());
            }
            // The account column is always written as "admin", whatever the user field holds. The
            // camera joins the in-memory list only after the database row is added.
            dbm.addDevice(this.getNickName(), this.getUid(), "", "", "admin", en_password, this.pushNotificationStatus, 0, "0", this.getVideoQuality(), "", 0,this.getModelName(), this.getSupplier());
            TwsDataValue.addCamera(this);
            if (handler != null) {
                TenvisApiResultModel model = new TenvisApiResultModel();
                model.setCode(0);
                handler.onResponse(model);
            }
        } else {
            // With an account, creation on the cloud replaces every local step, including the
            // duplicate check above.
            SyncServerDataUtils.createOneCamera2Cloud(context, this, handler);
        }
    }

    /**
     * 保存设备名称到服务器
     */
    @Override
    public void syncName2Server(Context context, TenvisApiHttpUtil.ResponseHandler handler) {
        // Without an account, the name is saved by rewriting the whole local device row. Here the
        // password is encoded through TwsDataValue.encodePassword, and unlike in save the "admin"
        // value is encoded too. With an account, the cloud helper updates the camera and answers
        // the handler.
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            dbm.updateDeviceInfoByDBUID(this.getUid(), this.getNickName(), "", "", "admin", TwsDataValue.encodePassword(context, this.getPassword()), this.pushNotificationStatus, 0, 0, this.getVideoQuality(),this.getModelName());
            if (handler != null) {
                TenvisApiResultModel model = new TenvisApiResultModel();
                model.setCode(0);
                handler.onResponse(model);
            }
        } else {
            SyncServerDataUtils.updateOneCamera2Cloud(context, this, handler);
        }
    }

    /**
     * 保存设备的一些信息到数据库
     */
    @Override
    public boolean sync2Db(Context context) {
        // Returns true both after a local write and when an account exists and nothing is written.
        // It returns false only when opening the manager or the update throws.
        try {
            DatabaseManager dbm = new DatabaseManager(context);
            if (dbm.getAccount() == null) {
                dbm.updateDeviceInfoByDBUID(this.getUid(), this.getNickName(), "", "", "admin",
                                            TwsDataValue.encodePassword(context, this.getPassword()), this.pushNotificationStatus,
                                            0, 0, this.getVideoQuality(), this.getModelName());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*************************************Listener*******************************************/
    /**
     * 注册IOTC监听
     */
    @Override
    public void registerIOTCListener(IIOTCListener IIOTCListener) {
        // The contains check keeps a listener from being added a second time by a repeated call.
        if (!mIOTCListeners.contains(IIOTCListener)) {
            L.i("NSCamera", "register IOTC listener");
            mIOTCListeners.add(IIOTCListener);
        }
    }

    /**
     * 解除注册IOTC监听
     */
    @Override
    public void unregisterIOTCListener(IIOTCListener IIOTCListener) {
        // Removal is skipped when the listener is absent, so unregistering twice has no further
        // effect.
        if (mIOTCListeners.contains(IIOTCListener)) {
            L.i("NSCamera", "unregister IOTC listener");
            mIOTCListeners.remove(IIOTCListener);
        }
    }

    /**
     * 注册PlayState监听
     */
    @Override
    public void registerPlayStateListener(IPlayStateListener iPlayStateListener) {
        // Same duplicate guard as the IOTC list, applied to play-state listeners.
        if (!mPlayStateListeners.contains(iPlayStateListener)) {
            L.i("NSCamera", "register IOTC listener");
            mPlayStateListeners.add(iPlayStateListener);
        }
    }

    /**
     * 解除注册PlayState监听
     */
    @Override
    public void unregisterPlayStateListener(IPlayStateListener iPlayStateListener) {
        if (mPlayStateListeners.contains(iPlayStateListener)) {
            L.i("NSCamera", "unregister IOTC listener");
            mPlayStateListeners.remove(iPlayStateListener);
        }
    }

    @Override
    public void unregisterAllListener() {
        // Both lists are cleared while holding this camera's monitor. The tutkIOTCListener and
        // tutkPlayStateCallback fields keep their objects, so those can be registered again later.
        synchronized (this) {
            this.mPlayStateListeners.clear();
            this.mIOTCListeners.clear();
            this.unregisterIOTCListener(tutkIOTCListener);
            this.unregisterPlayStateListener(tutkPlayStateCallback);
        }
    }
    /*************************************Push*******************************************/
    /**
     * 是否开启PUSH功能
     */
    @Override
    public boolean isPushOpen() {
        // Push state is held by TutkCameraPush; this class keeps no push flag of its own.
        return tutkCameraPush.isPushOpen();
    }

    /**
     * 设置PUSH状态
     */
    @Override
    public boolean setPushOpen(boolean set) {
        return tutkCameraPush.setPushOpen(set);
    }

    /**
     * 是否需要推送
     */
    @Override
    public boolean shouldPush(int channel, long time) {
        // The channel and time are passed through unchanged; TutkCameraPush alone decides the
        // answer.
        return tutkCameraPush.shouldPush(channel,time);
    }

    /**
     * 获取PUSH状态
     */
    public void getPushState(final CameraClient.ServerResultListener2 s1, final CameraClient.ServerResultListener2 s2) {
        // s1 and s2 are forwarded unchanged; TutkCameraPush decides how and when each one is
        // invoked.
        tutkCameraPush.getPushState(s1,s2);
    }

    /**
     * 请求开启PUSH状态
     */
    @Override
    public void openPush(final CameraClient.ServerResultListener2 s1, final CameraClient.ServerResultListener2 s2) {
        tutkCameraPush.openPush(s1,s2);
    }

    /**
     * 请求关闭PUSH状态
     */
    @Override
    public void closePush(final Context mContext, final CameraClient.ServerResultListener2 s1, final CameraClient.ServerResultListener2 s2) {
        // Unlike openPush, this needs a Context, which is forwarded together with both listeners.
        tutkCameraPush.closePush(mContext,s1,s2);
    }

    /*************************************自定应接口区*******************************************/
    /**
     * 受保护的构造函数，不允许外部直接使用
     *
     * @param createListeners 是否附带IOTC和PlayState监听
     */
    protected TutkCamera(String name, String UID, String acc, String pwd, boolean createListeners) {
        // The password goes through setPassword, so its log line fires during construction.
        // Several fields are set again here even where their declarations already gave the same
        // value, such as a new BatteryStatus and a new 256-byte time-zone buffer.
        this.name = name;
        this.uid = UID;
        this.user = acc;
        this.setPassword(pwd);
        this.cameraState = CameraState.None;
        this.mPlayStateListeners = Collections.synchronizedList(new Vector<IPlayStateListener>());
        this.mIOTCListeners = Collections.synchronizedList(new Vector<IIOTCListener>());
        // 2 * 60 * 1000 = 120000 ms, the two-minute reboot timeout. setRebootTimeout can replace
        // it later.
        this.rebootTimeout = 2 * 60 * 1000;
        this.hasGetDeviceInfo = false;
        this.hasGetVersionInfo = false;
        // The supplier starts as FB until setSupplier is called. getSupplier turns a null value
        // into UnKnown.
        this. supllier = IMyCamera.Supllier.FB;
        this.mEventCount = 0;
        this.nIsSupportTimeZone = false;
        this.batteryStatus = new BatteryStatus();
        this.nGMTDiff = 0;
        this.szTimeZoneString = new byte[256];
        this.videoRatio = 0.0F;
        this.needSyncDeviceInfo2Server = false;
        lampStateModel = new LampStateModel();
        mSupportList= new HashMap<String, Integer>();

        // Created before the optional listeners, so push calls work on every instance, whatever
        // createListeners was.
        tutkCameraPush = new TutkCameraPush(this);

        // TutkIOTCListener receives null as its second argument here. With createListeners false,
        // both callback fields stay null.
        if (createListeners) {
            tutkIOTCListener = new TutkIOTCListener(this, null);
            tutkPlayStateCallback = new TutkPlayStateCallback(this);
        }
    }

    /**
     * 获得声音输入支持状态
     *
     * 服务类型的声音输入位为0时返回TRUE
     */
    @Override
    public boolean getAudioInSupported(int channel)
    {
        // Bit 0 of the channel service type means supported when it is clear. A value of 6 (binary
        // 110) has bit 0 clear, so audio in is reported supported; 7 (binary 111) reports it
        // unsupported.
        long status = getChannelServiceType(channel);
        return (status & 1L) == 0L;
    }

    /**
     * 获得声音输出支持状态
     *
     * 服务类型的声音输出位为0时返回TRUE
     */
    @Override
    public boolean getAudioOutSupported(int channel)
    {
        // Bit 1 is read the same way. Service type 5 (binary 101) leaves bit 1 clear and reports
        // audio out supported, while 7 reports it unsupported.
        long status = getChannelServiceType(channel);
        return (status & 2L) == 0L;
    }

    /**
     * 获得当前连接类型
     */
    @Override
    public CameraP2PType getP2PType()
    {
        return CameraP2PType.TutkP2P;
    }

    @Override
    public int getIntId() {
        // The integer id is derived from the UID string by TwsTools.GetUIDIntValue, so two
        // instances with the same UID get the same id.
        return TwsTools.GetUIDIntValue(getUid());
    }

    @Override
    public String getGuardScheduleName(Context mContext, int idx, int dayOfWeek) {
        // Any exception while opening or querying the database is swallowed and null is returned,
        // so callers must handle a missing schedule name.
        try {
            DatabaseManager dbm = new DatabaseManager(mContext);
            return dbm.getDeviceGuardScheduleName(uid, idx, dayOfWeek);
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public void setGuardScheduleName(Context mContext, int idx, String nickname, int dayOfWeek) {
        // Exceptions are swallowed, so the caller gets no sign that the name was not stored.
        try {
            DatabaseManager dbm = new DatabaseManager(mContext);
            dbm.updateDeviceGuardScheduleName(uid, nickname, idx, dayOfWeek);
        } catch (Exception ex) {
        }
    }

    /**
     * 设备电池状态值是否获取过，0表示未获取，正值表示获取成功
     */
    @Override
    public boolean supportBattery() {
        // A battery time of 0 or below means no reading has arrived, so the camera is treated as
        // having no battery. Any positive time counts as supported.
        if ( batteryStatus.getTime() > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Writes work mode, percentage and timestamp under this UID. Returns false when the status is
     * null or the database throws.
     */
    protected boolean updateBatteryStatus(Context mContext) {
        try {
            if (batteryStatus != null) {
                DatabaseManager dbm = new DatabaseManager(mContext);
                dbm.updateDeviceBatteryStatus(getUid(), batteryStatus.getWorkMode(), batteryStatus.getBatPercent(), batteryStatus.getTime());
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public float getVideoRatio(Context context) {
        // A cached ratio within 0.01 of zero counts as not loaded, so the database is tried next.
        // If that value is also near zero, 16/9 (about 1.778) is cached instead, and later calls
        // skip the database.
        if (Math.abs(videoRatio) < 0.01) {
            DatabaseManager dbm = new DatabaseManager(context);
            videoRatio = dbm.getDeviceVideoRatio(getUid());
            if (Math.abs(videoRatio) < 0.01) {
                videoRatio = 16 / (float)9;
            }
        }
        return videoRatio;
    }

    @Override
    public void setVideoRatio(Context context, float ratio) {
        // The database is written before the cache, so a write that throws leaves the cached ratio
        // unchanged.
        DatabaseManager dbm = new DatabaseManager(context);
        dbm.updateDeviceVideoRatio(getUid(), ratio);
        videoRatio = ratio;
    }

    public void stopWithChangeConnectState() {
        // Disconnects through the core first. After that, connect_state is forced to 8 and
        // reported to the IOTC listener.
        super.disconnect();
        int state = 8;
        // When the stop-manually flag is set, it is cleared just for the report and restored
        // afterwards. The listener therefore sees the flag as false while it handles state 8.
        if ( this.isStopManually() ) {
            this.setStopManually(false);
            this.connect_state = state;
            // The listener is called on the current thread. getCameraStateDesc shows state 8 as
            // disconnected.
            this.tutkIOTCListener.receiveSessionInfo(this, state);
            this.setStopManually(true);
        } else {
            this.connect_state = state;
            this.tutkIOTCListener.receiveSessionInfo(this, state);
        }
    }

    /**
     * 设备状态描述
     */
    @Override
    public String getCameraStateDesc() {
        // connect_state decides the text only while no reboot, reset or upgrade is in progress.
        // Within that case, a failed try of all passwords takes priority over every connect_state
        // value.
        String state = "";
        if (this.getState() == CameraState.None || this.getState() == null) {
            DatabaseManager databaseManager = new DatabaseManager(App.getContext());
            if (isTryAllPasswordConnectFailed()) {
                state = App.getContext().getString(R.string.tip_pwd_err);
            } else if (this.connect_state == 0 ||
                       this.connect_state == 1 ||
                       this.isWakingUp() ||
                       this.connect_state == 11 ||
                       (databaseManager.getAccount() != null && this.connect_state == 5) ||
                       (databaseManager.getAccount() != null && this.connect_state == 2 && this.getPassword().equals("admin"))){
                // With a stored account, state 5 and state 2 with the password still "admin" both
                // show as connecting. For example, a logged-in camera at state 2 with password
                // "admin" reads connecting, while the same camera with no account reads connected.
                state = App.getContext().getString(R.string.camera_state_connecting);
                L.i("fragmentc", "connecting ,hash:" + this.hashCode());
            } else if (this.connect_state == 2) {
                state = App.getContext().getString(R.string.camera_state_connected);
                L.i("fragmentc", "conneted ,hash:" + this.hashCode());
            } else if (this.connect_state == 3 ||
                       this.connect_state == 4 ||
                       this.connect_state == 6 ||
                       this.connect_state == 7 ||
                       this.connect_state == 8) {
                state = App.getContext().getString(R.string.camera_state_disconnect);
            }  else if (this.connect_state == 5) {
                // State 5 reaches this branch only when there is no account, because the logged-in
                // case was already caught as connecting above.
                state = App.getContext().getString(R.string.camera_state_passwordWrong);
            } else if (this.connect_state == 9) {
                state = App.getContext().getString(R.string.camera_state_sleep);
            } else {
                // Any value not listed, such as 10 or a negative number, falls back to the
                // disconnect text.
                state = App.getContext().getString(R.string.camera_state_disconnect);
            }
        } else if (this.getState() == CameraState.Rebooting || this.getState() == CameraState.WillRebooting) {
            state = App.getContext().getString(R.string.process_rebooting);
        } else if (this.getState() == CameraState.Reseting || this.getState() == CameraState.WillReseting) {
            state = App.getContext().getString(R.string.process_reseting);
        } else if (this.getState() == CameraState.Upgrading || this.getState() == CameraState.WillUpgrading) {
            state = App.getContext().getString(R.string.process_upgrading);
        }
        // If the state is not None and matches none of the listed operations, the empty string is
        // returned.
        return state;
    }

    @Override
    public int getCameraStateBackgroundColor() {
        // Branches in the same order as getCameraStateDesc, with two differences. States 9 and 10
        // pick the password_error drawable, while the text shows sleep for 9 and disconnect for
        // 10. Also, connecting is the starting value, so an unmatched CameraState gives the
        // connecting badge rather than an empty result.
        int color = R.drawable.connecting;
        // Unlike in the text method, the DatabaseManager is opened before the state check, so it
        // is created even during a reboot, reset or upgrade.
        DatabaseManager databaseManager = new DatabaseManager(App.getContext());
        if (this.getState() == CameraState.None || this.getState() == null) {
            if (isTryAllPasswordConnectFailed()) {
                color = R.drawable.password_error;
            } else if (this.connect_state == 0 ||
                    this.connect_state == 1 ||
                    this.isWakingUp() ||
                    this.connect_state == 11 ||
                    (databaseManager.getAccount() != null && this.connect_state == 5) ||
                    (databaseManager.getAccount() != null && this.connect_state == 2 && this.getPassword().equals("admin"))) {
                color = R.drawable.connecting;
            } else if (this.connect_state == 2) {
                color = R.drawable.online;
            } else if (this.connect_state == 3 ||
                    this.connect_state == 4 ||
                    this.connect_state == 6 ||
                    this.connect_state == 7 ||
                    this.connect_state == 8) {
                color = R.drawable.offline;
            } else if (this.connect_state == 5 ||
                    this.connect_state == 9 ||
                    this.connect_state == 10) {
                color = R.drawable.password_error;
            } else {
                color = R.drawable.offline;
            }
        } else if (this.getState() == CameraState.Rebooting || this.getState() == CameraState.WillRebooting) {
            color = R.drawable.reboot;
        } else if (this.getState() == CameraState.Reseting || this.getState() == CameraState.WillReseting) {
            color = R.drawable.initial;
        } else if (this.getState() == CameraState.Upgrading || this.getState() == CameraState.WillUpgrading) {
            color = R.drawable.upgrade;
        }
        return color;
    }

    @Override
    public void setCheckingpassword(boolean checkingPassword) {
        this.checkingpassword = checkingPassword;
    }

    @Override
    public void setEventNum(int bMsgNotifyEnable, int ch) {
        // Stores the flag in pushNotificationStatus, the value that save and sync2Db write to the
        // device row.
        this.pushNotificationStatus = bMsgNotifyEnable;
    }

    @Override
    public boolean supportCable(){
        // Cable support is assumed unless the model name is exactly "E936". A null model counts as
        // supporting it.
        return modelName==null || !modelName.equals("E936");
    }

    /**
     * 获得当前密码是否正确
     *
     * TRUE为当前连接采用密码正确，FALSE为采用密码错误
     */
    @Override
    public boolean getCheckingpassword() {
        return checkingpassword;
    }

    @Override
    public synchronized int getEventNum(int ch) {
        // The counter lives in the default SharedPreferences under a key built from UID and
        // channel. For example, UID "ABC" on channel 1 gives "eventnum_ABC_1". A missing key reads
        // as 0.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String uniqueID = getUid();
        return spf.getInt("eventnum" + "_" + uniqueID + "_" + ch, 0);
    }

    /**
     * 获取事件数量
     * @param ch 事件标识
     */
    @Override
    public synchronized int refreshEventNum(Context mContext, int ch)
    {
        // Read, increment and write happen under this instance's lock, and commit writes
        // synchronously. Two calls on the same camera object therefore return consecutive values,
        // such as 3 and then 4.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uniqueID = this.getUid();
        int curEvtNum = spf.getInt("eventnum" + "_" + uniqueID + "_" + ch, 0);
        curEvtNum++;
        spf.edit().putInt("eventnum" + "_" + uniqueID + "_" + ch, curEvtNum).commit();
        return curEvtNum;
    }

    @Override
    public synchronized int clearEventNum(Context mContext, int ch)
    {
        // Returns the count from before clearing, for example 5, and leaves 0 stored under the
        // same key.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uniqueID = this.getUid();
        int curEvtNum = spf.getInt("eventnum" + "_" + uniqueID + "_" + ch, 0);
        spf.edit().putInt("eventnum" + "_" + uniqueID + "_" + ch, 0).commit();
        return curEvtNum;
    }

    public synchronized void setEventNum(Context mContext, int num, int ch)
    {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uniqueID = this.getUid();
        // Overwrites the stored counter with num directly. Unlike the overload taking a notify
        // flag and a channel, this one writes to SharedPreferences.
        spf.edit().putInt("eventnum" + "_" + uniqueID + "_" + ch, num).commit();
    }

    @Override
    public void registerDownloadListener( IDownloadCallback downloadListener ){
    }

    @Override
    public void unregisterDownloadListener( IDownloadCallback downloadListener ){
    }

    @Override
    public LampStateModel getLampStateModel(){
        return lampStateModel;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public String getCustomTypeVersion() {
        return customTypeVersion;
    }

    @Override
    public void setCustomTypeVersion(String customTypeVersion) {
        this.customTypeVersion = customTypeVersion;
    }

    @Override
    public String getVendorTypeVersion() {
        return vendorTypeVersion;
    }

    @Override
    public void setVendorTypeVersion(String vendorTypeVersion) {
        this.vendorTypeVersion = vendorTypeVersion;
    }

    @Override
    public String getSystemTypeVersion() {
        return systemTypeVersion;
    }

    @Override
    public void setSystemTypeVersion(String systemTypeVersion) {
        this.systemTypeVersion = systemTypeVersion;
    }

    @Override
    public void setShareFrom(String shareFrom) {
        // A null or empty argument only sets isShareFrom to false and leaves the stored shareFrom
        // string as it was.
        if (shareFrom == null || shareFrom.isEmpty() || shareFrom.equals("")) {
            isShareFrom = false;
            return;
        }
        this.shareFrom = shareFrom;
        isShareFrom = true;
    }

    @Override
    public String getShareFrom() {
        return shareFrom;
    }

    /**
     * 是否被分享过来的摄像机
     *
     * @return 返回结果
     */
    @Override
    public boolean isShareFrom() {
        return isShareFrom;
    }

    @Override
    public int getShareState() {
        return shareState;
    }

    @Override
    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    @Override
    public void setCameraSource(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public int getCameraSource() {
        return this.sourceType;
    }

    @Override
    public boolean needSyncDeviceInfo2Server(){
        return needSyncDeviceInfo2Server;
    }

    @Override
    public void setNeedSyncDeviceInfo2Server(boolean needSyncDeviceInfo2Server) {
        this.needSyncDeviceInfo2Server = needSyncDeviceInfo2Server;
    }

    @Override
    public String getModelName() { return modelName; }

    @Override
    public void setModelName(String model) { this.modelName = model;}

    @Override
    public BatteryStatus getBatteryStatus()
    {
        return batteryStatus;
    }

    protected void setBatteryStatus(BatteryStatus batteryStatus)
    {
        this.batteryStatus = batteryStatus;
    }

    /**
     * Returns the 256-byte buffer itself, so writes through the returned array change this
     * camera's time-zone data.
     */
    public byte[] getTimeZoneString()
    {
        return szTimeZoneString;
    }

    public int getGMTDiff()
    {
        return nGMTDiff;
    }

    protected void setGMTDiff(int gmtDiff)
    {
        this.nGMTDiff = gmtDiff;
    }

    public boolean getIsSupportTimeZone()
    {
        return nIsSupportTimeZone;
    }

    protected void setSupportTimeZone(boolean isSupport)
    {
        this.nIsSupportTimeZone = isSupport;
    }

    public void resetEventCount() {
        mEventCount = 0;
    }

    @Override
    public int getEventCount() {
        return mEventCount;
    }

    public void setEventCount(int eventCount) {
        this.mEventCount = eventCount;
    }

    protected boolean isMotionDetected() {
        return bIsMotionDetected;
    }

    protected void setMotionDetected(boolean isMotion) {
        this.bIsMotionDetected = isMotion;
    }

    private boolean bIsMotionDetected;

    @Override
    public Supllier getSupplier() {
        // A null supplier is reported as UnKnown, so callers never receive null here.
        return supllier == null ? Supllier.UnKnown : supllier;
    }

    protected void setSupplier(Supllier supplier) {
        this.supllier = supplier;
    }

    protected boolean isGetDeviceInfo() {
        return hasGetDeviceInfo;
    }

    protected void setGetDeviceInfo(boolean hasGetDeviceInfo) {
        this.hasGetDeviceInfo = hasGetDeviceInfo;
    }

    protected long getRebootTimeout() {
        return rebootTimeout;
    }

    protected void setRebootTimeout(long rebootTimeout) {
        this.rebootTimeout = rebootTimeout;
    }

    protected long getBeginRebootTime() {
        return beginRebootTime;
    }

    protected void setBeginRebootTime(long beginRebootTime) {
        this.beginRebootTime = beginRebootTime;
    }


    /**
     * 获取当前摄像机状态
     */
    @Override
    public CameraState getState() {
        // A null state is reported as None, so a cleared state reads as no operation in progress.
        return cameraState == null ? CameraState.None : cameraState;
    }

    protected void setState(CameraState state) {
        this.cameraState = state;
    }

    /**
     * 获取当前摄像机密码
     */
    @Override
    public String getPassword() {
        // Each read and write logs only a fixed tag and message, never the password text.
        L.i("ttpassword", "get pwd");
        return pwd;
    }

    /**
     * 设置当前摄像机密码
     */
    @Override
    public void setPassword(String password) {
        L.i("ttpassword", "set pwd");
        this.pwd = password;
    }

    /**
     * 获取当前摄像机秘钥
     */
    @Override
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 设置当前摄像机秘钥
     */
    @Override
    public void setSecretKey(String s) {
        this.secretKey = s;
    }

    /**
     * 获取当前摄像机名称
     */
    @Override
    public String getNickName() {
        return name;
    }

    /**
     * 设置当前摄像机名称
     *
     * @param name 指定名称
     */
    @Override
    public void setNickName(String name) {
        this.name = name;
    }

    protected void setUID(String uid) {
        this.uid = uid;
    }

    /**
     * 获取摄像机UID
     * 搜索id
     */
    @Override
    public String getUid() {
        return uid;
    }

    protected void setAcc(String acc) {
        this.user = acc;
    }

    /**
     * 获取摄像机用户名
     */
    @Override
    public String getAccount() {
        return user;
    }

    /**
     * Returns the inherited list reference itself, so changes made by a caller are seen by this
     * camera.
     */
    public List<AVIOCTRLDEFs.SStreamDef> getStreamDefs() {
        return mStreamDefs;
    }

    public boolean isIOAlarm() {
        return bIsIOAlarm;
    }

    public void setIOAlarm(boolean isIOAlarm) {
        this.bIsIOAlarm = isIOAlarm;
    }

    public boolean isHasGetVersionInfo() {
        return hasGetVersionInfo;
    }

    public void setHasGetVersionInfo(boolean hasGetVersionInfo) {
        this.hasGetVersionInfo = hasGetVersionInfo;
    }

    @Override
    public int getCameraModel() {
        return 0;
    }

    @Override
    public int setCameraModel(int model) {
        return 0;
    }

    @Override
    public boolean isTryAllPasswordConnectFailed() {
        return this.isTryAllPasswordConnectFailed;
    }

    @Override
    public void setTryAllPasswordConnectFailed(boolean tryAllPasswordConnectFailed) {
        this.isTryAllPasswordConnectFailed = tryAllPasswordConnectFailed;
    }

    /**
     * Every feature probe from here down to hasLamp returns false for this class. setFunctionFlag
     * keeps nothing, so hasSetFunctionFlag stays false.
     */
    @Override
    public boolean isDefaultFunc() {
        return false;
    }

    @Override
    public boolean hasSetFunctionFlag() {
        return false;
    }

    @Override
    public void setFunctionFlag(Context mContext, byte[] functionFlag) {

    }

    @Override
    public boolean hasSDSlot(Context mContext) {
        return false;
    }

    @Override
    public boolean hasZoom(Context mContext) {
        return false;
    }

    @Override
    public boolean hasPreset(Context mContext) {
        return false;
    }

    @Override
    public boolean hasListen(Context mContext) {
        return false;
    }

    @Override
    public boolean hasPTZ(Context mContext) {
        return false;
    }

    @Override
    public boolean hasLamp() {
        return false;
    }

    /**
     * The SD size and the database id are constant 0 here, and both setters discard their
     * arguments.
     */
    @Override
    public int getTotalSDSize() {
        return 0;
    }

    @Override
    public void setTotalSDSize(int totalSDSize) {
        //doNothing
    }

    @Override
    public long getDatabaseId() {
        return 0;
    }

    @Override
    public void setDatabaseId(long databaseId) {
        //doNothing
    }

    /**
     * Server-reported vendor, versions and MAC values are held only in memory; no method in this
     * class writes them to the database.
     */
    @Override
    public void setServerVendor(String serverVendor) {
        this.serverVendor = serverVendor;
    }

    @Override
    public void setServerSoftwareVersion(String serverSoftwareVersion) {
        this.serverSoftwareVersion = serverSoftwareVersion;
    }

    @Override
    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public void setMAC(String mac) {
        this.mac = mac;
    }

    @Override
    public void setCableMAC(String cableMAC) {
        this.cableMAC = cableMAC;
    }

    @Override
    public void setSupportCloudEventRecord(boolean isSupport) {
        this.isSupportCloudEventRecord = isSupport;
    }

    @Override
    public boolean isSupportCloudEventRecord() {
        return true;
    }

    @Override
    public String getServerVendor() {
        return serverVendor;
    }

    @Override
    public String getServerSoftwareVersion() {
        return serverSoftwareVersion;
    }

    @Override
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    public String getMAC() {
        return mac;
    }

    @Override
    public String getCableMAC() {
        return cableMAC;
    }

    /**
     * The soft version is always the empty string, and setSoftVersion stores nothing.
     */
    @Override
    public String getSoftVersion() {
        return "";
    }

    @Override
    public void setSoftVersion(String softVersion) {

    }
}
