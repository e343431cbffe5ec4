/*
 * Edits a camera's weekly alarm schedule: it fetches the motion-detection config through the
 * camera's IOTC listener, shows it as list items in which days with identical times and enable
 * state are merged, and writes changes back. Config replies land in handler as model.
 * model2PeriodTime then spreads the periods into eight per-day slots, and modelToGuardScheduleList
 * groups those slots into sourceList. Edits go back through the slots and week2TimePeriods before
 * setAlarmConfig receives the model. The toggle, edit-dialog and disable-all paths need model;
 * while it is null they set a pending flag and request the config, and the handler re-runs them
 * when it arrives.
 */
package com.calvirio.commonlib.activity.dg;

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
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.adapter.GuardScheduleItemList_DgAdapter;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.adapter.ScheduleItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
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
 * Registered in onCreate as the camera's IOTC listener and as the item listener of the mode
 * popup's list; among the listener callbacks only receiveIOCtrlData has a body.
 */
public class GuardSchedule_DgActivity extends BaseDgAlarmActivity implements IIOTCListener, AdapterView.OnItemClickListener {

    /**
     * UID from the "camera_uid" intent extra, matched case-insensitively against the known cameras
     * in onCreate.
     */
    private String dev_uid;
    /**
     * Copy of the edited item's weekdays taken when the edit dialog opens; setEidtConf zeroes any
     * day set here that is unchecked on save.
     */
    boolean[] days_orgin;
    /**
     * Items shown in the list; indices 1..7 of each item's weekdays mark its days.
     * refreshSouceList replaces it wholesale, and adapter positions index it directly.
     */
    List<GuardScheduleModel_Dg> sourceList;
    ScrollView mScrollView;
    SwipeMenuListView lstGuardSchedule;
    GuardScheduleItemList_DgAdapter adapter;
    LinearLayout ll_btn_add;
    /**
     * Pending flags for actions started before model loaded: isSetting for a toggle, isEditSetting
     * for the edit dialog, isDisableSetting for disable-all. The handler checks them in that order
     * when the config arrives.
     */
    boolean isSetting;
    PopupWindow popupWindow;
    boolean isEditSetting;
    /**
     * Item whose switch was last toggled; setConf copies its enable state onto every day it
     * covers.
     */
    GuardScheduleModel_Dg viewModel;
    /**
     * Mode labels: index 0 is the full-time option and index 1 the custom option. Popup positions
     * and the title text use these same indices.
     */
    String[] ar;
    TextView txt_title;

    /**
     * Row ids of the edit dialog's seven day rows. Entry i becomes lls[i] and maps to weekday
     * index i+1, so ll_week7 holds weekday 1 and ll_week1..ll_week6 hold weekdays 2..7.
     */
    int[] cbs = new int[]{
            R.id.ll_week7,
            R.id.ll_week1,
            R.id.ll_week2,
            R.id.ll_week3,
            R.id.ll_week4,
            R.id.ll_week5,
            R.id.ll_week6};
    PopupWindow popupEditWindow;
    TwsNumberPicker np_hour_from1;
    TwsNumberPicker np_min_from1;
    TwsNumberPicker np_hour_to1;
    TwsNumberPicker np_min_to1;
    /**
     * Picker labels: hoursDes is "00".."23", and minDes has only "00" and "30", so a minute picker
     * value is minutes divided by 30.
     */
    String[] minDes;
    String[] hoursDes;

    private boolean isDisableSetting;

