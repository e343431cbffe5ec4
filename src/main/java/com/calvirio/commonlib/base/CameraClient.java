/*
 * Queries a camera's push-notification state, and turns pushing on or off, through public HTTP
 * endpoints, reporting each outcome to a success and an error listener. All three requests build
 * the same JSON through pushBody: the camera uid plus this phone's push token, device id and
 * client type. The state query flattens that body into URL query parameters for a GET, while open
 * and close POST it as is. ResultDispatcher rebuilds the HTTP helper's result as {code, message,
 * data} JSON and picks the listener by the sign of code. A single shared instance is created
 * lazily.
 */
package com.calvirio.commonlib.base;

import android.content.Context;

import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * 游客版（未登录账号）的推送服务客户端：按摄像机 UID 查询、开启、关闭推送。
 * 请求走公共接口（不带 authorization），结果以 {code, message, data} 的 JSON 交给监听。
 */
public class CameraClient {
    private static final String PUSH_STATE_URL = "https://api.vendor.example/openapi/Camera/GetPushState";
    private static final String PUSH_OPEN_URL = "https://api.vendor.example/openapi/Camera/PushOpen";
    private static final String PUSH_CLOSE_URL = "https://api.vendor.example/openapi/Camera/PushClose";
    /**
     * Passed unchanged as the timeout of every TenvisApiHttpUtil call below.
     */
    private static final int TIME_OUT = 60000;

    private static CameraClient instance;

    /**
     * 服务器结果监听，resultStr 为服务器返回的原文，res 为解析后的 JSON；失败时两者都可能为 null
     */
    public interface ServerResultListener2 {
        void serverResult(String resultStr, JSONObject res);
    }

    private CameraClient() {
    }

    /**
     * synchronized so that two threads calling here first cannot each create an instance.
     */
    public static synchronized CameraClient shareCameraClient() {
        if (instance == null) {
            instance = new CameraClient();
        }
        return instance;
    }

    /**
     * 查询摄像机推送状态，成功时 data 为推送状态（0 关闭，大于 0 开启）
     */
    public void getPushState(Context context, String uid, String deviceInfo,
                             ServerResultListener2 succListener, ServerResultListener2 errorListener) {
        JSONObject body = pushBody(uid, deviceInfo, null);
        StringBuilder url = new StringBuilder(PUSH_STATE_URL);
        Iterator<String> it = body.keys();
        // The first parameter is joined with '?' and each later one with '&', so keys cid and
        // clientType give ?cid=...&clientType=android. The order follows the JSONObject's key
        // iteration.
        char sep = '?';
        while (it.hasNext()) {
            String key = it.next();
            try {
                url.append(sep).append(key).append('=').append(URLEncoder.encode(body.optString(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sep = '&';
        }
        new TenvisApiHttpUtil().getByPublic(url.toString(), TIME_OUT, new ResultDispatcher(succListener, errorListener));
    }

    /**
     * 开启摄像机推送
     */
    public void openPushCamera(Context context, String uid, String deviceInfo, String name,
                               ServerResultListener2 succListener, ServerResultListener2 errorListener) {
        JSONObject body = pushBody(uid, deviceInfo, name);
        new TenvisApiHttpUtil().postByPublic(PUSH_OPEN_URL, body, TIME_OUT, new ResultDispatcher(succListener, errorListener));
    }

    /**
     * 关闭摄像机推送
     */
    public void closePushCamera(String uid, String name,
                                ServerResultListener2 succListener, ServerResultListener2 errorListener) {
        // Closing sends no deviceInfo; only the optional name is added to the common fields.
        JSONObject body = pushBody(uid, null, name);
        new TenvisApiHttpUtil().postByPublic(PUSH_CLOSE_URL, body, TIME_OUT, new ResultDispatcher(succListener, errorListener));
    }

    /**
     * Fields whose argument is null are left out, so callers pass null to omit deviceInfo or name.
     * pushToken and devIdentity are read from TwsDataValue on every call, so each request carries
     * the current values.
     */
    private JSONObject pushBody(String uid, String deviceInfo, String name) {
        JSONObject body = new JSONObject();
        try {
            body.put("cid", uid);
            body.put("pushToken", TwsDataValue.getFcmToken());
            body.put("devIdentity", TwsDataValue.getDeviceID());
            body.put("clientType", "android");
            if (deviceInfo != null) {
                body.put("deviceInfo", deviceInfo);
            }
            if (name != null) {
                body.put("name", name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * 把接口结果转成 JSON：请求失败（code 为负，没有到达服务器或没有合法回复）交给错误监听，
     * 其余交给成功监听，由它判断 code。
     */
    private static class ResultDispatcher implements TenvisApiHttpUtil.ResponseHandler {
        private final ServerResultListener2 succListener;
        private final ServerResultListener2 errorListener;

        ResultDispatcher(ServerResultListener2 succListener, ServerResultListener2 errorListener) {
            this.succListener = succListener;
            this.errorListener = errorListener;
        }

        @Override
        public void onResponse(TenvisApiResultModel resultModel) {
            JSONObject res = new JSONObject();
            try {
                res.put("code", resultModel.getCode());
                res.put("message", resultModel.getMessage());
                res.put("data", resultModel.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // resultStr is this rebuilt JSON serialized, not the body text as received.
            String resultStr = res.toString();
            // Only a negative code goes to errorListener. Zero or positive codes, including
            // failures the server reports, go to succListener, which has to check code itself. A
            // null listener means that outcome is dropped silently.
            if (resultModel.getCode() < 0) {
                if (errorListener != null) {
                    errorListener.serverResult(resultStr, res);
                }
            } else if (succListener != null) {
                succListener.serverResult(resultStr, res);
            }
        }
    }
}
