/*
 * Loads a camera's alarm-input schedule over IO control and groups weekdays with identical time
 * periods into entries in a swipeable list. It lets the user add, edit, toggle or delete those
 * entries, or pick the full-time option, and writes the changes back. Device replies reach
 * receiveIOCtrlData, are posted to the handler, and are dispatched by message type. A config reply
 * (8238) replaces the shared model and resumes whichever pending write flag is set (isSetting,
 * isEditSetting, isDisableSetting), or otherwise rebuilds the list. Every write path first fetches
 * a fresh config, then edits model in place and sends it. A set reply (8240) clears the flags and
 * rebuilds the list from model.
 */
package com.calvirio.commonlib.activity.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseFaceberAlarmActivity;
import com.calvirio.commonlib.adapter.GuardScheduleItemListAdapter;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.adapter.ScheduleItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.GuardScheduleModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.TwsNumberPicker;
import com.calvirio.commonlib.swipe.SwipeMenu;
import com.calvirio.commonlib.swipe.SwipeMenuCreator;
import com.calvirio.commonlib.swipe.SwipeMenuItem;
import com.calvirio.commonlib.swipe.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IIOTCListener to receive device replies, and OnItemClickListener for the
 * full-time/custom selection popup; schedule rows use the separate itemClickListener field
 * instead.
 */
public class GuardScheduleActivity extends BaseFaceberAlarmActivity implements IIOTCListener, AdapterView.OnItemClickListener {
    /**
     * Uid taken from the "camera_uid" intent extra and matched case-insensitively against
     * TwsDataValue.cameraList() to pick the camera.
     */
    private String dev_uid;
    LinearLayout ll_btn_add;
    /**
     * Set when disableAll has to fetch a config first; the handler checks it after isSetting and
     * isEditSetting.
     */
    private boolean isDisableSetting;
    /**
     * isSetting and isEditSetting mark a toggle write or an edit write that is waiting for a fresh
     * config; the 8240 handler clears both.
     */
    boolean isSetting;
    boolean isEditSetting;
    PopupWindow popupWindow;
    String hoursDes[];
    String minDes[];
    /**
     * Popup titles: index 0 is full time, index 1 is custom; the index equals the popup list
     * position and the itemAdapter selection.
     */
    String[] ar;
    /**
     * True when at least one entry is enabled and has a non-empty time; it decides which popup
     * option is preselected and shown.
     */
    boolean hasSetSchedule;

    ItemListAdapter itemAdapter;
    SwipeMenuListView lstGuardSchedule;
    /**
     * Row adapter, rebuilt by refAdapter whenever sourceList is replaced, because each adapter is
     * bound to one list instance.
     */
    GuardScheduleItemListAdapter adapter;
    List<GuardScheduleModel> sourceList;

    /**
     * Entry whose toggle was last switched; setConf copies its enable state into model.
     */
    GuardScheduleModel viewModel;
    /**
     * Entry shown in the edit popup: either a fresh GuardScheduleModel (add) or the sourceList
     * element itself, so edits change the list entry directly.
     */
    GuardScheduleModel editviewModel;

