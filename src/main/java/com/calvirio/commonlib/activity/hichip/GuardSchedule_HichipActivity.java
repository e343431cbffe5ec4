/*
 * Edits a camera's weekly alarm schedule over the camera's IO-control channel. The camera stores
 * the schedule as seven day rows of 48 half-hour slots, each marked 'P' or 'N'. model2ViewModel
 * folds each day's 'P' slots into at most two time ranges and merges days that have identical
 * ranges into one GuardScheduleModel; viewModel2Model turns the list back into slot rows before it
 * is sent. An edit sets a pending flag and re-reads the configuration; the get response in the
 * handler sees the flag and calls back into the matching write, and the set response clears the
 * flags and rebuilds the list. Popups let the user switch between full-time and custom mode, and
 * edit one range with its weekdays; days used by other entries are locked.
 */
package com.calvirio.commonlib.activity.hichip;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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

import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.GuardScheduleItemListAdapter;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.GuardScheduleModel;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.controller.TwsNumberPicker;
import com.calvirio.commonlib.swipe.SwipeMenu;
import com.calvirio.commonlib.swipe.SwipeMenuCreator;
import com.calvirio.commonlib.swipe.SwipeMenuItem;
import com.calvirio.commonlib.swipe.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the camera's IO-control listener and as the click listener for the mode-picker
 * popup list.
 */
