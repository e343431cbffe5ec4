/*
 * Runs an SD card format on one camera and waits for the outcome, and the back key is blocked
 * while it runs. onCreate looks up the camera by the "camera_uid" extra and registers as its
 * listener. It then sends the format request and starts a tick on the handler that repeats about
 * once a second. IO control replies reach receiveIOCtrlData and are forwarded to the same handler,
 * so the replies and the tick share isSend and times on one thread. Once isSend is set, each tick
 * requests device info, and either that reply or 180 elapsed ticks ends the screen through
 * showSuccess or showFailed.
 */
package com.calvirio.commonlib.activity.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.bean.CameraState;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

import java.util.List;

public class FormatSDCardActivity extends BaseActivity implements IIOTCListener {
	/**
	 * The tick message's what value. It shares the switch in handleMessage with IO control types,
	 * so it must differ from every type handled there.
	 */
	private static final int Result = 161061273;
	/**
	 * Set when a message of type 0x0381 arrives. Until then the tick only counts and shows
	 * progress, and requests no device info.
	 */
	private  boolean isSend;
	private TextView txt_fomartting;
	/**
	 * Counts the ticks handled so far. Ticks come about once a second, so the count shown in the
	 * formatting text is roughly the seconds elapsed.
	 */
	int times = 0;
	private String dev_uid ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formatsdcard);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		Bundle extras = getIntent().getExtras();
		dev_uid =  extras.getString("camera_uid");
		List<IMyCamera> cl = TwsDataValue.cameraList();
		// The uid match ignores case and the first match wins. If nothing matches, camera stays
		// null, no request is sent, and the tick runs until it times out.
		for (IMyCamera camera : cl) {
			if (camera.getUid().equalsIgnoreCase(dev_uid)) {
				this.camera=camera;
				break;
			}
		}
		if(this.camera!=null){
			this.camera.registerIOTCListener(FormatSDCardActivity.this);
			// 0x0380: format external storage request
			this.camera.sendIOCtrl(0,
					0x0380,
					AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0));
		}
		// The first tick is delivered at once, so the text shows 1 right away and then climbs each
		// second.
		handler.sendEmptyMessage(Result);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending ticks, which stops the self-rescheduling timer once the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if(this.camera!=null){
			this.camera.unregisterIOTCListener(FormatSDCardActivity.this);
		}

	}

	@Override
	protected void initView() {
		super.initView();
		txt_fomartting = (TextView) findViewById(R.id.txt_fomartting);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean success) {

	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		Message msg = new Message();
		msg.what = resultCode;
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate,
								 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] imgData, int width, byte[] headerBuf, int num) {

	}

	@Override
	public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap imgBmp) {

	}

	@Override
	public void receiveRGBData(IMyCamera camera, int nData, byte[] rgb, int w,
							   int h) {

	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int avChannel,
									 int recordType, String filePath) {

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
					dismissLoadingProgress();
					// Total and free are read as little-endian 32-bit ints at byte offsets 40 and
					// 44 of the reply. A negative value in either one is reported as failure.
					int total=Packet.byteArrayToInt_Little(data, 40);
					int free=Packet.byteArrayToInt_Little(data, 44);
					// Cancels the next tick, so no further device info request or timeout follows
					// the result.
					handler.removeMessages(Result);
					if(total<0||free<0){
						showFailed();
					}else{
						showSuccess();
					}

					break;
				case 0x0381:
					isSend=true;
					break;
				case Result:
					times++;
					// The 181st tick, about 180 seconds after the first, reports failure and does
					// not reschedule.
					if (times>180){
						showFailed();
						break;
					}
					if (txt_fomartting!=null)
						txt_fomartting.setText( String.format( getString( R.string.tip_formatting) ,times) );
					// Device info is requested only while the camera is connected and in neither
					// reboot state. Otherwise this tick skips the request and the next one checks
					// again.
					if (isSend&&camera.getState()!= CameraState.WillRebooting
							&&camera.getState()!= CameraState.Rebooting&&camera.isConnected()){
						getRemoteData();
					}
					// Reschedules the tick, which keeps the timer alive until the device info
					// reply or the timeout.
					this.sendEmptyMessageDelayed(Result, 1000);
					break;
				default:
					break;
			}
		}

	};
	private void  showFailed(){
		// Reuses the launching intent, so its extras carry over to the next screen along with
		// camera_uid.
		Intent intent = getIntent();
		intent.putExtra("camera_uid", dev_uid);
		intent.setClass(FormatSDCardActivity.this, SDCardFormatFailActivity.class);
		startActivity(intent);
		if (camera != null) {
			camera.unregisterIOTCListener(FormatSDCardActivity.this);
		}
		finish();
	}
	private void  showSuccess(){

		Intent intent = getIntent();
		intent.putExtra("camera_uid", dev_uid);
		intent.setClass(FormatSDCardActivity.this, SDCardFormatSuccessActivity.class);
		startActivity(intent);
		camera.unregisterIOTCListener(FormatSDCardActivity.this);
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Consumes the back key so the screen cannot be left while formatting runs.
			case KeyEvent.KEYCODE_BACK:
				return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	// Requests device info; the response carries the SD card values checked after formatting
	void getRemoteData(){
		if(this.camera!=null){
			this.camera.sendIOCtrl(0,
					AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		}
	}

	public void getFormatStatus(){
		if(this.camera!=null){
			this.camera.sendIOCtrl(0,
					0x0382,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		}
	}
}
