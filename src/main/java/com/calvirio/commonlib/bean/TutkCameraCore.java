/*
 * Adds camera identity, connection-state bookkeeping and channel-0 wrappers on top of the TUTK
 * Camera base class. Each async method wraps its synchronous twin in a Runnable given to post,
 * then reports through the private posted helper, which skips a null callback. The ptz, video,
 * audio and speech wrappers fix channel 0. start and stop write volatile flags, so a change made
 * on one thread is seen on another without locking.
 */
package com.calvirio.commonlib.bean;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TUTK摄像机连接层: TutkCamera 的父类。
 *
 * Holds the camera's identity (name, uid, user, pwd) and connection state on top of the TUTK
 * Camera: connect_state is the last session/channel state the listener saw (0/1/11 connecting,
 * 2 connected, 3/4/6/7/8 offline, 5 wrong password, 9 sleep). start() opens the session and AV
 * channel 0 with the camera's account and password; the states come back through
 * TutkIOTCListener. The async* calls run on the camera's worker thread, after the work posted
 * before them, and then call TaskExecute.onPosted there (not on the UI thread).
 */
public class TutkCameraCore extends Camera {
    private static final String TAG = "TutkCameraCore";

    /** 云台控制命令 (payload: command byte 0, speed byte 1) */
    private static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 4097;

    /**
     * Public and read directly: start passes uid to connect and user and pwd to startChannel, so a
     * change takes effect only on the next start.
     */
    public String name;
    public String uid;
    public String user;
    public String pwd;

    /**
     * 当前连接状态
     */
    public int connect_state = 0;

    /**
     * 推送开关状态，大于0为开启
     */
    public int pushNotificationStatus;

    public List<AVIOCTRLDEFs.SStreamDef> mStreamDefs = Collections.synchronizedList(new ArrayList<AVIOCTRLDEFs.SStreamDef>());

    private Bitmap snapshot;
    private int videoQuality;
    /**
     * Volatile, like firstLogin and wakingUp; each is read and written only through its getter and
     * setter, with no lock.
     */
    private volatile boolean stopManually;
    private volatile boolean firstLogin;
    private volatile boolean wakingUp;

    /*************************************连接*******************************************/

    /**
     * 连接摄像机，同start()
     */
    public void connect() {
        start();
    }

    /**
     * 建立连接并启动通道0
     */
    public void start() {
        // Cleared before connecting, so nothing reading the flag sees the camera as still manually
        // stopped once the new attempt begins.
        setStopManually(false);
        // State 9 is sleep, so a start from sleep is marked as a wake-up; within this class the
        // flag is cleared only through setWakingUp.
        if (connect_state == 9) {
            setWakingUp(true);
        }
        setFirstLogin(true);
        connect(uid);
        startChannel(0, user, pwd);
    }

    /**
     * 手动断开连接；之后的连接状态回调被忽略，直到下一次start()
     */
    public void stop() {
        // Set before disconnect, so state changes raised by the disconnect itself already see the
        // manual stop.
        setStopManually(true);
        disconnect();
        // Reset to 0, which isConnecting counts as connecting, so a stopped camera reads as
        // connecting rather than as offline.
        connect_state = 0;
    }

    public void asyncStop(final IMyCamera.TaskExecute taskExecute) {
        post(new Runnable() {
            @Override
            public void run() {
                stop();
                posted(taskExecute, null);
            }
        });
    }

    public void asyncStopChannel(final int channel, final IMyCamera.TaskExecute taskExecute) {
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike asyncStop, this leaves stopManually and connect_state untouched.
                stop(channel);
                posted(taskExecute, null);
            }
        });
    }

    public void asyncSendIOCtrl(final int channel, final int type, final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                sendIOCtrl(channel, type, data);
            }
        });
    }

    /**
     * Precondition: when a callback is given, the object must implement IMyCamera; TutkCameraCore
     * itself does not, so a plain instance would throw ClassCastException here.
     */
    private void posted(IMyCamera.TaskExecute taskExecute, Object result) {
        if (taskExecute != null) {
            taskExecute.onPosted((IMyCamera) this, result);
        }
    }

    public boolean isConnected() {
        return connect_state == 2;
    }

    public boolean isConnecting() {
        return connect_state == 0 || connect_state == 1 || connect_state == 11;
    }

    public boolean isPasswordWrong() {
        return connect_state == 5;
    }

    /**
     * 连接后断开（掉线或超时）
     */
    public boolean isDisconnect() {
        return connect_state == 3 || connect_state == 6;
    }

    /**
     * 无法连接（设备不存在或连接失败）
     */
    public boolean isNotConnect() {
        return connect_state == 4 || connect_state == 7 || connect_state == 8;
    }

    public boolean isStopManually() {
        return stopManually;
    }

    public void setStopManually(boolean stopManually) {
        this.stopManually = stopManually;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean isWakingUp() {
        return wakingUp;
    }

    public void setWakingUp(boolean wakingUp) {
        this.wakingUp = wakingUp;
    }

    /*************************************视频音频*******************************************/

    public void startVideo() {
        startShow(0);
    }

    public void stopVideo() {
        stopShow(0);
    }

    public void asyncStartVideo(final IMyCamera.TaskExecute taskExecute) {
        post(new Runnable() {
            @Override
            public void run() {
                startVideo();
                posted(taskExecute, null);
            }
        });
    }

    public void asyncStopVideo(final IMyCamera.TaskExecute taskExecute) {
        post(new Runnable() {
            @Override
            public void run() {
                stopVideo();
                posted(taskExecute, null);
            }
        });
    }

    /**
     * 是否正在播放视频
     */
    public boolean isPlaying() {
        return isShowing();
    }

    public void startAudio() {
        startListening(0);
    }

    public void stopAudio() {
        stopListening(0);
    }

    public void startSpeak() {
        startSpeaking(0);
    }

    public void stopSpeak() {
        stopSpeaking(0);
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * 云台控制
     */
    public void ptz(int cmd) {
        // Eight bytes, only the first two set and the rest left zero; for example, ptz(3) sends
        // {3, 5, 0, 0, 0, 0, 0, 0}, so the speed is always 5.
        byte[] data = new byte[8];
        data[0] = (byte) cmd;
        data[1] = 5;
        sendIOCtrl(0, IOTYPE_USER_IPCAM_PTZ_COMMAND, data);
    }

    /*************************************截图*******************************************/

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Bitmap snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * 保存当前画面到 folder/fileName (JPEG)，并作为摄像机截图；onPosted 收到文件路径，失败时为 null
     */
    public void saveSnapShot(final int channel, final String folder, final String fileName, final IMyCamera.TaskExecute taskExecute) {
        post(new Runnable() {
            @Override
            public void run() {
                String path = null;
                // A null frame, folder or fileName skips writing entirely, and onPosted then
                // receives null.
                Bitmap bmp = Snapshot(channel);
                if (bmp != null && folder != null && fileName != null) {
                    File dir = new File(folder);
                    // The result of mkdirs is ignored; if the folder cannot be made, opening the
                    // stream fails with an IOException (FileNotFoundException), which is caught
                    // below.
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Quality 90 of 100; path and the cached snapshot are set only after
                        // compress returns, so after an exception both keep their earlier values.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        path = file.getAbsolutePath();
                        setSnapshot(bmp);
                    } catch (IOException e) {
                        L.e(TAG, "snapshot " + file + ": " + e);
                    }
                }
                posted(taskExecute, path);
            }
        });
    }
}
