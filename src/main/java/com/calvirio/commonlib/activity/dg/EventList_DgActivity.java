/*
 * Lists a camera's recorded video clips for a chosen time range and opens playback for a tapped
 * clip. A search clears the list, sends a record-query request over the camera's control channel
 * and arms an 18-second timeout. Reply reports arrive through the IOTC listener callbacks and are
 * posted to a Handler, which filters them by record type and appends them to a shared list that
 * the adapter draws. The search ends when a short page or the reported total arrives, or when the
 * timeout fires; the list is then sorted newest first and date headers are marked. The
 * mIsSearchingEvent flag is shared by all these paths and blocks new searches, range changes and
 * tab switches while one runs.
 */
package com.calvirio.commonlib.activity.dg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.adapter.PopItemListAdapter;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.TabView;
import com.calvirio.commonlib.util.DateUtil;
import com.calvirio.commonlib.util.ImageCache;
import com.calvirio.commonlib.util.ImageFetcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Receives camera callbacks from its registration in onCreate until quit unregisters it; all
 * callback work is handed to the handler field before touching the list or views.
 */
public class EventList_DgActivity extends BaseActivity implements IIOTCListener {
    /**
     * Row positions in the time-range popup, matched in its switch; position 4 is the custom-range
     * row, which opens showCustomSearch instead.
     */
    private static final int SEARCH_WITHIN_AN_HOUR = 0;
    private static final int SEARCH_WITHIN_HALF_A_DAY = 1;
    private static final int SEARCH_WITHIN_A_DAY = 2;
    private static final int SEARCH_WITHIN_A_WEEK = 3;

    /**
     * Request code for the playback screen; onActivityResult uses it to restart thumbnail loading
     * on return.
     */
    private static final  int REQUEST_CODE_EVENT_DETAIL = 0;

    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Record type the search keeps: 0 for the first tab, 1 for any other; reply records of a
     * different type are dropped.
     */
    int searchEventType;
    //摄像机本地事件列表
    private List<EventInfo> list = Collections.synchronizedList(new ArrayList<>());
    private EventListAdapter adapter;

    private ListView eventListView = null;
    /**
     * True from searchEventList until the reply or the timeout ends the search; while set, new
     * searches, the range popup and tab changes are refused.
     */
    private Boolean mIsSearchingEvent = false;
    PopupWindow popupWindow;
    TabView spinner_type;
    PopItemListAdapter timeTypeListadapter;
    TextView txt_search_event_time;
    LinearLayout ll_search_event_time;
    RelativeLayout rl_footerview;
    /**
     * Only assigned false in onCreate, so item clicks depend on supportPlayback.
     */
    Boolean isCloudEvent;

    private IMyCamera mCamera;
    private String dev_uid;
    private boolean supportPlayback = false;

    private Calendar mStartSearchCalendar, mStopSearchCalendar;// 查询的开始与停止时间
    private AVIOCTRLDEFs.TimePoint mFromCalendar, mToCalendar;// 查询卡录像的开始与停止时间
    /**
     * Millisecond bounds of the last search, stored by searchEventList.
     */
    private long startTime_, stopTime_;

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageFetcher mImageFetcher;
    private LayoutInflater mInflater;
    String[] arrSearchTimes;
    /**
     * Last tab index acted on; starting at -1 means the first click on any tab, including tab 0,
     * is not ignored as a repeat.
     */
    int accSelect = -1;
    //事件监听器
    private ListView.OnItemClickListener listViewOnItemClickListener = new ListView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (list.size() == 0 || list.size() < position)
                return;
            if (!isCloudEvent && !supportPlayback)
                return;
            // The tap position counts list header views, so it is shifted before indexing.
            // Example: with one header view, position 1 reads entry 0, and a tap on the header
            // gives -1 and returns.
            int itemView = position - eventListView.getHeaderViewsCount();
            if (itemView < 0)
                return;

