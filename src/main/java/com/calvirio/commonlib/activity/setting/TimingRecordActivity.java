/*
 * Android screen that fetches one camera's timing-record configuration, shows its schedule and
 * clip length, and can send an edited configuration back. It finds the camera from the
 * "camera_uid" extra, registers itself as that camera's listener, and requests the configuration
 * on create and on every resume. Camera replies come in through receiveIOCtrlData, which wraps the
 * message type and bytes in a Message for the handler. The handler decodes each reply into model
 * and fills the two text views. save() changes model's RecMins and resends the whole model, with a
 * 60-second progress timeout.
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
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

public class TimingRecordActivity extends BaseActivity implements IIOTCListener {
    private String dev_uid;
    private IMyCamera camera;
    /**
     * Set by the timeout listener in save() and reset at the start of each save(); while it is
     * true, the handler drops the late 8278 reply.
     */
    boolean isTimeout=false;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // This is null for messages that carry no "data" bundle, such as the session messages
            // from receiveSessionInfo; those types match no case here.
            byte[] temp = msg.getData().getByteArray("data");
            switch (msg.what) {

            // timing record configuration response
            case 8280:
                dismissLoadingProgress();
                // Each reply replaces model, and save() later serializes this same object, so any
                // edits are made on the latest values.
                model=new AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg(temp);
                /***
                    时间定时录像
                 */
                timingViewModel.setTime(model.Week[0]);
                // The text is "off" when the schedule is disabled, the all-day title when it
                // covers the full day, and otherwise the view model's time description.
                String result=!timingViewModel.isEnable()?getString(R.string.off):timingViewModel.isFullTime()?getString(R.string.tips_recordtime_allday_title):timingViewModel.getTimeDesc();
                // RecMins is an index into RecMinsOption: with options {1, 3, 5} and RecMins 2,
                // this shows "5" followed by the minutes label. save() parses the number back out
                // of this text.
                edit_duration.setText(String.format("%d %s",model.RecMinsOption[model.RecMins],getString(R.string.short_minutes)));
                txt_videoTime.setText(result);
                break;
            // reply to save(); after its 60 s timeout it is ignored
            case 8278:
                if (isTimeout) {
                    break;
                }
                dismissLoadingProgress();
                // A result of 0 shows a success toast; any other value shows a failure dialog.
                if (new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(temp).result == 0) {
                    TwsToast.showToast(TimingRecordActivity.this, getString(R.string.success));
                } else {
                    showYesNoDialog(getString(R.string.alert_setting_fail), false, null);
                }
                break;
            }
            super.handleMessage(msg);
        };
    };
    private AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg model;

    TimingViewModel timingViewModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_record_setting);
        // getExtras() is used without a null check, so the extras must be present.
        dev_uid=getIntent().getExtras().getString("camera_uid");
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera=camera;
                break;
            }
        }
        // No camera matched the uid, so the screen closes before it registers a listener or sends
        // a request.
        if (camera == null) {
            finish();
            return;
        }
        setTitle(getResources().getString(R.string.title_camera_setting_record_timing));
        camera.registerIOTCListener(this);
        initView();
        // onResume runs right after onCreate, so the first launch sends this request twice.
        getTimingRecordSetting();
    }
    private void getTimingRecordSetting(){
        showLoadingProgress();
        // The empty request gets its answer as type 8280 through receiveIOCtrlData.
        camera.sendIOCtrl(0, 8279, new byte[0]);
    }
    TextView txt_videoTime;TextView edit_duration;
    @Override
    protected void initView() {
        super.initView();
        NavigationBar title=(NavigationBar)findViewById(R.id.title_top);
        txt_videoTime=(TextView)findViewById(R.id.txt_videoTime);
        edit_duration=(TextView)findViewById(R.id.edit_duration);
        txt_videoTime.setText(getString(R.string.loading));
        edit_duration.setText(getString(R.string.loading));
        // The view model must exist before any 8280 reply reaches the handler.
        timingViewModel=new TimingViewModel();
    }
    void save(){
        isTimeout=false;
        // Nothing can be saved until a configuration reply has been decoded.
        if(model==null){
            return;
        }
        String duration=edit_duration.getText().toString().trim();
        int min=0;
        if(duration!=null && duration.length()>0){
            // The text has the form "<number> <minutes>", so "5 min" gives 5. A first token that
            // is not a number makes valueOf throw.
            min=Integer.valueOf(duration.split(" ")[0]);
        }else{
            // min is still 0 when it is passed to this range message.
            showYesNoDialog(String.format(getText(R.string.alert_recording_time_range).toString(),min),false,null);
            return;
        }
        // If no option equals min, RecMins keeps its previous index.
        for(int i=0;i<model.RecMinsOption.length;i++){
            if(model.RecMinsOption[i]==min){
                model.RecMins=i;
                break;
            }
        }
        showLoadingProgress(getString(R.string.process_setting), true, 60000, new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog progress) {
                isTimeout = true;
                dismissLoadingProgress();
                TwsToast.showToast(TimingRecordActivity.this,getString(com.calvirio.commonlib.R.string.toast_connect_timeout));
            }
        });

        // The camera's answer arrives as type 8278.
        camera.sendIOCtrl(0, 8277, model.parseContent());
    }
    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }


    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                                 int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Message msg = handler.obtainMessage();
        // No case in the handler's switch uses this what value, so the message only reaches
        // super.handleMessage.
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = camera;

        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);

        // The handler was created on the main thread, so posting through it moves view updates
        // onto that thread.
        handler.sendMessage(msg);
    }


    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] imageBuf, int iImageSize, byte[] infobuf, int infobufsize) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int width, int height) {

    }


    @Override
    public void initSendAudio(IMyCamera monitorCamera, boolean isSpeaking) {

    }
    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int type, String recordingPath) {

    }


    public void doClickLL(View v) {
        // v must be a LinearLayout with at least two children; its second child gets the focus.
        LinearLayout ll= (LinearLayout) v;
        ll.getChildAt(1).requestFocus();
    }



    public void goPage(View v) {
        if (v.getId() == R.id.ll_setCameraOther) {
            /***
            设置 录像时长
             */
            Intent intentChooseOption = new Intent(this, TimingRecordDurationSettingActivity.class);
            // Copying the extras passes camera_uid on to the child screen.
            intentChooseOption.putExtras(getIntent());
            startActivity(intentChooseOption);

        }else if(v.getId()==R.id.ll_record_time){
            /**
             * 设置 定时时间
             */
            Intent time = new Intent(this, TimingRecordTimeSettingActivity.class);
            time.putExtras(getIntent());
            startActivity(time);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching again shows any values changed in the duration or time screens.
        getTimingRecordSetting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // camera is null when onCreate finished early, and in that case no listener was
        // registered.
        if(camera!=null){
            camera.unregisterIOTCListener(this);
        }

    }
}
