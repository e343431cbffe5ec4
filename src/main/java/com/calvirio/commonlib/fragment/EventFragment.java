/*
 * Shows one camera's cloud events for a single day as a list, with a calendar to pick the day and
 * a selection mode for deleting entries. Creating or showing the fragment, and any camera-list
 * change, runs initView. initView picks the camera through refreshView, wires every control and
 * calls getEventList. getEventList asks the server for the day's events 20 at a time, moving
 * through pages with a marker, and appends them to sourceList. EventListAdapter renders sourceList
 * and loads thumbnails in the background, passing them back through its own handler. checkedIndexs
 * holds positions into sourceList, so every removal from sourceList must adjust it. searchKey
 * makes sure only the newest request's answer is shown.
 */
package com.calvirio.commonlib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ColorUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.zxing.activity.CaptureActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.CloudPhotoShowActivity;
import com.calvirio.commonlib.activity.PlaybackCloudActivity;
import com.calvirio.commonlib.activity.SharingCaptureActivity;
import com.calvirio.commonlib.adapter.PopItemListAdapter;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.DateUtil;
import com.calvirio.commonlib.util.DownloadImageUtil;
import com.calvirio.commonlib.util.HttpUtils;
import com.calvirio.commonlib.util.ImageFetcher;
import com.calvirio.commonlib.util.JsonUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.EventDecorator;
import com.calvirio.commonlib.view.RefreshListView;
import com.calvirio.commonlib.view.SelectorDecorator;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces, so camera callbacks and camera-list changes both reach this
 * fragment. onChange and onRrefreshCameraList each rebuild the whole screen through initView.
 */
public class EventFragment extends BaseFragment implements IIOTCListener, TwsDataValue.CameraListListener {

