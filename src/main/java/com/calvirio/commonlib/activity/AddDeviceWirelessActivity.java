package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRActivity;
import com.calvirio.commonlib.base.ConnectionState;

import java.util.Locale;

/**
 * Wi-Fi step of the wireless methods: asks for the home Wi-Fi the camera should join (its name
 * prefilled with the network the phone is on) and the password, then hands both on in ssid and
 * password with the flow's extras: QR pairing (configType 0) shows them to the camera as a QR code,
 * wireless and AP setup (1, 2) go on to the setup prompt.
 */
public class AddDeviceWirelessActivity extends AddCameraBaseActivity {
    /**
     * Extras of the last start from the power-on note. The failure screen comes back here with
     * back2Activity, whose intent carries none, so the flow goes on with these.
     */
    private static Bundle flowExtras;

    EditText edit_ssid;
    EditText edit_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("camera_uid")) {
            flowExtras = new Bundle(getIntent().getExtras());
        } else if (flowExtras != null) {
            getIntent().putExtras(flowExtras);
        }
        setContentView(R.layout.activity_add_device_wireless);
        setTitle(getString(R.string.title_add_camera));
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_password = (EditText) findViewById(R.id.edit_password);
        // 当前连接的 Wi-Fi 作为默认值（摄像机热点除外）
        String ssid = ConnectionState.getInstance(this).getSsid();
        if (ssid != null && !isAp(ssid)) {
            edit_ssid.setText(ssid);
            edit_password.requestFocus();
        }
    }

    public void doClick(View view) {
        if (view.getId() == R.id.btn_next) {
            hideErrorMsg();
            String ssid = edit_ssid.getText().toString();
            String password = edit_password.getText().toString();
            if (ssid.trim().length() == 0) {
                showErrorMsg(getString(R.string.tips_enter_wifi_ssid));
                return;
            }
            // The camera must join the home network, not another camera's hotspot.
            if (isAp(ssid)) {
                showErrorMsg(getString(R.string.tips_wifi_is_camera_ap));
                return;
            }
            Intent intent = new Intent();
            intent.putExtras(getIntent());
            intent.putExtra("ssid", ssid);
            intent.putExtra("password", password);
            if (getIntent().getIntExtra("configType", AddCameraNavigationTypeActivity.WIRELESS) == AddCameraNavigationTypeActivity.SCAN_QRCODE) {
                intent.setClass(this, AddCameraScanQRActivity.class);
            } else {
                intent.setClass(this, AddDeviceWirelessNoteActivity.class);
            }
            startActivity(intent);
        }
    }

    private void showErrorMsg(String msgText) {
        ((TextView) findViewById(R.id.txt_error_msg)).setText(msgText);
        findViewById(R.id.ll_error_msg).setVisibility(View.VISIBLE);
    }

    private void hideErrorMsg() {
        findViewById(R.id.ll_error_msg).setVisibility(View.INVISIBLE);
    }

    /**
     * True for the hotspot of a camera in setup, whatever its UID: the names that
     * AddDeviceApWirelessSettingActivity.isApSsid accepts all begin with "IPCAM-", "IPC-" or
     * "IPC_". Surrounding quotes are removed first, as there.
     */
    public static boolean isAp(String ssid) {
        if (ssid == null)
            return false;
        String localSsid = ssid;
        int len = localSsid.length();
        if (localSsid.startsWith("\"") && localSsid.endsWith("\"") && len > 2) {
            localSsid = localSsid.substring(1, len - 1);
        }
        localSsid = localSsid.toUpperCase(Locale.ROOT);
        return localSsid.startsWith("IPCAM-") || localSsid.startsWith("IPC-") || localSsid.startsWith("IPC_");
    }
}
