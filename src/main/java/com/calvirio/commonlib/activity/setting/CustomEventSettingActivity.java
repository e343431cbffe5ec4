/*
 * Shows a summary of one camera's event-alarm settings and opens a dedicated screen for each of
 * them. onCreate finds the camera whose uid came in the intent and registers the activity as its
 * IOTC listener. Every onResume requests the alarm configuration through getConf. Replies arrive
 * in receiveIOCtrlData and are forwarded to the handler, which parses them and fills the labels
 * for lamp duration, sensitivity, guard area, schedule and siren sound. Tapping a row starts a
 * child screen for a result, and some results trigger another fetch.
 */
package com.calvirio.commonlib.activity.setting;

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
import com.calvirio.commonlib.activity.BaseFaceberAlarmActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.GuardScheduleModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

import java.util.List;

public class CustomEventSettingActivity extends BaseFaceberAlarmActivity implements IIOTCListener {

    private String dev_uid;
    /**
     * Request code for the sensitivity screen. The other rows get their codes from getRequestCode,
     * so this one is the only request code defined in this class.
     */
    private static final int SENSITIVITY_SET = 0xa1;
    TextView txt_alarm_siren,txt_alarm_schedule,txt_alarm_area,txt_lamp,txt_lamp_loading,
             txt_area,txt_schedule,txt_sound;
    /**
     * Holds the most recently parsed alarm configuration. Each 8238 reply replaces it.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
    /**
     * Keeps its previous value when no threshold in TwsDataValue.SensValues matches, so the label
     * can show an index left over from an earlier reply.
     */
    int sensLevel;
    String [] sensLevelList;
    TextView txt_sens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_event_setting);
        // The lookup compares uids without regard to case.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        for(IMyCamera camera : TwsDataValue.cameraList()){
            if(camera.getUid().equalsIgnoreCase(dev_uid)){
                this.camera = camera;
                break;
            }
        }
        // If no camera matches, the activity finishes before any view is bound or the listener is
        // registered. onDestroy guards against the null camera for this reason.
        if(camera == null){
            finish();
            return;
        }
        txt_sens = (TextView) findViewById(R.id.txt_sens);
        sensLevelList = getResources().getStringArray(R.array.motion_detection_sensitivity);
        setTitle(getResources().getString(R.string.title_advance_setting));
        initView();
        // The listener is registered only after initView, so handler callbacks always find the
        // labels bound.
        camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        txt_alarm_siren=(TextView) findViewById(R.id.txt_alarm_siren);
        txt_alarm_schedule=(TextView) findViewById(R.id.txt_alarm_schedule);
        txt_alarm_area=(TextView) findViewById(R.id.txt_alarm_area);
        txt_lamp=(TextView) findViewById(R.id.txt_lamp);
        txt_lamp_loading=(TextView) findViewById(R.id.txt_lamp_loading);
        txt_area=(TextView) findViewById(R.id.txt_area);
        txt_schedule=(TextView) findViewById(R.id.txt_schedule);
        txt_sound=(TextView) findViewById(R.id.txt_sound);
        // Cameras with a lamp show the siren and lamp rows and their separators but hide the
        // sensitivity label. Other cameras hide those rows instead.
        if(camera.hasLamp()){
            ((LinearLayout)txt_alarm_siren.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout)txt_lamp.getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.split_audio).setVisibility(View.VISIBLE);
            findViewById(R.id.split_lamp).setVisibility(View.VISIBLE);
            txt_sens.setVisibility(View.GONE);
        }else{
            ((LinearLayout)txt_alarm_siren.getParent()).setVisibility(View.GONE);
            ((LinearLayout)txt_lamp.getParent()).setVisibility(View.GONE);
            findViewById(R.id.split_audio).setVisibility(View.GONE);
            findViewById(R.id.split_lamp).setVisibility(View.GONE);
            // Walks the children of the area row's container. For each hidden LinearLayout after
            // the first child, it also hides the sibling just before it, so a separator is not
            // left above a row that is gone.
            final int count = ((LinearLayout)txt_alarm_area.getParent()).getChildCount();
            for(int i = 0; i < count; i++){
                if(i > 0
                        && ((LinearLayout)txt_alarm_area.getParent()).getChildAt(i).getVisibility() == View.GONE
                        && ((LinearLayout)txt_alarm_area.getParent()).getChildAt(i) instanceof LinearLayout
                        && ((LinearLayout)txt_alarm_area.getParent()).getChildAt(i - 1) instanceof View){
                    ((LinearLayout)txt_alarm_area.getParent()).getChildAt(i - 1).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getConf();
    }

    /**
     * Click handler for the setting rows. The incoming extras, including camera_uid, are copied so
     * that each child screen can find the same camera. Only the five row ids listed here pick a
     * target class.
     */
    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());

        int request = 0;
        if( v.getId() == R.id.ll_setSensitivity) {
            request = SENSITIVITY_SET;
            intent.setClass(CustomEventSettingActivity.this,
                    SensitivitySettingActivity.class);
        }else if( v.getId() == R.id.ll_alarmSchedule) {
            request = getRequestCode(R.id.ll_alarmSchedule);
            intent.setClass(CustomEventSettingActivity.this, GuardScheduleActivity.class);
        }else if( v.getId() == R.id.ll_alarmArea) {
            request = getRequestCode(R.id.ll_alarmArea);
            intent.setClass(CustomEventSettingActivity.this, GuardAreaSettingActivity.class);
        }else if( v.getId() == R.id.ll_lampAlarm) {
            request = getRequestCode(R.id.ll_lampAlarm);
            intent.setClass(CustomEventSettingActivity.this, EventLightOnSettingActivity.class);
        }else if( v.getId() == R.id.ll_lampSiren) {
            request = getRequestCode(R.id.ll_lampSiren);
            intent.setClass(CustomEventSettingActivity.this, EventSirenAudioSettingActivity.class);
        }

        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sensitivity and lamp-alarm screens are acted on here when they return 177.
        // Because onResume runs after onActivityResult, getConf runs again on every return
        // regardless.
        if(requestCode == SENSITIVITY_SET  ) {
            if (resultCode == 177) {
                int level = data.getIntExtra("data", 0);
                // The returned level indexes the label array from the end. With four labels, level
                // 0 shows index 3 and level 3 shows index 0.
                txt_sens.setText(""+sensLevelList[sensLevelList.length - 1 - level]);
                getConf();
            }
         }else if(requestCode == getRequestCode(R.id.ll_lampAlarm)){
            if (resultCode == 177) {
                getConf();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops the camera from calling back into a destroyed activity.
        if(camera!= null )  camera.unregisterIOTCListener(this);
    }

    /**
     * Single entry point for refreshing the summary. It is called from onResume, from result
     * handling, and after a failed 8240 reply.
     */
    void getConf(){
        getAlarmConfig();
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity.
     * Camera callbacks posted to it therefore update views on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bmp = msg.getData();
            byte[] data = bmp.getByteArray("data");
            switch(msg.what){
                // Reply with the alarm configuration. The loading progress is dismissed before
                // parsing, so it also closes when the data check below stops early.
                case 8238:
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
                    // An early break leaves every label showing its previous text.
                    if(model.PolicyInfo == null || model.PolicyInfo.LampInfo == null){
                        // 数据错误
                        break;
                    }
                    // Integer division truncates, so 150 is shown as 2 minutes.
                    txt_lamp_loading.setText((model.PolicyInfo.LampInfo.LampOnTimes/60) + " " + getString(R.string.minutes));
                    // Scales the device value by ten and takes the first index whose threshold it
                    // meets. With Sensitive 5, sens is 50, and the first SensValues entry at or
                    // below 50 gives the level.
                    int sens = model.MoveCell.Sensitive*10;
                    for(int i = 0; i < TwsDataValue.SensValues.length; i++){
                        if(sens >= TwsDataValue.SensValues[i]){
                            sensLevel = i;
                            break;
                        }
                    }
                    txt_sens.setText(""+sensLevelList[sensLevel]);

                    int fullX = 117;
                    int fullY = 96;
                    // The default-area test takes the start point as offsets from 117 and 96 and
                    // expects a matching end point. It also checks the start, so only the preset
                    // (117,96)-(588,481) counts as the default area.
                    int left = fullX - model.MoveCell.RectArea[0].StartPoint.x;
                    int top = fullY - model.MoveCell.RectArea[0].StartPoint.y;
                    // 默认区域的终点坐标
                    int right = 705 - fullX - left;
                    int bottom = 577 - fullY - top;
                    // The full-frame test runs first. Start (0,0) with end (704,576) selects label
                    // 2, the preset region selects label 1, and anything else selects label 0.
                    if(model.MoveCell.RectArea[0].StartPoint.x == 0 && model.MoveCell.RectArea[0].StartPoint.y ==0
                            && model.MoveCell.RectArea[0].EndPoint.x == 704 && model.MoveCell.RectArea[0].EndPoint.y == 576){
                        txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[2]);
                    }else if(model.MoveCell.RectArea[0].StartPoint.x == fullX && model.MoveCell.RectArea[0].StartPoint.y == fullY
                            && model.MoveCell.RectArea[0].EndPoint.x == right
                            && model.MoveCell.RectArea[0].EndPoint.y == bottom){
                        txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[1]);
                    }else{
                        txt_area.setText(getResources().getStringArray(R.array.guard_area_type)[0]);
                    }

                    // The schedule counts as full time unless some day's first time slot is both
                    // enabled and non-empty. Later slots are not examined.
                    List<GuardScheduleModel> list = GuardScheduleActivity.modelToGuardScheduleList(model);
                    boolean no_enable = true;
                    for(int i = 0; i < list.size(); i++){
                        if(list.get(i).getTimeModel1().isEnable()
                                && !list.get(i).getTimeModel1().isEmptyTime()){
                            no_enable = false;
                            break;
                        }
                    }
                    if(no_enable){
                        txt_schedule.setText(""+getString(R.string.tips_eventtime_fulltime_title));
                    }else{
                        txt_schedule.setText(getString(R.string.option_search_custom));
                    }

                    String[] sirenList = getResources().getStringArray(R.array.alarm_siren_type);
                    String audioKey = TwsTools.getString(model.PolicyInfo.AudioInfo.audioBts);
                    int selected = -1;
                    // The search starts at index 1 and maps a match at i to sirenList[i - 1]. A
                    // match at audios[2] shows sirenList[1]. A key equal only to audios[0], or one
                    // not found at all, leaves the label blank.
                    for(int i = 1; i < AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios.length; i++){
                        if(audioKey.equals(AVIOCTRLDEFs.SMsgAVIoctrlAlarmAudioCfg.audios[i])){
                            selected = i - 1;
                            break;
                        }
                    }
                    if(selected == -1){
                        txt_sound.setText("");
                    }else{
                        txt_sound.setText(""+sirenList[selected]);
                    }
                    break;
                case 8240:
                    // A zero status byte means the change was accepted. Any other value triggers a
                    // fresh fetch so the labels show the device's actual state.
                    if (data[0] == 0x00) {
                        dismissLoadingProgress();
                    } else {
                        getConf();
                    }
                    break;
            }
            // Passing the message to the superclass after the switch means any message type not
            // handled above is still processed there.
            super.handleMessage(msg);
        }
    };

    /**
     * These callbacks from the listener interface are left empty, because this screen uses only
     * I/O-control replies.
     */
    @Override
    public void initSendAudio(IMyCamera camera, boolean bResult) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] frameData,int type, byte[] sps_pps, int originalLength) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] videoRGBBuff, int width, int height) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int err_code, String filename) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int error, int avIOCtrlMsgType, byte[] data) {
        // The error code is stored under sessionChannel, but the handler reads only the data bytes
        // and the message type.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", error);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        // The message type becomes msg.what, which the handler switches on.
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
