/*
 * Shows one camera's system settings: the firmware version, plus reset, reboot and a firmware
 * update check with install. The camera is found by the "camera_uid" intent extra in
 * TwsDataValue.cameraList(), and the activity registers as that camera's IIOTCListener while it is
 * visible. Commands go out through sendIOCtrl. Replies arrive in receiveIOCtrlData, which hands
 * them to the handler keyed by message type, and the handler's switch moves each multi-step flow
 * forward. Update server results reach the same handler under the local UPDATE_ codes, while
 * updateState, waitUpdating and the acc*Version fields carry state from one step to the next.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.util.TenvisApiUri;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * receiveIOCtrlData is the callback that feeds the handler; the other IIOTCListener methods are
 * required by the interface.
 */
public class SystemSetting_DgActivity extends BaseActivity implements IIOTCListener {
    TextView edt_version;

    /**
     * These codes share the handler's switch with camera command types, so none may equal a
     * command case there; 0x101 to 0x103 are 257 to 259 in decimal.
     */
    private static final int UPDATE_GET_INFO = 0x101;
    private static final int UPDATE_GET_NEW_INFO = 0x102;

    public static final int UPDATE_GET_INFO_UCAME = 0x103;

    private IMyCamera camera;
    private String dev_uid;

    /**
     * Filled from the dotted version string in an 8227 reply. accSystemTypeVersion stays null
     * until a reply with at least five parts arrives, and while it is null the 8227 case shows the
     * failure alert instead of sending 8215.
     */
    String accSystemTypeVersion = null;
    String accCustomTypeVersion = null;
    String accVendorTypeVersion = null;

