package com.calvirio.commonlib.util;

import android.app.Activity;

import org.json.JSONObject;

/**
 * 绑定到一个界面的云端请求：和 TenvisApiHttpUtil 的四个请求相同，以该界面作为请求的 Context，
 * 超时固定为 REQUEST_TIMEOUT 毫秒。结果在主线程回调。
 */
public class ActivityApiRequestUtil {
    /**
     * 连接和读取超时（毫秒），与各界面直接使用 TenvisApiHttpUtil 时一致
     */
    private static final int REQUEST_TIMEOUT = 60 * 1000;

    private final Activity activity;
    private final TenvisApiHttpUtil httpUtil = new TenvisApiHttpUtil();

    public ActivityApiRequestUtil(Activity activity) {
        this.activity = activity;
    }

    public void getByPublic(String url, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.getByPublic(url, REQUEST_TIMEOUT, handler);
    }

    public void getByUser(String url, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.getByUser(activity, url, REQUEST_TIMEOUT, handler);
    }

    public void postByPublic(String url, JSONObject body, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.postByPublic(url, body, REQUEST_TIMEOUT, handler);
    }

    public void postByUser(String url, JSONObject body, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.postByUser(activity, url, body, REQUEST_TIMEOUT, handler);
    }
}