    /**
     * Item open in the edit dialog: either a fresh model for a new item or an element of
     * sourceList that is edited in place.
     */
    GuardScheduleModel_Dg editviewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_schedule);
        // getExtras() must be non-null and hold camera_uid. If no camera in the list matches,
        // camera is not assigned here.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");
        List<IMyCamera> cameras = TwsDataValue.cameraList();
        for (IMyCamera c : cameras) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                break;
            }
        }

        setTitle(getResources().getString(R.string.title_camera_setting_alarm_schedule));
        initView();

        // Registering before the request lets the config reply reach receiveIOCtrlData; the
        // handler then fills model and builds the list.
        camera.registerIOTCListener(this);
        getAlarmConfig();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is full time and 1 is custom, matching the indices of ar.
        itemAdapter.setPos(position);

        // Full time calls disableAll and swaps the custom-schedule panels for the description
        // text.
        if (position == 0) {
            disableAll();
            findViewById(R.id.ll_content_container).setVisibility(View.GONE);
            findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_note).setVisibility(View.GONE);
            findViewById(R.id.ll_btn_add).setVisibility(View.GONE);

        } else {
            // Switching to custom with no items opens the editor for a new item straight away.
            if(sourceList.size()==0)
                editOrCreateData(-1);
            findViewById(R.id.ll_content_container).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_title_desc).setVisibility(View.GONE);
            findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_btn_add).setVisibility(View.VISIBLE);
        }
        txt_title.setText(ar[position]);

        popupWindow.dismiss();
    }

    /**
     * 禁用所有时间段
     */
    public void disableAll() {
        // With no config yet the call is deferred: the flag makes the handler call disableAll
        // again once model arrives, which then takes the else branch and clears the flag.
        if (model == null) {
            isDisableSetting = true;
            getAlarmConfig();
        } else {
            isDisableSetting = false;
            setDisableAllWeek(model);
        }
    }

    ItemListAdapter itemAdapter;

    /**
     * 找出存在的工作日
     *
     * @param expect 忽略此时间
     */
    public boolean[] getSettedDay(GuardScheduleModel_Dg expect) {
        // Index 0 is never set; indices 1..7 follow the weekday slots. Items are compared by
        // identity, so passing the item being edited excludes its own days, and null includes them
        // all. Example: items on days {1,2} and {3} with expect set to the first item give true
        // only at 3.
        boolean[] result = new boolean[8];

        for (GuardScheduleModel_Dg gsm : sourceList) {

            if (gsm != expect) {
                for (int i = 1; i < gsm.getWeekdays().length; i++) {
                    if (gsm.getWeekdays()[i]) {
                        result[i] = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 转换为列表，开关状态和时间都相同的日期合并为同一项
     */
    public static List<GuardScheduleModel_Dg> modelToGuardScheduleList(AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model) {
        // Per-day slots built from model; slot 0 is skipped below.
        AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pta[] = model2PeriodTime(model);
        List<GuardScheduleModel_Dg> gsmList = new ArrayList<GuardScheduleModel_Dg>();
        if (pta == null)
            return gsmList;
        // A timer switch of zero or less yields no list items at all, even when periods exist.
        if (model.getTimerSwitch() <= 0)
            return gsmList;

        for (int i = 1; i < pta.length; i++) {
            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime _pt = pta[i];

            if (_pt == null)
                continue;

            // Each item gets its own period object built from the slot's content rather than the
            // slot object itself.
            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pt = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(_pt.parseContent());


            // A day whose time fields in both halves are all zero has no schedule and produces no
            // item.
            if ((pt.TimePeriod[0].Start.hour + pt.TimePeriod[0].Start.minute + pt.TimePeriod[0].Start.second +
                    pt.TimePeriod[0].End.hour + pt.TimePeriod[0].End.minute + pt.TimePeriod[0].End.second +
                    pt.TimePeriod[1].Start.hour + pt.TimePeriod[1].Start.minute + pt.TimePeriod[1].Start.second +
                    pt.TimePeriod[1].End.hour + pt.TimePeriod[1].End.minute + pt.TimePeriod[1].End.second) == 0) {
                continue;
            }

            GuardScheduleModel_Dg gsm = null;

            // A day joins an existing item when the enable state and the hours and minutes of both
            // halves match; seconds are not compared. Example: days 2 and 4, both enabled with
            // 08:00-12:00 and 14:00-18:00, give one item with weekdays 2 and 4 set.
            for (GuardScheduleModel_Dg _gsm : gsmList) {
                if (_gsm.getTimeModel1().isEnable() == (pt.flag == 1) && pt.TimePeriod[0].Start.hour == _gsm.getTimeModel1().getFromHour1() && pt.TimePeriod[0].Start.minute == _gsm.getTimeModel1().getFromMin1()
                        && pt.TimePeriod[0].End.hour == _gsm.getTimeModel1().getToHour1() && pt.TimePeriod[0].End.minute == _gsm.getTimeModel1().getToMin1()
                        && pt.TimePeriod[1].Start.hour == _gsm.getTimeModel1().getFromHour2() && pt.TimePeriod[1].Start.minute == _gsm.getTimeModel1().getFromMin2()
                        && pt.TimePeriod[1].End.hour == _gsm.getTimeModel1().getToHour2() && pt.TimePeriod[1].End.minute == _gsm.getTimeModel1().getToMin2()

                        ) {
                    gsm = _gsm;
                    break;
                }
            }

            // The first day with a given schedule starts a new item with an eight-slot weekday
            // array, enabled according to that day's flag.
            if (gsm == null) {
                gsm = new GuardScheduleModel_Dg(new boolean[8], null, pt);
                gsm.setEnable(pta[i].flag == 1);
                gsmList.add(gsm);
            }

            gsm.getWeekdays()[i] = true;
        }
        return gsmList;
    }

    /**
     * Last config received from the camera. The edit paths write into this same object before
     * handing it to setAlarmConfig.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model;
    /**
     * When false, the next refreshSouceList keeps the current mode instead of deriving it from the
     * data. It is reset to true after every refresh, so a false value lasts one pass.
     */
    private boolean isAutoChange = true;
    /**
     * True when at least one item is enabled and has a non-empty time; decides which mode gets
     * selected.
     */
    boolean hasSetSchedule;

    void refreshSouceList() {
        // Clears the old list, which the old adapter still holds, then replaces it with a fresh
        // list and binds a new adapter to that.
        sourceList.clear();
        sourceList = modelToGuardScheduleList(model);
        refAdapter(sourceList);
        hasSetSchedule = false;

        for (int i = 0; i < sourceList.size(); i++) {
            if (sourceList.get(i).getTimeModel1().isEnable() && !sourceList.get(i).getTimeModel1().isEmptyTime()) {
                hasSetSchedule = true;
                break;
            }
        }
        if (sourceList.size() == 0) {
            findViewById(R.id.ll_content_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_content_title).setVisibility(View.VISIBLE);
        }

        // The mode follows the data: custom when an enabled item with a time exists, otherwise
        // full time. deleteSchedule can turn this off for a single pass.
        if (isAutoChange) {
            if (hasSetSchedule) {

                txt_title.setText(ar[1]);
                if (itemAdapter != null)
                    itemAdapter.setPos(1);

                findViewById(R.id.txt_title_desc).setVisibility(View.GONE);
                findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_content_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_btn_add).setVisibility(View.VISIBLE);
            } else {
                txt_title.setText(ar[0]);
                if (itemAdapter != null)
                    itemAdapter.setPos(0);
                findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_note).setVisibility(View.GONE);
                findViewById(R.id.ll_content_container).setVisibility(View.GONE);
                findViewById(R.id.ll_btn_add).setVisibility(View.GONE);
            }
        }
        isAutoChange = true;
        // When days 1..7 are all taken, the add button is drawn gray. editOrCreateData still
        // guards the click itself and shows a toast.
        boolean[] bs = getSettedDay(null);
        boolean isFull = true;
        for (int i = 1; i < 8; i++) {
            if (!bs[i]) {
                isFull = false;
            }
        }
        if (!isFull)
            ((Button) ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_bg));
        else
            ((Button) ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_gray_bg));
    }

    /**
     * Dispatches on the clicked view's id: cancel closes the dialog, OK saves it, and any id in
     * cbs toggles that day row.
     */
    public void clickWeek(View v) {
        if (v.getId() == R.id.btn_cancel) {
            popupEditWindow.dismiss();
        } else if (v.getId() == R.id.btn_ok) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Length eight, so bs[i+1] lines up with the weekday slots and bs[0] stays
                    // false.
                    boolean[] bs = new boolean[lls.length + 1];
                    boolean isSelected = false;
                    for (int i = 0; i < lls.length; i++) {
                        bs[i + 1] = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                        if (!isSelected)
                            isSelected = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                    }
                    // At least one day must be checked; otherwise only a toast appears and the
                    // dialog stays open.
                    if (isSelected) {
                        editviewModel.setWeekdays(bs);

                        // Equal start and end pickers mean a whole day. Otherwise minute picker
                        // values 0 and 1 become 0 and 30 minutes; for example hour 08 with index 1
                        // to hour 17 with index 0 gives 08:30-17:00.
                        if (np_hour_from1.getValue() == np_hour_to1.getValue() && np_min_from1.getValue() == np_min_to1.getValue()) {
                            editviewModel.setFullTime();
                        } else {

                            editviewModel.setTime1(np_hour_from1.getValue(), np_min_from1.getValue() * 30, np_hour_to1.getValue(), np_min_to1.getValue() * 30);
                        }

                        setEidtConf();
                    } else {
                        TwsToast.showToast(GuardSchedule_DgActivity.this, getString(R.string.tips_please_select_day));
                    }
                }
            });
        } else {
            for (int i = 0; i < cbs.length; i++) {
                if (v.getId() == cbs[i]) {

                    // Days held by other items are disabled in editOrCreateData, so clicks on
                    // their rows do nothing.
                    if (!((CheckBox) lls[i].getChildAt(0)).isEnabled()) {
                        return;
                    }

                    // A click anywhere on the row flips that row's checkbox.
                    boolean b = ((CheckBox) lls[i].getChildAt(0)).isChecked();

                    ((CheckBox) lls[i].getChildAt(0)).setChecked(!b);
                    break;
                }


            }
        }
    }


    @Override
    protected void initView() {
        super.initView();

        // Hours are zero-padded to two digits, for example 7 becomes "07".
        hoursDes = new String[24];
        minDes = new String[2];
        for (int i = 0; i < hoursDes.length; i++) {
            hoursDes[i] = (i < 10 ? ("0" + i) : (i + ""));
        }
        minDes[0] = "00";
        minDes[1] = "30";

        ll_btn_add = (LinearLayout) findViewById(R.id.ll_btn_add);
        ll_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new item, subject to the check in editOrCreateData that a free day
                // remains.
                editOrCreateData(-1);
            }
        });

        txt_title = (TextView) findViewById(R.id.txt_title);

        sourceList = new ArrayList<GuardScheduleModel_Dg>();
        LinearLayout ll_select = (LinearLayout) findViewById(R.id.ll_select);

        ar = new String[]{getString(R.string.tips_eventtime_fulltime_title),
                getString(R.string.option_search_custom)};
        ll_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode popup and its adapter are built on the first click and reused after
                // that, with the highlighted row taken from hasSetSchedule. Until then itemAdapter
                // is null, which refreshSouceList checks for.
                if (popupWindow == null) {
                    popupWindow = popupViewFromBottom(R.layout.pop_window_select_guard_schedule, null, true);

                    ListView lv = (ListView) popupWindow.getContentView().findViewById(R.id.listview_itemlist);

                    itemAdapter = new ItemListAdapter(R.layout.pop_view_list_item_result, GuardSchedule_DgActivity.this, ar);
                    lv.setOnItemClickListener(GuardSchedule_DgActivity.this);
                    itemAdapter.setPos(hasSetSchedule ? 1 : 0);
                    lv.setAdapter(itemAdapter);
                } else {
                    popupViewFromBottom(popupWindow);
                }

            }
        });

        lstGuardSchedule = (SwipeMenuListView) findViewById(R.id.lstGuardSchedule);
        // Each row gets one red delete action, 80 dp wide; index 0 in the click callback below is
        // that action.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(GuardSchedule_DgActivity.this);
                item.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                item.setWidth(TwsTools.dip2px(GuardSchedule_DgActivity.this, 80));
                item.setHeight(TwsTools.dip2px(GuardSchedule_DgActivity.this, 200));
                menu.addMenuItem(item);
            }
        };

        lstGuardSchedule.setMenuCreator(creator);

        lstGuardSchedule.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                if (index == 0) {
                    deleteSchedule(position);
                }
            }
        });


        // Binds the still-empty sourceList until the config arrives.
        refAdapter(sourceList);

        lstGuardSchedule.setOnItemClickListener(itemClickListener);

        mScrollView = (ScrollView) findViewById(R.id.mScrollView);

        // 横向滑动时交给列表处理，否则交给ScrollView
        lstGuardSchedule.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A horizontal drag of more than 60 px from the ACTION_DOWN point hands the
                // gesture to the list for swiping and stops the ScrollView from intercepting.
                // Smaller moves disable list touch so the ScrollView scrolls. ACTION_UP re-enables
                // both, and returning false lets the list still receive each event.
                int action = event.getAction();
                if (action == event.ACTION_DOWN) {
                    mLastX = event.getX();//获得X轴坐标
                }
                if (action == event.ACTION_MOVE) {


                    float distance = Math.abs(event.getX() - mLastX);

                    if (distance > 60) {
                        lstGuardSchedule.setEnableTouch(true);
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    } else {
                        lstGuardSchedule.setEnableTouch(false);
                    }


                }
                if (action == event.ACTION_UP) {

                    mScrollView.requestDisallowInterceptTouchEvent(false);
                    lstGuardSchedule.setEnableTouch(true);
                }
                return false;
            }
        });
        super.initView();
    }

    private void refAdapter(final List<GuardScheduleModel_Dg> list) {
        // A new adapter is built on each call. The toggle callback captures this list, so its
        // positions refer to the list bound at that time.
        adapter = new GuardScheduleItemList_DgAdapter(this, list);
        adapter.setToggleButtonListner(new ScheduleItemListAdapter.OnToggleButtonClickListener() {
                                           @Override
                                           public void onClick(int pos, boolean b) {

                                               // The toggled item becomes viewModel, and setConf
                                               // writes its enable state to all of its days.
                                               viewModel = list.get(pos);
                                               viewModel.setEnable(b);

                                               setConf();
                                           }
                                       }

        );

        lstGuardSchedule.setAdapter(adapter);
    }

    /**
     * 设置指定时间到指定时刻变量。
     */
    private static void addTime(int[] from, int[] to, int addHour, int addMin, int addSeconds) {

        // Sums everything in seconds and splits the total again, with no wrap at 24 hours.
        // Example: {0,0,0} plus 0 h 90 min 0 s is 5400 s, giving {1,30,0}; 23 h 60 min gives
        // {24,0,0}.
        int totalSeconds = addHour * 3600 + addMin * 60 + addSeconds + (from[0] * 3600 + from[1] * 60 + from[2]);

        to[0] = totalSeconds / 3600;
        to[1] = (totalSeconds % 3600) / 60;
        to[2] = totalSeconds % 60;
    }

    /**
     * X position of the last ACTION_DOWN on the list, used to measure horizontal drag.
     */
    float mLastX;

    public void editOrCreateData(final int pos) {
        // pos -1 starts a new item; any other pos edits that list item in place.
        editviewModel = pos == -1 ? new GuardScheduleModel_Dg() : sourceList.get(pos);

        // Days held by other items. If all seven are taken there is nothing to offer, so the
        // dialog does not open.
        boolean baos[] = getSettedDay(editviewModel);

        boolean isOK = false;
        for (int i = 1; i < 8; i++) {
            if (!baos[i]) {
                isOK = true;
            }
        }

        if (!isOK) {
            TwsToast.showToast(this, getString(R.string.tips_guard_all_day_setted));
            return;
        }

        // Snapshot of the days before editing, so setEidtConf can zero the days the user unchecks.
        days_orgin = (boolean[]) editviewModel.getWeekdays().clone();
        // The dialog and its views are looked up only once. Row labels come from week_day_short
        // starting at index 1.
        if (popupEditWindow == null) {
            popupEditWindow = popupViewFromBottom(R.layout.pop_window_guard_schedule_edit_time, null, true);

            np_hour_from1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_hour_from1);
            np_min_from1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_min_from1);
            np_hour_to1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_hour_to1);
            np_min_to1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_min_to1);
            lls = new LinearLayout[7];
            for (int i = 0; i < 7; i++) {
                lls[i] = (LinearLayout) popupEditWindow.getContentView().findViewById(cbs[i]);
                ((TextView) lls[i].getChildAt(1)).setText(getResources().getStringArray(R.array.week_day_short)[i + 1]);
            }
        } else {
            popupViewFromBottom(popupEditWindow);
        }

        // The pickers are reset each time the dialog opens and then set from the item below.
        initNumberPicker(np_hour_from1, 0);
        initNumberPicker(np_min_from1, 1);
        initNumberPicker(np_hour_to1, 0);
        initNumberPicker(np_min_to1, 1);

        np_hour_from1.setTag("0");
        np_min_from1.setTag("0");
        np_hour_to1.setTag("0");
        np_min_to1.setTag("0");

        // Full time shows as all zeros, which clickWeek reads back as equal start and end and
        // stores as full time again.
        if (editviewModel.getTimeModel1().isFullTime()) {
            np_hour_from1.setValue(0);
            np_min_from1.setValue(0);
            np_hour_to1.setValue(0);
            np_min_to1.setValue(0);

        } else {
            np_hour_from1.setValue(editviewModel.getTimeModel1().getFromHour());
            // Minutes become picker indices by integer division: 30 and 45 both give 1, and 15
            // gives 0.
            np_min_from1.setValue((editviewModel.getTimeModel1().getFromMin() / 30));

            int to_time[] = new int[3];

            // The end time passes through addTime so that minute or second overflow carries into
            // hours before it is shown.
            addTime(new int[]{0, 0, 0}, to_time, editviewModel.getTimeModel1().getToHour(), editviewModel.getTimeModel1().getToMin(), editviewModel.getTimeModel1().getToSeconds());
            np_hour_to1.setValue(to_time[0]);
            np_min_to1.setValue((to_time[1] / 30));
        }

        for (int i = 0; i < 7; i++) {
            ((CheckBox) lls[i].getChildAt(0)).setChecked(editviewModel.getWeekdays()[i + 1]);

            // A day held by another item keeps its stored checked state but is disabled and
            // grayed, so the dialog cannot assign it here.
            if (baos[i + 1]) {
                ((CheckBox) lls[i].getChildAt(0)).setEnabled(false);
                ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.grayTrans));
            } else {
                ((CheckBox) lls[i].getChildAt(0)).setEnabled(true);
                ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.darker));
            }
        }

        // New items start enabled.
        if (pos == -1) {
            editviewModel.setEnable(true);
        }
    }

    /**
     * Day rows of the edit dialog: child 0 is the checkbox and child 1 is the label.
     */
    LinearLayout[] lls;
    /**
     * Set while a delete is being sent, so the handler skips the success toast and the failure
     * alert. setConf and setEidtConf clear it.
     */
    private boolean isDelete;

    private void deleteSchedule(int pos) {
        isDelete = true;
        // The item's time is emptied and disabled in place before its days are rewritten.
        GuardScheduleModel_Dg gscd = sourceList.get(pos);
        gscd.getTimeModel1().setEmptyTime();
        gscd.getTimeModel1().setEnable(false);

        if (gscd != null) {
            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pta[] = model2PeriodTime(model);
            boolean isOpen = false;
            // isOpen records whether any day slot was enabled beforehand, because each flag is
            // read before that slot is replaced. The item's days receive the period built from its
            // emptied time model.
            for (int i = 1; i < pta.length; i++) {
                if (pta[i] != null) {
                    if (pta[i].flag == 1) {
                        isOpen = true;
                    }

                    if (gscd.getWeekdays()[i]) {
                        pta[i] = gscd.getTimeModel1().parse2PeriodTime();
                    }
                }
            }

            // If no day was enabled, the next refresh keeps the current mode.
            if (!isOpen)
                isAutoChange = false;

            // Regroups the slots into periods. timerSwitch becomes the number of enabled periods,
            // so a day with two halves counts twice.
            model.setPeriod(week2TimePeriods(pta));

            int count = 0;
            for (int i = 0; i < model.getPeriod().length; i++) {
                if (model.getPeriod()[i] != null && model.getPeriod()[i].getEnable() == 1) {
                    count++;
                }
            }

            model.setTimerSwitch(count);
            setAlarmConfig(model);
        }
    }

    /**
     * 转换时段。将一周内开关状态和时间都相同的日期合并成一项
     *
     * @param pta 为null的值会被跳过
     */
    private static AVIOCTRLDEFs.TimePeriod[] week2TimePeriods(AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime[] pta) {
        // Null input gives null, which setConf and setEidtConf count as zero periods.
        if (pta == null)
            return null;
        List<AVIOCTRLDEFs.TimePeriod> timePeriods = new ArrayList<AVIOCTRLDEFs.TimePeriod>();
        // Days already packed into an earlier group; they are skipped as group leaders.
        List<Integer> visitedWeeksFlag = new ArrayList<Integer>();

        for (int i = 1; i < pta.length; i++) {

            boolean isOK = false;

            for (int x = 0; x < visitedWeeksFlag.size(); x++) {
                if (visitedWeeksFlag.get(x) == i) {
                    isOK = true;
                    break;
                }
            }

            if (isOK)
                continue;

            if (pta[i] == null)
                continue;

            int flag = pta[i].flag;

            // Days whose hours and minutes are all zero are dropped, which is how cleared days
            // leave the config. Seconds are ignored here.
            if ((pta[i].TimePeriod[0].Start.hour + pta[i].TimePeriod[0].Start.minute + pta[i].TimePeriod[0].End.hour + pta[i].TimePeriod[0].End.minute
                    + pta[i].TimePeriod[1].Start.hour + pta[i].TimePeriod[1].Start.minute + pta[i].TimePeriod[1].End.hour + pta[i].TimePeriod[1].End.minute) == 0) {
                continue;
            }
            // 两个时段都有值
            if ((pta[i].TimePeriod[0].Start.hour + pta[i].TimePeriod[0].Start.minute + pta[i].TimePeriod[0].End.hour + pta[i].TimePeriod[0].End.minute) > 0 &&
                    (pta[i].TimePeriod[1].Start.hour + pta[i].TimePeriod[1].Start.minute + pta[i].TimePeriod[1].End.hour + pta[i].TimePeriod[1].End.minute) > 0) {

                AVIOCTRLDEFs.TimePoint timePoint1_begin = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[0].Start.hour, (short) pta[i].TimePeriod[0].Start.minute);
                AVIOCTRLDEFs.TimePoint timePoint1_end = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[0].End.hour, (short) pta[i].TimePeriod[0].End.minute);
                AVIOCTRLDEFs.TimePoint timePoint2_begin = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[1].Start.hour, (short) pta[i].TimePeriod[1].Start.minute);
                AVIOCTRLDEFs.TimePoint timePoint2_end = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[1].End.hour, (short) pta[i].TimePeriod[1].End.minute);

                List<Integer> weekes = new ArrayList<Integer>();
                weekes.add(i);

                // Collects every day with the same flag and the same hours and minutes in both
                // halves. The loop starts at 1, so day i is added a second time, which sets the
                // same bit again and changes nothing.
                for (int ii = 1; ii < pta.length; ii++) {

                    if (pta[ii] == null)
                        continue;

                    if (pta[i].flag != pta[ii].flag) {
                        continue;
                    }
                    if (pta[i].TimePeriod[0].Start.hour != pta[ii].TimePeriod[0].Start.hour ||
                            pta[i].TimePeriod[0].Start.minute != pta[ii].TimePeriod[0].Start.minute ||
                            pta[i].TimePeriod[0].End.hour != pta[ii].TimePeriod[0].End.hour ||
                            pta[i].TimePeriod[0].End.minute != pta[ii].TimePeriod[0].End.minute ||
                            pta[i].TimePeriod[1].Start.hour != pta[ii].TimePeriod[1].Start.hour ||
                            pta[i].TimePeriod[1].Start.minute != pta[ii].TimePeriod[1].Start.minute ||
                            pta[i].TimePeriod[1].End.hour != pta[ii].TimePeriod[1].End.hour ||
                            pta[i].TimePeriod[1].End.minute != pta[ii].TimePeriod[1].End.minute

                        ) {
                        continue;
                    }
                    weekes.add(ii);
                    visitedWeeksFlag.add(ii);
                }

                // Day d sets character d of an eight-character binary string, which is bit 7 - d,
                // so day 1 is bit 6 and day 7 is bit 0. The switch followed by 7 - start_week just
                // yields d, with 7 falling to the default. Example: days 5 and 7 give "00000101",
                // a week byte of 5. Character 0 is never set, so the value always fits in a byte.
                String binStr = "00000000";

                for (int x = 0; x < weekes.size(); x++) {

                    int start_week = 0;

                    switch (weekes.get(x)) {
                        case 1:
                            start_week = 6;
                            break;
                        case 2:
                            start_week = 5;
                            break;
                        case 3:
                            start_week = 4;
                            break;
                        case 4:
                            start_week = 3;
                            break;
                        case 5:
                            start_week = 2;
                            break;
                        case 6:
                            start_week = 1;
                            break;
                    }
                    start_week = 7 - start_week;

                    String fronts = binStr.substring(0, start_week);
                    if (start_week == 7) {
                        binStr = fronts + "1";
                    } else {
                        binStr = fronts + "1" + binStr.substring(start_week + 1);
                    }
                }
                L.i("byte2", "set:" + binStr);

                byte week1 = Byte.valueOf(binStr, 2);

                // Both halves share the flag and week byte, so a two-half day group becomes two
                // periods.
                AVIOCTRLDEFs.TimePeriod t1 = new AVIOCTRLDEFs.TimePeriod(flag, timePoint1_begin, timePoint1_end, week1);
                AVIOCTRLDEFs.TimePeriod t2 = new AVIOCTRLDEFs.TimePeriod(flag, timePoint2_begin, timePoint2_end, week1);
                timePeriods.add(t1);
                timePeriods.add(t2);
            } else {
                // 只有一个时段
                AVIOCTRLDEFs.TimePoint timePoint1 = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[0].Start.hour, (short) pta[i].TimePeriod[0].Start.minute);
                // In this branch only the first half becomes a period.
                AVIOCTRLDEFs.TimePoint timePoint2 = new AVIOCTRLDEFs.TimePoint((short) pta[i].TimePeriod[0].End.hour, (short) pta[i].TimePeriod[0].End.minute);

                List<Integer> weekes = new ArrayList<Integer>();
                weekes.add(i);

                for (int ii = 1; ii < pta.length; ii++) {
                    if (pta[ii] == null)
                        continue;

                    if (pta[i].flag != pta[ii].flag) {
                        continue;
                    }
                    if (pta[i].TimePeriod[0].Start.hour != pta[ii].TimePeriod[0].Start.hour ||
                            pta[i].TimePeriod[0].Start.minute != pta[ii].TimePeriod[0].Start.minute ||
                            pta[i].TimePeriod[0].End.hour != pta[ii].TimePeriod[0].End.hour ||
                            pta[i].TimePeriod[0].End.minute != pta[ii].TimePeriod[0].End.minute ||
                            pta[i].TimePeriod[1].Start.hour != pta[ii].TimePeriod[1].Start.hour ||
                            pta[i].TimePeriod[1].Start.minute != pta[ii].TimePeriod[1].Start.minute ||
                            pta[i].TimePeriod[1].End.hour != pta[ii].TimePeriod[1].End.hour ||
                            pta[i].TimePeriod[1].End.minute != pta[ii].TimePeriod[1].End.minute

                        ) {
                        continue;
                    }
                    weekes.add(ii);
                    visitedWeeksFlag.add(ii);
                }

                // Same day-to-bit packing as the two-half branch.
                String binStr = "00000000";

                for (int x = 0; x < weekes.size(); x++) {

                    int start_week = 0;

                    switch (weekes.get(x)) {
                        case 1:
                            start_week = 6;
                            break;
                        case 2:
                            start_week = 5;
                            break;
                        case 3:
                            start_week = 4;
                            break;
                        case 4:
                            start_week = 3;
                            break;
                        case 5:
                            start_week = 2;
                            break;
                        case 6:
                            start_week = 1;
                            break;
                    }
                    start_week = 7 - start_week;

                    String fronts = binStr.substring(0, start_week);
                    if (start_week == 7) {
                        binStr = fronts + "1";
                    } else {
                        binStr = fronts + "1" + binStr.substring(start_week + 1);
                    }
                }
                L.i("byte2", "set:" + binStr);

                byte week1 = Byte.valueOf(binStr, 2);

                AVIOCTRLDEFs.TimePeriod t1 = new AVIOCTRLDEFs.TimePeriod(flag, timePoint1, timePoint2, week1);
                timePeriods.add(t1);
            }


        }

        // Periods come out in group order, sorted by each group's lowest day.
        AVIOCTRLDEFs.TimePeriod[] _timePeriod = new AVIOCTRLDEFs.TimePeriod[timePeriods.size()];

        for (int i = 0; i < timePeriods.size(); i++) {
            _timePeriod[i] = timePeriods.get(i);
        }

        return _timePeriod;
    }

    /**
     * 转换为周对应的时间段
     */
    private static AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime[] model2PeriodTime(AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model) {

        // Index 0 is not a day; indices 1..7 are. Every slot starts with zero times and flag 0,
        // and slots are only ever replaced with new objects, so no slot is null on return.
        AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pta[] = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime[8];

        for (int i = 0; i < 8; i++) {
            AVIOCTRLDEFs.SMsgAVIoctrlWeekTime wts[] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime[2];
            AVIOCTRLDEFs.TimePoint timePoint = new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0);
            wts[0] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(new AVIOCTRLDEFs.STimeDay(timePoint), new AVIOCTRLDEFs.STimeDay(timePoint));
            wts[1] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(new AVIOCTRLDEFs.STimeDay(timePoint), new AVIOCTRLDEFs.STimeDay(timePoint));

            pta[i] = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(0, wts);
            pta[i].flag = 0;
        }

        // With no timer and no periods, the empty slots come back with flag 1 on slot 0 only.
        if (model.getTimerSwitch() <= 0 && (model.getPeriod() == null || model.getPeriod().length <= 0)) {
            pta[0].flag = 1;
            return pta;
        }


        // Each period's week byte is tested bit by bit: bit w (0..6) maps to day 7 - w, the
        // inverse of week2TimePeriods.
        for (int i = 0; i < model.getPeriod().length; i++) {
            int flag = model.getPeriod()[i].getEnable() == 0 ? 0 : 1;
            for (int w = 0; w < 7; w++) {

                byte mweek = model.getPeriod()[i].getWeek();

                // Adding 256 forces nine binary digits, so dropping the first leaves exactly eight
                // with leading zeros kept. Example: week 5 gives "00000101"; w = 0 and w = 2 hit,
                // which are days 7 and 5.
                int int16 = (mweek & 0xFF) + 256;
                String binStr = Integer.toBinaryString(int16).substring(1);

                L.i("byte2", "get:" + binStr);

                // The suffix starting at index 7 - w begins with bit w, so startsWith tests that
                // bit. The week byte must also be positive.
                boolean hasWeek = mweek > 0 && binStr.substring(8 - (w + 1)).startsWith("1");
                if (!hasWeek)
                    continue;

                int pos = 0;
                switch (w) {
                    case 0:
                        pos = 7;
                        break;
                    case 1:
                        pos = 6;
                        break;
                    case 2:
                        pos = 5;
                        break;
                    case 3:
                        pos = 4;
                        break;
                    case 4:
                        pos = 3;
                        break;
                    case 5:
                        pos = 2;
                        break;
                    case 6:
                        pos = 1;
                        break;
                }

                // A day that already has a first half takes this period as its second half. A
                // third period for the same day overwrites that second half.
                if (pta[pos] != null && (pta[pos].TimePeriod[0].Start.hour + pta[pos].TimePeriod[0].Start.minute + pta[pos].TimePeriod[0].Start.second +
                        pta[pos].TimePeriod[0].End.hour + pta[pos].TimePeriod[0].End.minute + pta[pos].TimePeriod[0].End.second) != 0) {

                    pta[pos].TimePeriod[1].Start = new AVIOCTRLDEFs.STimeDay(model.getPeriod()[i].getBegin());
                    pta[pos].TimePeriod[1].End = new AVIOCTRLDEFs.STimeDay(model.getPeriod()[i].getEnd());

                } else {

                    AVIOCTRLDEFs.SMsgAVIoctrlWeekTime wts[] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime[2];
                    AVIOCTRLDEFs.TimePoint timePoint = new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0);
                    wts[0] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(new AVIOCTRLDEFs.STimeDay(model.getPeriod()[i].getBegin()), new AVIOCTRLDEFs.STimeDay(model.getPeriod()[i].getEnd()));
                    wts[1] = new AVIOCTRLDEFs.SMsgAVIoctrlWeekTime(new AVIOCTRLDEFs.STimeDay(timePoint), new AVIOCTRLDEFs.STimeDay(timePoint));
                    pta[pos] = new AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime(flag, wts);
                }
                // The day's flag is the enable state of the last period that named it.
                pta[pos].flag = flag;
            }
        }

        return pta;
    }

    private static AVIOCTRLDEFs.TimePeriod getSameTimePerod(AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq model, AVIOCTRLDEFs.TimePeriod timePeriod) {
        // Returns the first period whose enable value and week byte both equal timePeriod's, or
        // null. Times are not compared.
        for (int i = 0; i < model.getPeriod().length; i++) {
            int flag = model.getPeriod()[i].getEnable();
            //是否匹配
            if (timePeriod.getEnable() == flag && model.getPeriod()[i].getWeek() == timePeriod.getWeek()) {
                return model.getPeriod()[i];
            }
        }
        return null;
    }

    private static boolean checkRigthBitZero(byte week2, int s) {
        // 7 - s is computed before the shifts, so week2, widened to int, moves left by 7 - s and
        // then right by 7, which equals week2 >> s. The result is true only when no bit at
        // position s or higher is set. Example: week2 4 with s 3 gives 64 >> 7 = 0, so true; with
        // s 2 it gives 128 >> 7 = 1, so false.
        return (week2 << 7 - s) >> 7 == 0;
    }

    public void goSetting(View v) {
        Intent i = new Intent();
        i.putExtras(getIntent());
    }

    private void initNumberPicker(TwsNumberPicker numberPicker, int type) {
        // Type 0 makes an hour picker over 0..23; any other type makes the half-hour picker over
        // 0..1. editOrCreateData overwrites the value 1 set here.
        numberPicker.setNumberPickerDividerColor(R.color.transparent);
        if (type == 0) {
            numberPicker.setMaxValue(23);
            numberPicker.setMinValue(0);
            numberPicker.setValue(1);
            numberPicker.setDisplayedValues(hoursDes);
        } else {
            numberPicker.setValue(1);
            numberPicker.setMaxValue(1);
            numberPicker.setMinValue(0);
            numberPicker.setDisplayedValues(minDes);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the camera from delivering replies to a destroyed screen.
        if (camera != null)
            camera.unregisterIOTCListener(this);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private void setConf() {
        // Clearing isDelete lets the reply to this write show its toast or alert.
        isDelete = false;
        // Deferred until model loads; the handler calls setConf again through isSetting.
        if (model == null) {
            isSetting = true;
            getAlarmConfig();
        } else {
            // Nothing to apply without a toggled item.
            if (viewModel == null)
                return;

            isSetting = false;

            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pta[] = model2PeriodTime(model);

            if (pta != null) {
                // Only the flags of the item's days change; times stay as model2PeriodTime read
                // them.
                for (int i = 1; i < pta.length; i++) {
                    if (viewModel.getWeekdays()[i]) {
                        if (pta[i] != null) {
                            pta[i].flag = viewModel.getTimeModel1().isEnable() ? 1 : 0;
                        }
                    }
                }
            }


            // Regroups the slots and counts enabled periods as the timer switch, as deleteSchedule
            // does. A count of zero means the list shows no items after the reply.
            model.setPeriod(week2TimePeriods(pta));
            int count = model.getPeriod() == null ? 0 : model.getPeriod().length;
            int sum = 0;
            for (int i = 0; i < count; i++) {
                if (model.getPeriod()[i] != null && model.getPeriod()[i].getEnable() == 1) {
                    sum++;
                }
            }
            model.setTimerSwitch(sum);
            setAlarmConfig(model);
        }
    }

    private void setEidtConf() {
        isDelete = false;
        if (model == null) {
            isEditSetting = true;
            getAlarmConfig();
        } else {
            AVIOCTRLDEFs.SMsgAVIoctrlPeriodTime pta[] = model2PeriodTime(model);

            if (pta != null) {
                // Checked days take the item's enable flag and times. An empty time becomes
                // 00:00:00-23:59:59 in the first half, with the second half zeroed.
                for (int i = 1; i < editviewModel.getWeekdays().length; i++) {
                    if (editviewModel.getWeekdays()[i]) {
                        if (pta[i] != null) {
                            pta[i].flag = editviewModel.getTimeModel1().isEnable() ? 1 : 0;
                               if(editviewModel.getTimeModel1().isEmptyTime()){
                                   pta[i].TimePeriod[0].Start.hour = 0;
                                   pta[i].TimePeriod[0].Start.minute = 0;
                                   pta[i].TimePeriod[0].Start.second = 0;
                                   pta[i].TimePeriod[0].End.hour = 23;
                                   pta[i].TimePeriod[0].End.minute = 59;
                                   pta[i].TimePeriod[0].End.second = 59;

                                   pta[i].TimePeriod[1].Start.hour = 0;
                                   pta[i].TimePeriod[1].Start.minute = 0;
                                   pta[i].TimePeriod[1].Start.second = 0;
                                   pta[i].TimePeriod[1].End.hour = 0;
                                   pta[i].TimePeriod[1].End.minute = 0;
                                   pta[i].TimePeriod[1].End.second = 0;

                               }else{
                                   // Each value is narrowed to byte for the slot fields.
                                   pta[i].TimePeriod[0].Start.hour = (byte)editviewModel.getTimeModel1().getFromHour1();
                                   pta[i].TimePeriod[0].Start.minute = (byte)editviewModel.getTimeModel1().getFromMin1();
                                   pta[i].TimePeriod[0].Start.second = (byte)editviewModel.getTimeModel1().getFromSeconds1();

                                   pta[i].TimePeriod[0].End.hour = (byte)editviewModel.getTimeModel1().getToHour1();
                                   pta[i].TimePeriod[0].End.minute = (byte)editviewModel.getTimeModel1().getToMin1();
                                   pta[i].TimePeriod[0].End.second = (byte)editviewModel.getTimeModel1().getToSeconds1();

                                   pta[i].TimePeriod[1].Start.hour = (byte)editviewModel.getTimeModel1().getFromHour2();
                                   pta[i].TimePeriod[1].Start.minute = (byte)editviewModel.getTimeModel1().getFromMin2();
                                   pta[i].TimePeriod[1].Start.second = (byte)editviewModel.getTimeModel1().getFromSeconds2();

                                   pta[i].TimePeriod[1].End.hour = (byte)editviewModel.getTimeModel1().getToHour2();
                                   pta[i].TimePeriod[1].End.minute = (byte)editviewModel.getTimeModel1().getToMin2();
                                   pta[i].TimePeriod[1].End.second = (byte)editviewModel.getTimeModel1().getToSeconds2();
                               }
                        }
                    }else{//处理清除的时间

                        // Days that were in the item when the dialog opened but are now unchecked
                        // get zero times and flag 0, so week2TimePeriods drops them.
                        if(days_orgin!=null&&days_orgin[i]){
                            if (pta[i] != null) {
                                pta[i].flag = 0;
                                pta[i].TimePeriod[0].Start.hour = 0;
                                pta[i].TimePeriod[0].Start.minute = 0;
                                pta[i].TimePeriod[0].Start.second = 0;

                                pta[i].TimePeriod[0].End.hour = 0;
                                pta[i].TimePeriod[0].End.minute = 0;
                                pta[i].TimePeriod[0].End.second = 0;

                                pta[i].TimePeriod[1].Start.hour = 0;
                                pta[i].TimePeriod[1].Start.minute = 0;
                                pta[i].TimePeriod[1].Start.second = 0;

                                pta[i].TimePeriod[1].End.hour = 0;
                                pta[i].TimePeriod[1].End.minute = 0;
                                pta[i].TimePeriod[1].End.second = 0;
                            }
                        }
                    }
                }
            }


            model.setPeriod(week2TimePeriods(pta));
            int count = model.getPeriod() == null ? 0 : model.getPeriod().length;
            int sum = 0;
            for (int i = 0; i < count; i++) {
                if (model.getPeriod()[i] != null && model.getPeriod()[i].getEnable() == 1) {
                    sum++;
                }
            }
            model.setTimerSwitch(sum);
            setAlarmConfig(model);
            // The dialog closes only here. A deferred save leaves it open until the handler
            // re-runs this method.
            if (popupEditWindow != null)
                popupEditWindow.dismiss();
        }
    }

    /**
     * Tapping a list row opens the editor on that item.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            editOrCreateData(position);
        }
    };

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Repackages the reply into a Message so that handler processes it instead of the calling
        // thread.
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

    /**
     * Built in a field initializer, so it uses the looper of the thread that constructs the
     * activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");

            switch (msg.what) {
                // Reply to a write: clears both pending save flags. Result 0 rebuilds the list
                // from model, which already holds the written values.
                case 24645:
                    isSetting = false;
                    isEditSetting = false;
                    AVIOCTRLDEFs.SMsgAVIoctrlCommomResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                    dismissLoadingProgress();
                    if (resp.result == 0) {

                        if (!isDelete)
                            TwsToast.showToast(GuardSchedule_DgActivity.this, getString(R.string.success));

                        refreshSouceList();

                    } else if (!isDelete) {
                        alert(getString(R.string.alert_setting_fail), false, null);
                    }
                    break;

                // Config reply: replaces model, then runs whichever deferred action is pending, or
                // otherwise just rebuilds the list.
                case 24647:

                    dismissLoadingProgress();
                    model = new AVIOCTRLDEFs.SMsgAVIoctrlSetMotiondetectInfoReq(data);
                    if (model != null) {
                        if (model.getPeriod() != null)
                            for (int i = 0; i < model.getPeriod().length; i++) {
                                L.i("Schedule", "get[" + i + "]=" + model.getPeriod()[i].getEnable());
                            }

                        // When several flags are set, the order of precedence is toggle, then
                        // edit, then disable-all.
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
            }

            super.handleMessage(msg);
        }
    };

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
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] imageDataArray, int mediaCodecWidth, int mediaCodecHeight) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] imageDataArray, int frameSize, byte[] infoData, int videoSource) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int status, String recordFilePath) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean isInitSuccessed) {


    }
}
