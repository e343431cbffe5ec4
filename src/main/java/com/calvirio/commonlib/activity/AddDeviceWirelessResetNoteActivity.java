/*
 * Shows the reset instructions for a camera model during device setup, then routes the user onward
 * once they confirm the reset. onCreate reads the UID, model and AP flags from the launching
 * intent, makes sure a shared try-connect camera exists, and records the model on it before the
 * views are built. Both initView and the reset-confirm handler return to MainActivity when an
 * account is stored and the UID already matches a camera in the list. Otherwise the confirm
 * handler shows a dialog whose text depends on the AP mode and model, and whose OK button picks
 * the next screen.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.ResetVideoView;
import com.calvirio.commonlib.db.DatabaseManager;

/**
 * Fields are filled from intent extras in onCreate; showTipDialog guards against a null
 * cameraModel.
 */
public class AddDeviceWirelessResetNoteActivity extends BaseActivity {
	CameraModel cameraModel;
	ImageView img_setup_guide;
	private String dev_uid;
	private boolean isApConnect;
	private boolean isDefaultAp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_configwifi_reset_note);
		// isApConnect stays false when the extra is absent.
		if(getIntent()!=null && getIntent().getBooleanExtra("isApConnect", false))
		{
			isApConnect=true;
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing camera_uid becomes an empty string, so later equals checks and camera
			// creation get a non-null UID.
			dev_uid = bundle.getString("camera_uid");
			if (dev_uid == null) {
				dev_uid = "";
			}
		} else {
			finish();
		}
		// The try-connect camera is shared through TwsDataValue and is created only if none exists
		// yet, so a camera set up by an earlier screen is reused.
		if (TwsDataValue.getTryConnectcamera() == null) {
			L.i("createcamera", "AddDeviceWirelessResetNoteActivity");
			TwsDataValue.setTryConnectcamera(IMyCamera.MyCameraFactory.shareInstance()
					.createCamera(getString(R.string.hint_input_camera_name), dev_uid, "admin", "admin"));
		}
		
		String model = getIntent().getStringExtra("model");
		// The intent's model name overwrites any name already on the shared camera; initWebview
		// reads the model back from there, so this must run before initWebview.
		TwsDataValue.getTryConnectcamera().setModelName(model);
		cameraModel = CameraModel.getCameraModelByName(model);
		if (getIntent().getBooleanExtra("isDefaultAp", false))
			isDefaultAp = true;
		// initView may start MainActivity and return early, but initWebview is still called
		// afterwards.
		initView();
		initWebview();
	}

	@Override
	protected void initView() {
		super.initView();
		setTitle(getText(R.string.title_camera_reset).toString());

		DatabaseManager mDatabaseMgr = new DatabaseManager(this);
		// 已登陆数据库中有camera,就直接跳转到MainActivity
		if (mDatabaseMgr.getAccount() != null) {
			// Same check as clickResetSucc, but it compares against the intent's camera_uid
			// directly rather than the defaulted dev_uid.
			for (IMyCamera myCamera : TwsDataValue.cameraList()) {
				if (myCamera != null && myCamera.getUid().equals(getIntent().getExtras().getString("camera_uid"))) {
					back2Activity(MainActivity.class);
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fills the notes text and guide image from the model stored on the shared camera, and passes
	 * the model name to the ResetVideoView singleton so that tapping the image plays that model's
	 * video.
	 */
	void initWebview() {
		super.initView();
		TextView textViewUrl = (TextView) findViewById(R.id.textView1);
		 CameraModel model = CameraModel.getCameraModelByName(TwsDataValue.getTryConnectcamera().getModelName());
		textViewUrl.setText(model.getResetNotes());
		img_setup_guide = (ImageView) findViewById(R.id.img_setup_guide);
		ResetVideoView.SingleInstance().setModelName(model.getModelName());
	
		img_setup_guide.setImageResource(CameraModel.getCameraModelByName(TwsDataValue.getTryConnectcamera().getModelName()).getResetPic());
		
		img_setup_guide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ResetVideoView.SingleInstance().playVideo();
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; an already-added camera for a logged-in
	 * account skips the dialog and returns to MainActivity.
	 */
	public void clickResetSucc(View v) {
		DatabaseManager mDatabaseMgr = new DatabaseManager(this);
		// 已登陆数据库中有camera,就直接跳转到MainActivity
		if (mDatabaseMgr.getAccount() != null) {
			for (IMyCamera myCamera : TwsDataValue.cameraList()) {
				if (myCamera != null && myCamera.getUid().equals(dev_uid)) {
					back2Activity(MainActivity.class);
					return;
				}
			}
		}
		showTipDialog();

	}

	/**
	 * The default-AP flag wins. For example, with isDefaultAp false, a model supporting neither
	 * smartlink nor sound-wave still gets the default-AP text. Any other case, including a null
	 * cameraModel, gets the general reset text.
	 */
	public void showTipDialog() {
		String msg = "";
		if (isDefaultAp) {
			msg = getString(R.string.tip_add_camera_defaultap_reset_dialog);
		} else {
			// Models without smartlink and sound-wave configuration only support the default AP
			if (cameraModel != null && !cameraModel.isSupportSmartlinkConfigWiFi()
					&& !cameraModel.isSupportAudioConfigWiFi()) {
				msg = getString(R.string.tip_add_camera_defaultap_reset_dialog);
			} else {
				msg = getString(R.string.tip_add_camera_reset_dialog);
			}
		}

		showYesNoDialog(msg, "", getString(R.string.ok), "", false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// OK moves on only when the screen was launched with fromSetting. The launching
				// intent, with all its extras, is reused and retargeted, and CLEAR_TOP removes
				// activities above an existing instance of the target. Without fromSetting the
				// screen just closes.
				if (getIntent().hasExtra("fromSetting")) {
					if (isDefaultAp) {
						Intent toAddDeviceSetting = getIntent();
						toAddDeviceSetting.setClass(AddDeviceWirelessResetNoteActivity.this,
								AddDeviceApWirelessSettingActivity.class);
						toAddDeviceSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(toAddDeviceSetting);
					} else {
						Intent toAddDeviceSetting = getIntent();
						toAddDeviceSetting.setClass(AddDeviceWirelessResetNoteActivity.this,
								AddDeviceWirelessApConnectionNoteActivity.class);
						toAddDeviceSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(toAddDeviceSetting);
					}
				} else {
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * True only when the intent flagged an AP connection and the current SSID matches the device's
	 * AP name according to isApSsid; a null SSID is treated as empty.
	 */
	private boolean isApConnected() {
		String apName = ConnectionState.getInstance(this).getSsid();
		if (apName == null) {
			apName = "";
		}
		if (isApConnect && AddDeviceApWirelessSettingActivity.isApSsid(dev_uid, apName)   ) {
			return true;
		}
		return false;
	}
}
