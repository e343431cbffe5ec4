/*
 * Shows the settings menu for one camera, looked up by the UID passed in the launching intent, and
 * opens the individual setting screens from its rows. On create it hides or shows rows by lamp
 * support, camera type, account login and sharing, greys them out while the camera is offline, and
 * asks the camera for its record mode and Wi-Fi. Camera callbacks arrive through the IIOTCListener
 * methods, are repackaged as Messages and handled by the Handler, which refills the record and
 * Wi-Fi labels and re-enables the rows when the session connects. The isDelete flag, set after a
 * successful removal, sends both back paths to MainActivity instead of the previous screen.
 */
package com.calvirio.commonlib.activity.dg;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.PirLampSettingActivity;
import com.calvirio.commonlib.activity.account.SharedDevicesActivity;
import com.calvirio.commonlib.activity.aoni.OtherSetting_AoniActivity;
import com.calvirio.commonlib.activity.setting.DeviceInfoActivity;
import com.calvirio.commonlib.activity.setting.EditDeviceActivity;
import com.calvirio.commonlib.activity.setting.LampSettingActivity;
import com.calvirio.commonlib.activity.setting.ModifyCameraPasswordActivity;
import com.calvirio.commonlib.activity.setting.OtherSettingActivity;
import com.calvirio.commonlib.activity.setting.WiFiListActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

