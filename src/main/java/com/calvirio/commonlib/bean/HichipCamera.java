/*
 * Adapts a camera reached through a HiChip SDK session to the app's IMyCamera interface. The
 * session calls back into receiveSessionState, receiveIOCtrl, receivePlayState and
 * receivePlayTime. These turn SDK states into the app's connection codes, cache the replies
 * (device info, time zone, abilities, sub-stream resolution, motion areas) in fields, and pass
 * each event on to the registered IIOTCListener and IPlayStateListener lists. A login triggers
 * getInitConfig, whose replies fill the ability fields read by hasPTZ, isWallMounted and
 * hasSetFunctionFlag. Without an account, data goes to DatabaseManager and default
 * SharedPreferences; with one, it goes through SyncServerDataUtils or the user API.
 */
package com.calvirio.commonlib.bean;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hichip.content.HiChipDefines;
import com.hichip.control.HiGLMonitor;
import com.hichip.sdk.HiChipSession;
import com.hichip.tools.Packet;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * HiChip摄像机
 *
 * Connects through a HiChip SDK session (HiChipSession); commands are the HiChip command types with the structs of
 * HiChipDefines. Listeners get the same callbacks as for TUTK cameras: session results in the app's connection codes
 * (1 connecting, 2 connected, 5 wrong password, 8 offline), and each command reply with the device's result (0 = done)
 * as the second argument, where the HiChip screens look for it.
 */
public class HichipCamera implements IMyCamera, HiChipSession.Callback {
    private static final String TAG = "HichipCamera";

    /**
     * Reply types the shared screens wait for under the TUTK number: the set-password reply
     * (AddCameraChangePasswordActivity waits for 819) and the Wi-Fi list (AddDeviceApWirelessSettingActivity
     * accepts only 833).
     */
    private static final int SET_PASSWORD_RESP = 819;
    /**
     * Only the type handed to listeners is rewritten to these numbers; the cached fields in
     * receiveIOCtrl are still chosen by the HiChip command type.
     */
    private static final int LIST_WIFI_AP_RESP = 833;

    /** App connection codes, as TutkIOTCListener reports them. */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_WRONG_PASSWORD = 5;
    /**
     * These are the only values connect_state takes. STATE_NONE comes only from the initial value
     * and from stop(); receiveSessionState always maps to one of the other four.
     */
    private static final int STATE_DISCONNECTED = 8;

    /** Motion-detection areas 1-4 as last read from the camera (20737), null until then. */
    public HiChipDefines.HI_P2P_S_MD_PARAM md_param;
    /**
     * receiveIOCtrl files each motion-area reply by struArea.u32Area into one of these four
     * fields. Replies naming any other area are parsed and then dropped. The fields are public so
     * the screens can read them directly.
     */
    public HiChipDefines.HI_P2P_S_MD_PARAM md_param2;
    public HiChipDefines.HI_P2P_S_MD_PARAM md_param3;
    public HiChipDefines.HI_P2P_S_MD_PARAM md_param4;

    /**
     * Both lists are synchronized wrappers around Vectors. Register methods skip duplicates, and
     * the callbacks walk the lists by index, re-reading size() on each step.
     */
    protected List<IIOTCListener> mIOTCListeners;
    protected List<IPlayStateListener> mPlayStateListeners;

    /**
     * Created once in the constructor with this object as its callback. Every command, stream and
     * connect or disconnect goes through it.
     */
    private final HiChipSession session;
    /**
     * post() uses this handler so TaskExecute callbacks run on the main thread, whichever worker
     * thread finished the job.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String name;
    private final String uid;
    private String user;
    private String pwd;
    private String secretKey;
    /**
     * Volatile because the session callback and stop() write it while UI code reads it. It holds
     * the last code handed to listeners, which receiveSessionState compares against to suppress
     * repeats.
     */
    private volatile int connect_state = STATE_NONE;
    /**
     * Set true on every login and false on a wrong-password state; screens also read and change it
     * through the getter and setter.
     */
    private boolean checkingpassword;
    private boolean isTryAllPasswordConnectFailed;
    /**
     * Greater than 0 means push is on. It is set by setEventNum, setPushOpen and successful server
     * replies, and written to the database by save and sync2Db.
     */
    int pushNotificationStatus;
    /**
     * Time in milliseconds when shouldPush last opened a push window. It starts at 0, so the first
     * check with push on passes the one-minute test.
     */
    private long lastPushTime;

    /*************************************设备信息*******************************************/
    private HiChipDefines.HI_P2P_GET_DEV_INFO_EXT deviceInfo;
    /**
     * Set when the ability reply arrives and never cleared here, not even on disconnect. Until
     * then, fishEye and installMode keep their defaults.
     */
    private boolean hasGetAbility;
    private boolean fishEye;
    private int fishModType;
    private int installMode;
    private int chipVersion;
    /**
     * True when the last time-zone reply had u32DstMode equal to 1; false before any reply.
     */
    private boolean summerTimer;
    /** Resolution code of the stream motion areas are measured in; -1 unknown. */
    private int resolution = -1;

    /*************************************画面与回放*******************************************/
    private int viewModel = 1;
    private boolean cruise;
    private HiGLMonitor liveShowMonitor;
    /**
     * Set by startLiveShow and stopLiveShow, by receivePlayState, and cleared by any session state
     * other than login. shouldPush reads it to hold back pushes while a stream plays.
     */
    private volatile boolean isPlaying;
    /**
     * Last frame saved by saveSnapShot, or whatever a caller set; null until one of those happens.
     */
    private Bitmap snapshot;

