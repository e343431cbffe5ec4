/*
 * Shows why adding a camera failed and lets the user retry or go back to the main screen. initView
 * picks the message from the intent's error_type first, then configType, then the shared
 * try-connect camera's P2P type together with the isApConnect flag. Retry and the Back key behave
 * the same: configType 1 or 2 returns to AddDeviceWirelessActivity, and anything else just closes
 * this screen. The finish button returns to MainActivity.
 */
package com.calvirio.commonlib.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class AddDeviceWirelessSettingFailActivity extends BaseActivity {
	private boolean isApConnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this page is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_add_device_wireless_setting_fail);
		setTitle(getString(R.string.title_add_camera_failed));
		
		if(getIntent()!=null && getIntent().getBooleanExtra("isApConnect", false))
		{
			isApConnect=true;
		}
		initView();
	}

	@Override
	protected void initView() {
		super.initView();

		findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// config types 1 and 2 return to the wireless add page
				if (getIntent().getIntExtra("configType", 0) == 1 || getIntent().getIntExtra("configType", 0) == 2)
					back2Activity(AddDeviceWirelessActivity.class);
				else
					finish();
			}
		});
		findViewById(R.id.btn_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back2Activity(MainActivity.class);
			}
		});

		int error_type = getIntent().getIntExtra("error_type", 0);
		String msg = "";
		// Only positive codes and -101 go through the switch. Zero, which is the default when the
		// extra is missing, and other negatives fall through to the configType and P2P checks
		// below.
		if (error_type > 0 || error_type == -101) {
			switch (error_type) {
			case -101:
				msg = getString(R.string.tip_add_camera_check_network);
				break;
			case 101:
				msg = getString(R.string.tip_add_camera_ap_reset);
				break;
			case 102:
				msg = getString(R.string.tip_add_camera_ap_reset);
				break;
			// Code 105 turns the page into a notice: the title is shown, retry is hidden and the
			// finish button is relabelled.
			case 105:
				((TextView)findViewById(R.id.txt_title)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.title_bind_other_user));
				msg = getString(R.string.tip_camera_exists);
				findViewById(R.id.btnRetry).setVisibility(View.GONE);
				((Button)findViewById(R.id.btn_finish)).setText(getString(R.string.btn_i_got));
				break;
			// Codes 9990 to 9992 share one data-format message.
			case 9990:
			case 9991:
			case 9992:
				msg = getString(R.string.tip_data_format_error);
				break;
			// Any other positive code gets the same AP reset text as 101 and 102.
			default:
				msg = getString(R.string.tip_add_camera_ap_reset);
				break;
			}
			
			((TextView)findViewById(R.id.txt_msg)).setText(msg);
		} else if (getIntent().getIntExtra("configType", 0) == 3) {
			((TextView)findViewById(R.id.txt_msg)).setText(getString(R.string.tip_add_camera_check_network));
		} else {
			// With no error code and a configType other than 3, HichipP2P cameras get a message
			// chosen by isApConnect. Other P2P types, or no shared camera at all, get a third
			// message.
			if (TwsDataValue.getTryConnectcamera() != null && TwsDataValue.getTryConnectcamera().getP2PType() == IMyCamera.CameraP2PType.HichipP2P) {
				if (!isApConnect) {
					((TextView)findViewById(R.id.txt_msg)).setText(getString(R.string.tips_add_camera_fail_1));
				} else {
					((TextView)findViewById(R.id.txt_msg)).setText(getString(R.string.tips_add_camera_fail_3));
				}
			} else {
				((TextView)findViewById(R.id.txt_msg)).setText(getString(R.string.tips_add_camera_fail_2));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back mirrors Retry and consumes the key, so the default back handling does not also
			// run.
			if (getIntent().getIntExtra("configType", 0) == 1 || getIntent().getIntExtra("configType", 0) == 2)
				back2Activity(AddDeviceWirelessActivity.class);
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
