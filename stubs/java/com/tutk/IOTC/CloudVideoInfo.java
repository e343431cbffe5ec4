package com.tutk.IOTC;

/**
 * Stand-in for the TUTK P2P SDK's CloudVideoInfo: one cloud video segment (start and end in ms,
 * file name, segment URLs and the handler that turns a key into a URL) handed to Camera's cloud
 * player and MP4 download.
 */
public class CloudVideoInfo {

    public interface GetVideoUrlHandler {
        String getVideoUrlByKey(String key);
    }

    private long startTime;
    private long endTime;
    private String fileName;
    private String[] urls;
    private GetVideoUrlHandler handler;

    public CloudVideoInfo() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public GetVideoUrlHandler getHandler() {
        return handler;
    }

    public void setHandler(GetVideoUrlHandler handler) {
        this.handler = handler;
    }
}