    /**
     * Builds one entry per distinct time setup. Weekday i (from 1 to Week.length - 1; index 0 is
     * never read) is decoded from model.Week[i].parseContent(). It joins an existing entry with
     * the same enable state and the same from/to hours and minutes of both periods, or else starts
     * a new entry. Seconds are not compared.
     */
    public static List<GuardScheduleModel> modelToGuardScheduleList(AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model) {
        List<GuardScheduleModel> sourceList = new ArrayList<>();
        for (int i = 1; i < model.Week.length; i++) {
            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime periodTime = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(model.Week[i].parseContent());
            // The summed start/end fields of both periods decide whether the day is set: a day
            // whose sum is 0 (for example all 00:00:00) is skipped and belongs to no entry.
            int sum = 0;
            sum += periodTime.TimePeriod[0].Start.hour
                    + periodTime.TimePeriod[0].Start.minute
                    + periodTime.TimePeriod[0].Start.second;
            sum += periodTime.TimePeriod[0].End.hour
                    + periodTime.TimePeriod[0].End.minute
                    + periodTime.TimePeriod[0].End.second;
            sum += periodTime.TimePeriod[1].Start.hour
                    + periodTime.TimePeriod[1].Start.minute
                    + periodTime.TimePeriod[1].Start.second;
            sum += periodTime.TimePeriod[1].End.hour
                    + periodTime.TimePeriod[1].End.minute
                    + periodTime.TimePeriod[1].End.second;
            if (sum == 0) {
                continue;
            }
            // 过滤24:00的特殊情况
            boolean isNewTime = true;
            GuardScheduleModel model1 = null;
            boolean adjusted = false;
            // The end-time adjustment below runs only for the first existing entry checked, and it
            // mutates periodTime in place before the comparison.
            for (GuardScheduleModel guardScheduleModel : sourceList) {
                // Adds one second to each stored end time before comparing, so that 17:59:59
                // becomes 18:00:00. An end of 23:59:59 gives hour 24 and is left unchanged, and an
                // all-zero end is also left as is.
                int[] addResult = new int[3];
                addTime(new int[]{0, 0, 1}, addResult, periodTime.TimePeriod[0].End.hour, periodTime
                        .TimePeriod[0].End.minute, periodTime.TimePeriod[0].End.second);
                if (periodTime.TimePeriod[0].End.hour + periodTime.TimePeriod[0].End.minute +
                        periodTime.TimePeriod[0].End.second != 0 && addResult[0] != 24 && !adjusted) {
                    periodTime.TimePeriod[0].End.hour = (byte) addResult[0];
                    periodTime.TimePeriod[0].End.minute = (byte) addResult[1];
                    periodTime.TimePeriod[0].End.second = (byte) addResult[2];
                }

                addTime(new int[]{0, 0, 1}, addResult, periodTime.TimePeriod[1].End.hour, periodTime
                        .TimePeriod[1].End.minute, periodTime.TimePeriod[1].End.second);
                if (periodTime.TimePeriod[1].End.hour + periodTime.TimePeriod[1].End.minute +
                        periodTime.TimePeriod[1].End.second != 0 && addResult[0] != 24 && !adjusted) {
                    periodTime.TimePeriod[1].End.hour = (byte) addResult[0];
                    periodTime.TimePeriod[1].End.minute = (byte) addResult[1];
                    periodTime.TimePeriod[1].End.second = (byte) addResult[2];
                }
                adjusted = true;
                // The candidate is built from the adjusted periodTime, so its hours and minutes
                // are in the same form as the entries already in the list.
                GuardScheduleModel m2 = new GuardScheduleModel(new boolean[8], null, periodTime);

                // An entry matches only if its enable state equals (periodTime.flag == 1) and all
                // eight hour/minute fields of both periods are equal. The first match is reused,
                // so Monday and Tuesday with equal times end up in one entry.
                if (guardScheduleModel.getTimeModel1().isEnable()==(periodTime.flag == 1)&&
                        m2.getTimeModel1().getFromHour1()== guardScheduleModel
                        .getTimeModel1().getFromHour1() &&
                        m2.getTimeModel1().getFromMin1() == guardScheduleModel.getTimeModel1()
                                .getFromMin1()
                        && m2.getTimeModel1().getToHour1()== guardScheduleModel.getTimeModel1()
                        .getToHour1()
                        && m2.getTimeModel1().getToMin1() == guardScheduleModel.getTimeModel1()
                        .getToMin1()
                        &&m2.getTimeModel1().getFromHour2()== guardScheduleModel
                        .getTimeModel1().getFromHour2()
                        && m2.getTimeModel1().getFromMin2() == guardScheduleModel.getTimeModel1()
                        .getFromMin2()
                        && m2.getTimeModel1().getToHour2()== guardScheduleModel.getTimeModel1()
                        .getToHour2()
                        && m2.getTimeModel1().getToMin2() == guardScheduleModel.getTimeModel1()
                        .getToMin2()) {
                    m2 = guardScheduleModel;
                    model1 = m2;
                    isNewTime = false;
                    break;
                }
            }
            // Same end-time adjustment as inside the loop. It is applied here only when the loop
            // did not run, e.g. on the first day when the list is empty.
            if (isNewTime) {
                int[] addResult = new int[3];
                addTime(new int[]{0, 0, 1}, addResult, periodTime.TimePeriod[0].End.hour, periodTime
                        .TimePeriod[0].End.minute, periodTime.TimePeriod[0].End.second);
                if (periodTime.TimePeriod[0].End.hour + periodTime.TimePeriod[0].End.minute +
                        periodTime.TimePeriod[0].End.second != 0 && addResult[0] != 24 && !adjusted) {
                    periodTime.TimePeriod[0].End.hour = (byte) addResult[0];
                    periodTime.TimePeriod[0].End.minute = (byte) addResult[1];
                    periodTime.TimePeriod[0].End.second = (byte) addResult[2];
                }

                addTime(new int[]{0, 0, 1}, addResult, periodTime.TimePeriod[1].End.hour, periodTime
                        .TimePeriod[1].End.minute, periodTime.TimePeriod[1].End.second);
                if (periodTime.TimePeriod[1].End.hour + periodTime.TimePeriod[1].End.minute +
                        periodTime.TimePeriod[1].End.second != 0 && addResult[0] != 24 && !adjusted) {
                    periodTime.TimePeriod[1].End.hour = (byte) addResult[0];
                    periodTime.TimePeriod[1].End.minute = (byte) addResult[1];
                    periodTime.TimePeriod[1].End.second = (byte) addResult[2];
                }
                // No match was found: the day starts a new entry with an empty weekday array of
                // size 8.
                model1 = new GuardScheduleModel(new boolean[8], null, periodTime);
                sourceList.add(model1);
            }
            // Marks day i on the matched or new entry; index 0 of the weekday array stays false.
            model1.getWeekdays()[i] = true;
        }
        return sourceList;
    }


