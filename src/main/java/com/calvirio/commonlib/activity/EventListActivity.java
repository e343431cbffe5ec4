/*
 * Shows the events a connected camera reports for a chosen time span and event type, and opens
 * playback for a tapped event. A search starts from the time popup, the custom range dialog or the
 * type tabs. searchEventList clears the list, shows a loading footer, sends a list-event
 * IO-control request and arms an 18-second timeout. Camera callbacks are posted to the handler,
 * which adds parsed records from each packet until an end flag arrives, then sorts them newest
 * first, marks date boundaries and re-enables the list. The event list, the two search calendars
 * and mIsSearchingEvent are shared by these paths, and the camera listener registered in onCreate
 * is removed by quit.
 */
package com.calvirio.commonlib.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.calvirio.commonlib.R;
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
import java.util.TimeZone;
import java.util.UUID;

/**
 * Registers itself on the camera as an IIOTCListener, so session results and IO-control replies
 * reach this screen through the handler.
 */
public class EventListActivity extends BaseActivity implements IIOTCListener {
    /**
     * Request code for the playback screen; when it returns, onActivityResult re-enables image
     * loading and redraws the rows.
     */
    private static final int REQUEST_CODE_EVENT_DETAIL = 0;
    private static final int REQUEST_CODE_EVENT_SEARCH = 1;
    /**
     * Directory name given to the thumbnail image cache parameters.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private static final int OPT_MENU_ITEM_SEARCH = 0;
    /**
     * Row positions in the search-time popup; row 4 is the custom range and is handled before the
     * switch that uses these.
     */
    private static final int SEARCH_WITHIN_AN_HOUR = 0;
    private static final int SEARCH_WITHIN_HALF_A_DAY = 1;
    private static final int SEARCH_WITHIN_A_DAY = 2;
    private static final int SEARCH_WITHIN_A_WEEK = 3;

    private static final int Build_VERSION_CODES_ICE_CREAM_SANDWICH = 14;

    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageFetcher mImageFetcher;
    private EventListAdapter adapter;
    private String dev_uid;
    // Event存放的数组
    private List<EventInfo> list = Collections.synchronizedList(new ArrayList<EventInfo>());
    private ListView eventListView = null;
    private LayoutInflater mInflater;
    /**
     * Bounds of the current search. initEventSearchTime creates them, the popup or the custom
     * dialog replaces them, and a type-tab change searches them again.
     */
    private Calendar mStartSearchCalendar, mStopSearchCalendar;
    private IMyCamera mCamera;
    /**
     * Set to false in onCreate, so whether a row opens playback depends on supportPlayback.
     */
    Boolean isCloudEvent;
    /**
     * True from the start of a search until its end-flag packet, its timeout or a failed
     * connection check. While true, the time popup does not open, tab changes are undone and
     * list-event packets are accepted.
     */
    private Boolean mIsSearchingEvent = false;
    TextView txt_event_day_top;
    LinearLayout ll_search_event_time;
    TextView txt_search_event_time;
    TabView spinner_type;
    RelativeLayout rl_footerview;
    String[] arrSearchTimes;
    private boolean supportPlayback = false;
    /**
     * Bounds in ms of the last search, recorded by searchEventList.
     */
    private long startTime_;
    private long stopTime_;
    PopupWindow popupWindow;
    /**
     * Index of the selected type tab; it starts at -1 so the first Click(0) from initView is not
     * ignored as a repeat.
     */
    int accSelect = -1;
    /**
     * Event type sent in the request and used to filter records: 1 for tab 0 and 0 for any other
     * tab.
     */
    int searchEventType;

    private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Ignores taps while the list is empty or when the position is past the list size.
            if (list.size() == 0 || list.size() < position)
                return;
            // 判断是否可以播放
            if (!isCloudEvent && !supportPlayback)
                return;
            EventInfo e;

            // List positions include header views, so they are subtracted to index the event list;
            // a tap on a header gives a negative index and is ignored.
            int i = position - eventListView.getHeaderViewsCount();
            if (i < 0)
                return;

            e = (EventInfo) list.get(i);

            // 判断录像是否存在
            if (e.EventStatus == 2)
                return;

