/*
 * Shows how long the white lamp stays on when switched on manually, and opens the manual-duration
 * and light-schedule screens. getConf sends an IO-control request of type 8241 on channel 0 on
 * create and on each resume. A type 8242 reply comes back through receiveIOCtrlData and handler,
 * is parsed as the white-lamp config, and its ManualOnTimes is formatted into hours, minutes and
 * seconds. When the manual-duration screen returns SETTING_SUCC, the label shows the chosen entry
 * from the manual_light_time array.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class LampSettingActivity extends BaseActivity implements IIOTCListener {
    /**
     * Result code the manual-duration screen must return for onActivityResult to update the label.
     */
    public static final int SETTING_SUCC = 0x9001;
    private String dev_uid;
    int[] ligntOnTime = new int[]{10,30,60};
    int selectPos;
    String[] timeList;
    AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg model;
    TextView txt_time;
    public LampSettingActivity() {
    }
    boolean hasPIR;
    @Override
    protected void onResume() {
        super.onResume();
        getConf();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lamp_setting);
        // Takes the first camera whose uid matches ignoring case; with no match the listener is
        // not registered and getConf sends nothing.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                break;
            }
        }
        txt_time = (TextView) findViewById(R.id.txt_time);
        timeList = getResources().getStringArray(R.array.manual_light_time);
        setTitle(this.getResources().getString(R.string.lab_camera_setting_lamp));
        initView();
        if(camera!=null)
            camera.registerIOTCListener(this);
        getConf();
    }
    @Override
    protected void initView() {
        super.initView();
        txt_time = (TextView) findViewById(R.id.txt_time);
    }
    /**
     * Picks the target screen from the clicked view; any other view leaves requestCode at 0 and
     * nothing is started.
     */
    public void goSetting(View view){
        Intent intent = new Intent();
        // Forwards this screen's extras, including camera_uid, to the opened screen.
        intent.putExtras(this.getIntent());
        int requestCode = 0;
        if(view.getId() == R.id.ll_setLampDurationManual ){
            requestCode = getRequestCode(R.id.ll_setLampDurationManual);
            intent.setClass(this, ManualLightOnDurationSettingActivity.class);
        }else if(view.getId() == R.id.ll_lampTiming ){
            requestCode = getRequestCode(R.id.ll_lampTiming);
            intent.setClass(this, LightOnScheduleActivity.class);
        }
        if(requestCode != 0)startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == getRequestCode(R.id.ll_setLampDurationManual) ){
            if(resultCode==SETTING_SUCC){
                int pos = data.getIntExtra("data", 0);
                // Shows entry length minus pos of the array, counting from the end; with three
                // entries, pos 1 gives index 2, the last one.
                txt_time.setText(timeList[timeList.length-pos]);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(camera!=null){
            camera.unregisterIOTCListener(this);
        }
    }
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            byte[] buf = data.getByteArray("data");
            switch (msg.what)
            {
                case 8242:
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg(buf);
                    // ManualOnTimes is treated as seconds, e.g. 3725 gives h=1, min=2, se=5.
                    int se = model.ManualOnTimes%60;
                    int min = (model.ManualOnTimes%3600)/60;
                    int h = (model.ManualOnTimes)/3600;
                    String t_short_hours = getString(R.string.short_hours);
                    String t_short_munutes = getString(R.string.short_minutes);
                    String t_short_searchs = getString(R.string.short_seconds);
                    String t;
                    // With hours present, a non-zero second count always prints minutes too, so
                    // 3605 shows "1 h 0 min 5 s" in the localized units, 3600 shows only hours,
                    // and 0 total leaves the label empty.
                    if(h>0){
                        if(se>0){
                            t = String.format("%d %s %d %s %d %s", h,t_short_hours,min,t_short_munutes,se,t_short_searchs);
                        }else if(min>0){
                            t = String.format("%d %s %d %s", h,t_short_hours,min,t_short_munutes);
                        }else {
                            t = String.format("%d %s", h,t_short_hours);
                        }
                    }else{
                        if(min>0&&se>0){
                            t = String.format("%d %s %d %s", min,t_short_munutes,se,t_short_searchs);
                        }else if(min>0){
                            t = String.format("%d %s", min,t_short_munutes);
                        }else if(se>0){
                            t = String.format("%d %s", se,t_short_searchs);
                        }else t = "";
                    }
                    txt_time.setText(t);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    void getConf(){
        // The progress indicator is dismissed only when a 8242 reply arrives.
        showLoadingProgress();
        if(camera!=null)
            camera.sendIOCtrl(0, 8241, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
    }
    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) { }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel,int avIOCtrlMsgType, byte[] data) {
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

	@Override
	public void initSendAudio(IMyCamera camera, boolean isOK) {}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate,
			int frameRate, int onlineNum, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int avChannel,
			int recordStatus, String path) {}

	@Override
	public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] bytImg, int length, byte[] bytHeader, int headerlen) {}

	@Override
	public void receiveRGBData(IMyCamera camera, int chanelId, byte[] pRGBFrame, int width, int height) {}
}
