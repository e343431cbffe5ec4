/*
 * Keeps the account's cloud camera list in step with the server and pushes device details back to
 * it. Static helpers post create, edit and delete requests for one camera, download the account's
 * own and shared cameras into view models, and upload firmware and hardware details read from a
 * connected camera. Server replies come back through TenvisApiHttpUtil.ResponseHandler callbacks.
 * These update the shared camera store in TwsDataValue, refresh its snapshot list and then hand a
 * result to the caller's handler. User messages go as Message objects to the activity's
 * basehandler, and separate static locks serialize the list rebuild, the password probe and the
 * device-info upload.
 */
package com.calvirio.commonlib.activity.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hichip.content.HiChipDefines;
import com.hichip.tools.Packet;
import com.p2p.tutk.AVAPIsEx;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.JSONHelper;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraViewModel;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.MyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.CameraPara;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the registered callback, the password-probe fields
 * and the three lock objects.
 */
public class SyncServerDataUtils {


    /**
     * Held while getDataFromCloud builds and installs a new cloud list, so two overlapping
     * responses cannot interleave their clearAndAddCloudCameras and snapshot updates.
     */
    private static Object lockerObj = new Object();

    /**
     * Held for the whole of checkPasswordLocal, because that method resets and reads the shared
     * static serverPwd, isGetting and pwdGeneration fields that a second concurrent probe would
     * overwrite.
     */
    private static Object checkPwdLocker=new Object();
    /**
     * A single listener slot: registering again replaces the previous listener, and registering
     * null turns refreshCameraFragmentItems into a no-op.
     */
    private static SyncCallBack syncFromServerCallBack;

    public static void registeSyncCallBack(SyncCallBack syncCallBack){
            syncFromServerCallBack = syncCallBack;
    }

    /**
     * Runs the registered callback synchronously on the calling thread, so the listener must cope
     * with whatever thread triggers the refresh.
     */
    public static void refreshCameraFragmentItems(){
        if (syncFromServerCallBack != null) {
            syncFromServerCallBack.callBack();
        }
    }

    public static void refreshDataFromCloud() {
    }

    /**
     * Drops the text silently when the context is not a BaseAppCompatActivity. Otherwise it sends
     * the text as a Message to the activity's basehandler, whose handling of the message code
     * decides how it is shown; a Handler accepts messages from any thread, so this can be called
     * from workers.
     */
    private static void showToast(Context context,String toastStr) {
        if (!(context instanceof BaseAppCompatActivity))
            return;

        Message msg = new Message();
        msg.what = 6;
        msg.obj = toastStr;
        ((BaseAppCompatActivity) context).basehandler.sendMessage(msg);
    }

    public interface SyncCallBack{
        void callBack();
    }
    /**
     * Password fetched from the server for the current probe, decoded with
     * AVAPIsEx.decodePassword; null until a response with code 0 arrives.
     */
    private static String serverPwd = null;
    /**
     * True while a server password request is in flight, so the probe loop does not fire a second
     * request each pass.
     */
    private static boolean isGetting = false;
    /**
     * Incremented at the start of every probe; a response carrying an older generation is ignored,
     * so a slow reply from an earlier probe cannot overwrite this one's state.
     */
    private static volatile int pwdGeneration = 0;