    /*************************************其他信息*******************************************/
    private String modelName;
    private int cameraModel;
    private int sourceType;
    private long createTime;
    private long databaseId;
    private String firmwareVersion;
    private String softVersion;
    private String customTypeVersion;
    private String vendorTypeVersion;
    private String systemTypeVersion;
    private String serverVendor;
    private String serverSoftwareVersion;
    private String hardwareVersion;
    private String mac;
    private String cableMAC;
    private String shareFrom;
    private boolean isShareFrom;
    private int shareState;
    private boolean needSyncDeviceInfo2Server;
    private boolean isSupportCloudEventRecord;
    private int totalSDSize;
    private int videoQuality;
    /**
     * 0 means "not loaded yet"; getVideoRatio fills it lazily from the database.
     */
    private float videoRatio;
    /**
     * Mirrors the count last written by refreshEventNum or clearEventNum. getEventCount returns it
     * without reading preferences, so it is 0 for a new instance.
     */
    private int mEventCount;
    /**
     * Final instances handed out by the getters, so callers change the same objects this camera
     * keeps.
     */
    private final BatteryStatus batteryStatus = new BatteryStatus();
    private final LampStateModel lampStateModel = new LampStateModel();

    /**
     * Nothing connects here. connect() or start() later opens the session with the stored user and
     * pwd, so changing the password before that call changes what is sent.
     */
    public HichipCamera(String name, String uid, String account, String password) {
        this.name = name;
        this.uid = uid;
        this.user = account;
        this.pwd = password;
        this.mIOTCListeners = Collections.synchronizedList(new Vector<IIOTCListener>());
        this.mPlayStateListeners = Collections.synchronizedList(new Vector<IPlayStateListener>());
        this.session = new HiChipSession(uid, this);
    }

    /*************************************HiChip SDK 回调*******************************************/

    @Override
    public void receiveSessionState(HiChipSession s, int state) {
        // Maps the SDK state to an app code and runs side effects before the duplicate check.
        // Example: a DISCONNECTED callback while connect_state is 2 gives code 8, clears
        // isPlaying, stores 8 and tells each listener. A second DISCONNECTED clears isPlaying
        // again but returns early, so listeners hear each change once.
        int code;
        switch (state) {
            case HiChipSession.CAMERA_CONNECTION_STATE_LOGIN:
                code = STATE_CONNECTED;
                break;
            case HiChipSession.CAMERA_CONNECTION_STATE_WRONG_PASSWORD:
                code = STATE_WRONG_PASSWORD;
                break;
            case HiChipSession.CAMERA_CONNECTION_STATE_DISCONNECTED:
                code = STATE_DISCONNECTED;
                break;
            default:
                // connecting, and connected but not yet logged in
                code = STATE_CONNECTING;
                break;
        }
        L.i(TAG, uid + " session state " + state + " -> " + code);
        // A login always reruns getInitConfig and sets checkingpassword, even when connect_state
        // already holds 2, because this runs before the repeat check.
        if (state == HiChipSession.CAMERA_CONNECTION_STATE_LOGIN) {
            checkingpassword = true;
            getInitConfig();
        } else if (state == HiChipSession.CAMERA_CONNECTION_STATE_WRONG_PASSWORD) {
            checkingpassword = false;
        }
        // Any state other than a completed login ends the playing flag, so shouldPush is not held
        // back by a stream the dropped session can no longer carry.
        if (state != HiChipSession.CAMERA_CONNECTION_STATE_LOGIN) {
            isPlaying = false;
        }
        // Listeners are told only when the app code changes; several SDK states can map to
        // STATE_CONNECTING, and those do not repeat the callback.
        if (code == connect_state) {
            return;
        }
        connect_state = code;
        // Each size() and get() call locks the synchronized list on its own, not the loop as a
        // whole.
        for (int i = 0; i < mIOTCListeners.size(); i++) {
            mIOTCListeners.get(i).receiveSessionInfo(this, code);
        }
    }

    /**
     * 登录后获取设备信息、时区和设备能力
     */
    private void getInitConfig() {
        // Device info is requested only until its first reply is cached; time zone and abilities
        // are requested on every login. All three replies come back later through receiveIOCtrl,
        // not as return values.
        if (deviceInfo == null) {
            session.sendIOCtrl(HiChipDefines.CMD_GET_DEV_INFO_EXT, new byte[0]);
        }
        session.sendIOCtrl(HiChipDefines.CMD_GET_TIME_ZONE, new byte[0]);
        session.sendIOCtrl(HiChipDefines.CMD_GET_DEV_ABILITY, new byte[0]);
    }

