/*
 * Reads the camera's alarm-input config as soon as the listener is registered and highlights the
 * row that matches its motion sensitivity. A row click changes only MoveCell.Sensitive in the
 * stored config and sends that config back, so the other alarm fields return unchanged. Replies
 * reach receiveIOCtrlData and are posted to handler. There, 8238 stores the config and moves the
 * highlight, and 8240 either returns the level to the caller and closes the screen or shows an
 * error. sensLevel carries the level from the click to the 8240 reply.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseFaceberAlarmActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

/**
 * Motion detection sensitivity of the FB cameras: the alarm-input config is read (8237, reply 8238)
 * and written back with the chosen MoveCell.Sensitive (8239, reply 8240). Rows follow
 * R.array.motion_detection_sensitivity, row p being TwsDataValue.SensValues[p] / 10. On success the
 * caller gets SENSITIVITY_SET_SUCC with "data" = the level counted from the array's end.
 */
public class SensitivitySettingActivity extends BaseFaceberAlarmActivity implements IIOTCListener {
    /**
     * Result code the calling screen tests for; the "data" extra then holds sensLevel.
     */
    public static final int SENSITIVITY_SET_SUCC = 0xB1;

    private ItemListAdapter adapter;
    /**
     * Null until the first 8238 reply; it is the only source for the write, and setConf refuses to
     * write while it is null.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
    /**
     * Computed in setConf and put into the result only after 8240 reports success.
     */
    private int sensLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitivity_setting);
        initView();
        // Registered before the first request, so the 8238 reply to getAlarmConfig is delivered.
        camera.registerIOTCListener(this);
        getAlarmConfig();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getString(R.string.title_motion_senstivity));
        findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
        String[] types = getResources().getStringArray(R.array.motion_detection_sensitivity);
        adapter = new ItemListAdapter(this, types);
        // -1 highlights no row until the device's value is known.
        adapter.setPos(-1);
        ListView listView = (ListView) findViewById(R.id.listview_itemlist);
        listView.addFooterView(new ViewStub(this));
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setPos(position);
                adapter.notifyDataSetChanged();
                // The highlight moves at once, before the device confirms; if the write fails it
                // stays on the chosen row.
                setConf(position);
            }
        });
    }

    private void setConf(int position) {
        // Until a config has been read there is nothing to send back; it is fetched again.
        if (model == null) {
            getAlarmConfig();
            return;
        }
        // The caller shows sensLevelList[length - 1 - level], i.e. this row again.
        sensLevel = TwsDataValue.SensValues.length - 1 - position;
        // Integer division drops the last digit: a table value of 75 would be sent as 7, and
        // reading 7 back gives 70.
        model.MoveCell.Sensitive = TwsDataValue.SensValues[position] / 10;
        setAlarmConfig(model);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                case 8238: {
                    dismissLoadingProgress();
                    // Replaces any earlier config, so the next write starts from the latest values
                    // the device reported.
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
                    // The first entry the device value reaches, as the advanced settings screen
                    // shows it; zero is the lowest row.
                    int sens = model.MoveCell.Sensitive * 10;
                    int pos = TwsDataValue.SensValues.length - 1;
                    for (int i = 0; i < TwsDataValue.SensValues.length; i++) {
                        if (sens >= TwsDataValue.SensValues[i]) {
                            pos = i;
                            break;
                        }
                    }
                    adapter.setPos(pos);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 8240: {
                    dismissLoadingProgress();
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    // Only a zero result counts as success.
                    if (resp.result == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("data", sensLevel);
                        setResult(SENSITIVITY_SET_SUCC, intent);
                        finish();
                    } else {
                        // The screen stays open with the same stored model, so another row can be
                        // tried.
                        alert(getString(R.string.alert_setting_fail));
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this screen as a listener so the camera stops delivering replies to a destroyed
        // activity.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Each reply is posted to handler, so parsing and view updates run on its thread.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        // No arg1 is set here; both branches read only the payload.
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The remaining IIOTCListener callbacks are not needed on this screen and do nothing.
     */
    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordingTime, String path) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean result) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] infoArray, int infoLength) {
    }
}
