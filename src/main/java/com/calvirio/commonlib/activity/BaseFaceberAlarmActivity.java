package com.calvirio.commonlib.activity;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * Alarm-input config requests of the FB cameras, all sent on channel 0: read (8237, reply 8238)
 * and write (8239, reply 8240). activity.dg.BaseDgAlarmActivity does the same for DG cameras.
 */
public class BaseFaceberAlarmActivity extends BaseActivity {
	public void getAlarmConfig() {
		showLoadingProgress();
		if (camera != null) {
			camera.sendIOCtrl(0, 8237, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
		}
	}

	public void setAlarmConfig(AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg setAlarm) {
		showLoadingProgress();
		camera.sendIOCtrl(0, 8239, setAlarm.parseContent());
	}

	/** Guard all the time: every day's schedule is switched off. */
	public void setDisableAllWeek(AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg setAlarm) {
		for (int i = 1; i < setAlarm.Week.length; i++) {
			setAlarm.Week[i].flag = 0;
		}
		setAlarmConfig(setAlarm);
	}
}
