/*
 * Lets the user set the camera's recording mode: off (0), all day (1), or one daily time window
 * (2). onCreate finds the camera by the "camera_uid" extra, or finishes if none matches. It then
 * resets both window ends to 00:00 and sends get request 24642. The handler turns reply 24643 into
 * model, selectType and the window, and updates the check marks. Tapping off or all day saves at
 * once. Tapping the window row opens a dialog, and its OK button saves. save edits model and sends
 * set request 24640. Reply 24641 either closes the screen with a toast or shows an alert.
 */
package com.calvirio.commonlib.activity.dg;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsProgressDialog;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimingRecordTimeSetting_DgActivity extends BaseActivity implements IIOTCListener {

    //camera base item
    private IMyCamera camera;
    private String dev_uid;

    /**
     * Last get-record reply, kept in set-request form so save can change only the mode and period
     * fields before sending it back.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq model;

    /**
     * Current mode as used by SetSelectType, setRecordTimeText and save: 0 off, 1 all day, 2 time
     * window.
     */
    private int selectType;
    /**
     * Start and end of the daily window. The time dialog edits these objects in place, and save
     * reads them.
     */
    private AVIOCTRLDEFs.TimePoint mFromCalendar;
    private AVIOCTRLDEFs.TimePoint mToCalendar;


    private boolean isTimeout;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                // get record settings response
                case 24643:
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq(data);
                    // Record types other than 0 and 1 are all treated as a window, and the first
                    // period of the reply is read, so such a reply must carry at least one period.
                    if (model.getRecordType() == 0) {
                        selectType = 0;
                    } else if(model.getRecordType() == 1){
                        selectType = 1;
                    }else{
                        selectType = 2;
                        //2,固定时间列表录像
                        mFromCalendar = model.getPeriod()[0].getBegin();
                        mToCalendar = model.getPeriod()[0].getEnd();
                    }
                    SetSelectType(selectType);
                    break;
                // set record settings response
                case 24641:
                    dismissLoadingProgress();
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp =  new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    dismissLoadingProgress();
                    // A result of 0 means the device accepted the settings; the screen then
                    // closes, and any other result keeps it open with an alert.
                    if (resp.result == 0) {
                        TwsToast.showToast(TimingRecordTimeSetting_DgActivity.this, getString(R.string.success));
                        finish();
                    } else {
                        alert(getString(R.string.alert_setting_fail), false, null);
                    }
                   break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_timingrecord_time_setting);
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        for (IMyCamera mCamera : TwsDataValue.cameraList()) {
            if (mCamera.getUid().equalsIgnoreCase(dev_uid)) {
                this.camera = mCamera;
                break;
            }
        }
        // Without a matching camera nothing can be read or written, so the screen closes before
        // building views or registering a listener.
        if (camera == null) {
            finish();
            return;
        }
        this.setTitle(this.getResources().getString(R.string.title_camera_setting_record_timing));
        initView();

        camera.registerIOTCListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        // Both window ends start at 00:00; unless a reply with a window replaces them, the dialog
        // opens at 00:00–00:00 and save turns that into all-day recording.
        mFromCalendar = new AVIOCTRLDEFs.TimePoint((short)0, (short)0);
        mToCalendar = new AVIOCTRLDEFs.TimePoint((short)0, (short)0);
        Calendar calendar = Calendar.getInstance();
        // Shows the progress indicator and sends the get request; the handler hides the indicator
        // when reply 24643 arrives.
        getTimingRecordSetting();
    }

    private void getTimingRecordSetting() {
        showLoadingProgress();
        //get time section record
        getVideoConfig();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Copies the reply into a Message so that parsing and view changes run in the handler and
        // not in the IOTC callback.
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

    /**
     * Builds a dialog with from and to time pickers preset from mFromCalendar and mToCalendar.
     * Only OK changes them and saves.
     */
    private void showRecordTimePop() {

        LayoutInflater inflater = this.getLayoutInflater();
        View popupView = inflater.inflate(R.layout.popview_select_event_time, null, false);

        final AlertDialog dlgbuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT).create();
        dlgbuilder.setView(popupView);
        dlgbuilder.setIcon(android.R.drawable.ic_dialog_info);
        dlgbuilder.setTitle(getString(R.string.title_camera_setting_record_timing));
        TimePicker fromTimePicker = (TimePicker) popupView.findViewById(R.id.time_from_picker);
        TimePicker toTimePicker = (TimePicker) popupView.findViewById(R.id.time_to_picker);
        setTimePicker(fromTimePicker, mFromCalendar.getHour(), mFromCalendar.getMinute());
        setTimePicker(toTimePicker, mToCalendar.getHour(), mToCalendar.getMinute());
        Button btOK = (Button) popupView.findViewById(R.id.seach_event_ok);
        Button btCancel = (Button) popupView.findViewById(R.id.seach_event_cancel);


        btOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The picker values are copied into the shared time points before save, because
                // save builds the period from those fields.
                mToCalendar.setHour(toTimePicker.getCurrentHour());
                mToCalendar.setMinute(toTimePicker.getCurrentMinute());
                mFromCalendar.setHour(fromTimePicker.getCurrentHour());
                mFromCalendar.setMinute(fromTimePicker.getCurrentMinute());
                save();
                dlgbuilder.dismiss();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends nothing, but selectType is already 2 from clickItem, so the check
                // mark stays on the window row.
                dlgbuilder.dismiss();
            }
        });


        dlgbuilder.show();
        // The size is set after show() and stretches the dialog to the full display width and
        // height.
        dlgbuilder.getWindow().setLayout(this.getWindowManager().getDefaultDisplay().getWidth(), this.getWindowManager().getDefaultDisplay().getHeight());
    }

    private void changeDatePickerStyle(TimePicker hourMinutePicker){
        Resources systemResources = Resources.getSystem();
        int hourId =  systemResources.getIdentifier("hour", "id", "android");
        int minuteId = systemResources.getIdentifier("minute", "id", "android");

        hourMinutePicker.setIs24HourView(true);

        NumberPicker hourPicker = (NumberPicker)hourMinutePicker.findViewById(hourId);
        NumberPicker minutePicker = (NumberPicker)hourMinutePicker.findViewById(minuteId);


        setNumberPickerDivider(hourPicker);
        setNumberPickerDivider(minutePicker);
    }

    private void setNumberPickerDivider(NumberPicker numberPicker){

        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        int count = numberPicker.getChildCount();
        for(int i=0;  i < count ; i++){
            try {

                // hide the selection divider through the private field
                Field selectedTextSizeField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                selectedTextSizeField.setAccessible(true);

                selectedTextSizeField.set(numberPicker, new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
                numberPicker.invalidate();

            } catch (NoSuchFieldException| IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        numberPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldValue, int newValue)  {
                    }
                });

    }

    @Override
    protected void popupViewFromBottom(PopupWindow window)
    {
        try {
            // Anchors the popup at the bottom of the activity's content view; any RuntimeException
            // from showing it is caught and ignored.
            window.showAtLocation(
                    (View) findViewById(android.R.id.content),
                    Gravity.BOTTOM,
                    0, 0);
        } catch (RuntimeException e) {

        }
    }


    /***
     * 设置选择的录像类型
     * @param _selectType 0代表关闭录像，1代表全天录像，2代表时间段录像
     */
    public void SetSelectType(int _selectType) {
        // Also refreshes the check marks, so the UI follows every mode change from a reply or a
        // tap.
        this.selectType = _selectType;
        setRecordTimeText();
    }

    public int GetSelectType() {
        return this.selectType;
    }


    private void setRecordTimeText() {

        String title;
        // Only one of img1–img3 is made visible, marking the current mode; the window case also
        // empties the custom-time text.
        switch (GetSelectType()) {
            case 0:
                title = this.getString(R.string.off);
                this.findViewById(R.id.img1).setVisibility(View.VISIBLE);
                this.findViewById(R.id.img2).setVisibility(View.GONE);
                this.findViewById(R.id.img3).setVisibility(View.GONE);
                break;
            case 1:
                title = this.getString(R.string.tips_recordtime_allday_title);
                (this.findViewById(R.id.img2)).setVisibility(View.VISIBLE);
                this.findViewById(R.id.img1).setVisibility(View.GONE);
                this.findViewById(R.id.img3).setVisibility(View.GONE);
                break;
            case 2:
                title = "";
                this.findViewById(R.id.img3).setVisibility(View.VISIBLE);
                this.findViewById(R.id.img1).setVisibility(View.GONE);
                this.findViewById(R.id.img2).setVisibility(View.GONE);
                ((TextView) this.findViewById(R.id.txt_custom_setting_time)).setText("");
                break;
           default:break;
        }

    }

    //时段存储录像此时的设置参数
    void save() {
        isTimeout = false;
        // With no get reply stored there is no message to edit, so the settings are requested
        // again and this save is dropped.
        if (model == null) {
            getTimingRecordSetting();
            return;
        }

        switch (selectType) {
            case 0:
                model.setRecordType(0);
                break;
            case 1:
                model.setRecordType(1);
                break;
            case 2:
                // All terms are nonnegative, so s is 0 only when both ends are 00:00; for example
                // 08:30 to 17:00 gives 510 + 1020 = 1530, which sends type 2 with one period.
                int s = this.mFromCalendar.getHour() * 60 + mFromCalendar.getMinute()
                        + mToCalendar.getHour() * 60 + mToCalendar.getMinute();
                if (s == 0) {
                    model.setRecordType(1);
                }else{
                    model.setRecordType(2);
                    AVIOCTRLDEFs.TimePeriod[] period = new AVIOCTRLDEFs.TimePeriod[1];
                    period[0] = new AVIOCTRLDEFs.TimePeriod(1, mFromCalendar, mToCalendar, (byte) 1) ;
                    model.setPeriod(period);

                }
                break;
            default:break;
        }

        // The indicator times out after 60 * 1000 ms, that is 60 seconds; on timeout it is
        // dismissed and a connection-timeout toast is shown.
        this.showLoadingProgress(getString(R.string.process_setting), true, 60 * 1000, new TwsProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(TwsProgressDialog dialog) {
                isTimeout = true;
                dismissLoadingProgress();
                TwsToast.showToast(TimingRecordTimeSetting_DgActivity.this, getString(R.string.toast_connect_timeout));
            }
        });
        this.setVideoConfig(model);


    }

    private void setTimePicker(TimePicker timepicker, int hour, int minute) {
        // Keeps the inner fields from taking focus and forces the 24-hour format before setting
        // the preset time.
        timepicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        timepicker.setIs24HourView(true);
        timepicker.setCurrentHour(hour);
        timepicker.setCurrentMinute(minute);
    }

    public void  setVideoConfig(AVIOCTRLDEFs.SMsgAVIoctrlSetRecordExReq para){
        if(para != null){
            // Every save also forces stream 0, recycle recording on and audio on, overwriting
            // whatever the device reported for these fields.
            para.setStreamType(0);
            para.setRecycleRecEnable(1);
            para.setAudioOn(1);
        }
        // 24640: set record settings request
        camera.sendIOCtrl(0, 24640, para.parseContent());
    }

    public void getVideoConfig(){

        // The get request carries eight zero bytes as its payload.
        byte[] bits1 = new byte[8];
        // 24642: get record settings request
        camera.sendIOCtrl(0, 24642, bits1);
    }

    /**
     * Off and all day take effect at once. The window option only opens the dialog, and OK in the
     * dialog sends the settings.
     */
    public void clickItem(View v) {
        if (v.getId() == R.id.none_record_ll) {
            SetSelectType(0);
            save();
        }else if(v.getId() == R.id.allday_record_ll){
            SetSelectType(1);
            save();
        }else if(v.getId() == R.id.manually_record_ll){
            SetSelectType(2);
            showRecordTimePop();
        }
    }

}
