/*
 * Forwards the four request kinds to one TenvisApiHttpUtil owned by this object and adds the fixed
 * timeout. User requests also pass the activity and go through a wrapper that first raises the
 * login prompt on code -504 and then calls the caller's handler. The http helper is handed to the
 * activity at construction, but only when the activity is a BaseAppCompatActivity.
 */
package com.calvirio.commonlib.util;

import android.app.Activity;

import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONObject;

/**
 * 绑定到一个界面的云端请求：和 TenvisApiHttpUtil 的四个请求相同，以该界面作为请求的 Context，
 * 超时固定为 REQUEST_TIMEOUT 毫秒。结果在主线程回调。
 * 在 BaseAppCompatActivity 上创建时交给该界面（setHttpUtil），dismissLoadingProgress 会停止它；
 * 用户请求返回 -504（未登录）时向界面发送 SHOW_LOGIN。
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
        // Any other Activity still works, but it neither receives the helper nor gets the login
        // prompt.
        if (activity instanceof BaseAppCompatActivity) {
            ((BaseAppCompatActivity) activity).setHttpUtil(httpUtil);
        }
    }

    /**
     * Public requests skip the -504 wrapper and pass the caller's handler straight through.
     */
    public void getByPublic(String url, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.getByPublic(url, REQUEST_TIMEOUT, handler);
    }

    public void getByUser(String url, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.getByUser(activity, url, REQUEST_TIMEOUT, loginOnNotLoggedIn(handler));
    }

    public void postByPublic(String url, JSONObject body, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.postByPublic(url, body, REQUEST_TIMEOUT, handler);
    }

    public void postByUser(String url, JSONObject body, TenvisApiHttpUtil.ResponseHandler handler) {
        httpUtil.postByUser(activity, url, body, REQUEST_TIMEOUT, loginOnNotLoggedIn(handler));
    }

    private TenvisApiHttpUtil.ResponseHandler loginOnNotLoggedIn(final TenvisApiHttpUtil.ResponseHandler handler) {
        return new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel resultModel) {
                // The login message is sent before the caller's handler runs, so one -504 result
                // triggers both.
                if (resultModel.getCode() == -504 && activity instanceof BaseAppCompatActivity) {
                    ((BaseAppCompatActivity) activity).basehandler.sendEmptyMessage(BaseAppCompatActivity.SHOW_LOGIN);
                }
                // A null handler is allowed; the login prompt still fires.
                if (handler != null) {
                    handler.onResponse(resultModel);
                }
            }
        };
    }
}
