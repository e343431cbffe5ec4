/*
 * Reads and sets a camera's speaker volume through a slider. onCreate finds the camera whose UID
 * came in the intent extras, builds the view, and registers this screen as the camera's listener.
 * initView asks the device for its current volume with command 8261. Listener callbacks are
 * repackaged as Messages for the Handler: reply 8262 positions the slider, and reply 8264 confirms
 * a change. Releasing the slider sends command 8263 with the chosen value scaled to the device's
 * range.
 */
package com.calvirio.commonlib.activity.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class AudioSettingActivity extends BaseActivity implements IIOTCListener {

	TextView txt_audio_output_value;
	SeekBar seekbar_audio_output;

	private IMyCamera camera;
	private AVIOCTRLDEFs.SMsgAVIoctrlCmdSpkVolCfgResp audio_attr;
	private static final int Reconnect = 0xC1;//193

	private String dev_uid;
	/**
	 * Slider progress runs from 0 to maxOutputValue - 1 and is shown to the user as 1 to
	 * maxOutputValue.
	 */
	private int maxOutputValue = 100;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_setting);
		Bundle bundle = getIntent().getExtras();
		dev_uid = bundle.getString("camera_uid");
		// The UID match ignores case, and the first matching camera wins.
		for(IMyCamera camera : TwsDataValue.cameraList()) {
			if(camera.getUid().equalsIgnoreCase(dev_uid)) {
				this.camera = camera;
				break;
			}
		}
		// With no match the screen closes before any view setup or listener registration, which is
		// why onDestroy checks camera for null.
		if(camera == null) {
			finish();
			return;
		}
		setTitle(getString(R.string.title_camera_setting_audio));
		initView();
		camera.registerIOTCListener(this);
	}
	@Override
	protected void initView() {
		super.initView();

		txt_audio_output_value = (TextView) findViewById(R.id.txt_audio_output_value);

		seekbar_audio_output = (SeekBar) findViewById(R.id.seekbar_audio_output);
		seekbar_audio_output.setMax(maxOutputValue -1);
		seekbar_audio_output.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Sending is blocked until a volume reply has been decoded.
				if(audio_attr == null) {
					return;
				}
				// Example: progress 49 gives vol 50; a lamp camera then gets ceil(61 * 50 / 100) =
				// ceil(30.5) = 31, and other cameras get 50.
				int vol = seekbar_audio_output.getProgress() + 1;
				camera.sendIOCtrl(
						0,
						8263,
						AVIOCTRLDEFs.SMsgAVIoctrlCmdSpkCfgReq.parseContent((int)Math.ceil(getAudio_Output_Pecent() * vol / 100)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress,
										  boolean arg2) {
				txt_audio_output_value.setText(String.valueOf(progress + 1));
			}
		});

		getAudioSetting();
	}

	boolean save() {
		return true;
	}

	private void getAudioSetting() {
		showLoadingProgress();
		// The request has an empty payload, and its reply is handled as case 8262.
		camera.sendIOCtrl(0, 8261, new byte[0]);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages from receiveSessionInfo carry no bundle, so data is null for them.
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
				// Reply to the set command from onStopTrackingTouch.
				case 8264://音量设置
					audio_attr = new AVIOCTRLDEFs.SMsgAVIoctrlCmdSpkVolCfgResp(data);
					if(audio_attr.getRet() == 0) {
						TwsToast.showToast(AudioSettingActivity.this, getString(R.string.success));
					}
					break;
				case 8262://获取设置音量
					dismissLoadingProgress();

					audio_attr = new AVIOCTRLDEFs.SMsgAVIoctrlCmdSpkVolCfgResp(data);
					if(audio_attr.getRet() == 0) {
						// Reverses the send scaling. Example: a lamp camera reporting 31 gives 31
						// * 100 / 61 = 50.8, truncated to 50, then lowered to 49, so the label
						// shows 50 again. A full-scale value of 100 is not lowered.
						int progress = (int) (audio_attr.getVol() * 100 / getAudio_Output_Pecent() );
						if(progress < 100) {
							progress--;
						}
						seekbar_audio_output.setProgress(progress);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};


	/**
	 * The device's full-scale volume is 61 for cameras with a lamp and 100 for the rest.
	 */
	private float getAudio_Output_Pecent() {
		if(camera.hasLamp()) {
			return 61;
		} else {
			return 100;
		}
	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		// Only the result code is passed on, with no bundle, so it reaches the switch with data
		// null.
		Message msg = new Message();
		msg.what = resultCode;
		handler.sendMessage(msg);
	}
	@Override
	public void receiveChannelInfo(IMyCamera camera, int resultCode, int sessionChannel) {

	}
	@Override
	public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int what, byte[] data) {
		// The channel goes both in arg1 and in the bundle. The handler itself reads only what and
		// data.
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = sessionChannel;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitmap, int voltage, int battery, int timestamp, int tz) {

	}

	/**
	 * Moves focus to the second child of the clicked row.
	 */
	public void doClickLL(View view) {
		((LinearLayout)view).getChildAt(1).requestFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// camera stays null when onCreate finished early, and then no listener was registered.
		if(camera != null) {
			camera.unregisterIOTCListener(this);
		}
	}


	@Override
	public void initSendAudio(IMyCamera camera, boolean on) {

	}

	@Override
	public void receiveRGBData(IMyCamera camera, int width, byte[] rgb_data, int total_num, int camera_hashcode) {

	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] image, int bufSize, byte[] av_data, int total_num_count) {

	}

	@Override
	public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {

	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int video_quality, int video_recording, String path) {

	}
}