    /**
     * The handler treats this what code as "hide the spinner". showLoading posts it with a long
     * delay as a fallback, a finished request sends it at once, and dismissLoading, addFooterView
     * and removeFooterView drop any copy still pending.
     */
    public static final int Remove_Loading = 0x63;
    private static final String L_TAG = "EventFragment";
    /**
     * onActivityResult uses this request code to turn image loading back on and redraw the list.
     */
    private static final int REQUEST_CODE_EVENT_DETAIL = 0;
    /**
     * Stored as the plain tag of a row's image view. The image click handler casts that tag to int
     * and ignores clicks on rows tagged with this value.
     */
    private static final int TAG_ADD_LOCK = 10;
    /**
     * The tag for a row whose image is usable. With it, the click handler goes on to playback or
     * photos.
     */
    private static final int TAG_REMOVE_LOCK = 11;
    /**
     * Backs the adapter row for row. It is cleared when a new day or a first page is fetched, and
     * when isMore is true it grows by each page.
     */
    private List<VideoPlayTimes> sourceList = new ArrayList<>();
    /**
     * Filled by checkSomeName with one name per camera, with duplicate names given a numbered
     * suffix.
     */
    private List<String> differentNamesList = new ArrayList<>();
    /**
     * Days that have events, filled by getAllEventRecord. The deferred date-picker setup reads it
     * again, so dots already fetched survive the rebuild of the decorators.
     */
    private List<CalendarDay> mCalendarDayLists = new ArrayList<>();
    /**
     * Request code for the playback screen. A result of 999 with a "position" extra removes that
     * row in onActivityResult.
     */
    final int REQUEST_CODE = 778;
    TextView txt_title;
    TextView txt_date;
    TextView txt_select1;
    TextView txt_all1;
    LinearLayout ll_record_title;
    LinearLayout ll_loading;
    LinearLayout ll_has_camreas;
    LinearLayout ll_no_camera;
    LinearLayout ll_no_data;
    LinearLayout ll_btn_delete;
    Calendar calendar_today;
    Calendar calendar;
    MaterialCalendarView datePicker;
    PopupWindow popWindow_names;
    PopItemListAdapter cameraChooseAdapter;
    private RefreshListView listviewItemList;
    private EventListAdapter mAdapter;
    private Boolean mIsSearchingEvent = false;
    /**
     * When run while a search is flagged and no rows have arrived, it clears the flag and shows
     * the not-found layout. refreshView and quit remove any pending post of it.
     */
    Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            if (mIsSearchingEvent) {
                if (sourceList.isEmpty()) {
                    mIsSearchingEvent = false;
                    addFooterView(R.string.tips_result_not_found);
                }
            }
        }
    };
    // 缩略图加载工具类
    private ImageFetcher mImageFetcher;
    private String timeZoneId;
    private boolean timeZoneDst;
    private View mViewBack;
    LinearLayout ll_FooterView;
    TextView txt_FooterView;
    TextView btn_refresh_list;
    IMyCamera camera;
    private SimpleDateFormat formatterTime;
    private long lastClicktime;
    /**
     * Created with no looper argument, so it runs on the thread that builds the fragment. Only
     * Remove_Loading has a case. The other what codes forwarded from receiveSessionInfo and
     * receiveIOCtrlData reach none.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            byte[] data = bd.getByteArray("data");
            int sessionChannel = bd.getInt("sessionChannel");
            switch (msg.what) {
                case Remove_Loading:
                    dismissLoading();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The key of the newest event-list request. A response whose key differs is dropped.
     */
    private String searchKey;
    /**
     * Bounds of the selected day in epoch milliseconds, set by setStartAndEndTimeByCalander and
     * sent as the request range.
     */
    long start, end;
    PopupWindow mPopWindow;
    public View view;
    private boolean isSelect;
    private boolean isAll;
    /**
     * Synchronized so it can be changed from more than one thread. refreshView clears it.
     */
    private List<EventInfo> list = Collections.synchronizedList(new ArrayList<>());
    /**
     * Paging cursor for the event list: empty for a first page, and after each page it holds the
     * decoded endpoint of that page's last thumbnail.
     */
    private String marker = "";
    /**
     * Positions in sourceList that are ticked. The delete flow, select-all and onActivityResult
     * keep it matched to the rows.
     */
    private List<Integer> checkedIndexs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers for camera-list changes, which arrive as onChange or onRrefreshCameraList and
        // rebuild the screen.
        TwsDataValue.registeListener(this);
        // An empty or absent uid lets refreshView fall back to the first camera.
        String uid = getActivity().getIntent().getStringExtra("camera_uid");
        // The inflated view is kept across onCreateView calls; initView and refreshView run every
        // time, so a view created again is wired and its list fetched again.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_cloud_event_message, null);
        }
        initView(uid);
        // refreshView runs again after initView, choosing the camera again and clearing
        // sourceList. The request initView sent still lands, because searchKey is left unchanged.
        refreshView((BaseAppCompatActivity) getActivity(), uid);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops the previous camera's listener and timeout, then registers with the first camera whose
     * uid matches case-insensitively, or with the first camera when uid is empty, and clears its
     * event count. Both calendars are reset to now and both lists are emptied. For example, uid
     * "abc" selects a camera whose uid is "ABC".
     */
    private void refreshView(BaseAppCompatActivity activity, String uid) {
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            camera = null;
            if (handler != null && timeoutRun != null) {
                handler.removeCallbacks(timeoutRun);
            }
        }
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (TextUtils.isEmpty(uid) || camera.getUid().equalsIgnoreCase(uid)) {
                this.camera = camera;
                this.camera.registerIOTCListener(this);
                this.camera.clearEventNum(activity, 0);
                break;
            }
        }
        // No uid matched but cameras exist: the first one is used, so a stale uid still shows
        // something.
        if (camera == null && TwsDataValue.cameraList().size() > 0) {
            camera = TwsDataValue.cameraList().get(0);
            camera.registerIOTCListener(this);
            camera.clearEventNum(activity, 0);
        }
        calendar = Calendar.getInstance();
        calendar_today = Calendar.getInstance();
        // calendar_today copies the zone and instant of calendar, so both start at the same
        // moment.
        calendar_today.setTimeZone(calendar.getTimeZone());
        calendar_today.setTimeInMillis(calendar.getTime().getTime());
        sourceList.clear();
        list.clear();

    }

    /**
     * Wires the whole screen and fetches the first page. It is called from every onCreateView and
     * again from onChange, onRrefreshCameraList and setUserVisibleHint, so each call creates a new
     * adapter, replaces all listeners and sends a new request.
     */
    protected void initView(String uid) {
        // Everything below needs an activity. A detached fragment gets no wiring and sends no
        // request.
        if (getActivity() == null) return;
        // Format for the date label. initDatePicker and refreshDate write txt_date with it.
        formatterTime = new SimpleDateFormat("MM/dd/yyyy");
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        listviewItemList = (RefreshListView) view.findViewById(R.id.listviewItemList);
        mViewBack = view.findViewById(R.id.ll_back);
        // A fresh adapter replaces the old one, and any selection mode it held goes with it.
        mAdapter = new EventListAdapter(activity);
        listviewItemList.setAdapter(mAdapter);
        // The camera has to be chosen before the title, the name adapter and the first request
        // read it.
        refreshView(activity, uid);
        // Thumbnail loader sized 280 by 160 with a video placeholder. onActivityResult switches it
        // back on after the detail screen.
        mImageFetcher = activity.getImageFetcher(R.drawable.bg_video, 280, 160);
        ll_FooterView = view.findViewById(R.id.ll_FooterView);
        txt_FooterView = view.findViewById(R.id.txt_FooterView);
        btn_refresh_list = view.findViewById(R.id.btn_refresh_list);
        // A manual refresh shows the spinner and starts again from the first page.
        btn_refresh_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEventList(true, false);
            }
        });
        // Each rebuild goes back to today's bounds, in line with refreshView resetting calendar to
        // now.
        setStartAndEndTimeByCalander(Calendar.getInstance());
        // Load-more keeps the marker, so the next page is appended. Pull-to-refresh clears it and
        // shows no spinner.
        listviewItemList.setOnLoadMoreListener(new RefreshListView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                getEventList(false, true);
            }
        });
        listviewItemList.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void refresh() {
                getEventList(false, false);
            }
        });

        ImageView add = (ImageView) view.findViewById(R.id.img_add);
        if (add != null) {
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupWindow(v);
                }
            });
        }
        // The list handles its own scroll events, which drive its load-more behaviour.
        listviewItemList.setOnScrollListener(listviewItemList);
        txt_title = view.findViewById(R.id.txt_title);
        // Delete button: after a yes, every checked row's storage keys go to the server in one
        // request, and the rows are removed locally only if the server reports success.
        view.findViewById(R.id.ll_btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseAppCompatActivity) getActivity()).showYesNoDialog(getString(R.string.dialog_msg_delete_local_pic_confirm), true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button does nothing.
                        if (i == -1) {
                            if (checkedIndexs == null || checkedIndexs.size() <= 0 || getActivity() == null)
                                return;

                            ActivityApiRequestUtil util = new ActivityApiRequestUtil((BaseAppCompatActivity) getActivity());
                            DatabaseManager dbManager = new DatabaseManager(getActivity());
                            JSONObject json = new JSONObject();
                            List<String> list = new ArrayList<>();
                            // Each checked row gives the keys of its video segments, snapshots,
                            // event and message indexes, and thumbnail. Each key is the decoded
                            // endpoint parameter with the scheme stripped and everything up to the
                            // first slash removed, so host/dir/a.jpg becomes dir/a.jpg. An
                            // endpoint with no slash is kept whole, because indexOf returns -1.
                            for (int doo = 0; doo < checkedIndexs.size(); doo++) {
                                VideoPlayTimes info = sourceList.get(checkedIndexs.get(doo));
                                String key2 = "";
                                for (String url : info.getVideoSegmentUrlArray()) {
                                    String key = HttpUtils.UrlDecode(DownloadImageUtil.getUrlParams(url).get("endpoint").toString());
                                    key2 = key.replace("http://", "").replace("https://", "");
                                    list.add(key2.substring(key2.indexOf("/") + 1));
                                }
                                for (String url : info.getSnapshortUrlArray()) {
                                    String key = HttpUtils.UrlDecode(DownloadImageUtil.getUrlParams(url).get("endpoint").toString());
                                    key2 = key.replace("http://", "").replace("https://", "");
                                    list.add(key2.substring(key2.indexOf("/") + 1));
                                }
                                if (!TextUtils.isEmpty(info.getEventIndex())) {
                                    list.add(info.getEventIndex());
                                }
                                if (!TextUtils.isEmpty(info.getMsgIndex())) {
                                    list.add(info.getMsgIndex());
                                }
                                if (!TextUtils.isEmpty(info.getThumb())) {
                                    String key = HttpUtils.UrlDecode(DownloadImageUtil.getUrlParams(info.getThumb()).get("endpoint").toString());
                                    key2 = key.replace("http://", "").replace("https://", "");
                                    list.add(key2.substring(key2.indexOf("/") + 1));
                                }
                            }
                            try {
                                // If building the JSON fails, the error is only printed and the
                                // request is still posted, without the missing fields.
                                json.put("keys", new JSONArray(list));
                                json.put("region", dbManager.getAccount().getRegion());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            util.postByUser("https://storage.api.cloudcam.example/api/CloudCameras/DeleteRecords", json, new TenvisApiHttpUtil.ResponseHandler() {
                                @Override
                                public void onResponse(TenvisApiResultModel resultModel) {
                                    // Code 0 means the server removed the records. Only then do
                                    // the local rows go.
                                    if (resultModel.getCode() == 0) {
                                        try {
                                            // 从大到小删除，避免下标偏移
                                            Collections.sort(checkedIndexs, Collections.reverseOrder());
                                            for (int i = 0; i < checkedIndexs.size(); i++) {
                                                // intValue() picks the remove(int index) overload.
                                                // Passing the Integer itself would call
                                                // remove(Object), which matches no VideoPlayTimes.
                                                sourceList.remove(checkedIndexs.get(i).intValue());
                                                L.i("removeeve", "remove :" + checkedIndexs.get(i));
                                            }
                                            checkedIndexs.clear();
                                            mAdapter.stopSelectModel();
                                            // In selection mode this click turns isSelect off,
                                            // which hides the delete bar and the select-all
                                            // control.
                                            txt_select1.performClick();
                                            mAdapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (getActivity() != null) {
                                        TwsToast.showToast(getActivity(), getString(R.string.title_del_fail));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        // strings is sized to the camera count so that toArray can fill it in place when the
        // unique list has the same length.
        String strings[] = new String[TwsDataValue.cameraList().size()];
        int sumall = 0;
        int select = 0;
        int sum = TwsDataValue.cameraList().size();

        differentNamesList.clear();
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            strings[sumall] = camera.getNickName();
            checkSomeName(camera.getNickName());
            sumall++;
        }
        // When the unique list has one entry per camera, the picker shows the numbered names in
        // camera order. Otherwise it shows the raw nicknames.
        if (differentNamesList.size() == sum) {
            cameraChooseAdapter = new PopItemListAdapter(activity, differentNamesList.toArray(strings));
        } else {
            cameraChooseAdapter = new PopItemListAdapter(activity, strings);
        }
        // Marks the picker row of the camera whose uid matches. With cameras A, B, C and uid
        // matching C, setPos(2) runs and camera becomes C. If several match, the last one wins.
        for (IMyCamera camera : TwsDataValue.cameraList()) {
            if (!TextUtils.isEmpty(uid) && camera.getUid().equalsIgnoreCase(uid)) {
                cameraChooseAdapter.setPos(select);
                this.camera = camera;
            }
            select++;
        }
        View title = view.findViewById(R.id.ll_title);
        // Setting even an empty listener makes the title clickable, so taps on it stop here.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (camera != null) {
            txt_title.setText(camera.getNickName());
        }
        txt_date = view.findViewById(R.id.tv_date);
        txt_select1 = view.findViewById(R.id.txt_select1);
        txt_all1 = view.findViewById(R.id.txt_all1);
        ll_record_title = view.findViewById(R.id.ll_record_title);
        ll_loading = view.findViewById(R.id.ll_loading);
        ll_has_camreas = view.findViewById(R.id.ll_has_camreas);
        ll_no_camera = view.findViewById(R.id.ll_no_camera);
        ll_no_data = view.findViewById(R.id.ll_no_data);
        // Start state: only "select" is visible, and the record title stays hidden until rows
        // arrive.
        txt_select1.setVisibility(View.VISIBLE);
        txt_all1.setVisibility(View.GONE);
        ll_record_title.setVisibility(View.GONE);
        ll_btn_delete = view.findViewById(R.id.ll_btn_delete);
        // Toggles selection mode. Leaving it hides the delete bar at once, clears every tick and
        // tells MainActivity's bar handler (message 1) after 500 ms. Entering it sends message 0
        // at once and shows the delete bar after 500 ms.
        txt_select1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSelect = !isSelect;
                if (!isSelect) {
                    ll_btn_delete.setVisibility(View.GONE);
                    txt_select1.setText(getString(R.string.select));
                    txt_all1.setVisibility(View.GONE);
                    isAll = false;
                    checkedIndexs.clear();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).navigationBarhandler.sendEmptyMessage(1);
                            }
                        }
                    }, 500);
                    mAdapter.stopSelectModel();
                    mAdapter.notifyDataSetChanged();
                } else {
                    txt_select1.setText(getString(R.string.cancel));
                    txt_all1.setText(getString(R.string.selectall));
                    txt_all1.setVisibility(View.VISIBLE);
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).navigationBarhandler.sendEmptyMessage(0);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ll_btn_delete.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                    // The checkboxes appear only when both isSelect and the adapter's select flag
                    // are set. notifySelectChange sets the flag and redraws.
                    mAdapter.notifySelectChange();
                }
            }
        });
        // Select-all adds every index not already ticked. With 3 rows and [1] ticked, the list
        // becomes [1, 0, 2]. A second tap clears all ticks.
        txt_all1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAll = !isAll;
                if (isAll) {
                    txt_all1.setText(getString(R.string.tips_recordtime_none_title));
                    for (int i = 0; i < sourceList.size(); i++) {
                        if (!checkedIndexs.contains(i)) {
                            checkedIndexs.add(i);
                        }
                    }
                } else {
                    txt_all1.setText(getString(R.string.selectall));
                    checkedIndexs.clear();
                }
                mAdapter.notifySelectChange();
            }
        });

        // The back control appears only when the intent carries the boolean extra "event" as true,
        // and tapping it finishes the host activity.
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            if (getActivity().getIntent().getExtras().getBoolean("event")) {
                mViewBack.setVisibility(View.VISIBLE);
                mViewBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                mViewBack.setVisibility(View.GONE);
            }
        } else {
            mViewBack.setVisibility(View.GONE);
        }
        // The calendar must be wired before the first fetch, because getAllEventRecord adds
        // decorators to datePicker.
        initDatePicker();
        // 获得第一次事件列表
        getEventList(true, false);
    }

    /**
     * Also cancels the fallback message, so a later fetch's spinner is not hidden early.
     */
    public void dismissLoading() {
        ll_loading.setVisibility(View.GONE);
        handler.removeMessages(Remove_Loading);
    }

    /**
     * Shows the spinner inside the footer area and hides the list, footer text and no-data layout.
     * Remove_Loading is posted 600000 ms later, so the spinner goes away even if no response
     * arrives.
     */
    public void showLoading() {
        ll_loading.setVisibility(View.VISIBLE);
        ll_FooterView.setVisibility(View.VISIBLE);
        listviewItemList.setVisibility(View.GONE);
        txt_FooterView.setVisibility(View.GONE);
        ll_no_data.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(Remove_Loading, 600000);
    }

    /**
     * Three cases: tips_nocamera swaps the whole camera area for the no-camera layout;
     * tips_result_not_found shows the no-data layout; any other string id is shown as footer text.
     * The last two hide the list and the spinner.
     */
    public void addFooterView(int content) {
        if (content == R.string.tips_nocamera) {
            ll_has_camreas.setVisibility(View.GONE);
            ll_no_camera.setVisibility(View.VISIBLE);
        } else {
            ll_has_camreas.setVisibility(View.VISIBLE);
            ll_no_camera.setVisibility(View.GONE);
            ll_loading.setVisibility(View.GONE);
            ll_FooterView.setVisibility(View.VISIBLE);
            ll_record_title.setVisibility(View.GONE);
            listviewItemList.setVisibility(View.GONE);
            handler.removeMessages(Remove_Loading);
            if (content == R.string.tips_result_not_found) {
                ll_no_data.setVisibility(View.VISIBLE);
                txt_FooterView.setVisibility(View.GONE);
            } else {
                ll_no_data.setVisibility(View.GONE);
                txt_FooterView.setVisibility(View.VISIBLE);
                txt_FooterView.setText(getString(content));
            }
        }
    }

    /**
     * -1 clears the footer unconditionally. Any other id clears it only when the footer currently
     * shows that string or the id is tips_result_not_found. The record title comes back only when
     * camera.isShareFrom() is false.
     */
    public void removeFooterView(int content) {
        if (content == -1 || txt_FooterView.getText().toString().equals(getString(content)) || content == R.string.tips_result_not_found) {
            listviewItemList.setVisibility(View.VISIBLE);
            if (camera != null && !camera.isShareFrom()) {
                ll_record_title.setVisibility(View.VISIBLE);
            }
            ll_FooterView.setVisibility(View.GONE);
            txt_FooterView.setText("");
            ll_no_data.setVisibility(View.GONE);
            handler.removeMessages(Remove_Loading);
        }
    }

    /**
     * The calendar's selected day and its maximum day are both taken from calendar, which
     * refreshView has just set to now, so no later day can be picked.
     */
    private void initDatePicker() {
        if (getActivity() == null) return;
        final CalendarDay calendarDay = CalendarDay.from(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        final CalendarDay max_calendarDay = CalendarDay.from(calendarDay.getDate());
        // 切换周/月显示
        view.findViewById(R.id.ll_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePicker.getPaddingTop() == 0) { // month mode: material-calendarview 1.4.3 has no getCalendarMode()
                    int height = datePicker.getTileHeight();
                    // Week mode shifts the calendar up by one tile height. That padding is also
                    // what the click test reads back to tell the two modes apart.
                    datePicker.setPadding(0, -height, 0, 0);
                    datePicker.newState().setMaximumDate(max_calendarDay).setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                    datePicker.setTopbarVisible(true);
                } else {
                    datePicker.setPadding(0, 0, 0, 0);
                    datePicker.newState().setMaximumDate(max_calendarDay).setCalendarDisplayMode(CalendarMode.MONTHS).commit();
                    datePicker.setTopbarVisible(true);
                }
            }
        });
        datePicker = (MaterialCalendarView) view.findViewById(R.id.datePicker);
        datePicker.setTopbarVisible(true);
        txt_date.setText(formatterTime.format(calendar.getTime()));

        // Runs 500 ms later, and not at all once the activity is gone. It switches to week mode,
        // selects the starting day and rebuilds every decorator.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                int height = datePicker.getTileHeight();
                datePicker.setPadding(0, -height, 0, 0);
                datePicker.newState().setMaximumDate(max_calendarDay).setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                L.i("datepicker", calendarDay.toString());
                datePicker.setSelectedDate(calendarDay);
                if (datePicker.getSelectedDate() == null) {
                    L.i("datepicker", "getSelectedDate is null");
                } else {
                    L.i("datepicker", "getSelectedDate is " + datePicker.getSelectedDate().toString());
                }
                // initView can run many times on the same view, so earlier decorators are removed
                // before new ones are added.
                datePicker.removeDecorators();
                // the days with events may have come before this ran: keep their dots
                if (!mCalendarDayLists.isEmpty()) datePicker.addDecorator(new EventDecorator(ColorUtils.getColor(R.color.colorPrimary), mCalendarDayLists));

                datePicker.addDecorator(new SelectorDecorator(getActivity()));
                // 今天未被选中时高亮显示
                datePicker.addDecorator(new DayViewDecorator() {
                    @Override
                    public boolean shouldDecorate(CalendarDay day) {
                        if (datePicker == null) {
                            L.i("datepicker", "selected----datepicker is null");
                        } else if (datePicker.getSelectedDate() == null) {
                            L.i("datepicker", "selected----getSelectedDate is null");
                        } else {
                            L.i("datepicker", "selected----" + datePicker.getSelectedDate().toString());
                        }
                        L.i("datepicker", "max----" + max_calendarDay.toString());
                        if (datePicker == null || datePicker.getSelectedDate() == null || day == null)
                            return false;
                        if (day.getYear() == datePicker.getSelectedDate().getYear() && day.getMonth() == datePicker.getSelectedDate().getMonth() && day.getDay() == datePicker.getSelectedDate().getDay()) {
                            return false;
                        }
                        if (day.getYear() == max_calendarDay.getYear() && day.getMonth() == max_calendarDay.getMonth() && day.getDay() == max_calendarDay.getDay()) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void decorate(DayViewFacade view) {
                        // getResources needs an attached fragment, and decoration can run after
                        // detach.
                        if (isAdded()) {
                            view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)));
                        }
                    }
                });

                // A tap loads the new day, returns to week mode and re-runs the decorators,
                // because the highlight above depends on the selection.
                datePicker.setOnDateChangedListener(new OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(MaterialCalendarView view, CalendarDay date, boolean selected) {
                        refreshDate(date.getYear(), date.getMonth(), date.getDay());
                        datePicker.setTopbarVisible(true);
                        int height = datePicker.getTileHeight();
                        datePicker.setPadding(0, -height, 0, 0);
                        datePicker.newState().setMaximumDate(max_calendarDay).setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                        datePicker.invalidateDecorators();
                    }
                });
                datePicker.setOnMonthChangedListener(new OnMonthChangedListener() {
                    @Override
                    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                        date.getDate();

                    }
                });
            }
        }, 500);

    }

    /**
     * Choosing the day already shown does nothing. Otherwise it sets the date while keeping
     * calendar's time of day, empties the rows, stops both list spinners, recomputes the day
     * bounds, updates the label and fetches page one with a spinner.
     */
    private void refreshDate(int year, int month, int day) {
        if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) == day) {
            return;
        } else {
            //更改时间
            calendar.set(year, month, day);
            sourceList.clear();
            mAdapter.notifyDataSetChanged();
            listviewItemList.finishLoadMore();
            listviewItemList.finishRefresh();
            setStartAndEndTimeByCalander(calendar);
            txt_date.setText(formatterTime.format(calendar.getTime()));
            getEventList(true, false);
        }
    }

    /**
     * isDestroyed exists only from API 17. Below that, an activity that is not finishing counts as
     * living.
     */
    protected boolean isLiving() {
        if (getActivity() == null || getActivity().isFinishing()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Opens the camera-name list full height over the decor view, using the shared
     * cameraChooseAdapter with the result-item layout. Returns null when the activity is not
     * living or when showing throws a RuntimeException.
     */
    public PopupWindow showTimePopupWindow(View parentView, AdapterView.OnItemClickListener itemListener) {
        try {
            if (!isLiving()) return null;
            // 加载popupWindow的布局文件
            LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
            View pop = mLayoutInflater.inflate(R.layout.pop_window_event,
                    null);
            ListView listview_itemlist = (ListView) pop.findViewById(R.id.listview_itemlist);
            cameraChooseAdapter.setLayout(R.layout.pop_event_list_item_result);
            listview_itemlist.setAdapter(cameraChooseAdapter);
            cameraChooseAdapter.notifyDataSetChanged();
            listview_itemlist.setOnItemClickListener(itemListener);
            PopupWindow mPopupWindow = new PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // A background drawable is set together with setOutsideTouchable, so touches outside
            // are delivered to the popup.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 设置外部可点击
            mPopupWindow.setOutsideTouchable(true);
            parentView.getMeasuredWidth();
            mPopupWindow.showAtLocation(this.getActivity().getWindow().getDecorView(), Gravity.FILL_VERTICAL, 0, 0);
            return mPopupWindow;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Detaches from the current camera and cancels the timeout, leaving camera null.
     */
    private void quit() {
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            camera = null;
            if (handler != null && timeoutRun != null) {
                handler.removeCallbacks(timeoutRun);
            }
        }
    }

    /**
     * Keeps the current camera across the rebuild by passing its uid. An empty uid lets
     * refreshView fall back to the first camera.
     */
    @Override
    public void onChange() {
        L.i("change", "recevie change");
        if (camera == null) {
            initView("");
        } else {
            initView(camera.getUid());
        }
    }

    /**
     * Same rebuild as onChange, reached through the camera-list listener.
     */
    @Override
    public void onRrefreshCameraList() {
        L.i("change", "recevie change");
        if (camera == null) {
            initView("");
        } else {
            initView(camera.getUid());
        }
    }

    /**
     * Formats in the device's default zone, for example 2024-03-05. EventInfo uses it for strDate.
     */
    public static String getStringDateShort(Date currentTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getDefault());
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * 24-hour time in the default zone, for example 14:07:09, used for EventInfo.strTime.
     */
    public static String getTimeShort(Date currentTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * Turns a calendar's date into the bounds of that day in its zone. A calendar at 15:20 gives
     * start at 00:00:00 and end at 23:59:59 of the same date.
     */
    private void setStartAndEndTimeByCalander(Calendar calander) {
        Calendar calandStart = Calendar.getInstance();
        calandStart.setTimeZone(calander.getTimeZone());
        calandStart.setTimeInMillis(calander.getTime().getTime());
        calandStart.set(calandStart.get(Calendar.YEAR), calandStart.get(Calendar.MONTH), calandStart.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        start = calandStart.getTimeInMillis();

        Calendar calandEnd = Calendar.getInstance();
        calandEnd.setTimeZone(calander.getTimeZone());
        calandEnd.setTimeInMillis(calander.getTime().getTime());
        calandEnd.set(calandEnd.get(Calendar.YEAR), calandEnd.get(Calendar.MONTH), calandEnd.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        end = calandEnd.getTimeInMillis();
    }

    /**
     * Fetches one page of events for [start, end]. When isMore is false the marker resets and the
     * rows are replaced; when true the page is appended. Any selection mode is ended first,
     * because the indexes would no longer match.
     */
    private void getEventList(boolean showProgress, boolean isMore) {
        final boolean showLoading = showProgress;
        if (getActivity() == null) return;
        // Bounds that were never set fall back to today.
        if (start <= 0 || end <= 0) {
            setStartAndEndTimeByCalander(Calendar.getInstance());
        }
        mAdapter.stopSelectModel();
        if (showProgress) {
            showLoading();// 显示等待动画
        }
        // With no camera there is nothing to ask for: the no-camera layout is shown and the method
        // returns.
        if (camera == null) {
            addFooterView(R.string.tips_nocamera);
            ll_record_title.setVisibility(View.GONE);
            return;
        } else {
            ll_has_camreas.setVisibility(View.VISIBLE);
            ll_no_camera.setVisibility(View.GONE);
        }
        if (!isMore) {
            marker = "";
        }
        // The key is "0_", then start, then the uid. Changing the day or the camera changes it and
        // makes older responses stale. A load-more for the same day and camera keeps the same key.
        final String tempKey = "0_" + start + "_" + camera.getUid();
        searchKey = tempKey;
        DatabaseManager dbManager = new DatabaseManager(getActivity());

        if (isSelect) {
            txt_select1.performClick();
        }
        // Without a stored account no request is sent, and a spinner shown above stays until the
        // delayed Remove_Loading fires.
        if (dbManager.getAccount() != null) {
            String userId = dbManager.getAccount().getId();
            String region = dbManager.getAccount().getRegion();
            TenvisApiHttpUtil tenvisApiHttpUtil = new TenvisApiHttpUtil();
            // Asks for up to 20 events after the marker, for this camera, region and user.
            String url = String.format("https://storage.api.cloudcam.example/api/CloudCameras/GetEventMsgList?cid=%s&start=%d&end=%d&max=%d&markerKey=%s&region=%s&userUuid=%s", camera.getUid(), start, end, 20, marker, region, userId);
            // Waits up to 60000 ms for the answer.
            tenvisApiHttpUtil.getByUser(getActivity(), url, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel resultModel) {
                    // A newer request has replaced this one, so this answer is ignored.
                    if (!tempKey.equals(searchKey)) {
                        return;
                    }
                    listviewItemList.finishLoadMore();
                    listviewItemList.finishRefresh();
                    if (showLoading)
                        handler.sendEmptyMessage(Remove_Loading);

                    if (resultModel.getCode() == 0) {
                        // A failed parse gives null, which is handled like an empty page.
                        final List<VideoPlayTimes> models = JsonUtil.parseArray(resultModel.getData(), VideoPlayTimes.class);
                        if (!isMore) {
                            sourceList.clear();
                        }
                        if (models != null && models.size() > 0) {
                            // A full page of 20 or more means another page may exist. A page of 7
                            // turns load-more off.
                            if (models.size() >= 20 && models.size() != 0) {
                                listviewItemList.sethasMoreData(true);
                            } else {
                                listviewItemList.sethasMoreData(false);
                            }
                            for (int i = 0; i < models.size(); i++) {
                                sourceList.add(models.get(i));
                                // The next page starts after the last row's thumbnail endpoint. If
                                // that row has no thumbnail, the previous marker is kept.
                                if (i == models.size() - 1) {
                                    if (models.get(i).getThumb() != null && models.get(i).getThumb().length() > 0) {
                                        String key = HttpUtils.UrlDecode(DownloadImageUtil.getUrlParams(models.get(i).getThumb()).get("endpoint").toString());
                                        marker = key;
                                        L.i("CloudEventMessageActivity", "marker:" + marker);
                                    }
                                }
                            }
                        }
                        if (sourceList.size() == 0) {
                            // The UI changes run 100 ms later through the handler.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addFooterView(R.string.tips_result_not_found);
                                    ll_record_title.setVisibility(View.GONE);

                                }
                            }, 100);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    removeFooterView(-1);
                                    // Only a first page scrolls to the top, so load-more keeps the
                                    // reader's place.
                                    if (!isMore) {
                                        listviewItemList.setSelection(0);
                                    }
                                    if (camera != null && !camera.isShareFrom()) {
                                        ll_record_title.setVisibility(View.VISIBLE);
                                    }
                                    listviewItemList.setVisibility(View.VISIBLE);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }, 100);
                        }
                    } else {
                        // Any nonzero code shows the data-format error text instead of the list.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addFooterView(R.string.tip_data_format_error);
                                ll_record_title.setVisibility(View.GONE);
                            }
                        }, 100);
                    }
                }
            });
            // Refreshes the calendar dots alongside every list fetch, without waiting for it.
            getAllEventRecord();
        }
    }

    /**
     * Fetches the days that have events, up to the end of today, and dots them on the calendar.
     * The response data looks like "[t1,t2]": the brackets are stripped, the text is split on
     * commas, and each part is read as epoch milliseconds. "[]" leaves one empty part, which is
     * skipped.
     */
    private void getAllEventRecord() {
        if (camera == null) return;
        if (getActivity() == null) return;
        try {
            mCalendarDayLists.clear();
            Calendar cal_start = Calendar.getInstance();
            cal_start.set(cal_start.get(Calendar.YEAR), cal_start.get(Calendar.MONTH), cal_start.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            long end = cal_start.getTimeInMillis();
            DatabaseManager dbManager = new DatabaseManager(getActivity());
            // A missing account throws here and is caught below, so no request is sent.
            String region = dbManager.getAccount().getRegion();
            TenvisApiHttpUtil tenvisApiHttpUtil = new TenvisApiHttpUtil();
            String url = String.format("https://storage.api.cloudcam.example/api/CloudCameras/GetEventDateList?cid=%s&start=%d&end=%d&region=%s", camera.getUid(), 1577808000L, end, region);
            tenvisApiHttpUtil.getByUser(getActivity(), url, 60000, new TenvisApiHttpUtil.ResponseHandler() {
                @Override
                public void onResponse(TenvisApiResultModel resultModel) {
                    if (resultModel.getCode() == 0) {
                        try {
                            String strDate = resultModel.getData().replace("[", "").replace("]", "");
                            String[] dates = strDate.split(",");
                            if (dates != null && dates.length > 0) {
                                for (int i = 0; i < dates.length; i++) {
                                    if (!TextUtils.isEmpty(dates[i])) {
                                        CalendarDay temp = CalendarDay.from(new Date(Long.parseLong(dates[i])));
                                        mCalendarDayLists.add(temp);
                                    }
                                }
                            }
                            // A bad number throws inside the try: days parsed before it stay in
                            // mCalendarDayLists, but this decorator is not added.
                            datePicker.addDecorator(new EventDecorator(ColorUtils.getColor(R.color.colorPrimary), mCalendarDayLists));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!TextUtils.isEmpty(resultModel.getError()))
                            TwsToast.showToast(getActivity(), resultModel.getError());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drop-down under the add button: scanning a share code opens SharingCaptureActivity, adding a
     * camera opens CaptureActivity. The share entry is hidden without an account, though its
     * listener is still set.
     */
    private void showPopupWindow(final View view) {
        if (getActivity() == null) return;
        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        final View popView = mLayoutInflater.inflate(R.layout.add_camera_list, null);
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);
        LinearLayout scan = (LinearLayout) popView.findViewById(R.id.menu_scan_share);
        LinearLayout add = (LinearLayout) popView.findViewById(R.id.menu_add_camera);
        DatabaseManager dbManager = new DatabaseManager(getActivity());
        if (dbManager.getAccount() == null) {
            scan.setVisibility(View.GONE);
        }
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SharingCaptureActivity.class);
                    startActivity(intent);
                }
            });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
            }
        });
        mPopWindow.showAsDropDown(view);
    }

    /**
     * Sets a white status bar while visible and the primary colour while hidden, on API 21 and up.
     * Once the view exists, every change of hint, either way, rebuilds the screen and fetches
     * again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (isVisibleToUser) {
                if (Build.VERSION.SDK_INT >= 21) {
                    getActivity().getWindow().setStatusBarColor(Color.WHITE);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
        if (view != null) {
            if (getActivity() == null) {
                return;
            }
            initView(getActivity().getIntent().getStringExtra("camera_uid"));
        }
    }

    /**
     * Forwards the result code as the message's what with an empty bundle. Only a code equal to
     * Remove_Loading has any effect in the handler.
     */
    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Bundle bd = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] data, int w, int h) {
    }

    /**
     * Passes the channel and raw payload to the handler, keyed by the control message type.
     */
    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bd = new Bundle();
        bd.putInt("sessionChannel", sessionChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int resultCode, String localPath) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] frameData, int len, byte[] info, int status) {

    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean enable) {

    }

    /**
     * Stops camera callbacks. quit also clears camera and the pending timeout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.unregisterIOTCListener(this);
        }
        quit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the detail screen turns image loading back on and redraws rows that may
        // have changed.
        if (requestCode == REQUEST_CODE_EVENT_DETAIL) {
            mImageFetcher.setExitTasksEarly(false);
            mAdapter.notifyDataSetChanged();
        }
        if (requestCode == REQUEST_CODE) {
            switch (resultCode) {
                case 999:
                    // A missing position gives -1 and changes nothing.
                    int position = data.getIntExtra("position", -1);
                    if (position >= 0) {
                        sourceList.remove(position);
                        // Selected positions after the removed row move up with their rows.
                        checkedIndexs.remove(Integer.valueOf(position));
                        // With [1, 4] ticked and row 2 removed, the list becomes [1, 3].
                        for (int i = 0; i < checkedIndexs.size(); i++) {
                            if (checkedIndexs.get(i) > position) {
                                checkedIndexs.set(i, checkedIndexs.get(i) - 1);
                            }
                        }
                        // The last row removed leaves the not-found layout in place of an empty
                        // list.
                        if (sourceList.size() == 0) {
                            addFooterView(R.string.tips_result_not_found);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Both attach overloads only pass through to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    // 重名时追加（n）后缀，生成不重复的名称
    public void checkSomeName(String name) {
        // Traced for three cameras named "Cam": the first is added as is, the second becomes
        // "Cam（2）". For the third, "Cam（2）" is taken, so it recurses with that name, reads 2 from
        // between the full-width brackets and adds "Cam（3）". If the bracket text is not a number,
        // parsing throws and the raw name is added.
        try {
            if (differentNamesList.contains(name)) {
                if (name.endsWith("\uff09") && name.contains("\uff08")) {
                    int index = name.lastIndexOf("\uff08") + 1;
                    int number = Integer.parseInt(name.substring(index, name.length() - 1));
                    String newName = name.substring(0, index - 1) + "\uff08" + (number + 1) + "\uff09";
                    if (differentNamesList.contains(newName)) {
                        checkSomeName(newName);
                        return;
                    }
                    differentNamesList.add(newName);
                    return;
                }
                String newName = name + "\uff082\uff09";
                if (differentNamesList.contains(newName)) {
                    checkSomeName(newName);
                    return;
                }
                differentNamesList.add(newName);
                return;
            }
            differentNamesList.add(name);
        } catch (Exception e) {
            differentNamesList.add(name);
            e.printStackTrace();
        }
    }

    /**
     * Rows over sourceList. Each row shows time, camera name and a thumbnail, and opens playback
     * or photos when tapped. Thumbnails are downloaded through DownloadImageUtil and applied on
     * this adapter's handler.
     */
    protected class EventListAdapter extends BaseAdapter {
        DownloadImageUtil util = new DownloadImageUtil();
        private LayoutInflater mInflater;
        private boolean isSelectModel;
        /**
         * Applies finished downloads on the thread that created the adapter, since the download
         * callback may run elsewhere.
         */
        private Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // The array layout is fixed by the sender in getView: 0 image view, 1
                        // bitmap, 2 image state, 3 lock layout, 4 play icon, 5 playable flag, 6
                        // state icon, 7 key hash hex, 8 list position, 9 the event the image view
                        // was bound to. Both sides must change together.
                        Object obj[] = (Object[]) msg.obj;
                        ImageView view = (ImageView) obj[0];
                        int stateImage = (int) obj[2];
                        LinearLayout lock = (LinearLayout) obj[3];
                        ImageView imgPlay = (ImageView) obj[4];
                        boolean isPlay = (boolean) obj[5];
                        ImageView img_state = (ImageView) obj[6];
                        String hex = (String) obj[7];
                        int position = (int) obj[8];
                        // A recycled image view may now show another event.
                        if (view.getTag(R.id.img_event_image) != obj[9]) {
                            return;
                        }
                        // Results for rows more than one position outside the visible range are
                        // dropped. With rows 10 to 15 visible, positions 9 to 16 are applied and
                        // 20 is not.
                        if (listviewItemList != null && position < listviewItemList.getFirstVisiblePosition() - 1
                                || position > listviewItemList.getLastVisiblePosition() + 1) {
                            return;
                        }
                        // State 2 means the image could not be shown without a key: the image is
                        // cleared and disabled and a lock is shown. Tapping the lock shows a
                        // notice for shared cameras; otherwise it asks for a key for this key hash
                        // and redraws when one is entered.
                        if (stateImage == 2) {
                            view.setImageDrawable(null);
                            imgPlay.setVisibility(View.GONE);
                            lock.setVisibility(View.VISIBLE);
                            view.setEnabled(false);
                            view.setTag(TAG_ADD_LOCK);
                            lock.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (camera.isShareFrom()) {
                                        ((BaseAppCompatActivity) getActivity()).showYesNoDialog(getString(R.string.title_own_has_changed_key), false, null);
                                        return;
                                    }
                                    ((BaseAppCompatActivity) getActivity()).popSetEncryptionKey(false, camera.getUid(), hex, new BaseAppCompatActivity.EncryptInputKeyCallBack() {
                                        @Override
                                        public void callback(boolean key) {
                                            if (key) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            });
                            img_state.setImageResource(R.drawable.u_icon_no_key);
                        } else {
                            // Any other state shows the bitmap and re-enables the image. The play
                            // icon is shown again only for playable rows.
                            if (isPlay) {
                                imgPlay.setVisibility(View.VISIBLE);
                            }
                            view.setTag(TAG_REMOVE_LOCK);
                            view.setEnabled(true);
                            lock.setVisibility(View.GONE);
                            view.setImageBitmap((Bitmap) obj[1]);
                        }
                        // The state icon is hidden in both branches, including right after the
                        // no-key image is set.
                        img_state.setVisibility(View.GONE);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        public EventListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads sourceList directly, so every change to it must be followed by
            // notifyDataSetChanged.
            return sourceList.size();
        }

        @Override
        public Object getItem(int position) {
            return sourceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Turns on the adapter's half of the checkbox condition and redraws.
         */
        public void notifySelectChange() {
            isSelectModel = true;
            notifyDataSetChanged();
        }

        /**
         * Only clears the flag. Callers redraw when they need the boxes gone at once.
         */
        public void stopSelectModel() {
            isSelectModel = false;
        }

        /**
         * Binds one row. The row holds a ViewHolder in its tag, and its image view carries both
         * the event (keyed tag) and the lock state (plain tag).
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.view_list_cloud_event, null);
                holder = new ViewHolder();
                holder.txt_event_time = convertView.findViewById(R.id.txt_event_time);
                holder.checkbox = convertView.findViewById(R.id.checkbox);
                holder.img_event_image = convertView.findViewById(R.id.img_event_image);
                holder.txt_camera_name = convertView.findViewById(R.id.txt_camera_name);
                holder.img_play = convertView.findViewById(R.id.img_play);
                holder.ll_lock = convertView.findViewById(R.id.ll_lock);
                holder.img_state = convertView.findViewById(R.id.img_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            boolean iSetEventListener = false;
            if (holder != null) {
                // Replaced on every bind, so a recycled row's box updates its current position and
                // not the one it was first built for.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            if (!checkedIndexs.contains(position)) {
                                checkedIndexs.add(position);
                            }
                        } else {
                            if (checkedIndexs.contains(position)) {
                                checkedIndexs.remove(Integer.valueOf(position));
                            }
                        }
                    }
                });
                if (isSelect && isSelectModel) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
                // The box shows whether this position is in checkedIndexs, so setting it through
                // the new listener leaves checkedIndexs as it is.
                holder.checkbox.setChecked(checkedIndexs.contains(position));
                // Every row shows the current camera's nickname, since the whole list belongs to
                // that camera.
                holder.txt_camera_name.setText(camera.getNickName());
            }
            final VideoPlayTimes info = sourceList.get(position);
            // A null entry in sourceList yields a null view for that position.
            if (info == null) {
                return null;
            }
            if (holder != null) {
                L.i("CloudMsg", position + "");
                // Shows the event time as HH:mm, or the start time when the event time is 0.
                holder.txt_event_time.setText(info.getEventTime() == 0 ? DateUtil.getDateToString(new Date(info.getStartTime()), "HH:mm") : DateUtil.getDateToString(new Date(info.getEventTime()), "HH:mm"));
                final ImageView view = holder.img_event_image;
                boolean isPlay = iSetEventListener;
                // The plain tag is cleared and the event is stored under a key, so the handler can
                // reject a download meant for an event this view no longer shows.
                view.setTag(null);
                view.setTag(R.id.img_event_image, info);
                final ImageView img_state = holder.img_state;
                img_state.setVisibility(View.GONE);
                final LinearLayout lock = holder.ll_lock;
                final ImageView img_play = holder.img_play;
                // Only a segment-URL string longer than 10 characters counts as playable and shows
                // the play icon.
                if (info.getVideoSegmentUrls() != null && info.getVideoSegmentUrls().length() > 10) {
                    holder.img_play.setVisibility(View.VISIBLE);
                    isPlay = true;
                } else {
                    holder.img_play.setVisibility(View.GONE);
                }
                holder.ll_lock.setVisibility(View.GONE);
                // Rows of a camera for which isShareFrom() is true start disabled and tagged
                // ADD_LOCK, so taps on their images are ignored.
                if (camera.isShareFrom()) {
                    view.setEnabled(false);
                    view.setTag(TAG_ADD_LOCK);
                } else {
                    view.setTag(TAG_REMOVE_LOCK);
                    view.setEnabled(true);
                }
                // The placeholder is shown at once, and the downloaded image replaces it later
                // through the handler.
                if (info.getThumb() != null && info.getThumb().length() > 0) {
                    view.setImageResource(R.drawable.bg_video);
                    if (listviewItemList != null && getActivity() != null
                            && (position >= listviewItemList.getFirstVisiblePosition() - 1 || position <= listviewItemList.getLastVisiblePosition() + 1)) {
                        final boolean playVideo = isPlay;
                        util.DownloadCache(getActivity(), camera, info.getThumb(), info, new DownloadImageUtil.DownloadCompletedCallback() {
                            @Override
                            public void downloadCompleted(int stateImage, Bitmap bmp) {
                                try {
                                    Message message = new Message();
                                    message.what = 0;
                                    // The element order must match the unpacking in the handler.
                                    // The position and event let it skip stale or off-screen rows.
                                    message.obj = new Object[]{view, bmp, stateImage, lock, img_play, playVideo, img_state, info.getKeyHashHex(), position, info};
                                    handler.sendMessage(message);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                } else {
                    view.setImageResource(R.drawable.bg_video);
                }
                // Read from the play icon's visibility as set above, so taps follow the same rule
                // as the icon.
                final boolean playVideo = holder.img_play.getVisibility() == View.VISIBLE ? true : false;
                holder.img_event_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing tag or an ADD_LOCK tag stops the tap before anything opens.
                        if (v.getTag() == null) {
                            Log.e(L_TAG, "data not initialize");
                            return;
                        }
                        int type = (int) v.getTag();
                        if (type == TAG_ADD_LOCK) {
                            Log.e(L_TAG, "add lock, can not click");
                            return;
                        }

                        if (getActivity() == null) return;
                        // Playable events open playback for a result, carrying the position so a
                        // 999 result can remove the row. Others open their snapshots if there are
                        // any; with neither, a tap does nothing.
                        if (playVideo) {
                            Bundle bd = new Bundle();
                            bd.putString("camera_uid", camera.getUid());
                            bd.putString("key", info.getVideoSegmentUrls());
                            bd.putLong("start_time", info.getEventTime());
                            bd.putLong("end_time", info.getEndTime());
                            Intent intent = new Intent();
                            intent.putExtras(bd);
                            intent.putExtra("position", position);
                            intent.putExtra("videoPlayTimes", info);
                            intent.setClass(getActivity(), PlaybackCloudActivity.class);
                            startActivityForResult(intent, REQUEST_CODE);
                        } else if (info.getSnapshortUrlArray().length > 0) {
                            // An event without video shows its pictures.
                            Intent intent = new Intent(getActivity(), CloudPhotoShowActivity.class);
                            intent.putExtra("camera_uid", camera.getUid());
                            intent.putExtra("photos", info.getSnapshortUrlArray());
                            intent.putExtra("width", v.getWidth());
                            intent.putExtra("height", v.getHeight());
                            startActivity(intent);
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Cached child views of one row, found once when the row is inflated and reused when it is
         * recycled.
         */
        public final class ViewHolder {
            public TextView txt_event_time;
            public View mark_line;
            public CheckBox checkbox;
            public PhotoView img_event_image;
            public TextView txt_camera_name;
            public LinearLayout ll_lock;
            public ImageView img_play;
            public ImageView img_state;

        }
    }

    /**
     * One event record with type, time and read status. When built from an STimeDay, its date and
     * time strings are made at once in the default zone.
     */
    public class EventInfo {
        public static final int EVENT_UNREADED = 0; // 未读
        public static final int EVENT_READED = 1; // 已读
        public static final int EVENT_NORECORD = 2; // 没有录像
        public int EventType; // 事件类型
        public long dev_totalTime;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        public AVIOCTRLDEFs.STimeDay EventTime; // 事件发生的时间
        public int EventStatus; // 事件的阅读状态(读/未读/没有录像)
        public long Time;
        public String dropboxPath;
        public String strDate;
        public String strTime;
        public boolean isDateFirstItem;
        /**
         * Random per instance and read through getUUID.
         */
        private UUID m_uuid = UUID.randomUUID();

        private Bitmap thumb; // 缩略图

        public EventInfo(int eventType, AVIOCTRLDEFs.STimeDay eventTime, int eventStatus, long dev_totalTime) {
            this.EventType = eventType;
            this.EventTime = eventTime;
            this.EventStatus = eventStatus;
            this.dev_totalTime = dev_totalTime;
            if (eventTime != null) {
                calendar.setTimeInMillis(eventTime.getTimeInMillis());
                this.strDate = getStringDateShort(calendar.getTime());
                this.strTime = getTimeShort(calendar.getTime());
                this.isDateFirstItem = false;
            }
        }

        public EventInfo(int eventType, long time, int eventStatus, String dropboxPath) {
            this.EventType = eventType;
            this.Time = time;
            this.EventStatus = eventStatus;
            this.dropboxPath = dropboxPath;
        }

        public Bitmap getThumb() {
            return thumb;
        }

        /**
         * Recycles the previous bitmap before storing the new one, so nothing else may keep
         * drawing the old bitmap after a replace.
         */
        public void setThumb(Bitmap bmp) {
            if (this.thumb != null && !this.thumb.isRecycled()) {
                this.thumb.recycle();
                this.thumb = null;
                System.gc();
            }
            this.thumb = bmp;
        }

        public String getUUID() {
            return this.m_uuid.toString();
        }
    }
}
