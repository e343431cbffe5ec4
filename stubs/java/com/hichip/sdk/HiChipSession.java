/*
 * Stand-in for the HiChip camera SDK's P2P session to one camera: connect with UID, user and password, the
 * connection state, commands (type + struct bytes from HiChipDefines) and their replies, SD-card playback
 * state, the live stream drawn on a HiGLMonitor, and the last video frame (a plain frame here). The camera on the other end is the stand-in device
 * HiChipDevice, in this process. This is the API bean.HichipCamera is written on; it is the stand-in's own,
 * not the vendor's code. Callbacks come on the device's thread, as a real SDK's come on its own threads.
 */
package com.hichip.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.hichip.control.HiGLMonitor;

import java.util.Collections;
import java.util.Set;

public class HiChipSession {
    private static final String TAG = "HiChipSession";

    /** Connection states (Fish_Playback_HichipActivity treats 4 as logged in). */
    public static final int CAMERA_CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CAMERA_CONNECTION_STATE_CONNECTING = 1;
    public static final int CAMERA_CONNECTION_STATE_CONNECTED = 2;
    public static final int CAMERA_CONNECTION_STATE_WRONG_PASSWORD = 3;
    public static final int CAMERA_CONNECTION_STATE_LOGIN = 4;

    /** Playback states (the numbers of bean.IPlayStateListener). */
    public static final int PLAY_STATE_START = 0;
    public static final int PLAY_STATE_END = 1;

    /** Color of the plain frame this stand-in delivers as video. */
    private static final int FRAME_COLOR = Color.rgb(0x20, 0x20, 0x20);

    public interface Callback {
        void receiveSessionState(HiChipSession session, int state);

        /**
         * A reply: the command type, its payload and the device's result (0 = done).
         */
        void receiveIOCtrl(HiChipSession session, int type, byte[] data, int result);

        void receivePlayState(HiChipSession session, int state, int width, int height);

        /**
         * Playback time: milliseconds since midnight of the recording's day.
         */
        void receivePlayTime(HiChipSession session, int time);
    }

    private final String uid;
    private final Callback callback;
    private volatile int state = CAMERA_CONNECTION_STATE_DISCONNECTED;
    /** Counts connect/disconnect calls so that the device's answer to an older connect is dropped. */
    private volatile int connectSerial = 0;
    private volatile Set<Integer> functions = Collections.emptySet();
    private volatile Bitmap frame;
    private volatile HiGLMonitor liveMonitor;

    public HiChipSession(String uid, Callback callback) {
        this.uid = uid;
        this.callback = callback;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Starts connecting; the states follow through the callback (1, then 2 and 4, or 3, or 0 when the
     * camera cannot be reached).
     */
    public synchronized void connect(String user, String password) {
        connectSerial++;
        HiChipDevice.get().connect(this, connectSerial, user, password);
    }

    /**
     * Closes the session at once; no state callback follows.
     */
    public synchronized void disconnect() {
        connectSerial++;
        state = CAMERA_CONNECTION_STATE_DISCONNECTED;
        functions = Collections.emptySet();
        frame = null;
        liveMonitor = null;
        HiChipDevice.get().disconnect(this);
    }

    public int getConnectState() {
        return state;
    }

    /**
     * Sends a command; only a logged-in session sends, otherwise the command is dropped.
     */
    public void sendIOCtrl(int type, byte[] data) {
        if (state != CAMERA_CONNECTION_STATE_LOGIN) {
            Log.w(TAG, uid + ": not logged in, command " + type + " dropped");
            return;
        }
        HiChipDevice.get().request(this, type, data == null ? new byte[0] : data);
    }

    /**
     * Whether the logged-in camera handles the given command.
     */
    public boolean getCommandFunction(int type) {
        return functions.contains(type);
    }

    /**
     * Starts the live stream (quality 0 main stream, 1 sub stream); its frames are drawn on the monitor until
     * stopLiveShow or the session ends. Only a logged-in session starts one.
     */
    public void startLiveShow(int quality, HiGLMonitor monitor) {
        if (state != CAMERA_CONNECTION_STATE_LOGIN) {
            Log.w(TAG, uid + ": not logged in, no live stream");
            return;
        }
        liveMonitor = monitor;
        HiChipDevice.get().startLive(this, quality);
    }

    public void stopLiveShow() {
        liveMonitor = null;
        HiChipDevice.get().stopLive(this);
    }

    /**
     * The last video frame, or null when no video has come yet.
     */
    public Bitmap getSnapshot() {
        return frame;
    }

    /*------------------------------- device side (called on the device's thread) -------------------------------*/

    boolean isCurrent(int serial) {
        return serial == connectSerial;
    }

    void onState(int serial, int newState, Set<Integer> deviceFunctions) {
        synchronized (this) {
            if (!isCurrent(serial)) {
                return;
            }
            state = newState;
            if (deviceFunctions != null) {
                functions = deviceFunctions;
            }
        }
        callback.receiveSessionState(this, newState);
    }

    void onIOCtrl(int type, byte[] data, int result) {
        if (state == CAMERA_CONNECTION_STATE_LOGIN) {
            callback.receiveIOCtrl(this, type, data, result);
        }
    }

    void onPlayState(int playState, int width, int height) {
        if (state != CAMERA_CONNECTION_STATE_LOGIN) {
            return;
        }
        if (playState == PLAY_STATE_START && width > 0 && height > 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(FRAME_COLOR);
            frame = bmp;
        }
        callback.receivePlayState(this, playState, width, height);
    }

    void onLiveFrame(int width, int height, long time) {
        HiGLMonitor monitor = liveMonitor;
        if (state != CAMERA_CONNECTION_STATE_LOGIN || monitor == null) {
            return;
        }
        Bitmap bmp = frame;
        if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(FRAME_COLOR);
            frame = bmp;
        }
        monitor.showFrame(bmp, time);
    }

    void onPlayTime(int time) {
        if (state == CAMERA_CONNECTION_STATE_LOGIN) {
            callback.receivePlayTime(this, time);
        }
    }
}
