/*
 * Guides the user through the wireless-setup note before Wi-Fi configuration, and nudges them
 * toward the reset guide when the camera seems unreachable. The intent flags isApConnect and
 * isDefaultAp choose the texts shown and which setup screen configWifiSsid opens next, always
 * reusing the incoming intent. Outside default-AP mode, a delayed ALERT_RESET message fires after
 * 90 seconds. The handler then offers a reset dialog unless checkIsConnected reports a live
 * session, and re-arms the timer when the dialog closes. onPause, onDestroy and go2Reset cancel
 * the pending message, and onResume arms it again.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.ConnectionState;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

public class AddDeviceWirelessNoteActivity extends BaseActivity {
	String dev_uid;
	TextView txt_music_heard_not;
	private boolean isApConnect;
	private boolean isDefaultAp;

	/**
	 * Clears the dialog flag and any pending reminder before leaving, and drops fromSetting so the
	 * reset screen does not receive it.
	 */
	public void go2Reset() {
		isShowlingMsg = false;
		handler.removeMessages(ALERT_RESET);
		Intent intent = this.getIntent();
		if (intent.hasExtra("fromSetting")) {
			intent.removeExtra("fromSetting");
		}
		intent.setClass(this, AddDeviceWirelessResetNoteActivity.class);
		handler.removeMessages(ALERT_RESET);
		startActivity(intent);
	}

	/**
	 * True while the reset dialog is open, and timerMsg will not schedule another reminder while
	 * it is set.
	 */
	private boolean isShowlingMsg;
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A connected session suppresses the dialog, and nothing here re-arms the timer, so
			// reminders stop until timerMsg is called again, for example from onResume.
			if (!checkIsConnected()) {
				isShowlingMsg = true;
				showYesNoDialog(getString(R.string.dialog_msg_prompt_reset), "",
						getString(R.string.btn_go_reset),
						getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// -1 is DialogInterface.BUTTON_POSITIVE, the go-reset button, and
								// cancel only closes the dialog. Either way the flag is cleared
								// and the 90-second reminder is scheduled again.
								if (which == -1) {
									go2Reset();
								}
								isShowlingMsg = false;
								timerMsg();
							}
						});
			}
			return false;
		}
	});
	public static final int ALERT_RESET = 0x9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_configwifi_note);
		if (getIntent() != null) {
			if (getIntent().getBooleanExtra("isApConnect", false)) {
				isApConnect = true;
			}
		}

		// No extras closes the screen. A bundle without camera_uid here leaves dev_uid null.
		Bundle mfUid = this.getIntent().getExtras();
		if (mfUid != null) {
			dev_uid = mfUid.getString("camera_uid");
		} else {
			finish();
		}
		if (getIntent().getBooleanExtra("isDefaultAp", false)) {
			isDefaultAp = true;
		}
		this.setTitle(getText(R.string.title_add_camera));

		ConnectionState.getInstance(AddDeviceWirelessNoteActivity.this).CheckConnectState();

		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		txt_music_heard_not = (TextView) findViewById(R.id.txt_music_heard_not);
		txt_music_heard_not.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		txt_music_heard_not.getPaint().setAntiAlias(true);// 抗锯齿 
		txt_music_heard_not.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2Reset();
			}
		});
		// The first reminder is armed only outside default-AP mode and only when no session is
		// connected yet. The later timerMsg call in onResume will not duplicate it because of the
		// hasMessages check.
		if (!isDefaultAp) {
			if (!checkIsConnected()) {
				timerMsg();
			}
		}

		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView txt_music_heard_not = (TextView) findViewById(R.id.txt_music_heard_not);
		Button btnConfirmNote = (Button) findViewById(R.id.btnConfirmNote);
		// Inside this branch isDefaultAp is true, so each conditional picks its default-AP
		// resource and the reset link is hidden. The else branch gets the plain wireless texts.
		if (isDefaultAp) {
			textView1.setText(getString(isDefaultAp ? R.string.tips_add_camera_default_ap : R.string.tips_add_camera_wireless));
			txt_music_heard_not.setVisibility(View.GONE);
			btnConfirmNote.setText(getString(isDefaultAp ? R.string.btn_poweron_complete : R.string.btn_music_heard));
			Button btn_music_heard = (Button) findViewById(R.id.btn_music_heard);
			btn_music_heard.setText(getString(isDefaultAp ? R.string.ready : R.string.btn_music_heard));
			txt_music_heard_not.setText(isDefaultAp ? R.string.btn_how_reset : R.string.btn_music_heard);
		} else {
			textView1.setText(getString(isDefaultAp ? R.string.tips_add_camera_default_ap : R.string.tips_add_camera_wireless));
			btnConfirmNote.setText(getString(isDefaultAp ? R.string.btn_poweron_complete : R.string.btn_music_heard));
		}

	}

	private boolean isApConnected() {
		String ssid = ConnectionState.getInstance(this).getSsid();
		if (ssid == null)
			ssid = "";
		// Counts as being on the camera's AP only when the intent flagged an AP connection and the
		// current SSID matches the AP name for dev_uid. A null SSID becomes empty first.
		if (isApConnect && AddDeviceApWirelessSettingActivity.isApSsid(dev_uid, ssid))
			return true;
		return false;
	}

	public boolean checkIsConnected() {
		DatabaseManager dManager = new DatabaseManager(this);
		// Connected means the camera being tried has a live session that does not run through its
		// own access point.
		if (TwsDataValue.getTryConnectcamera() != null && TwsDataValue.getTryConnectcamera().isSessionConnected()
				&& !isApConnected())
			return true;
		return false;
	}

	public void configWifiSsid(View v) {
		if (checkIsConnected()){//connecting & camera's resp
			return;
		}
		handler.removeMessages(ALERT_RESET);
		Intent intent = this.getIntent();
		// Without an AP connection the next screen is the normal Wi-Fi setting. With one,
		// default-AP mode goes straight to the AP Wi-Fi setting, and other cases first show the AP
		// connection note.
		if (!isApConnect) {
			intent.setClass(this, AddDeviceWirelessSettingActivity.class);
		} else {
			if (isDefaultAp) {
				intent.setClass(this, AddDeviceApWirelessSettingActivity.class);
			} else {
				intent.setClass(this, AddDeviceWirelessApConnectionNoteActivity.class);
			}
		}
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isDefaultAp) {
			timerMsg();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeMessages(ALERT_RESET);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(ALERT_RESET);
		// Passes the camera-power image view to TwsTools for recycling before requesting garbage
		// collection.
		TwsTools.recycleImageById(this, R.id.img_camera_power);
		System.gc();
	}

	void timerMsg(){
		// Schedules at most one pending ALERT_RESET, 90000 ms or 90 s out, and never while the
		// dialog is showing.
		if (!isShowlingMsg && !handler.hasMessages(ALERT_RESET)) {
			handler.sendEmptyMessageDelayed(ALERT_RESET, 90000);
		}
	}
}
