/*
 * Manages push notifications for one camera: fetching the Firebase messaging token once per app
 * and uploading it, turning the camera's push on or off or reading its state from a remote server,
 * and deciding whether an incoming event should raise a notification. The static init state in
 * MyConfig (0 idle, 1 fetching, 2 done) and the stored token in TwsDataValue are shared by all
 * instances. The camera's pushNotificationStatus is read and written by the instance methods. The
 * get, open and close calls need a stored token first; without one they start a fetch and fail at
 * once, so callers retry later. Each server call takes a guest path when no local account exists
 * and a user-authenticated path otherwise.
 */
package com.calvirio.commonlib.bean;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONException;
import org.json.JSONObject;

public class TutkCameraPush {

    /**
     * The wrapped camera; its pushNotificationStatus field is the single on/off value this class
     * reads and writes, where any value above 0 means on.
     */
    TutkCamera camera;
    /**
     * Holds a wall-clock time in milliseconds for ordinary devices, but the last event time for
     * AN-supplier devices, so the meaning depends on the camera's supplier.
     */
    private long lastPushTime;

    public TutkCameraPush(TutkCamera camera) {
        this.camera = camera;
    }

    public static synchronized void initPushSDK(Context context) {
        initFcmPush(context);
    }

    public static void initFcmPush(final Context context) {

        // State 1 means a token request is already running, so a second caller returns instead of
        // adding another listener; state 2 does not block, so a later call fetches the token
        // again.
        if (MyConfig.getPushSdkIniteState() == 1)
            return;

        // Set before the asynchronous request starts so that any call made while it runs sees
        // state 1.
        MyConfig.setPushSdkIniteState(1);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("init push token", "getInstanceId failed");
                            // Going back to 0 lets the next call retry the fetch.
                            MyConfig.setPushSdkIniteState(0);
                            return;
                        }else {
                            MyConfig.setPushSdkIniteState(2);
                        }
                        try {
                            String token = task.getResult();
                            if (!TextUtils.isEmpty(token)) {
                                // Every non-empty token is uploaded, even one equal to the stored
                                // token; only the local store below skips unchanged values.
                                updatePushToken2Server(context,token);
                            }

                            if (!TextUtils.isEmpty(token) && !token.equals(TwsDataValue.getFcmToken())) {
                                TwsDataValue.setFcmToken(token);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    private static void updatePushToken2Server(Context context,String token){
        L.i("fcmpush", "updatePushtoken");
        DatabaseManager db = new DatabaseManager(context);
        TenvisApiHttpUtil pushHttpUtil = new TenvisApiHttpUtil();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pushToken", token);
            jsonObject.put("devIdentity",TwsDataValue.getDeviceID());
            jsonObject.put("clientType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a local account the token goes to the public endpoint, otherwise to the user
        // one; both use a 60000 ms timeout and pass no handler, so the server's answer is not
        // checked.
        if (db.getAccount() == null) {
            pushHttpUtil.postByPublic("https://api.vendor.example/openapi/PushToken", jsonObject, 60000, null);
        } else {
            pushHttpUtil.postByUser(context, "https://api.vendor.example/api/User/PushToken", jsonObject, 60000, null);
        }
    }

    public boolean isPushOpen() {
        return camera.pushNotificationStatus > 0;
    }

    public boolean setPushOpen(boolean open) {
        if (open)
            camera.pushNotificationStatus = 1;
        else
            camera.pushNotificationStatus = 0;

        // Always returns true; only the in-memory field changes and nothing is persisted or sent
        // to the server.
        return true;
    }

    /**
     * 判断是否需要推送
     * 普通设备一分钟内最多推送一次，带电池的设备(AN)按事件时间推送
     *
     * @param evtType 推送的事件类型
     * @param pushEvtTime 推送的事件时间
     * @return 是否要推送
     */
    public boolean shouldPush(int evtType, long pushEvtTime) {
        L.i("evtTime", pushEvtTime + "");
        // Type 999 events are dropped when push is off; other types go on to the checks below, and
        // the AN branch never looks at the push status.
        if (evtType == 999 && !camera.isPushOpen()) {
            return false;
        }
        // AN devices are deduplicated by event time only, e.g. events timed 1000, 1000, 2000 give
        // true, false, true.
        if(camera.getSupplier()== IMyCamera.Supllier.AN){
            if(lastPushTime == pushEvtTime){
                return false;
            }
            lastPushTime = pushEvtTime;
            return true;
        }

        // Math.abs keeps a clock set backwards from blocking pushes; e.g. a last push at t and now
        // t+59999 ms gives false, while t+60000 ms gives true.
        boolean isCountTimeUp = Math.abs(System.currentTimeMillis() - lastPushTime) >= 1000 * 60;
        // The one-minute window restarts even when the camera is playing and the method then
        // returns false, so a suppressed event still uses up the window.
        if (isCountTimeUp && camera.pushNotificationStatus > 0)
            lastPushTime = System.currentTimeMillis();
        return isCountTimeUp && camera.pushNotificationStatus > 0 && !camera.isPlaying();
    }

    public void getPushState(final CameraClient.ServerResultListener2 succListner, final CameraClient.ServerResultListener2 errorListner) {
        // With no token, a fetch is started and the error listener is called at once with two
        // nulls, so listeners must accept null arguments.
        if (TwsDataValue.getFcmToken() == null || TwsDataValue.getFcmToken().isEmpty()) {
            initFcmPush(App.getContext());
            if (null != errorListner) {
                errorListner.serverResult(null, null);
            }
            return;
        }

        DatabaseManager db = new DatabaseManager(App.getContext());
        if (db.getAccount() == null) { // 游客版
            // Builds "model-flags", with one 1 or 0 per functionFlag entry (1 where the entry
            // equals 49), joined by commas; e.g. model "X" and flags {49, 48, 49} give "X-1,0,1",
            // and null flags give "X-".
            String deviceInfo = camera.getModelName() == null ? "" : camera.getModelName();
            deviceInfo += "-";
            if (camera.functionFlag != null) {
                for (int i = 0; i < camera.functionFlag.length; i++) {
                    if (i > 0)
                        deviceInfo += "," + (camera.functionFlag[i] == 49 ? 1 : 0);
                    else
                        deviceInfo += camera.functionFlag[i] == 49 ? 1 : 0;
                }
            }

            CameraClient.shareCameraClient().getPushState(App.getContext(), camera.getUid(), deviceInfo, new CameraClient.ServerResultListener2() {
                @Override
                public void serverResult(String resultStr, JSONObject res) {
                    try {
                        // The guest path counts any code of 0 or more as success, stores the
                        // returned data as the new status and persists it with sync2Db.
                        if (res.getInt("code") >= 0) {
                            camera.pushNotificationStatus = res.getInt("data");
                            camera.sync2Db(App.getContext());
                            if (null != succListner) {
                                succListner.serverResult(resultStr, res);
                            }
                        } else {
                            if (null != errorListner) {
                                errorListner.serverResult(resultStr, res);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != errorListner) {
                            errorListner.serverResult(resultStr, res);
                        }
                    }
                }
            }, errorListner);
        } else { // 注册用户
            TenvisApiHttpUtil pushHttpUtil = new TenvisApiHttpUtil();
            // The registered path sends only the camera uid in the query string; the server
            // answers with the status in the data field.
            pushHttpUtil.getByUser(App.getContext(), String.format("https://api.vendor.example/api/Camera/GetPushState?cid=%s", camera.getUid()), 60000, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                    if (tenvisApiResultModel.getCode() == 0) {
                        if (null != succListner) {
                            // The data string is parsed with Integer.valueOf, which throws
                            // NumberFormatException if it is not a number.
                            camera.pushNotificationStatus = Integer.valueOf(tenvisApiResultModel.getData());
                            succListner.serverResult(tenvisApiResultModel.toString(), null);
                        }
                    } else {
                            if (null != errorListner) {
                                errorListner.serverResult(tenvisApiResultModel.toString(), null);
                            }
                    }
                }
            });
        }
    }

    /**
     * 打开摄像机推送
     *
     * @param succListner
     * @param errorListner
     */
    public void openPush(final CameraClient.ServerResultListener2 succListner, final CameraClient.ServerResultListener2 errorListner) {
        // 电池设备：通知设备端开启推送
        if(camera.getSupplier()== IMyCamera.Supllier.AN){
            // The command goes to the device before the token check, so it is sent even when the
            // server request below is then skipped.
            camera.sendIOCtrl(0,262303, AVIOCTRLDEFs.SMsgAVIoctrlBatPush.parseContent(1));
        }
        if (TwsDataValue.getFcmToken() == null || TwsDataValue.getFcmToken().isEmpty()) {
            initFcmPush(App.getContext());
            if (null != errorListner) {
                errorListner.serverResult(null, null);
            }
            return;
        }

        DatabaseManager db = new DatabaseManager(App.getContext());

        if (db.getAccount() == null) { // 游客版
            String deviceInfo = camera.getModelName() == null ? "" : camera.getModelName();
            deviceInfo += "-";
            if (camera.functionFlag != null) {
                for (int i = 0; i < camera.functionFlag.length; i++) {
                    if (i > 0)
                        deviceInfo += "," + (camera.functionFlag[i] == 49 ? 1 : 0);
                    else
                        deviceInfo += camera.functionFlag[i] == 49 ? 1 : 0;
                }
            }

            CameraClient.shareCameraClient().openPushCamera(
                    App.getContext(), camera.getUid(), deviceInfo, camera.getNickName(),
                    new CameraClient.ServerResultListener2() {
                        @Override
                        public void serverResult(String resultStr, JSONObject res) {
                            try {
                                // Opening counts only code 0 as success, unlike getPushState,
                                // which also accepts positive codes.
                                if (res.getInt("code") == 0) {
                                    camera.pushNotificationStatus = 1;
                                    camera.sync2Db(App.getContext());
                                    if (null != succListner) {
                                        succListner.serverResult(resultStr, res);
                                    }
                                } else {
                                    if (null != errorListner) {
                                        errorListner.serverResult(resultStr, res);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (null != errorListner) {
                                    errorListner.serverResult(resultStr, res);
                                }
                            }
                        }
                    }, errorListner);
        } else { // 注册用户
            TenvisApiHttpUtil pushHttpUtil = new TenvisApiHttpUtil();
            JSONObject jsonObject = new JSONObject();
            try {
                // The body carries only the camera uid; the user is identified by the
                // authenticated request itself.
                jsonObject.put("cid", camera.getUid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pushHttpUtil.postByUser(App.getContext(), "https://api.vendor.example/api/Camera/PushOpen", jsonObject, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                    if (tenvisApiResultModel.getCode() == 0) {
                        if (null != succListner) {
                            camera.pushNotificationStatus = 1;
                            succListner.serverResult(tenvisApiResultModel.toString(), null);
                        }
                    } else {
                            if (null != errorListner) {
                                errorListner.serverResult(tenvisApiResultModel.toString(), null);
                            }
                    }
                }
            });
        }
    }

    /**
     * 关闭报警推送消息
     *
     * @param succListner
     * @param errorListner
     */
    public void closePush(Context context, final CameraClient.ServerResultListener2 succListner, final CameraClient.ServerResultListener2 errorListner) {
        if (TwsDataValue.getFcmToken() == null || TwsDataValue.getFcmToken().isEmpty()) {
            initFcmPush(App.getContext());
            if (null != errorListner) {
                errorListner.serverResult(null, null);
            }
            return;
        }
        // The camera's notification, posted under its uid as tag and getIntId as id, is removed
        // before any server call, so it disappears even if closing then fails.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = camera.getIntId();
        manager.cancel(camera.getUid(), id);

        DatabaseManager db = new DatabaseManager(App.getContext());
        if (db.getAccount() == null) { // 游客版
            // 取消设备推送
            camera.pushNotificationStatus = 0;
            camera.sync2Db(App.getContext());
            CameraClient.shareCameraClient().closePushCamera(camera.getUid(), camera.getNickName(), succListner, errorListner);
        } else { // 注册用户
            TenvisApiHttpUtil pushHttpUtil = new TenvisApiHttpUtil();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cid", camera.getUid());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The registered path sets the status to 0 only after the server answers with code 0.
            pushHttpUtil.postByUser(App.getContext(), "https://api.vendor.example/api/Camera/PushClose", jsonObject, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                    if (tenvisApiResultModel.getCode() == 0) {
                        if (null != succListner) {
                            camera.pushNotificationStatus = 0;
                            succListner.serverResult(tenvisApiResultModel.toString(), null);
                        }
                    } else {
                            if (null != errorListner) {
                                errorListner.serverResult(tenvisApiResultModel.toString(), null);
                            }
                    }
                }
            });
        }
    }
}
