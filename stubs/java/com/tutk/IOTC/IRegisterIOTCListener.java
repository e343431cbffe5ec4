package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * Stand-in for the TUTK P2P SDK's connection listener. Camera calls it from its own worker
 * thread: session and channel states (1 connecting, 2 connected, 3 lost, 5 wrong password,
 * 6 timed out, 8 no such device), IOCTRL replies, frames and recording states.
 */
public interface IRegisterIOTCListener {

    void receiveSessionInfo(NSCamera camera, int state);

    void receiveChannelInfo(NSCamera camera, int avChannel, int state);

    void receiveIOCtrlData(NSCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

    void receiveFrameData(NSCamera camera, int avChannel, Bitmap bmp);

    /** bitRate, frameRate, online count, frame count, incomplete frame count (the app's order). */
    void receiveFrameInfo(NSCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount);

    /** status: 0 recording started, 1 first data written, 2 stopped (file complete), 3 failed. */
    void receiveRecordingData(Camera camera, int avChannel, int status, String path);

    void receiveRecordingData(Camera camera, int avChannel, int status, String path, int arg1, int arg2, byte[] data);

    void receiveOriginalFrameData(Camera camera, int avChannel, byte[] data, int frameNo, byte[] frameInfo, int frameInfoSize);

    void receiveRGBData(Camera camera, int avChannel, byte[] rgb, int width, int height);

    void initSendAudio(Camera camera, boolean ok);
}