public class GuardSchedule_HichipActivity extends BaseActivity implements IIOTCListener
        , AdapterView.OnItemClickListener {

    /**
     * Replaced by a new instance on each refAdapter call.
     */
    GuardScheduleItemListAdapter adapter;

    private String dev_uid;

    /**
     * Labels "00" to "23" for the hour pickers. minDes holds "00" and "30", so a minute picker's
     * value is a half-hour index of 0 or 1.
     */
    String[] hoursDes;
    String[] minDes;
    /**
     * Index in sourceList of the entry open in the edit popup, or -1 for a new entry; setEidtConf
     * uses it to choose between appending and replacing.
     */
    int editPositon = -1;

    TextView txt_title;

    TwsNumberPicker np_hour_from1;
    TwsNumberPicker np_hour_to1;

    TwsNumberPicker np_min_from1;
    TwsNumberPicker np_min_to1;

    LinearLayout ll_btn_add;

    /**
     * The two mode titles: index 0 is full time, index 1 is custom. The same index is passed to
     * itemAdapter.setPos and used for txt_title.
     */
    String[] ar;
    PopupWindow popupWindow;
    PopupWindow popupEditWindow;

    ItemListAdapter itemAdapter;

    /**
     * The last schedule read from the camera. It is null until the first get response arrives, so
     * methods that need it fetch it first. viewModel2Model overwrites its day data in place before
     * it is serialized and sent.
     */
    HiChipDefines.HI_P2P_QUANTUM_TIME rec_param;

    /**
     * Entries shown in the list. Each weekdays array is read at indexes 1 to 7, and index 0 is
     * skipped by every loop here. model2ViewModel replaces this reference, so the adapter must be
     * rebuilt afterwards.
     */
    List<GuardScheduleModel> sourceList;
    GuardScheduleModel viewModel;
    /**
     * The entry open in the edit popup. For an existing row it is the same object as the list
     * element, so clickWeek's changes land in sourceList before the write.
     */
    GuardScheduleModel editviewModel;

    SwipeMenuListView lstGuardSchedule;

    ScrollView mScrollView;

    /**
     * X position at the last ACTION_DOWN; it is used to tell a horizontal swipe on a row from a
     * vertical scroll.
     */
    float mLastX;

    /**
     * True when the schedule is custom. It is false only when the list holds a single full-time
     * entry that covers all seven days.
     */
    boolean hasSetSchedule;

    /**
     * Pending-write flags read by the get-response branch to decide what to do with the freshly
     * read configuration.
     */
    boolean isEditSetting;
    boolean isSetting;

    /**
     * Set by deleteSchedule so that the set response for a deletion shows no success toast.
     */
    private boolean isDelete;

    /**
     * Set when full-time mode is chosen before any configuration has been read; the get response
     * then calls disableAll again.
     */
    private boolean isDisableSetting;

    /**
     * The seven day rows of the edit popup. Child 0 is the checkbox and child 1 is the label, and
     * lls[i] stands for weekday index i + 1.
     */
    LinearLayout[] lls;

    /**
     * The order of these row ids decides which row maps to which weekday index: cbs[i] belongs to
     * weekdays[i + 1].
     */
    int[] cbs = {R.id.ll_week7, R.id.ll_week1, R.id.ll_week2, R.id.ll_week3, R.id.ll_week4, R.id.ll_week5,
            R.id.ll_week6,};

    /**
     * Copy of the edited entry's weekdays, taken when the edit popup opens.
     */
    boolean[] days_orgin;

    /**
     * While true, refreshSouceList switches the mode title and panels to match the schedule it
     * just read; the refresh sets it back to true at its end.
     */
    private boolean isAutoChange = true;

    /**
     * Processes IO-control responses on the thread that created the activity; receiveIOCtrlData
     * posts each response here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // remote IO control response
                case -1879048188:
                    // Any message with a nonzero response sequence in arg2 is dropped.
                    if (msg.arg2 != 0) {

                        break;
                    }
                    Bundle bundle = msg.getData();
                    final byte[] data = bundle.getByteArray("data");
                    switch (msg.arg1) {
                        // get alarm schedule response
                        case 20745:
                            dismissLoadingProgress();
                            // The new copy replaces any earlier one, so the write that follows
                            // starts from the camera's current state.
                            rec_param = new HiChipDefines.HI_P2P_QUANTUM_TIME(data);


                            // Only one pending action runs, checked in this order. With no flag
                            // set, the response is a plain read and the list is rebuilt.
                            if (isSetting) {
                                setConf();
                            } else if (isEditSetting) {
                                setEidtConf();
                            } else if (isDisableSetting) {
                                disableAll();

                            } else {

                                refreshSouceList();
                            }
                            break;
                        // set alarm schedule response
                        case 20752:
                            // Clearing both flags makes the next get response a plain read again.
                            isSetting = false;
                            isEditSetting = false;
                            new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data);
                            dismissLoadingProgress();
                            // A deletion writes without a toast; isDelete is then reset for the
                            // next write.
                            if (!isDelete)
                                TwsToast.showToast(GuardSchedule_HichipActivity.this, getString(R.string.success));
                            isDelete = false;

                            refreshSouceList();

                            break;
                    }

                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Tapping a schedule row opens that entry in the edit popup at its list index.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
            editOrCreateData(position);
        }
    };

    /**
     * Handles the mode-picker choice. Position 0 writes an all-day schedule through disableAll and
     * hides the custom panels; position 1 shows them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        itemAdapter.setPos(position);
        if(position==0) {
            disableAll();
            findViewById(R.id.ll_content_container).setVisibility(View.GONE);
            findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);

            findViewById(R.id.ll_note).setVisibility(View.GONE);
            findViewById(R.id.ll_btn_add).setVisibility(View.GONE);
        }else{


            // Switching to custom with no entries opens the popup for a new entry straight away.
            if (sourceList.size() == 0) {
                editOrCreateData(-1);
            }


            findViewById(R.id.ll_content_container).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_title_desc).setVisibility(View.GONE);

            findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_btn_add).setVisibility(View.VISIBLE);

        }

        txt_title.setText(ar[position]);

        popupWindow.dismiss();

    }

    /**
     * If no configuration has been read yet, it sets the flag and fetches one. The handler then
     * calls back in with rec_param set, which clears the flag and writes the full-time schedule.
     */
    public void disableAll() {
        if (rec_param == null) {
            isDisableSetting = true;
            getAlarmConfig();

        } else {
            isDisableSetting = false;
            setFullTime();
        }
    }


    /**
     * Shows the loading indicator and sends the get request with an empty payload; the handler
     * dismisses the indicator when the response arrives.
     */
    private void getAlarmConfig() {
        showLoadingProgress();
        if (camera != null)
            camera.sendIOCtrl(0, 20745, new byte[0]);
    }

    /**
     * Replaces the list with one full-time entry marked for every weekday and writes it. This runs
     * for full-time mode and when the last custom entry is deleted.
     */
    private void setFullTime() {
        sourceList.clear();
        GuardScheduleModel item = new GuardScheduleModel();
        item.setFullTime();
        item.setWeekdays(new boolean[]{true, true, true, true, true, true, true, true});
        sourceList.add(item);
        setAlarmConfig();

    }

    /**
     * Reports for weekday indexes 1 to 7 whether any entry other than editModel uses that day;
     * index 0 stays false. The comparison is by reference, so the entry being edited does not lock
     * its own days, and passing null counts every entry. Example: with A on days 1 and 2 and B on
     * day 3, getSettedDay(A) marks only day 3.
     */
    public boolean[] getSettedDay(GuardScheduleModel editModel) {
        boolean[] isSettedDays = new boolean[8];
        for (GuardScheduleModel item : sourceList) {
            if(item !=editModel) {
                for (int i = 1; i < item.getWeekdays().length; i++) {
                    if (item.getWeekdays()[i]) {
                        isSettedDays[i] = true;
                    }
                }
            }
        }
        return isSettedDays;
    }

    /**
     * Rebuilds the list from rec_param, works out whether the schedule is custom, updates the
     * title and panels, and greys the add button when no weekday is left free.
     */
    void refreshSouceList() {
        model2ViewModel();
        refAdapter(sourceList);
        hasSetSchedule = false;

        // Example: a single full-time entry on all seven days leaves hasSetSchedule false. The
        // same entry missing one day, or any second entry, makes it true.
        if (sourceList.size() == 1 && sourceList.get(0).getTimeModel1().isFullTime()) {

            for (int i = 1; i < sourceList.get(0).getWeekdays().length; i++ ) {

                if (!sourceList.get(0).getWeekdays()[i]) {
                    hasSetSchedule = true;
                }

            }
        } else {
            hasSetSchedule = true;
        }



        if (sourceList.size() == 0) {
            findViewById(R.id.ll_content_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_content_title).setVisibility(View.VISIBLE);
        }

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
                // In full-time mode the all-day entry is not kept as a custom row, so the list is
                // emptied.
                sourceList.clear();

                findViewById(R.id.txt_title_desc).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_note).setVisibility(View.GONE);
                findViewById(R.id.ll_content_container).setVisibility(View.GONE);

                findViewById(R.id.ll_btn_add).setVisibility(View.GONE);
            }
        }

        isAutoChange = true;

        // The add button is drawn active when at least one weekday is unused by every entry.
        // editOrCreateData makes the same check and refuses to open the popup otherwise.
        boolean [] isSettedDays=getSettedDay(null);
        boolean hasDay=false;
        for (int i = 1; i < 8; i++) {
            if(!isSettedDays[i]) {
                hasDay=true;
            }

        }

        if(hasDay){
            ((Button) ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_bg));
        }else{
            ((Button) ll_btn_add.getChildAt(0)).setBackground(getResources().getDrawable(R.drawable.button_gray_bg));
        }


    }


    /**
     * Handles taps inside the edit popup: cancel closes it, OK validates and saves, and a day row
     * toggles its checkbox only if the checkbox is enabled, so locked days ignore taps.
     */
    public void clickWeek(View v) {


        if (v.getId() == R.id.btn_cancel) {
            popupEditWindow.dismiss();
        } else if (v.getId() == R.id.btn_ok) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checkbox i is stored at days[i + 1], matching the weekday indexing used
                    // everywhere else; days[0] stays false.
                    boolean[] days = new boolean[lls.length + 1];
                    boolean chkSetDays = false;
                    for (int i = 0; i < lls.length; i++) {
                        days[i + 1] = ((CheckBox) lls[i].getChildAt(0)).isChecked();

                        if (!chkSetDays) {
                            chkSetDays = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                        }

                    }

                    // At least one day must be checked, otherwise the entry is not saved and the
                    // popup stays open.
                    if (!chkSetDays) {
                        TwsToast.showToast(GuardSchedule_HichipActivity.this, getString(R.string.tips_please_select_day));

                        return;
                    }
                    editviewModel.setWeekdays(days);


                    // Equal start and end, for example 00:00 to 00:00, means full time. The minute
                    // pickers hold half-hour indexes, so index 1 times 30 gives 30 minutes.
                    if (np_hour_from1.getValue() == np_hour_to1.getValue()
                            && np_min_from1.getValue() == np_min_to1.getValue()) {
                        editviewModel.setFullTime();

                    } else {
                        editviewModel.setTime1(np_hour_from1.getValue(), np_min_from1.getValue() * 30,
                                np_hour_to1.getValue(), np_min_to1.getValue() * 30);

                    }

                    // The first call sets isEditSetting and re-reads the configuration; the get
                    // response calls setEidtConf again to store the entry and write.
                    setEidtConf();
                }

            });

        } else {


            for (int i = 0; i < cbs.length; i++) {
                if (v.getId() == cbs[i]&&((CheckBox) lls[i].getChildAt(0)).isEnabled()) {

                    boolean check = ((CheckBox) lls[i].getChildAt(0)).isChecked();
                    ((CheckBox) lls[i].getChildAt(0)).setChecked(!check);


                }
            }

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guard_schedule);

        // The intent extras must carry camera_uid. The first camera in the shared list whose uid
        // matches, ignoring case, is used.
        dev_uid = this.getIntent().getExtras().getString("camera_uid");

        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                break;
            }
        }


        setTitle(this.getResources().getString(R.string.title_camera_setting_alarm_schedule));

        View v = findViewById(R.id.title_top);
        if (v != null) {
            NavigationBar title_bar = (NavigationBar) v;
            title_bar.setButton(0);
            title_bar.setNavigationButtonLeftListner(new NavigationBar.NavigationBarButtonListener() {
                @Override
                public void OnNavigationButtonClick(int which) {
                    if (which == 0) {
                        back();
                    }
                }
            });
        }
        initView();

        // The listener is registered before the first read so that the response reaches the
        // handler.
        camera.registerIOTCListener(this);
        getAlarmConfig();

    }


    @Override
    protected void initView() {

        hoursDes = new String[24];
        minDes = new String[2];
        for (int i = 0; i < hoursDes.length; i++) {

            hoursDes[i] = (i < 10 ? "0" + i : i + "");

        }

        minDes[0] = "00";
        minDes[1] = "30";


        ll_btn_add = (LinearLayout) this.findViewById(R.id.ll_btn_add);
        ll_btn_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                editOrCreateData(-1);
            }
        });


        txt_title = (TextView) this.findViewById(R.id.txt_title);
        sourceList = new ArrayList<GuardScheduleModel>();

        LinearLayout ll_select = (LinearLayout) findViewById(R.id.ll_select);

        ar = new String[]{getString(R.string.tips_eventtime_fulltime_title),
                getString(R.string.option_search_custom)};

        ll_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (popupWindow == null) {
                    // The picker popup is built on the first tap and reshown on later taps.
                    // itemAdapter is created here, which is why other code checks it for null.
                    popupWindow = popupViewFromBottom(R.layout.pop_window_select_guard_schedule, null, true);
                    View popView = popupWindow.getContentView();
                    ListView popListView = (ListView) popView.findViewById(R.id.listview_itemlist);
                    itemAdapter = new ItemListAdapter(R.layout.pop_view_list_item_result, GuardSchedule_HichipActivity.this
                            , ar);
                    popListView.setOnItemClickListener(GuardSchedule_HichipActivity.this);
                    // The initial highlight follows the mode found in the last refresh.
                    itemAdapter.setPos(hasSetSchedule ? 1 : 0);
                    popListView.setAdapter(itemAdapter);


                } else {
                    popupViewFromBottom(popupWindow);
                }
            }
        });

        lstGuardSchedule = (SwipeMenuListView) this.findViewById(R.id.lstGuardSchedule);

        // Each row gets one swipe button at index 0, and tapping it deletes that row.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        GuardSchedule_HichipActivity.this);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                openItem.setWidth(TwsTools.dip2px(GuardSchedule_HichipActivity.this, 80));
                openItem.setHeight(TwsTools.dip2px(GuardSchedule_HichipActivity.this, 200));
                // add to menu
                menu.addMenuItem(openItem);


            }
        };
        // set creator
        lstGuardSchedule.setMenuCreator(creator);

        // listener item click event
        lstGuardSchedule.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {

                if (index == 0)
                    deleteSchedule(position);
            }
        });

        refAdapter(sourceList);

        lstGuardSchedule.setOnItemClickListener(itemClickListener);
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);

        // A horizontal move of more than 60 px enables the list's swipe and stops the scroll view
        // from intercepting. A smaller move disables list touch so the scroll view can scroll, and
        // ACTION_UP restores both. Returning false lets the list handle the events as well.
        lstGuardSchedule.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        mLastX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        lstGuardSchedule.setEnableTouch(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentX = event.getX();
                        if (Math.abs(currentX - mLastX) > 60) {
                            lstGuardSchedule.setEnableTouch(true);

                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        } else {
                            lstGuardSchedule.setEnableTouch(false);
                        }
                        break;
                }
                return false;
            }
        });

        super.initView();
    }

    /**
     * A new adapter is built each time because model2ViewModel replaces the list reference that
     * the old adapter was given.
     */
    private void refAdapter(List<GuardScheduleModel> sourceList2) {
        adapter = new GuardScheduleItemListAdapter(this, sourceList2);
        adapter.setLayout(R.layout.view_guard_schedule_item_hichip);
        adapter.setDeleteItemListener(new GuardScheduleItemListAdapter.OnDeleteItemListener() {

            @Override
            public void onClick(final int pos) {

                showDeleteDialog(pos);

            }
        });

        lstGuardSchedule.setAdapter(adapter);

    }

    /**
     * The row is deleted only when the positive button is pressed.
     */
    private void showDeleteDialog(final int pos) {
        showYesNoDialog(R.string.dialog_msg_delete_local_pic_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    deleteSchedule(pos);
            }
        });
    }

    /**
     * Adds the h:m:s in time1 to toHour:toMin:toSec and normalises the sum into result without
     * wrapping at 24 hours. Example: 23:59:59 plus 0:0:1 gives 86400 seconds, which becomes 24, 0,
     * 0.
     */
    private void addTime(int[] time1, int[] result, int toHour, int toMin, int toSec) {

        int totalSeconds = (toHour * 60 * 60) + (toMin * 60) + (toSec);

        totalSeconds += ((time1[0] * 60 * 60) + (time1[1] * 60) + (time1[2]));


        result[0] = totalSeconds / 3600;
        result[1] = totalSeconds % 3600 / 60;
        result[2] = totalSeconds % 60;

    }

    /**
     * pos -1 creates a new entry; any other value edits the list element at that index in place.
     * The popup is refused when every weekday already belongs to other entries.
     */
    public void editOrCreateData(int pos) {
        GuardScheduleModel model;
        if (pos == -1) {
            model = new GuardScheduleModel();

        } else {
            model = sourceList.get(pos);
        }

        editviewModel = model;


        editPositon = pos;


        boolean[] isSettedDays=getSettedDay(model);

        boolean hasDay=false;
        for (int i = 1; i < 8; i++) {
            if(!isSettedDays[i]) {
                hasDay=true;
            }

        }

        if(!hasDay){
            TwsToast.showToast(this,getString(R.string.tips_guard_all_day_setted));
            return;
        }

        days_orgin = editviewModel.getWeekdays().clone();

        {

            // The edit popup and its day rows are built once. Row labels come from week_day_short
            // at index i + 1.
            if (popupEditWindow == null) {
                popupEditWindow = popupViewFromBottom(R.layout.pop_window_guard_schedule_edit_time, null, true);
                np_hour_from1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_hour_from1);
                np_min_from1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_min_from1);
                np_hour_to1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_hour_to1);
                np_min_to1 = (TwsNumberPicker) popupEditWindow.getContentView().findViewById(R.id.np_min_to1);


                lls = new LinearLayout[7];
                for (int i = 0; i < lls.length; i++) {
                    lls[i] = (LinearLayout) popupEditWindow.getContentView().findViewById(cbs[i]);
                    ((TextView) lls[i].getChildAt(1)).setText(getResources().getStringArray(R.array.week_day_short)[i + 1]
                    );


                }

            } else {
                popupViewFromBottom(popupEditWindow);

            }
            // The pickers are reset on every opening and then set from the entry.
            initNumberPicker(np_hour_from1, 0);
            initNumberPicker(np_min_from1, 1);
            initNumberPicker(np_hour_to1, 0);
            initNumberPicker(np_min_to1, 1);


            np_hour_from1.setTag("0");
            np_min_from1.setTag("0");
            np_hour_to1.setTag("0");
            np_min_to1.setTag("0");


            // A full-time entry is shown as 00:00 to 00:00, which is the same pair clickWeek reads
            // back as full time.
            if (editviewModel.getTimeModel1().isFullTime()) {
                np_hour_from1.setValue(0);
                np_min_from1.setValue(0);
                np_hour_to1.setValue(0);
                np_min_to1.setValue(0);

            } else {
                np_hour_from1.setValue(editviewModel.getTimeModel1().getFromHour());
                np_min_from1.setValue(editviewModel.getTimeModel1().getFromMin() / 30);

                // An end stored as 23:59:59 plus one second becomes 24:00:00 and is shown as
                // 00:00. An end such as 12:30:00 becomes 12:30:01, and integer division by 30
                // still gives index 1.
                int[] toTimes = new int[3];
                //add one second for toHour display (must under 24)
                addTime(new int[]{0, 0, 1}, toTimes
                        , editviewModel.getTimeModel1().getToHour(), editviewModel.getTimeModel1().getToMin(),
                        editviewModel.getTimeModel1().getToSeconds());

                if(toTimes[0]==24){
                    toTimes[0]=0;
                }

                np_hour_to1.setValue(toTimes[0]);
                np_min_to1.setValue(toTimes[1] / 30);
            }

            for (int i = 0; i < lls.length; i++) {
                ((CheckBox) lls[i].getChildAt(0)).setChecked(editviewModel.getWeekdays()
                        [i + 1]);


                // Days used by other entries are locked and greyed; the entry's own days stay
                // editable.
                if (isSettedDays[i + 1]) {
                    ((CheckBox) lls[i].getChildAt(0)).setEnabled(false);

                    ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.grayTrans));

                } else {
                    ((CheckBox) lls[i].getChildAt(0)).setEnabled(true);

                    ((TextView) lls[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.darker));

                }

            }

            // New entries start enabled.
            if (pos == -1) {
                editviewModel.setEnable(true);
            }
        }
    }

    /**
     * If the last entry is removed, the schedule reverts to full time; otherwise the remaining
     * entries are written.
     */
    private void deleteSchedule(final int pos) {

        isDelete = true;
        sourceList.remove(pos);
        if (sourceList.size() == 0) {
            setFullTime();
        } else
            setAlarmConfig();

    }


    /**
     * Converts the list into rec_param's day data, serialises it and sends the set request; the
     * handler's set response then refreshes the list.
     */
    private void setAlarmConfig() {

        if (camera != null) {
            viewModel2Model();

            camera.sendIOCtrl(0, 20752, rec_param.parseContent());
        }
    }

    /**
     * Builds seven day rows of 49 bytes. Only the first 48 are set to 'N', and the 49th stays
     * zero. Each entry then marks its half-hour slots 'P' on its days. Slot k covers minutes k*30
     * to (k+1)*30.
     */
    private void viewModel2Model() {

        if (rec_param == null) {
            getAlarmConfig();
            return;
        }


        byte dayData[][] = new byte[7][49];


        //set all default
        for (int i = 0; i < 7; i++) {

            for (int j = 0; j < 48; j++) {

                dayData[i][j] = 'N';
            }

        }


        for (int i = 0; i < sourceList.size(); i++) {


            GuardScheduleModel model = sourceList.get(i);

            // An end of 23:59 is treated as 24:00 so that the day's last slot, 47, is included.
            int toHour1 = model.getTimeModel1().getToHour1();
            int toMin1 = model.getTimeModel1().getToMin1();
            if (toHour1 == 23 && toMin1 == 59) {
                toHour1 = 24;
                toMin1 = 0;
            }


            int toHour2 = model.getTimeModel1().getToHour2();
            int toMin2 = model.getTimeModel1().getToMin2();
            if (toHour2 == 23 && toMin2 == 59) {
                toHour2 = 24;
                toMin2 = 0;
            }


            // Start minutes are rounded down to the half hour. The end slot is the one just before
            // the end time. Example: 08:00 to 12:30 gives slots 16 to 24.
            int tempFromHour1 = model.getTimeModel1().getFromHour1() * 2 + (model.getTimeModel1().getFromMin1() >= 30 ? 1 : 0);
            int tempToHour1 = toHour1 * 2 + (toMin1 >= 30 ? 1 : 0) - 1;

            int tempFromHour2 = model.getTimeModel1().getFromHour2() * 2 + (model.getTimeModel1().getFromMin2() >= 30 ? 1 : 0);
            int tempToHour2 = toHour2 * 2 + (toMin2 >= 30 ? 1 : 0) - 1;

            // Weekday index j + 1 fills day row j.
            for (int j = 0; j < model.getWeekdays().length-1; j++) {
                if (model.getWeekdays()[j + 1]) {

                    for (int k = 0; k < 48; k++) {

                        // A range is applied only when its end slot is not before its start slot.
                        // For example, an end of 00:00 gives end slot -1, so nothing is marked.
                        if (tempToHour1 >= tempFromHour1 && k >= tempFromHour1 && k <= tempToHour1) {
                            dayData[j][k] = 'P';
                        } else if (tempToHour2 >= tempFromHour2 && k >= tempFromHour2 && k <= tempToHour2) {
                            dayData[j][k] = 'P';
                        }


                    }
                }

            }

        }

        // Only the day data is replaced; the other fields of rec_param keep the values last read.
        rec_param.sDayData = dayData;


    }

    /**
     * For each day, the first run of 'P' slots becomes range one. After the first non-'P' slot
     * that follows it, every later 'P' slot widens range two from its first to its last, gaps
     * included. Example: P at 2 to 5, N at 6, P at 10 and 14 gives range one 2 to 5 and range two
     * 10 to 14.
     */
    private void model2ViewModel() {

        if (rec_param == null) {
            getAlarmConfig();
            return;
        }

        List<GuardScheduleModel> tempSourceList = new ArrayList<GuardScheduleModel>();

        int fromSchedule = -1;
        int toSchedule = -1;

        int fromSchedule2 = -1;
        int toSchedule2 = -1;
        boolean start2;

        for (int i = 0; i < 7; i++) {
            fromSchedule = -1;
            toSchedule = -1;
            fromSchedule2 = -1;
            toSchedule2 = -1;
            start2 = false;

            // Each day starts as its own model with only its own weekday set; matching models are
            // merged below.
            boolean[] weekDays = new boolean[8];

            weekDays[i + 1] = true;


            for (int j = 0; j < 48; j++) {

                if (rec_param.sDayData[i][j] == 'P') {

                    if (start2) {
                        if (fromSchedule2 == -1) {
                            fromSchedule2 = j;
                            toSchedule2 = j;
                        } else {
                            toSchedule2 = j;
                        }
                    } else {
                        if (fromSchedule == -1) {
                            fromSchedule = j;
                            toSchedule = j;
                        } else {
                            toSchedule = j;
                        }
                    }
                } else if (fromSchedule > -1 && !start2)
                    start2 = true;

            }


            // Days with no 'P' slot produce no entry.
            if (fromSchedule == -1) continue;

            GuardScheduleModel model = setTime(weekDays, fromSchedule, toSchedule, fromSchedule2, toSchedule2);

            boolean canAdd = true;
            for (int i1 = 0; i1 < tempSourceList.size(); i1++) {
                GuardScheduleModel temp = tempSourceList.get(i1);

                // Matching compares both ranges. A day that matches joins the existing model.
                if (temp.getTimeModel1().getFromHour() == model.getTimeModel1().getFromHour()
                        && temp.getTimeModel1().getFromMin() == model.getTimeModel1().getFromMin()
                        && temp.getTimeModel1().getToHour() == model.getTimeModel1().getToHour()
                        && temp.getTimeModel1().getToMin() == model.getTimeModel1().getToMin()
                        && temp.getTimeModel1().getFromHour2() == model.getTimeModel1().getFromHour2()
                        && temp.getTimeModel1().getFromMin2() == model.getTimeModel1().getFromMin2()
                        && temp.getTimeModel1().getToHour2() == model.getTimeModel1().getToHour2()
                        && temp.getTimeModel1().getToMin2() == model.getTimeModel1().getToMin2()
                ) {

                    // The matching existing entry gains this day, so days with identical ranges
                    // show as one row.
                    temp.getWeekdays()[i + 1] = true;
                    canAdd = false;
                    break;
                }
            }

            if (canAdd) {
                tempSourceList.add(model);
            }


        }


        sourceList.clear();
        // The list reference changes here, so callers must rebuild the adapter, as
        // refreshSouceList does.
        sourceList = tempSourceList;


    }

    /**
     * Converts slot indexes to clock times. A start slot s becomes s/2 hours and s%2*30 minutes;
     * an end slot t becomes the end of that slot, t + 1. Example: slots 16 to 24 give 08:00 to
     * 12:30. -1 leaves 00:00:00.
     */
    private GuardScheduleModel setTime(boolean[] weekDays, int fromSchedule, int toSchedule, int fromSchedule2, int toSchedule2) {

        int fromHour = 0;
        int fromMin = 0;
        int fromSec = 0; //not support setting seconds

        int toHour = 0;
        int toMin = 0;
        int toSec = 0;

        if (fromSchedule != -1) {
            fromHour = fromSchedule / 2;
            fromMin = fromSchedule % 2 * 30;
        }

        if (toSchedule != -1) {
            toSchedule = toSchedule + 1;
            toHour = toSchedule / 2;
            toMin = toSchedule % 2 * 30;
        }

        int fromHour2 = 0;
        int fromMin2 = 0;
        int fromSec2 = 0; //not support setting seconds

        int toHour2 = 0;
        int toMin2 = 0;
        int toSec2 = 0;

        if (fromSchedule2 != -1) {
            fromHour2 = fromSchedule2 / 2;
            fromMin2 = fromSchedule2 % 2 * 30;
        }

        if (toSchedule2 != -1) {
            toSchedule2 = toSchedule2 + 1;
            toHour2 = toSchedule2 / 2;
            toMin2 = toSchedule2 % 2 * 30;
        }

        // An end at 24:00 is stored as 23:59:59; viewModel2Model and the edit popup both map this
        // value back to the end of the day.
        if (toHour == 24) {
            toHour = 23;
            toMin = 59;
            toSec = 59;
        }

        if (toHour2 == 24) {
            toHour2 = 23;
            toMin2 = 59;
            toSec2 = 59;
        }


        return new GuardScheduleModel(weekDays, "",
                fromHour, fromMin, fromSec,
                toHour, toMin, toSec,
                fromHour2, fromMin2, fromSec2,
                toHour2, toMin2, toSec2, true);
    }

    public void goSetting(View v) {
        Intent i = new Intent();
        i.putExtras(this.getIntent());

    }

    /**
     * Status 0 makes an hour picker with values 0 to 23; any other status makes a half-hour picker
     * with values 0 and 1. The values are indexes into the label arrays.
     */
    private void initNumberPicker(TwsNumberPicker numberPicker, int status) {

        numberPicker.setNumberPickerDividerColor(R.color.colorPrimaryTrans);

        if (status == 0) {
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
        // Unregistering stops responses from being posted to this finished screen.
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }


    }

    /**
     * Returns the current mode title as the "txt" extra, with the result code set here.
     */
    private void back() {
        Bundle bundle = new Bundle();
        bundle.putString("txt", txt_title.getText().toString());
        Intent i = new Intent();
        i.putExtras(bundle);
        this.setResult(0xA5, i);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The back key goes through back() so the result is set before the activity finishes.
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Same two-step pattern as setEidtConf: the first call marks the write pending and re-reads;
     * the call from the get response writes, but only when viewModel is set.
     */
    private void setConf() {
        isDelete = false;
        if (!isSetting) {
            isSetting = true;
            getAlarmConfig();
        } else if (viewModel != null) {
            isSetting = false;
            setAlarmConfig();

        }
    }

    private void setEidtConf() {
        if (!isEditSetting) {
            isEditSetting = true;
            getAlarmConfig();
        } else {

            // -1 appends the new entry; any other index replaces the entry at that index.
            if (editPositon > -2) {

                if (editPositon == -1) {
                    sourceList.add(editviewModel);
                } else {
                    sourceList.set(editPositon, editviewModel);
                }

                setAlarmConfig();
            }

            if (this.popupEditWindow != null) {
                popupEditWindow.dismiss();
            }

        }
    }


    /**
     * Packs the response type, sequence and payload into a message so the handler processes it on
     * its own thread.
     */
    @Override
    public void receiveIOCtrlData(IMyCamera camera, int responseSeq, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);

        Message msg = handler.obtainMessage();
        msg.what = -1879048188;
        msg.obj = camera;
        msg.arg1 = avIOCtrlMsgType;
        msg.arg2 = responseSeq;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The frame, recording, session and audio callbacks are not needed by this screen and are left
     * empty.
     */
    @Override
    public void receiveRecordingData(IMyCamera camera, int arg1, int arg2, String strRecFullPath) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {

    }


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
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] imgData, int frameSize, byte[] frameTimeStamp, int videoid) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] buffer, int width, int height) {

    }


    @Override
    public void initSendAudio(IMyCamera camera, boolean init) {

    }

}