    /**
     * Probes a camera by connecting with "admin" while fetching the server password, over up to 10
     * passes (3 s sleep on the first, 6 s after, about 57 s in total). It returns 0 once the
     * password is known and the camera is connected on "admin". It returns 102 when the server
     * password is also rejected. It returns 101 on timeout or when the activity's HTTP helper has
     * stopped. A camera that connects with the server password does not return early and runs out
     * the passes.
     */
    private static int checkPasswordLocal(final BaseAppCompatActivity context,final IMyCamera camera){
        synchronized (checkPwdLocker) {

        // Clearing the password makes the first pass start the camera with "admin"; clearing
        // isGetting lets that pass request the server password.
        serverPwd = null;
        camera.setPassword(null);
        isGetting = false;
        // Captured for the response callback below; see pwdGeneration.
        final int generation = ++pwdGeneration;
        L.i("SYNC","start");
        int count = 10;
        while (count > 0) {
            // A stopped HTTP helper on the activity is treated as cancellation: the loop breaks
            // and the probe reports 101.
            if ((context.getHttpUtil() != null) && (!context.getHttpUtil().isRunning())) {
                break;
            }
            if (camera.getPassword() == null) {
                camera.setPassword("admin");
                    L.i("SYNC","admin connect");
                camera.start();
            }

            // If a response comes back with a non-zero code, isGetting is reset but serverPwd
            // stays null, so the next pass sends the request again.
            if ((serverPwd==null)&&(!isGetting)) {
                    L.i("SYNC","get server pwd");
                isGetting = true;

                TenvisApiHttpUtil tenvisHttpUtil = new TenvisApiHttpUtil();
                // The camera type sent in this query is fixed at 1.
                String url = String.format("https://api.camcloud.example/api/Camera/CameraPwd?cid=%s&cameraType=%d", camera.getUid(), 1);

                tenvisHttpUtil.getByUser(context, url, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel result) {
                        // Stale replies from a superseded probe return before touching the shared
                        // fields.
                        if (generation != pwdGeneration) {
                            return;
                        }
                        isGetting = false;
                        if (result.getCode() == 0) {
                            serverPwd = AVAPIsEx.decodePassword(context, result.getData());
                        }
                        L.i("SYNC"," server pwd received:" + (serverPwd != null));
                    }
                });
            }

            try {
                // count is still 10 only on the first pass, giving the initial "admin" connection
                // a shorter 3 s wait.
                if (count == 10){
                    Thread.sleep(3000);
                }
                else{
                    Thread.sleep(6000);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            L.i("SYNC"," sleep 1000:"+count);
            count--;

            // No decision is taken on the camera's state until the server password is known; until
            // then the loop only waits and counts down.
            if (serverPwd == null) continue;

            if (camera.isConnected()) {

                L.i("SYNC"," connected");

                // Success is reported only for an "admin" connection; a connection made after
                // switching to the server password falls through and keeps looping.
                if (camera.getPassword().equals("admin")) {


                    L.i("SYNC","connect camera ok,to save");
                    return 0;
                }
            } else if (camera.isPasswordWrong()) {
                L.i("SYNC","passwordWrong");

                // First rejection with "admin": switch to the server password and restart the
                // connection. A rejection of the server password ends the probe with 102.
                if (camera.getPassword().equals("admin")) {
                    L.i("SYNC","passwordWrong - reconect user pwd");
                    camera.setPassword(serverPwd);
                    camera.stop();
                    camera.start();
                } else{
                    L.i("SYNC","CameraPasswordError");
                    return 102;
                }
            } else {
                // Neither connected nor rejected: restart the connection when count, already
                // decremented, is 6, 3 or 0, giving the camera periodic fresh attempts.
                if ((count < 9) && (count % 3 == 0)) {
                    camera.stop();
                    camera.start();
                }
            }
        }
        L.i("SYNC","disconnect");
        return 101;
        }
    }