    /**
     * The seven weekday rows in the edit popup, each holding a CheckBox at child 0 and a label
     * TextView at child 1.
     */
    LinearLayout[] lls;
    /**
     * Hour pickers use indexes 0..23. Minute pickers use indexes 0..11, each worth 5 minutes.
     */
    TwsNumberPicker np_hour_from1;
    TwsNumberPicker np_min_from1;
    TwsNumberPicker np_hour_to1;
    TwsNumberPicker np_min_to1;
    /**
     * Last config received from the device. deleteSchedule, setConf and setEidtConf change it in
     * place before sending it, and refreshSouceList rebuilds the list from it.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg model;
    TextView txt_title;
    PopupWindow popupEditWindow;
    ScrollView mScrollView;
    /**
     * X position at ACTION_DOWN, used to tell a horizontal swipe from a vertical scroll.
     */
    float mLastX;
    /**
     * Row ids in popup order. Position i stands for weekday index i + 1 of the schedule arrays, so
     * ll_week7 maps to index 1 and ll_week6 to index 7.
     */
    int[] cbs = new int[]{
            R.id.ll_week7,
            R.id.ll_week1,
            R.id.ll_week2,
            R.id.ll_week3,
            R.id.ll_week4,
            R.id.ll_week5,
            R.id.ll_week6
    };
    /**
     * Copy of the edited entry's weekdays taken before editing; setEidtConf clears the days that
     * were in it but are now unchecked.
     */
    boolean []days_orgin ;

    /**
     * Tapping a schedule row opens the edit popup for that row's position in sourceList.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            editOrCreateData(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs before the listener is registered and the config is requested, so the
        // views and the list exist when the first reply arrives.
        setContentView(R.layout.activity_guard_schedule);
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        for (IMyCamera temp : TwsDataValue.cameraList()) {
            if (temp.getUid().equalsIgnoreCase(dev_uid)) {
                camera = temp;
                break;
            }
        }
        setTitle(getResources().getString(R.string.title_camera_setting_alarm_schedule));
        initView();
        camera.registerIOTCListener(this);
        getAlarmConfig();

    }

    /**
     * When true, refreshSouceList switches the title and panels to match hasSetSchedule.
     * deleteSchedule clears it for one refresh, and refreshSouceList sets it back to true
     * afterwards.
     */
    private boolean isAutoChange = true;

