/*
 * Shows the power-on instructions for the chosen setup method and routes the user to the wired or
 * wireless add screen. Model, UID and method code are read from the intent in onCreate, initView
 * and again in onResume, and a shared try-connect camera is created if none exists. Before the
 * wireless screens it checks that the phone is on a Wi-Fi network that is not a camera access
 * point, asking in turn for location permission, location services and a Wi-Fi connection when it
 * is not.
 */
package com.calvirio.commonlib.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

public class AddCameraNoteActivity extends com.calvirio.commonlib.activity.BaseActivity {

    private String uid;
    private int configType;
    CameraModel cameraModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_note);
        // A missing "configType" extra falls back to the wired method.
        configType = getIntent().getIntExtra("configType", AddCameraNavigationTypeActivity.WIRED);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Extras are re-read on every resume; the camera is only created when no shared
        // try-connect camera exists, so one made by the previous screen is kept.
        String model = getIntent().getStringExtra("model");
        configType = getIntent().getIntExtra("configType", AddCameraNavigationTypeActivity.WIRED);
        cameraModel = CameraModel.getCameraModelByName(model);
        uid = getIntent().getStringExtra("camera_uid");
        tryConnectUID(uid, model);

    }

    /**
     * Creates a camera for the UID with the default name and a fixed admin login, sets its model,
     * stores it as the shared try-connect camera and starts connecting; does nothing if one is
     * already stored.
     */
    public void tryConnectUID(String uid, String modelName) {
        if (TwsDataValue.getTryConnectcamera() == null) {
            L.i("createcamera", "addnode tryConnectUID");
            IMyCamera camera = IMyCamera.MyCameraFactory.shareInstance()
                    .createCamera(getString(R.string.hint_input_camera_name), uid, "admin", "admin");
            camera.setModelName(modelName);
            TwsDataValue.setTryConnectcamera(camera);
            camera.connect();
        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.title_power_on));
        String model = getIntent().getStringExtra("model");
        configType = getIntent().getIntExtra("configType", AddCameraNavigationTypeActivity.WIRED);
        cameraModel = CameraModel.getCameraModelByName(model);
        DatabaseManager dbManager = new DatabaseManager(this);
        TextView txt_total_step = (TextView) findViewById(R.id.txt_total_step);
        // Total step count shown for each method: wireless 3, QR 4, AP 5, and wired 4 without a
        // stored account or 3 with one.
        if (configType == AddCameraNavigationTypeActivity.WIRELESS) {
            txt_total_step.setText("3");
        } else if (configType == AddCameraNavigationTypeActivity.AP) {
            txt_total_step.setText("5");
        } else if (configType == AddCameraNavigationTypeActivity.SCAN_QRCODE) {
            txt_total_step.setText("4");
        } else if (configType == AddCameraNavigationTypeActivity.WIRED) {
            if (dbManager.getAccount() == null)
                txt_total_step.setText("4");
            else
                txt_total_step.setText("3");
        }

        TextView txt_note1 = (TextView) findViewById(R.id.txt_note1);
        // Models with audio or smartlink Wi-Fi setup get the wireless tip and a link for when the
        // sound was not heard; other models get the default AP tip, a "ready" button label and no
        // link.
        if (cameraModel.isSupportSmartlinkConfigWiFi() || cameraModel.isSupportAudioConfigWiFi()) {
            txt_note1.setText(getString(R.string.tips_add_camera_wireless));
            (findViewById(R.id.txt_music_heard_not)).setVisibility(View.VISIBLE);
        } else {
            txt_note1.setText(getString(R.string.tips_add_camera_default_ap));
            Button btn_music_heard = (Button) findViewById(R.id.btn_music_heard);

            btn_music_heard.setText(getString(R.string.ready));
            (findViewById(R.id.txt_music_heard_not)).setVisibility(View.GONE);
        }
    }


    /**
     * Click handler for the main button and the "not heard" link; codes other than the four known
     * ones do nothing, and wireless and QR share the non-AP wireless path.
     */
    public void doClick(View view) {
        if (view.getId() == R.id.btn_music_heard) {
            switch (configType) {
                case AddCameraNavigationTypeActivity.WIRELESS:
                    go2WirelessAdd(false);
                    break;
                case AddCameraNavigationTypeActivity.AP:
                    go2WirelessAdd(true);
                    break;
                case AddCameraNavigationTypeActivity.SCAN_QRCODE:
                    go2WirelessAdd(false);
                    break;
                case AddCameraNavigationTypeActivity.WIRED:
                    go2WiredAdd();
                    break;
            }
        } else if (view.getId() == R.id.txt_music_heard_not) {
            // Forwards this screen's own intent, extras included, to the reset-note screen.
            Intent intent = getIntent();
            intent.setClass(this, AddDeviceWirelessResetNoteActivity.class);
            startActivity(intent);
        }
    }

    void go2WirelessAdd(boolean isApConnect) {
        // The state is refreshed before the SSID and connection flag are read.
        ConnectionState.getInstance(this).CheckConnectState();
        String ssid = ConnectionState.getInstance(this).getSsid();
        // The wireless screens need the phone on Wi-Fi with a readable SSID that isAp does not
        // treat as a camera access point; otherwise a dialog asks, in this order, for location
        // permission, for location services (only on Android P and later), or for a Wi-Fi
        // connection.
        if (!ConnectionState.getInstance(this).isWifiConnected() || ssid == null || AddDeviceWirelessActivity.isAp(ssid)) {
            if (!TwsTools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showYesNoDialog(getString(R.string.dialog_msg_no_permission_location), getString(R.string.warning), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // Opens this app's details page in system settings so the permission
                            // can be granted there.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }
                });
            } else if (!isLocationEnabled() && TwsTools.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                showYesNoDialog(getString(R.string.tip_enable_gps), getString(R.string.warning), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE)
                            goOpenLocation();
                    }
                });
            } else {
                showYesNoDialog(getString(R.string.alert_connect_to_wifi_first), getString(R.string.warning), getString(R.string.btn_config_wifi), getString(R.string.cancel)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    AddCameraNoteActivity.this.startActivity(intent);
                                }
                            }
                        });
            }
        } else {
            Intent intent = new Intent();
            // 调到下一步
            intent.putExtra("camera_uid", uid);
            intent.putExtra("model", TwsDataValue.getTryConnectcamera().getModelName());
            intent.putExtra("configType", configType);
            // isDefaultAp is true only for AP setup on a model with neither smartlink nor audio
            // Wi-Fi setup.
            if (isApConnect) {
                intent.putExtra("isApConnect", true);
                intent.putExtra("isDefaultAp", !cameraModel.isSupportSmartlinkConfigWiFi() && !cameraModel.isSupportAudioConfigWiFi());
            }
            intent.setClass(AddCameraNoteActivity.this, AddDeviceWirelessActivity.class);
            AddCameraNoteActivity.this.startActivity(intent);
        }
        return;
    }


    /**
     * Reuses the received intent so its extras, including both config type keys, reach the wired
     * screen, with UID and model refreshed from the shared camera.
     */
    void go2WiredAdd() {

        Intent intent = getIntent();
        intent.putExtra("camera_uid", uid);
        intent.putExtra("model", TwsDataValue.getTryConnectcamera().getModelName());
        intent.setClass(this, AddDeviceWiredActivity.class);
        startActivity(intent);
    }

    /**
     * On KitKat and later reads the location mode and treats a missing setting as off; earlier
     * versions count location as on when any provider is listed as allowed.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }

    /**
     * Opens location settings, falls back to the main settings screen if no activity handles that,
     * and ignores a failure of the fallback too.
     */
    public void goOpenLocation() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                startActivity(intent);
            } catch (Exception e) {
                //ignore
            }
        }
    }

}
