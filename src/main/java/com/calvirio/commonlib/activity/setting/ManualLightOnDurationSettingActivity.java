/*
 * Lets the user pick how long a light stays on after being switched on manually, and writes that
 * choice to the camera whose UID comes in the launching intent. A change takes two steps: setConf
 * first asks for the current white-lamp config (8241). When the 8242 reply arrives while isSetting
 * is true, the code edits ManualOnTimes in that reply and sends it back as 8243. Camera replies
 * come in through receiveIOCtrlData and are handled by a Handler keyed on the command type. A 8244
 * reply clears isSetting and closes the screen on success. Preset rows map to minute values in
 * lightOnTime, and the last row opens a popup for a custom number of minutes.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.TwsPopupWindow;

/**
 * 手动打开轨头灯灯光持续时间设定界面
 *
 */
public class ManualLightOnDurationSettingActivity extends BaseActivity implements IIOTCListener{
	public static final int EVENT_LIGHTON_SET_SUCC = 0x00B1;
	private ItemListAdapter adapter;
	private IMyCamera camera;
	private String dev_uid;
	
	private boolean hasPIR=false;
	private int setPos;
	int value;
	
	/**
	 * Preset minutes in row order; the row at position i sets lightOnSeconds to lightOnTime[i]*60,
	 * so row 1 gives 1800.
	 */
	int[] lightOnTime = new int[]{10,30,60};//分钟
	/**
	 * Duration in seconds, the unit stored in the camera config; the list clicks, the popup and
	 * the 8242 handler all read or write it.
	 */
	int lightOnSeconds = 0;//秒
	
	
	//弹出编辑小窗口
	PopupWindow popupWindow;
	int length;
	/**
	 * Last white-lamp config received; setConf's send branch edits and resends it, so a 8242 reply
	 * must arrive before that branch runs.
	 */
	AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg model;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_lighton_duration_setting);
		
		// The UID match ignores case; if no listed camera matches, camera stays null, no listener
		// is registered and getConf sends nothing.
		dev_uid = getIntent().getExtras().getString("camera_uid");
		for (IMyCamera temp: TwsDataValue.cameraList())
			if (temp.getUid().equalsIgnoreCase(dev_uid)){
				this.camera = temp;
				break;
			}
		setTitle(getString(R.string.title_camera_setting_alarm_light_time));
		
		initView();
		if (camera != null)
			camera.registerIOTCListener(this);
	}
	@Override
	protected void initView() {
		super.initView();
		
		final String[] sourceList = getResources().getStringArray(R.array.manual_light_time);
		adapter = new ItemListAdapter(this, sourceList);
		ListView lv = (ListView)findViewById(R.id.listview_itemlist);
		lv.setAdapter(adapter);
		length = sourceList.length;
		//最后一个为自定义
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				adapter.setPos(position);
				adapter.notifyDataSetChanged();
				// The last row is the custom entry and saves nothing until the popup is confirmed.
				if (position == (sourceList.length-1)) {
					//自定义
					popupChangeTimeCustomView();
				}else{
					lightOnSeconds = lightOnTime[position]*60;
					setConf();
				}
			}
		});
		
		getConf();
	}
	
	/**
	 * Runs the messages posted by receiveIOCtrlData, with msg.what holding the command type.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case 8242://白光灯配置
				model = new AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg(data);
				if(!isSetting){
					dismissLoadingProgress();
					lightOnSeconds = model.ManualOnTimes;
					// The selection defaults to the custom row and moves to a preset only on an
					// exact match: 1800 seconds selects row 1, while 900 leaves the custom row
					// selected.
					adapter.setPos(adapter.getCount()-1);
					for (int i = 0; i < lightOnTime.length; i++) {
						if (lightOnSeconds == (lightOnTime[i]*60)) {
							adapter.setPos(i);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}else{
					// A fresh config arrived during a change, and isSetting is already true, so
					// setConf now takes its send branch.
					setConf();
				}
				break;
			case 8244:
				// Clearing the flag means any later change, including a retry after failure,
				// starts again with a fetch.
				isSetting = false;
				AVIOCTRLDEFs.SMsgAVIoctrlCommomResp result = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
			    dismissLoadingProgress();
				if (result.result == 0) {
					finish();
				}else{
					alert(getString(R.string.alert_setting_fail));
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	void popupChangeTimeCustomView () {
		// The popup is built once with its listener; later calls show the same window again.
		if (popupWindow == null) {
			final InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			popupWindow = popupViewFromBottom(R.layout.pop_window_edit_value, new TwsPopupWindow.PopupListener() {
				
				@Override
				public void onShowing(PopupWindow popUpwindow) {
					EditText edt = (EditText)popUpwindow.getContentView().findViewById(R.id.edt_value);
					// The field shows whole minutes by integer division, so 90 seconds shows 1.
					edt.setText(lightOnSeconds/60+"");
					edt.requestFocus();
					imm.toggleSoftInput(50, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				@Override
				public void OnDismiss(PopupWindow popUpwindow) {
					if (isSoftShowing())
						imm.toggleSoftInput(50, 0);
				}
			});
		}else
			popupViewFromBottom(popupWindow);
	}
	
	/**
	 *判断 键盘是否弹出
	 * @return  true is soft showing
	 */
	private boolean isSoftShowing() {
	   //获取当前屏幕的大小
		int screenHeight = getWindow().getDecorView().getHeight();
	   //获取View可见区域的bottom
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		// If the visible frame ends above the bottom of the decor view, the gap is taken to be the
		// soft keyboard.
		return screenHeight - rect.bottom != 0;
	}
	
	
	
	public void popClick(View v) {
		if (v.getId() ==  R.id.btn_cancel) {
			popupWindow.dismiss();
		}else if (v.getId() == R.id.btn_ok) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EditText edt = (EditText)popupWindow.getContentView().findViewById(R.id.edt_value);
					String value = edt.getText().toString().trim();
					try {
						// Input is in minutes. Non-numeric text throws before setConf runs, so the
						// popup stays open and an alert is shown instead.
						lightOnSeconds = 60 * Integer.parseInt(value);
						setConf();
						popupWindow.dismiss();
					} catch (Exception e) {
						alert("please input the numbers");
					}
				}
			});
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			// Unregistering stops camera replies from posting messages to this finished screen.
			camera.unregisterIOTCListener(this);
		}
	}
	

	/**
	 * Only IO-control replies matter on this screen, so the other listener callbacks are left
	 * empty.
	 */
	@Override
	public void receiveChannelInfo(IMyCamera camera, int resultCode, int bitrate) {
		
	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		
	}
	@Override
	public void receiveIOCtrlData(IMyCamera camera, int avChannel, int type,
			byte[] data) {
		// The reply is copied into a Bundle and posted, so parsing and UI updates run on the
		// handler's thread rather than the caller's.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);

		Message msg = new Message();
		msg.what = type;
		msg.setData(bundle);
		handler.sendMessage(msg);
		
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}
	@Override
	public void receiveRecordingData(IMyCamera camera, int avChannel, int stat,
			String tmpSaveFile) {
		
	}
	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] data,
			int readSize, byte[] frameInfo, int dataType) {
		
	}
	
	@Override
	public void initSendAudio(IMyCamera camera, boolean initSendSuccess) {
		
	}

	@Override
	public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int length, int bitmapHeight) {
		
	}
	@Override
	public void receiveFrameData(IMyCamera camera, int frameCount,
			Bitmap bmp) {
		
	}
	
	void getConf () {
		// The progress indicator is dismissed by the 8242 reply when no change is pending, or by
		// the 8244 reply after a save.
		showLoadingProgress();
		if (camera != null)
			camera.sendIOCtrl(0, 8241,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
	}
	boolean isSetting;
	/**
	 * On the first call this only sets the flag and re-fetches. The 8242 handler then calls it
	 * again, and that second call writes lightOnSeconds into model and sends it.
	 */
	private void setConf() {
		if(!isSetting){
			isSetting=true;
			getConf();
		}else{
			model.ManualOnTimes = lightOnSeconds;
			camera.sendIOCtrl(0, 8243,
					model.parseContent());
		}
	}
	
}