    /**
     * Registers a camera with the account on the server from a new worker thread. The context must
     * be a BaseAppCompatActivity, since it is cast to one for loading messages and the HTTP
     * helper. MyCamera instances are sent with camera type 2 and all others with 1. The handler
     * receives the server result, or a synthetic code 10000 when the request is abandoned.
     */
    public static void createOneCamera2Cloud(final Context context, final IMyCamera camera, final TenvisApiHttpUtil.ResponseHandler successCallback) {
        CameraPara requestModel = new CameraPara();
        requestModel.setIPCName(camera.getNickName());
        requestModel.setCID(camera.getUid());

        if (camera instanceof MyCamera) {
            requestModel.setCameraType(2);
        } else {
            requestModel.setCameraType(1);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loading message is sent before any network work so the activity shows
                // progress while this worker runs; arg1 carries 120000.
                Message msgLoading = new Message();
                msgLoading.what = 22;
                msgLoading.obj = true;
                msgLoading.arg1 = 120000;

                TenvisApiHttpUtil tenvisHttpUtil = new TenvisApiHttpUtil();
                final BaseAppCompatActivity context1 = (BaseAppCompatActivity) context;
                ((BaseAppCompatActivity) context).basehandler.sendMessage(msgLoading);
                // The new helper is installed on the activity before the running check below, so
                // that check and any later checkPasswordLocal run read this helper's state.
                context1.setHttpUtil(tenvisHttpUtil);


                // If the installed helper reports it is not running, no request is sent and the
                // handler gets a model with code 10000 instead.
                if ((context1.getHttpUtil() != null) && (!context1.getHttpUtil().isRunning())) {
                    TenvisApiResultModel result = new TenvisApiResultModel();
                    result.setCode(10000);
                    if (successCallback != null) {
                        successCallback.onResponse(result);
                    }
                    return;
                }
                // The serialized CameraPara gets model, vendor and version defaults of "" and 0. A
                // TutkCamera with device info overwrites them with the values the device reported.
                String json = JSONHelper.toJSON(requestModel);
                JSONObject jsonObject0 = null;
                try {
                    jsonObject0 = new JSONObject(json);
                    jsonObject0.put("cameraModel", "");
                    jsonObject0.put("vendor", "");
                    jsonObject0.put("version", 0);
                    // The password field is derived from the id of the account stored in the local
                    // database and a random salt.
                    jsonObject0.put("password", TwsTools.getCameraPwdSecretKey(new DatabaseManager(context).getAccount().getId()));
                    if ((camera instanceof TutkCamera)&&(((TutkCamera)camera).getDeviceInfo() != null)){
                        jsonObject0.put("vendor", Packet.getString(((TutkCamera)camera).getDeviceInfo().vendor));
                        jsonObject0.put("cameraModel", Packet.getString(((TutkCamera)camera).getDeviceInfo().model));
                        jsonObject0.put("version", ((TutkCamera)camera).getDeviceInfo().version);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ActivityApiRequestUtil tenvisHttpUtil1=new ActivityApiRequestUtil(context1);
                tenvisHttpUtil1.postByUser("https://api.camcloud.example/api/Camera/", jsonObject0, new TenvisApiHttpUtil.ResponseHandler() {
                    @Override
                    public void onResponse(TenvisApiResultModel result) {

                        // Toasts appear only when the activity has auto-toast enabled. Codes 104
                        // and 105 are deliberately silent, and codes not listed here show nothing.
                        if (context1.getRequestAutoToastEnable()) {


                            if (result.getCode() == -504) {
                                showToast(context, context.getResources().getString(R.string.tip_not_login));
                            } else if ((result.getCode() == 104) || (result.getCode() == 105)) {
                                // no toast for these codes
                            } else if (result.getCode() == 101) {
                                showToast(context, context.getResources().getString(R.string.tip_cannot_conect_camera));

                            } else if (result.getCode() == 102) {
                                showToast(context, context.getResources().getString(R.string.tip_pwd_err));
                            } else if ((result.getCode() == 9990) || result.getCode() == 9991 || result.getCode() == 9992) {
                                showToast(context, context.getResources().getString(R.string.tip_data_format_error));
                            }
                        }

                        // On success the returned cPassword is decoded to the secret key, and the
                        // plain connection password is derived from that key plus the camera uid.
                        // Camera source 1 marks the camera as cloud-held, which
                        // updateDeviceInfo2Server later uses to choose the user endpoint.
                        if (result.getCode() == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getData());
                                String encodePwd = jsonObject.getString("cPassword");
                                String secretKey = AVAPIsEx.decodePassword(context, encodePwd);
                                camera.setSecretKey(secretKey);

                                String plan_Password = TwsTools.getCameraPwd(secretKey, camera.getUid());
                                camera.setPassword(plan_Password);

                                camera.setPushOpen(jsonObject.getString("pushState").equals("1"));
                                camera.setModelName(jsonObject.getString("cameraModel"));
                                camera.setCreateTime(jsonObject.getLong("createTimeStamp"));
                                camera.setFirmwareVersion(jsonObject.getString("firmwareVersion"));
                                camera.setServerVendor(jsonObject.getString("cameraVendor"));
                                camera.setServerSoftwareVersion(jsonObject.getString("softwareVersion"));
                                camera.setMAC(jsonObject.getString("mac"));
                                camera.setCableMAC(jsonObject.getString("cableMAC"));
                                camera.setHardwareVersion(jsonObject.getString("hardwareVersion"));
                                camera.setCameraSource(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The camera is added to the store and the snapshot refreshed even if
                            // reading a field above threw, so it may carry only the fields set
                            // before the failure.
                            TwsDataValue.addCamera(camera);
                            TwsDataValue.updateSnapshotCloudCameraList();
                        }

                        // The caller's handler runs for every server result, after any toast and
                        // store update.
                        if (successCallback != null) {
                            successCallback.onResponse(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends only the cid and current nickname to the edit endpoint. The context must be a
     * BaseAppCompatActivity because of the cast below. On failure, code 103 shows the
     * camera-not-found text and other codes show the server's error text if non-empty. The handler
     * always receives the original result.
     */
    public static void updateOneCamera2Cloud(final Context context, final IMyCamera camera, final TenvisApiHttpUtil.ResponseHandler successCallback) {
        JSONObject jsonObject0 = new JSONObject();
        try {
            jsonObject0.put("cid", camera.getUid());
            jsonObject0.put("ipcName", camera.getNickName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ActivityApiRequestUtil tenvisHttpUtil1 = new ActivityApiRequestUtil((BaseAppCompatActivity) context);
        tenvisHttpUtil1.postByUser("https://api.camcloud.example/api/Camera/Edit", jsonObject0, new TenvisApiHttpUtil.ResponseHandler() {

            @Override
            public void onResponse(TenvisApiResultModel result) {
                if (result.getCode() != 0) {


                    if (result.getCode() == 103) {

                        showToast(context, context.getResources().getString(R.string.tip_camera_not_found));
                    } else {
                        if (!TextUtils.isEmpty(result.getError())) {
                            showToast(context, result.getError());
                        }
                    }
                }

                if (successCallback != null) {
                    successCallback.onResponse(result);
                }
            }
        });
    }

    /**
     * Deletes a camera from the account while a loading indicator is shown. On success the handler
     * runs at once, but local removal and navigation happen 1500 ms later. On failure the
     * indicator is dismissed and a message is chosen by code.
     */
    public static void removeOneCamera2Cloud(final Context context, final IMyCamera camera, final TenvisApiHttpUtil.ResponseHandler successCallback) {

        final BaseAppCompatActivity activity = (BaseAppCompatActivity) context;
        activity.setNoLoading(true);
        activity.showLoadingProgress(true, false);

        ActivityApiRequestUtil tenvisHttpUtil = new ActivityApiRequestUtil(activity);

        JSONObject jsonObject0 = new JSONObject();
        try {
            jsonObject0.put("cid", camera.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        tenvisHttpUtil.postByUser("https://api.camcloud.example/api/Camera/Delete", jsonObject0 , new TenvisApiHttpUtil.ResponseHandler() {

            @Override
            public void onResponse(TenvisApiResultModel result) {
                if (result.getCode() == 0) {
                    // A camera shared from another account is only unlinked here; the device
                    // commands below are sent only for the account's own cameras.
                    if ((!camera.isShareFrom())) {
                        // only for cameras not shared from another account: send a command to the device
                        if (camera instanceof TutkCamera) {
                            camera.sendIOCtrl(0, 8205, new byte[0]);
                        } else if (camera instanceof HichipCamera) {
                            ((HichipCamera) camera).sendIOCtrl(37122, new byte[0]);
                        }

                    }
                    // new Handler() binds to the Looper of the thread running this callback. The
                    // 1500 ms delay holds the loading indicator before the toast, the removal from
                    // TwsDataValue and the return to MainActivity.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TwsToast.showToast(activity, activity.getString(R.string.success));
                            TwsDataValue.removeCamera(camera);
                            TwsDataValue.updateSnapshotCloudCameraList();
                            activity.dismissLoadingProgress();
                            activity.back2Activity(MainActivity.class);
                        }
                    }, 1500);
                } else {
                    // Failures dismiss the indicator immediately; codes other than -504, 103 and
                    // 9990 to 9992 show no message.
                    activity.dismissLoadingProgress();
                    if (result.getCode() == -504) {

                        showToast(context,  context.getResources().getString(R.string.tip_not_login));
                    } else if (result.getCode() == 103) {

                        showToast(context, context.getResources().getString(R.string.tip_camera_not_found));

                    } else if ((result.getCode() == 9990) || result.getCode() == 9991 || result.getCode() == 9992) {
                        showToast(context, context.getResources().getString(R.string.tip_data_format_error));

                    }
                }

                // Runs for both outcomes; on success it runs before the delayed removal, so the
                // camera is still in TwsDataValue when the handler sees the result.
                if (successCallback != null) {
                    successCallback.onResponse(result);
                }
            }
        });
    }

    /**
     * Downloads the account's cameras with a 60000 ms request and replaces the cloud part of
     * TwsDataValue with them. A null context returns without calling the handler. The handler gets
     * a fresh result model carrying only a code: 0 on success, -501 on any JSON error, or the
     * server's non-zero code.
     */
    public static void getDataFromCloud(final Context context, final  boolean isDisconectReConnect, final TenvisApiHttpUtil.ResponseHandler successCallback) {

        if (context == null)
            return;

        L.i("cloudcamera","getDataFromCloud");

        TenvisApiHttpUtil tenvisHttpUtil = new TenvisApiHttpUtil();

        tenvisHttpUtil.getByUser(context, "https://api.camcloud.example/api/User/Cameras", 60000, new TenvisApiHttpUtil.ResponseHandler() {

            @Override
            public void onResponse(TenvisApiResultModel result) {
                TenvisApiResultModel result1 = new TenvisApiResultModel();
                if (result.getCode() == 0) {
                    JSONObject jsonObject0 = result.getDataByJSONObject();
                    try {
                        // getJSONArray throws when either key is missing, so a reply lacking
                        // "mine" or "share" reports -501 and leaves the stored list unchanged.
                        JSONArray jsonArray0 = jsonObject0.getJSONArray("mine");
                        JSONArray jsonArray1 = jsonObject0.getJSONArray("share");

                        synchronized (lockerObj) {
                            List<CameraViewModel> cloudData = new ArrayList<>();

                            if ((jsonArray0 != null) && (jsonArray0.length() > 0)) {

                                JSONObject tmpSingle;
                                for (int i = 0; i < jsonArray0.length(); i++) {
                                    tmpSingle = jsonArray0.getJSONObject(i);
                                    String pwdEncode = tmpSingle.getString("cPassword");
                                    // Each entry's cPassword is decoded into the secret key; the
                                    // camera password is then derived from that key and the cid,
                                    // replacing the "admin" values given to the constructor.
                                    String secretKey = AVAPIsEx.decodePassword(App.getContext(), pwdEncode);

                                    CameraViewModel nc = new CameraViewModel(tmpSingle.getString("ipcName"), tmpSingle.getString("cid"), "admin", "admin");
                                    nc.setSecretKey(secretKey);
                                    String plan_Password = TwsTools.getCameraPwd(secretKey, nc.getUid());
                                    nc.setPassword(plan_Password);
                                    nc.setModelName(tmpSingle.getString("cameraModel"));
                                    nc.setTryAllPasswordConnectFailed(false);
                                    // An empty shareFrom marks the account's own cameras; shared
                                    // entries below store the owner's email instead.
                                    nc.setShareFrom("");
                                    nc.setShareState(tmpSingle.getInt("shareState"));
                                    nc.setPushOpen(tmpSingle.getString("pushState").equals("1"));
                                    nc.setFirmwareVersion(tmpSingle.getString("firmwareVersion"));
                                    nc.setCreateTime(tmpSingle.getLong("createTimeStamp"));
                                    nc.setServerVendor(tmpSingle.getString("cameraVendor"));
                                    nc.setServerSoftwareVersion(tmpSingle.getString("softwareVersion"));
                                    nc.setMAC(tmpSingle.getString("mac"));
                                    nc.setCableMAC(tmpSingle.getString("cableMAC"));
                                    nc.setHardwareVersion(tmpSingle.getString("hardwareVersion"));
                                    nc.setCameraSource(1);

                                    cloudData.add(nc);
                                }
                            }

                            if ((jsonArray1 != null) && (jsonArray1.length() > 0)) {
                                JSONObject tmpSingle;
                                for (int i = 0; i < jsonArray1.length(); i++) {
                                    tmpSingle = jsonArray1.getJSONObject(i);
                                    String pwdEncode = tmpSingle.getString("cPassword");
                                    String secretKey = AVAPIsEx.decodePassword(App.getContext(), pwdEncode);
                                    CameraViewModel nc = new CameraViewModel(tmpSingle.getString("ipcName"), tmpSingle.getString("cid"), "admin", "admin");
                                    nc.setSecretKey(secretKey);
                                    String plan_Password = TwsTools.getCameraPwd(secretKey, nc.getUid());
                                    nc.setPassword(plan_Password);
                                    nc.setModelName(tmpSingle.getString("cameraModel"));
                                    nc.setShareFrom(tmpSingle.getString("email"));
                                    nc.setPushOpen(tmpSingle.getString("pushState").equals("1"));
                                    nc.setCreateTime(tmpSingle.getLong("createTimeStamp"));

                                    // Shared entries end up with push off regardless of the
                                    // pushState the server sent, and they carry fewer device
                                    // fields than own cameras.
                                    nc.setPushOpen(false);
                                    nc.setTryAllPasswordConnectFailed(false);
                                    nc.setShareState(tmpSingle.getInt("shareState"));
                                    nc.setCameraSource(1);
                                    cloudData.add(nc);
                                }
                            }
                            L.i("cloudcamera","get result");

                            // Reached only if every entry parsed; a single bad field in any entry
                            // throws to the catch below before the store is touched.
                            // isDisconectReConnect is passed through to the store's replace logic.
                            TwsDataValue.clearAndAddCloudCameras(cloudData,isDisconectReConnect);
                            L.i("cloudcamera","set ok");

                            result1.setCode(0);
                            TwsDataValue.updateSnapshotCloudCameraList();
                            L.i("cloudcamera","response");

                            // The handler is called while lockerObj is still held, so it should
                            // not wait on another thread that needs this lock.
                            if (successCallback != null) {
                                successCallback.onResponse(result1);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result1.setCode(-501);
                        if (successCallback != null) {
                            successCallback.onResponse(result1);
                        }
                    }

                    return;
                }

                // Non-zero server codes are copied into a new model, so the caller sees the code
                // but not the server's data or error text.
                if (successCallback != null) {
                    result1.setCode(result.getCode());
                    successCallback.onResponse(result1);
                }
            }
        });
    }

    /**
     * Returns the installed versionName prefixed with "v", or a single space if the package lookup
     * fails.
     */
    public static String getAppVersion(){
        PackageManager manager = App.getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(App.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null ? "v" + info.versionName : " ";
    }

    /**
     * Serializes updateDeviceInfo2Server so the compare-and-set of camera fields and the upload
     * for one camera do not interleave with another call.
     */
    private final static Object updateLocker=new Object();

    //update device info to server
    public static void updateDeviceInfo2Server(IMyCamera camera) {
        synchronized (updateLocker) {
            L.i("updevinfo","start："+camera.getUid());

        try {

            if (camera.getCameraSource() == 2) {
                return;
            }
            L.i("updevinfo","start1");


            String cid = camera.getUid();
            String devIdentity = TwsDataValue.getDeviceID();
            String phoneModel = Build.MODEL;
            String os = Build.VERSION.RELEASE;
            String appVersion = getAppVersion();
            String nickName = camera.getNickName();

            boolean hasChange = false;

            String cameraModel = "";
            String cameraVendor = "";
            String firmwareVersion = "";
            String softwareVersion = "";
            String hardwareVersion = "";
            String mac = "";
            String cableMAC = "";
            L.i("updevinfo","start2");

            // HichipCamera devices report all seven fields. MyCamera devices report only firmware,
            // vendor and model, leaving the rest empty. Any other camera type leaves every field
            // empty and so never triggers an upload.
            if (camera instanceof HichipCamera) {
                HiChipDefines.HI_P2P_GET_DEV_INFO_EXT deviceInfo= ((HichipCamera) camera).getDeciveInfo();
                if (deviceInfo==null) return;
                    firmwareVersion = Packet.getString(deviceInfo.aszWebVersion);
                    softwareVersion = Packet.getString(deviceInfo.aszSystemSoftVersion);
                    hardwareVersion = Packet.getString(deviceInfo.strHardVer);
                    mac = Packet.getString(deviceInfo.strWifiMAC);
                    cableMAC = Packet.getString(deviceInfo.strCableMAC);
                    cameraVendor = Packet.getString(deviceInfo.aszSystemName);
                    cameraModel = Packet.getString(deviceInfo.aszSystemModel);
                } else if (camera instanceof MyCamera) {
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo = ((MyCamera) camera).getDeviceInfo();
                    if (deviceInfo==null) return;
                    firmwareVersion = String.format("%d.%d.%d.%d", (deviceInfo.version >> 24) & 0xFF, (deviceInfo.version >> 16) & 0xFF, (deviceInfo.version >> 8) & 0xFF, deviceInfo.version & 0xFF);
                    cameraVendor = Packet.getString(deviceInfo.vendor);
                    cameraModel = Packet.getString(deviceInfo.model);
                }
                L.i("updevinfo","start3");

                // A field counts as changed only when the device value is non-empty and differs
                // from the stored one; the camera object is updated in place. An empty device
                // value never clears a stored one.
                if ((!TextUtils.isEmpty(cameraVendor))&&(!cameraVendor.equals(camera.getServerVendor()))) {
                    camera.setServerVendor(cameraVendor);

                    L.i("updevinfo","cameraVendor");
                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(firmwareVersion))&&(!firmwareVersion.equals(camera.getFirmwareVersion()))) {
                    camera.setFirmwareVersion(firmwareVersion);
                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(softwareVersion))&&(!softwareVersion.equals(camera.getServerSoftwareVersion()))) {
                    camera.setServerSoftwareVersion(softwareVersion);
                    L.i("updevinfo","softwareVersion："+"new="+softwareVersion+",old="+camera.getServerSoftwareVersion());
                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(hardwareVersion))&&(!hardwareVersion.equals(camera.getHardwareVersion()))) {
                    camera.setHardwareVersion(hardwareVersion);
                    L.i("updevinfo","hardwareVersion");

                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(mac))&&(!mac.equals(camera.getMAC()))) {
                    camera.setMAC(mac);
                    L.i("updevinfo","MAC");
                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(cameraModel))&&(!cameraModel.equals(camera.getModelName()))) {
                    camera.setModelName(cameraModel);
                    L.i("updevinfo","cameraModel");
                    hasChange = true;
                }
                if ((!TextUtils.isEmpty(cableMAC))&&(!cableMAC.equals(camera.getCableMAC()))) {
                    camera.setCableMAC(cableMAC);
                    L.i("updevinfo","cableMAC");
                    hasChange = true;
                }
                if (hasChange) {


                    L.i("updevinfo","start4");
                    TenvisApiHttpUtil tenvisHttpUtil = new TenvisApiHttpUtil();
                    String url="https://api.camcloud.example/api/Camera/Edit";
                    JSONObject jsonObject = new JSONObject();
                    // The body carries every collected value, including empty ones for fields this
                    // camera type does not report, plus phone, OS and app details.
                    try {
                        jsonObject.put("cid", cid);
                        jsonObject.put("iPCName", nickName);
                        jsonObject.put("firmwareVersion", firmwareVersion);
                        jsonObject.put("cameraModel", cameraModel);
                        jsonObject.put("cameraVendor", cameraVendor);
                        jsonObject.put("softwareVersion", softwareVersion);
                        jsonObject.put("mac", mac);
                        jsonObject.put("cableMAC", cableMAC);
                        jsonObject.put("hardwareVersion", hardwareVersion);
                        jsonObject.put("devIdentity", devIdentity);
                        jsonObject.put("phoneModel", phoneModel);
                        jsonObject.put("os", os);
                        jsonObject.put("appVersion", appVersion);
                        jsonObject.put("clientType", "android");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    L.i("updevinfo","start5");
                    // Cloud-held cameras (source 1) go to the user-authenticated edit endpoint;
                    // others go to the public update endpoint. No response handler is passed, so
                    // the server's reply is not checked.
                    if (camera.getCameraSource() == 1) {
                        L.i("updevinfo","request user:"+camera.getUid());

                        tenvisHttpUtil.postByUser(App.getContext(), url, jsonObject, 60000, null);

                    } else {
                        L.i("updevinfo","request public:"+camera.getUid());

                        tenvisHttpUtil.postByPublic("https://api.camcloud.example/openapi/UpdateCameraInfo", jsonObject, 60000, null);

                    }
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }


}
