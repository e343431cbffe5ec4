package com.calvirio.commonlib.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;

/**
 * Shows what the app knows about a camera: UID, model, firmware, software and hardware versions
 * and MAC, as the camera object holds them (from the device or from the cloud camera list). For a
 * camera shared from another account it is the only row of the settings hub.
 */
public class DeviceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        setTitle(getString(R.string.layout_device_info));
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        setText(R.id.txt_uid, camera.getUid());
        setText(R.id.txt_model, camera.getModelName());
        setText(R.id.txt_firmware_version, camera.getFirmwareVersion());
        setText(R.id.txt_software_version, camera.getSoftVersion());
        setText(R.id.txt_hardware_version, camera.getHardwareVersion());
        setText(R.id.txt_mac, camera.getMAC());
    }

    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value == null ? "" : value);
    }
}
