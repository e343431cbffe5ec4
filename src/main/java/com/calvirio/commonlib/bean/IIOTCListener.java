/*
 * Listener contract through which camera connection code reports to the app. It covers session and
 * channel results, frame statistics, decoded bitmaps, raw and RGB frame bytes, recordings, IO
 * control messages and audio setup. Every method receives the reporting camera first, so one
 * listener can serve several cameras.
 */
package com.calvirio.commonlib.bean;

import android.graphics.Bitmap;

public interface IIOTCListener {
    void receiveChannelInfo(IMyCamera pCamera, int sessionChannel, int resultCode);

    void receiveSessionInfo(IMyCamera pCamera, int resultCode);

    void receiveFrameInfo(IMyCamera pCamera, int sessionChannel, long bitRate,
                          int frameRate, int onlineNumber, int incompleteFrameCount, int lostIncompleteFrameCount);

    void receiveFrameData(IMyCamera pCamera, int sessionChannel, Bitmap bmpFrame);

    void receiveRecordingData(IMyCamera pCamera, final int sessionChannel, int recordingTime, final String path);

    void receiveIOCtrlData(IMyCamera pCamera, final int sessionChannel,
                           final int avIOCtrlMsgType, byte[] data);

    void initSendAudio(IMyCamera pCamera, boolean necessaryToCallback);

    void receiveRGBData(IMyCamera pCamera, int sessionChannel, byte[] rgb, int width, int height);

    void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf,
                                  int length, byte[] infoArray, int infoLength);
}