            // Extras read by PlaybackActivity: the uid, the type, the ms time and the per-event
            // UUID. SD-card events also carry the packed STimeDay and the recording length.
            Bundle bundle = new Bundle();
            bundle.putString("camera_uid", dev_uid);
            // 增加播放SD录像文件类型数据传递
            bundle.putInt("event_type", e.EventType);
            bundle.putLong("event_time", e.Time);
            bundle.putString("event_uuid", e.getUUID());
            // Only events built from an STimeDay have these; the constructor that takes a dropbox
            // path leaves EventTime null.
            if (e.EventTime != null) {
                bundle.putByteArray("event_time2", e.EventTime.toByteArray());
                bundle.putLong("event_total_time", e.dev_totalTime);
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(EventListActivity.this, PlaybackActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EVENT_DETAIL);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, // 点亮屏幕
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_event_list);
        // Row labels for the time popup; their order matches the SEARCH_WITHIN_* values, and index
        // 4 is the custom range.
        arrSearchTimes = new String[]{getString(R.string.option_search_within_an_hour),
                getString(R.string.option_search_within_half_a_day), getString(R.string.option_search_within_a_day),
                getString(R.string.option_search_within_a_week), getString(R.string.option_search_custom)};
        isCloudEvent =false;
        // The activity must be started with a camera_uid extra. The matching camera is found
        // case-insensitively in the shared camera list and this activity registers on it; if none
        // matches, mCamera stays null and every search ends with the connection toast.
        dev_uid = getIntent().getExtras().getString("camera_uid");
        //获取到Camera
        for (IMyCamera dcamera : TwsDataValue.cameraList()) {
            if (dcamera.getUid().equalsIgnoreCase(dev_uid)) {
                mCamera = dcamera;
                mCamera.registerIOTCListener(this);
                break;
            }
        }
        // Created before initView, which attaches it to the list view.
        adapter = new EventListAdapter(this);

        dev_uid = getIntent().getExtras().getString("camera_uid");
        // Set to true here and nowhere else, so the click handler's playback check passes whenever
        // isCloudEvent is false.
        supportPlayback = true;