    @Override
    public void receiveIOCtrl(HiChipSession s, int type, byte[] data, int result) {
        // listenerType starts as the HiChip type. Only replies with result 0 update the cache, but
        // failed replies still reach the listeners with their nonzero result.
        int listenerType = type;
        if (result == 0) {
            switch (type) {
                case HiChipDefines.CMD_GET_DEV_INFO_EXT:
                    // The cached info replaces any earlier one; the server upload then reads it
                    // through getSoftVersion and the other getters of this object.
                    deviceInfo = new HiChipDefines.HI_P2P_GET_DEV_INFO_EXT(data);
                    // The server update posts over HTTP, so it runs off the session's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SyncServerDataUtils.updateDeviceInfo2Server(HichipCamera.this);
                        }
                    }).start();
                    break;
                case HiChipDefines.CMD_GET_TIME_ZONE:
                    // Any u32DstMode other than 1 reads as "not in daylight saving time".
                    summerTimer = new HiChipDefines.HI_P2P_TIME_ZONE(data).u32DstMode == 1;
                    break;
                case HiChipDefines.CMD_GET_DEV_ABILITY: {
                    // hasGetAbility is set last, after the fisheye, lens, install and chip values,
                    // so a reader that sees it true also gets the parsed values on this thread.
                    HiChipDefines.HI_P2P_DEV_ABILITY ability = new HiChipDefines.HI_P2P_DEV_ABILITY(data);
                    fishEye = ability.u32FishEye == 1;
                    fishModType = ability.u32FlensType;
                    installMode = ability.u32InstallMode;
                    chipVersion = ability.u32ChipVersion;
                    hasGetAbility = true;
                    break;
                }
                case HiChipDefines.CMD_GET_RESOLUTION: {
                    // Only the sub stream (1) is kept: GuardAreaSetting_HichipActivity measures the areas in it.
                    HiChipDefines.HI_P2P_RESOLUTION res = new HiChipDefines.HI_P2P_RESOLUTION(data);
                    // Main-stream replies are ignored. The preference is written only when an App
                    // context exists, but the in-memory value is set either way.
                    if (res.u32Stream == 1) {
                        resolution = res.u32Resolution;
                        if (App.getContext() != null) {
                            PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                                    .putInt(resolutionKey(), resolution).apply();
                        }
                    }
                    break;
                }
                case HiChipDefines.CMD_GET_MD_PARAM: {
                    HiChipDefines.HI_P2P_S_MD_PARAM param = new HiChipDefines.HI_P2P_S_MD_PARAM(data);
                    // Area 1 goes to md_param, areas 2-4 go to md_param2-4, and any other number
                    // changes nothing.
                    switch (param.struArea.u32Area) {
                        case 1:
                            md_param = param;
                            break;
                        case 2:
                            md_param2 = param;
                            break;
                        case 3:
                            md_param3 = param;
                            break;
                        case 4:
                            md_param4 = param;
                            break;
                    }
                    break;
                }
            }
        }
        // The type is rewritten for any result, success or failure, so the waiting screens also
        // see a failed set-password or Wi-Fi-list reply.
        if (type == HiChipDefines.CMD_SET_AUTH) {
            listenerType = SET_PASSWORD_RESP;
        } else if (type == HiChipDefines.CMD_GET_WIFI_LIST) {
            listenerType = LIST_WIFI_AP_RESP;
        }
        // Each IIOTC listener gets the device result, the possibly rewritten type and the raw
        // reply bytes.
        for (int i = 0; i < mIOTCListeners.size(); i++) {
            mIOTCListeners.get(i).receiveIOCtrlData(this, result, listenerType, data);
        }
    }

    @Override
    public void receivePlayState(HiChipSession s, int state, int width, int height) {
        // Only PLAY_STATE_START counts as playing; every other play state clears the flag. The
        // monitor last given to startLiveShow, startPlayback or setLiveShowMonitor is asked to
        // redraw.
        isPlaying = state == HiChipSession.PLAY_STATE_START;
        if (liveShowMonitor != null) {
            liveShowMonitor.postInvalidate();
        }
        for (int i = 0; i < mPlayStateListeners.size(); i++) {
            // The channel passed is always 0, since the session has a single stream.
            mPlayStateListeners.get(i).callbackState(this, 0, state, width, height);
        }
    }

    @Override
    public void receivePlayTime(HiChipSession s, int time) {
        for (int i = 0; i < mPlayStateListeners.size(); i++) {
            // Playback time from the SDK goes to each play-state listener unchanged, on channel 0.
            mPlayStateListeners.get(i).callbackPlayUTC(this, 0, time);
        }
    }

    /*************************************HiChip 专用*******************************************/

    /**
     * HiChip会话状态（4 为已登录）
     */
    public int getConnectState() {
        // Returns the raw SDK state, not the app code kept in connect_state; the two can differ
        // until the next session callback.
        return session.getConnectState();
    }

    /**
     * 设备是否支持该命令
     */
    public boolean getCommandFunction(int cmd) {
        return session.getCommandFunction(cmd);
    }

    /**
     * HiChip-only overload without a channel; the IMyCamera version further down ignores its
     * channel and does the same send.
     */
    public void sendIOCtrl(int type, byte[] data) {
        session.sendIOCtrl(type, data);
    }

    /**
     * Null until the device-info reply has been cached.
     */
    public HiChipDefines.HI_P2P_GET_DEV_INFO_EXT getDeciveInfo() {
        return deviceInfo;
    }

    /**
     * 设备时钟是否处于夏令时
     */
    public boolean getSummerTimer() {
        return summerTimer;
    }

    public boolean isFishEye() {
        // False until the ability reply arrives.
        return fishEye;
    }

    public int getFishModType() {
        return fishModType;
    }

    /**
     * 安装方式：0 吸顶，1 壁装
     */
    public int getInstallMode() {
        return installMode;
    }

    /**
     * A fisheye camera on the wall shows a fixed picture: no drag or fling turns it.
     */
    public boolean isWallMounted() {
        // False before the ability reply, because fishEye starts false and installMode starts 0.
        return fishEye && installMode == 1;
    }

    public int getChipVersion() {
        return chipVersion;
    }

    public int getViewModel() {
        return viewModel;
    }

    public void setViewModel(int viewModel) {
        this.viewModel = viewModel;
    }

    public boolean getCruise() {
        return cruise;
    }

    public void setCruise(boolean cruise) {
        // Only stored here; no command is sent to the camera when it changes.
        this.cruise = cruise;
    }

    /**
     * Resolution code of the sub stream (see GuardAreaSetting_HichipActivity.setSteam), as last read from the
     * camera; -1 while it has never been read.
     */
    public int getResolution(Activity activity) {
        // Lazy restore: after a restart resolution is -1, and an activity lets it read
        // "hichip_resolution_<uid>", giving the stored code or -1 again if none was saved. With a
        // null activity, the in-memory value is returned as is.
        if (resolution < 0 && activity != null) {
            resolution = PreferenceManager.getDefaultSharedPreferences(activity).getInt(resolutionKey(), -1);
        }
        return resolution;
    }

    private String resolutionKey() {
        // The key carries the uid, so several cameras keep separate resolutions.
        return "hichip_resolution_" + uid;
    }

    public void setLiveShowMonitor(HiGLMonitor monitor) {
        // receivePlayState asks this monitor to redraw, so it should be the one currently drawing.
        this.liveShowMonitor = monitor;
    }

    /**
     * 开始实时画面：the SDK draws the camera's live stream (quality 0 main, 1 sub stream) on the monitor
     */
    public void startLiveShow(int quality, HiGLMonitor monitor) {
        this.liveShowMonitor = monitor;
        // The flag is set before the SDK confirms; a later receivePlayState with any state other
        // than start clears it again.
        isPlaying = true;
        session.startLiveShow(quality, monitor);
    }

    /**
     * 停止实时画面
     */
    public void stopLiveShow() {
        isPlaying = false;
        session.stopLiveShow();
    }

    /**
     * 开始SD卡回放：从录像的开始时间播放
     */
    public void startPlayback(HiChipDefines.STimeDay startTime, HiGLMonitor monitor) {
        // Unlike startLiveShow, this leaves isPlaying for receivePlayState to set. The request is
        // built for channel 0 with the play action and the encoded start time.
        this.liveShowMonitor = monitor;
        session.sendIOCtrl(HiChipDefines.CMD_PB_PLAY_CONTROL,
                HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HiChipDefines.HI_P2P_PB_PLAY, startTime.parseContent()));
    }

    /**
     * 停止SD卡回放
     */
    public void stopPlayback() {
        isPlaying = false;
        // The stop request carries a time field of STimeDay.SIZE zero bytes, because only the stop
        // action is meaningful here.
        session.sendIOCtrl(HiChipDefines.CMD_PB_PLAY_CONTROL,
                HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HiChipDefines.HI_P2P_PB_STOP, new byte[HiChipDefines.STimeDay.SIZE]));
    }

    /**
     * Saves the current video frame as a JPEG at path/fileName, off the calling thread. The task gets the file's
     * path, or null when there is no frame or the file cannot be written.
     */
    public void saveSnapShot(int channel, final String path, final String fileName, final IMyCamera.TaskExecute taskExecute) {
        // The channel argument is ignored. Capture, encoding and file writing all run on a new
        // thread, so the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String saved = null;
                // The session may have no frame, for example before any video has arrived; then
                // nothing is written and the task receives null.
                Bitmap frame = session.getSnapshot();
                if (frame != null && path != null && fileName != null) {
                    File dir = new File(path);
                    File file = new File(dir, fileName);
                    try {
                        // The mkdirs result is not checked; if the folder cannot be made, the
                        // stream constructor throws, the catch logs it and the result stays null.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // Encodes JPEG at quality 90. The frame becomes the cached snapshot
                            // only when compress reports success.
                            if (frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                                saved = file.getAbsolutePath();
                                setSnapshot(frame);
                            }
                        }
                    } catch (Exception e) {
                        L.i(TAG, "save snapshot failed: " + e);
                    }
                }
                // Runs on success and on every failure path, so a caller with a task always gets
                // exactly one answer on the main thread.
                post(taskExecute, saved);
            }
        }).start();
    }

    /**
     * A null task means the caller wants no answer, so nothing is posted.
     */
    private void post(final IMyCamera.TaskExecute taskExecute, final Object result) {
        if (taskExecute == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                taskExecute.onPosted(HichipCamera.this, result);
            }
        });
    }

    /*************************************基础信息*******************************************/

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getNickName() {
        return name;
    }

    @Override
    public void setNickName(String name) {
        this.name = name;
    }

    @Override
    public String getAccount() {
        return user;
    }

    @Override
    public String getPassword() {
        return pwd;
    }

    @Override
    public void setPassword(String password) {
        this.pwd = password;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public int getIntId() {
        // Derived from the uid by TwsTools; closePush uses it, with the uid as tag, to cancel this
        // camera's notification.
        return TwsTools.GetUIDIntValue(getUid());
    }

    @Override
    public CameraP2PType getP2PType() {
        return CameraP2PType.HichipP2P;
    }

    /**
     * The suppliers name TUTK vendors; a HiChip camera is none of them.
     */
    @Override
    public Supllier getSupplier() {
        return Supllier.UnKnown;
    }

    /**
     * HiChip cameras have no reboot, reset or upgrade flow here, so the state is always None.
     */
    @Override
    public CameraState getState() {
        return CameraState.None;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public void setModelName(String model) {
        this.modelName = model;
    }

    @Override
    public int getCameraModel() {
        return cameraModel;
    }

    @Override
    public int setCameraModel(int model) {
        this.cameraModel = model;
        // Always returns 0; the model is only stored.
        return 0;
    }

    @Override
    public int getCameraSource() {
        return sourceType;
    }

    @Override
    public void setCameraSource(int sourceType) {
        this.sourceType = sourceType;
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
    public long getDatabaseId() {
        return databaseId;
    }

    @Override
    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The system software version the camera reports, once it has; before that the one set last.
     */
    @Override
    public String getSoftVersion() {
        // Example: before any device-info reply, with softVersion never set, this returns ""
        // rather than null. After the reply, the camera's string wins over any value set here.
        if (deviceInfo != null) {
            return Packet.getString(deviceInfo.aszSystemSoftVersion);
        }
        return softVersion == null ? "" : softVersion;
    }

    @Override
    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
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
    public String getServerVendor() {
        return serverVendor;
    }

    @Override
    public void setServerVendor(String serverVendor) {
        this.serverVendor = serverVendor;
    }

    @Override
    public String getServerSoftwareVersion() {
        return serverSoftwareVersion;
    }

    @Override
    public void setServerSoftwareVersion(String serverSoftwareVersion) {
        this.serverSoftwareVersion = serverSoftwareVersion;
    }

    @Override
    public String getHardwareVersion() {
        return hardwareVersion;
    }

    @Override
    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public String getMAC() {
        return mac;
    }

    @Override
    public void setMAC(String mac) {
        this.mac = mac;
    }

    @Override
    public String getCableMAC() {
        return cableMAC;
    }

    @Override
    public void setCableMAC(String cableMAC) {
        this.cableMAC = cableMAC;
    }

    @Override
    public boolean supportCable() {
        // Always true for this camera type.
        return true;
    }

    @Override
    public String getShareFrom() {
        return shareFrom;
    }

    @Override
    public void setShareFrom(String shareFrom) {
        // As in TutkCamera: an empty value only clears the flag.
        if (shareFrom == null || shareFrom.isEmpty()) {
            // An empty or null value only clears the flag; the previous shareFrom string stays and
            // getShareFrom still returns it.
            isShareFrom = false;
            return;
        }
        this.shareFrom = shareFrom;
        isShareFrom = true;
    }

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
    public boolean needSyncDeviceInfo2Server() {
        return needSyncDeviceInfo2Server;
    }

    @Override
    public void setNeedSyncDeviceInfo2Server(boolean needSyncDeviceInfo2Server) {
        this.needSyncDeviceInfo2Server = needSyncDeviceInfo2Server;
    }

    @Override
    public boolean isSupportCloudEventRecord() {
        return isSupportCloudEventRecord;
    }

    @Override
    public void setSupportCloudEventRecord(boolean isSupport) {
        this.isSupportCloudEventRecord = isSupport;
    }

    @Override
    public int getTotalSDSize() {
        return totalSDSize;
    }

    @Override
    public void setTotalSDSize(int totalSDSize) {
        this.totalSDSize = totalSDSize;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * HiChip cameras report no battery, so the status never gets a time.
     */
    @Override
    public boolean supportBattery() {
        return batteryStatus.getTime() > 0;
    }

    @Override
    public LampStateModel getLampStateModel() {
        return lampStateModel;
    }

    @Override
    public float getVideoRatio(Context context) {
        // As in TutkCamera: loaded once from the database, 16:9 when nothing is stored.
        if (Math.abs(videoRatio) < 0.01) {
            DatabaseManager dbm = new DatabaseManager(context);
            videoRatio = dbm.getDeviceVideoRatio(getUid());
            if (Math.abs(videoRatio) < 0.01) {
                videoRatio = 16 / (float) 9;
            }
        }
        return videoRatio;
    }

    @Override
    public void setVideoRatio(Context context, float ratio) {
        // The database is written first and then the cache, so a write that throws leaves the
        // cached ratio unchanged.
        DatabaseManager dbm = new DatabaseManager(context);
        dbm.updateDeviceVideoRatio(getUid(), ratio);
        videoRatio = ratio;
    }

    @Override
    public Bitmap getSnapshot() {
        return snapshot;
    }

    @Override
    public void setSnapshot(Bitmap bitmap) {
        this.snapshot = bitmap;
    }

    @Override
    public String getGuardScheduleName(Context context, int idx, int dayOfWeek) {
        // Any database failure is turned into null rather than thrown.
        try {
            return new DatabaseManager(context).getDeviceGuardScheduleName(uid, idx, dayOfWeek);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void setGuardScheduleName(Context context, int idx, String nickname, int dayOfWeek) {
        try {
            // A failed write is only logged; the caller is not told.
            new DatabaseManager(context).updateDeviceGuardScheduleName(uid, nickname, idx, dayOfWeek);
        } catch (Exception ex) {
            L.i(TAG, "save guard schedule name failed: " + ex);
        }
    }

    /*************************************功能*******************************************/

    @Override
    public boolean isDefaultFunc() {
        return false;
    }

    /**
     * The camera's abilities (fisheye, installation, chip) have been read since login.
     */
    @Override
    public boolean hasSetFunctionFlag() {
        // True from the first ability reply on. It stays true after a disconnect, because nothing
        // here clears it.
        return hasGetAbility;
    }

    /**
     * HiChip cameras report their abilities themselves; the TUTK function flags do not apply.
     */
    @Override
    public void setFunctionFlag(Context context, byte[] functionFlag) {
    }

    /**
     * HiChip cameras play their SD-card recordings (Fish_Playback_HichipActivity).
     */
    @Override
    public boolean hasSDSlot(Context context) {
        return true;
    }

    @Override
    public boolean hasZoom(Context context) {
        return false;
    }

    @Override
    public boolean hasPreset(Context context) {
        return false;
    }

    @Override
    public boolean hasListen(Context context) {
        return false;
    }

    /**
     * A fling on a plain (not fisheye) HiChip picture pans and tilts the camera (Fish_HiGLMonitor.onFling).
     */
    @Override
    public boolean hasPTZ(Context context) {
        // False until the ability reply arrives, and false for any fisheye camera.
        return hasGetAbility && !fishEye;
    }

    @Override
    public boolean hasLamp() {
        return false;
    }

    /**
     * The HiChip session carries no audio.
     */
    @Override
    public boolean getAudioInSupported(int channel) {
        return false;
    }

    @Override
    public boolean getAudioOutSupported(int channel) {
        return false;
    }

    /*************************************连接状态*******************************************/

    @Override
    public boolean isExist() {
        // Compares object identity, so another instance with the same uid in the shared list does
        // not count.
        for (IMyCamera each : TwsDataValue.cameraList()) {
            if (each == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        // Reads the SDK state live instead of connect_state, so it reflects a login even before
        // listeners have been told.
        return session.getConnectState() == HiChipSession.CAMERA_CONNECTION_STATE_LOGIN;
    }

    @Override
    public boolean isConnecting() {
        // Uses the cached app code, which covers every SDK state mapped to STATE_CONNECTING.
        return connect_state == STATE_CONNECTING;
    }

    @Override
    public boolean isSessionConnected() {
        int state = session.getConnectState();
        // True for a session that is up, whether or not the login has completed.
        return state == HiChipSession.CAMERA_CONNECTION_STATE_CONNECTED || state == HiChipSession.CAMERA_CONNECTION_STATE_LOGIN;
    }

    @Override
    public boolean isDisconnect() {
        return connect_state == STATE_DISCONNECTED;
    }

    @Override
    public boolean isNotConnect() {
        // Example: with connect_state 5 and no SDK login, both checks fail, so this returns true.
        return !isConnected() && !isConnecting();
    }

    @Override
    public boolean isPasswordWrong() {
        return connect_state == STATE_WRONG_PASSWORD;
    }

    @Override
    public boolean getCheckingpassword() {
        return checkingpassword;
    }

    @Override
    public void setCheckingpassword(boolean checkingPassword) {
        this.checkingpassword = checkingPassword;
    }

    @Override
    public boolean isTryAllPasswordConnectFailed() {
        return isTryAllPasswordConnectFailed;
    }

    @Override
    public void setTryAllPasswordConnectFailed(boolean tryAllPasswordConnectFailed) {
        this.isTryAllPasswordConnectFailed = tryAllPasswordConnectFailed;
    }

    /**
     * Same texts and order as TutkCamera.getCameraStateDesc (a HiChip camera is never rebooting or upgrading here).
     */
    @Override
    public String getCameraStateDesc() {
        // Builds a new DatabaseManager on each call to learn whether an account is signed in.
        DatabaseManager databaseManager = new DatabaseManager(App.getContext());
        boolean hasAccount = databaseManager.getAccount() != null;
        // The order of the branches decides the text. A failed try-all-passwords run wins first.
        // With an account, a wrong password or a connection still using "admin" shows as
        // connecting: for example, account present, state 2 and password "admin" gives the
        // connecting text.
        if (isTryAllPasswordConnectFailed()) {
            return App.getContext().getString(R.string.tip_pwd_err);
        } else if (connect_state == STATE_NONE || connect_state == STATE_CONNECTING
                || (hasAccount && connect_state == STATE_WRONG_PASSWORD)
                || (hasAccount && connect_state == STATE_CONNECTED && "admin".equals(getPassword()))) {
            return App.getContext().getString(R.string.camera_state_connecting);
        } else if (connect_state == STATE_CONNECTED) {
            return App.getContext().getString(R.string.camera_state_connected);
        } else if (connect_state == STATE_WRONG_PASSWORD) {
            return App.getContext().getString(R.string.camera_state_passwordWrong);
        }
        return App.getContext().getString(R.string.camera_state_disconnect);
    }

    /**
     * Same order as getCameraStateDesc, as in TutkCamera.
     */
    @Override
    public int getCameraStateBackgroundColor() {
        // Uses the same branch order as getCameraStateDesc, with a drawable for each text, so the
        // badge and the text always agree.
        DatabaseManager databaseManager = new DatabaseManager(App.getContext());
        boolean hasAccount = databaseManager.getAccount() != null;
        if (isTryAllPasswordConnectFailed()) {
            return R.drawable.password_error;
        } else if (connect_state == STATE_NONE || connect_state == STATE_CONNECTING
                || (hasAccount && connect_state == STATE_WRONG_PASSWORD)
                || (hasAccount && connect_state == STATE_CONNECTED && "admin".equals(getPassword()))) {
            return R.drawable.connecting;
        } else if (connect_state == STATE_CONNECTED) {
            return R.drawable.online;
        } else if (connect_state == STATE_WRONG_PASSWORD) {
            return R.drawable.password_error;
        }
        return R.drawable.offline;
    }

    /*************************************连接与命令*******************************************/

    /**
     * 连接摄像机（已连接或正在连接时不再重复）
     */
    @Override
    public void connect() {
        // Connects only from DISCONNECTED or WRONG_PASSWORD; any other SDK state makes the call a
        // no-op, so repeated taps do not open a second attempt.
        int state = session.getConnectState();
        if (state == HiChipSession.CAMERA_CONNECTION_STATE_DISCONNECTED
                || state == HiChipSession.CAMERA_CONNECTION_STATE_WRONG_PASSWORD) {
            session.connect(user, pwd);
        }
    }

    /**
     * A HiChip session has no separate channel to start: this connects.
     */
    @Override
    public void start() {
        // Shares connect()'s guard, so start on a live session does nothing.
        connect();
    }

    /**
     * Closes the session; no session result reaches the listeners, as with a manual TUTK stop.
     */
    @Override
    public void stop() {
        // connect_state is reset after the disconnect, so the next session state differs from it
        // and reaches listeners, even a repeat of the last one.
        isPlaying = false;
        session.disconnect();
        connect_state = STATE_NONE;
    }

    @Override
    public void asyncStop(final TaskExecute taskExecute) {
        // stop() runs on a new thread; the task is then posted to the main thread with a null
        // result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
                post(taskExecute, null);
            }
        }).start();
    }

    @Override
    public void sendIOCtrl(int channel, int type, byte[] data) {
        // The channel is ignored; HiChip commands go straight to the session.
        session.sendIOCtrl(type, data);
    }

    /**
     * The session never blocks on a send, so this is sendIOCtrl.
     */
    @Override
    public void asyncSendIOCtrl(int channel, int type, byte[] data) {
        session.sendIOCtrl(type, data);
    }

    @Override
    public int getVideoQuality() {
        // Nothing in this class sets videoQuality, so it stays 0; save and sync2Db store that
        // value.
        return videoQuality;
    }

    /**
     * No-ops, matching getAudioInSupported and getAudioOutSupported, which always return false.
     */
    @Override
    public void startAudio() {
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void stopSpeak() {
    }

    /*************************************Listener*******************************************/

    @Override
    public void registerIOTCListener(IIOTCListener listener) {
        // contains and add each lock the list separately, so two threads registering the same
        // listener at once could both pass the check.
        if (!mIOTCListeners.contains(listener)) {
            mIOTCListeners.add(listener);
        }
    }

    @Override
    public void unregisterIOTCListener(IIOTCListener listener) {
        mIOTCListeners.remove(listener);
    }

    @Override
    public void registerPlayStateListener(IPlayStateListener listener) {
        if (!mPlayStateListeners.contains(listener)) {
            mPlayStateListeners.add(listener);
        }
    }

    @Override
    public void unregisterPlayStateListener(IPlayStateListener listener) {
        mPlayStateListeners.remove(listener);
    }

    /**
     * Download listeners are not kept; nothing here calls them.
     */
    @Override
    public void registerDownloadListener(IDownloadCallback downloadListener) {
    }

    @Override
    public void unregisterDownloadListener(IDownloadCallback downloadListener) {
    }

    @Override
    public void unregisterAllListener() {
        // Clears both lists while holding this object's monitor; each list's own lock still
        // governs the callbacks that walk it.
        synchronized (this) {
            mIOTCListeners.clear();
            mPlayStateListeners.clear();
        }
    }

    /*************************************事件与推送*******************************************/

    @Override
    public int getEventCount() {
        // Returns the in-memory count only; use getEventNum for the stored value.
        return mEventCount;
    }

    /**
     * Counts are kept per camera and channel under "eventnum_<uid>_<ch>", the key TutkCamera uses.
     */
    @Override
    public synchronized int getEventNum(int ch) {
        // Reads preferences on each call through the App context; 0 when nothing is stored yet.
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return spf.getInt("eventnum_" + getUid() + "_" + ch, 0);
    }

    @Override
    public void setEventNum(int bMsgNotifyEnable, int ch) {
        // Despite the name, this only records the push status; ch is ignored and no count changes.
        this.pushNotificationStatus = bMsgNotifyEnable;
    }

    @Override
    public synchronized int refreshEventNum(Context context, int ch) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: stored 3 becomes 4, is written with commit (synchronous), cached in mEventCount
        // and returned.
        int num = spf.getInt("eventnum_" + getUid() + "_" + ch, 0) + 1;
        spf.edit().putInt("eventnum_" + getUid() + "_" + ch, num).commit();
        mEventCount = num;
        return num;
    }

    @Override
    public synchronized int clearEventNum(Context context, int ch) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the count from before clearing. Example: stored 4 returns 4, while the stored
        // value and mEventCount become 0.
        int num = spf.getInt("eventnum_" + getUid() + "_" + ch, 0);
        spf.edit().putInt("eventnum_" + getUid() + "_" + ch, 0).commit();
        mEventCount = 0;
        return num;
    }

    @Override
    public boolean isPushOpen() {
        return pushNotificationStatus > 0;
    }

    @Override
    public boolean setPushOpen(boolean set) {
        // Changes only the local flag and always returns true; nothing is saved or sent to a
        // server.
        pushNotificationStatus = set ? 1 : 0;
        return true;
    }

    /**
     * As for TUTK cameras: at most one push a minute, only with push on and not while playing.
     */
    @Override
    public boolean shouldPush(int channel, long time) {
        // Channel 999 with push off returns before lastPushTime is touched. Other channels with
        // push off also return false below, and lastPushTime is not touched either, since the
        // update needs status above 0.
        if (channel == 999 && !isPushOpen()) {
            return false;
        }
        // The absolute difference means a clock moved back by a minute or more also counts.
        // Example: last window at t, a call at t+30 s gives false, and t+61 s opens a new window.
        // The window is used up even while playing, so that push is dropped rather than delayed.
        boolean isCountTimeUp = Math.abs(System.currentTimeMillis() - lastPushTime) >= 1000 * 60;
        if (isCountTimeUp && pushNotificationStatus > 0) {
            lastPushTime = System.currentTimeMillis();
        }
        return isCountTimeUp && pushNotificationStatus > 0 && !isPlaying;
    }

    /**
     * Opens push on the server the way TutkCameraPush does: the guest service without an account, the user API
     * with one. Without an FCM token a token is requested and the error listener gets (null, null).
     */
    @Override
    public void openPush(final CameraClient.ServerResultListener2 s1, final CameraClient.ServerResultListener2 s2) {
        // Without an FCM token, a token request is started and the error listener gets (null,
        // null). The caller has to retry once the token exists.
        if (TwsDataValue.getFcmToken() == null || TwsDataValue.getFcmToken().isEmpty()) {
            TutkCameraPush.initFcmPush(App.getContext());
            if (s2 != null) {
                s2.serverResult(null, null);
            }
            return;
        }
        // Without an account, the guest service is used; the device-info field sent is the model
        // name, or empty, followed by "-".
        if (new DatabaseManager(App.getContext()).getAccount() == null) {
            String deviceInfo = (getModelName() == null ? "" : getModelName()) + "-";
            CameraClient.shareCameraClient().openPushCamera(App.getContext(), getUid(), deviceInfo, getNickName(),
                    new CameraClient.ServerResultListener2() {
                        @Override
                        public void serverResult(String resultStr, JSONObject res) {
                            try {
                                // Only code 0 turns push on and saves it locally before s1 runs.
                                // Any other code, or a JSON parse failure, falls through to s2
                                // with the raw result.
                                if (res.getInt("code") == 0) {
                                    pushNotificationStatus = 1;
                                    sync2Db(App.getContext());
                                    if (s1 != null) {
                                        s1.serverResult(resultStr, res);
                                    }
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (s2 != null) {
                                s2.serverResult(resultStr, res);
                            }
                        }
                    }, s2);
        } else {
            // With an account, the user API is called with status 1, which becomes the local push
            // state on success.
            postPushState("https://api.vendor.example/api/Camera/PushOpen", 1, s1, s2);
        }
    }

    @Override
    public void closePush(Context context, final CameraClient.ServerResultListener2 s1, final CameraClient.ServerResultListener2 s2) {
        if (TwsDataValue.getFcmToken() == null || TwsDataValue.getFcmToken().isEmpty()) {
            TutkCameraPush.initFcmPush(App.getContext());
            if (s2 != null) {
                s2.serverResult(null, null);
            }
            return;
        }
        // This camera's shown notification, tagged with the uid and numbered by getIntId, is
        // cancelled before the server is called, whatever the server answers.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(getUid(), getIntId());
        if (new DatabaseManager(App.getContext()).getAccount() == null) {
            // On the guest path, push is turned off and saved locally before the server replies.
            // Opening instead waits for code 0.
            pushNotificationStatus = 0;
            sync2Db(App.getContext());
            CameraClient.shareCameraClient().closePushCamera(getUid(), getNickName(), s1, s2);
        } else {
            postPushState("https://api.vendor.example/api/Camera/PushClose", 0, s1, s2);
        }
    }

    private void postPushState(String url, final int status, final CameraClient.ServerResultListener2 s1,
                               final CameraClient.ServerResultListener2 s2) {
        // The request body carries only the uid under "cid"; a failing put is logged and an empty
        // object is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On code 0 the local push status becomes the given status. Both listeners receive
        // result.toString() and a null JSON object, unlike the guest path, which passes the parsed
        // reply.
        new TenvisApiHttpUtil().postByUser(App.getContext(), url, jsonObject, 60000, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel result) {
                if (result.getCode() == 0) {
                    pushNotificationStatus = status;
                    if (s1 != null) {
                        s1.serverResult(result.toString(), null);
                    }
                } else if (s2 != null) {
                    s2.serverResult(result.toString(), null);
                }
            }
        });
    }

    /*************************************保存*******************************************/

    /**
     * 保存摄像机到本地或者服务器 (as TutkCamera.save)
     */
    @Override
    public void save(Context context, TenvisApiHttpUtil.ResponseHandler handler) {
        // Without an account, a uid already in the shared list is answered with success and
        // nothing is added. Otherwise the row is added to the database, then the camera to the
        // list, then success is reported.
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            for (IMyCamera each : TwsDataValue.cameraList()) {
                if (each != null && getUid().equals(each.getUid())) {
                    respond(handler);
                    return;
                }
            }
            // Only a password other than "admin" is stored encoded, as TutkCamera does.
            dbm.addDevice(getNickName(), getUid(), "", "", getAccount(), TwsDataValue.encodePassword(context, getPassword()), pushNotificationStatus, 0, "0",
                    getVideoQuality(), "", 0, getModelName(), getSupplier());
            TwsDataValue.addCamera(this);
            respond(handler);
        } else {
            // With an account, the cloud call owns the handler and the list update.
            SyncServerDataUtils.createOneCamera2Cloud(context, this, handler);
        }
    }

    /**
     * 在本地或者服务器删除摄像机 (as TutkCamera.remove)
     */
    @Override
    public void remove(Context context, TenvisApiHttpUtil.ResponseHandler handler) {
        // Without an account, the camera leaves the shared list before its database row is
        // deleted, and success is reported right away.
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            TwsDataValue.removeCamera(this);
            dbm.removeDeviceByUID(getUid());
            respond(handler);
        } else {
            SyncServerDataUtils.removeOneCamera2Cloud(context, this, handler);
        }
    }

    @Override
    public void syncName2Server(Context context, TenvisApiHttpUtil.ResponseHandler handler) {
        // Without an account, a name change is saved by rewriting the whole local row through
        // sync2Db.
        DatabaseManager dbm = new DatabaseManager(context);
        if (dbm.getAccount() == null) {
            sync2Db(context);
            respond(handler);
        } else {
            SyncServerDataUtils.updateOneCamera2Cloud(context, this, handler);
        }
    }

    /**
     * 保存设备的一些信息到数据库 (only without an account, as TutkCamera.sync2Db)
     */
    @Override
    public boolean sync2Db(Context context) {
        // Writes only when no account exists but returns true either way; false means the database
        // threw.
        try {
            DatabaseManager dbm = new DatabaseManager(context);
            if (dbm.getAccount() == null) {
                dbm.updateDeviceInfoByDBUID(getUid(), getNickName(), "", "", getAccount(), TwsDataValue.encodePassword(context, getPassword()),
                        pushNotificationStatus, 0, 0, getVideoQuality(), getModelName());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a success result with code 0 and calls the handler at once, on the caller's thread; a
     * null handler is skipped.
     */
    private static void respond(TenvisApiHttpUtil.ResponseHandler handler) {
        if (handler != null) {
            TenvisApiResultModel model = new TenvisApiResultModel();
            model.setCode(0);
            handler.onResponse(model);
        }
    }
}
