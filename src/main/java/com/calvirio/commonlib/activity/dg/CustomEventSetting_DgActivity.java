/*
 * Shows and edits a camera's motion-detection settings: the sensitivity label, the detection-area
 * type and the schedule type. onCreate finds the camera whose uid matches the "camera_uid" extra,
 * builds the views and registers this activity as the camera's listener. Each onResume calls
 * getConf, which asks the base class for the alarm configuration. Replies arrive in
 * receiveIOCtrlData, are wrapped in a Message and posted to handler, which updates the labels.
 * Rows open child setting screens for a result, and result code 177 triggers a refresh.
 */
package com.calvirio.commonlib.activity.dg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class CustomEventSetting_DgActivity extends BaseDgAlarmActivity implements IIOTCListener {

	/**
	 * Request code for the sensitivity screen, matched again in onActivityResult.
	 */
	private static final int SENSITIVITY_SET = 161;
	TextView txt_alarm_siren, txt_alarm_schedule, txt_alarm_area,txt_lamp,txt_lamp_loading;
	TextView txt_area, txt_schedule,txt_sens,txt_sound;
	private String dev_uid;
	/**
	 * Last parsed motion-detect reply; stays null until the first 24647 message arrives.
	 */
	AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model;
	/**
	 * Index into sensLevelList for the current sensitivity; kept between replies.
	 */
	int sensLevel;
	String[] sensLevelList;
	
	/**
	 * Built with no Looper argument, so messages run on the thread that created the activity,
	 * where the labels may be changed.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] byteContent = data.getByteArray("data");

            switch (msg.what) {
                case 24645:
                	// A non-zero first byte requests the configuration again; a zero byte only
                	// hides the progress.
                	if (byteContent[0] != 0) {
                		getConf();
                	}else
                		dismissLoadingProgress();
                    break;
                case 24647:
                	dismissLoadingProgress();
                	model = new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(byteContent);
                	// The loop picks the first SensValues entry that the scaled value reaches or
                	// exceeds; if it is below every entry, sensLevel keeps its previous value.
                	int sens=10*model.getSensitivity();
                	for (int i = 0; i < TwsDataValue.SensValues.length; i++) {
						if (sens >= TwsDataValue.SensValues[i]) {
							sensLevel = i;
							break;
						}
                	}
                	// A sensitivity of zero forces the last index, whatever the loop chose.
                	if(sens==0)
                		sensLevel=TwsDataValue.SensValues.length-1;
                	txt_sens.setText(sensLevelList[sensLevel]);
                	int zoneX=model.getZone()[0].getX();
                	int zoneY=model.getZone()[0].getY();
                	/* full area, centered area or custom area */
                	if((model.getZone()[0].getX()==0 && model.getZone()[0].getY()==0)
                			&& (Math.abs(model.getZone()[0].getX()+model.getZone()[0].getXlen()-704)<3)
                			&& (Math.abs(model.getZone()[0].getY()+model.getZone()[0].getYlen()-576)<3)){
                		// Index 2 is chosen when the first zone starts at 0,0 and ends within 2 of
                		// 704 by 576; for example, x=0 and xlen=703 gives |703-704|=1, which is
                		// below 3.
                		txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[2]);
                	}else if(model.getZone()[0].getX()==117 && model.getZone()[0].getY()==96
                			&& (model.getZone()[0].getXlen()==(int)(586.6666F-model.getZone()[0].getX()+1.0F))
                			&& (model.getZone()[0].getYlen()==(int)(480.0F-model.getZone()[0].getY()+1.0F))){
                		// Index 1 needs a start of 117,96 with xlen=(int)(586.6666-117+1)=470 and
                		// ylen=(int)(480-96+1)=385; any other zone falls through to index 0.
                		txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[1]);
                	}else
                		txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[0]);
                	// A timer switch of 0 shows the full-time text; any other value shows the
                	// custom text.
                	if(model.getTimerSwitch()==0)
                		txt_schedule.setText(getString(R.string.tips_eventtime_fulltime_title));
                	else
                		txt_schedule.setText(getString(R.string.option_search_custom));
                	break;
                default:
                	break;
            }
            super.handleMessage(msg);
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_event_setting);
		// getExtras() must be non-null. The uid comparison ignores case, and the first matching
		// camera wins.
		dev_uid = getIntent().getExtras().getString("camera_uid");
		for (IMyCamera camera : TwsDataValue.cameraList()) {
			if (camera.getUid().equalsIgnoreCase(dev_uid)) {
				this.camera = camera;
				break;
			}
		}
		// Without a match the activity finishes before any views are built or the listener is
		// registered, so onDestroy has to check camera for null.
		if (camera == null) {
			finish();
			return;
		}
		// txt_sens is looked up before initView because initView hides it when the camera has a
		// lamp.
		txt_sens=(TextView) findViewById(R.id.txt_sens);
		sensLevelList=getResources().getStringArray(R.array.motion_detection_sensitivity);
		setTitle(getResources().getString(R.string.title_advance_setting));
		initView();
		camera.registerIOTCListener(this);
	}
	@Override
	protected void initView() {
		super.initView();
		txt_alarm_siren = (TextView) findViewById(R.id.txt_alarm_siren);
		txt_alarm_schedule = (TextView) findViewById(R.id.txt_alarm_schedule);
		txt_alarm_area = (TextView) findViewById(R.id.txt_alarm_area);
		txt_lamp = (TextView) findViewById(R.id.txt_lamp);
		txt_lamp_loading=(TextView) findViewById(R.id.txt_lamp_loading);
		txt_area=(TextView) findViewById(R.id.txt_area);
		txt_schedule=(TextView) findViewById(R.id.txt_schedule);
		txt_sound=(TextView) findViewById(R.id.txt_sound);
		// With a lamp, the siren and lamp rows and their dividers are shown and the sensitivity
		// text is hidden.
		if(camera.hasLamp()){/* with lamp */
			((LinearLayout) txt_alarm_siren.getParent()).setVisibility(View.VISIBLE);
			((LinearLayout) txt_lamp.getParent()).setVisibility(View.VISIBLE);
			findViewById(R.id.split_audio).setVisibility(View.VISIBLE);
			findViewById(R.id.split_lamp).setVisibility(View.VISIBLE);
			txt_sens.setVisibility(View.GONE);
		}else{/* without lamp */
			((LinearLayout) txt_alarm_siren.getParent()).setVisibility(View.GONE);
			((LinearLayout) txt_lamp.getParent()).setVisibility(View.GONE);
			findViewById(R.id.split_audio).setVisibility(View.GONE);
			findViewById(R.id.split_lamp).setVisibility(View.GONE);
			/* hide the view in front of every hidden row */
			int count=((LinearLayout) txt_alarm_area.getParent()).getChildCount();
			// Starting at 1, each GONE LinearLayout child also hides the child just before it. For
			// example, children [divider, row(GONE)] leave the divider hidden as well.
			for (int i = 0; i < count; i++) {
				if(i>0){
					if(((LinearLayout) txt_alarm_area.getParent()).getChildAt(i).getVisibility()==View.GONE
							&& ((LinearLayout) txt_alarm_area.getParent()).getChildAt(i) instanceof LinearLayout
							&&((LinearLayout) txt_alarm_area.getParent()).getChildAt(i-1) instanceof View)
					((LinearLayout) txt_alarm_area.getParent()).getChildAt(i-1).setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from a child screen, so the labels reload.
		getConf();
	}
	
	/**
	 * Copies this activity's extras, including camera_uid, into the child intent; the request code
	 * depends on which row was tapped.
	 */
	public void goSetting(View view){
		Intent data=new Intent();
		data.putExtras(getIntent());
		int mRequestCode = 0;
		if(view.getId()==R.id.ll_setSensitivity){
			mRequestCode=SENSITIVITY_SET;
			data.setClass(this, SensitivitySetting_DgActivity.class);
		}else if(view.getId()==R.id.ll_alarmSchedule){
			mRequestCode=getRequestCode(R.id.ll_alarmSchedule);
			data.setClass(this, GuardSchedule_DgActivity.class);
		}else if(view.getId()==R.id.ll_alarmArea){
			mRequestCode=getRequestCode(R.id.ll_alarmArea);
			data.setClass(this, GuardAreaSetting_DgActivity.class);
		}
		
		startActivityForResult(data, mRequestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==SENSITIVITY_SET){
			// The result index counts from the opposite end of sensLevelList; with 5 entries,
			// index 0 shows entry 4.
			if(resultCode==177){
				int index=data.getIntExtra("data", 0);
				txt_sens.setText(sensLevelList[sensLevelList.length-1-index]);
				getConf();
			}
		}else if(requestCode==getRequestCode(R.id.ll_lampAlarm)){
			if(resultCode==177){
				getConf();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// camera is null when onCreate finished early.
		if (camera != null) {
			camera.unregisterIOTCListener(this);
		}
	}

	/**
	 * Single entry point for reloading the alarm configuration from the camera.
	 */
	void getConf(){
		getAlarmConfig();
	}
	/**
	 * Only receiveIOCtrlData does work; the other listener callbacks are left empty.
	 */
	@Override
	public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
		
	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int bmpWidth, long timeStamp,
			int playRate, int width, int height, int flag) {
		
	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		// msg.what carries the IO control type that the handler switches on, and the payload
		// travels under the "data" key.
		Bundle bd = new Bundle();
        bd.putInt("sessionChannel", sessionChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(IMyCamera camera, int sessionChannel,
			Bitmap bmp) {
		
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] imgBuff, int nWidth, byte[] _inBuf, int _inBufSize) {

	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean isSended) {
		
	}
	
	@Override
	public void receiveRGBData(IMyCamera camera, int sessionChannel,
			byte[] imgBuff, int width, int height) {
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int sessionChannel,
			int recordType, String savePath) {
		
	}
}
