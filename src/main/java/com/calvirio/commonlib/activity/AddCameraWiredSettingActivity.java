/*
 * Runs the wired add-camera step: it connects to the camera given by the camera_uid extra,
 * registers it on the server, and shows a counter that climbs once a second while waiting.
 * onResume calls connectCamera(), which creates the camera object and restarts its connection.
 * Session callbacks go to mhandler1, which calls save() once the camera reports connected, or else
 * reconnects or raises the password path. save() moves on to AddCameraSetNameActivity on success,
 * while handler shows the retry, re-add and password outcomes. At 100, unless config_result equals
 * CONFIG_WIFI_SUCCESS, the counter opens AddDeviceWirelessSettingFailActivity.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.tutk.IOTC.NSCamera;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.RippleView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import java.lang.ref.WeakReference;

public class AddCameraWiredSettingActivity extends AddCameraBaseActivity implements IIOTCListener {
    TextView txt_percent;
    private int percent = 0;
    /**
     * Checked against CONFIG_WIFI_SUCCESS when the counter reaches 100; any other value, including
     * the initial -1, sends the user to the failure screen.
     */
    public int config_result = -1;
    /**
     * What-codes handled by handler; mhandler1 uses its own two negative what-codes, set in
     * receiveSessionInfo and receiveIOCtrlData.
     */
    static final int READD_ERROR = 11;
    static final int RETRY = 10;
    static final int CONNECT_CAMERA = 12;
    static final int PASSWORD_Error = 13;
    public static final int LocalConfigSuccess = -777;
    public static final int CONFIG_WIFI_SUCCESS = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_scanqrcode_setting);
        setTitle(getString(R.string.title_add_camera));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The counter starts at once. isRemovedTask is set false so that onResume, which runs
        // right after onCreate, does not post the task a second time.
        handler.post(task);
        isRemovedTask = false;

        initView();
    }

    @Override
    protected void initView(){
        super.initView();
        txt_percent = (TextView) findViewById(R.id.txt_percent);
        RippleView viewRipple = (RippleView) findViewById(R.id.centerImage);
        ViewGroup.LayoutParams layoutParams = viewRipple.getLayoutParams();
        // The ripple view is made square, with both sides equal to the screen width.
        layoutParams.width = TwsTools.getScreenWidth(this);
        layoutParams.height = layoutParams.width;
        viewRipple.setLayoutParams(layoutParams);
        viewRipple.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same teardown as startActivityForResult: stop listening, stop the camera when isExist()
        // is false, and stop the counter.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            if (!camera.isExist()) {
                camera.asyncStop(null);
            }
        }
        handler.removeCallbacks(task);
        isRemovedTask = true;
    }

    public void doClick(View view) {
        if (view.getId() == R.id.img_header_left_icon) {
            finish();
        }
    }

    @Override
    public void receiveChannelInfo(IMyCamera mCamera, int channelId, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera mCamera, int resultCode) {
        // Turns the callback into a message, so handling runs on the thread mhandler1 was created
        // on, which is the main thread for an activity field; arg1 carries resultCode and obj the
        // camera.
        Message msg = mhandler1.obtainMessage();
        // session info callback
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = mCamera;
        mhandler1.sendMessage(msg);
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

    /**
     * A static nested class holding a WeakReference, so a pending delayed post does not keep the
     * activity alive; a run does nothing once the activity has been collected.
     */
    private static class ProcessRunnable implements Runnable {

        WeakReference<AddCameraWiredSettingActivity> weakReference;

        private ProcessRunnable(AddCameraWiredSettingActivity mWiredSetting) {
            weakReference = new WeakReference<>(mWiredSetting);

        }

        @Override
        public void run() {
            if (weakReference.get() != null) {
                // Counts up one per second: the first run shows 1, and the run about 100 seconds
                // later sees 100 and takes the else branch. If config_result equals
                // CONFIG_WIFI_SUCCESS then, nothing is reposted and the counter stays at 100.
                if (weakReference.get().percent < 100) {
                    weakReference.get().percent++;
                    weakReference.get().txt_percent.setText(weakReference.get().percent + "");
                    weakReference.get().handler.postDelayed(this, 1000);


                } else {
                    if (weakReference.get().config_result != CONFIG_WIFI_SUCCESS) {
                        // The counter is reset to 0 and marked removed before the failure screen
                        // opens, so onResume restarts it from 0 if the user comes back.
                        weakReference.get().handler.removeCallbacks(weakReference.get().task);
                        weakReference.get().isRemovedTask = true;
                        weakReference.get().percent = 0;
                        Intent intent = weakReference.get().getIntent();
                        intent.setClass(weakReference.get(), AddDeviceWirelessSettingFailActivity.class);
                        weakReference.get().startActivity(intent);
                        return;
                    }
                }
            }


        }
    }

    private ProcessRunnable task = new ProcessRunnable(this);
    boolean isRemovedTask = false;

    private void failed(int result) {
        // Result 102 is routed to the PASSWORD_Error dialogs through handler; any other result
        // opens the failure screen with that value as error_type.
        if (result == 102) {
            handler.sendEmptyMessage(PASSWORD_Error);
        } else {
            Intent intent = getIntent();
            intent.putExtra("error_type", result);
            intent.setClass(this, AddDeviceWirelessSettingFailActivity.class);
            startActivity(intent);
        }
    }


    private void toConnectedFailed(int result) {
        Intent intent = getIntent();
        intent.putExtra("error_type", result);
        intent.setClass(this, AddDeviceWirelessSettingFailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the counter only after startActivityForResult, onDestroy, the failure path or a
        // password dialog stopped it; percent keeps its value unless the failure path reset it.
        if (isRemovedTask && task != null && handler != null) {
            handler.post(task);
        }

        // Runs on every resume, including a return from a later screen; connectCamera drops
        // repeats that come too close together.
        connectCamera();
    }

    private long connectTime;

    boolean isSaving = false;

    /**
     * isSaving drops overlapping calls, such as a second session callback while the first server
     * request is still pending; it is cleared in the response and on an exception.
     */
    private void save() {
        if (isSaving)
            return;
        isSaving = true;
        getIntent().getStringExtra("camera_uid");
        try {
            camera.save(this, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel tenvisApiResultModel) {
                    isSaving = false;
                    // Codes 0 and 104 both continue to the naming screen; 105 goes to the re-add
                    // failure and any other code to the retry dialog.
                    if (tenvisApiResultModel.getCode() == 0 || tenvisApiResultModel.getCode() == 104) {
                        Intent intent = getIntent();
                        intent.setClass(AddCameraWiredSettingActivity.this, AddCameraSetNameActivity.class);
                        startActivity(intent);
                    } else {
                        if (tenvisApiResultModel.getCode() == 105) {
                            Message msg = new Message();
                            msg.what = READD_ERROR;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = RETRY;
                            handler.sendMessage(msg);
                        }
                    }

                }
            });
        } catch (Exception e) {
            isSaving = false;
            e.printStackTrace();
        }

    }

    @Override
    public void receiveIOCtrlData(IMyCamera mCamera, final int sessionChannel, final int avChannel, final byte[] data) {
        // The data and session channel are put in a bundle and sent to mhandler1, with avChannel
        // in arg1.
        Message msg1 = mhandler1.obtainMessage();
        // IO control callback
        msg1.what = -1879048188;
        msg1.arg1 = avChannel;
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        bundle.putInt("sessionChannel", sessionChannel);
        msg1.setData(bundle);
        msg1.obj = mCamera;
        mhandler1.sendMessage(msg1);

        Message msg = new Message();
        msg.what = avChannel;
        msg.arg1 = sessionChannel;
        msg.setData(bundle);

    }
    private void reConnectCamera() {
        if (camera != null) {
            // start() is called in the asyncStop callback, so it runs only after the stop
            // completes.
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera myCamera, Object result) {
                    myCamera.start();
                }
            });
        }
    }

    private Handler mhandler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages are ignored until connectCamera has created the camera.
            if (camera == null)
                return;
            switch (msg.what) {
                // session info callback
                case -1879048191:
                    // Any session callback while connected triggers save(). Otherwise resultCode 5
                    // goes to the password path via failed(102), codes 1 and 11 just wait, and
                    // every other code restarts the connection.
                    if (camera.isConnected()) {
                        save();
                    } else {
                        int resultCode = msg.arg1;
                        if (resultCode == 5) {
                            failed(102);
                        } else if (resultCode != 1
                                && resultCode != 11) {

                            reConnectCamera();
                        }
                    }
                    break;
                // IO control callback
                case -1879048188:
                    {
                        final byte[] sData = msg.getData().getByteArray("data");

                    }
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private void connectCamera() {
        // Calls within 2000 ms of the last connect are dropped: a resume 1500 ms later does
        // nothing, one 2001 ms later reconnects. A connectTime of 0 means no connect has happened
        // yet.
        if (connectTime == 0 || System.currentTimeMillis() - connectTime > 2000) {
            connectTime = System.currentTimeMillis();
            String uid = getIntent().getStringExtra("camera_uid");
            String pwad;
            DatabaseManager dbManager = new DatabaseManager(AddCameraWiredSettingActivity.this);
            // With no stored account the password comes from the camera_password extra; with an
            // account it is admin, which AddDeviceWiredActivity also puts into that extra in that
            // case.
            if (dbManager.getAccount() == null) {
                pwad = getIntent().getStringExtra("camera_password");

            } else {
                pwad = "admin";
            }
            L.i("createcamera", "wired save2");
            // The camera object is created once, named with the input-hint text and the admin
            // user, and reused on later resumes; the listener is registered on every call.
            if (camera == null) {
                camera = IMyCamera.MyCameraFactory.shareInstance().createCamera(getText(R.string.hint_input_camera_name).toString(), uid, "admin", pwad);
                camera.setCameraModel(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264.ordinal());
            }
            camera.registerIOTCListener(this);
            // Stops and then starts the camera, so each call restarts the connection.
            camera.asyncStop(new IMyCamera.TaskExecute() {
                @Override
                public void onPosted(IMyCamera myCamera, Object result) {
                    myCamera.start();
                }
            });

        }
    }

    private void localConfigSuccess() {
        ((TextView) findViewById(R.id.txt_note2)).setText(getString(R.string.tips_connect_succ));
        txt_percent.setVisibility(View.GONE);
        findViewById(R.id.img_add_success).setVisibility(View.VISIBLE);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LocalConfigSuccess) {
                localConfigSuccess();
            } else if (msg.what == RETRY) {
                // Retry calls save() again; the other button finishes this screen.
                showYesNoDialog(getString(R.string.title_add_camera_failed), "", getString(R.string.retry), getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            save();
                        } else {
                            finish();
                        }
                    }
                });
            } else if (msg.what == READD_ERROR) {
                // Opens the failure screen with error_type 105 and finishes this one, so it is not
                // left on the back stack.
                toConnectedFailed(105);
                finish();
            } else if (msg.what == CONNECT_CAMERA) {
                reConnectCamera();
            } else if (msg.what == PASSWORD_Error) {
                DatabaseManager dbManager = new DatabaseManager(AddCameraWiredSettingActivity.this);
                // Both password branches stop the counter first, so it cannot reach 100 and open
                // the failure screen while the dialog is showing.
                if (dbManager.getAccount() != null) {
                    handler.removeCallbacks(task);
                    isRemovedTask = true;
                    showYesNoDialog(getString(R.string.tip_pwd_err), "", getString(R.string.btn_go_reset), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent intent = getIntent();
                                intent.setClass(AddCameraWiredSettingActivity.this, AddDeviceWirelessResetNoteActivity.class);
                                startActivity(intent);
                            } else {
                                back2Activity(MainActivity.class);

                            }
                        }
                    });
                } else {
                    handler.removeCallbacks(task);
                    isRemovedTask = true;
                    showYesNoDialog(getString(R.string.tips_add_camera_check_camera_password), "", getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The flag goes back to SaveCameraActivity as this screen's result.
                                setResult(RESULT_OK, getIntent().putExtra("camera_pwd_error", true));
                                finish();
                            } else {
                                back2Activity(MainActivity.class);
                            }
                        }
                    });
                }
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Activity.startActivity goes through this method, so every launch from this screen detaches
     * the listener, stops the camera when isExist() is false and halts the counter; onResume
     * undoes this on return.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        L.i("startActivityForResult", "2");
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


}
