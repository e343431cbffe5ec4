/*
 * Base activity whose helpers send motion-detection and recording settings to the inherited
 * `camera` as IO-control commands on channel 0. Each helper adjusts the request object first, then
 * sends its parseContent() bytes with a fixed command number.
 */
package com.calvirio.commonlib.activity.dg;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.activity.BaseActivity;

public class BaseDgAlarmActivity extends BaseActivity {
	public void getAlarmConfig(){
		// Shows loading progress; nothing in this class hides it.
		showLoadingProgress();
		if(camera != null){
			camera.sendIOCtrl(0, 24646, AVIOCTRLDEFs.SMsgAVIoctrlGetMotiondetectInfoReq.parseContent());
		}
	}
	public void setAlarmConfig(AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq setAlarm) {
		// Forces alarm push on for every setting sent.
		setAlarm.setAlarmPush(1);
		if(setAlarm.getPeriod() !=null) {
			for (int i = 0; i < setAlarm.getPeriod().length; i++) {
				L.i("Schedule", "set[" + i + "]=" + setAlarm.getPeriod()[i].getEnable());
			}
		}
		// With the timer switch off, the schedule is dropped before sending.
		if(setAlarm.getTimerSwitch() ==0){
			setAlarm.setPeriod(null);

		}
		camera.sendIOCtrl(0, 24644, setAlarm.parseContent());
	}
	public void setDisableAllWeek(AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq setAlarm){
		// Clears enable flags from index 1 onward, leaving entry 0 unchanged, before the switch is
		// turned off and the period removed.
		for (int i=1;i<setAlarm.getPeriod().length;i++){
			if (setAlarm.getPeriod()[i].getEnable()==1){
				setAlarm.getPeriod()[i].setEnable(0);
			}
		}
		setAlarm.setTimerSwitch(0);
		setAlarm.setPeriod(null);
		camera.sendIOCtrl(0, 24644, setAlarm.parseContent());
	}

	public void setAlarmConfig(AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg setAlarm){
	}
	public void setVideoConfig(AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq setVideo){

		if (setVideo != null) {
			// Fixes stream type 0 and turns recycle recording and audio on, whatever the caller
			// set.
			setVideo.setStreamType(0);
			setVideo.setRecycleRecEnable(1);
			setVideo.setAudioOn(1);
			camera.sendIOCtrl(0, 24640, setVideo.parseContent());
		}
	}
	public void getVideoConfig(){
		// Sends an 8-byte zero payload as the request body.
		camera.sendIOCtrl(0, 24642, new byte[8]);
	}
}
