/*
 * Lets the user set one camera's timed recording to off, all day, or a custom daily window, and
 * sends the choice back to the camera. onCreate finds the camera by the "camera_uid" extra and
 * registers this activity as its listener; initView then requests the current configuration. Each
 * IO-control reply is posted to handler, which parses the configuration into model, works out
 * selectType from Week[0], and on a reply to a save either finishes or reports failure. clickItem
 * picks a mode: off and all-day save at once, while custom opens a picker dialog whose OK button
 * stores the window and then saves. save must run after model is filled; while model is null it
 * only re-requests the configuration.
 */
package com.calvirio.commonlib.activity.setting;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.MyTimePickerDialog;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.viewmodel.TimingViewModel;

import java.util.Calendar;

public class TimingRecordTimeSettingActivity extends BaseActivity implements IIOTCListener {


    String[] timezoneSourceList;
    private IMyCamera camera;
    int accTimezoneIndex = -999;
    LinearLayout ll_setdst;
    TextView txt_timezone;
    private String dev_uid;
    TextView txt_time;
    ToggleButton togbtn_dst;
    TimingViewModel timingViewModel;
    /**
     * Last configuration read from the camera; save edits it in place and sends it back, so fields
     * not touched here keep the camera's values.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg model;
    /**
     * Current mode: 0 off, 1 all day, 2 custom window; setRecordTimeText and save both branch on
     * it.
     */
    private int selectType;
    /**
     * Start and end of the recorded window; only hour, minute and second are read back, to prefill
     * the pickers in showRecordTimePopView.
     */
    private Calendar mFromCalendar;
    private Calendar mToCalendar;
    private boolean isTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timingrecord_time_setting);

        // The uid picks the camera out of the shared list below; the match ignores case and the
        // first match wins.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");

        for (IMyCamera dev : TwsDataValue.cameraList()) {
            if (dev.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = dev;
                break;
            }
        }

        // Without a matching camera nothing can be requested, so the screen closes before any view
        // or listener is set up.
        if (camera == null) {
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.title_camera_setting_record_timing));
        initView();

        camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {

        super.initView();

        mFromCalendar = Calendar.getInstance();
        mToCalendar = Calendar.getInstance();
        // The reply is delivered through handler as a later message, so timingViewModel, created
        // just below, is already set when the 8280 case uses it.
        getTimingRecordSetting();

        timingViewModel = new TimingViewModel();
    }

    private void getTimingRecordSetting() {
        showLoadingProgress();
        // Request the current timing record configuration
        camera.sendIOCtrl(0, 8279, new byte[]{});
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // camera stays null when onCreate finished early, and then no listener was registered.
        if (null != camera) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

        // Called by the camera, not by this screen; the channel and payload travel in a Bundle and
        // the message type becomes msg.what, so all parsing and UI work happens in handleMessage.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            byte[] data = bundle.getByteArray("data");
            switch (msg.what) {

                case 8280: // timing record configuration response

                    dismissLoadingProgress();

                    // Only Week[0] is read to choose the mode, which matches save, where every
                    // later day is switched off.
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlCommomRecCfg(data);
                    timingViewModel.setTime(model.Week[0]);
                    // Example: flag 0 gives off; flag 1 with period 0 from 00:00:00 to 23:59:59
                    // gives all day; flag 1 with 08:00:00 to 18:30:00 gives custom.
                    if (model.Week[0].flag == 0) {
                        selectType = 0;
                    } else {
                        if (model.Week[0].TimePeriod[0].Start.hour + model.Week[0].TimePeriod[0].Start.minute + model.Week[0].TimePeriod[0].Start.second == 0
                                && model.Week[0].TimePeriod[0].End.hour == 23 && model.Week[0].TimePeriod[0].End.minute == 59 && model.Week[0].TimePeriod[0].End.second == 59) {

                            selectType = 1;

                            Calendar startCalendar = Calendar.getInstance();
                            mFromCalendar.set(model.Week[0].TimePeriod[0].Start.year, model.Week[0].TimePeriod[0].Start.month, model.Week[0].TimePeriod[0].Start.day
                                    , model.Week[0].TimePeriod[0].Start.hour, model.Week[0].TimePeriod[0].Start.minute, model.Week[0].TimePeriod[0].Start.second);
                             mToCalendar.set(model.Week[0].TimePeriod[0].End.year, model.Week[0].TimePeriod[0].End.month, model.Week[0].TimePeriod[0].End.day
                                    , model.Week[0].TimePeriod[0].End.hour, model.Week[0].TimePeriod[0].End.minute, model.Week[0].TimePeriod[0].End.second);

                        } else {
                            selectType = 2;
                            // For a custom window the start time comes from timingViewModel,
                            // already loaded from the same Week[0] just above, while the end is
                            // copied from the reply as is.
                            mFromCalendar.set(model.Week[0].TimePeriod[0].Start.year, model.Week[0].TimePeriod[0].Start.month, model.Week[0].TimePeriod[0].Start.day
                                    , timingViewModel.getFromHour(),timingViewModel.getFromMin(), 0);
                            mToCalendar.set(model.Week[0].TimePeriod[0].End.year, model.Week[0].TimePeriod[0].End.month, model.Week[0].TimePeriod[0].End.day
                                    , model.Week[0].TimePeriod[0].End.hour, model.Week[0].TimePeriod[0].End.minute, model.Week[0].TimePeriod[0].End.second);


                        }
                    }
                    // Updating through SetSelectType also refreshes the check marks and the custom
                    // time label.
                    SetSelectType(selectType);
                    break;
                case 8278: // set timing record configuration response

                     dismissLoadingProgress();
                     // A result of 0 means the camera accepted the new configuration; any other
                     // value keeps the screen open with an error dialog.
                     AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                     dismissLoadingProgress();
                     if (resp.result == 0) {
                         TwsToast.showToast(TimingRecordTimeSettingActivity.this, getString(R.string.success));
                         finish();
                     } else {
                         showYesNoDialog(getString(R.string.alert_setting_fail), false, null);
                     }
                     break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };


    /**
     * The camera listener interface requires these callbacks; this screen uses only IO-control
     * replies, so frame, session, recording and audio events are ignored.
     */
    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] data, int length, byte[] bufHead, int frameType) {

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
    public void receiveRecordingData(IMyCamera camera, int resultCode, int elapsedSeconds, String savedPath) {

    }



    @Override
    public void initSendAudio(IMyCamera camera, boolean isEnable) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int videoWidth, int videoHeight) {

    }

    private void ShowDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View popView = inflater.inflate(R.layout.popview_select_record_type, null, false);
    }

    private void showRecordTimePopView() {
        LayoutInflater inflater = getLayoutInflater();
        final View popView = inflater.inflate(R.layout.popview_select_event_time, null, false);

        final AlertDialog dlgBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();

        dlgBuilder.setView(popView);
        final TimePicker fromTimePicker = (TimePicker) popView.findViewById(R.id.time_from_picker);
        final TimePicker toTimePicker = (TimePicker) popView.findViewById(R.id.time_to_picker);

        // The pickers hold minute indexes, not minutes, so setTimePicker is given real minutes and
        // does the division.
        setTimePicker(fromTimePicker, mFromCalendar.get(Calendar.HOUR_OF_DAY), mFromCalendar.get(Calendar.MINUTE));
        // An end of 23:59:59 is shown as 00:00, and any other end at mm:59:59 is rounded up to the
        // next hour: 17:59:59 becomes 18:00, while 18:30:00 stays 18:30.
        if (mToCalendar.get(Calendar.HOUR_OF_DAY) == 23 && mToCalendar.get(Calendar.MINUTE) == 59 && mToCalendar.get(Calendar.SECOND) == 59) {
            setTimePicker(toTimePicker, 0, 0);
        } else if (mToCalendar.get(Calendar.MINUTE) == 59 && mToCalendar.get(Calendar.SECOND) == 59) {
            setTimePicker(toTimePicker, mToCalendar.get(Calendar.HOUR_OF_DAY) + 1, 0);
        } else {
            setTimePicker(toTimePicker, mToCalendar.get(Calendar.HOUR_OF_DAY), mToCalendar.get(Calendar.MINUTE));
        }

        Button okButton = (Button) popView.findViewById(R.id.seach_event_ok);
        Button cancleButton = (Button) popView.findViewById(R.id.seach_event_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The calendars keep their date and take the picked hour and minute (index * 5;
                // index 12 is 0), as save() does.
                mToCalendar.set(mToCalendar.get(Calendar.YEAR), mToCalendar.get(Calendar.MONTH), mToCalendar.get(Calendar.DAY_OF_MONTH), toTimePicker.getCurrentHour(), toTimePicker.getCurrentMinute() * 5 % 60);
                mFromCalendar.set(mToCalendar.get(Calendar.YEAR), mToCalendar.get(Calendar.MONTH), mToCalendar.get(Calendar.DAY_OF_MONTH), fromTimePicker.getCurrentHour(), fromTimePicker.getCurrentMinute() * 5 % 60);

                if (Build.VERSION.SDK_INT >= 23) {
                    // API 23 added getHour and getMinute; older devices use the getCurrent
                    // methods. Either way the index is turned back into minutes, for example 6
                    // gives 30 and 12 gives 60, which is not below 60, so 0.
                    timingViewModel.setTime(fromTimePicker.getHour(), fromTimePicker.getMinute() * 5 < 60 ? fromTimePicker.getMinute() * 5 : 0, toTimePicker.getHour(), toTimePicker.getMinute() * 5 < 60 ? toTimePicker.getMinute() * 5 : 0, true);
                } else {
                    timingViewModel.setTime(fromTimePicker.getCurrentHour(), fromTimePicker.getCurrentMinute() * 5 < 60 ? fromTimePicker.getCurrentMinute() * 5 : 0, toTimePicker.getCurrentHour(), toTimePicker.getCurrentMinute() * 5 < 60 ? toTimePicker.getCurrentMinute() * 5 : 0, true);
                }

                // The mode and label switch to custom before the check below, so they change even
                // when an empty window leaves the dialog open.
                SetSelectType(2);

                // An empty window is not sent: a hint is shown and the dialog stays open for
                // another pick.
                if (timingViewModel.isEmptyTime()) {
                    TwsToast.showToast(TimingRecordTimeSettingActivity.this, getString(R.string.tips_please_select_record_time));
                    return;
                }

                // The dialog closes only after the request is sent; the outcome arrives later as
                // the 8278 reply.
                save();
                dlgBuilder.dismiss();
            }
        });

        cancleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dlgBuilder.dismiss();
            }
        });

        dlgBuilder.show();
        // The window size is set once the dialog is shown, making it full screen width and as tall
        // as its content.
        Window dialogWindow = dlgBuilder.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Every mode change goes through here so the stored mode and the visible check marks and text
     * stay in step.
     */
    public void SetSelectType(int type) {
        selectType = type;
        setRecordTimeText();
    }

    public int GetSelectType() {
        return selectType;
    }

    /**
     * Exactly one of the three check images is shown; only the custom mode writes the time
     * description into its label, and recordTimeTxt is built but not displayed.
     */
    private void setRecordTimeText() {
        String recordTimeTxt = "";
        switch (GetSelectType()) {
            case 0:
                recordTimeTxt = getString(R.string.off);

                findViewById(R.id.img1).setVisibility(View.VISIBLE);
                findViewById(R.id.img2).setVisibility(View.GONE);
                findViewById(R.id.img3).setVisibility(View.GONE);

                break;
            case 1:
                recordTimeTxt = getString(R.string.tips_recordtime_allday_title);
                findViewById(R.id.img2).setVisibility(View.VISIBLE);
                findViewById(R.id.img1).setVisibility(View.GONE);
                findViewById(R.id.img3).setVisibility(View.GONE);
                break;
            case 2:
                findViewById(R.id.img3).setVisibility(View.VISIBLE);
                findViewById(R.id.img1).setVisibility(View.GONE);
                findViewById(R.id.img2).setVisibility(View.GONE);

                TextView txt_time = (TextView) findViewById(R.id.txt_custom_setting_time);
                txt_time.setText(timingViewModel.getTimeDesc());
                break;
        }
    }

    void save() {

        // Reset for each save, then set by the timeout listener below.
        isTimeout = false;

        // A save before the first reply has nothing to edit, so the configuration is fetched again
        // and the user must choose once more.
        if (model == null) {
            getTimingRecordSetting();
            return;
        }

        switch (selectType) {
            case 0: // 关闭

                model.Week[0].flag = 0;

                break;

            case 1:  // 全天

                model.Week[0].flag = 1;

                // All day is period 0 spanning 00:00:00 to 23:59:59, the same pattern
                // handleMessage checks for; period 1 is zeroed so it adds nothing.
                model.Week[0].TimePeriod[0].Start.hour = 0;
                model.Week[0].TimePeriod[0].Start.minute = 0;
                model.Week[0].TimePeriod[0].Start.second = 0;
                model.Week[0].TimePeriod[0].End.hour = 23;
                model.Week[0].TimePeriod[0].End.minute = 59;
                model.Week[0].TimePeriod[0].End.second = 59;


                model.Week[0].TimePeriod[1].Start.hour = 0;
                model.Week[0].TimePeriod[1].Start.minute = 0;
                model.Week[0].TimePeriod[1].Start.second = 0;
                model.Week[0].TimePeriod[1].End.hour = 0;
                model.Week[0].TimePeriod[1].End.minute = 0;
                model.Week[0].TimePeriod[1].End.second = 0;

                break;

            case 2:  // 自定义时间

                model.Week[0].flag = 1;

                // Both periods come from timingViewModel and are narrowed to byte, the field type
                // of the configuration.
                model.Week[0].TimePeriod[0].Start.hour = (byte) timingViewModel.getFromHour1();
                model.Week[0].TimePeriod[0].Start.minute = (byte) timingViewModel.getFromMin1();
                model.Week[0].TimePeriod[0].Start.second = (byte) timingViewModel.getFromSeconds1();
                model.Week[0].TimePeriod[0].End.hour = (byte) timingViewModel.getToHour1();
                model.Week[0].TimePeriod[0].End.minute = (byte) timingViewModel.getToMin1();
                model.Week[0].TimePeriod[0].End.second = (byte) timingViewModel.getToSeconds1();

                model.Week[0].TimePeriod[1].Start.hour = (byte) timingViewModel.getFromHour2();
                model.Week[0].TimePeriod[1].Start.minute = (byte) timingViewModel.getFromMin2();
                model.Week[0].TimePeriod[1].Start.second = (byte) timingViewModel.getFromSeconds2();
                model.Week[0].TimePeriod[1].End.hour = (byte) timingViewModel.getToHour2();
                model.Week[0].TimePeriod[1].End.minute = (byte) timingViewModel.getToMin2();
                model.Week[0].TimePeriod[1].End.second = (byte) timingViewModel.getToSeconds2();

                break;
        }

        // Every day after the first is switched off, so only Week[0] stays enabled on the camera.
        for (int i = 1; i < model.Week.length; i++) {
            model.Week[i].flag = 0;
        }
        // The progress dialog closes itself after 60000 ms and shows a connection timeout toast; a
        // later 8278 reply is still handled normally.
        showLoadingProgress(getString(R.string.process_setting), true, 60000, new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog progressDialog) {
                isTimeout = true;
                dismissLoadingProgress();
                TwsToast.showToast(TimingRecordTimeSettingActivity.this, getString(R.string.toast_connect_timeout));
            }
        });

        // Send the updated timing record configuration
        camera.sendIOCtrl(0, 8277, model.parseContent());

    }

    private void setTimePicker(TimePicker timePicker, int hour, int minute) {
        // Blocking descendant focus keeps the soft keyboard from editing the pickers.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        // The minute wheel uses steps of five, so minutes become an index: 37 gives 7, shown as
        // "35".
        timePicker.setCurrentMinute(minute / 5);
        // The 13 labels are passed to the helper that restyles the picker's number wheels.
        String minuteDisplayValues[] = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "00"};
        MyTimePickerDialog.setNumberPickerTextSize(timePicker, minuteDisplayValues);
    }

    /**
     * Off and all day save at once; custom only opens the dialog, and saving waits for its OK
     * button.
     */
    public void clickItem(View view) {

        if (view.getId() == R.id.none_record_ll) {

            SetSelectType(0);
            save();

        } else if (view.getId() == R.id.allday_record_ll) {

            SetSelectType(1);
            save();

        } else if (view.getId() == R.id.manually_record_ll) {

            SetSelectType(2);
            showRecordTimePopView();
        }
    }

}
