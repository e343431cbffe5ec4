/*
 * Validates the three password fields when the continue button is clicked and sends one
 * set-password command that matches the camera's P2P type. It then waits for the 819 reply.
 * receiveIOCtrlData packs each control reply into a Message and posts it to handler, so the reply
 * is processed on the thread that owns handler. The isModifying flag ties one reply to one
 * request: save sets it, and either the reply or the 20-second timeout clears it. newPassword
 * carries the requested value from save to the reply branch, which writes it to the camera only
 * when the camera reports success.
 */
package com.calvirio.commonlib.activity.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;

/**
 * Changes the camera password (shown only without an account): old, new and confirm fields. TUTK
 * cameras get 818 SMsgAVIoctrlSetPasswdReq, HiChip cameras 28934 HI_P2P_SET_AUTH; both answer as
 * 819. On success the camera keeps the new password, saves it and reconnects with it.
 */
public class ModifyCameraPasswordActivity extends BaseActivity implements IIOTCListener {

    private EditText edit_cameraOldPassword;
    private EditText edit_cameraNewPassword;
    private EditText edit_cameraConfirmPassword;
    /**
     * Set in save before the command goes out and read by the 819 branch; it holds the value of
     * the latest attempt.
     */
    private String newPassword;
    /**
     * True from sending a request until its reply or the timeout; the 819 branch acts only while
     * it is set, so only one reply per request is applied.
     */
    private boolean isModifying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_camera_password);
        setTitle(getString(R.string.lbl_modify_password));
        initView();
        // Paired with unregisterIOTCListener in onDestroy; without this registration no 819 reply
        // would reach the handler.
        camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        edit_cameraOldPassword = (EditText) findViewById(R.id.edit_cameraOldPassword);
        edit_cameraNewPassword = (EditText) findViewById(R.id.edit_cameraNewPassword);
        edit_cameraConfirmPassword = (EditText) findViewById(R.id.edit_cameraConfirmPassword);
        edit_cameraOldPassword.requestFocus();
    }

    /**
     * Only the continue button is handled here; any other view passed in does nothing.
     */
    public void doClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            // Hidden before the checks run, so a message from an earlier attempt does not stay on
            // screen once the fields pass.
            hideErrorMsg();
            save();
        }
    }

    /** The checks stop at the first failure, so only one message shows. */
    private void save() {
        // The fields are not trimmed, so leading or trailing spaces count as part of each
        // password.
        String old_pwd = edit_cameraOldPassword.getText().toString();
        String new_pwd = edit_cameraNewPassword.getText().toString();
        String confirm_pwd = edit_cameraConfirmPassword.getText().toString();
        if (old_pwd.length() == 0 || new_pwd.length() == 0 || confirm_pwd.length() == 0) {
            showErrorMsg(getString(R.string.alert_all_field_can_not_empty));
            return;
        }
        // The old password is checked locally against the one the camera object holds, before
        // anything is sent to the device.
        if (!old_pwd.equals(camera.getPassword())) {
            showErrorMsg(getString(R.string.tip_pwd_err));
            return;
        }
        if (!new_pwd.equals(confirm_pwd)) {
            showErrorMsg(getString(R.string.alert_new_passwords_do_not_match));
            return;
        }
        // Comes after the match check, so if new, confirm and old are all equal the user sees the
        // "same password" message rather than a mismatch.
        if (new_pwd.equals(old_pwd)) {
            showErrorMsg(getString(R.string.alert_old_new_password_same));
            return;
        }
        // Length must be 6 to 30 characters inclusive: 5 or 31 characters fail, 6 or 30 pass, and
        // TwsTools.isUserPwdLegal then applies its own check to the characters.
        if (new_pwd.length() < 6 || new_pwd.length() > 30 || !TwsTools.isUserPwdLegal(new_pwd)) {
            showErrorMsg(getString(R.string.alert_camera_password_rule));
            return;
        }

        // Stored before sending so the reply branch applies exactly the value that was requested.
        newPassword = new_pwd;
        if (camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P) {
            // The HiChip request carries the new and then the old account structure.
            byte[] oldAuthority = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, camera.getAccount(), old_pwd);
            // Built with the same first argument and account name as oldAuthority; only the
            // password differs between the two structures.
            byte[] newAuthority = HiChipDefines.HI_P2P_S_AUTH.parseContent(0, camera.getAccount(), newPassword);
            camera.sendIOCtrl(0, HiChipDefines.CMD_SET_AUTH, HiChipDefines.HI_P2P_SET_AUTH.parseContent(newAuthority, oldAuthority));
        } else {
            // set password request
            camera.sendIOCtrl(0, 818, AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_pwd, newPassword));
        }
        // Setting the flag after sending is enough, because the reply is handled through a queued
        // message that can only run after save returns.
        isModifying = true;
        // The dialog times out after 20000 ms; the listener clears isModifying, so an 819 that
        // arrives later is dropped and the stored password stays unchanged.
        showLoadingProgress(getString(R.string.process_setting), true, 20000, new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog progress) {
                isModifying = false;
                TwsToast.showToast(ModifyCameraPasswordActivity.this, getString(R.string.alert_set_password_failed));
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Null when the reply carried no payload; the TUTK check below treats that as failure.
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                case 819: // set password response
                    // Replies not started by this screen's save, or arriving after the timeout,
                    // are ignored.
                    if (!isModifying) {
                        break;
                    }
                    isModifying = false;
                    dismissLoadingProgress();
                    // HiChip reports its result in place of the channel, TUTK in the first byte.
                    boolean ok = camera.getP2PType() == IMyCamera.CameraP2PType.HichipP2P
                            ? msg.arg1 == 0 : data != null && data.length > 0 && data[0] == 0;
                    if (ok) {
                        // The new password is set on the camera and written to the database only
                        // after the device has confirmed the change.
                        camera.setPassword(newPassword);
                        camera.sync2Db(ModifyCameraPasswordActivity.this);
                        // The session was opened with the old password: reconnect with the new one.
                        camera.asyncStop(new IMyCamera.TaskExecute() {
                            @Override
                            public void onPosted(IMyCamera c, Object result) {
                                // Starts the session again from the stop callback, so the new
                                // connection is made with the password set above.
                                c.start();
                            }
                        });
                        TwsToast.showToast(ModifyCameraPasswordActivity.this, getString(R.string.success));
                        finish();
                    } else {
                        // The dialog is already gone and isModifying is false, so the user can
                        // correct the fields and try again.
                        alert(getString(R.string.alert_set_password_failed));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shared error line for every validation failure; hideErrorMsg uses INVISIBLE, so the line
     * keeps its space in the layout.
     */
    private void showErrorMsg(String msgText) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(msgText);
        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg() {
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this screen as a listener, so the camera stops delivering replies to a destroyed
        // activity.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // All replies go through handler, so the parsing and view updates run on its thread
        // whatever thread delivers this callback.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        // arg1 carries the session channel; for HiChip replies this value is the result code that
        // the 819 branch reads.
        msg.arg1 = sessionChannel;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The remaining IIOTCListener callbacks are not needed on this screen and do nothing.
     */
    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordingTime, String path) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean result) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] infoArray, int infoLength) {
    }
}
