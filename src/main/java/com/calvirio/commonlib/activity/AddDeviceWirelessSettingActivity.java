package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hichip.content.HiChipDefines;
import com.hichip.tools.Packet;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.RippleView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.lang.ref.WeakReference;

/**
 * Wireless (smartlink / audio) setup of the camera being added (TwsDataValue.getTryConnectcamera()).
 * The phone does not play the Wi-Fi to the camera as sound here: once the camera is online the
 * home Wi-Fi (ssid, password extras) is sent to it the way the hotspot setup sends it (TUTK 834
 * SMsgAVIoctrlSetWifiReq → 835; HiChip 16645 list → 833 for the network's encryption type, then
 * 16644 HI_P2P_S_WIFI_PARAM), and when the camera takes it the camera is saved and named. A 100-step
 * progress counter runs meanwhile and opens the failure screen if it ends without success.
 */
public class AddDeviceWirelessSettingActivity extends AddCameraBaseActivity implements IIOTCListener {
    TextView txt_percent;
    private int percent = 0;
    /**
     * Only CONFIG_WIFI_SUCCESS (0) stops the finished counter from opening the failure screen.
     */
    public int config_result = -1;
    static final int READD_ERROR = 11;
    static final int RETRY = 10;
    public static final int CONFIG_WIFI_SUCCESS = 0;

    private String ssid;
    private String password;
    /** The camera has taken the Wi-Fi settings; from then on only the save is left. */
    private boolean hasSetWifi = false;
    private long sendCMDTime;
    private int encType = -1;
    private boolean isGetingEncType = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same progress page as the wired and QR setups.
        setContentView(R.layout.activity_add_camera_scanqrcode_setting);
        setTitle(getString(R.string.title_add_camera));

        // Without a camera to configure the page returns to the main screen.
        if (TwsDataValue.getTryConnectcamera() == null) {
            back2Activity(MainActivity.class);
            return;
        }
        camera = TwsDataValue.getTryConnectcamera();
        ssid = getIntent().getStringExtra("ssid");
        password = getIntent().getStringExtra("password");
        if (ssid == null) ssid = "";
        if (password == null) password = "";

