/*
 * Defines the callbacks through which a camera reports playback and recording state codes with
 * extra values, and reports a playback time with a type.
 */
package com.calvirio.commonlib.bean;

/**
 * 描述：视频播放状态监听
 */
public interface IPlayStateListener {

    int PLAY_STATE_START = 0, PLAY_STATE_EDN = 1;

    //播放位置改变
    int PLAY_STATE_POS = 2;

    //录像开始
    int PLAY_STATE_RECORDING_START = 3;

    //录像结束
    int PLAY_STATE_RECORDING_END = 4;

    //录像出错
    int PLAY_STATE_RECORD_ERROR = 5;

    void callbackState(IMyCamera camera, int state, int extra1, int extra3, int extra2);

    void callbackPlayUTC(IMyCamera camera, int time, int type);
}
