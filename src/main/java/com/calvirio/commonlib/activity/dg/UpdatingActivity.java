/*
 * Drives a firmware upgrade on the camera named by the "camera_uid" extra and reports the outcome
 * in a dialog. onCreate sends an upgrade request built from the pid, url and ver extras. The
 * camera's replies move to the main thread as Messages: 24599 says whether the request was
 * accepted and 24600 reports progress. Reaching 100 starts a once-per-second Result loop that
 * waits for the camera to finish rebooting and then compares its software version with ver.
 * showFailed and showSuccess both open a dialog whose button closes the screen, while Back is
 * ignored.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.bean.CameraState;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class UpdatingActivity extends BaseActivity implements IIOTCListener {
    private String dev_uid;
    private ProgressBar progressbar;
    /**
     * Set once progress reaches 100; it stops a second 100 report from restarting the loop and
     * tells onResume to resume checking.
     */
    private boolean isUpdating;
    /**
     * Message code for the post-upgrade version-check loop, posted by this class to its own
     * handler.
     */
    private static final int Result = 0x9999999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updating);
        setFullscreen();
        Bundle bundle = getIntent().getExtras();
        dev_uid = bundle.getString("camera_uid");
        // First uid match ignoring case wins; with no match the screen closes before any request
        // is sent.
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }
        if (camera == null) {
            finish();
            return;
        }
        camera.registerIOTCListener(this);
        initView();
        // The ver extra is also the version the check loop later expects the camera to report.
        String pid = getIntent().getStringExtra("pid");
        String md5 = getIntent().getStringExtra("url");
        String ver = getIntent().getStringExtra("ver");
        // firmware upgrade request
        camera.sendIOCtrl(0, 24598, new AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq(0, pid, md5, ver).parseContent());


    }

    public void onDestroy() {
        super.onDestroy();
        if (camera != null) camera.unregisterIOTCListener(this);
        // Drops any pending check so the delayed loop does not run against a destroyed screen.
        if (handler != null) handler.removeMessages(Result);
    }

    @Override
    protected void initView() {
        super.initView();
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        Drawable drawable = getResources().getDrawable(R.drawable.progress_updating);
        progressbar.setProgressDrawable(drawable);
        progressbar.setProgress(0);
    }

    protected void onResume() {
        super.onResume();
        if (handler != null && isUpdating) {
            // Clears a pending delayed check before posting an immediate one, so only one loop
            // chain runs after returning to the screen.
            handler.removeMessages(Result);
            handler.sendEmptyMessage(Result);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Message msg = new Message();
        msg.what = resultCode;
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int channel, byte[] fram, int length, byte[] h264Frame, int type) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rgb, int width, int height) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int channel, int status, String recordFileName) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean bInitOK) {

    }

    /**
     * Counts check-loop passes; a limit of 300 with a one-second delay gives roughly five minutes
     * before failure.
     */
    int times = 0;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            byte[] result = bundle.getByteArray("data");
            switch (msg.what) {
                // upgrade request result
                case 24599:
                    // Any nonzero status byte means the camera refused the upgrade; 0 just waits
                    // for progress messages.
                    switch (result[0]) {
                        case 0:
                            break;
                        default:
                            showFailed();
                            break;
                    }
                    break;
                // upgrade progress
                case 24600: {
                    // result[0] is a signed byte, so a status above 127 reads as negative and
                    // falls to the failure branch; 1 and 2 are ignored, while for example 50 sets
                    // the bar to 50.
                    if (result[0] >= 0 && result[0] < 100) {
                        if (result[0] > 2)
                            progressbar.setProgress(result[0]);
                    } else if (result[0] == 100) {

                        // Runs once. Clearing the stored version info forces the loop to fetch a
                        // fresh one after reboot instead of matching the pre-upgrade version.
                        if (!isUpdating) {
                            progressbar.setProgress(100);
                            isUpdating = true;
                            ((DgCamera) camera).setVersionInfo(null);
                            handler.sendEmptyMessage(Result);
                        }
                    } else {
                        showFailed();
                    }
                }
                break;
                case Result: {
                    times++;
                    if (times > 300) {
                        showFailed();
                    } else {
                        //升级完检查版本
                        if (camera.getState() == CameraState.WillRebooting || camera.getState() == CameraState.Rebooting || camera.getState() == CameraState.WillUpgrading || camera.getState() == CameraState.Upgrading||!camera.isConnected()) {
                            // While the camera is rebooting, upgrading or offline, check again in
                            // a second without judging the version.
                            handler.sendEmptyMessageDelayed(Result, 1000);
                        } else if (((DgCamera) camera).getVersionInfo() != null && ((DgCamera) camera).getVersionInfo().getSwver().equals(getIntent().getStringExtra("ver"))) {
                            showSuccess();
                        }

                        else if (((DgCamera) camera).getVersionInfo() == null) {
                            // request device info to refresh the version
                            camera.sendIOCtrl(0, 24632, new byte[4]);
                            // Asks for device info (24632) so the version info gets filled in,
                            // then checks again a second later.
                            handler.sendEmptyMessageDelayed(Result, 1000);
                        } else {
                            showFailed();
                        }
                    }
                }
                break;
            }
        }


    };


    private void showFailed() {
        this.showYesNoDialog(getString(R.string.dialog_msg_new_firmware_updating_fail), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdatingActivity.this.finish();
            }
        });
    }

    private void showSuccess() {

        this.showYesNoDialog(getString(R.string.toast_updating_succ_finish), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdatingActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed so the user cannot leave mid-upgrade; the result dialogs close the
            // screen instead.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


}
