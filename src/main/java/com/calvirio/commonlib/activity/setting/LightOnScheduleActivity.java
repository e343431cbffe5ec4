/*
 * Shows and edits a camera's light-on schedule. On create it looks up the camera whose uid matches
 * the "camera_uid" intent extra, registers this screen as that camera's listener and requests the
 * current config with message type 8241. Replies come in through receiveIOCtrlData, which posts
 * them to the handler. On an 8242 reply the handler parses the config into model and copies its
 * first week entry into viewModel for display. The time popup and the toggle change only
 * viewModel. Saving first re-reads the config, then writes viewModel into it, sends it as 8243,
 * and reads the result from the 8244 reply; the isSetting flag links these steps.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.ExpandAnimation;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.controller.TwsPopupWindow;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

public class LightOnScheduleActivity extends BaseActivity implements IIOTCListener {

    /**
     * Request code checked in onActivityResult, which reads the "data" extra only when the result
     * code is 0xB1.
     */
    private static final int SENSITIVITY_SET = 0xA1;
    LinearLayout ll_schedule_time;
    ToggleButton togbtn_enable;
    LinearLayout ll_schedule_from, ll_schedule_to;
    TextView txt_lighton_schedule_time_from, txt_lighton_schedule_time_to;
    private String dev_uid;
    PopupWindow popupWindow;
    TimingViewModel viewModel;
    /**
     * Last config parsed from an 8242 reply; it stays null until the first reply, and until then
     * the save button does nothing.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg model;
    /**
     * True from the save button's re-read request until its 8242 reply, so the handler continues
     * into the write instead of reloading the UI.
     */
    boolean isSetting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lighton_schedule);
        Bundle bundle = this.getIntent().getExtras();
        dev_uid = bundle.getString("camera_uid");
        // The uid match ignores case; if no camera matches, camera stays null, and no listener is
        // registered and no request is sent.
        for (IMyCamera item : TwsDataValue.cameraList()) {
            if (item.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = item;
                break;
            }
        }
        this.setTitle(getResources().getString(R.string.lab_camera_setting_lamp));
        this.initView();
        // Registration lets receiveIOCtrlData get this camera's replies; onDestroy undoes it.
        if (this.camera != null)
            this.camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        final NavigationBar navBar = findViewById(R.id.title_top);
        navBar.setButton(1);
        navBar.setNavigationBarButtonListener(new NavigationBar.NavigationBarButtonListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                switch (which) {
                    // Button 1 is the save action, and it runs only once a config has been loaded
                    // into model.
                    case 1:
                        if (model != null)
                            setConf();
                        break;
                }

            }
        });
        ll_schedule_time = findViewById(R.id.ll_schedule_time);
        togbtn_enable = findViewById(R.id.togbtn_enable);
        ll_schedule_from = findViewById(R.id.ll_schedule_from);
        ll_schedule_to = findViewById(R.id.ll_schedule_to);
        txt_lighton_schedule_time_from = findViewById(R.id.txt_lighton_schedule_time_from);
        txt_lighton_schedule_time_to = findViewById(R.id.txt_lighton_schedule_time_to);


        togbtn_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the enable flag in viewModel changes here; the device sees it after a save.
                viewModel.setEnable(((ToggleButton) v).isChecked());
                ExpandAnimation ea = new ExpandAnimation(ll_schedule_time, 250);
                ll_schedule_time.startAnimation(ea);
            }
        });
        // viewModel starts with its own defaults, which refreshUI shows until the 8242 reply fills
        // it with device values.
        viewModel = new TimingViewModel();
        refreshUI();
        getConf();

    }

    /**
     * The popup is built on the first call only. Later calls record the clicked row's id as the
     * content view's tag and show the same popup again, so onShowing can tell which row opened it.
     */
    public void goSetting(final View view) {
        Intent intent = new Intent();
        intent.putExtras(this.getIntent());
        if (popupWindow == null) {
            popupWindow = popupViewFromBottom(R.layout.pop_window_select_time, new TwsPopupWindow.PopupListener() {
                @Override
                public void onShowing(PopupWindow popupWindow) {
                    TimePicker timePicker = popupWindow.getContentView().findViewById(R.id.time_picker);
                    timePicker.setIs24HourView(true);
                    TextView txt_time = popupWindow.getContentView().findViewById(R.id.txt_time);
                    int id ;
                    // The tag is still null on the first showing, so the id comes from the view
                    // captured by this first call; on later showings the tag holds the clicked
                    // row's id.
                    if(popupWindow.getContentView().getTag() == null)
                         id = view.getId();
                    else
                         id =(int)  popupWindow.getContentView().getTag();
                    // The picker's tag marks the field being edited, "0" for the from time and "1"
                    // for the to time; popClick reads it back on OK.
                    if (id == R.id.ll_schedule_from) {
                        timePicker.setTag("0");
                        timePicker.setCurrentHour(viewModel.getFromHour());
                        timePicker.setCurrentMinute(viewModel.getFromMin());
                        txt_time.setText(getString(R.string.lab_searchevent_from_time));
                    } else {
                        timePicker.setTag("1");
                        timePicker.setCurrentHour(viewModel.getToHour());
                        timePicker.setCurrentMinute(viewModel.getToMin());
                        txt_time.setText(getString(R.string.lab_searchevent_to_time));
                    }
                }

                @Override
                public void OnDismiss(PopupWindow popupWindow) {

                }
            });
        } else {
            popupWindow.getContentView().setTag(view.getId());
            popupViewFromBottom(popupWindow);
        }
    }

    /**
     * Cancel only closes the popup. OK copies the picker's hour and minute into viewModel, redraws
     * the labels, then closes the popup.
     */
    public void popClick(View view) {
        if (view.getId() == R.id.btn_cancel) {
            popupWindow.dismiss();
        } else if (view.getId() == R.id.btn_ok) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TimePicker timePicker = popupWindow.getContentView().findViewById(R.id.time_picker);
                    // A tag of "0" stores the from time; any other tag stores the to time.
                    if (timePicker.getTag() == "0") {
                        viewModel.setFromTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    } else {
                        viewModel.setToTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    }
                    refreshUI();
                    popupWindow.dismiss();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SENSITIVITY_SET:
                if (resultCode == 0xB1) {
                    int index = data.getIntExtra("data", 0);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.camera != null)
            this.camera.unregisterIOTCListener(this);
    }

    /**
     * Returns early if viewModel is not yet built; otherwise it shows the two times as HH:mm and
     * hides the time panel while the schedule is disabled.
     */
    void refreshUI() {
        if (viewModel == null)
            return;
        togbtn_enable.setChecked(viewModel.isEnable());
        txt_lighton_schedule_time_from.setText(getTime(viewModel.getFromHour(), viewModel.getFromMin()));
        txt_lighton_schedule_time_to.setText(getTime(viewModel.getToHour(), viewModel.getToMin()));
        ll_schedule_time.setVisibility(viewModel.isEnable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads only Weeks[0], meaning both of its time periods with hour, minute and second plus its
     * flag; the schedule counts as enabled only when the flag equals 1. Other week entries are
     * ignored.
     */
    void getData2ViewModel() {
        if (model == null || viewModel == null)
            return;
        AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime time = model.Weeks[0];
        viewModel.setTime(
                time.TimePeriod[0].Start.hour,
                time.TimePeriod[0].Start.minute,
                time.TimePeriod[0].Start.second,
                time.TimePeriod[0].End.hour,
                time.TimePeriod[0].End.minute,
                time.TimePeriod[0].End.second,
                time.TimePeriod[1].Start.hour,
                time.TimePeriod[1].Start.minute,
                time.TimePeriod[1].Start.second,
                time.TimePeriod[1].End.hour,
                time.TimePeriod[1].End.minute,
                time.TimePeriod[1].End.second,
                time.flag == 1
        );

    }

    /**
     * Writes the viewModel values back into Weeks[0] as bytes and sets the flag of every other
     * week entry to 0. After a save, Weeks[0] is therefore the only entry that can be active,
     * whatever the device held before.
     */
    void setDataFromViewModel() {
        if (model == null || viewModel == null)
            return;
        model.Weeks[0].flag = viewModel.isEnable() ? 1 : 0;
        model.Weeks[0].TimePeriod[0].Start.hour = (byte) viewModel.getFromHour1();
        model.Weeks[0].TimePeriod[0].Start.minute = (byte) viewModel.getFromMin1();
        model.Weeks[0].TimePeriod[0].Start.second = (byte) viewModel.getFromSeconds1();

        model.Weeks[0].TimePeriod[0].End.hour = (byte) viewModel.getToHour1();
        model.Weeks[0].TimePeriod[0].End.minute = (byte) viewModel.getToMin1();
        model.Weeks[0].TimePeriod[0].End.second = (byte) viewModel.getToSeconds1();

        model.Weeks[0].TimePeriod[1].Start.hour = (byte) viewModel.getFromHour2();
        model.Weeks[0].TimePeriod[1].Start.minute = (byte) viewModel.getFromMin2();
        model.Weeks[0].TimePeriod[1].Start.second = (byte) viewModel.getFromSeconds2();

        model.Weeks[0].TimePeriod[1].End.hour = (byte) viewModel.getToHour2();
        model.Weeks[0].TimePeriod[1].End.minute = (byte) viewModel.getToMin2();
        model.Weeks[0].TimePeriod[1].End.second = (byte) viewModel.getToSeconds2();
        for (int i = 1; i < model.Weeks.length; i++) {
            model.Weeks[i].flag = 0;
        }
    }

    String getTime(int hour, int minute) {
        // Zero-pads both parts, e.g. hour 7 and minute 5 give "07:05".
        return String.format("%02d:%02d", hour, minute);
    }

    void getConf() {
        // The loading indicator is dismissed by the handler when an 8242 or 8244 reply arrives.
        showLoadingProgress();
        if (camera != null)
            camera.sendIOCtrl(0,
                    8241,
                    AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0));
    }

    // First call re-reads the current config; the get response calls back here to send the update.
    private void setConf() {
        // The write goes into the freshly re-read model, so config fields this screen doesn't edit
        // keep the device's current values. isSetting is cleared before sending, so a later 8242
        // reply is treated as a plain reload.
        if (!isSetting) {
            isSetting = true;
            getConf();
        } else {
            isSetting = false;
            setDataFromViewModel();
            camera.sendIOCtrl(0,
                    8243,
                    model.parseContent());
        }
    }

    /**
     * Created during activity construction, so messages are handled on that thread's looper, the
     * same thread that can touch the views. Each message carries the reply payload under "data".
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");
            switch (msg.what) {
                case 8242:
                    dismissLoadingProgress();
                    // Every 8242 reply replaces model entirely.
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampCfg(data);
                    // In the save path the UI is not reloaded, so the user's unsaved edits in
                    // viewModel are not overwritten by device values before the write.
                    if (isSetting) {
                        setConf();
                    } else {
                        getData2ViewModel();
                        refreshUI();
                    }
                    break;
                case 8244:
                    // Result 0 counts as success and closes the screen; any other result shows an
                    // alert and keeps the screen open so the save can be retried.
                    isSetting = false;
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    dismissLoadingProgress();
                    if (resp.result == 0) {
                        TwsToast.showToast(LightOnScheduleActivity.this, getString(R.string.success));
                        LightOnScheduleActivity.this.finish();
                    } else {
                        alert(getString(R.string.alert_setting_fail));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Of the listener callbacks, only receiveIOCtrlData is used here; the frame, session and
     * channel callbacks have empty bodies.
     */
    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate,
                                 int frameRate, int onlineNum, int frameCount,
                                 int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Wraps the channel and payload in a Message whose what is the message type. The handler
        // acts only on types 8242 and 8244 and never reads "sessionChannel".
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        this.handler.sendMessage(msg);

    }

    /**
     * The audio, raw frame, RGB and recording callbacks are also left empty on this screen.
     */
    @Override
    public void initSendAudio(IMyCamera camera, boolean initOk) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel,
                                         byte[] data, int datatype, byte[] buf, int typechar) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel,
                               byte[] bytes, int w, int h) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel,
                                     int type, String fileName) {

    }

}
