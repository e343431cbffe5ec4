/*
 * Lets the user pick the motion-detection sensitivity of the camera whose uid arrives in the
 * "camera_uid" intent extra. Startup finds that camera in the shared camera list, fills the list
 * from a string array and sends get request 24646. Every IOTC reply comes in through
 * receiveIOCtrlData, is reposted as a Message, and is handled by the handler. Reply 24647 is kept
 * as model and marks the matching row. Tapping a row edits model and sends set request 24644, so a
 * set only goes out once a get reply has been stored.
 */
package com.calvirio.commonlib.activity.dg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class SensitivitySetting_DgActivity extends BaseActivity implements IIOTCListener {
    public static final int SENSITIVITY_SET_SUCC = 0xB1;

    private ItemListAdapter adapter;

    //camera base item
    private DgCamera camera;
    private String dev_uid;
    SeekBar seekbar_sens;
    /**
     * Last get-motion-detection reply, parsed as a set request so setConf can edit it and send it
     * back with the device's other fields unchanged.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model;
    int sensLevel;

    private AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq pir_model;
    private boolean hasPIR = false;
    private int setPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitivity_setting);
        // If no camera in the list matches, camera stays null; the screen is still built, and
        // getConf then only shows the progress indicator.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        for (IMyCamera mCamera : TwsDataValue.cameraList()) {
            if (mCamera.getUid().equalsIgnoreCase(dev_uid)) {
                // The cast requires the matched camera to be a DgCamera.
                this.camera = (DgCamera) mCamera;
                break;
            }
        }
        initView();
        if (camera != null)
            camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        this.setTitle(getString(R.string.title_motion_senstivity));
        findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
        String[] types = getResources().getStringArray(R.array.motion_detection_sensitivity);
        adapter = new ItemListAdapter(this, types);
        ListView listView = (ListView) findViewById(R.id.listview_itemlist);
        listView.addFooterView(new ViewStub(this));
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                adapter.setPos(position);
                adapter.notifyDataSetChanged();
                // Rows are turned into a level counted from the other end; setConf reverses this,
                // so the value sent is SensValues[position] / 10.
                setConf(TwsDataValue.SensValues.length - 1 - position);
            }
        });
        adapter.notifyDataSetChanged();
        getConf();
    }

    void getConf() {
        showLoadingProgress();
        if (camera != null) {
            // 24646: get motion detection request
            camera.sendIOCtrl(0,
                    24646,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetMotiondetectInfoReq.parseContent());
        }
    }

    void setConf(int sensLevel) {
        this.sensLevel = sensLevel;
        // Without a camera or a stored reply there is nothing to edit, so the device is queried
        // again instead and the tap is not sent.
        if (camera == null || model == null) {
            getConf();
            return;
        }

        // Undoes the reversal from onItemClick: with 4 entries, row 1 gives sensLevel 2 and index
        // 4 - 1 - 2 = 1, so SensValues[1] / 10 is written.
        model.setSensitivity(TwsDataValue.SensValues[TwsDataValue.SensValues.length - 1 - sensLevel] / 10);
        model.setEnable(1);
        // 24644: set motion detection request
        camera.sendIOCtrl(0, 24644, model.parseContent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (camera != null)
            this.camera.unregisterIOTCListener(this);
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Copies the reply into a Message so the handler, not the IOTC callback, does the parsing
        // and the list updates.
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean initOk) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] videoBuffer, int videoBufferType, byte[] audioBuffer, int audioBufferType) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rgbFrameData, int width, int height) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int progress, String filename) {
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                // set motion detection response
                case 24645:
                    // A first byte of 0 means the set worked; otherwise the settings are fetched
                    // again so the selected row matches what the device really holds.
                    if (data[0] == 0) {
                        dismissLoadingProgress();
                    } else {
                        getConf();
                    }
                    break;
                // get motion detection response
                case 24647:
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(data);
                    dismissLoadingProgress();
                    // The device value is scaled by 10 and compared with SensValues; the first
                    // index whose entry is at or below it becomes the selected row, and pos stays
                    // 0 if none is.
                    int sensitivity = model.getSensitivity() * 10;
                    int pos = 0;
                    for (int i = 0; i < TwsDataValue.SensValues.length; i++) {
                        if (sensitivity >= TwsDataValue.SensValues[i]) {
                            pos = i;
                            break;
                        }
                    }
                    // A device value of 0 always selects the last row, whatever the loop found.
                    if (sensitivity == 0)
                        pos = TwsDataValue.SensValues.length - 1;
                    adapter.setPos(pos);
                    adapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
