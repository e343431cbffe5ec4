/*
 * Shows the step that asks the user to switch the camera into access-point mode, with the note
 * text and the media above it both chosen by the model of the camera being tried. onCreate reads
 * the camera UID from the intent. initView then triggers a connection-state check, and initWebview
 * fills the container. clickApOpenSucc passes the same intent on to the AP Wi-Fi setting screen.
 */
package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.ApConnectionVideoView;
import com.calvirio.commonlib.db.DatabaseManager;

import java.util.List;

public class AddDeviceWirelessApConnectionNoteActivity extends BaseActivity {

	LinearLayout ll_webview_container;
	String dev_uid;
	WifiManager mWifiManager;
	List<ScanResult> ScanResultlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_configwifi_ap_connection_note);
		// Missing extras close the screen. A bundle without camera_uid leaves dev_uid as the empty
		// string, so dev_uid is non-null whenever extras exist.
		Bundle mfUid = this.getIntent().getExtras();
		if (mfUid != null) {
			dev_uid = mfUid.getString("camera_uid");
			if (dev_uid == null)
				dev_uid = "";
		} else {
			finish();
		}
		initView();
		initWebview();
	}

	@Override
	protected void initView() {
		super.initView();
		this.setTitle(getText(R.string.title_add_camera).toString());

		ConnectionState.getInstance(AddDeviceWirelessApConnectionNoteActivity.this).CheckConnectState();
	}

	void initWebview() {
		ll_webview_container = (LinearLayout) findViewById(R.id.ll_webview_container);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		String modelName = TwsDataValue.getTryConnectcamera().getModelName();
		CameraModel cameraModel = CameraModel.getCameraModelByName(modelName);
		textView1.setText(cameraModel.getSwitchApNotes());
		// Non-server builds reuse one shared ApConnectionVideoView, while the other branch shows a
		// static reset picture for the model instead.
		if (!MyConfig.getIsServerCommonCamera()) {
			ApConnectionVideoView.SingleInstance().setModelName(TwsDataValue.getTryConnectcamera().getModelName());
			// Models with their own reset picture get a container whose height is 9/16 of the
			// screen width. Multiplying before dividing keeps integer precision: a width of 1080
			// gives 9720 / 16 = 607. Models that fall back to reset_other instead make the video
			// view fill its parent.
			if (ApConnectionVideoView.SingleInstance().getCameraModel().getResetPic() != R.drawable.reset_other) {
				// 16:9 container sized to the screen width
				ViewGroup.LayoutParams params = ll_webview_container.getLayoutParams();
				params.height = 9 * TwsTools.getScreenWidth(this) / 16;
			} else {
				ApConnectionVideoView vw = ApConnectionVideoView.SingleInstance();
				ViewGroup.LayoutParams params = vw.getLayoutParams();
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				vw.setLayoutParams(params);
			}

			// the shared view instance may still be attached to a previous container
			if (ApConnectionVideoView.SingleInstance().getParent() != null) {
				LinearLayout vw = (LinearLayout) ApConnectionVideoView.SingleInstance().getParent();
				vw.removeAllViews();
			}
			ll_webview_container.addView(ApConnectionVideoView.SingleInstance());
		} else {
			if (ll_webview_container != null) {
				ll_webview_container.removeAllViews();
				ImageView iv = new ImageView(this);
				iv.setImageResource(CameraModel.getCameraModelByName(TwsDataValue.getTryConnectcamera().getModelName()).getResetPic());
				ll_webview_container.addView(iv);
				// The container's parent is centred so the image sits in the middle, and the cast
				// assumes that parent is a LinearLayout.
				LinearLayout ll = (LinearLayout) ll_webview_container.getParent();
				ll.setGravity(Gravity.CENTER);
			}
		}
	}

	public void clickApOpenSucc(View v) {
		DatabaseManager dManager = new DatabaseManager(this);
		// The incoming intent is reused with camera_uid and its other extras intact, and only its
		// target class is changed.
		Intent intent = this.getIntent();
		intent.setClass(this, AddDeviceApWirelessSettingActivity.class);
		startActivity(intent);
	}

	private boolean isApConnected() {
		// A null SSID is treated as empty before it is matched against the AP SSID for dev_uid.
		String ssid = ConnectionState.getInstance(this).getSsid();
		if (ssid == null)
			ssid = "";
		if (AddDeviceApWirelessSettingActivity.isApSsid(dev_uid, ssid))
			return true;
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
