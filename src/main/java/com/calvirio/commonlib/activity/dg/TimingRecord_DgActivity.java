/*
 * Shows the camera's timed-recording setting as a one-line summary and opens a separate screen to
 * change it. On create and on every resume it sends a get-record-config control (24642) to the
 * camera matched by the "camera_uid" extra. The camera's reply arrives on a listener thread and is
 * repackaged into a Message. The main-thread handler parses code 24643 into the model field and
 * renders it into txt_videoTime. The listener is registered in onCreate and removed in onDestroy.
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
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class TimingRecord_DgActivity extends BaseActivity implements IIOTCListener {
    private TextView edit_duration;


    private String dev_uid;
    private IMyCamera camera;
    TextView txt_videoTime;

    /**
     * Last record config parsed from a 24643 reply; it is replaced on each reply and stays null
     * until the first one arrives.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq model;
    boolean isTimeout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_record_setting);

        Bundle bundle = getIntent().getExtras();
        dev_uid = bundle.getString("camera_uid");
        // The "camera_uid" extra must match a listed camera. The match ignores case and the first
        // hit wins; if nothing matches, the screen closes before registerIOTCListener.
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (camera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = camera;
                break;
            }
        }
        if (camera == null) {
            finish();
            return;
        }
        setTitle(getResources().getString(R.string.title_camera_setting_record_timing));
        camera.registerIOTCListener(this);
        initView();
        getTimingRecordSetting();
    }

    /**
     * Shows the loading indicator before asking; only the 24643 branch of the handler dismisses
     * it, so it stays up until the camera answers.
     */
    private void getTimingRecordSetting() {
        showLoadingProgress();
        getVideoConfig();
    }

    /**
     * Forces stream type 0, recycle recording 1 and audio 1 onto the caller's object, overwriting
     * what it held, then sends it as a set-record-config control (24640) on channel 0.
     */
    public void setVideoConfig(AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq params) {
        if (params != null) {
            //默认视频流清晰度
            params.setStreamType(0);
            //默认录像方式覆盖
            params.setRecycleRecEnable(1);
            //默认录像音频打开
            params.setAudioOn(1);
        }

        // set record config request
        camera.sendIOCtrl(0, 24640, params.parseContent());
    }

    /**
     * The request carries an 8-byte zero payload; the answer comes back through receiveIOCtrlData
     * as message type 24643.
     */
    public void getVideoConfig() {
        // get record config request
        camera.sendIOCtrl(0, 24642, new byte[8]);
    }

    protected void initView() {
        super.initView();

        txt_videoTime = (TextView) findViewById(R.id.txt_videoTime);
        edit_duration = (TextView) findViewById(R.id.edit_duration);
        txt_videoTime.setText(getString(R.string.loading));
        edit_duration.setText(getString(R.string.loading));

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Message msg = handler.obtainMessage();
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.obj = camera;
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Packs the payload and channel into a Bundle under "data" and "sessionChannel", so
        // handleMessage can read them on the main thread keyed by the control type in msg.what.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int channel, byte[] fram, int length, byte[] h264Frame, int type) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rgb, int width, int height) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int channel, int status, String recordFileName) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean bInitOK) {

    }

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * its branches may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] result = msg.getData().getByteArray("data");
            switch (msg.what) {
                // record config response
                case 24643: {

                    dismissLoadingProgress();
                    // Parses the raw reply bytes: record type 0 shows as off, 1 as all day, and
                    // any other value as the first period's time range.
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq(result);
                    String desc = "";
                    if (model.getRecordType() == 0) {
                        desc = getString(R.string.off);
                    } else if (model.getRecordType() == 1) {
                        desc = getString(R.string.tips_recordtime_allday_title);
                    } else {
                        // For example a period from 8:05 to 17:30 gives "08:05 - 17:30"; only
                        // period 0 is shown even if the reply holds more.
                        desc = getTimeDesc(model.getPeriod()[0].getBegin().getHour(), model.getPeriod()[0].getBegin().getMinute(),
                                model.getPeriod()[0].getEnd().getHour(), model.getPeriod()[0].getEnd().getMinute());
                    }
                    txt_videoTime.setText(desc);

                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Moves focus to the row's second child; the clicked view must be a LinearLayout with at least
     * two children or this throws.
     */
    public void doClickLL(View v) {
        ((LinearLayout) v).getChildAt(1).requestFocus();
    }

    public void goPage(View v) {

        switch (v.getId()) {

            case R.id.ll_setCameraOther:
                break;
            case R.id.ll_record_time:
                Intent intent = new Intent(this, TimingRecordTimeSetting_DgActivity.class);
                // Copies this screen's extras, including camera_uid, so the next screen finds the
                // same camera.
                intent.putExtras(getIntent());
                startActivity(intent);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the config each time the screen comes back to the front, so a change made on
        // the time-setting screen shows up in the summary.
        getTimingRecordSetting();
    }


    public String getTimeDesc(int startH, int startM, int endH, int endM) {

        String begin = "";
        String end = "";
        begin = String.format("%02d:%02d", startH, startM);
        end = String.format("%02d:%02d", endH, endM);
        return begin + " - " + end;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // camera is null only when onCreate closed early for an unknown uid, in which case no
        // listener was ever registered.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

}