    boolean isUpdating = false;
    /**
     * updateState is -1 when idle and 0 once the user starts a check. It becomes 1 after an 8227
     * reply is taken or an upgrade result is a success, 2 while 8225 progress arrives, and 3 once
     * progress reaches 100.
     */
    int updateState = -1;
    /**
     * resetState and rebootState become 0 when the user confirms and 1 when the handler gets a
     * success result.
     */
    int resetState = -1;
    int rebootState = -1;
    /**
     * If set, popupWindow is dismissed before the update activity starts.
     */
    PopupWindow popupWindow;
    PopupWindow settingPopupWindow;
    /**
     * Set to true only from the update button until the next 817 reply. It makes that one reply
     * continue the update flow instead of just closing the progress dialog.
     */
    private boolean waitUpdating;
    private boolean isNewInterfaceSupport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        // getExtras() must not be null, so whoever starts this screen has to pass the "camera_uid"
        // extra.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        // The uid match ignores case and the first match wins. With no match, camera stays null,
        // and initView, goSetting, onPause, onDestroy and onResume all check for that before use.
        for (IMyCamera cam : TwsDataValue.cameraList()) {
            if (cam.getUid().equalsIgnoreCase(dev_uid)) {
                camera = cam;
                break;
            }
        }
        initView();
        setTitle(getResources().getString(R.string.title_camera_setting_system));
    }

    @Override
    protected void initView() {
        super.initView();
        edt_version = (TextView) findViewById(R.id.edt_version);
        if (camera != null) {
            // The cast assumes the camera reaching this screen is a DgCamera; any other IMyCamera
            // would throw ClassCastException here.
            String version = ((DgCamera) camera).getSoftVersion();
            edt_version.setText(version);
            camera.registerIOTCListener(this);
        }
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Message msg = new Message();
        msg.what = resultCode;
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap videoData) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNum, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean status) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // The payload and channel are copied into a Message so the work runs in the handler, which
        // belongs to the thread that created the activity. UI calls made there therefore happen on
        // that thread. msg.what carries the command type the handler switches on.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] imgData, int width, byte[] headInfo, int headInfoLength) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordTime, String filePath) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] imgData, int width, int height) {

    }

    @Override
    protected void onPause() {
        // While the screen is hidden, camera callbacks are not delivered to this activity;
        // onResume registers again.
        super.onPause();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        // Closes any progress dialog still open so it does not outlive the activity.
        dismissLoadingProgress();
    }

    /**
     * Click handler for the setting rows. Each path shows a progress dialog and sends one command,
     * and the handler's switch shows the outcome.
     */
    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(this.getIntent());
        // Without a camera nothing can be sent, so the click is ignored.
        if (camera == null) {
            return;
        }

        if (v.getId() == R.id.ll_system_reset) {//重置
            showYesNoDialog(R.string.dialog_msg_restore_factory_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button proceeds. resetState goes to 0 here and to
                            // 1 in the handler's 8206 case, which also shows the reset failure
                            // alert.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                showLoadingProgress(getString(R.string.process_reseting));
                                camera.sendIOCtrl(0, 8205,
                                        new byte[0]);
                                resetState = 0;
                            }
                        }
                    });
        } else if (v.getId() == R.id.ll_system_reboot) {//重启
            showYesNoDialog(R.string.dialog_msg_reboot_camera,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same confirm pattern as reset. The handler's 8204 case sets
                            // rebootState to 1 or shows the reboot failure alert.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                showLoadingProgress(getString(R.string.process_rebooting));
                                rebootState = 0;
                                camera.sendIOCtrl(0, 8203,
                                        new byte[0]);
                            }
                        }
                    });
        } else if (v.getId() == R.id.ll_system_update) {
            // Starts the update check. The request below is answered under 817, and because
            // waitUpdating is true that case sends 24632 instead of closing the dialog. The 24633
            // case then queries the update server through checkHardwareVersion.
            updateState = 0;
            waitUpdating = true;
            // The dialog waits 90000 ms (90 s). On timeout updateState and waitUpdating are
            // cleared, so a late 817 reply only closes the dialog instead of sending 24632.
            showLoadingProgress(getString(R.string.process_upgrading_check),
                    true, 90000, new TwsProgressDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(TwsProgressDialog progressDialog) {
                            updateState = -1;
                            waitUpdating = false;
                            TwsToast.showToast(SystemSetting_DgActivity.this,
                                    getString(R.string.toast_connect_timeout));
                        }
                    });
            camera.sendIOCtrl(
                    0,
                    816,
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    /**
     * Built with the no-argument constructor, so it is tied to the thread that constructs the
     * activity. Each case handles one camera command type from receiveIOCtrlData or one UPDATE_
     * result. Cases that return skip the final super.handleMessage call.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // data is null for the UPDATE_ messages, because they carry their values under other
            // bundle keys.
            byte[] data = b.getByteArray("data");

            switch (msg.what) {
                case 817:
                    // The update step runs once per button press, because the flag is cleared
                    // first. 817 replies to the onResume request find it false and only close the
                    // progress dialog.
                    if (waitUpdating) {
                        waitUpdating = false;
                        camera.sendIOCtrl(
                                0,
                                24632,
                                new byte[4]);
                    } else {
                        dismissLoadingProgress();
                    }
                    byte[][] accountInfo = new byte[2][16];
                    System.arraycopy(data, 0, accountInfo[0], 0, 16);
                    System.arraycopy(data, 16, accountInfo[1], 0, 16);
                    int bindinfo = Packet.byteArrayToInt_Little(data, 32);
                    String pri = Integer.toBinaryString(bindinfo);
                    while (pri.length() < 32) {
                        pri = "0" + pri;
                    }
                    String subBinarystr = "";

                    for (int i = 0; i < 4; i++) {
                        subBinarystr += Integer.parseInt(pri.substring(i * 8, 8 * (i + 1)), 2);
                        if (i != 3) {
                            subBinarystr += ".";
                        }
                    }
                    break;
                case 8292:
                    // A first payload byte of 0 means success: updateState becomes 1 and the user
                    // is sent back to MainActivity. Any other value keeps the screen open and
                    // shows the update failure alert.
                    if (data[0] != 0) {
                        dismissLoadingProgress();
                        alert(getString(R.string.dialog_msg_new_firmware_updating_fail),
                                false, null);
                    } else {
                        updateState = 1;
                        dismissLoadingProgress();
                        back2Activity(MainActivity.class);
                    }
                    break;
                case 8260:
                    // choose the firmware query depending on whether the camera supports the command
                    if (new AVIOCTRLDEFs.SMsgAVIoctrlCmdIsSupportResp(data).getIsSupport() == 1) {
                        camera.sendIOCtrl(0, 8289, new byte[1]);
                    } else {
                        camera.sendIOCtrl(0, 8226, new byte[1]);
                    }
                    break;
                case 8204:
                    // A result of 0 ends the reboot flow by returning to MainActivity. Any other
                    // result closes the dialog and shows the reboot failure alert.
                    if (new AVIOCTRLDEFs.SMsgAVIoctrlRusultResp(data).result == 0) {
                        rebootState = 1;
                        dismissLoadingProgress();
                        back2Activity(MainActivity.class);
                    } else {
                        dismissLoadingProgress();
                        alert(getString(R.string.alert_reboot_fail), false, null);
                    }
                    break;
                case 8206:
                    // Same result check as the 8204 case, applied to resetState and the reset
                    // failure alert.
                    if (new AVIOCTRLDEFs.SMsgAVIoctrlRusultResp(data).result == 0) {
                        resetState = 1;
                        back2Activity(MainActivity.class);
                    } else {
                        dismissLoadingProgress();
                        alert(getString(R.string.alert_reset_fail), false, null);
                    }
                    break;
                case 8227:
                    // The string needs at least five dot-separated parts. For "A.B.1.2.3", custom
                    // is "A", vendor is "B" and system is "1.2.3"; a sixth part is ignored. With
                    // fewer parts, the three fields keep whatever they held before.
                    if (data != null && data.length > 0) {
                        String v1 = TwsTools.getString(data);
                        String[] vArr = v1.split("\\.");
                        if (vArr.length >= 5) {
                            accCustomTypeVersion = vArr[0];
                            accVendorTypeVersion = vArr[1];
                            accSystemTypeVersion = vArr[2] + "." + vArr[3] + "." + vArr[4];
                        }
                    }
                    // Only a reply during a check (updateState 0) goes further. Setting 1 makes
                    // later 8227 replies stop here, so 8215 is sent once per check; returning also
                    // skips super.handleMessage.
                    if (updateState != 0) {
                        return;
                    }
                    updateState = 1;
                    // accSystemTypeVersion may still hold a value from an earlier reply if this
                    // reply had too few parts.
                    if (accSystemTypeVersion != null) {
                        camera.sendIOCtrl(
                                0,
                                8215,
                                new byte[0]);
                    } else {
                        alert(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                        dismissLoadingProgress();
                    }
                    break;
                case 24633:
                    // Continues only when the DgCamera holds version info with a non-empty
                    // hardware version, because checkHardwareVersion builds its query URL from
                    // those fields.
                    if (((DgCamera) camera).getVersionInfo() != null && !TextUtils.isEmpty(((DgCamera) camera).getVersionInfo().getHwver())) {
                        checkHardwareVersion();
                    } else {
                        alert(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                    }
                    break;
                // Success is arg1 0, with JSON strings under systemType, customType and vendorType
                // plus an int netType. A missing or empty string is reported as the latest version
                // rather than as an error.
                case UPDATE_GET_INFO:
                    dismissLoadingProgress();
                    if (msg.arg1 == 0) {
                        String systemType = b.getString("systemType");
                        String customType = b.getString("customType");
                        String vendorType = b.getString("vendorType");
                        int netType = b.getInt("netType");

                        try {
                            if (systemType == null || customType == null
                                    || vendorType == null || systemType.length() == 0
                                    || customType.length() == 0 || vendorType.length() == 0) {
                                showSuccessDialog(getString(R.string.title_latest_fw_version), null);
                                return;
                            }
                            JSONObject json1 = new JSONObject(systemType);
                            JSONObject json2 = new JSONObject(customType);
                            JSONObject json3 = new JSONObject(vendorType);
                            // A missing "Direct" key makes getJSONArray throw JSONException, which
                            // the catch below turns into the failure alert. An empty array counts
                            // as up to date, and only index 0 of each array is used.
                            JSONArray list1 = json1.getJSONArray("Direct");
                            JSONArray list2 = json2.getJSONArray("Direct");
                            JSONArray list3 = json3.getJSONArray("Direct");
                            if (list1 == null || list2 == null || list3 == null || list1.length() == 0 || list2.length() == 0 || list3.length() == 0) {
                                showSuccessDialog(getString(R.string.title_latest_fw_version), null);
                                return;
                            }
                            // Each getString throws if its field is absent, which also ends in the
                            // failure alert. compareVersion below throws on a null device version,
                            // for example when no usable 8227 reply arrived, and that is caught
                            // the same way.
                            String systemTypeVersion = list1.getJSONObject(0).getString("Version");
                            String systemTypeSystemcheck = list1.getJSONObject(0).getString("SystemCheck");
                            String systemTypeWebcheck = list1.getJSONObject(0).getString("WebCheck");
                            String systemTypeUsrcheck = list1.getJSONObject(0).getString("UsrCheck");
                            String CustomTypeVersion = list2.getJSONObject(0).getString("Version");
                            String CustomTypeCheck = list2.getJSONObject(0).getString("CustomCheck");
                            String VendorTypeVersion = list3.getJSONObject(0).getString("Version");
                            String VendorTypeCheck = list3.getJSONObject(0).getString("VendorCheck");
                            // Each of the three parts counts as current when the server version is
                            // not greater than the device version under compareVersion. An
                            // update is offered only when at least one part is newer.
                            if (compareVersion(systemTypeVersion, accSystemTypeVersion) <= 0 && compareVersion(CustomTypeVersion, accCustomTypeVersion) <= 0
                                    && compareVersion(VendorTypeVersion, accVendorTypeVersion) <= 0) {
                                showSuccessDialog(getString(R.string.title_latest_fw_version), null);
                                return;
                            }

                            // The listener captures the server versions and checks. Confirming
                            // sends 8217 with netType and the system, custom and vendor blocks
                            // built from them.
                            showYesNoDialog(getString(R.string.title_new_fw_available),
                                    getString(R.string.prompt),
                                    getString(R.string.upgrade_now), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // The dialog is not cancellable and waits up to
                                                // 240000 ms (4 minutes); its timeout callback does
                                                // nothing. Progress text comes from the 8225 case.
                                                showLoadingProgress(getString(R.string.process_upgrading), false, 240000, new TwsProgressDialog.OnTimeOutListener() {
                                                    @Override
                                                    public void onTimeOut(TwsProgressDialog progressDialog) {

                                                    }
                                                });
                                                byte[] setUpgradeInfo = AVIOCTRLDEFs.SMsgAVIoctrlSetUpgradeReq.parseContent(netType,
                                                        AVIOCTRLDEFs.SMsgAVIoctrlSystemDatInfo.parseContent(systemTypeVersion, systemTypeUsrcheck, systemTypeSystemcheck, systemTypeWebcheck),
                                                        AVIOCTRLDEFs.SMsgAVIoctrlCustomDatInfo.parseContent(CustomTypeVersion, CustomTypeCheck),
                                                        AVIOCTRLDEFs.SMsgAVIoctrlVendorDatInfo.parseContent(VendorTypeVersion, VendorTypeCheck)
                                                );
                                                camera.sendIOCtrl(0,
                                                        8217,
                                                        setUpgradeInfo);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            alert(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                            e.printStackTrace();
                        }


                    } else {
                        alert(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                    }
                    break;
                case 8224://执行升级(返回执行结果)

                    // Same result rule as the 8292 case: a first byte of 0 returns to MainActivity
                    // with updateState 1, and anything else shows the failure alert.
                    if (data[0] != 0) {
                        dismissLoadingProgress();
                        alert(getString(R.string.dialog_msg_new_firmware_updating_fail), false, null);
                    } else {
                        updateState = 1;
                        dismissLoadingProgress();
                        back2Activity(MainActivity.class);
                    }
                    break;
                case 8225:
                    updateState = 2;
                    // p.p is read as a percentage. For 42 the text becomes the upgrading string
                    // plus " 42%"; at 100 or more, updateState becomes 3 and the reboot message is
                    // shown. The dialog is not closed here.
                    AVIOCTRLDEFs.SMsgAVIoctrlUpgradeStatus p = new AVIOCTRLDEFs.SMsgAVIoctrlUpgradeStatus(data);
                    if (p.p >= 100) {
                        updateState = 3;
                        refreshProgressText(getString(R.string.toast_updating_succ_reboot));
                    } else {
                        refreshProgressText(getString(R.string.process_upgrading) + " " + p.p + "%");
                    }
                    break;
                case UPDATE_GET_NEW_INFO:
                    dismissLoadingProgress();
                    if (msg.arg1 == 0) {
                        // NeedUpdate must be present in the bundle, and only the exact string "1"
                        // offers an upgrade. Host and FmRmPath are final so the dialog listener
                        // can capture them.
                        String NeedUpdate = b.getString("NeedUpdate");
                        final String Host = b.getString("Host");
                        final String FmRmPath = b.getString("FmRmPath");
                        if (!NeedUpdate.equals("1")) {
                            showSuccessDialog(getString(R.string.title_latest_fw_version), null);
                        } else {
                            showYesNoDialog(getString(R.string.title_new_fw_available),
                                    getString(R.string.prompt),
                                    getString(R.string.upgrade_now), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                showLoadingProgress(getString(R.string.process_upgrading), false, 240000, new TwsProgressDialog.OnTimeOutListener() {
                                                    @Override
                                                    public void onTimeOut(TwsProgressDialog progressDialog) {

                                                    }
                                                });
                                                // The 8291 payload is built from the constant 1,
                                                // Host and FmRmPath.
                                                byte[] namePassword = AVIOCTRLDEFs.SMsgAvIoctrlReqUpdateFm_st.parseContent(1, Host, FmRmPath);
                                                camera.sendIOCtrl(0, 8291, namePassword);
                                            }
                                        }
                                    });
                        }
                    } else {
                        showYesNoDialog(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                    }
                    break;
                case UPDATE_GET_INFO_UCAME:
                    dismissLoadingProgress();
                    if (msg.arg1 == 0) {
                        // A missing "url" key, an empty value or the literal text "null" are all
                        // shown as the latest version.
                        String urlData = "";
                        if (msg.getData().get("url") != null) {
                            urlData = msg.getData().get("url").toString();
                        }
                        String url = urlData;
                        if (TextUtils.isEmpty(url) || url.equals("null")) {
                            showSuccessDialog(getString(R.string.title_latest_fw_version), null);
                            return;
                        }
                        // The activity's own intent, which still holds "camera_uid", is reused
                        // with pid, ver and url added and pointed at UpdatingActivity. pid and ver
                        // must be in the bundle, which checkHardwareVersion provides on success.
                        final Intent intent = SystemSetting_DgActivity.this.getIntent();
                        intent.putExtra("pid", msg.getData().get("pid").toString());
                        intent.putExtra("ver", msg.getData().get("ver").toString());
                        intent.putExtra("url", msg.getData().get("url").toString());
                        intent.setClass(SystemSetting_DgActivity.this, UpdatingActivity.class);
                        showYesNoDialog(getString(R.string.title_new_fw_available),
                                getString(R.string.prompt),
                                getString(R.string.upgrade_now), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (popupWindow != null) {
                                                popupWindow.dismiss();
                                            }
                                            startActivity(intent);
                                        }
                                    }
                                });

                        // Returns rather than breaks, so super.handleMessage is not reached for
                        // this message type.
                        return;
                    } else {
                        alert(getString(R.string.dialog_msg_new_firmware_getaccinfo_failed), false, null);
                        return;
                    }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Fills TenvisApiUri.OTA_URI with pid, swver, kelver, hwver and tutkver in that order, then
     * the uid, and requests it with a 60000 ms timeout. The callback does not touch the UI; it
     * packs the result into an UPDATE_GET_INFO_UCAME message for the handler.
     */
    private void checkHardwareVersion() {
        AVIOCTRLDEFs.SMsgAVIoctrlVersionResp versionResp = ((DgCamera) camera).getVersionInfo();
        final String url = String.format(TenvisApiUri.OTA_URI,
                versionResp.getPid(),
                versionResp.getSwver(),
                versionResp.getKelver(),
                versionResp.getHwver(),
                versionResp.getTutkver(),
                camera.getUid());
        TenvisApiHttpUtil tenvisApiHttpUtil = new TenvisApiHttpUtil();
        tenvisApiHttpUtil.getByPublic(url, 60000, new TenvisApiHttpUtil.ResponseHandler() {
            @Override
            public void onResponse(TenvisApiResultModel responseResult) {
                Message msg = new Message();
                msg.what = UPDATE_GET_INFO_UCAME;
                // A non-zero code sends arg1 -1 with no bundle, which the handler shows as the
                // failure alert.
                if (responseResult.getCode() == 0) {

                    msg.arg1 = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("pid", ((DgCamera) camera).getVersionInfo().getPid());
                    String urlData = responseResult.getData();
                    String ver = "";
                    // ver is the second-to-last "/" segment of the returned data, taken only when
                    // the data is non-empty and at most 100 bytes. For "a/b/v1.2.3/fw.bin" the
                    // segment is "v1.2.3", and removing the leading v gives "1.2.3". Data with no
                    // "/" leaves ver empty.
                    if (!TextUtils.isEmpty(urlData) && urlData.getBytes().length <= 100) {
                        String[] split = urlData.split("/");
                        if (split.length > 1) {
                            ver = split[split.length - 2];
                        }
                    }
                    if (!TextUtils.isEmpty(ver)) {
                        if (ver.startsWith("v") || ver.startsWith("V")) {
                            ver = ver.substring(1);
                        }
                    }
                    bundle.putString("url", urlData);
                    bundle.putString("ver", ver);
                    msg.setData(bundle);
                } else {
                    msg.arg1 = -1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends 8259 with the command code to query; the handler's 8260 case parses the reply as a
     * support response and picks the next command.
     */
    private void checkCmdIsSupport(IMyCamera camera, int checkCommond) {
        camera.sendIOCtrl(
                0,
                8259,
                AVIOCTRLDEFs.SMsgAVIoctrlCmdIsSupportReq.parseContent(checkCommond));
    }

    public void doClickLL(View v) {

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (camera != null) {
            camera.registerIOTCListener(this);
            camera.sendIOCtrl(0,
                    816,
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        }
    }

    /**
     * This is a blocking HTTP call on the calling thread, so it must not run on the main thread.
     * The result is {"1", url, "/tenvisty/" + ver} for the first list entry that checkFirm
     * accepts. Otherwise it is {"0", "", ""}, which includes a non-200 status, a JSON, number
     * format or IO error.
     */
    public String[] getFirmInfoNew(String reqicon,
                                   String to) {
        String[] ret = new String[]{"0", "", ""};
        ByteArrayOutputStream tStr = new ByteArrayOutputStream();
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // The request URL is reqicon and to joined with nothing between them, so reqicon must
            // end exactly where to begins.
            URL url = new URL(reqicon + to);
            conn = (HttpURLConnection) url.openConnection();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                int c;
                // The bytes are collected and decoded as UTF-8 once the body is read.
                while ((c = in.read()) != -1) {
                    tStr.write(c);
                }
                String txt = tStr.toString("UTF-8");
                // to is also used as the device version, split on dots for checkFirm.
                String[] serVersion = to.split("\\.");
                JSONObject jObject = new JSONObject(txt);
                JSONArray jArray = jObject.getJSONArray("list");
                if (jArray == null) return ret;
                // Entries are tested in list order, and the first one checkFirm accepts is
                // returned. A missing "url" or "ver" key throws JSONException, which falls through
                // to the "0" result.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jo = jArray.getJSONObject(i);
                    String furl = jo.getString("url");
                    String cVersionM = jo.getString("ver");
                    String[] cVersion = cVersionM.split("\\.");
                    cVersionM = "/tenvisty/" + cVersionM;
                    if (checkFirm(cVersion, serVersion))
                        return new String[]{"1", furl, cVersionM};
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Compares dot-separated parts pairwise. Two all-digit parts compare as numbers through
     * BigInteger, so "1.10" is above "1.9" and long parts cannot overflow; any other pair compares
     * as strings, so "1a" is below "1b". When all shared parts match, the result is the part count
     * difference: "1.2" against "1.2.0" gives -1. A null argument throws NullPointerException.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < pa.length && i < pb.length; i++) {
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
                    ? new BigInteger(pa[i]).compareTo(new BigInteger(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) return c;
        }
        return pa.length - pb.length;
    }

    boolean checkFirm(String[] a1, String[] a2) {
        boolean ret = false;
        if (a1.length >= 4 && a2.length >= 4) {
            for (int i = 0; i < a1.length && i < a2.length; i++) {
                if (i < 3) {
                    if (!a1[i].equals(a2[i]))
                        break;
                } else {
                    // Parts from index 3 on must parse as integers; otherwise Integer.valueOf
                    // throws NumberFormatException, which getFirmInfoNew catches and turns into
                    // its "0" result.
                    int c = Integer.valueOf(a1[i]).compareTo(Integer.valueOf(a2[i]));
                    if (c != 0) {
                        ret = c > 0;
                        break;
                    }
                }
            }
        }
        return ret;
    }
}