    @Override
    protected void initView() {
        // Hour labels "00".."23", indexed by picker value.
        hoursDes = new String[24];
        minDes = new String[2];
        for (int i = 0; i < hoursDes.length; i++) {
            if (i < 10) {
                hoursDes[i] = "0" + i;
            } else {
                hoursDes[i] = i + "";
            }
        }
        // Minute labels "00", "05", ... "55": index i shows i * 5, and clickWeek multiplies the
        // picker value by 5 to get minutes.
        minDes = new String[12];
        int j = 0;
        for (int i = 0; i < minDes.length; i++) {
            if (j < 10) {
                minDes[i] = "0" + j;
            } else {
                minDes[i] = j + "";
            }

            j += 5;
        }
        ll_btn_add = findViewById(R.id.ll_btn_add);
        ll_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrCreateData(-1);
            }
        });
        txt_title = findViewById(R.id.txt_title);
        sourceList = new ArrayList<>();
        LinearLayout ll_select = findViewById(R.id.ll_select);


        ar = new String[]{getString(R.string.tips_eventtime_fulltime_title), getString(R.string
                .option_search_custom)};
        // The selection popup is created once on the first tap and reused afterwards; its initial
        // selection comes from hasSetSchedule at that moment.
        ll_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow == null) {
                    popupWindow = popupViewFromBottom(R.layout.pop_window_select_guard_schedule,
                            null, true);
                    ListView listView = popupWindow.getContentView().findViewById(R.id
                            .listview_itemlist);
                    itemAdapter = new ItemListAdapter(R.layout.pop_view_list_item_result,
                            GuardScheduleActivity.this, ar);
                    listView.setOnItemClickListener(GuardScheduleActivity.this);
                    itemAdapter.setPos(hasSetSchedule ? 1 : 0);
                    listView.setAdapter(itemAdapter);
                } else {
                    popupViewFromBottom(popupWindow);
                }
            }
        });
        //侧滑删除
        lstGuardSchedule = findViewById(R.id.lstGuardSchedule);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // The menu has a single delete item, so index 0 in the menu click listener means
            // delete.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        GuardScheduleActivity.this);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(TwsTools.dip2px(GuardScheduleActivity.this,80));

                // set item height
                deleteItem.setHeight(TwsTools.dip2px(GuardScheduleActivity.this, 200));

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        lstGuardSchedule.setMenuCreator(creator);
        lstGuardSchedule.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        deleteSchedule(position);
                        break;
                }
            }
        });

        // Binds an empty list until the first config reply replaces it.
        refAdapter(sourceList);
        lstGuardSchedule.setOnItemClickListener(itemClickListener);
        mScrollView = findViewById(R.id.mScrollView);
        // A horizontal move of more than 60 px enables the row swipe and stops the ScrollView from
        // taking the gesture. Smaller moves disable list touch so the ScrollView can scroll.
        // ACTION_UP restores both. Returning false lets the list still handle each event.
        lstGuardSchedule.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastX = event.getX();
                        break;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(event.getX() - mLastX) > 60) {
                        lstGuardSchedule.setEnableTouch(true);
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    } else {
                        lstGuardSchedule.setEnableTouch(false);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                    lstGuardSchedule.setEnableTouch(true);
                }
                return false;
            }
        });

        super.initView();
    }

    /**
     * Creates a new adapter on the given list. A toggle on a row stores that row as viewModel,
     * sets its enable state and starts the setConf write.
     */
    private void refAdapter(final List<GuardScheduleModel> list) {
        adapter = new GuardScheduleItemListAdapter(this, list);
        adapter.setToggleButtonListner(new ScheduleItemListAdapter.OnToggleButtonClickListener() {
            @Override
            public void onClick(int pos, boolean isChecked) {
                viewModel = list.get(pos);
                viewModel.setEnable(isChecked);
                setConf();
            }
        });
        lstGuardSchedule.setAdapter(adapter);
    }

    /**
     * Handles the selection popup. Position 0 (full time) calls disableAll and hides the custom
     * panels. Position 1 (custom) shows them and, if there are no entries yet, opens the add popup
     * right away.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        itemAdapter.setPos(position);
        if (position == 0) {
            disableAll();
            findViewById(R.id.ll_content_container).setVisibility(View.GONE);
            findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_note).setVisibility(View.GONE);
            ll_btn_add.setVisibility(View.GONE);
        } else {
            if (sourceList.size() == 0) {
                editOrCreateData(-1);
            }

            findViewById(R.id.ll_content_container).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_title_desc).setVisibility(View.GONE);
            findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
            ll_btn_add.setVisibility(View.VISIBLE);
        }
        txt_title.setText(ar[position]);
        popupWindow.dismiss();
    }

    /**
     * Two-step call: with no config yet it sets isDisableSetting and fetches one; the 8238 handler
     * then calls this again with model set, which clears the flag and applies setDisableAllWeek to
     * the model.
     */
    public void disableAll() {
        if (model == null) {
            isDisableSetting = true;
            getAlarmConfig();
        } else {
            isDisableSetting = false;
            setDisableAllWeek(model);
        }
    }
    /**
     * Returns the union of weekdays used by every entry except readyEditModel (compared by
     * identity); passing null includes all entries. Index 0 stays false.
     */
    public boolean[] getSettedDay(GuardScheduleModel readyEditModel){
        boolean[] hisList=new boolean[8];
        for(GuardScheduleModel guardScheduleModel:sourceList){
            if(guardScheduleModel!=readyEditModel){
                 for(int i=1;i<guardScheduleModel.getWeekdays().length;i++){
                     if(guardScheduleModel.getWeekdays()[i]){
                          hisList[i]=true;
                     }
                 }
            }
        }
        return hisList;
    }


    /**
     * Replaces sourceList with a new list decoded from model, so the adapter has to be rebuilt on
     * that new list.
     */
    void refreshSouceList() {
        sourceList.clear();
        sourceList = modelToGuardScheduleList(model);
        // 判断有没有capture 时间段
        refAdapter(sourceList);
        hasSetSchedule = false;
        // hasSetSchedule becomes true as soon as one entry is enabled and not empty.
        for (int i = 0; i < sourceList.size(); i++) {
            if (sourceList.get(i).getTimeModel1().isEnable() && !sourceList.get(i)
                    .getTimeModel1().isEmptyTime()) {
                hasSetSchedule = true;
                break;
            }
        }
        // The list header is hidden while there are no entries.
        if (sourceList.size() == 0) {
            findViewById(R.id.ll_content_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_content_title).setVisibility(View.VISIBLE);
        }
        if (isAutoChange) {
            if (hasSetSchedule) {
                txt_title.setText(ar[1]);//自定义
                if (itemAdapter != null) {
                    itemAdapter.setPos(1);
                }
                findViewById(R.id.txt_title_desc).setVisibility(View.GONE);
                findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_content_container).setVisibility(View.VISIBLE);
                ll_btn_add.setVisibility(View.VISIBLE);
            } else {
                txt_title.setText(ar[0]);//全天
                if (itemAdapter != null) {
                    itemAdapter.setPos(0);
                }
                findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_note).setVisibility(View.GONE);
                findViewById(R.id.ll_content_container).setVisibility(View.GONE);
                ll_btn_add.setVisibility(View.GONE);
            }

        }
        isAutoChange = true;
        // The add button keeps its normal background while at least one day from 1 to 7 is unused;
        // when entries cover all seven days it turns gray.
        boolean[] daysUsedHis=getSettedDay(null);
        boolean canNew=false;
        for(int i=1;i<8;i++){
            if(!daysUsedHis[i]){
                canNew=true;
            }
        }
        if(canNew){
            ((Button)ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_bg));
        }else{
            ((Button)ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_gray_bg));
        }
    }

    /**
     * Click handler for the edit popup. Cancel closes it. OK builds an 8-slot weekday array (slot
     * 0 false) from the checkboxes and needs at least one day checked. Any other view is matched
     * against cbs and toggles that row's checkbox when it is enabled.
     */
    public void clickWeek(View view) {
        if (view.getId() == R.id.btn_cancel) {
            popupEditWindow.dismiss();
        } else if (view.getId() == R.id.btn_ok) {
            runOnUiThread(new Runnable() {
                public void run() {
                    boolean[] week = new boolean[lls.length + 1];
                    boolean flag = false;
                    for (int i = 0; i < lls.length; i++) {
                        week[i + 1] = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                        if (!flag) {
                            flag = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                        }
                    }
                    if (flag) {
                        editviewModel.setWeekdays(week);

                        // Equal from and to values mean a full-day entry. Otherwise minutes are
                        // index × 5, for example hour 08 with index 2 gives 08:10.
                        if (np_hour_from1.getValue() == np_hour_to1.getValue() &&
                                np_min_from1.getValue() == np_min_to1.getValue()) {
                            editviewModel.setFullTime();

                        } else {
                            editviewModel.setTime1(np_hour_from1.getValue(),
                                    np_min_from1.getValue() * 5,
                                    np_hour_to1.getValue(), np_min_to1.getValue() * 5);
                        }
                        // setEidtConf may first fetch a config and finish later in the 8238
                        // handler.
                        setEidtConf();
                    }else{
                        TwsToast.showToast(GuardScheduleActivity.this,getString(R.string.tips_please_select_day));
                    }

                }
            });
        } else {
            for (int i = 0; i < cbs.length; i++) {
                if (view.getId() == cbs[i]) {
                    if (((CheckBox) lls[i].getChildAt(0)).isEnabled()) {
                        boolean isSelected = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                        ((CheckBox) lls[i].getChildAt(0)).setChecked(!isSelected);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Opens the edit popup for sourceList[index], or for a new entry when index is -1. If every
     * day 1..7 is already used by other entries it shows a toast and returns without opening
     * anything.
     */
    public void editOrCreateData(int index) {

        if (index == -1) {
            editviewModel = new GuardScheduleModel();
        } else {

            editviewModel = sourceList.get(index);
        }
        boolean[] daysUsedHis=getSettedDay(editviewModel);
        boolean canNew=false;
        for(int i=1;i<8;i++){
            if(!daysUsedHis[i]){
                canNew=true;
            }
        }
        if(!canNew){
            TwsToast.showToast(this,getString(R.string.tips_guard_all_day_setted));
            return;
        }
        // Taken before the checkboxes are filled, so setEidtConf can tell which days were removed.
        days_orgin=editviewModel.getWeekdays().clone();
        // The popup and its pickers and rows are looked up once; later calls only show the popup
        // again.
        if (popupEditWindow == null) {
            popupEditWindow = popupViewFromBottom(R.layout
                            .pop_window_guard_schedule_edit_time,
                    null, true);
            np_hour_from1 = popupEditWindow
                    .getContentView().findViewById(R.id.np_hour_from1);
            np_min_from1 = popupEditWindow
                    .getContentView().findViewById(R.id.np_min_from1);
            np_hour_to1 = popupEditWindow
                    .getContentView().findViewById(R.id.np_hour_to1);
            np_min_to1 = popupEditWindow
                    .getContentView().findViewById(R.id.np_min_to1);

            lls = new LinearLayout[7];

            for (int i = 0; i < lls.length; i++) {
                lls[i] = (LinearLayout) popupEditWindow
                        .getContentView().findViewById(cbs[i]);
                TextView textView = (TextView) lls[i].getChildAt(1);
                textView.setText(getResources().getStringArray(R.array.week_day_short)[i + 1]);
            }
        } else {
            popupViewFromBottom(popupEditWindow);
        }
        // Pickers are reset each time, because the same popup is reused for different entries.
        initNumberPicker(np_hour_from1, 0);
        initNumberPicker(np_min_from1, 1);
        initNumberPicker(np_hour_to1, 0);
        initNumberPicker(np_min_to1, 1);
        np_hour_from1.setTag("0");
        np_min_from1.setTag("0");
        np_hour_to1.setTag("0");
        np_min_to1.setTag("0");
        if (editviewModel.getTimeModel1().isFullTime()) {
            np_hour_from1.setValue(0);
            np_min_from1.setValue(0);
            np_hour_to1.setValue(0);
            np_min_to1.setValue(0);
        } else {
            np_hour_from1.setValue(editviewModel.getTimeModel1().getFromHour());
            np_min_from1.setValue(editviewModel.getTimeModel1().getFromMin() / 5);
            // Shows the stored end plus one second, for example 17:59:59 as 18:00 (minute index
            // 0). An end of 23:59:59 gives 24:00, which is shown as 00. Minutes are divided by 5,
            // so 30 gives index 6.
            int[] addValue = new int[3];
            addTime(new int[]{0, 0, 1}, addValue, editviewModel.getTimeModel1().getToHour(),
                    (int) editviewModel.getTimeModel1().getToMin(), (int) editviewModel
                            .getTimeModel1().getToSeconds());
            if (addValue[0] == 24) {
                addValue[0] = 0;
            }
            np_hour_to1.setValue(addValue[0]);
            np_min_to1.setValue(addValue[1] / 5);
        }
        // Days used by other entries are shown with their checkbox disabled and a gray label.
        // Every other day is enabled again, because the rows are reused.
        for (int i = 0; i <  lls.length; i++) {
            ((CheckBox) lls[i].getChildAt(0))
                    .setChecked(editviewModel.getWeekdays()[i + 1]);
           //edit disable days that have been setted
            if(daysUsedHis[i+1]){
                ((CheckBox) lls[i].getChildAt(0)).setEnabled(false);
                ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.grayTrans));
            }else{
                ((CheckBox) lls[i].getChildAt(0)).setEnabled(true);
                ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.darker));
            }
        }

        // New entries start enabled.
        if (index == -1) {
            editviewModel.setEnable(true);
        }
    }

    /**
     * Empties and disables the swiped entry and writes its period time into every weekday it
     * covers in model, then sends model. isDelete stops the success toast and the failure alert.
     */
    private void deleteSchedule(int index) {
        isDelete = true;
        GuardScheduleModel temp = sourceList.get(index);
        temp.getTimeModel1().setEmptyTime();
        temp.getTimeModel1().setEnable(false);
        if (temp != null) {
            boolean flag = false;
            for (int i = 1; i < model.Week.length; i++) {
                // flag is read before day i is overwritten, so it shows whether any day had flag 1
                // before the delete. If none did, isAutoChange is cleared so the next refresh
                // keeps the current title.
                if (model.Week[i].flag == 1) {
                    flag = true;
                }
                if (temp.getWeekdays()[i]) {
                    model.Week[i] = temp.getTimeModel1().parse2PeriodTime();
                }
            }
            if (!flag) {
                isAutoChange = false;
            }
            setAlarmConfig(model);
        }
    }

    public void goSetting(View v) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
    }

    /**
     * flag 0 sets up an hour picker (0..23); any other value sets up a minute picker (0..11).
     */
    private void initNumberPicker(TwsNumberPicker mnp, int flag) {
        mnp.setNumberPickerDividerColor(R.color.colorPrimaryTrans);
        if (flag == 0) {
            mnp.setMaxValue(23);
            mnp.setMinValue(0);
            mnp.setValue(1);
            mnp.setDisplayedValues(hoursDes);
        } else {
            mnp.setValue(1);
            mnp.setMaxValue(11);
            mnp.setMinValue(0);
            mnp.setDisplayedValues(minDes);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so camera callbacks stop reaching this activity after it is
        // destroyed.
        if (camera != null)
            camera.unregisterIOTCListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean isDelete;

    /**
     * Two-step write. If there is no config, or this call did not come from a fetch, it sets
     * isSetting and fetches a fresh config. The 8238 handler then calls this again, and only the
     * enable flag of viewModel's weekdays is copied into model before sending.
     */
    private void setConf() {
        isDelete = false;
        if (model == null || !isSetting) {
            isSetting = true;
            getAlarmConfig();
        } else {
            // Returning here leaves isSetting true until the next 8240 reply clears it.
            if (viewModel == null) return;
            isSetting = false;
            for (int i = 1; i < model.Week.length; i++) {
                if (viewModel.getWeekdays()[i]) {
                    model.Week[i].flag = viewModel.getTimeModel1().isEnable() ? (byte) 1 :
                            (byte) 0;
                }
            }
            setAlarmConfig(model);
        }
    }
    /**
     * Two-step write like setConf, using isEditSetting. For each weekday the edited entry has
     * checked it writes the flag and both periods. Days that were in days_orgin but are now
     * unchecked are zeroed, so modelToGuardScheduleList skips them later.
     */
    private void setEidtConf() {
        isDelete = false;
        if (model != null && isEditSetting) {
            for (int i = 1; i < editviewModel.getWeekdays().length; i++) {
                    //edit new have set
                    if(editviewModel.getWeekdays()[i]){
                        model.Week[i].flag = editviewModel.getTimeModel1().isEnable() ? (byte) 1 : (byte) 0;
                        // An empty time is written as a full day, 00:00:00 to 23:59:59 in period
                        // 0, with period 1 set to all zeros.
                        if(editviewModel.getTimeModel1().isEmptyTime()){
                            model.Week[i].TimePeriod[0].Start.hour = 0;
                            model.Week[i].TimePeriod[0].Start.minute = 0;
                            model.Week[i].TimePeriod[0].Start.second = 0;
                            model.Week[i].TimePeriod[0].End.hour = 23;
                            model.Week[i].TimePeriod[0].End.minute = 59;
                            model.Week[i].TimePeriod[0].End.second = 59;

                            model.Week[i].TimePeriod[1].Start.hour = 0;
                            model.Week[i].TimePeriod[1].Start.minute = 0;
                            model.Week[i].TimePeriod[1].Start.second = 0;
                            model.Week[i].TimePeriod[1].End.hour = 0;
                            model.Week[i].TimePeriod[1].End.minute = 0;
                            model.Week[i].TimePeriod[1].End.second = 0;
                        }else{
                            model.Week[i].TimePeriod[0].Start.hour = (byte) editviewModel.getTimeModel1().getFromHour1();
                            model.Week[i].TimePeriod[0].Start.minute = (byte) editviewModel.getTimeModel1().getFromMin1();
                            model.Week[i].TimePeriod[0].Start.second = (byte) editviewModel.getTimeModel1().getFromSeconds1();
                            model.Week[i].TimePeriod[0].End.hour = (byte) editviewModel.getTimeModel1().getToHour1();
                            model.Week[i].TimePeriod[0].End.minute = (byte) editviewModel.getTimeModel1().getToMin1();
                            model.Week[i].TimePeriod[0].End.second = (byte) editviewModel.getTimeModel1().getToSeconds1();

                            model.Week[i].TimePeriod[1].Start.hour = (byte) editviewModel.getTimeModel1().getFromHour2();
                            model.Week[i].TimePeriod[1].Start.minute = (byte) editviewModel.getTimeModel1().getFromMin2();
                            model.Week[i].TimePeriod[1].Start.second = (byte) editviewModel.getTimeModel1().getFromSeconds2();
                            model.Week[i].TimePeriod[1].End.hour = (byte) editviewModel.getTimeModel1().getToHour2();
                            model.Week[i].TimePeriod[1].End.minute = (byte) editviewModel.getTimeModel1().getToMin2();
                            model.Week[i].TimePeriod[1].End.second = (byte) editviewModel.getTimeModel1().getToSeconds2();

                            // Subtracts one second from each end, storing 18:00:00 as 17:59:59.
                            // This is applied only when the result has 59 seconds, which means the
                            // end was on a whole minute. An end of 00:00:00 gives (0, 0, -1),
                            // whose sum is below 0, so it stays as is.
                            int[] addValue = new int[]{0, 0, 0};
                            addTime(new int[]{0, 0, -1}, addValue, model.Week[i].TimePeriod[0].End.hour, model.Week[i].TimePeriod[0].End.minute, model.Week[i].TimePeriod[0].End.second);
                            if (addValue[0] + addValue[1] + addValue[2] >= 0) {
                                if (addValue[2] == 59) {
                                    model.Week[i].TimePeriod[0].End.hour = (byte) addValue[0];
                                    model.Week[i].TimePeriod[0].End.minute = (byte) addValue[1];
                                    model.Week[i].TimePeriod[0].End.second = (byte) addValue[2];
                                }

                            }
                            addTime(new int[]{0, 0, -1}, addValue, model.Week[i].TimePeriod[1].End.hour, model.Week[i].TimePeriod[1].End.minute, model.Week[i].TimePeriod[1].End.second);
                            if (addValue[0] + addValue[1] + addValue[2] >= 0) {
                                if (addValue[2] == 59) {
                                    model.Week[i].TimePeriod[1].End.hour = (byte) addValue[0];
                                    model.Week[i].TimePeriod[1].End.minute = (byte) addValue[1];
                                    model.Week[i].TimePeriod[1].End.second = (byte) addValue[2];
                                }

                            }
                        }
                    }else{
                        //disabled days that have set before
                        if(days_orgin!=null && days_orgin[i]){
                            model.Week[i].flag = 0 ;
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

            // isEditSetting stays set until the 8240 reply clears it.
            setAlarmConfig(model);
            if (popupEditWindow != null) {
                popupEditWindow.dismiss();
            }

        } else {
            isEditSetting = true;
            getAlarmConfig();
        }
    }

    /**
     * Converts h:m:s to seconds, adds the offset and splits the total back into hours, minutes and
     * seconds without wrapping at midnight. For example 23:59:59 + 1 s gives 86400, which is
     * 24:00:00. A negative total gives negative parts.
     */
    private static void addTime(int[] add, int[] out, int h, int m, int s) {
        int all1 = add[0] * 60 * 60 + add[1] * 60 + add[2];
        int all0 = h * 60 * 60 + m * 60 + s + all1;
        out[0] = all0 / 3600;
        out[1] = (all0 % 3600) / 60;
        out[2] = all0 % 60;
    }

    /**
     * Created on the activity's thread, so replies posted from receiveIOCtrlData are handled on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] data = msg.getData().getByteArray("data");
            switch (msg.what) {
                // alarm config response
                case 8238:
                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlAlarmInCfg(data);
                    // With a non-zero result nothing is dispatched and any pending flag stays set.
                    // Otherwise the checks run in order: edit toggle, edit popup, disable all,
                    // plain refresh.
                    if (model.result == 0) {
                        if (isSetting) {
                            setConf();
                        } else if (isEditSetting) {
                            setEidtConf();
                        } else if (isDisableSetting) {
                            disableAll();
                        } else {
                            refreshSouceList();
                        }
                    }
                    break;
                // set alarm config response
                case 8240: {
                    // isDisableSetting is not cleared here; disableAll clears it itself.
                    isSetting = false;
                    isEditSetting = false;
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);


                    dismissLoadingProgress();
                    if (resp.result == 0) {
                        if (!isDelete)
                            TwsToast.showToast(GuardScheduleActivity.this, getString(R.string
                                    .success));
                        // The list is rebuilt from the locally changed model, not from a new
                        // fetch.
                        refreshSouceList();
                    } else {
                        if (!isDelete)
                            alert(getString(R.string.alert_setting_fail));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The frame, session, channel, audio and recording callbacks of IIOTCListener do nothing here;
     * only IO control data is used.
     */
    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[]
            data) {
        // The message type becomes msg.what and the payload goes under "data", which is the only
        // key the handler reads.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate,
                                 int onlineNm,
                                 int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int channel, byte[] colorRGBData, int width, int
            height) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int channel, byte[] frameData, int
            frameSize, byte[] object, int isIFrame) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int channel, int arg2, String videoFilePath) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean bOpen) {
    }
}