        // Progress starts at once; isRemovedTask is false so that onResume does not post it a
        // second time.
        handler.post(task);
        isRemovedTask = false;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        txt_percent = (TextView) findViewById(R.id.txt_percent);
        RippleView viewRipple = (RippleView) findViewById(R.id.centerImage);
        ViewGroup.LayoutParams layoutParams = viewRipple.getLayoutParams();
        layoutParams.width = TwsTools.getScreenWidth(this);
        layoutParams.height = layoutParams.width;
        viewRipple.setLayoutParams(layoutParams);
        viewRipple.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera == null)
            return;
        if (isRemovedTask && task != null && handler != null) {
            handler.post(task);
            isRemovedTask = false;
        }
        // Runs on every resume. connectCamera ignores calls made within 2 s of the previous one.
        connectCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            if (!camera.isExist()) {
                camera.asyncStop(null);
            }
        }
        handler.removeCallbacks(task);
        isRemovedTask = true;
        mhandler1.removeCallbacksAndMessages(null);
    }

    public void doClick(View view) {
        if (view.getId() == R.id.img_header_left_icon) {
            finish();
        }
    }

    private long connectTime;

    private void connectCamera() {
        if (connectTime == 0 || System.currentTimeMillis() - connectTime > 2000) {
            connectTime = System.currentTimeMillis();
            camera.registerIOTCListener(this);
            // Stop, then start, so every call begins a fresh session.
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera myCamera, Object result) {
                    myCamera.start();
                }
            });
        }
    }

    private void reConnectCamera() {
        if (camera != null) {
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera myCamera, Object result) {
                    myCamera.start();
                }
            });
        }
    }

    /**
     * Sends the Wi-Fi settings at most once per 3000 ms, since the progress task calls this on
     * every tick while the camera is online and has not answered yet.
     */
    private void setWifi() {
        if (hasSetWifi)
            return;
        if (sendCMDTime == 0 || System.currentTimeMillis() - sendCMDTime > 3000) {
            sendCMDTime = System.currentTimeMillis();
            L.i("addWirelessSetting", "setwifi:" + ssid + " enctype:" + encType);
            if (camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P) {
                // HiChip needs the network's encryption type, read from the camera's wifi list first.
                if (encType == -1) {
                    if (!isGetingEncType) {
                        isGetingEncType = true;
                        //query wifi list
                        camera.sendIOCtrl(0, HiChipDefines.CMD_GET_WIFI_LIST, new byte[0]);
                    } else {
                        // No list reply within one interval: allow the query again on the next one.
                        isGetingEncType = false;
                    }
                } else {
                    //set wifi param
                    camera.sendIOCtrl(0, HiChipDefines.CMD_SET_WIFI_PARAM, HiChipDefines.HI_P2P_S_WIFI_PARAM.parseContent(0, 0, (byte) 0, (byte) encType, ssid.getBytes(), password.getBytes()));
                }
            } else {
                //set wifi request
                camera.sendIOCtrl(0, 834, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) 0, (byte) 0));
            }
        }
    }

    boolean isSaving = false;

    private void save() {
        // Replies can repeat; this flag keeps a single save in flight.
        if (isSaving)
            return;
        isSaving = true;
        try {
            camera.save(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                    isSaving = false;
                    // 0 and 104 continue to naming, 105 leads to the failure screen with that
                    // code, and any other code offers a retry.
                    if (tenvisApiResultModel.getCode() == 0 || tenvisApiResultModel.getCode() == 104) {
                        config_result = CONFIG_WIFI_SUCCESS;
                        localConfigSuccess();
                        refreshList();
                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", camera.getUid());
                        intent.setClass(AddDeviceWirelessSettingActivity.this, AddCameraSetNameActivity.class);
                        startActivity(intent);
                    } else if (tenvisApiResultModel.getCode() == 105) {
                        handler.sendEmptyMessage(READD_ERROR);
                    } else {
                        Message msg = new Message();
                        msg.what = RETRY;
                        msg.arg1 = tenvisApiResultModel.getCode();
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            isSaving = false;
            e.printStackTrace();
        }
    }

    private void toConnectedFailed(int result) {
        Intent intent = getIntent();
        intent.putExtra("error_type", result);
        intent.setClass(this, AddDeviceWirelessSettingFailActivity.class);
        startActivity(intent);
    }

    private void localConfigSuccess() {
        ((TextView) findViewById(R.id.txt_note2)).setText(getString(R.string.tips_connect_succ));
        txt_percent.setVisibility(View.GONE);
        findViewById(R.id.img_add_success).setVisibility(View.VISIBLE);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RETRY) {
                // The message is recycled after this call, so the code is kept for the dialog.
                final int errorType = msg.arg1;
                showYesNoDialog(getString(R.string.title_add_camera_failed), "", getString(R.string.retry), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            save();
                        } else {
                            toConnectedFailed(errorType);
                        }
                    }
                });
            } else if (msg.what == READD_ERROR) {
                // The failure screen is shown with code 105, and this screen closes.
                toConnectedFailed(105);
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * IOTC callbacks come here on the main thread. Messages that arrive before a camera exists
     * are dropped.
     */
    private Handler mhandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (camera == null)
                return;
            switch (msg.what) {
                // session info callback
                case -1879048191:
                    // Online: send the Wi-Fi. Result 5 is a password failure (102), 1 and 11 wait,
                    // any other code restarts the session (not a 2 that the camera has already
                    // left again: the callback of that change follows).
                    if (camera.isConnected()) {
                        setWifi();
                    } else {
                        int resultCode = msg.arg1;
                        if (resultCode == 5) {
                            toConnectedFailed(102);
                        } else if (resultCode != 1 && resultCode != 11 && resultCode != 2) {
                            reConnectCamera();
                        }
                    }
                    break;
                // IO control callback
                case -1879048188: {
                    byte[] data = msg.getData().getByteArray("data");
                    int result = msg.getData().getInt("sessionChannel");
                    switch (msg.arg1) {
                        case 833: {//wifi list response
                            isGetingEncType = false;
                            // A little-endian entry count, then fixed-size entries from byte 4:
                            // SSID in the first 32 bytes, encryption type at byte 33.
                            int wifiCount = data != null && data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
                            int itemSize = HiChipDefines.SWifiAp.getTotalSize();
                            for (int i = 0; i < wifiCount; i++) {
                                int offset = 4 + i * itemSize;
                                if (offset + 34 > data.length) {
                                    break;
                                }
                                byte[] bssid = new byte[32];
                                System.arraycopy(data, offset, bssid, 0, 32);
                                if (ssid.equals(TwsTools.getString(bssid))) {
                                    encType = data[offset + 33];
                                    break;
                                }
                            }
                            // No match keeps encType at -1, so the next tick asks again.
                            if (encType != -1) {
                                sendCMDTime = 0;
                                setWifi();
                            }
                            break;
                        }
                        case 835: // set wifi response
                        case HiChipDefines.CMD_SET_WIFI_PARAM: { // set wifi param response (HiChip: result in sessionChannel)
                            if (hasSetWifi)
                                break;
                            boolean ok = msg.arg1 == HiChipDefines.CMD_SET_WIFI_PARAM ? result == 0 : data != null && data.length > 0 && data[0] == 0;
                            if (ok) {
                                hasSetWifi = true;
                                save();
                            } else {
                                // The camera refused the Wi-Fi: the failure screen shows the
                                // hints by connection type (no error code).
                                toConnectedFailed(0);
                            }
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private static class ProcessRunnable implements Runnable {
        WeakReference<AddDeviceWirelessSettingActivity> weakReference;

        private ProcessRunnable(AddDeviceWirelessSettingActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            AddDeviceWirelessSettingActivity activity = weakReference.get();
            if (activity == null)
                return;
            // One step per second, so 100 steps take about 100 s.
            if (activity.percent < 100) {
                activity.percent++;
                activity.txt_percent.setText(activity.percent + "");
                // Online but the Wi-Fi not yet taken: send it again (at most every 3 s).
                if (activity.camera != null && activity.camera.isConnected()) {
                    activity.setWifi();
                }
                activity.handler.postDelayed(this, 1000);
            } else if (activity.config_result != CONFIG_WIFI_SUCCESS) {
                // The count is reset and the task marked removed, so a later onResume restarts
                // the count from 1.
                activity.handler.removeCallbacks(activity.task);
                activity.isRemovedTask = true;
                activity.percent = 0;
                activity.toConnectedFailed(0);
            }
        }
    }

    private ProcessRunnable task = new ProcessRunnable(this);
    boolean isRemovedTask = false;

    /**
     * Activity.startActivity routes through this method, so every navigation away detaches the
     * listener, stops a camera that was not saved, and halts progress. onResume reposts the
     * counter and reconnects on return.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            if (!camera.isExist()) {
                camera.asyncStop(null);
            }
        }
        handler.removeCallbacks(task);
        isRemovedTask = true;
    }

    @Override
    public void receiveSessionInfo(IMyCamera mCamera, int resultCode) {
        Message msg = mhandler1.obtainMessage();
        // session info callback
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = mCamera;
        mhandler1.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(IMyCamera mCamera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        Message msg = mhandler1.obtainMessage();
        // IO control callback
        msg.what = -1879048188;
        msg.arg1 = avIOCtrlMsgType;
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        bundle.putInt("sessionChannel", sessionChannel);
        msg.setData(bundle);
        msg.obj = mCamera;
        mhandler1.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(IMyCamera mCamera, int channelId, int resultCode) {
    }

    @Override
    public void receiveFrameData(IMyCamera mCamera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera mCamera, int avChannel, long bitRate, int frameRate, int onlineNumber, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveRecordingData(IMyCamera mCamera, int avChannel, int size, String videoPath) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera mCamera, int avChannel, byte[] imgData, int frameLength, byte[] headerInfo, int type) {
    }

    @Override
    public void initSendAudio(IMyCamera mCamera, boolean b) {
    }

    @Override
    public void receiveRGBData(IMyCamera mCamera, int avChannel, byte[] RGBData, int width, int height) {
    }
}
