/*
 * Callback contract for reporting a camera download's progress. The state argument takes one of
 * the DOWNLOAD_STATE constants, and the progress value and file path name travel alongside it.
 */
package com.calvirio.commonlib.bean;

public interface IDownloadCallback {
    public final static int DOWNLOAD_STATE_START = 0;
    public final static int DOWNLOAD_STATE_DOWNLOADING = 1;
    public final static int DOWNLOAD_STATE_END = 2;
    public final static int DOWNLOAD_STATE_ERROR_PATH = 3;
    public final static int DOWNLOAD_STATE_ERROR_DATA = 4;

    void callbackDownloadState(IMyCamera pCamera, int flag, int state, int process, String pathName);

}
