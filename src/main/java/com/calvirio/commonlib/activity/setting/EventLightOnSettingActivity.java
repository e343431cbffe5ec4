/*
 * Lets the user pick how long the camera's lamp stays on after an alarm and writes that choice to
 * the camera. On start it finds the camera for the intent's uid, fills a list from
 * R.array.alarm_light_time and requests the alarm-input configuration with message 8237. Replies
 * go through receiveIOCtrlData to handler, which parses an 8238 reply into model and marks the
 * matching row, or handles the 8240 reply to a save. A tap edits the lamp time in model and sends
 * it back as 8239; a successful save finishes with LIGHT_SET_SUCC.
 */
package com.calvirio.commonlib.activity.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class EventLightOnSettingActivity extends BaseActivity implements
		IIOTCListener {

	private String dev_uid;
	private IMyCamera camera;
	public static final int EVENT_LIGHTON_SET_SUCC = 0XB1;
	AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
	// Lamp-on durations in minutes, matching the order of R.array.alarm_light_time
	int[] ligntOnTime = { 10, 5, 3, 1 };
	private ItemListAdapter adapter;
	private int setPos;
	private boolean hasPIR = false;
	int length, value;
	public static final int LIGHT_SET_SUCC = 0XB1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_lighton_setting);
		// Needs intent extras holding "camera_uid"; the uid match ignores case and stops at the
		// first hit.
		dev_uid = this.getIntent().getExtras().getString("camera_uid");
		for (IMyCamera mCamera : TwsDataValue.cameraList()) {
			if (mCamera.getUid().equalsIgnoreCase(dev_uid)) {
				camera = mCamera;
				break;
			}
		}
		setTitle(getString(R.string.title_camera_setting_lampAlarm));
		initView();
		// camera stays null if no camera with this uid is in TwsDataValue.cameraList(); the
		// listener is then not registered.
		if (camera != null)
			camera.registerIOTCListener(this);
	}

	@Override
	protected void initView() {
		super.initView();
		// Row positions index straight into ligntOnTime in setConf, so this array must not have
		// more rows than ligntOnTime has entries.
		String[] items = getResources().getStringArray(R.array.alarm_light_time);
		adapter = new ItemListAdapter(this, items);
		ListView list = (ListView) findViewById(R.id.listview_itemlist);
		list.setAdapter(adapter);
		length = items.length;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item, int pos,
					long id) {
				adapter.setPos(pos);
				adapter.notifyDataSetChanged();
				// Each tap saves at once, with no separate confirm step.
				setConf();
			}
		});
		getConf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
	}

	@Override
	public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int avChannel,
			int resultCode) {
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that built the activity and model and adapter change only there; message types other than
	 * 8238 and 8240 are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case 8238: {
				dismissLoadingProgress();
				model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
				if (model.result == 0) {
					for (int index = 0; index < ligntOnTime.length; index++) {
						// Durations run from longest to shortest, so the first one not above the
						// reported time wins: a LampOnTimes of 400 fails 600, passes 300 and
						// selects row 1 (5 minutes). Below 60 no row matches and the selection
						// stays as it was.
						if (model.PolicyInfo.LampInfo.LampOnTimes >= ligntOnTime[index] * 60) {
							adapter.setPos(index);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
				break;
			case 8240: {
				AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
				dismissLoadingProgress();
				if (resp.result == 0) {
					setResult(LIGHT_SET_SUCC);
					finish();
				} else {
					alert(getString(R.string.alert_setting_fail));
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void receiveIOCtrlData(IMyCamera camera, final int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Packs the reply type and payload into a Message so parsing happens in handler rather
		// than in this callback.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rGbDataBMP,
							   int width, int height) {
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean isCreated) {
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int avChannel,
										 byte[] buf, int length, byte[] pFrmInfoBuf, int nFrmInfoBufSize) {
	}
	
	@Override
	public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordType, String fileName) {
	}

	void getConf() {
		this.showLoadingProgress();
		if (camera != null) {
			camera.sendIOCtrl(0,
					8237,
					AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
		}
	}

	private void setConf() {
		if (model != null) {
			// A null model means no 8238 reply has arrived yet, so the tap re-requests the config
			// instead of saving. Only the lamp time changes and the rest of the fetched config
			// goes back as received; tapping row 2 writes 3 × 60 = 180.
			model.PolicyInfo.LampInfo.LampOnTimes = ligntOnTime[adapter.getPos()] * 60;
			camera.sendIOCtrl(0, 8239,
					model.parseContent());
		} else {
			getConf();
		}
	}
}