            EventInfo ei = list.get(itemView);
            if (ei.EventStatus == EventInfo.EVENT_NORECORD)
                return;
            Bundle bundle = new Bundle();
            bundle.putString("camera_uid", dev_uid);
            bundle.putInt("event_type", ei.EventType);
            bundle.putLong("event_time", ei.Time);
            bundle.putString("event_uuid", ei.getUUID());
            if (ei.EventTime != null){
                bundle.putByteArray("event_time2", ei.EventTime.toByteArray());
                bundle.putLong("event_total_time", ei.dev_totalTime);
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(EventList_DgActivity.this, Playback_DgActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EVENT_DETAIL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_event_list);
        arrSearchTimes = new String[]{
                getString(R.string.option_search_within_an_hour),
                getString(R.string.option_search_within_half_a_day),
                getString(R.string.option_search_within_a_day),
                getString(R.string.option_search_within_a_week),
                getString(R.string.option_search_custom)};
        isCloudEvent = false;

        // The extras bundle must exist or requireNonNull throws. The UID match ignores case and
        // the first match wins. With no match, mCamera stays null and every search takes the
        // disconnected branch.
        dev_uid = Objects.requireNonNull(getIntent().getExtras()).getString("camera_uid");
        for (IMyCamera camera_ : TwsDataValue.cameraList()) {
            if (camera_.getUid().equalsIgnoreCase(dev_uid)) {
                mCamera = camera_;
                camera_.registerIOTCListener(this);
                break;
            }
        }

        adapter = new EventListAdapter(this);
        dev_uid = getIntent().getExtras().getString("camera_uid");
        // With isCloudEvent false, this flag is what lets item clicks reach playback.
        supportPlayback = true;
        this.setTitle(getResources().getString(R.string.title_event_list));
        initImageFetcher();
        initView();
    }
    /**
     * Sets up thumbnail loading: a 100 dp fetcher size, a 69 by 52 dp decode size and a
     * placeholder while loading. The cache lives under the "thumbs" directory. onPause, onResume
     * and onDestroy drive this fetcher's flags and cache.
     */
    void initImageFetcher() {
        mImageThumbSize = TwsTools.dip2px(this, 100.0F);
        mImageThumbSpacing = TwsTools.dip2px(this, 5.0F);

        //设置硬性图片的缓存设置
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25F); // Set memory cache to 25% of app memory

