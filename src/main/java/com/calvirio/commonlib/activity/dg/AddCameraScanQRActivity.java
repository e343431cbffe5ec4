/*
 * Shows a QR code that carries the Wi-Fi password, SSID and a per-screen token for a camera to
 * scan, then hands off to AddCameraScanQRSettingActivity. initView builds the token and the QR
 * bitmap, and starts a WiFiConfigureContext listener. The hand-off happens either when a reported
 * token matches `t` or when the user taps the scan button. startConfig does the hand-off: it
 * reuses the launching intent, stops the listener, and starts the next screen. onDestroy stops the
 * listener again.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.util.QRCodeUtil;
import com.calvirio.commonlib.util.RamdomUtil;
import com.calvirio.commonlib.wificonfig.BaseConfig;
import com.calvirio.commonlib.wificonfig.WiFiConfigureContext;

public class AddCameraScanQRActivity extends BaseAppCompatActivity {
    ImageView img_qrcode;
    WiFiConfigureContext wifiConfiger;
    /**
     * Token embedded in the QR code and compared against tokens reported by the listener.
     */
    String t;
    /**
     * Set on the first matching token so that repeated callbacks start the next screen only once.
     */
    boolean isStarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_camera_scan_qr_code);
        initView();
    }

    /**
     * Proceeds without a UID, so the setting screen starts its own token listener.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btn_scan) {
            startConfig("", t);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_scan_qrcode));
        img_qrcode = (ImageView) findViewById(R.id.img_qrcode);
        String text = null; // 二维码内容
        int width = TwsTools.dip2px(this, 350); // 宽
        int height = width; // 高
        // Token is the 5-character RamdomUtil result followed by the current milliseconds, for
        // example "aB3xQ" + "1700000000000".
        t = (RamdomUtil.getRandomString(5) + System.currentTimeMillis());
        // Builds JSON with keys p, s and t; the launching intent must carry non-null "password"
        // and "ssid" extras, since trim is called on both.
        text = String.format("{ \"p\" : \"%s\", \"s\" : \"%s\"",
                getIntent().getExtras().getString("password").trim(),
                getIntent().getExtras().getString("ssid").trim()) +
                ", \"t\" : \"" + t + "\"}";
        L.i("scanqr", "content token:" + t);
        Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(text, width, height, "utf-8", "L", "0", Color.BLACK, Color.WHITE);   //宽，高单位是px
        img_qrcode.setImageBitmap(bitmap);
        wifiConfiger = new WiFiConfigureContext(0, true, false);
        wifiConfiger.setTokenReceiveListner(new BaseConfig.OnTokenReceivedListener() {
            @Override
            public void OnReceived(String UID, String token) {
                L.i("scanqr", "uid:" + UID);
                L.i("scanqr", "token:" + token);
                // Accepts only a non-empty UID and token whose trimmed value equals `t`, and only
                // while no start is in progress.
                if (!isStarting && !TextUtils.isEmpty(UID) && !TextUtils.isEmpty(token) && t.trim().equals(token.trim())) {
                    isStarting = true;
                    startConfig(UID, token.trim());
                }
            }
        });
        wifiConfiger.startConfig(this);
    }

    /**
     * 开始二维码链接，启动设置界面
     *
     * @param uid
     * @param token
     */
    private void startConfig(String uid, String token) {
        // Reusing the incoming intent carries the password and SSID extras forward to the next
        // screen.
        Intent intent = getIntent();
        if (!TextUtils.isEmpty(uid)) {
            intent.putExtra(Intent.EXTRA_UID, uid);
        }
        intent.putExtra("t", token);
        intent.setClass(this, AddCameraScanQRSettingActivity.class);
        // Stops listening before leaving, so a late token cannot launch a second setting screen.
        wifiConfiger.clearReceiveListner();
        wifiConfiger.stopConfig();
        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiConfiger.clearReceiveListner();
        wifiConfiger.stopConfig();
    }
}
