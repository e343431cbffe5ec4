/*
 * A serializable cloud event message whose fields mirror the JSON names. Times are plain longs,
 * and the video segment and snapshot URL lists are kept as the raw text received. The array
 * getters turn that text into String arrays on each call through toArray. That helper accepts a
 * JSON array, a comma-separated list, or empty text.
 */
package com.calvirio.commonlib.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

/**
 * 云端事件消息（GetEventMsgList 的一项），由 fastjson 按字段名解析：
 * eventIndex, msgIndex, thumb, keyHashHex, eventTime, startTime, endTime,
 * videoSegmentUrls（视频分段地址的 JSON 数组文本）, snapshortUrls（截图地址的 JSON 数组文本）。
 * 时间为毫秒。
 */
public class VideoPlayTimes implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 事件图片在云存储中的 key（URL 编码）
     */
    private String eventIndex;
    /**
     * 事件消息在云存储中的 key
     */
    private String msgIndex;
    /**
     * 缩略图地址，查询参数 endpoint 为其存储 key
     */
    private String thumb;
    /**
     * 加密图片所用私钥的校验值（8 位十六进制），空或全 0 表示未加密
     */
    private String keyHashHex;
    private long eventTime;
    private long startTime;
    private long endTime;
    /**
     * Raw text, e.g. a JSON array; parsed only when getVideoSegmentUrlArray is called.
     */
    private String videoSegmentUrls;
    private String snapshortUrls;

    public String getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(String eventIndex) {
        this.eventIndex = eventIndex;
    }

    public String getMsgIndex() {
        return msgIndex;
    }

    public void setMsgIndex(String msgIndex) {
        this.msgIndex = msgIndex;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getKeyHashHex() {
        return keyHashHex;
    }

    public void setKeyHashHex(String keyHashHex) {
        this.keyHashHex = keyHashHex;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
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

    public String getVideoSegmentUrls() {
        return videoSegmentUrls;
    }

    public void setVideoSegmentUrls(String videoSegmentUrls) {
        this.videoSegmentUrls = videoSegmentUrls;
    }

    public void setSnapshortUrls(String snapshortUrls) {
        this.snapshortUrls = snapshortUrls;
    }

    /**
     * 视频分段地址，没有时为空数组
     */
    public String[] getVideoSegmentUrlArray() {
        return toArray(videoSegmentUrls);
    }

    /**
     * 截图地址，没有时为空数组
     */
    public String[] getSnapshortUrlArray() {
        return toArray(snapshortUrls);
    }

    /**
     * JSON 数组文本转为字符串数组；不是 JSON 数组时按逗号分隔
     */
    private static String[] toArray(String urls) {
        // The first check covers null and "", and the second covers whitespace only, such as "  ",
        // which also yields an empty array.
        if (TextUtils.isEmpty(urls) || TextUtils.isEmpty(urls.trim())) {
            return new String[0];
        }
        String text = urls.trim();
        // Only text that starts with "[" is parsed as JSON, so "[\"a\",\"b\"]" gives {"a","b"}.
        if (text.startsWith("[")) {
            try {
                JSONArray array = JSON.parseArray(text);
                String[] result = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    result[i] = array.getString(i);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return new String[0];
            }
        }
        // String.split neither trims items nor keeps trailing empties: "a, b," gives {"a", " b"}.
        return text.split(",");
    }
}
