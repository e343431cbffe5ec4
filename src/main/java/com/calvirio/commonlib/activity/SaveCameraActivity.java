package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.commonlib.R;

/**
 * Camera password step of adding a camera without an account. The wired setup
 * (AddDeviceWiredActivity) continues to AddCameraWiredSettingActivity with the password in
 * camera_password and comes back here when the camera refuses it (its result carries
 * camera_pwd_error); the hotspot setup (AddDeviceApWirelessSettingActivity, camera_pwd_error=true)
 * is returned to with the password in camera_password and its other extras unchanged.
 */
public class SaveCameraActivity extends AddCameraBaseActivity {
    static final int REQUEST_WIRED_SETTING = 0;

    EditText edit_camera_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_camera);
        setTitle(getString(R.string.title_add_camera));
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        edit_camera_password = (EditText) findViewById(R.id.edit_camera_password);
        // Sent back here after the camera refused the password.
        if (getIntent().getBooleanExtra("camera_pwd_error", false)) {
            showErrorMsg(getString(R.string.tips_add_camera_check_camera_password));
        }
    }

    public void doClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            String camera_password = edit_camera_password.getText().toString();
            if (camera_password.length() == 0) {
                showErrorMsg(getString(R.string.tips_add_camera_enter_camera_password));
                return;
            }
            hideErrorMsg();
            Intent intent = new Intent();
            intent.putExtras(getIntent());
            intent.putExtra("camera_password", camera_password);
            if (getIntent().getBooleanExtra("isApConnect", false)) {
                // Back to the hotspot setup: CLEAR_TOP closes this screen and the old setup screen,
                // and the setup starts again with the password in its intent.
                intent.setClass(this, AddDeviceApWirelessSettingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                intent.setClass(this, AddCameraWiredSettingActivity.class);
                startActivityForResult(intent, REQUEST_WIRED_SETTING);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WIRED_SETTING && data != null && data.getBooleanExtra("camera_pwd_error", false)) {
            edit_camera_password.selectAll();
            showErrorMsg(getString(R.string.tips_add_camera_check_camera_password));
        }
    }

    private void showErrorMsg(String msgText) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(msgText);
        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg() {
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }
}
