/*
 * Lets the user pick how long the PIR lamp stays on for the camera named by camera_uid. onCreate
 * finds the camera and calls initView, which fills the list and sends the config read; the
 * activity then stays registered as IOTC listener until onDestroy. receiveIOCtrlData copies each
 * reply into a Message for handler. After a read, handler marks the row matching the stored
 * duration; after a write, it returns EVENT_LIGHTON_SET_SUCC and closes, or alerts on failure.
 * Tapping a row writes the chosen duration back into the last read config.
 */
package com.calvirio.commonlib.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

import java.util.List;

// 设置灯亮的时间
public class PIRLightOnSettingActivity extends BaseActivity implements IIOTCListener {

    /**
     * Lists lamp-on durations. It reads the PIR config with 8293 (reply 8294) and writes it with
     * 8295 (reply 8296).
     */
    private ItemListAdapter adapter;
    private IMyCamera camera;
    private String dev_uid;
    public static final int LIGHT_SET_SUCC = 177;
    public static final int EVENT_LIGHTON_SET_SUCC = 177;
    private boolean hasPIR = false;
    private AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq model;
    /**
     * Values per list row, in the order of the alarm_light_time array; the config holds each one
     * times 60, so row 1 is written as 300.
     */
    int[] ligntOnTime = new int[]{10, 5, 3, 1};
    private int setPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_lighton_setting);

        // Extras must be present; the uid is matched ignoring case and the first hit is kept.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        List<IMyCamera> cl = TwsDataValue.cameraList();
        for (IMyCamera c : cl) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                break;
            }
        }

        setTitle(getString(R.string.title_pir_lamp_duration));
        initView();

        // With no matching camera the listener is not registered and no requests are sent.
        if (camera != null)
            camera.registerIOTCListener(this);
    }

    int length;

    @Override
    protected void initView() {
        super.initView();
        final String list[] = getResources().getStringArray(R.array.alarm_light_time);
        adapter = new ItemListAdapter(this, list);
        ListView listView = (ListView) findViewById(R.id.listview_itemlist);
        listView.setAdapter(adapter);
        length = list.length;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The row is marked before the write so setConf reads its index from
                // adapter.getPos().
                adapter.setPos(pos);
                adapter.notifyDataSetChanged();
                setConf();
            }

        });
        // Reads the current config as soon as the list exists, so the stored duration can be
        // marked.
        getConf();
    }


    int value;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate,
                                 int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType,
                                  byte[] data) {
        // Bundles the channel and payload and posts them to handler, whose looper belongs to the
        // thread that built this activity, so views are changed there rather than on the calling
        // thread.
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", sessionChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int utcTime, String recFilename) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean sessionIsSendAudio) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] databuf, int framelen, byte[] keyflag, int keyflaglen) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] bmpBytes, int width, int height) {

    }

    /**
     * Sends the read with an empty payload on channel 0; the reply arrives in handler as msg.what
     * 8294.
     */
    void getConf() {
        showLoadingProgress();

        if (camera != null) {
            // PIR config get request
            camera.sendIOCtrl(0, 8293, new byte[0]);
        }
    }

    private void setConf() {
        // A write needs the config read earlier; without it the read is sent again instead and the
        // tap writes nothing.
        if (camera == null || model == null) {
            getConf();
            return;
        }

        showLoadingProgress();

        // Changes only Enable and LampOnTimes in the read config, keeping its other fields as the
        // camera reported them, then sends the serialized struct.
        model.Enable = 1;
        model.LampOnTimes = ligntOnTime[adapter.getPos()] * 60;
        // PIR config set request
        camera.sendIOCtrl(0, 8295, model.parseContent());
    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");
            switch (msg.what) {
                case 8296:
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp m = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    dismissLoadingProgress();
                    // Result 0 means success: the caller gets EVENT_LIGHTON_SET_SUCC (177) and the
                    // screen closes; any other code keeps it open with an alert.
                    if (m.result == 0) {
                        setResult(EVENT_LIGHTON_SET_SUCC);
                        finish();
                    } else {
                        alert(getString(R.string.alert_setting_fail));
                    }
                    break;
                case 8294:
                    dismissLoadingProgress();
                    AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq rsp = new AVIOCTRLDEFs.SMsgAvIoctrlPirCfgReq(data);
                    // Kept as the base for later writes.
                    model = rsp;
                    if (model != null) {
                        // Marks the first row whose value times 60 equals LampOnTimes, e.g. 180
                        // selects row 2 (3); a value matching no row leaves the mark unchanged.
                        for (int i = 0; i < ligntOnTime.length; i++) {
                            if (model.LampOnTimes == ligntOnTime[i] * 60) {
                                adapter.setPos(i);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
            }
            super.handleMessage(msg);
        }

    };

}