        // 设置标题栏相关参数
        setTitle(getResources().getString(R.string.title_event_list));
        // 初始化imagefetcher
        initImageFetcher();
        // Runs last because its initial tab click starts a search that needs the adapter, the
        // image fetcher and the camera.
        initView();
    }

    /**
     * Sets up thumbnail loading: a 100 dp thumb size for the fetcher, 69x52 dp image size,
     * bg_video while loading, and an image cache in the thumbs directory with the memory share set
     * below.
     */
    void initImageFetcher() {
        // 设置缩略图大小相关参数
        mImageThumbSize = TwsTools.dip2px(this, 100);
        // 间隔距离
        mImageThumbSpacing = TwsTools.dip2px(this, 5);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // 设置为内存大小的25%用于图片缓存
        cacheParams.setMemCacheSizePercent(0.25f);


        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setImageSize(TwsTools.dip2px(this, 69), TwsTools.dip2px(this, 52));
        mImageFetcher.setLoadingImage(R.drawable.bg_video);
        mImageFetcher.addImageCache(this.getSupportFragmentManager(),
                cacheParams);
    }


    @Override
    protected void initView() {

        super.initView();
        // The scroll listener keeps the floating date bar above the list in step with the list,
        // showing the date of the topmost visible row.
        eventListView = (ListView) findViewById(R.id.lstEventList);

        eventListView.setAdapter(adapter);
        eventListView.setOnItemClickListener(listViewOnItemClickListener);
        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Skipped while the list is empty, where list.get would throw.
                if (!list.isEmpty()) {
                    txt_event_day_top.setText(list.get(firstVisibleItem).strDate);
                }
            }
        });
        mInflater = LayoutInflater.from(this);
        rl_footerview = (RelativeLayout) findViewById(R.id.rl_footerview);
        txt_event_day_top = ((TextView) findViewById(R.id.txt_event_day_top));
        ll_search_event_time = (LinearLayout) findViewById(R.id.ll_search_event_time);
        // Opens the time-range popup unless a search is running.
        ll_search_event_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsSearchingEvent)
                    return;
                popupWindow = showPopupWindow(ll_search_event_time, arrSearchTimes, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row 4 opens the custom dialog, which starts its own search on OK; the
                        // other rows set the range to end now and begin a fixed span earlier.
                        if( position == 4){
                            showCustomSearch();
                        }else {
                            // GMT calendars give the same ms in any zone, and because GMT has no
                            // daylight-saving shift, adding hours or days moves by exact amounts.
                            // Example: half a day chosen at 15:00 gives 03:00 to 15:00 the same
                            // day.
                            mStartSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

                            mStopSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

                            switch (position) {
                                case SEARCH_WITHIN_AN_HOUR:
                                    mStartSearchCalendar.add(Calendar.HOUR, -1);
                                    break;
                                case SEARCH_WITHIN_HALF_A_DAY:
                                    mStartSearchCalendar.add(Calendar.HOUR_OF_DAY, -12);
                                    break;
                                case SEARCH_WITHIN_A_DAY:
                                    mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -1);
                                    break;
                                case SEARCH_WITHIN_A_WEEK:
                                    mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -7);
                                    break;

                            }
                            long startTime = mStartSearchCalendar.getTimeInMillis();
                            long endTime = mStopSearchCalendar.getTimeInMillis();

                            // Uses the event type selected by the tabs.
                            searchEventList(startTime, endTime, searchEventType);
                        }
                        // Closes the popup after either branch.
                        popupWindow.dismiss();
                    }
                },true);
            }
        });
        txt_search_event_time = ((TextView) findViewById(R.id.txt_search_event_time));
        spinner_type = (TabView) findViewById(R.id.spinner_type);
        spinner_type.setTitles(getResources().getStringArray(R.array.event_type));
        // The tab listener maps the tapped tab to an event type and reruns the search over the
        // current range.
        spinner_type.setTabViewListener(new TabView.TabViewListener(){
            @Override
            public void OnTabViewClick(int position) {
                // Tapping the selected tab again does nothing; during a search the tab view is
                // clicked back to the previous index instead.
                if (accSelect == position)
                    return;
                if (mIsSearchingEvent){
                    spinner_type.Click(accSelect);
                    return;
                }
                accSelect = position;
                // Tab 0 maps to type 1 and every other tab maps to type 0.
                if (position == 0){
                    searchEventType = 1;
                }else{
                    searchEventType = 0;
                }
                // The request type comes from the searchEventType field set just above, because
                // searchEventList2 reads that field.
                searchEventList(mStartSearchCalendar.getTimeInMillis(),mStopSearchCalendar.getTimeInMillis(), 1);
            }
        });
        // Must run before Click(0), whose search reads both calendars; the default span is the
        // past 24 hours.
        initEventSearchTime();
        txt_event_day_top.setVisibility(View.GONE);
        // Selecting the first tab starts the initial search.
        spinner_type.Click(0);
   }


    @Override
    public void onResume() {
        super.onResume();


        // Lets the image fetcher run its tasks again after a pause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // On pause the fetcher is unpaused but told to exit its tasks early, and its cache is
        // flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // quit detaches from the camera and cancels the timeout before the image cache is closed.
        quit();

        mImageFetcher.closeCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Back from playback: image loading is re-enabled and the rows are redrawn.
            case REQUEST_CODE_EVENT_DETAIL:
                mImageFetcher.setExitTasksEarly(false);
                adapter.notifyDataSetChanged();
                break;
            case REQUEST_CODE_EVENT_SEARCH:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also calls quit; the later call from onDestroy then does nothing because
        // quit has already nulled mCamera.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.quit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration cfg;
        cfg = this.getResources().getConfiguration();
        if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
        } else if (Configuration.ORIENTATION_PORTRAIT == cfg.orientation) {
        }
    }

    /**
     * Unregisters from the camera and cancels a pending search timeout, both only while mCamera is
     * set. Nulling mCamera makes repeat calls do nothing and makes later searches report a dropped
     * connection.
     */
    private void quit() {
        if (null != mCamera) {
            mCamera.unregisterIOTCListener(this);
            mCamera = null;
            if ((null != handler) && (null != timeoutRun)) {
                handler.removeCallbacks(timeoutRun);
            }
        }
    }

    /**
     * Row count, items and ids come straight from the shared list, so every change to list must be
     * followed by notifyDataSetChanged.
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
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows report themselves disabled while the list is empty.
            if (list.size() == 0)
                return false;
            else
                return super.isEnabled(position);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            EventInfo item = (EventInfo) getItem(position);
            ViewHolder holder;
            // A new row view is inflated only when none is recycled; its child views are looked up
            // once and kept in the tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.view_event_list_item, null);
                holder = new ViewHolder();
                holder.txt_event_day = ((TextView) view.findViewById(R.id.txt_event_day));
                holder.txt_event_time = ((TextView) view.findViewById(R.id.txt_event_time));
                holder.img_event_image = ((ImageView) view.findViewById(R.id.img_event_image));
                holder.txt_camera_name = ((TextView) view.findViewById(R.id.txt_camera_name));
                holder.txt_time = ((TextView) view.findViewById(R.id.txt_time));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // SD-card events show their preformatted time. The date label appears only on the
            // first event of each date and never on row 0, since the floating bar above the list
            // already shows that date.
            if (item.EventTime != null) {
                holder.txt_event_time.setText(item.strTime);
                if (item.isDateFirstItem && position != 0) {
                    holder.txt_event_day.setText(item.strDate);
                    holder.txt_event_day.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_event_day.setVisibility(View.GONE);
                }
            } else {
                // 直接显示时间
                Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                // Events that carry only a ms time are formatted with SimpleDateFormat's default
                // pattern in the local zone.
                mCalendar.setTimeInMillis(item.Time);
                SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.setTimeZone(TimeZone.getDefault());// 本地时区
                String string = sdf.format(mCalendar.getTime());
                holder.txt_event_time.setText(string);
            }

            holder.txt_camera_name.setText(camera.getNickName());
            // Shows the recording length parsed from the response, formatted by DateUtil.
            holder.txt_time.setText(DateUtil.getTimeStrBySecond((int) item.dev_totalTime));
            // The thumbnail path is built from the uid, the event's STimeDay in ms and its type,
            // and the image is loaded only when that file already exists.
            String file_name = TwsTools.getFileNameWithTime(dev_uid,1,item.EventTime.getTimeInMillis(),item.EventType);
            String file = TwsTools.getFilePath(dev_uid,1)+"/"+file_name;
            File mCacheFile = new File(file);
            if (mCacheFile.exists()){
                mImageFetcher.loadImage(file, holder.img_event_image);
            }
            return view;
        }

        /**
         * Holds a row's child views in its tag so recycled rows skip findViewById.
         */
        private final class ViewHolder {
            public TextView txt_event_day;
            public TextView txt_event_time;
            public ImageView img_event_image;
            public TextView txt_camera_name;
            public TextView txt_time;
        }

    }

    /**
     * One event row. SD-card events carry an STimeDay plus derived date and time strings; the
     * other constructor keeps a ms time and a dropbox path instead.
     */
    public class EventInfo {
        /**
         * Status values; the click handler refuses EVENT_NORECORD (2).
         */
        public static final int EVENT_UNREADED = 0;
        public static final int EVENT_READED = 1;
        public static final int EVENT_NORECORD = 2;

        /**
         * 保存是否读取过
         */
        public int EventStatus;
        /**
         * 事件的类型
         */
        public int EventType;
        /*
         * 事件时间
		 */
        public AVIOCTRLDEFs.STimeDay EventTime;
        /**
         * dropbox文件的调用地址
         */
        public String dropboxPath;
        /**
         * 录像总时长
         */
        public long dev_totalTime;

        /**
         * 本地用于显示和刷新的Time
         */
        public String strDate;
        /**
         * Local HH:mm:ss of EventTime, shown in each row.
         */
        public String strTime;
        /**
         * Set by setListDate after sorting; true for the first event of each date.
         */
        public boolean isDateFirstItem;
        /**
         * 本地的时间UTC
         */
        public long Time;
        /**
         * 缩略图
         */
        private Bitmap thumb;
        /**
         * Per-event GMT calendar used only to turn EventTime into a Date; the strings are then
         * formatted in the local zone.
         */
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        /**
         * Random for each instance, so the same event found by a new search gets a new id; sent to
         * playback as event_uuid.
         */
        private UUID m_uuid = UUID.randomUUID();

        /**
         * 带dropbox路径的构造
         */
        public EventInfo(int type, long time, int status,
                         String dropboxPath) {
            this.EventType = type;
            this.Time = time;
            this.EventStatus = status;
            this.dropboxPath = dropboxPath;
        }

        /**
         * SD卡录像事件的构造
         */
        public EventInfo(int type, AVIOCTRLDEFs.STimeDay time, int status, long total) {
            this.EventType = type;
            this.EventTime = time;
            this.EventStatus = status;
            this.dev_totalTime = total;// 开始停止Event的总时间
            // A null STimeDay leaves strDate and strTime null and isDateFirstItem false.
            if (time != null) {
                calendar.setTimeInMillis(time.getTimeInMillis());
                strDate = getStringDateShort(calendar.getTime());
                strTime = getTimeShort(calendar.getTime());
                isDateFirstItem = false;
            }
        }

        public Bitmap getThumb() {
            return thumb;
        }

        /**
         * Recycles the previous bitmap before replacing it and asks for a collection, so nothing
         * may keep using the old bitmap; releaseBitmap passes null to free each one.
         */
        public void setThumb(Bitmap thumb) {
            if ((this.thumb != null) && !this.thumb.isRecycled()) {
                this.thumb.recycle();
                this.thumb = null;
                System.gc();
            }
            this.thumb = thumb;
        }

        public String getUUID() {
            return m_uuid.toString();
        }
    }

    /**
     * Sets the default range to the 24 hours ending now; initView calls it before the first
     * search.
     */
    private void initEventSearchTime() {
        // 默认显示最近一天之内的
        mStartSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        mStartSearchCalendar.setTime(new Date());
        mStartSearchCalendar.add(Calendar.DAY_OF_YEAR, -1);
        mStopSearchCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        mStopSearchCalendar.setTime(new Date());
    }

    /**
     * Formats a ms time as MM/dd/yyyy HH:mm in the device zone; the GMT calendar only carries the
     * instant. With local true it moves back one month, and both calls here pass false. Example: 0
     * ms in a UTC+8 zone gives 01/01/1970 08:00.
     */
    private static String getLocalTime(long l, boolean local) {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        mCalendar.setTimeInMillis(l);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());// 本地时区
        if (local)
            mCalendar.add(Calendar.MONTH, -1);
        return sdf.format(mCalendar.getTime());
    }

    /**
     * Formats a Date as HH:mm:ss in the device zone.
     */
    public static String getTimeShort(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());// 本地时区
        return sdf.format(date);
    }

    /**
     * Replaces the footer area's contents with the given layout, while zero or less only clears
     * it. Loading, no-result and offline states all go through this, so one footer shows at a
     * time.
     */
    public void addFooterView(int layout){
        rl_footerview.removeAllViews();
        if (layout > 0){
            mInflater.inflate(layout,rl_footerview);
        }
    }
    /**
     * With a positive value, removes the first child whose view id equals it; with zero or less,
     * clears the area, which is how a finished search drops the loading footer.
     */
    public void removeFooterView(int layout){
        if (layout > 0){
            for (int i=0;i<rl_footerview.getChildCount();i++){
                if(rl_footerview.getChildAt(i).getId() == layout){
                    rl_footerview.removeViewAt(i);
                    return;
                }
            }
        }else{
            rl_footerview.removeAllViews();
        }
    }

    /**
     * Starts a search: resets the list and footer, records and shows the range, then sends the
     * request and arms the timeout only if the camera is connected.
     */
    private void searchEventList(long startTime,long stopTime,int searchEventType) {
        mIsSearchingEvent = true;
        // A pending timeout from an earlier search is cancelled first so it cannot end this search
        // early.
        handler.removeCallbacks(timeoutRun);
        txt_event_day_top.setVisibility(View.GONE);
        // Old thumbnails are recycled and the list emptied before notifying, so the adapter does
        // not draw the previous results.
        releaseBitmap();
        list.clear();
        adapter.notifyDataSetChanged();
        addFooterView(R.layout.view_loading_events);

        String startTimeStr = getLocalTime(startTime, false);
        String stopTimeStr = getLocalTime(stopTime, false);
        startTime_ = startTime;
        stopTime_ = stopTime;
        txt_search_event_time.setText(startTimeStr + " - " + stopTimeStr);
        // Without a connected camera the search ends at once with a toast and the no-result
        // footer, and no timer is armed.
        if (mCamera == null || !mCamera.isConnected()) {
            TwsToast.showToast(this,getString(R.string.toast_connect_drop));
            mIsSearchingEvent = false;
            addFooterView(R.layout.view_no_result);
            return;
        }

        // The list stays disabled until the end-flag packet or the timeout turns it back on.
        eventListView.setEnabled(false);
        searchEventList2(startTime,stopTime,searchEventType);
        // 启动超时定时器
        handler.postDelayed(timeoutRun, 18000);
    }
    /**
     * Sends the list-event request on channel 0 with the ms range, taking the type byte from the
     * searchEventType field.
     */
    private void searchEventList2(long startTime,long stopTime,int searchEventType){
        int searchType = this.searchEventType;
        mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(0, startTime, stopTime,
                        (byte) searchType, (byte) 0));
    }
    /**
     * Posts the session result code as the message's what with an empty bundle, so handleMessage
     * sees null data and channel 0, and the view updates run on the handler's thread.
     */
    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Bundle bd = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what = resultCode;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * This and the other empty callbacks below are not used by this screen.
     */
    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount) {

    }

    /**
     * Packs the channel and payload under sessionChannel and data and posts them with the
     * IO-control type as what.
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
    public void initSendAudio(IMyCamera camera, boolean is) {

    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int what, String path) {

    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] data, int length, byte[] raw, int flag) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rgb, int width, int height) {

    }

    /**
     * Formats a Date as MM/dd/yyyy in the device zone; setListDate compares these strings to find
     * date boundaries.
     */
    public static String getStringDateShort(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        sdf.setTimeZone(TimeZone.getDefault());// 本地时区
        return sdf.format(date);
    }

    @SuppressWarnings("deprecation")
    Runnable timeoutRun = new Runnable() {
        public void run() {
            // Ends a search that got no final packet; records that did arrive are sorted and
            // shown as the final packet would show them.
            if (mIsSearchingEvent) {
                mIsSearchingEvent = false;
                if (list.isEmpty()) {
                    addFooterView(R.layout.view_no_result);
                } else {
                    Collections.sort(list, (lhs, rhs) -> Long.compare(rhs.EventTime.getTimeInMillis(), lhs.EventTime.getTimeInMillis()));
                    setListDate();
                    txt_event_day_top.setText(list.get(0).strDate);
                    txt_event_day_top.setVisibility(View.VISIBLE);
                    removeFooterView(-1);
                }
                eventListView.setEnabled(true);
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Created while the activity is constructed, so it runs on the main looper. Session codes and
     * IO-control types share one switch on what.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 获取服务器发送的信息
            Bundle bd = msg.getData();
            // data is null for session messages, and avChannel then reads 0.
            byte[] data = bd.getByteArray("data");
            // 获取通道
            int avChannel = bd.getInt("sessionChannel");

            switch (msg.what) {
                // Only the offline footer is removed; the search is not rerun.
                case 2:
                    // 连接恢复，移除离线提示
                    if (avChannel == 0 && eventListView.getAdapter() != null) {
                        removeFooterView(R.layout.view_camera_is_offline);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // These session codes empty the list and show the offline footer, unless the
                // ListView itself already has footer views (the rl_footerview area is not
                // counted).
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    //更新EventList数据UI显示
                    if (eventListView.getAdapter() == null || eventListView.getFooterViewsCount() != 0)
                        break;
                    // 显示Offline的EventList
                    txt_event_day_top.setVisibility(View.GONE);
                    releaseBitmap();
                    list.clear();
                    addFooterView(R.layout.view_camera_is_offline);
                    adapter.notifyDataSetChanged();
                    break;
                // Packet layout as read here: byte 9 is the end flag, byte 10 the record count,
                // and records of SAvEvent.getTotalSize() bytes start at byte 12. Packets shorter
                // than 12 bytes, or arriving when no search is active, such as after a timeout,
                // are dropped.
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP:
                    // 更新EventList数据UI显示
                    if (data.length < 12)
                        break;
                    if (!mIsSearchingEvent)
                        break;
                    if (eventListView.getAdapter() == null)
                        break;

                    byte[] endFlag = {data[9]};
                    // total is a signed byte, so a count above 127 reads as negative and no
                    // records are parsed.
                    byte total = data[10];

                    if (total > 0) {
                        int size = AVIOCTRLDEFs.SAvEvent.getTotalSize();

                        for (int i = 0; i < total; i++) {
                            // Record i spans bytes 12+size*i to 23+size*i; parsing stops at the
                            // first record whose bytes would run past the packet.
                            if (24 + size * i > data.length)
                                break;
                            // The first 8 bytes of a record are the STimeDay.
                            byte[] time = new byte[8];
                            System.arraycopy(data, 12 + size * i, time, 0, 8);

                            AVIOCTRLDEFs.STimeDay strTEvenTime = new AVIOCTRLDEFs.STimeDay(time);

                            // Record bytes 8 and 9 are the type and status, and bytes 10 and 11
                            // are a little-endian length: 0x2C then 0x01 gives 44 + 256 = 300.
                            byte event = data[20 + size * i];
                            byte status = data[21 + size * i];
                            long total_time = ((0xFF & data[22 + size * i]) + ((0xFF & data[23 + size * i]) << 8));
                            // Only records of the requested type are kept. Records from earlier
                            // packets stay in the list, since it is cleared only when a search
                            // starts.
                            if (searchEventType == event) {
                                EventInfo alarmevent = new EventInfo(event, strTEvenTime, status, total_time);
                                list.add(alarmevent);
                            }
                        }
                    }

                    // The end flag closes the search: sort newest first, mark date boundaries,
                    // swap the loading footer for the no-result footer or for nothing, and
                    // re-enable the list.
                    if (endFlag[0] == 1){
                        if (!list.isEmpty()){
                            txt_event_day_top.setText(list.get(0).strDate);
                            txt_event_day_top.setVisibility(View.VISIBLE);
                            Collections.sort(list, new Comparator<EventInfo>() {
                                @Override
                                public int compare(EventInfo lhs, EventInfo rhs) {
                                    long ltime = lhs.EventTime.getTimeInMillis();
                                    long rtime = rhs.EventTime.getTimeInMillis();
                                    if (ltime > rtime)
                                        return -1;
                                    if (ltime < rtime)
                                        return 1;
                                    return 0;
                                }
                            });
                            setListDate();
                        }
                        if (list.size() == 0){
                            addFooterView(R.layout.view_no_result);
                        }else{
                            removeFooterView(-1);
                        }
                        eventListView.setEnabled(true);
                        mIsSearchingEvent = false;
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Clears every event's thumbnail through setThumb, which recycles the bitmaps; it runs before
     * the list is emptied.
     */
    public void releaseBitmap() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setThumb(null);
            }
        }
    }

    /**
     * Little-endian 16-bit read at the offset: {0x34, 0x12} gives 0x1234.
     */
    public static short byteToShort_HL(byte[] arr, int offset) {
        return (short) ((arr[0 + offset] & 0xFF) | ((arr[1 + offset] << 8) & 0xFF00));
    }

    /**
     * Little-endian 32-bit read at the offset: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int byteToInt_HL(byte[] arr, int offset) {
        return ((arr[3 + offset] & 0xFF) << 24 & 0xFF000000)
                | ((arr[2 + offset] & 0xFF) << 16 & 0x00FF0000)
                | ((arr[1 + offset] & 0xFF) << 8 & 0X0000FF00)
                | ((arr[0 + offset] & 0xFF) & 0X000000FF);
    }

    /**
     * Inserts each item at the front, so the batch lands reversed ahead of existing rows: adding
     * [a, b, c] to [x] gives [c, b, a, x].
     */
    private void converList(List<EventInfo> tempList) {
        int size = tempList.size();
        for (int i = 0; i < size; i++) {
            list.add(0, tempList.get(i));
        }
    }

    /**
     * Needs a sorted list so equal dates sit together, and a non-null strDate on every item.
     * Example: dates D1, D1, D2 give true, false, true.
     */
    private void setListDate() {
        for (int i = 0; i < list.size();i++){
            if (i==0)
                list.get(i).isDateFirstItem = true;
            else
                list.get(i).isDateFirstItem = !list.get(i).strDate.equals(list.get(i - 1).strDate);
        }
    }

    /**
     * Builds the custom-range dialog with start and stop both set to now in the device zone, with
     * seconds zeroed. The pickers write the shared search calendars directly, and OK searches the
     * range they hold.
     */
    private void showCustomSearch(){
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        View customView = dlg.getLayoutInflater().inflate(R.layout.view_search_event_custom, null);
        dlg.setView(customView);
        final Button btnStartDate = (Button)customView.findViewById(R.id.btnStartDate);
        final Button btnStartTime = (Button)customView.findViewById(R.id.btnStartTime);
        final Button btnStopDate = (Button)customView.findViewById(R.id.btnStopDate);
        final Button btnStopTime = (Button)customView.findViewById(R.id.btnStopTime);
        final Button btnOk = (Button) customView.findViewById(R.id.btnOK);
        final  Button btnCancel = (Button) customView.findViewById(R.id.btnCancel);
        final SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy");
        final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        mStartSearchCalendar = Calendar.getInstance();
        mStartSearchCalendar.set(Calendar.SECOND,0);
        mStopSearchCalendar = Calendar.getInstance();
        mStopSearchCalendar.set(Calendar.SECOND,0);
        btnStartDate.setText(sdfDate.format(mStartSearchCalendar.getTime()));
        btnStartTime.setText(sdfTime.format(mStartSearchCalendar.getTime()));
        btnStopDate.setText(sdfDate.format(mStopSearchCalendar.getTime()));
        btnStopTime.setText(sdfTime.format(mStopSearchCalendar.getTime()));
        DatePickerDialog.OnDateSetListener startDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A new start date keeps its hour and minute; if the start passes the stop, the
                // stop moves to equal it. Example: stop today 10:00, start set to tomorrow 09:00
                // gives stop tomorrow 09:00.
                mStartSearchCalendar.set(year,month,dayOfMonth,mStartSearchCalendar.get(Calendar.HOUR_OF_DAY),mStartSearchCalendar.get(Calendar.MINUTE),0);
                btnStartDate.setText(sdfDate.format(mStartSearchCalendar.getTime()));
                if (mStartSearchCalendar.after(mStopSearchCalendar)){
                    mStopSearchCalendar.setTimeInMillis(mStartSearchCalendar.getTimeInMillis());
                    btnStopDate.setText(sdfDate.format(mStopSearchCalendar.getTime()));
                    btnStopTime.setText(sdfTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        DatePickerDialog.OnDateSetListener stopDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A stop date that would fall before the start is ignored without feedback; a stop
                // equal to the start is accepted.
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.set(year,month,dayOfMonth,mStopSearchCalendar.get(Calendar.HOUR_OF_DAY),mStopSearchCalendar.get(Calendar.MINUTE),0);
                if (tempCalendar.after(mStartSearchCalendar) || tempCalendar.equals(mStartSearchCalendar)){
                    mStopSearchCalendar.set(year,month,dayOfMonth,mStopSearchCalendar.get(Calendar.HOUR_OF_DAY),mStopSearchCalendar.get(Calendar.MINUTE),0);
                    btnStopDate.setText(sdfDate.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        TimePickerDialog.OnTimeSetListener startTimeOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change; seconds stay at the zero set when the dialog
                // opened.
                mStartSearchCalendar.set(mStartSearchCalendar.get(Calendar.YEAR),mStartSearchCalendar.get(Calendar.MONTH),mStartSearchCalendar.get(Calendar.DAY_OF_MONTH),hourOfDay,minute);
                btnStartTime.setText(sdfTime.format(mStartSearchCalendar.getTime()));
                if (mStartSearchCalendar.after(mStopSearchCalendar)){
                    mStopSearchCalendar.setTimeInMillis(mStartSearchCalendar.getTimeInMillis());
                    btnStopTime.setText(sdfTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };
        TimePickerDialog.OnTimeSetListener showStopTimeDialog = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // As with the date, a stop time before the start is ignored, and an equal one is
                // kept.
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.set(mStopSearchCalendar.get(Calendar.YEAR),mStopSearchCalendar.get(Calendar.MONTH),mStopSearchCalendar.get(Calendar.DAY_OF_MONTH),hourOfDay,minute,0);
                if (tempCalendar.after(mStartSearchCalendar) || tempCalendar.equals(mStartSearchCalendar)){
                    mStopSearchCalendar.set(mStopSearchCalendar.get(Calendar.YEAR),mStopSearchCalendar.get(Calendar.MONTH),mStopSearchCalendar.get(Calendar.DAY_OF_MONTH),hourOfDay,minute);
                    btnStopTime.setText(sdfTime.format(mStopSearchCalendar.getTime()));
                }
            }
        };

        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The pickers open at the current date or time, not at the value already chosen.
                DatePickerDialog dlg = new DatePickerDialog(EventListActivity.this,AlertDialog.THEME_HOLO_LIGHT,startDateOnDateSetListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });
        btnStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dlg = new TimePickerDialog(EventListActivity.this,AlertDialog.THEME_HOLO_LIGHT,startTimeOnTimeSetListener,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true);
                dlg.show();
            }
        });
        btnStopDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dlg = new DatePickerDialog(EventListActivity.this,AlertDialog.THEME_HOLO_LIGHT,stopDateOnDateSetListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                dlg.show();
            }
        });
        btnStopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                TimePickerDialog dlg = new TimePickerDialog(EventListActivity.this,AlertDialog.THEME_HOLO_LIGHT,showStopTimeDialog,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true);
                dlg.show();
            }
        });
        // Searches the chosen range; the request type still comes from the tab's searchEventType.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long startTime = mStartSearchCalendar.getTimeInMillis();
                long endTime = mStopSearchCalendar.getTimeInMillis();
                searchEventList(startTime, endTime, 1);
                dlg.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // The dialog is shown only after all its buttons have listeners.
        dlg.show();
    }
}
