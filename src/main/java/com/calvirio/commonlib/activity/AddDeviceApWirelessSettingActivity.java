/*
 * Adds a camera by way of its own Wi‑Fi hotspot: the user joins the hotspot, the activity opens a
 * session to the camera and sends it the home network name and password, then waits for phone and
 * camera to meet again on that network and saves the camera. A ProcessRunnable keeps posting
 * itself on mhandler and acts as the state loop. Each tick it reads config_result, hands off to
 * the connect and save steps, and moves a percent counter on. Camera callbacks are turned into
 * Messages on mhandler, so the shared flags below change on the handler's thread. Network changes
 * run checkWifiResult, which sets config_result to CONNECTED_WIFI. onResume posts the loop and
 * onPause removes it.
 */
package com.calvirio.commonlib.activity;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hichip.content.HiChipDefines;
import com.hichip.tools.Packet;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionChangeReceiver;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.base.INetworkChangeCallback;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.CustomAlertDialog;
import com.calvirio.commonlib.view.RippleView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.lang.ref.WeakReference;

public class AddDeviceApWirelessSettingActivity extends AddCameraBaseActivity implements IIOTCListener, View.OnClickListener, INetworkChangeCallback {

    /**
     * Values stored in config_result. ProcessRunnable reposts itself after CONNECTED_WIFI,
     * CONNECTED_CAMERA and -1. The other four end the loop on the tick that handles them.
     */
    public static final int CONFIG_WIFI_SUCCESS = 0;
    public static final int CONFIG_WIFI_WRONG_PWD = 2;
    public static final int CONFIG_WIFI_Failed = 3;
    public static final int CONFIG_WIFI_Rest = 4;
    public static final int CONNECTED_WIFI = 5;
    public static final int CONNECTED_CAMERA = 6;
    /**
     * Message code for the 15 s fallback set by searchWifi. Its handler clears isGetingEncType and
     * runs setWifi again, so a wifi list query that gets no answer is sent again.
     */
    private static final int ResendSearchWifi = 1;
    /**
     * Message code for the retry dialog after a failed server save. arg1 carries the server result
     * code so the fail page can receive it as error_type.
     */
    static final int RETRY = 10;
    ConnectionChangeReceiver broadcast;
    IntentFilter intentFilter;

    TextView txt_ap_ssid;
    String name;
    TextView txt_percent;
    private TextView txt_title2;
    private TextView txt_title3;
    private TextView txt_title4;

    /**
     * Keeps save2server from starting a second request while one is pending. The response callback
     * resets it.
     */
    boolean isSaving;

    RelativeLayout ll_wholepage;
    RelativeLayout rl_connect_ap_container;

    LinearLayout ll_btn_connect_ap;
    RippleView button;

    /**
     * Progress from 0 to 100, shown in txt_percent. It rises by one per unpaused tick, and
     * reaching 100 switches config_result to CONFIG_WIFI_Failed.
     */
    private int percent = 0;

    ProcessRunnable task;

    /**
     * Time of the last connectCamera call that went through. A call within 2000 ms of it returns
     * at once.
     */
    private long connectTime;

    CustomAlertDialog dialog;

    String[] cameraNameArray;
    CustomAlertDialog resetDialog;

    PopupWindow popupWindow;
    PopupWindow showSetCameraNameDialog;

    CameraModel cameraModel;

    /**
     * Last non-empty SSID reported by checkWifiResult. It is tested with isApSsid to detect the
     * camera hotspot and compared with ssid to detect the home network.
     */
    private String currentSsid = "";
    /**
     * -1 means nothing to act on yet, so each tick only advances percent.
     */
    public int config_result = -1;
    /**
     * The tick delay is times * 10 ms, so 100 gives 1000 ms per percent step and about 100 s
     * before the loop reports failure.
     */
    private int times = 100;

    private Object connectedlocker = new Object();
    /**
     * Set once setWifi has sent a command. After that, being back on ssid means waiting for the
     * camera there, not asking the user to join the hotspot.
     */
    private boolean isSendCameraChangeWifiCMD = false;
    /**
     * Marks a camera session attempt in progress. Session-state messages clear it on success, on
     * code 5, and on any code other than 1 or 11, which lets the next tick try again.
     */
    private boolean isConnectingCamera = false;

    /**
     * While true, each tick only reposts itself without advancing percent or reading
     * config_result. stopRipple and startRipple toggle it.
     */
    private boolean isStop = false;