public class DeviceSetting_DgActivity extends BaseActivity implements IIOTCListener {
    private TextView txt_camera_name;
    private TextView txt_camera_wifi;
    private TextView txt_camera_record;
    /**
     * Labels from R.array.record_type, indexed by the record format the camera reports or the
     * record screen returns.
     */
    private String[] recordTypes;
    private String dev_uid;
    private TimingViewModel timingViewModel;
    /**
     * Becomes true only after the server confirms removal; from then on, back navigation goes to
     * MainActivity rather than returning to a list that still shows the removed camera.
     */
    private boolean isDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);
        // The UID is matched case-insensitively against the shared camera list; the first match
        // becomes the inherited camera field.
        dev_uid = getIntent().getExtras().getString("camera_uid");

        for (IMyCamera lcamera : TwsDataValue.cameraList()) {
            if (lcamera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = lcamera;
                break;
            }
        }
        // With no matching camera nothing else can work, so the activity closes before any view is
        // built; onDestroy still runs, which is why it checks camera for null.
        if (camera == null) {
            finish();
            return;
        }
        // On Lollipop and later the layout draws under a transparent status bar; older versions
        // fall back to a translucent status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setTitle(R.string.title_camera_setting);
        initView();
        // Rows start enabled from the layout, so an offline camera has them disabled here until
        // the handler sees a connected session.
        if (camera != null && !camera.isConnected()) {
            isConnectViewInit(false);
        }
        // The requests are sent even when offline; the handler calls getSetting again once the
        // session reports connected.
        getSetting();
        camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        ((TextView) findViewById(R.id.txt_uid)).setText(camera.getUid());
        txt_camera_name = (TextView) findViewById(R.id.txt_camera_name);
        txt_camera_record = (TextView) findViewById(R.id.txt_camera_record);
        txt_camera_wifi = (TextView) findViewById(R.id.txt_camera_wifi);
        recordTypes = getResources().getStringArray(R.array.record_type);
        // The lamp row, its divider and the PIR lamp row appear or disappear together.
        if (camera.hasLamp()) {
            findViewById(R.id.ll_setLamp).setVisibility(View.VISIBLE);
            findViewById(R.id.view_lamp_splitline).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_pirLamp).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_setLamp).setVisibility(View.GONE);
            findViewById(R.id.view_lamp_splitline).setVisibility(View.GONE);
            findViewById(R.id.ll_pirLamp).setVisibility(View.GONE);
        }
        // The System row opens SystemSetting_DgActivity, which is written for DG cameras only.
        findViewById(R.id.ll_setCameraSystem).setVisibility(camera instanceof DgCamera ? View.VISIBLE : View.GONE);
        timingViewModel = new TimingViewModel();
        DatabaseManager db = new DatabaseManager(this);
        // Without a stored account the share row is hidden and the camera password row is offered;
        // with an account, sharing and the delete button are shown and the password row is hidden.
        if (db.getAccount() == null) {
            findViewById(R.id.ll_share).setVisibility(View.GONE);
            findViewById(R.id.ll_setCameraPwd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_share).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setCameraPwd).setVisibility(View.GONE);
        }
        HeaderView header = (HeaderView) findViewById(R.id.header);
        if (header != null) {
            header.showLeftIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a deletion the header back icon behaves like the back key in
                    // onKeyDown; otherwise it gives a 30 ms vibration and simply closes.
                    if (isDelete) {
                        back2Activity(MainActivity.class);
                    } else {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        finish();
                    }
                }
            });
        }
        // A camera shared from another account gets only the device info row; its camera settings,
        // share and other sections are hidden.
        if (camera.isShareFrom()) {
            findViewById(R.id.ll_camea_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_share).setVisibility(View.GONE);
            findViewById(R.id.ll_camera_other).setVisibility(View.GONE);
            findViewById(R.id.ll_setDeviceInfo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_camea_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_camera_other).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setDeviceInfo).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.txt_uid)).setText(camera.getUid());
    }

    /**
     * Switches the rows that need a live session between usable and disabled: clickability follows
     * isConnect, and texts and arrows turn light gray when false. The name, lamp, share and delete
     * rows are not touched.
     */
    void isConnectViewInit(Boolean isConnect) {
        findViewById(R.id.ll_setCameraPwd).setClickable(isConnect);
        findViewById(R.id.ll_setDeviceInfo).setClickable(isConnect);
        findViewById(R.id.ll_setCameraNetwork).setClickable(isConnect);
        findViewById(R.id.ll_setCameraEvent).setClickable(isConnect);
        findViewById(R.id.ll_setCameraRecord).setClickable(isConnect);
        findViewById(R.id.ll_setCameraOther).setClickable(isConnect);
        findViewById(R.id.ll_setCameraSystem).setClickable(isConnect);


        final int textColor = isConnect ? getResources().getColor(R.color.gray_21) : Color.LTGRAY;
        final int arrowColor = isConnect ? getResources().getColor(R.color.gray) : Color.LTGRAY;
        ((TextView) findViewById(R.id.txt_setCameraPwd)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setDeviceInfo)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setCameraNetwork)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setCameraEvent)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setCameraRecord)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setCameraOther)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_setCameraSystem)).setTextColor(textColor);

        ((TextView) findViewById(R.id.txt_camera_wifi_loading)).setTextColor(textColor);
        ((TextView) findViewById(R.id.txt_camera_record_loading)).setTextColor(textColor);

        ((ImageView) findViewById(R.id.arrow_camera_wifi)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setDeviceInfo)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setCameraPwd)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setCameraEvent)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setCameraRecord)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setCameraOther)).setColorFilter(arrowColor);
        ((ImageView) findViewById(R.id.arrow_setCameraSystem)).setColorFilter(arrowColor);
    }

    /**
     * Asks for confirmation, then removes the camera through camera.remove, which reports the
     * server result to the handler below.
     */
    public void deleteCamera(final IMyCamera camera) {
        showYesNoDialog(getText(R.string.dialog_msg_remove_camera_confirm).toString(), "", getString(R.string.remove), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    camera.remove(DeviceSetting_DgActivity.this, new TenvisApiHttpUtil.ResponseHandler() {
                        @Override
                        public void onResponse(TenvisApiResultModel result) {
                            // A result code of 0 counts as success; only cameras with source 0
                            // also show a toast and leave, other sources just set isDelete and the
                            // user leaves through back.
                            if (result.getCode() == 0) {
                                isDelete = true;
                                if (camera.getCameraSource() == 0) {
                                    TwsToast.showToast(DeviceSetting_DgActivity.this, getString(R.string.success));
                                    back2Activity(MainActivity.class);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Only the back key after a deletion is intercepted; every other key, and back before
        // deletion, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && isDelete) {
            back2Activity(MainActivity.class);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void getSetting() {
        if (camera == null) {
            return;
        }
        // Both labels show a loading state until the matching response arrives in the handler.
        showLoadingView(R.id.txt_camera_record);
        showLoadingView(R.id.txt_camera_wifi);
        // The record request carries an eight-byte body; the Wi-Fi request body is built by
        // SMsgAVIoctrlGetWifiReq.
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, new byte[8]);
        camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the nickname on every resume shows a name changed in EditDeviceActivity when the
        // user returns.
        txt_camera_name.setText(camera.getNickName());
    }

    @Override
    public void receiveFrameData(IMyCamera individualCamera, int sessionChannel, Bitmap imgBmp) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera individualCamera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera individualCamera, int resultCode) {
        // This message carries no Bundle data, so in the handler getData returns an empty bundle
        // and data is null; the session case does not read it.
        Message msg = handler.obtainMessage();
        // session state change, handled in the handler below
        msg.what = -1879048191;
        // arg1 holds the result code and obj the camera, though the handler checks the state of
        // the activity's own camera instead.
        msg.arg1 = resultCode;
        msg.obj = individualCamera;
        handler.sendMessage(msg);
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean status) {
    }

    @Override
    public void receiveChannelInfo(IMyCamera individualCamera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(IMyCamera individualCamera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Callbacks may come from a non-UI thread, so the payload is copied into a Message and
        // handled on the handler's thread; what holds the IO control type, which selects the
        // switch case.
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", sessionChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.arg1 = sessionChannel;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int channel, int result, String recFile) {
    }

    @Override
    public void receiveRGBData(IMyCamera individualCamera, int sessionChannel, byte[] bmpBytes, int width, int height) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera individualCamera, int sessionChannel, byte[] frameBuf, int length, byte[] ary, int type) {
    }

    /**
     * Every opened screen receives the extras of this activity's own intent, so it gets the same
     * camera_uid; the clicked view's id chooses the target.
     */
    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        if (v.getId() == R.id.ll_setCameraName) {
            intent.setClass(this, EditDeviceActivity.class);
        } else if (v.getId() == R.id.ll_setCameraPwd) {
            intent.setClass(this, ModifyCameraPasswordActivity.class);
        } else if (v.getId() == R.id.ll_setCameraNetwork) {
            intent.setClass(this, WiFiListActivity.class);
        } else if (v.getId() == R.id.ll_setCameraEvent) {
            intent.setClass(this, EventSetting_DgActivity.class);
        } else if (v.getId() == R.id.ll_setCameraOther) {
            // Cameras from the AN supplier get their own other-settings screen; all other
            // suppliers share OtherSettingActivity.
            if (camera.getSupplier() == IMyCamera.Supllier.AN) {
                intent.setClass(this, OtherSetting_AoniActivity.class);
            } else {
                intent.setClass(this, OtherSettingActivity.class);
            }
        } else if (v.getId() == R.id.ll_setCameraSystem) {
            intent.setClass(this, SystemSetting_DgActivity.class);
        } else if (v.getId() == R.id.ll_setCameraRecord) {
            intent.setClass(this, TimingRecord_DgActivity.class);
            // The record screen is started for a result so onActivityResult can refresh the record
            // label with the chosen format.
            startActivityForResult(intent, getRequestCode(R.id.ll_setCameraRecord));
            return;
        } else if (v.getId() == R.id.ll_setLamp) {
            intent.setClass(this, LampSettingActivity.class);
        } else if (v.getId() == R.id.ll_pirLamp) {
            intent.setClass(this, PirLampSettingActivity.class);
        } else if (v.getId() == R.id.btn_del) {
            deleteCamera(camera);
            return;
        } else if (v.getId() == R.id.img_header_left_icon) {
            finish();
            return;
        } else if (v.getId() == R.id.ll_share) {
            intent.setClass(this, SharedDevicesActivity.class);
        } else if (v.getId() == R.id.ll_setDeviceInfo) {
            intent.setClass(this, DeviceInfoActivity.class);
            // Device info is also started for a result, but onActivityResult only handles the
            // record request code.
            startActivityForResult(intent, getRequestCode(R.id.ll_setDeviceInfo));
            return;
        }

        if (intent.getClass() != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops further callbacks from posting messages for a destroyed activity.
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    /**
     * Created with no Looper argument, the handler binds to the thread constructing the activity,
     * the main thread, so its cases can update views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");

            switch (msg.what) {
                // session state change posted by receiveSessionInfo
                case -1879048191:
                    // On a connected session the settings are fetched again and the rows enabled;
                    // a not-connected, wrong-password or disconnected state disables them, and any
                    // other state leaves the rows unchanged.
                    if (camera.isConnected()) {
                        getSetting();
                        isConnectViewInit(true);
                    } else if (camera.isNotConnect() || camera.isPasswordWrong() || camera.isDisconnect()) {
                        isConnectViewInit(false);
                    }
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP:
                    L.i("device_setting", "rec IOTYPE_USER_IPCAM_GETRECORD_RESP");
                    hideLoadingView(R.id.txt_camera_record);
                    // The record format is a little-endian int at byte offset 4; it is shown only
                    // when it falls inside recordTypes, so a format of 3 with four labels shows
                    // recordTypes[3], while a format of 4 leaves the label unchanged.
                    int format = Packet.byteArrayToInt_Little(data, 4);
                    if (null != recordTypes && recordTypes.length > format) {
                        txt_camera_record.setText(recordTypes[format]);
                    }
                    break;
                // timer record configuration
                case 8280:
                    dismissLoadingProgress();
                    // Only the first entry of the Week array is handed to the timing model, and
                    // its result sets the label.
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg timer = new AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg(data);
                    timingViewModel.setTime(timer.Week[0]);
                    // A disabled schedule shows the off string, a full-time schedule the all-day
                    // title, and anything else the model's time description.
                    String timingRecorderDesc = !timingViewModel.isEnable() ? getString(R.string.off) : timingViewModel.isFullTime() ? getString(R.string.tips_recordtime_allday_title) : timingViewModel.getTimeDesc();

                    txt_camera_record.setText(timingRecorderDesc);
                    hideLoadingView(R.id.txt_camera_record);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETWIFI_RESP:
                    hideLoadingView(R.id.txt_camera_wifi);
                    // The SSID is the first 32 bytes of the response and the status byte sits at
                    // offset 67.
                    byte[] ssid = new byte[32];
                    System.arraycopy(data, 0, ssid, 0, 32);
                    byte status = data[67];
                    // Status 1, 3 or 4 always shows the SSID; for other statuses a camera that
                    // supports a cable gets an empty label and any other camera still shows the
                    // SSID, so status 0 on a cable-capable camera shows nothing.
                    final String fssid = status == 1 || status == 3 || status == 4 ? TwsTools.getString(ssid) : camera.supportCable() ? "" : TwsTools.getString(ssid);

                    // The handler already runs on the main thread, so this just posts the text
                    // update there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_camera_wifi.setText(fssid);
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the record screen updates the label, using the int extra
        // data as an index into recordTypes with the same bounds check as the record response; a
        // missing extra reads as 0.
        if (requestCode == getRequestCode(R.id.ll_setCameraRecord) && resultCode == RESULT_OK) {
            int record_format = data.getIntExtra("data", 0);
            if (null != recordTypes && recordTypes.length > record_format) {
                txt_camera_record.setText(recordTypes[record_format]);
            }
        }
    }
}