        // 这样做加载图片从主线程图片池不阻碍
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setImageSize(TwsTools.dip2px(this, 69), TwsTools.dip2px(this,52));
        mImageFetcher.setLoadingImage(R.drawable.bg_video);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }
    @SuppressLint("WrongViewCast")
    @Override
    protected void initView() {
        super.initView();
        mFromCalendar = new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0);
        mToCalendar = new AVIOCTRLDEFs.TimePoint((short) 0, (short) 0);

        eventListView = (ListView) findViewById(R.id.lstEventList);
        eventListView.setAdapter(adapter);
        eventListView.setOnItemClickListener(listViewOnItemClickListener);
        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                list.isEmpty();
            }
        });

        mInflater = LayoutInflater.from(this);
        rl_footerview = (RelativeLayout) findViewById(R.id.rl_footerview);
        ll_search_event_time = (LinearLayout) findViewById(R.id.ll_search_event_time);
        timeTypeListadapter = new PopItemListAdapter(this, arrSearchTimes);
        // Ignored while a search runs; otherwise the range popup drops down under the time row.
        ll_search_event_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsSearchingEvent)
                    return;
                popupWindow = showTimeTypePopupWindow(ll_search_event_time, arrSearchTimes,
                        new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 4 opens the custom dialog, which starts its own search
                                // on OK; the other positions search from a preset offset up to
                                // now.
                                if (position == 4){
                                    showCustomSearch();
                                }else{
                                    // Both bounds start at the current instant and only the start
                                    // is moved back. Example: at 10:00, an hour search covers
                                    // 09:00 to 10:00, and a week search starts seven days earlier
                                    // at the same clock time.
                                    mStartSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                                    mStopSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                                    switch (position) {
                                        case EventList_DgActivity.SEARCH_WITHIN_AN_HOUR:
                                            mStartSearchCalendar.add(Calendar.HOUR, -1);
                                            break;
                                        case EventList_DgActivity.SEARCH_WITHIN_HALF_A_DAY:
                                            mStartSearchCalendar.add(Calendar.HOUR_OF_DAY, -12);
                                            break;
                                        case EventList_DgActivity.SEARCH_WITHIN_A_DAY:
                                            mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -1);
                                            break;
                                        case EventList_DgActivity.SEARCH_WITHIN_A_WEEK:
                                            mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -7);
                                            break;
                                        default:
                                            break;
                                    }
                                    long start = mStartSearchCalendar.getTimeInMillis();
                                    long stop = mStopSearchCalendar.getTimeInMillis();
                                    searchEventList(start, stop);
                                    // Remembers the chosen row in the popup adapter.
                                    timeTypeListadapter.setPos(position);
                                }
                                // popupWindow holds the value returned when this popup was shown,
                                // so it is set by the time a row can be tapped.
                                popupWindow.dismiss();

                            }
                        },true);
            }
        });

        spinner_type = (TabView)findViewById(R.id.spinner_type);
        spinner_type.setTitles(getResources().getStringArray(R.array.event_type));
        spinner_type.setTabViewListener(new TabView.TabViewListener() {
            @Override
            public void OnTabViewClick(int carSelect) {
                if (accSelect == carSelect) return;
                if (mIsSearchingEvent)  {
                    spinner_type.Click(accSelect);
                    return;
                }
                accSelect = carSelect;
                if (carSelect == 0)
                    searchEventType = 0;
                else
                    searchEventType = 1;
                searchEventList(mStartSearchCalendar.getTimeInMillis(), mStopSearchCalendar.getTimeInMillis());
            }
        });
        spinner_type.choose(0);
        txt_search_event_time = (TextView) findViewById(R.id.txt_search_event_time);
        searchEventType = 0;
        initEventSearchTime();
    }


    /**
     * Builds a full-width drop-down list under the given view using the shared range adapter and
     * shows it. It returns null without showing anything when isLiving is false or a
     * RuntimeException is thrown while building.
     */
    public PopupWindow showTimeTypePopupWindow(View view, String[] arrayList, AdapterView.OnItemClickListener listener,
                                               boolean isPerformanceUpJob) {
        try {
            if (isLiving()) {
                View activityRootView =  LayoutInflater.from(this).inflate(R.layout.pop_window_fullwidth, null);
                ListView list = (ListView) activityRootView.findViewById(R.id.listview_itemlist);
                timeTypeListadapter.setLayout(R.layout.pop_list_item_result_fullwidth);
                list.setAdapter(timeTypeListadapter);
                timeTypeListadapter.notifyDataSetChanged();
                list.setOnItemClickListener(listener);

                PopupWindow popupWindow = new PopupWindow(activityRootView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // 这里如果返回true的话，touch事件将被拦截
                        // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                        return false;
                    }
                });
                // The background together with outside touch lets a tap outside the window close
                // it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(view);
                return popupWindow;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false); // 在onResume，我们清除了这个标志（它设置在onPause）
    }
    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
    @Override
    protected void onDestroy() {
        // Unregisters from the camera before closing the thumbnail cache.
        super.onDestroy();
        quit();
        mImageFetcher.closeCache();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从回放页面返回后恢复图片加载
        if (requestCode == REQUEST_CODE_EVENT_DETAIL) {
            mImageFetcher.setExitTasksEarly(false);
            // Redraws the rows so getView requests their thumbnails again.
            adapter.notifyDataSetChanged();
            
        }
    }
    //使用自带的硬件键触发的事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unregisters from the camera here and still lets the default handling close the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
                 quit();  //退出
        return super.onKeyDown(keyCode, event);
    }
    //“配置”改变时触发的事件
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config_ = getResources().getConfiguration();
        if (config_.orientation == Configuration.ORIENTATION_LANDSCAPE) 
            ; //当前为横屏， 在此处添加额外的处理代码
        else if (config_.orientation == Configuration.ORIENTATION_PORTRAIT) 
            ;// 当前为竖屏， 在此处添加额外的处理代码
    }
    
    /**
     * Unregisters the listener, drops the camera reference and cancels a pending search timeout.
     * mCamera is set to null, so a later call from onDestroy after the back key does nothing.
     */
    private void quit() {
        if (null != mCamera) {
            mCamera.unregisterIOTCListener(this);
            mCamera = null;
            if (null != handler && null != timeoutRun) {
                handler.removeCallbacks(timeoutRun);
            }
        }
    }

    /**
     * Default range runs from one day before now to now and is searched at once. The calendars use
     * GMT, but getTimeInMillis gives the same instant in any zone, so only the day arithmetic is
     * done in GMT.
     */
    private void initEventSearchTime() {
        mStartSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        mStartSearchCalendar.setTime(new Date());
        mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -1);

        mStopSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        mStopSearchCalendar.setTime(new Date()); // 设置停止时间为当前时间

        searchEventList(mStartSearchCalendar.getTimeInMillis(), mStopSearchCalendar.getTimeInMillis());
    }
    /**
     * 将GMT时间毫秒转化为本地时间字符串。具体格式：MM/dd/yyyy HH:mm
     *
     * @param timeInMillis
     * @return
     */
    private String getLocalTime(long timeInMillis, boolean sub1Month) {
        // The calendar carries the instant and the formatter renders it in the device's default
        // zone. With sub1Month the month field moves back by one. A day past the end of the
        // earlier month is clamped to that month's last day, so the 31st can become the 28th, 29th
        // or 30th.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        cal.setTimeInMillis(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        if(sub1Month){
            cal.add(Calendar.MONTH,-1);
        }
        return sdf.format(cal.getTime());
    }
    /**
     * Formats only the 24-hour clock part in the device zone; the date is dropped, so events on
     * different days can show the same text.
     */
    public static String getTimeShort(Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getDefault());
        Date currentTime = date;
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * The footer area holds one layout at a time. It is emptied first, and an id of 0 or below
     * only clears it.
     */
    public void addFooterView(int layoutRes) {
        rl_footerview.removeAllViews();
        if (layoutRes > 0){
            mInflater.inflate(layoutRes, rl_footerview);
        }
    }
    /**
     * With a positive id, removes the first child whose view id equals it and stops. With 0 or
     * below it clears every child, which is how finished searches drop the loading footer.
     */
    public void removeFooterView(int layoutRes) {
        if (layoutRes > 0) {
            for (int i = 0; i < rl_footerview.getChildCount(); i++) {
                if (rl_footerview.getChildAt(i).getId() == layoutRes) {
                    rl_footerview.removeViewAt(i);
                    return;
                }
            }
        }
        else{
            rl_footerview.removeAllViews();
        }
    }
    /**
     * 查询摄像头本地事件(或者指定当前配置文件的设备)
     *
     * @param start
     * @param stop
     */
    private void searchEventList(long start, long stop) {
        // A search already running wins; the new request is dropped, not queued.
        if (mIsSearchingEvent)  return;
        mIsSearchingEvent = true;
        // Cancels a timeout left from an earlier search so it cannot end this one early.
        handler.removeCallbacks(timeoutRun);
        // Thumbnails are recycled before the entries go, and the empty list is drawn under a
        // loading footer.
        releaseBitmap();
        list.clear();
        adapter.notifyDataSetChanged();
        addFooterView(R.layout.view_loading_events);
        // The range text is shown in the device zone whatever the search outcome.
        String start_string = getLocalTime(start,false);
        String stop_string = getLocalTime(stop,false);
        startTime_ = start;
        stopTime_ = stop;
        txt_search_event_time.setText(start_string + " - " + stop_string);
        if (null != mCamera && mCamera.isConnected()) {
            // The list stays disabled until the reply path or the timeout enables it again.
            eventListView.setEnabled(false);
            searchEventList2(start, stop);
            // Timeout of 3000 * 6 = 18000 ms, which is 18 s. If the search has not finished by
            // then, timeoutRun ends it.
            handler.postDelayed(timeoutRun, 3000 * 6);
        } else {
            TwsToast.showToast(EventList_DgActivity.this, getString(R.string.toast_connect_drop));
            // Without a connected camera the flag is reset at once, so the user can retry.
            mIsSearchingEvent = false;
            addFooterView(R.layout.view_no_result);
        }
    }
    /**
     * Packs channel 0, the millisecond bounds and the wanted record type into a query request and
     * sends it on session channel 0. Replies are parsed under message type 24610 in handler.
     */
    private void searchEventList2(long start, long stop) {
        AVIOCTRLDEFs.SMsgAVIoctrlRecordQueryReq msg = new AVIOCTRLDEFs.SMsgAVIoctrlRecordQueryReq(0, start, stop, searchEventType);
        L.i("EventList",msg.toString());
        // 录像查询请求
        mCamera.sendIOCtrl(0, 24608, msg.parseContent());

    }

    /**
     * Draws the shared list directly; getCount and getItem read it live, so each change must be
     * followed by notifyDataSetChanged on the main thread.
     */
    public class EventListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EventListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            if (list.size() == 0) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventList_DgActivity.EventInfo mEEvent = (EventList_DgActivity.EventInfo) getItem(position);
            ViewHolder holder;
            
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.view_event_list_item, null);
                holder = new ViewHolder();
                holder.txt_event_day = (TextView) convertView.findViewById(R.id.txt_event_day);
                holder.txt_camera_name = (TextView)convertView.findViewById(R.id.txt_camera_name);
                holder.txt_event_time = (TextView)convertView.findViewById(R.id.txt_event_time);
                holder.txt_time = (TextView)convertView.findViewById(R.id.txt_time);
                holder.img_event_image = (ImageView) convertView.findViewById(R.id.img_event_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            if ( mEEvent.EventTime != null){
                mEEvent.EventTime.getTimeInMillis();
                holder.txt_event_time.setText(mEEvent.strTime);
                // isDateFirstItem is set by setListDate after sorting; a reused row must hide the
                // header explicitly, which the else branch does.
                if (mEEvent.isDateFirstItem){
                    holder.txt_event_day.setText(mEEvent.strDate);
                    holder.txt_event_day.setVisibility(View.VISIBLE);
                }
                else{
                    holder.txt_event_day.setVisibility(View.GONE);
                }

            }
            else {
                Calendar alarmCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                alarmCalendar.setTimeInMillis(mEEvent.Time);
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.setTimeZone(TimeZone.getDefault());
                String timeText = formatter.format(alarmCalendar.getTime());
                holder.txt_event_time.setText(timeText);
            }
            holder.txt_camera_name.setText(camera.getNickName());
            holder.txt_time.setText(DateUtil.getTimeStrBySecond((int)mEEvent.dev_totalTime));

            mEEvent.getThumb();
            // The thumbnail path is built from the UID, event time and type, and the image is
            // loaded only if that file is already on disk.
            String tempName = TwsTools.getFileNameWithTime(dev_uid, 1, mEEvent.EventTime.getTimeInMillis(), mEEvent.EventType);
            tempName = TwsTools.getFilePath(dev_uid, 1) + "/" + tempName;
            File tempFile = new File(tempName);
            if(tempFile.exists()){
                mImageFetcher.loadImage(tempName, holder.img_event_image);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so reused rows skip findViewById.
         */
        private final class ViewHolder {
            public ImageView img_event_image;
            public TextView txt_camera_name;
            public TextView txt_event_day;
            public TextView txt_event_time;
            public TextView txt_time;
        }
    }

    /**
     * Ends a search that is still running; records already received are kept and shown, newest
     * first.
     */
    Runnable timeoutRun = new Runnable() {
        public void run() {
            // Does nothing when the reply path already ended the search, since that path clears
            // the flag first.
            if (mIsSearchingEvent) {
                // 超时没有搜索到录像
                mIsSearchingEvent = false;
                if (list.isEmpty())
                    addFooterView(R.layout.view_no_result);
                else {
                    // Same newest-first order as the reply path, by device start time.
                    Collections.sort(list, (lhs, rhs) -> Long.compare(rhs.EventTime.getTimeInMillis(), lhs.EventTime.getTimeInMillis()));
                    removeFooterView(-1);
                }
                setListDate();
                eventListView.setEnabled(true);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs on the thread that created it, the activity's main thread. Two kinds of message share
     * the what field. Session result codes come from receiveSessionInfo with an empty bundle.
     * Control message types come from receiveIOCtrlData with the payload and channel. Every
     * message also reaches the base handler after the switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle=msg.getData();
            byte[] bs = bundle.getByteArray("data");
            // Session messages carry no channel, so getInt returns its default of 0 for them.
            int sessionChannel=bundle.getInt("sessionChannel");
            switch (msg.what) {
                // 连接断开或失败
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                {
                    // Acts only while the ListView has no footer views: it recycles thumbnails,
                    // empties the list and shows the offline footer.
                    if (eventListView.getAdapter() != null && eventListView.getFooterViewsCount() == 0) {
                        releaseBitmap();
                        list.clear();
                        addFooterView(R.layout.view_camera_is_offline);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

                // 已连接
                case 2:
                    // Session messages always arrive here as channel 0, so a connect result clears
                    // the offline footer.
                    if (sessionChannel == 0) {
                        if(eventListView.getAdapter() != null){
                            removeFooterView(R.layout.view_camera_is_offline);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    
                // These two message types only close the loading progress.
                case 929:
                case 8233:
                    dismissLoadingProgress();
                    break;
                    
                case 24610://录像事件列表搜索数据返回
                    // Reports arriving after the search ended, by timeout or otherwise, are
                    // ignored.
                    if(mIsSearchingEvent == false){
                        break;
                    }
                    if (eventListView.getAdapter() == null) {
                        // 取消搜索后，搜索结果将不会显示
                        break;
                    }
                    // Each report carries one page of records. Only records whose type equals
                    // searchEventType are added, each with its start time and its length in whole
                    // seconds.
                    AVIOCTRLDEFs.SMsgAVIoctrlRecordQueryReport sept = new AVIOCTRLDEFs.SMsgAVIoctrlRecordQueryReport(bs);
                    L.i("EventList", "result:" + sept.getTotalNumber());
                    if (sept.getCurNumber() > 0) {
                        for (int i = 0; i < sept.getCurNumber(); i++) {
                            AVIOCTRLDEFs.SRecordInfo item = sept.getStRecord()[i];

                            // 录像文件类型 0: 全时录像 1: 告警录像
                            int recordType = (byte) item.getRecordType();
                            long timeSpan = item.getStEndTime().getTimeInMillis() - item.getStStartTime().getTimeInMillis();
                            // Integer division truncates: a 59,999 ms span becomes 59 s, and a
                            // span under one second becomes 0, which the cleanup below removes.
                            timeSpan = timeSpan / 1000;
                            if (searchEventType == recordType) {
                                EventInfo recordEventInfo = new EventInfo(recordType, item.getStStartTime(), 0, timeSpan);
                                list.add(recordEventInfo);
                            }
                        }
                    }
                    // The search ends when a page holds fewer than 36 records or the kept count
                    // reaches the reported total. Example: 50 matching records in pages of 36 and
                    // 14 give 36 entries (continue), then 50 (stop). Records of the other type
                    // count in the total but are never added, so such searches end on a short page
                    // or on the timeout.
                    if (sept.getCurNumber() < 36 || list.size() >= sept.getTotalNumber()) {
                        if (!list.isEmpty() ) {
                            // Newest first by device start time.
                            Collections.sort(list, new Comparator<EventList_DgActivity.EventInfo>() {
                                @Override
                                public int compare(EventInfo lhs, EventInfo rhs) {
                                    long lhslTime = lhs.EventTime.getTimeInMillis();
                                    long rhsTime = rhs.EventTime.getTimeInMillis();
                                    if (lhslTime > rhsTime)
                                        return -1;
                                    else if (lhslTime < rhsTime)
                                        return 1;
                                    return 0;
                                }
                            });
                        }

                        if (list.size() == 0)
                            addFooterView(R.layout.view_no_result);
                        else
                            removeFooterView(-1);
                        // Reset only in this final-page branch; earlier pages leave the search
                        // running.
                        eventListView.setEnabled(true);
                        mIsSearchingEvent = false;
                        // Drops zero-length entries; i is stepped back so the element shifted into
                        // slot i is checked too.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) == null) continue;
                            if (list.get(i).dev_totalTime == 0) {
                                list.remove(i);
                                i--;
                            }
                        }
                        // Date headers are marked after sorting and removal, so they follow the
                        // final order.
                        setListDate();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            super.handleMessage(msg);
        }
    };

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] buff, int length, byte[] pFrameInfo, int nPreBufSize) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] yuvData, int w, int h) {

    }

    @Override
    public void initSendAudio(IMyCamera c, boolean passIsEmpty) {

    }

    @Override
    public void receiveSessionInfo(final IMyCamera camera, int resultCode) {
        Bundle bundle = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what=resultCode;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel",avChannel);
        bundle.putByteArray("data", data);
        
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
        
    }
    
    @Override
    public void receiveRecordingData(IMyCamera camera, int status, int recordType, String fileName) {

    }


    /**
     * One list row. The first constructor serves device records and precomputes the date and clock
     * strings. The second stores a millisecond Time and a path with no strings; getView formats
     * its Time itself. Each instance gets a random UUID that is passed to playback.
     */
    public class EventInfo {
        private Bitmap thumb;
        /**
         * Status values; taps on EVENT_NORECORD rows are ignored.
         */
        public static final int EVENT_UNREADED = 0;
        public static final int EVENT_READED = 1;
        public static final int EVENT_NORECORD = 2;

        public int EventType;
        public long Time;
        public AVIOCTRLDEFs.STimeDay EventTime;
        /**
         * Clip length in seconds; entries at 0 are removed when a search completes through the
         * reply path.
         */
        public long dev_totalTime;
        public int EventStatus;
        public String strTime;
        public String strDate;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        private UUID m_uuid = UUID.randomUUID();
        public String dropboxPath;
        /**
         * Set by setListDate; true where this entry's date differs from the entry above it.
         */
        public boolean isDateFirstItem ;
        public EventInfo(int _eventType, AVIOCTRLDEFs.STimeDay _eventTime, int _eventStatus, long dev_totalTime) {
            EventType = _eventType;
            EventTime = _eventTime;
            EventStatus = _eventStatus;
            this.dev_totalTime = dev_totalTime;
            if(_eventTime != null) {
                // The calendar only carries the instant; the static helpers format it in the
                // device zone.
                calendar.setTimeInMillis(EventTime.getTimeInMillis());
                strDate = getStringDateShort(calendar.getTime());
                strTime = getTimeShort(calendar.getTime());
                isDateFirstItem = false;
            }
        }

        public EventInfo(int _eventType, long _eventTime, int _eventStatus, String _dropboxPath) {
            EventType = _eventType;
            Time = _eventTime;
            EventStatus = _eventStatus;
            dropboxPath = _dropboxPath;

        }
       
        // 获取缩略图
        public Bitmap getThumb() {
            return thumb;
        }

        // 设置新的缩略图，回收旧的 bmp
        public void setThumb(Bitmap bmp) {
            // An existing bitmap is recycled before the new one is stored, so the old bitmap must
            // not be drawn afterwards; passing null just releases it.
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
                thumb = null;
                System.gc();
            }
            thumb = bmp;
        }

        public String getUUID() {
            return m_uuid.toString();
        }
    }
    /**
     * Reads two bytes, low byte first: 0x34 then 0x12 give 0x1234. Masking stops sign extension
     * and the cast keeps 16 bits, so 0xFF, 0xFF gives -1.
     */
    public static short byteToShort_HL(final byte[] bytes, final int index) {
        return (short) ((bytes[index + 1] << 8) & 0xFF00 | (bytes[index] & 0xFF));
    }

    // 以低字节在前、高字节在后方式将4个byte合并为一个int
    public static int byteToInt_HL(final byte[] bytes, final int index) {
        // Example: 0x78, 0x56, 0x34, 0x12 give 0x12345678. Each byte is masked to 0..255 before
        // shifting, so a high byte of 0x80 or more yields a negative int.
        return (bytes[index + 3] & 0xFF) << 24 & 0xFF000000 |
               (bytes[index + 2] & 0xFF) << 16 & 0xFF0000 |
               (bytes[index + 1] & 0xFF) << 8 & 0xFF00 |
               (bytes[index + 0] & 0xFF);
    }
    /**
     * Formats month/day/year in the device zone; setListDate compares these strings to find date
     * boundaries.
     */
    public static String getStringDateShort( Date currentTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        formatter.setTimeZone(TimeZone.getDefault());
        String dateString = formatter.format(currentTime);
        return dateString;
    }
    /**
     * Recycles each entry's thumbnail through setThumb(null); callers run it before the list is
     * cleared.
     */
    public void releaseBitmap() {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setThumb(null);
        }
    }
    /**
     * Inserts each element at the front, so the new elements end up ahead of the old ones in
     * reverse order: adding a, b, c to x gives c, b, a, x.
     */
    private void converList(List<EventInfo> sub){
        int i = 0;
        for (int j = sub.size(); i < j; i++){
            list.add(0, sub.get(i));
        }
    }

    /**
     * Marks the first entry and each entry whose date string differs from the one before it.
     * Example: dates D1, D1, D2 give true, false, true, so each date shows one header above its
     * newest record.
     */
    private void setListDate(){
        int i = 0;
        for (int j = list.size(); i < j; i++) {
            if (i == 0)
                list.get(i).isDateFirstItem = true;
            else
                list.get(i).isDateFirstItem = list.get(i).strDate.equals(list.get(i - 1).strDate)?false:true;
        }
    }

    /**
     * Opens a dialog with start and stop date and time buttons. The listeners keep start no later
     * than stop: moving start past stop drags stop along, while a stop edit that would fall before
     * start is discarded. OK searches the chosen range and marks popup row 4.
     */
    private void showCustomSearch() {
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).create();
        View view = dlg.getLayoutInflater().inflate(R.layout.view_search_event_custom, null);
        dlg.setView(view);

        final Button btnStartDate = (Button) view.findViewById(R.id.btnStartDate);
        final Button btnStartTime = (Button) view.findViewById(R.id.btnStartTime);
        final Button btnStopDate = (Button) view.findViewById(R.id.btnStopDate);
        final Button btnStopTime = (Button) view.findViewById(R.id.btnStopTime);
        final Button btnOk = (Button) view.findViewById(R.id.btnOK);
        final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        final SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
        final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
        // Replaces the shared bounds as soon as the dialog opens, with both set to now, seconds
        // zeroed, in the device zone rather than GMT. A later tab switch searches from these
        // values even if the dialog is cancelled.
        mStartSearchCalendar = Calendar.getInstance();
        mStartSearchCalendar.set(Calendar.SECOND, 0);
        mStopSearchCalendar = Calendar.getInstance();
        mStopSearchCalendar.set(Calendar.SECOND, 0);
        btnStartDate.setText(formatDate.format((mStartSearchCalendar.getTime())));
        btnStartTime.setText(formatTime.format((mStartSearchCalendar.getTime())));
        btnStopDate.setText(formatDate.format((mStopSearchCalendar.getTime())));
        btnStopTime.setText(formatTime.format((mStopSearchCalendar.getTime())));

        final DatePickerDialog.OnDateSetListener startDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // startC is the same object as mStartSearchCalendar, so set already changes it;
                // hour and minute are kept and seconds are zeroed.
                Calendar startC = mStartSearchCalendar;
                startC.set(year, monthOfYear, dayOfMonth, startC.get(Calendar.HOUR_OF_DAY), startC.get(Calendar.MINUTE), 0);
                mStartSearchCalendar.setTimeInMillis(startC.getTimeInMillis());
                btnStartDate.setText(formatDate.format(mStartSearchCalendar.getTime()));

                if (mStartSearchCalendar.after(mStopSearchCalendar)) {
                    mStopSearchCalendar.setTimeInMillis(mStartSearchCalendar.getTimeInMillis());
                    btnStopDate.setText(formatDate.format(mStopSearchCalendar.getTime()));
                    btnStopTime.setText(formatTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        final DatePickerDialog.OnDateSetListener stopDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Edits a clone, so a rejected stop date leaves the stored stop untouched; a stop
                // equal to start is accepted.
                Calendar stopC = (Calendar) mStopSearchCalendar.clone();
                Calendar startC = mStartSearchCalendar;
                stopC.set(year, monthOfYear, dayOfMonth, stopC.get(Calendar.HOUR_OF_DAY), stopC.get(Calendar.MINUTE), 0);
                if (stopC.after(startC) || stopC.equals(startC)) {
                    mStopSearchCalendar.setTimeInMillis(stopC.getTimeInMillis());
                    btnStopDate.setText(formatDate.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        final TimePickerDialog.OnTimeSetListener startTimeOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar c = mStartSearchCalendar;
                // This form of set leaves seconds unchanged; they are zero from the dialog setup
                // or a date edit.
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                mStartSearchCalendar.setTimeInMillis(c.getTimeInMillis());
                btnStartTime.setText(formatTime.format(mStartSearchCalendar.getTime()));
                if (mStartSearchCalendar.after(mStopSearchCalendar)) {
                    mStopSearchCalendar.setTimeInMillis(mStartSearchCalendar.getTimeInMillis());
                    btnStopTime.setText(formatTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        final TimePickerDialog.OnTimeSetListener stopTimeOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar stopC = (Calendar) mStopSearchCalendar.clone();
                Calendar startC = mStartSearchCalendar;
                stopC.set(stopC.get(Calendar.YEAR), stopC.get(Calendar.MONTH), stopC.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
                if (stopC.after(startC) || stopC.equals(startC)) {
                    mStopSearchCalendar.setTimeInMillis(stopC.getTimeInMillis());
                    btnStopTime.setText(formatTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each picker opens at the current date or time, not at the value already chosen.
                Calendar c1 = Calendar.getInstance();
                new DatePickerDialog(EventList_DgActivity.this, 3, startDateOnDateSetListener,
                        c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        btnStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Calendar c2 = Calendar.getInstance();
                new TimePickerDialog(EventList_DgActivity.this, 3, startTimeOnTimeSetListener, c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.MINUTE), true).show();
            }
        });
        btnStopDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Calendar c3 = Calendar.getInstance();
                new DatePickerDialog(EventList_DgActivity.this, 3, stopDateOnDateSetListener,
                        c3.get(Calendar.YEAR), c3.get(Calendar.MONTH), c3.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        btnStopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Calendar c4 = Calendar.getInstance();
                new TimePickerDialog(EventList_DgActivity.this, 3, stopTimeOnTimeSetListener, c4.get(Calendar.HOUR_OF_DAY), c4.get(Calendar.MINUTE), true).show();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                long start = mStartSearchCalendar.getTimeInMillis();
                long stop = mStopSearchCalendar.getTimeInMillis();
                // Ignored if a search is still running.
                searchEventList(start,stop);
                timeTypeListadapter.setPos(4);
                dlg.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }
}