    /**
     * Sent as the mode byte in both credential commands in setWifi.
     */
    private byte mode;
    private String dev_uid;
    private String password;
    private String ssid;

    /**
     * Security type of ssid, read from the camera's wifi list. It stays -1 until a list record
     * matches. While it is -1, setWifi for a 17-character UID queries the list instead of sending
     * credentials.
     */
    private int encType = -1;
    /**
     * hasGetEncType latches once the SSID is found. isGetingEncType is true while a list query is
     * outstanding.
     */
    private boolean hasGetEncType = false;
    private boolean isGetingEncType = false;

    /**
     * Value of percent at the first credential send. For example, a send at 20 lets
     * hasConnectedWifiHandle show the switch-back alert from 50 on.
     */
    private int sendCmdPercent;

    /**
     * Time of the last send; setWifi does nothing within 3000 ms of it.
     */
    private long sendCMDTime;
    /**
     * Time of the last reConnectCamera restart. It is used for a 2000 ms throttle there and for
     * the 10000 ms retry window in hasConnectedWifiHandle.
     */
    private long reConnectTime;

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped while camera is null.
            if (camera == null) return;
            switch (msg.what) {
                case ResendSearchWifi:
                    isGetingEncType = false;
                    setWifi();
                    break;
                // Wifi list reply, as the inline comments label it. The payload is a 4-byte
                // little-endian count followed by fixed-size SWifiAp records. Each record starts
                // with a 32-byte SSID and holds the security byte at offset 33.
                case -1879048188://IOCTRL
                    if (msg.arg1 != 833) {//wifi list response
                        break;
                    }
                    // The reply has arrived, so the 15 s resend fallback is cancelled.
                    if (mhandler.hasMessages(ResendSearchWifi)) {
                        mhandler.removeMessages(ResendSearchWifi);
                    }

                    isGetingEncType = false;
                    Bundle data = msg.getData();
                    byte[] wifiData = data.getByteArray("data");
                    // A payload shorter than 4 bytes counts as 0 records.
                    int wifiCount = wifiData.length >= 4 ? Packet.byteArrayToInt_Little(wifiData, 0) : 0;
                    int itemSize = HiChipDefines.SWifiAp.getTotalSize();

                    // Payloads under 40 bytes or with no records skip the scan, and setWifi is not
                    // called from here.
                    if (wifiCount > 0 && wifiData.length >= 40) {
                        for (int i = 0; i < wifiCount; i++) {
                            int offset = 4 + i * itemSize;
                            // Stops before reading past the array. For example, in a 40-byte
                            // payload record 0 at offset 4 needs bytes 4 to 37, which fits; a
                            // record whose 34 bytes would end past 40 ends the scan.
                            if (offset < 0 || offset + 34 > wifiData.length) {
                                break;
                            }
                            byte[] bssid = new byte[32];
                            L.i("addApSetting", "ssid:" + bssid);
                            System.arraycopy(wifiData, offset, bssid, 0, 32);
                            String s = TwsTools.getString(bssid);

                            // Only an exact match with the target ssid counts. If none matches,
                            // encType stays -1 and the setWifi call below queries again if its 3 s
                            // throttle allows.
                            if (!ssid.equals(s)) {
                                continue;
                            }
                            hasGetEncType = true;
                            encType = wifiData[offset + 33];
                            break;
                        }
                        L.i("addApSetting", "setwifi,enctype:" + encType);
                        setWifi();
                    }
                    break;
                // Session state as labelled: a live connection means CONNECTED_CAMERA, and code 5
                // means CONFIG_WIFI_Rest, which shows the reset alert. Codes 1 and 11 leave
                // isConnectingCamera set, and any other code clears it so a later tick can retry.
                case -1879048191://session state
                    if (camera.isConnected()) {
                        isConnectingCamera = false;
                        config_result = CONNECTED_CAMERA;
                    } else if (msg.arg1 == 5) {
                        isConnectingCamera = false;
                        config_result = CONFIG_WIFI_Rest;
                    } else if (msg.arg1 != 1 && msg.arg1 != 11) {
                        isConnectingCamera = false;
                    }
                    break;
                // Offers to retry save2server. Otherwise it opens the fail page with the server
                // code as error_type.
                case RETRY:
                    final int errorType = msg.arg1;
                    showYesNoDialog("", getString(R.string.title_add_camera_failed), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                save2server();
                            } else {//跳到失败页面
                                Intent intent = getIntent();
                                intent.putExtra("error_type", errorType);
                                intent.setClass(AddDeviceApWirelessSettingActivity.this, AddDeviceWirelessSettingFailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private boolean isUnRegisterIOTCListener = false;


    /**
     * The header back icon closes the screen.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.img_header_left_icon:
                finish();
                break;
        }
    }

    /**
     * Registers for network callbacks before building the layout. It leaves for MainActivity if
     * TwsDataValue holds no camera to try, so camera is non-null after that check. The loop itself
     * is posted in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and above the content draws under a transparent status bar; older versions use
        // a translucent status bar flag.
        if (Build.VERSION.SDK_INT >= 21) {
            //21表示5.0
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ConnectionState.getInstance(this).registerIOSessionListener(this);
        setContentView(R.layout.activity_add_device_ap_wireless_setting);

        setTitle(getString(R.string.title_ap_connect));

        if (TwsDataValue.getTryConnectcamera() == null) {
            back2Activity(MainActivity.class);
            return;
        }

        camera = TwsDataValue.getTryConnectcamera();
        cameraModel = CameraModel.getCameraModelByName(camera.getModelName());

        initView();
        task = new ProcessRunnable(this);
        // isStop starts true, so percent does not move until ProcessRunnable sees the phone on the
        // camera hotspot.
        stopRipple();
        button.start();

        // The receiver is unregistered in onDestroy.
        registerBroadReceiver();
    }

    /**
     * Reads the UID, home SSID and password passed by the previous screen. From the UID it derives
     * the hotspot name shown to the user.
     */
    @Override
    protected void initView() {
        super.initView();
        button = (RippleView) findViewById(R.id.centerImage);
        txt_percent = (TextView) findViewById(R.id.txt_percent);
        ll_btn_connect_ap = (LinearLayout) findViewById(R.id.ll_btn_connect_ap);
        ll_btn_connect_ap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        rl_connect_ap_container = (RelativeLayout) findViewById(R.id.rl_connect_ap_container);
        ll_wholepage = (RelativeLayout) findViewById(R.id.ll_wholepage);
        txt_ap_ssid = (TextView) findViewById(R.id.txt_ap_ssid);

        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        txt_title3 = (TextView) findViewById(R.id.txt_title3);
        txt_title4 = (TextView) findViewById(R.id.txt_title4);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            dev_uid = b.getString("camera_uid");
            ssid = b.getString("ssid");
            password = b.getString("password");

            // A missing UID becomes "", so later length checks do not throw. UIDs shorter than 17
            // leave name null and the titles unset.
            if (dev_uid == null) {
                dev_uid = "";
            } else if (dev_uid.length() >= 17) {
                name = "";
                // A 17-character UID uses characters 5 to 10 and a longer one uses its first six.
                // For example, "ABCDE123456FGHIJK" gives "IPCAM-123456", the same name isApSsid
                // accepts.
                if (dev_uid.length() == 17) {
                    name = "IPCAM-" + dev_uid.substring(5, 11);
                } else {
                    name = "IPCAM-" + dev_uid.substring(0, 6);
                }
                txt_ap_ssid.setText(name);

                txt_title2.setText(String.format(getString(R.string.tips_switch_connect_ap), name, MyConfig.getAppName()));

                // Builds "0xRRGGBB" from the primary colour, padding each channel to two hex
                // digits (red 5 gives "05"). It then puts that into the #colorPrimary# placeholder
                // of the HTML tip.
                int colorPrimary = getResources().getColor(R.color.colorPrimary);
                StringBuffer stringBuffer = new StringBuffer();
                String redColor = Integer.toHexString(Color.red(colorPrimary));
                redColor = redColor.length() == 1 ? "0" + redColor : redColor;
                String greenColor = Integer.toHexString(Color.green(colorPrimary));
                greenColor = greenColor.length() == 1 ? "0" + greenColor : greenColor;
                String blueColor = Integer.toHexString(Color.blue(colorPrimary));
                blueColor = blueColor.length() == 1 ? "0" + blueColor : blueColor;

                stringBuffer.append("0x").append(redColor).append(greenColor).append(blueColor);
                String string = getString(R.string.tips_copy_password);
                string = string.replace("#colorPrimary#", stringBuffer.toString());
                Spanned spanned = Html.fromHtml(string);
                txt_title3.setText(spanned);
            }
            cameraNameArray = getResources().getStringArray(R.array.camera_name_selection);
        } else {
            // Without extras there is no UID or network to set up, so the screen returns to the
            // note page.
            back();
        }

    }


    /**
     * Puts a fixed text on the clipboard and confirms with a toast.
     */
    public void onClickCopy(View v) {
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clip.setText("01234567");
        Toast.makeText(this, getString(R.string.title_add_camera_succ), Toast.LENGTH_LONG).show();
    }


    private void back() {
        //返回上一个页面
        back2Activity(AddDeviceWirelessNoteActivity.class);
    }

    /**
     * Builds the reset dialog once and shows the same instance on later taps.
     */
    public void clickReset(View v) {
        if (resetDialog == null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setIcon(R.drawable.box_caveat);
            String string = getString(R.string.tip_add_camera_ap_reset_detail);
            // The highlight starts at the first '%' of the unformatted template and spans
            // name.length(). It needs name to be non-null, which holds only for UIDs of 17 or more
            // characters.
            int start = string.indexOf('%');
            string = String.format(string, name);
            SpannableString spannableString = new SpannableString(string);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
            spannableString.setSpan(foregroundColorSpan, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setMessage(spannableString);
            // The camera session is stopped when this dialog is first built.
            camera.stop();
            resetDialog = builder.setPositiveButton(
                    getString(R.string.btn_how_reset),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = getIntent();
                                // Marks the intent with fromSetting before it is reused for the
                                // reset note screen.
                                if (!intent.hasExtra("fromSetting")) {
                                    intent.putExtra("fromSetting", true);
                                }
                                intent.setClass(AddDeviceApWirelessSettingActivity.this, AddDeviceWirelessResetNoteActivity.class);
                                startActivity(intent);
                            }
                            resetDialog.cancel();
                        }
                    }
            ).setNegativeButton(
                    getText(R.string.gotit).toString(),
                    null
            ).create();
            resetDialog.setCancelable(true);
            resetDialog.setCanceledOnTouchOutside(true);
            resetDialog.show();
        } else if (resetDialog != null) {
            resetDialog.show();
        }
    }

