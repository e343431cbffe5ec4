/*
 * Drives the connect-and-register phase of adding a camera after the QR scan. ProcessRunnable
 * counts from 1 to 60 once a second on `handler`, and reaching 60 without success opens the
 * failure screen. If no UID was passed in, the screen listens for the matching token itself;
 * otherwise it connects straight away. Camera session callbacks are forwarded to `mhandler1`,
 * which calls save() on the first connected status. The server's reply to save() comes back
 * through `handler`, which shows success, offers a retry, or opens the failure screen. Every
 * failure path removes the countdown and sets `isRemovedTask`, so onResume can post it again.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.AddCameraBaseActivity;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessSettingFailActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.RippleView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;
import com.calvirio.commonlib.wificonfig.BaseConfig;
import com.calvirio.commonlib.wificonfig.WiFiConfigureContext;

import java.lang.ref.WeakReference;

public class AddCameraScanQRSettingActivity extends AddCameraBaseActivity implements IIOTCListener {
    public static final int CONFIG_WIFI_SUCCESS = 0;
    static final int RETRY = 10;
    static final int READD_ERROR = 11;
    static final int CONNECT_CAMERA = 12;
    public final static int LocalConfigSuccess = -777;
    /**
     * Seconds elapsed in the countdown, from 0 to 60, shown in `txt_percent`.
     */
    private int percent = 0;
    TextView txt_percent;
    WiFiConfigureContext wifiConfiger;
    /**
     * Time of the last accepted connectCamera call; 0 means none yet.
     */
    private long connectTime;
    /**
     * Stays -1 until localConfigSuccess sets CONFIG_WIFI_SUCCESS; the countdown fails only while
     * it differs from that value.
     */
    public int config_result = -1;
    private boolean isStarting;
    private boolean isSaveStarted;
    private boolean isRemovedTask;
    /**
     * Handles the outcome codes sent by save() plus reconnect requests; it runs on the main looper
     * because it is created with the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LocalConfigSuccess) {
                localConfigSuccess();
            } else if (msg.what == RETRY) {
                // Holds the server code that caused the retry, captured so the cancel branch can
                // pass it on as "error_type".
                final int errorType = msg.arg1;
                TwsToast.showToast(AddCameraScanQRSettingActivity.this, "please retry");
                showYesNoDialog("", getString(R.string.title_add_camera_failed), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Retry calls save() again with the same UID while the countdown keeps
                            // running.
                            save(camera.getUid());
                        } else {
                            // Cancel mirrors failed(): it stops the countdown and marks it for a
                            // restart in onResume.
                            handler.removeCallbacks(task);
                            isRemovedTask = true;
                            Intent intent = getIntent();
                            intent.putExtra("error_type", errorType);
                            intent.setClass(AddCameraScanQRSettingActivity.this, AddDeviceWirelessSettingFailActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            } else if (msg.what == READD_ERROR) {
                toConnectedFailed();
            } else if (msg.what == CONNECT_CAMERA) {
                reConnectCamera();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Receives camera session and IO-control events re-posted from the IIOTCListener callbacks.
     */
    private Handler mhandler1 = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Events are dropped until connectCamera has created `camera`.
            if (camera == null)
                return;

            switch (msg.what) {
                case -1879048188: { // IO control data received
                    byte bytContent[] = msg.getData().getByteArray("data");
                }
                break;
                case -1879048191: // session status
                    // The first connected status starts save(); later ones are ignored. Otherwise
                    // status 5 ends with error 102, statuses 1 and 11 are left waiting, and any
                    // other status triggers a reconnect.
                    if (camera.isConnected()) {
                        if (!isSaveStarted) {
                            isSaveStarted = true;
                            save(camera.getUid());
                        }
                    } else {
                        if (msg.arg1 == 5) {
                            failed(102);
                        } else if (msg.arg1 != 1 && msg.arg1 != 11) {
                            handler.sendEmptyMessage(CONNECT_CAMERA);
                        }
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };
    /**
     * Only one instance exists, so removeCallbacks(task) cancels every pending tick.
     */
    private ProcessRunnable task = new ProcessRunnable(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_scanqrcode_setting);
        setTitle(getString(R.string.title_add_camera));
        setFullscreen();
        // The countdown starts before initView, so it runs even if connecting never begins.
        handler.post(task);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        txt_percent = (TextView) findViewById(R.id.txt_percent);
        String uid = getIntent().getStringExtra(Intent.EXTRA_UID);
        // An empty UID means the user tapped scan on the previous screen, so this screen waits for
        // the token match itself.
        if (TextUtils.isEmpty(uid)) {
            wifiConfiger = new WiFiConfigureContext(0, true, false);
            wifiConfiger.setTokenReceiveListner(new BaseConfig.OnTokenReceivedListener() {
                @Override
                public void OnReceived(final String UID, String token) {
                    L.i("scanqr", "uid:" + UID);
                    L.i("scanqr", "token:" + token);
                    // Requires the "t" extra set by the previous screen; tokens are compared after
                    // trimming.
                    if (getIntent().getStringExtra("t").trim().equals(token.trim())) {
                        wifiConfiger.clearReceiveListner();
                        wifiConfiger.stopConfig();
                        // Connects one second later; `isStarting` ensures that only the first
                        // matching callback connects.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isStarting) {
                                    isStarting = true;
                                    wifiConfiger.setReceiveListner(null);
                                    connectCamera(UID);
                                }
                            }
                        }, 1000);
                    }
                }
            });
            wifiConfiger.startConfig(this);
        } else {
            // Only a 23-character UID is connected; any other length leaves the countdown to end
            // with error 101.
            if (uid.length() == 23) {
                connectCamera(uid);
            }
        }
        RippleView centerImage = (RippleView) findViewById(R.id.centerImage);
        ViewGroup.LayoutParams layoutParams = centerImage.getLayoutParams();
        // Makes the ripple view a square as wide as the screen.
        layoutParams.width = TwsTools.getScreenWidth(this);
        layoutParams.height = layoutParams.width;
        centerImage.setLayoutParams(layoutParams);
        centerImage.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the failure screen: the countdown stopped there runs on.
        if (isRemovedTask) {
            isRemovedTask = false;
            handler.post(task);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        if (wifiConfiger != null) {
            wifiConfiger.clearReceiveListner();
            wifiConfiger.stopConfig();
        }
        // Cancels any pending tick so the countdown cannot act after the activity is destroyed.
        handler.removeCallbacks(task);
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera,
                                   int resultCode) {
        // Re-posts the status to `mhandler1` so it is handled on the main looper.
        Message msg = mhandler1.obtainMessage();
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = camera;
        mhandler1.sendMessage(msg);

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate,
                                 int frameRate, int onLineNumber, int frameCount,
                                 int incompleteFrameCount) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] data, int length, byte[] extData, int type) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int width, int height) {


    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Packs the payload and channel into a Bundle and re-posts them to `mhandler1`.
        Message msg = mhandler1.obtainMessage();
        msg.what = -1879048188;
        msg.arg1 = avIOCtrlMsgType;
        Bundle bd = new Bundle();
        bd.putByteArray("data", data);
        bd.putInt("sessionChannel", avChannel);
        msg.setData(bd);
        msg.obj = camera;
        mhandler1.sendMessage(msg);
        msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.arg1 = avChannel;
        msg.setData(bd);

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int timestamp, String path) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean startOrStop) {

    }

    /**
     * Error 101 comes from the countdown and 102 from session status 5. Setting `isRemovedTask`
     * lets onResume restart the countdown when the user returns.
     */
    private void failed(int failed_type) {
        handler.removeCallbacks(task);
        isRemovedTask = true;
        Intent intent = getIntent();
        intent.putExtra("error_type", failed_type);
        intent.setClass(this, AddDeviceWirelessSettingFailActivity.class);
        startActivity(intent);
    }

    /**
     * Same as failed() but adds no "error_type"; the reused intent keeps any value already stored
     * in it.
     */
    private void toConnectedFailed() {
        handler.removeCallbacks(task);
        isRemovedTask = true;
        Intent intent = getIntent();
        intent.setClass(this, AddDeviceWirelessSettingFailActivity.class);
        startActivity(intent);
    }

    private synchronized void connectCamera(String uid) {
        // Throttles calls to one per 10 s. For example, with a first call at t=1000 ms, a call at
        // 5000 ms is ignored (4000 ≤ 10000) and one at 12000 ms proceeds.
        if (connectTime == 0 || System.currentTimeMillis() - connectTime > 10000) {
            connectTime = System.currentTimeMillis();
            // Replaces the `camera` field with a new instance that uses admin/admin credentials.
            camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, getText(R.string.hint_input_camera_name).toString(), uid, "admin", "admin");
            camera.setCameraModel(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264.ordinal());
            camera.registerIOTCListener(this);
            // Stops any existing session and starts the camera only in the stop callback, so start
            // follows stop.
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera paramCamera, Object result) {
                    paramCamera.start();
                }
            });
        }
    }

    /**
     * Restarts the existing camera without the 10-second throttle; it is triggered by session
     * statuses other than 1, 5 and 11.
     */
    private void reConnectCamera() {
        if (camera != null) {
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera paramCamera, Object result) {
                    paramCamera.start();
                }
            });
        }
    }

    private void save(final String uid) {
        try {
            // This local `camera` shadows the field; registration and the later connect() use this
            // separate instance.
            final IMyCamera camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, getString(R.string.hint_input_camera_name), uid, "admin", "admin");
            camera.save(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel response) {
                    // Codes 0 and 104 count as success; 105 leads to the re-add failure screen;
                    // any other code triggers the retry dialog with that code in arg1.
                    if (response.getCode() == 0
                            || response.getCode() == 104) {
                        // Success is first sent to `handler` so the UI switches to the success
                        // view, then the naming screen starts.
                        handler.sendEmptyMessage(LocalConfigSuccess);
                        camera.connect();
                        refreshList();
                        Intent intent = getIntent();
                        intent.putExtra("camera_uid", camera.getUid());
                        intent.setClass(AddCameraScanQRSettingActivity.this, AddCameraSetNameActivity.class);
                        startActivity(intent);
                    } else if (response.getCode() == 105) {
                        Message msg = new Message();
                        msg.what = READD_ERROR;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = RETRY;
                        msg.obj = uid;
                        msg.arg1 = response.getCode();
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so pending posts do not keep a destroyed activity alive.
     */
    private static class ProcessRunnable implements Runnable {
        WeakReference<AddCameraScanQRSettingActivity> weakReference;

        private ProcessRunnable(AddCameraScanQRSettingActivity activity) {
            weakReference = new WeakReference<AddCameraScanQRSettingActivity>(activity);
        }

        @Override
        public void run() {
            if (weakReference.get() != null) {
                // Each run adds 1 and reschedules itself after 1 s, so reaching 60 takes about 60
                // runs. At 60 it stops rescheduling and calls failed(101) unless config succeeded.
                // It resets `percent` to 0 first, so a restart counts from 1 again.
                if (weakReference.get().percent < 60) {
                    weakReference.get().percent++;
                    weakReference.get().txt_percent.setText("" + weakReference.get().percent);
                    weakReference.get().handler.postDelayed(this, 1000);
                } else {
                    if (weakReference.get().config_result != CONFIG_WIFI_SUCCESS) {//配置失败
                        weakReference.get().percent = 0;
                        weakReference.get().failed(101);
                    }
                }
            }
        }

    }

    /**
     * Marks success so the countdown ends without failing at 60, and swaps the percentage for the
     * success image.
     */
    private void localConfigSuccess() {
        config_result = CONFIG_WIFI_SUCCESS;
        ((TextView) findViewById(R.id.txt_note2)).setText(getString(R.string.title_add_camera_succ));
        txt_percent.setVisibility(View.GONE);
        findViewById(R.id.img_add_success).setVisibility(View.VISIBLE);
    }

}
