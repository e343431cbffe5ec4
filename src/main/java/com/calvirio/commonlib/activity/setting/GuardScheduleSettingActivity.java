/*
 * Lets the user edit one camera alarm schedule: a name, an enable switch, one or two daily time
 * periods and the weekdays it covers. The screen starts from a GuardScheduleModel passed in the
 * intent and also asks the camera for its whole weekly alarm configuration through getAlarmConfig.
 * Replies reach receiveIOCtrlData, are posted to handler and kept in model. Picker scrolls and the
 * weekday popup edit viewModel in place. Saving copies viewModel into model's per-day entries in
 * setConf and sends it back. The device's reply then stores the name and closes the screen.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseFaceberAlarmActivity;
import com.calvirio.commonlib.base.ExpandAnimation;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.GuardScheduleModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.controller.TwsNumberPicker;

import java.lang.reflect.Method;

/**
 * Registers as an IIOTCListener only when a camera with the given uid is found; of the listener
 * callbacks, only IO-control replies are used and the rest are empty.
 */
public class GuardScheduleSettingActivity extends BaseFaceberAlarmActivity implements IIOTCListener {
    private String dev_uid;
    /**
     * Request code checked in onActivityResult, together with result code 177.
     */
    private static final int SENSITIVITY_SET = 0xA1;
    PopupWindow popupWindow ;
    TextView txt_alarm_schedule_time1,txt_alarm_schedule_time2;
    TextView txt_alarm_schedule_day;
    TwsNumberPicker np_hour_from1,np_min_from1,np_hour_to1,np_min_to1;
    TwsNumberPicker np_hour_from2,np_min_from2,np_hour_to2,np_min_to2;
    EditText edit_scheduleName;
    ToggleButton togbtn_enable;
    /**
     * Zero-padded picker labels where the index equals the value: hoursDes[7] is "07" and
     * minDes[45] is "45".
     */
    String[] hoursDes;
    String[] minDes;
    GuardScheduleModel viewModel;
    /**
     * True for days the caller marked as already set, indexed 1 to 7 from Sunday as the popup's id
     * arrays map them. Those days are disabled in the popup and refused in clickWeek.
     */
    boolean[] days_setted;
    LinearLayout ll_changeTime1,ll_changeTime2,ll_guardSchedule1,ll_guardSchedule2;
    /**
     * Weekdays this schedule had when the screen opened; setConf uses it to clear days that were
     * removed.
     */
    boolean[] days_orgin;
    /**
     * Device's weekly alarm configuration from the last successful 8238 reply. It is null until
     * one arrives or after a non-zero result, and setConf only saves when it is set.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
    boolean isSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_schedule_setting);
        Bundle bundle = getIntent().getExtras();
        // The caller must pass extras; camera_uid selects the camera, matched below without regard
        // to case.
        dev_uid = bundle.getString("camera_uid");

        // Takes the first camera whose uid matches. If none does, this loop leaves camera
        // unassigned and no listener is registered.
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                break;
            }
        }
        this.setTitle(getResources().getString(R.string.title_camera_setting_alarm_schedule));
        if (camera != null)
            camera.registerIOTCListener(this);
        initView();
    }
    @Override
    protected void initView(){
        super.initView();
        // The request is sent before the views are set up, but model is only filled later by
        // handler, so nothing here may assume it is ready.
        getAlarmConfig();

        NavigationBar navBar=(NavigationBar)findViewById(R.id.title_top);
        navBar.setButton(1);
        navBar.setNavigationBarButtonListener(new NavigationBar.NavigationBarButtonListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                // Button 1 is the save action. Save is refused when no weekday from index 1 on is
                // selected: an empty weekday text shows a toast, otherwise the tap is ignored
                // silently.
                if(which== 1){
                    if(viewModel!=null){
                        boolean hasDay=false;
                        for(int i=1;i< viewModel.getWeekdays().length;i++){
                            if(viewModel.getWeekdays()[i]){
                                hasDay=true;
                                break;
                            }
                        }
                        if(viewModel.getStrWeekDays(GuardScheduleSettingActivity.this).isEmpty()){
                            TwsToast.showToast(GuardScheduleSettingActivity.this, getString(R.string.tips_please_select_day));
                            return;
                        }
                        if(!hasDay)
                            return;
                        setConf();
                    }
                }
            }
        });

        // The schedule being edited; the intent must carry it under data, since it is dereferenced
        // right away.
        viewModel=(GuardScheduleModel)getIntent().getParcelableExtra("data");
        // Cloned so that later edits to the weekday array do not change this snapshot.
        days_orgin=viewModel.getWeekdays().clone();
        // An all-day period is shown as empty time, and setConf writes empty time back as 00:00:00
        // to 23:59:59, so an all-day schedule stays all-day after a save.
        if(viewModel.getTimeModel1().isFullTime())
            viewModel.getTimeModel1().setEmptyTime();
        days_setted=getIntent().getBooleanArrayExtra("days_setted");
        hoursDes=new String[24];
        minDes=new String[60];
        for(int i=0;i<hoursDes.length;i++){
            hoursDes[i]=i<10? "0" + i:i+"";
        }
        for(int i=0;i<minDes.length;i++){
            minDes[i]=i<10? "0" + i:i+"";
        }


        txt_alarm_schedule_time1=(TextView)findViewById(R.id.txt_alarm_schedule_time1);
        txt_alarm_schedule_time2=(TextView)findViewById(R.id.txt_alarm_schedule_time2);
        txt_alarm_schedule_day=(TextView)findViewById(R.id.txt_alarm_schedule_day);


        np_hour_from1=(TwsNumberPicker)findViewById(R.id.np_hour_from1);
        np_min_from1=(TwsNumberPicker)findViewById(R.id.np_min_from1);
        np_hour_to1=(TwsNumberPicker)findViewById(R.id.np_hour_to1);
        np_min_to1=(TwsNumberPicker)findViewById(R.id.np_min_to1);
        np_hour_from2=(TwsNumberPicker)findViewById(R.id.np_hour_from2);
        np_min_from2=(TwsNumberPicker)findViewById(R.id.np_min_from2);
        np_hour_to2=(TwsNumberPicker)findViewById(R.id.np_hour_to2);
        np_min_to2=(TwsNumberPicker)findViewById(R.id.np_min_to2);
        // type 0: hours, type 1: minutes
        initNumberPicker(np_hour_from1, 0);
        initNumberPicker(np_min_from1, 1);
        initNumberPicker(np_hour_to1, 0);
        initNumberPicker(np_min_to1, 1);
        initNumberPicker(np_hour_from2, 0);
        initNumberPicker(np_min_from2, 1);
        initNumberPicker(np_hour_to2, 0);
        initNumberPicker(np_min_to2, 1);
        // Each scroll state change of any picker rewrites the period of that picker's group in
        // viewModel from its four pickers and refreshes that group's text, so the model follows
        // the pickers.
        NumberPicker.OnScrollListener ls=new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {
                // The tags set below tell the groups apart: "0" marks the first group and any
                // other tag is treated as the second.
                if(picker.getTag()=="0"){
                    // With the second group set, it stays the day's second period and this group is the first.
                    com.calvirio.commonlib.viewmodel.TimingViewModel t = viewModel.getTimeModel1();
                    // Example: first-group pickers at 08:30 and 12:00 give the text 08:30 - 12:00,
                    // with both seconds stored as 0.
                    if(txt_alarm_schedule_time2.length()>0){
                        t.setTime(np_hour_from1.getValue(), np_min_from1.getValue(), 0, np_hour_to1.getValue(), np_min_to1.getValue(), 0,
                                t.getFromHour2(), t.getFromMin2(), t.getFromSeconds2(), t.getToHour2(), t.getToMin2(), t.getToSeconds2(), t.isEnable());
                        txt_alarm_schedule_time1.setText(String.format("%02d:%02d - %02d:%02d", np_hour_from1.getValue(),
                                np_min_from1.getValue(), np_hour_to1.getValue(), np_min_to1.getValue()));
                        return;
                    }
                    // Without a second period only the first is set, and the text comes from
                    // getDesc_EmptyTime, which also covers the empty case.
                    viewModel.setTime1(np_hour_from1.getValue(),
                            np_min_from1.getValue(),
                            np_hour_to1.getValue(),
                            np_min_to1.getValue());
                    txt_alarm_schedule_time1.setText(viewModel.getTimeModel1().getDesc_EmptyTime(GuardScheduleSettingActivity.this));
                }else{
                    // The second group is the day's second period; the first period is kept.
                    com.calvirio.commonlib.viewmodel.TimingViewModel t = viewModel.getTimeModel1();
                    // The first period, seconds included, is passed back unchanged, while the
                    // second period's seconds become 0.
                    t.setTime(t.getFromHour1(), t.getFromMin1(), t.getFromSeconds1(), t.getToHour1(), t.getToMin1(), t.getToSeconds1(),
                            np_hour_from2.getValue(), np_min_from2.getValue(), 0, np_hour_to2.getValue(), np_min_to2.getValue(), 0, t.isEnable());
                    txt_alarm_schedule_time2.setText(String.format("%02d:%02d - %02d:%02d", np_hour_from2.getValue(),
                            np_min_from2.getValue(), np_hour_to2.getValue(), np_min_to2.getValue()));
                }
            }
        };
        np_hour_from1.setOnScrollListener(ls);
        np_min_from1.setOnScrollListener(ls);
        np_hour_to1.setOnScrollListener(ls);
        np_min_to1.setOnScrollListener(ls);
        // Every picker of a group needs its tag, or its scrolls would fall into the else branch
        // and be taken as second-group edits.
        np_hour_from1.setTag("0");
        np_min_from1.setTag("0");
        np_hour_to1.setTag("0");
        np_min_to1.setTag("0");

        np_hour_from2.setOnScrollListener(ls);
        np_min_from2.setOnScrollListener(ls);
        np_hour_to2.setOnScrollListener(ls);
        np_min_to2.setOnScrollListener(ls);
        np_hour_from2.setTag("1");
        np_min_from2.setTag("1");
        np_hour_to2.setTag("1");
        np_min_to2.setTag("1");

        edit_scheduleName=(EditText)findViewById(R.id.edit_scheduleName);
        togbtn_enable=(ToggleButton)findViewById(R.id.togbtn_enable);
        ll_changeTime1=(LinearLayout)findViewById(R.id.ll_changeTime1);
        ll_changeTime2=(LinearLayout)findViewById(R.id.ll_changeTime2);
        ll_guardSchedule1=(LinearLayout)findViewById(R.id.ll_guardSchedule1);
        ll_guardSchedule2=(LinearLayout)findViewById(R.id.ll_guardSchedule2);
        // A tap on a schedule row starts an ExpandAnimation on the matching time panel with 250 as
        // its second argument; both visibility branches do the same.
        ll_guardSchedule1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ll_guardSchedule1.getVisibility()== View.GONE){
                    ExpandAnimation ex = new ExpandAnimation(ll_changeTime1, 250);
                    ll_changeTime1.startAnimation(ex);
                }else{
                    ExpandAnimation ex = new ExpandAnimation(ll_changeTime1, 250);
                    ll_changeTime1.startAnimation(ex);
                }
            }
        });
        ll_guardSchedule2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ll_guardSchedule2.getVisibility()== View.GONE){
                    ExpandAnimation ex = new ExpandAnimation(ll_changeTime2, 250);
                    ll_changeTime2.startAnimation(ex);
                }else{
                    ExpandAnimation ex = new ExpandAnimation(ll_changeTime2, 250);
                    ll_changeTime2.startAnimation(ex);
                }
            }
        });

        // These values replace the defaults from initNumberPicker with the first period of the
        // time model.
        np_hour_from1.setValue(viewModel.getTimeModel1().getFromHour1());
        np_min_from1.setValue(viewModel.getTimeModel1().getFromMin1());
        np_hour_to1.setValue(viewModel.getTimeModel1().getToHour1());
        np_min_to1.setValue(viewModel.getTimeModel1().getToMin1());

        txt_alarm_schedule_time1.setText(viewModel.getTimeModel1().getDesc_EmptyTime(this));
        // A second period fills the second group; the first group then shows the first period.
        com.calvirio.commonlib.viewmodel.TimingViewModel t = viewModel.getTimeModel1();
        // A sum above 0 is taken to mean a second period is present. For example, 00:00 - 00:00
        // sums to 0, so the second group keeps its picker defaults and its text is not set here.
        if(t.getFromHour2()+t.getFromMin2()+t.getToHour2()+t.getToMin2()>0){
            np_hour_from2.setValue(t.getFromHour2());
            np_min_from2.setValue(t.getFromMin2());
            np_hour_to2.setValue(t.getToHour2());
            np_min_to2.setValue(t.getToMin2());
            txt_alarm_schedule_time1.setText(String.format("%02d:%02d - %02d:%02d", t.getFromHour1(), t.getFromMin1(), t.getToHour1(), t.getToMin1()));
            txt_alarm_schedule_time2.setText(String.format("%02d:%02d - %02d:%02d", t.getFromHour2(), t.getFromMin2(), t.getToHour2(), t.getToMin2()));
        }
        txt_alarm_schedule_day.setText(viewModel.getStrWeekDays(this));

        // The placeholder name of an unset schedule is not copied into the edit box, so the box
        // stays empty.
        if(viewModel.getName()!=null&&!viewModel.getName().equals(getString(R.string.unset)))
            edit_scheduleName.setText(viewModel.getName());
        // The toggle writes straight into the time model, and setConf uses it as each selected
        // day's flag.
        togbtn_enable.setChecked(viewModel.getTimeModel1().isEnable());
        togbtn_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.getTimeModel1().setEnable(((ToggleButton) v).isChecked());
            }
        });


    }
    /**
     * Type 0 gives hours 0 to 23 and any other type gives minutes 0 to 59. The label arrays hold
     * 24 and 60 entries, matching each range. The values set here are defaults that initView
     * overwrites.
     */
    private void initNumberPicker(TwsNumberPicker picker, int type){
        picker.setNumberPickerDividerColor(R.color.colorPrimaryTrans);
        if(type==0){
            picker.setMaxValue(23);
            picker.setMinValue(0);
            picker.setValue(1);
            picker.setDisplayedValues(hoursDes);
        }else{
            picker.setValue(23);
            picker.setMaxValue(59);
            picker.setMinValue(0);
            picker.setDisplayedValues(minDes);
        }
    }
    public void doClickLL(View view){
        switch (view.getId()){

        }
    }
    /**
     * Only the repeat row is handled. The weekday popup is built and filled on the first tap.
     * Later taps show the same window again, so its boxes keep their last state and are not
     * reloaded from viewModel.
     */
    public void goSetting(View view){
        Intent intent=new Intent();
        intent.putExtras(getIntent());
        RelativeLayout rl_wholepage = (RelativeLayout) findViewById(R.id.rl_wholepage);
        if (view.getId() == R.id.ll_alarm_schedule_repeat) {
                if(popupWindow==null) {
                    popupWindow=popupViewFromBottom(R.layout.pop_window_select_weekday, null, true);
                    String[] strs=getResources().getStringArray(R.array.week_day);
                    // Popup positions 0 to 6 run from Sunday to Saturday, and position i maps to
                    // index i+1 of the weekday arrays and of the week_day labels; Sunday's label
                    // goes to txt_7.
                    int[] ids=new int[]{R.id.cb_sunday,R.id.cb_monday,R.id.cb_tuesday,R.id.cb_wednesday,R.id.cb_thursday,R.id.cb_friday,R.id.cb_saturday};
                    int[] txtIds=new int[]{R.id.txt_7,R.id. txt_1,R.id. txt_2,R.id. txt_3,R.id. txt_4,R.id. txt_5,R.id. txt_6};
                    for(int i=0;i<7;i++){
                        CheckBox cb=((CheckBox)popupWindow.getContentView().findViewById(ids[i]));
                        ((TextView)popupWindow.getContentView().findViewById(txtIds[i])).setText(strs[i+1]);
                        // A day already set is shown unchecked and disabled even if viewModel has
                        // it. For example, weekdays[2] and days_setted[2] both true leave Monday
                        // unchecked.
                        cb.setChecked(viewModel.getWeekdays()[i+1]&&!days_setted[i+1]);
                        if(days_setted[i+1]) {
                            cb.setEnabled(false);
                        }else{
                            cb.setEnabled(true);
                        }
                    }
                } else {
                    popupViewFromBottom(popupWindow);
                }
        }
    }
    /**
     * Starts from the framework flag config_showNavigationBar, then lets the qemu.hw.mainkeys
     * system property override it: "1" means no navigation bar and "0" means one. SystemProperties
     * is read by reflection, and any exception keeps the framework value.
     */
    public boolean checkDeviceHasNavigationBar() {
        boolean hasNavigationBar = false;
        Resources rs = getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }
    /**
     * Gives the framework's navigation_bar_height in pixels. It gives 0 when that resource is
     * missing or when the static check, called with this activity, finds no navigation bar.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            if(checkDeviceHasNavigationBar(this))
                height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for SENSITIVITY_SET with result code 177 is read, and data must then be
        // non-null.
        if (requestCode == SENSITIVITY_SET && resultCode == 177){

            int tag = data.getIntExtra("data",0);

        }
    }
    /**
     * Same check as the instance method, for callers that only hold a Context.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }
    /**
     * Static form of the height lookup, with the same rule: 0 when the resource or the bar is
     * absent.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            if(checkDeviceHasNavigationBar(context))
                height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate, so the camera stops calling back into this
        // activity once it is destroyed.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
    }
    /**
     * When no configuration has arrived yet, this only requests one and nothing is saved, so the
     * user must tap save again. Otherwise, weekday indexes from 1 upward are written to model.Week
     * at the same index and the result is sent.
     */
    private void setConf(){
        if(model==null){
            getAlarmConfig();
        }else{
            for(int i=1;i< viewModel.getWeekdays().length;i++){
                if(viewModel.getWeekdays()[i]){
                    // A selected day takes the enable toggle as its flag and gets both periods.
                    model.Week[i].flag= viewModel.getTimeModel1().isEnable()?1:0;
                    // Empty time is stored as an all-day first period from 00:00:00 to 23:59:59,
                    // with the second period zeroed.
                    if(viewModel.getTimeModel1().isEmptyTime()){
                        model.Week[i].TimePeriod[0].Start.hour=0;
                        model.Week[i].TimePeriod[0].Start.minute=0;
                        model.Week[i].TimePeriod[0].Start.second=0;
                        model.Week[i].TimePeriod[0].End.hour=23;
                        model.Week[i].TimePeriod[0].End.minute=59;
                        model.Week[i].TimePeriod[0].End.second=59;
                        model.Week[i].TimePeriod[1].Start.hour=0;
                        model.Week[i].TimePeriod[1].Start.minute=0;
                        model.Week[i].TimePeriod[1].Start.second=0;
                        model.Week[i].TimePeriod[1].End.hour=0;
                        model.Week[i].TimePeriod[1].End.minute=0;
                        model.Week[i].TimePeriod[1].End.second=0;
                    }else{
                        // Picker values fit in a byte. For example, 08:30:00 to 12:00:00 is
                        // written as 8, 30, 0 and 12, 0, 0.
                        model.Week[i].TimePeriod[0].Start.hour= (byte) viewModel.getTimeModel1().getFromHour1();
                        model.Week[i].TimePeriod[0].Start.minute= (byte) viewModel.getTimeModel1().getFromMin1();
                        model.Week[i].TimePeriod[0].Start.second= (byte) viewModel.getTimeModel1().getFromSeconds1();
                        model.Week[i].TimePeriod[0].End.hour= (byte) viewModel.getTimeModel1().getToHour1();
                        model.Week[i].TimePeriod[0].End.minute= (byte) viewModel.getTimeModel1().getToMin1();
                        model.Week[i].TimePeriod[0].End.second= (byte) viewModel.getTimeModel1().getToSeconds1();

                        model.Week[i].TimePeriod[1].Start.hour= (byte) viewModel.getTimeModel1().getFromHour2();
                        model.Week[i].TimePeriod[1].Start.minute= (byte) viewModel.getTimeModel1().getFromMin2();
                        model.Week[i].TimePeriod[1].Start.second= (byte) viewModel.getTimeModel1().getFromSeconds2();
                        model.Week[i].TimePeriod[1].End.hour= (byte) viewModel.getTimeModel1().getToHour2();
                        model.Week[i].TimePeriod[1].End.minute= (byte) viewModel.getTimeModel1().getToMin2();
                        model.Week[i].TimePeriod[1].End.second= (byte) viewModel.getTimeModel1().getToSeconds2();
                    }
                }else{
                    // A day dropped from this schedule is disabled and zeroed. Days neither
                    // selected now nor at opening keep the values the device sent.
                    if(days_orgin[i]) {
                        model.Week[i].flag = 0;
                        model.Week[i].TimePeriod[0].Start.hour = 0;
                        model.Week[i].TimePeriod[0].Start.minute = 0;
                        model.Week[i].TimePeriod[0].Start.second = 0;
                        model.Week[i].TimePeriod[0].End.hour = 0;
                        model.Week[i].TimePeriod[0].End.minute = 0;
                        model.Week[i].TimePeriod[0].End.second = 0;
                        model.Week[i].TimePeriod[1].Start.hour = 0;
                        model.Week[i].TimePeriod[1].Start.minute = 0;
                        model.Week[i].TimePeriod[1].Start.second = 0;
                        model.Week[i].TimePeriod[1].End.hour = 0;
                        model.Week[i].TimePeriod[1].End.minute = 0;
                        model.Week[i].TimePeriod[1].End.second = 0;
                    }
                }

            }
            // The device's answer is handled in handler under 8240.
            setAlarmConfig(model);
        }
    }
    /**
     * Built during activity construction on the main thread, so replies posted from
     * receiveIOCtrlData are handled there and may touch views and fields.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 解析数据
            Bundle data = msg.getData();
            // The raw reply payload that receiveIOCtrlData put under the data key.
            byte[] buf = data.getByteArray("data");

            switch (msg.what){
                case 8238:{//getAlarmConfig回调

                    dismissLoadingProgress();
                   model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(buf);
                    // A non-zero result discards the configuration and leaves model null, so a
                    // later save requests it again.
                    if(model.result!=0){
                        model=null;
                    }

                }break;
                case 8240:{//setAlarmConfig回调
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp sresp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(buf);
                    dismissLoadingProgress();
                    // The name is stored against an id derived from the selected weekdays before
                    // the result is checked, so it is stored even when the device rejects the
                    // settings.
                    camera.setGuardScheduleName(
                            GuardScheduleSettingActivity.this,
                            TwsTools.getIdByBooleanArray( viewModel.getWeekdays()),
                            edit_scheduleName.getText().toString(),0);

                    // Only a zero result closes the screen; otherwise an alert is shown and
                    // editing can go on.
                    if(sresp.result==0) {
                        finish();
                    }else{
                        alert(GuardScheduleSettingActivity.this.getString(R.string.alert_setting_fail));
                    }
                }
                default:{

                } break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    /**
     * Forwards each IO-control reply's type and payload to handler instead of parsing it here, so
     * parsing and view updates run on the main thread.
     */
    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", avChannel);
        bd.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int width, int height) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] data, int size, byte[] data_info,
                                         int size_info) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordType, String strRecTime) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean success) {

    }
    /**
     * Click handler for the weekday popup. Tapping the checkbox of a day already set shows a
     * toast. Tapping a row toggles its checkbox unless the day is set. Cancel closes the popup
     * without changes, and OK applies the boxes only when at least one is checked.
     */
    public void clickWeek(View view){
        int[] layIds = new int[]{R.id.rl_sunday, R.id.rl_monday, R.id.rl_tuesday, R.id.rl_wednesday, R.id.rl_thursday, R.id.rl_friday, R.id.rl_saturday};
        int[] ckbox = new int[]{R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday, R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday};
        if(view instanceof CheckBox){
            for(int i=0;i<7;i++){
                if(view.getId()==ckbox[i]){
                    if(days_setted[i+1])
                        TwsToast.showToast(this,getString(R.string.tips_has_setted_sechedule));
                    break;
                }
            }
        }else if(view instanceof RelativeLayout){
            for(int i=0;i<7;i++){
                if(view.getId()==layIds[i]){
                    if(days_setted[i+1]) {
                        TwsToast.showToast(this,getString(R.string.tips_has_setted_sechedule));
                        return;
                    }

                    break;
                }
            }
            // The row's checkbox must be its child at index 1.
            CheckBox checkBox=((CheckBox)(((RelativeLayout)view).getChildAt(1)));
           checkBox.setChecked(!checkBox.isChecked());
            return;
        }
        if(view.getId()==R.id.btn_cancel) {
            popupWindow.dismiss();
        }else if(view.getId()==R.id.btn_ok){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int[] ids=new int[]{R.id.cb_sunday,R.id.cb_monday,R.id.cb_tuesday,R.id.cb_wednesday,R.id.cb_thursday,R.id.cb_friday,R.id.cb_saturday};
                    boolean isSelected = false;
                    // Stops at the first checked box, so isSelected ends true when any box is
                    // checked. If all seven are unchecked, the popup stays open and a toast is
                    // shown.
                    for(int i=0;i<7;i++){
                        isSelected = ((CheckBox)popupWindow.getContentView().findViewById(ids[i])).isChecked();
                        if(isSelected)
                            break;
                    }
                    if(isSelected) {
                        setWeekDayDis();
                        popupWindow.dismiss();
                    }else{
                        TwsToast.showToast(GuardScheduleSettingActivity.this, getString(R.string.tips_please_select_day));
                    }
                }
            });

        }
    }
    /**
     * Copies the seven boxes into indexes 1 to 7 of the array viewModel.getWeekdays returns,
     * Sunday first, and refreshes the weekday text. Days that goSetting left unchecked and
     * disabled are written as false.
     */
    private  void setWeekDayDis(){
            int[] ids=new int[]{R.id.cb_sunday,R.id.cb_monday,R.id.cb_tuesday,R.id.cb_wednesday,R.id.cb_thursday,R.id.cb_friday,R.id.cb_saturday};
            for(int i=1;i<=7;i++) {
                viewModel.getWeekdays()[i] = ((CheckBox)popupWindow.getContentView().findViewById(ids[i-1])).isChecked();
            }
        txt_alarm_schedule_day.setText(viewModel.getStrWeekDays(this));
    }
}
