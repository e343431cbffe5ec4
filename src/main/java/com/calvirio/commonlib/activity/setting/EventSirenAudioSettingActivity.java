/*
 * Lets the user choose which alarm sound the camera plays and writes that choice to the camera. It
 * fetches the alarm-input configuration with message 8237, parses the 8238 reply into model in
 * handler, saves an edited model with 8239 and acts on the 8240 result. List rows come from
 * R.array.alarm_siren_type and map to AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios shifted by
 * one, since audios entry 0 has no row. A successful save returns the chosen sound name, or "off",
 * to the caller with result code 1001.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class EventSirenAudioSettingActivity extends BaseActivity implements
		IIOTCListener {

	private String dev_uid;
	private IMyCamera camera;
	public static final int EVENT_LIGHTON_SET_SUCC = 0XB1;
	AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
	private ItemListAdapter adapter;
	private int setPos;
	private boolean hasPIR = false;
	int length, value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_siren_audio_setting);
		// getExtras() must not be null here; when no camera matches the uid, camera stays null and
		// getConf sends nothing.
		dev_uid = this.getIntent().getExtras().getString("camera_uid");
		for (IMyCamera mCamera : TwsDataValue.cameraList()) {
			if (mCamera.getUid().equalsIgnoreCase(dev_uid)) {
				camera = mCamera;
				break;
			}
		}
		setTitle(getString(R.string.lab_alarm_sound));
		initView();
		// camera stays null if no camera with this uid is in TwsDataValue.cameraList(); the
		// listener is then not registered.
		if (camera != null)
			camera.registerIOTCListener(this);
	}

	@Override
	protected void initView() {
		super.initView();
		// Row i stands for audios[i + 1], so this array must have at most audios.length - 1
		// entries or setConf indexes past the end of audios.
		String[] items = getResources().getStringArray(
				R.array.alarm_siren_type);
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
	 * Bound to the looper of the thread that built the activity, so model and adapter change only
	 * there; message types other than 8238 and 8240 fall through to default and are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case 8238: {
				dismissLoadingProgress();
				model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
				L.i("test", model.result + "," +model.PolicyInfo.AudioInfo.AudioLinkEn);
				if (model.result == 0) {
						String defaultAudio=TwsTools.getString(AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios[0].getBytes());
						String name=TwsTools.getString(model.PolicyInfo.AudioInfo.audioBts);
						// When the camera reports the default sound (audios[0]), no row is
						// selected because that entry has no row. A name that matches no entry
						// likewise leaves the selection unchanged.
						if(!name.equals(defaultAudio)) {
							for (int index = 0; index < AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios.length; index++) {
								String audio = AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios[index];
								if (audio.equals(TwsTools.getString(model.PolicyInfo.AudioInfo.audioBts))) {
									// The list omits the first (default) audio entry
									adapter.setPos(index - 1);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						}
				}
			}
				break;
			case 8240: {
				AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
				dismissLoadingProgress();
				if (resp.result == 0) {
					// model is not null here because setConf sends 8239 only after an 8238 reply
					// has set it. setConf never changes AudioLinkEn, so "off" reflects the value
					// the camera reported, not anything the user picked.
					String audio = TwsTools.getString(model.PolicyInfo.AudioInfo.audioBts);
					if(model.PolicyInfo.AudioInfo.AudioLinkEn!=1){
						audio="off";
					}
					Intent intent=new Intent();
					intent.putExtra("result",audio);
					setResult(1001,intent );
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

	/**
	 * Copies the reply type and payload into a Message so handler parses them instead of this
	 * callback.
	 */
	@Override
	public void receiveIOCtrlData(IMyCamera camera, final int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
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
		// A null model means the config has not arrived yet, so the tap re-requests it instead of
		// saving.
		if (model == null) {
			getConf();
		} else {
			// The sound is set to play once, and row pos selects audios[pos + 1]; tapping row 0
			// stores the bytes of audios[1]. The rest of the fetched config is sent back
			// unchanged.
			model.PolicyInfo.AudioInfo.PlayTims = 1;
			model.PolicyInfo.AudioInfo.audioBts = AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios[adapter.getPos()+1].getBytes();
			camera.sendIOCtrl(0, 8239,
					model.parseContent());
		}
	}
}
