/*
 * Shows whether a camera's PIR configuration links the lamp and changes it, using a request/reply
 * exchange over the camera's IO-control channel. onCreate picks the camera whose UID matches the
 * "camera_uid" extra, ignoring case. It builds the view, which sends request 8293 at once, then
 * registers this activity as the camera's listener. receiveIOCtrlData wraps each reply in a
 * Message for the handler. The handler parses reply 8294 into the shared model field and reacts to
 * reply 8296 after a save. setConf edits and resends that model, so a save only goes out once a
 * configuration reply has been parsed; before that it requests the configuration again.
 */
package com.calvirio.commonlib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.setting.EventLightOnSettingActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class PirLampSettingActivity extends BaseActivity implements IIOTCListener {
    /**
     * Stays null when no listed camera matches the UID, so every send and the listener calls check
     * it first.
     */
    private IMyCamera camera;
    private String dev_uid;
    /**
     * Holds the last configuration parsed from a 8294 reply and is null until the first one
     * arrives; setConf edits this same object in place.
     */
    private AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq model;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pir_lamp_setting);
        Bundle extras = getIntent().getExtras();
        dev_uid = extras.getString("camera_uid");
        // The first camera in the list that matches wins.
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }

        setTitle(getString(R.string.title_pir_lamp));
        initView();

        // Registration is paired with the unregister call in onDestroy.
        if (camera != null)
            this.camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        ToggleButton togButton = (ToggleButton) findViewById(R.id.togbtn_lamp);
        togButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // By the time the click listener runs, the toggle has already flipped, so setConf
                // reads the user's new state.
                setConf();
            }
        });
        findViewById(R.id.txt_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the incoming intent so its extras, including "camera_uid", reach the next
                // screen.
                Intent intent=getIntent();
                intent.setClass(PirLampSettingActivity.this, PIRLightOnSettingActivity.class);
                // The same request code is checked in onActivityResult to know this screen has
                // returned.
                startActivityForResult(intent , getRequestCode (R.id.ll_lampAlarm));
            }
        });
        // The loading indicator shown here is dismissed when reply 8294 is handled.
        getConf();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 177 triggers a reload, so the duration text then reflects what the
        // other screen saved.
        if (requestCode == getRequestCode(R.id.ll_lampAlarm) && resultCode == 177) {
          getConf();
        }
    }

    // Requests the PIR configuration from the camera
    void getConf() {
        showLoadingProgress();
        if(camera!=null){
            // Sends an empty payload; the answer comes back as type 8294 through
            // receiveIOCtrlData.
            camera.sendIOCtrl(0, 8293, new byte[0]);
        }
    }
    // Sends the PIR configuration with the lamp link taken from the toggle
    void setConf(){
        if(camera!=null && model!=null){
            showLoadingProgress();
            // Enable is forced to 1 on every save, whatever value was loaded.
            model.Enable=1;
            ToggleButton togButton = (ToggleButton) findViewById(R.id.togbtn_lamp);
            if(togButton.isChecked()){
                model.LampLinkEn=1;
            }else{
                model.LampLinkEn=0;
            }
            // Serialises the edited model; the device's answer arrives as type 8296.
            camera.sendIOCtrl(0, 8295, model.parseContent());
        }else{
            // With no model there is nothing to edit, so the configuration is fetched instead, and
            // the toggle is then reset to the device's value.
            getConf();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            // Stops callbacks from reaching this activity after it is destroyed.
            camera.unregisterIOTCListener(this);
        }
    }

    /**
     * The frame, session, channel, recording and audio callbacks are left empty; this screen only
     * uses IO-control replies.
     */
    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            // Reads the key written in receiveIOCtrlData; the "sessionChannel" value is not used
            // here.
            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {
                case 8294:
                    model = new AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq(data);
                    if (model != null) {
                        ToggleButton togButton = (ToggleButton) findViewById(R.id.togbtn_lamp);
                        // The duration row is shown only while the lamp link is on.
                        togButton.setChecked(model.LampLinkEn == 1);
                        if (model.LampLinkEn == 1) {
                            findViewById(R.id.ll_time_container).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.ll_time_container).setVisibility(View.GONE);
                        }
                        // LampOnTimes is divided by 60 with integer division: 300 shows "5
                        // minutes" and 90 shows "1 minutes". A value of 0 or less leaves the
                        // earlier text in place.
                        if(model.LampOnTimes>0){
                            ((TextView)findViewById(R.id.txt_time)).setText((model.LampOnTimes/60)+" "+getString(R.string.minutes));
                        }
                    }
                    dismissLoadingProgress();
                    break;
                case 8296:
                    // A first byte of 0 is treated as accepted; any other value reloads the
                    // configuration so the toggle matches the device again.
                    if (data[0] == 0) {
                        dismissLoadingProgress();
                        // Uses the LampLinkEn value that setConf wrote into the model before
                        // sending.
                        if (model.LampLinkEn == 1) {
                            findViewById(R.id.ll_time_container).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.ll_time_container).setVisibility(View.GONE);
                        }
                        TwsToast.showToast(PirLampSettingActivity.this, getString(R.string.success));
                    } else {
                        getConf();
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };
    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // The reply is packed into a Bundle and posted, so the UI work happens in handleMessage
        // rather than in this callback.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        // The message type is carried in what, which the handler's switch uses to dispatch.
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int recordingType, String filePath) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int width, int height) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] buf, int size, byte[] frameInfo, int frameNo) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean b) {

    }
}