    /**
     * Throttled to one send per 3 s. A 17-character UID needs the security type first, so it sends
     * the wifi parameter command only after searchWifi has filled encType. Other UIDs send the
     * set-wifi request with no security type.
     */
    private void setWifi() {
        if (sendCMDTime == 0 || System.currentTimeMillis() - sendCMDTime > 3000) {
            sendCMDTime = System.currentTimeMillis();
            L.i("addApSetting", "setwifi(m):" + encType);
            if (dev_uid.length() == 17) {
                if (encType == -1) {
                    searchWifi();
                } else {
                    L.i("addApSetting", "send setwifi(m)----enctype:" + encType);
                    //set wifi param
                    camera.sendIOCtrl(0, 16644, HiChipDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, mode, (byte) encType, ssid.getBytes(), password.getBytes()));
                }
            } else {
                //set wifi request
                camera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), mode, (byte) 0));
            }

            // The flag and sendCmdPercent are also updated when only the list query went out.
            isSendCameraChangeWifiCMD = true;
            // Only the first send with a non-zero percent is recorded. A send at percent 0 leaves
            // the value 0, and a later send records it.
            if (sendCmdPercent == 0) {
                sendCmdPercent = percent;
            }
        }
    }


    /**
     * Sends at most one wifi list query at a time and none once the type is known. The 15 s
     * delayed ResendSearchWifi re-enters setWifi if no answer arrives.
     */
    private void searchWifi() {
        if (!isGetingEncType && !hasGetEncType) {
            L.i("addApSetting", "searchWifi(m)");
            isGetingEncType = true;
            mhandler.sendEmptyMessageDelayed(ResendSearchWifi, 15000);
            //query wifi list
            camera.sendIOCtrl(0, 16645, new byte[0]);
        }
    }

    /**
     * Restarts the session only while the phone is on the home network. It applies the
     * camera_password extra when given, then starts again inside the asyncStop callback so the
     * start follows the finished stop.
     */
    private void reConnectCamera() {
        if (reConnectTime != 0 && System.currentTimeMillis() - reConnectTime <= 2000) {
            return;
        }

        if (ssid.equals(currentSsid)) {
            reConnectTime = System.currentTimeMillis();
            String camera_password = getIntent().getStringExtra("camera_password");
            if (!TextUtils.isEmpty(camera_password)) {
                camera.setPassword(camera_password);
            }
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera camera, Object object) {
                    camera.start();
                }
            });
        }
    }

    /**
     * Throttled to one call per 2 s. It first stops the camera held in TwsDataValue. If camera is
     * null it builds one with user "admin" and the camera_password extra, or "admin" when that is
     * empty.
     */
    private void connectCamera() {
        if (connectTime != 0 && System.currentTimeMillis() - connectTime <= 2000) {
            return;
        }

        connectTime = System.currentTimeMillis();
        TwsDataValue.getTryConnectcamera().asyncStop(null);

        String camera_password = getIntent().getStringExtra("camera_password");

        if (camera == null) {
            if (TextUtils.isEmpty(camera_password)) {
                camera_password = "admin";
            }
            camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(getText(R.string.hint_input_camera_name).toString(), dev_uid, "admin", camera_password);
            camera.setCameraModel(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264.ordinal());
            camera.setModelName(TwsDataValue.getTryConnectcamera().getModelName());
        } else if (!TextUtils.isEmpty(camera_password)) {
            camera.setPassword(camera_password);
        }

        // The listener is registered before the restart, so the new session state reaches
        // receiveSessionInfo.
        camera.registerIOTCListener(this);
        camera.asyncStop(new IMyCamera.TaskExecute() {
            @Override
            public void onPosted(IMyCamera camera, Object object) {
                camera.start();
            }
        });
    }

    /**
     * The only button finishes the activity. stopRipple pauses the loop behind the dialog.
     */
    public void showRestAlert() {
        if (!isFinishing()) {
            showYesNoDialog(getString(R.string.tip_add_camera_ap_reset), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            stopRipple();
        }
    }

    /**
     * Resumes the loop only when a home-network alert exists, and hides it.
     */
    public void cancleAlert() {
        if (dialog != null) {
            startRipple();
            dialog.dismiss();
        }
    }

    /**
     * Returns null while the phone is on the hotspot or already on ssid. The alert is built once,
     * cannot be cancelled and does not close itself on the button, so it stays up while the user
     * is in Wi‑Fi settings. Only the first call returns the dialog; later calls re-show it and
     * return null.
     */
    public CustomAlertDialog showAlert() {
        if (isConnectedAp() || ssid.equals(currentSsid)) {
            return null;
        }
        if (!isFinishing() && dialog == null) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setIcon(R.drawable.box_caveat);
            String string = getString(R.string.tips_switch_connect_orgin_wifi);
            // As in clickReset, the red span assumes the first '%' marks where ssid is inserted.
            int start = string.indexOf('%');
            string = String.format(string, ssid);
            SpannableString spannableString = new SpannableString(string);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
            spannableString.setSpan(foregroundColorSpan, start, start + ssid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.setMessage(spannableString);
            builder.setAutoDismiss(false);
            dialog = builder.setPositiveButton(getString(R.string.title_go_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            }).create();
            dialog.setCancelable(false);
            dialog.show();
            stopRipple();
            return dialog;
        } else {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                stopRipple();
            }
        }
        return null;
    }

    /**
     * Camera callbacks may come from another thread. Forwarding them to mhandler keeps flag
     * changes on its thread.
     */
    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Message msg = mhandler.obtainMessage();
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = camera;
        mhandler.sendMessage(msg);
    }

    /**
     * Packs the payload and channel into a Bundle under "data" and "sessionChannel", which the
     * handler reads back.
     */
    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Message msg = mhandler.obtainMessage();
        msg.what = -1879048188;
        msg.arg1 = avIOCtrlMsgType;

        // 封装数据
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        bundle.putInt("sessionChannel", avChannel);
        msg.setData(bundle);
        msg.obj = camera;
        mhandler.sendMessage(msg);

        Message msg2 = new Message();
        msg2.what = avIOCtrlMsgType;
        msg2.arg1 = avChannel;
        msg2.setData(bundle);
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean succesed) {

    }

    /**
     * These only flip isStop. ProcessRunnable reads it on its next tick.
     */
    private void stopRipple() {
        isStop = true;
    }

    private void startRipple() {
        isStop = false;
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int iAvIndex, int nResult) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int i, long l, int i1, int i2, int i3, int i4) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int i, Bitmap bitmap) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int i, byte[] bytes, int i1, int i2) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int i, int i1, String s) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int i, byte[] bytes, int i1, byte[] bytes1, int i2) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Removes the pending tick so the loop stops while the screen is hidden. onResume posts it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (task != null) {
            mhandler.removeCallbacks(task);
        }

        ConnectionState.getInstance(this).unregisterIOSessionListener(this);
    }

    /**
     * A static class with a WeakReference, so queued posts do not keep a finished activity alive.
     * Once the activity is collected, run returns without reposting.
     */
    private static class ProcessRunnable implements Runnable {

        WeakReference<AddDeviceApWirelessSettingActivity> weakReference;

        private ProcessRunnable(AddDeviceApWirelessSettingActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            if (weakReference.get() == null) return;

            // The loop starts counting once the phone is on the camera hotspot, or is back on the
            // home network after a credential send. Alerts pause it again through stopRipple.
            if (weakReference.get().isConnectedAp()) {
                weakReference.get().startRipple();
            }

            if (weakReference.get().isSendCameraChangeWifiCMD && weakReference.get().currentSsid.equals(weakReference.get().ssid)) {
                weakReference.get().startRipple();
            }

            // While paused it polls once per tick without touching percent or config_result.
            if (weakReference.get().isStop) {
                weakReference.get().mhandler.postDelayed(this, weakReference.get().times * 10);
                return;
            }

            // The intermediate states run first and may set config_result to CONFIG_WIFI_SUCCESS.
            // The second switch then saves within the same tick.
            switch (weakReference.get().config_result) {
                case CONNECTED_WIFI:
                    weakReference.get().hasConnectedWifiHandle();
                    break;
                case CONNECTED_CAMERA:
                    weakReference.get().hasConnectedCameraHandle();
                    break;
            }

            switch (weakReference.get().config_result) {
                // Success and wrong password save and show the success view, and do not repost, so
                // the loop ends here.
                case CONFIG_WIFI_SUCCESS:
                    weakReference.get().save(false);
                    weakReference.get().localConfigSuccess();
                    break;
                case CONFIG_WIFI_WRONG_PWD:
                    weakReference.get().save(true);
                    weakReference.get().localConfigSuccess();
                    break;
                // Clears the progress state before opening the fail page. If the user comes back,
                // onResume restarts the loop from 0.
                case CONFIG_WIFI_Failed:
                    if (weakReference.get().camera != null) {
                        weakReference.get().camera.asyncStop(null);
                        weakReference.get().camera.unregisterIOTCListener(weakReference.get());
                    }
                    weakReference.get().percent = 0;
                    weakReference.get().config_result = -1;
                    weakReference.get().currentSsid = "";
                    weakReference.get().isSendCameraChangeWifiCMD = false;
                    Intent intent = weakReference.get().getIntent();
                    intent.setClass(weakReference.get(), AddDeviceWirelessSettingFailActivity.class);
                    weakReference.get().startActivity(intent);
                    break;
                // Stops the session and shows the alert that finishes the activity. No repost
                // follows.
                case CONFIG_WIFI_Rest:
                    if (weakReference.get().camera != null) {
                        weakReference.get().camera.asyncStop(null);
                        weakReference.get().camera.unregisterIOTCListener(weakReference.get());
                    }
                    weakReference.get().showRestAlert();
                    break;
                // Covers -1, CONNECTED_WIFI and CONNECTED_CAMERA. At 100 it sets
                // CONFIG_WIFI_Failed and reposts, so the failure is handled on the next tick.
                default:
                    if (weakReference.get().percent >= 100) {
                        weakReference.get().config_result = CONFIG_WIFI_Failed;
                    } else {
                        weakReference.get().percent++;
                        weakReference.get().txt_percent.setText("" + weakReference.get().percent);
                    }
                    weakReference.get().mhandler.postDelayed(this, weakReference.get().times * 10);
                    break;
            }
        }
    }

    /**
     * Replaces the percent text with the success icon and note.
     */
    public void localConfigSuccess() {
        TextView note2 = (TextView) findViewById(R.id.txt_note2);
        note2.setText(getString(R.string.tips_connect_succ));
        txt_percent.setVisibility(View.GONE);
        findViewById(R.id.img_add_success).setVisibility(View.VISIBLE);
    }

    /**
     * Saves the camera to the server. It is synchronized and guarded by isSaving so repeated ticks
     * or retries do not overlap.
     */
    private synchronized void save2server() {
        if (isSaving) return;
        isSaving = true;
        DatabaseManager manager = new DatabaseManager(AddDeviceApWirelessSettingActivity.this);
        if (manager.getAccount() != null) {
            // Automatic toasts are turned off because each result code is handled below.
            setRequestAutoToastEnable(false);
            camera.save(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel result) {
                    isSaving = false;
                    // With an account, codes 0 and 104 refresh the list and go to naming, and 105
                    // opens the fail page. Any other code posts RETRY with the code for the retry
                    // dialog.
                    if (result.getCode() == 0 || result.getCode() == 104) {
                        refreshList();

                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", camera.getUid());
                        intent.setClass(AddDeviceApWirelessSettingActivity.this, AddCameraSetNameActivity.class);
                        startActivity(intent);
                    } else if (result.getCode() == 105) {
                        Intent intent = getIntent();
                        intent.putExtra("error_type", result.getCode());
                        intent.setClass(AddDeviceApWirelessSettingActivity.this, AddDeviceWirelessSettingFailActivity.class);
                        startActivity(intent);
                        Message msg = new Message();
                    } else {
                        Message msg = new Message();
                        msg.what = RETRY;
                        msg.obj = dev_uid;
                        msg.arg1 = result.getCode();
                        mhandler.sendMessage(msg);
                    }
                }
            });
        } else {
            // Without an account only code 0 moves on to naming. On any other code nothing happens
            // and isSaving stays true.
            camera.save(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel result) {
                    if (result.getCode() == 0) {
                        isSaving = false;
                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", camera.getUid());
                        intent.setClass(AddDeviceApWirelessSettingActivity.this, AddCameraSetNameActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Closes the home-network alert first, which also resumes the loop. A wrong password with an
     * account leads to the reset note. Without an account, a wrong password is first sent to
     * SaveCameraActivity for a new one. If camera_pwd_error is already set, the user may try again
     * or go home.
     */
    private synchronized void save(boolean isPwdError) {
        cancleAlert();
        DatabaseManager manager = new DatabaseManager(AddDeviceApWirelessSettingActivity.this);
        if (manager.getAccount() != null) {
            if (isPwdError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alert(getString(R.string.tip_pwd_err), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = getIntent();
                                intent.setClass(AddDeviceApWirelessSettingActivity.this,
                                        AddDeviceWirelessResetNoteActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                });
            } else {
                save2server();
            }
        } else {
            if (!isPwdError) {
                save2server();
            } else if (!getIntent().getBooleanExtra("camera_pwd_error", false)) {
                // Resets progress before the password prompt.
                percent = 0;
                showYesNoDialog(getString(R.string.tips_add_camera_enter_camera_password), "", getString(R.string.ok), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", dev_uid);
                        intent.putExtra("camera_pwd_error", true);
                        intent.setClass(AddDeviceApWirelessSettingActivity.this, SaveCameraActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                percent = 0;
                showYesNoDialog(getString(R.string.tips_add_camera_check_camera_password), "", getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = getIntent();
                            intent.putExtra("camera_uid", dev_uid);
                            intent.putExtra("camera_pwd_error", true);
                            intent.setClass(AddDeviceApWirelessSettingActivity.this, SaveCameraActivity.class);
                            startActivity(intent);
                        } else {
                            back2Activity(MainActivity.class);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reacts only to a new non-empty SSID, so repeated reports of the same network do not reset
     * config_result. The local ssid hides the field of the same name.
     */
    private void checkWifiResult() {
        String ssid = ConnectionState.getInstance(this).getSsid();
        if (ssid != null && !ssid.isEmpty() && !ssid.equals(currentSsid)) {
            config_result = CONNECTED_WIFI;
            currentSsid = ssid;
        }
    }

    private boolean isConnectedAp() {
        return isApSsid(dev_uid, currentSsid);
    }

    /**
     * Returns false for null input or UIDs under 17 characters. Surrounding double quotes are
     * stripped from the SSID.
     */
    public static boolean isApSsid(String uid, String ssid) {
        if (ssid == null || uid == null || uid.length() < 17)
            return false;

        String localSsid = ssid;
        int len = localSsid.length();
        if (localSsid.startsWith("\"") && localSsid.endsWith("\"") && len > 2) {
            localSsid = localSsid.substring(1, len - 1);
        }

        String[] aps;
        // For example, UID "ABCDE123456FGHIJK" and SSID "\"IPCAM-123456\"" strip to
        // "IPCAM-123456", which matches the one derived name, so the result is true.
        if (uid.length() == 17) {
            aps = new String[]{"IPCAM-" + uid.substring(5, 11),};
        } else {
            aps = new String[]{"IPCAM-" + uid.substring(0, 6), "IPCAM-" + uid, "IPC-" + uid.substring(0, 6), "IPC_" + uid};
        }

        // Any 18-character "IPCAM-" SSID counts as a hotspot whatever the UID. For UIDs longer
        // than 17, any 16-character "IPC-" or "IPC_" SSID counts too. Otherwise the names are
        // compared ignoring case.
        if (localSsid.startsWith("IPCAM-") && localSsid.length() == 18) {
            return true;
        } else if (!(uid.length() == 17) && (localSsid.startsWith("IPC-") || localSsid.startsWith("IPC_")) && localSsid.length() == 16) {
            return true;
        } else {
            for (int i = 0; i < aps.length; i++) {
                if (aps[i] != null && localSsid.equalsIgnoreCase(aps[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each network type change re-reads the SSID.
     */
    @Override
    public void receiveNetworkType(int type) {
        checkWifiResult();
    }

    /**
     * Re-registers for network callbacks and rereads the SSID before posting the loop. It restores
     * the camera listener if startActivityForResult removed it when another screen opened.
     */
    @Override
    public void onResume() {
        super.onResume();
        ConnectionState.getInstance(this).registerIOSessionListener(this);
        checkWifiResult();
        mhandler.post(task);
        ConnectionState.getInstance(this).CheckConnectState();

        if (isUnRegisterIOTCListener) {
            isUnRegisterIOTCListener = false;
            if (camera != null) {
                camera.registerIOTCListener(this);
            }
        }
    }

    /**
     * There are three cases. On the hotspot it shows the progress view and starts one session
     * attempt. On the home network before any send it asks the user to join the hotspot; after a
     * send it reconnects there. On any other network it waits for the camera.
     */
    private void hasConnectedWifiHandle() {
        if (isConnectedAp()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            rl_connect_ap_container.setVisibility(View.GONE);
            ll_wholepage.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);

            if (!isConnectingCamera) {
                isConnectingCamera = true;
                connectCamera();
            }
        } else if (currentSsid.equals(ssid)) {
            if (!isSendCameraChangeWifiCMD) {
                rl_connect_ap_container.setVisibility(View.VISIBLE);
                ll_wholepage.setBackgroundColor(getResources().getColor(R.color.white));
                findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
            } else {
                cancleAlert();
                // A stuck attempt is retried once 10 s have passed since the last restart, even
                // while isConnectingCamera is set. reConnectTime changes only when reConnectCamera
                // actually restarts.
                if (!isConnectingCamera || System.currentTimeMillis() - reConnectTime > 10000) {
                    isConnectingCamera = true;
                    reConnectCamera();
                }
            }
        } else {
            // For example, a send at percent 20 lets the switch-back alert appear from 50 on.
            if (sendCmdPercent != 0 && percent - sendCmdPercent >= 30) {
                showAlert();
            }
            if (!isConnectingCamera || System.currentTimeMillis() - reConnectTime > 10000) {
                isConnectingCamera = true;
                reConnectCamera();
            }
        }
    }

    /**
     * Activity.startActivity goes through this overload, so every screen opened from here removes
     * the camera listener. onResume adds it back.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        L.i("startActivityForResult", "2");
        super.startActivityForResult(intent, requestCode, options);

        if (camera != null && camera.getUid() != null) {
            camera.unregisterIOTCListener(AddDeviceApWirelessSettingActivity.this);
            isUnRegisterIOTCListener = true;
        }
    }

    /**
     * A session on the hotspot sends the credentials, at most once per 3 s through setWifi. A
     * session reached on any other network counts as success.
     */
    private void hasConnectedCameraHandle() {
        if (isConnectedAp()) {
            setWifi();
        } else if (currentSsid.equals(ssid)) {
            config_result = CONFIG_WIFI_SUCCESS;
        } else {
            config_result = CONFIG_WIFI_SUCCESS;
        }
    }

    /**
     * Listens for connectivity changes; onDestroy removes the receiver.
     */
    void registerBroadReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        broadcast = new ConnectionChangeReceiver();
        registerReceiver(broadcast, intentFilter);
    }

    /**
     * Removes the receiver, the pending resend and the listener. It stops the camera session only
     * when camera.isExist() returns false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (broadcast != null) {
            unregisterReceiver(broadcast);
        }


        if (mhandler.hasMessages(ResendSearchWifi)) {
            mhandler.removeMessages(ResendSearchWifi);
        }

        if (camera == null || camera.getUid() == null) return;
        camera.unregisterIOTCListener(this);
        if (!camera.isExist()) {
            camera.asyncStop(null);
        }
    }
}
