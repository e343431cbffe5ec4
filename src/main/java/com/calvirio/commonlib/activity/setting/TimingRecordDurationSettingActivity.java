/*
 * Requests the record config once the listener is registered, then builds the list from the
 * reply's RecMinsOption and highlights RecMins. A row click stores the row index in the kept
 * config and sends the whole config back. Fields not shown on this screen therefore return to the
 * camera as it sent them. Replies pass from receiveIOCtrlData to handler and are processed there.
 * model is set only by the 8280 reply, and isTimeout makes the 8278 branch drop a reply that
 * arrives after the 60-second timeout.
 */
package com.calvirio.commonlib.activity.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;

/**
 * Clip length of the timed recording: the record config is read (8279, reply 8280) and the options
 * of RecMinsOption are listed; the chosen index is written to RecMins with the rest of the config
 * unchanged (8277, reply 8278). TimingRecordActivity shows RecMinsOption[RecMins] on resume.
 */
public class TimingRecordDurationSettingActivity extends BaseActivity implements IIOTCListener {

    private ItemListAdapter adapter;
    /**
     * Null until 8280 arrives; save asks for the config again instead of writing while it is null.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg model;
    /**
     * Reset at each save and set when the progress dialog times out; while it is true the 8278
     * branch ignores the reply.
     */
    private boolean isTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_record_duration_setting);
        setTitle(getString(R.string.layout_record_clip_length));
        initView();
        camera.registerIOTCListener(this);
        // Registered before the request, so the 8280 reply is delivered.
        getConf();
    }

    @Override
    protected void initView() {
        super.initView();
        // Starts with no rows; the 8280 branch fills them from the device's option list.
        adapter = new ItemListAdapter(this, new String[0]);
        adapter.setPos(-1);
        ListView list = (ListView) findViewById(R.id.listview_itemlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setPos(position);
                adapter.notifyDataSetChanged();
                // position is an index into RecMinsOption, because the rows are built in that
                // order.
                save(position);
            }
        });
    }

    private void getConf() {
        showLoadingProgress();
        // timing record configuration request
        camera.sendIOCtrl(0, 8279, new byte[0]);
    }

    private void save(int index) {
        // Without a config there is nothing to write back, so the config is requested again and
        // nothing is sent.
        if (model == null) {
            getConf();
            return;
        }
        isTimeout = false;
        // For example, with options 1, 3 and 5 and row 2 clicked, RecMins becomes 2, which the
        // list shows as 5 minutes.
        model.RecMins = index;
        // The timeout is 60000 ms; the listener dismisses the dialog itself and marks the request
        // as timed out.
        showLoadingProgress(getString(R.string.process_setting), true, 60000, new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog progress) {
                isTimeout = true;
                dismissLoadingProgress();
                TwsToast.showToast(TimingRecordDurationSettingActivity.this, getString(R.string.toast_connect_timeout));
            }
        });
        // set timing record configuration request
        camera.sendIOCtrl(0, 8277, model.parseContent());
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                case 8280: // timing record configuration response
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg(data);
                    // One row per option; for example, option 5 shows as "5" followed by the
                    // short-minutes string.
                    String[] items = new String[model.RecMinsOption.length];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = String.format("%d %s", model.RecMinsOption[i], getString(R.string.short_minutes));
                    }
                    adapter.setSource(items);
                    // RecMins is used as an index into RecMinsOption, the same way the write path
                    // uses it.
                    adapter.setPos(model.RecMins);
                    adapter.notifyDataSetChanged();
                    break;
                case 8278: // set timing record configuration response
                    // A reply after the timeout has already been reported by a toast, so it is
                    // ignored here; the next save resets the flag.
                    if (isTimeout) {
                        break;
                    }
                    dismissLoadingProgress();
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    // Only a zero result counts as success; the screen then closes.
                    if (resp.result == 0) {
                        TwsToast.showToast(TimingRecordDurationSettingActivity.this, getString(R.string.success));
                        finish();
                    } else {
                        // The screen stays open with the chosen row highlighted; model already
                        // holds the new index, so another click sends the config again.
                        showYesNoDialog(getString(R.string.alert_setting_fail), false, null);
                    }
                    break;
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
