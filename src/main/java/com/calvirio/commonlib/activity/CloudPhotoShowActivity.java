/*
 * Shows a set of cloud photos, one per page, in a horizontally scrolling gallery that wraps
 * around; the photo paths arrive in the launch intent. onCreate picks the camera with the given
 * uid and copies the paths into the static pathsrcs list. It then starts the gallery far from
 * index zero so it can scroll both ways. GalleryAdapter maps each virtual position back to a path
 * with a modulo and fetches the bitmap through DownloadImageUtil, posting it to a handler. The
 * selection listener keeps currentposition and the header title in step, and the share menu item
 * reads currentposition.
 */
package com.calvirio.commonlib.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.MyGallery;
import com.calvirio.commonlib.controller.MyImageView;
import com.calvirio.commonlib.util.DownloadImageUtil;
import com.calvirio.commonlib.util.ImageFetcher;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudPhotoShowActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Index into pathsrcs of the selected view. Share reads it.
     */
    public int currentposition = 0;
    /**
     * Ids of the two action-bar items added in onCreateOptionsMenu and compared with
     * item.getItemId().
     */
    private static final int OPT_MENU_ITEM_SHARE = 1;
    private static final int OPT_MENU_ITEM_DELETE = 2;
    private GalleryAdapter galleryAdapter;
    private String dev_uid;
    /**
     * Screen size in pixels, filled from DisplayMetrics at the end of onCreate and passed to every
     * MyImageView the adapter builds.
     */
    public static int screenWidth;
    public static int screenHeight;
    private MyGallery gallery;
    private int width;
    private int height;
    HeaderView title;
    private File[] files;
    /**
     * Static list rebuilt on each onCreate; the adapter, the selection listener and the share item
     * all index into it.
     */
    public static List<String> pathsrcs;
    ImageFetcher imageFetcher;

    private int mposition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        needConnect = false;
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            getWindow().getDecorView().setSystemUiVisibility(View. SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        }

        // The launch intent must carry extras, since a null bundle here would throw on getString;
        // camera_uid picks the camera below.
        Bundle extras = getIntent().getExtras();
        dev_uid = extras.getString("camera_uid");

        // Uids match ignoring case and the first match ends the loop; if none matches, camera is
        // not assigned here.
        List<IMyCamera> cl = TwsDataValue.cameraList();
        for (IMyCamera c : cl) {
            if (c.getUid().equalsIgnoreCase(dev_uid)) {
                camera = c;
                camera.clearEventNum(CloudPhotoShowActivity.this, 0);
                break;
            }
        }

        setContentView(R.layout.activity_cloud_photo_show);
        initView();

        extras = getIntent().getExtras();
        String[] strings = extras.getStringArray("photos");
        width = extras.getInt("width");
        height = extras.getInt("height");

        // Paths keep the order of the photos array, so adapter index i shows strings[i]; a null or
        // empty array leaves the list empty and the adapter count at 0.
        pathsrcs = new ArrayList<String>();
        DownloadImageUtil downloadImageUtil = new DownloadImageUtil();
        String path;
        if (strings != null && strings.length > 0) {
            for (int i=0;i<strings.length;i++) {
                pathsrcs.add(strings[i]);
                path = strings[i];

            }
        }

        gallery = (MyGallery) findViewById(R.id.gallery);
        // 取消竖直方向上的淡入淡出效果
        gallery.setVerticalFadingEdgeEnabled(false);
        // 取消水平方向上的淡入淡出效果
        gallery.setHorizontalFadingEdgeEnabled(false);

        galleryAdapter = new GalleryAdapter(this);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The gallery reports virtual positions, so the modulo brings them back into
                // pathsrcs; the view's tag, set in getView, becomes the header title.
                currentposition = position % pathsrcs.size();
                if (view != null)
                    title.setTitle((String) view.getTag());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mposition = 0;
        // Starting at size*200 leaves room to scroll left as well as right: with 3 photos the
        // selection is 600, and 600 % 3 = 0 shows the first photo.
        gallery.setSelection(0 + pathsrcs.size() * 200);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void initView() {
        super.initView();
         title = (HeaderView) findViewById(R.id.header);
         title.setTitle("");
         title.setTitleTextSize(14);

    }

    public void doClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    public class GalleryAdapter extends BaseAdapter {

        private Context context;

        public GalleryAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            // Zero or one photo gives the real count; two or more report Integer.MAX_VALUE so the
            // gallery acts as an endless strip that getView folds back with position % size.
            return pathsrcs.size() <= 1 ? pathsrcs.size() : Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Created on the thread that builds the adapter, which is onCreate's thread, so bitmaps
         * from the download callback are set on their views through that thread's looper; message
         * what 0 carries {MyImageView, Bitmap} in obj.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Object []objs = (Object[]) msg.obj;
                    ((MyImageView)objs[0]).setImageBitmap((Bitmap) objs[1]);
                }
                super.handleMessage(msg);
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Example: with 4 photos, virtual position 803 gives index 3, the last path.
            int index = (position % pathsrcs.size());
            final String path = pathsrcs.get(index);

            MyImageView image = new MyImageView(context, width, height, screenWidth, screenHeight);
            image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The name is the text after the last slash, cut before the last '?' when the path
            // holds one past its first character; for .../cam/p01.jpg?sig=x the name is p01.jpg.
            String name = "";
            if(path.lastIndexOf("?")>0){
                name = path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("?"));
            }
            else{
                name = path.substring(path.lastIndexOf("/")+1);
            }
            // The tag reads name(index+1/size), e.g. p01.jpg(2/4) for index 1 of 4; the selection
            // listener shows it as the title.
            image.setTag(name+"("+(index+1)+"/"+pathsrcs.size()+")");

            DownloadImageUtil downloadImageUtil = new DownloadImageUtil();
            // the picture is downloaded (or taken from the cache, named by its path) and set by the handler
            VideoPlayTimes photo = new VideoPlayTimes();
            photo.setEventIndex(path);
            photo.setEventTime(System.currentTimeMillis());
            // The lambda sends the view and bitmap to handler whatever thread DownloadCache calls
            // it on; its state argument is not read.
            downloadImageUtil.DownloadCache(context, camera, path, photo, (state, bmp) -> handler.obtainMessage(0, new Object[]{image, bmp}).sendToTarget());

            return image;
        }

    }

    /**
     * Pinch state used by onTouch: finger spacing at the last applied step, the latest spacing,
     * whether a two-finger gesture is active, and the scale applied so far, starting at 1.
     */
    float beforeLenght = 0.0f;
    float afterLenght = 0.0f;
    boolean isScale = false;
    float currentScale = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking with 0xFF drops the pointer index bits, so secondary-finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & 0xFF) {
            case MotionEvent.ACTION_DOWN:

                break;

            case MotionEvent.ACTION_UP:

                break;
            // 多点触摸
            case MotionEvent.ACTION_POINTER_DOWN:
                // Scaling starts only when the second finger lands more than 5 px from the first.
                beforeLenght = spacing(event);
                if (beforeLenght > 5f) {
                    isScale=true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isScale) {
                    // Spacings under 5 px are ignored. A change of more than 5 px scales by
                    // gap/854: fingers moving from 200 to 285 px apart give 85/854 ≈ 0.0995, so
                    // currentScale goes from 1 to about 1.0995 and the selected view is resized to
                    // 527 × 938.
                    afterLenght = spacing(event);
                    if (afterLenght < 5f) {
                        break;
                    }
                    float gapLenght = afterLenght - beforeLenght;
                    if (gapLenght == 0) {
                        return false;
                    } else if (Math.abs(gapLenght) > 5f) {
                        float scaleRatio = gapLenght / 854f;
                        Animation anim = new ScaleAnimation(currentScale, currentScale + scaleRatio, currentScale, currentScale + scaleRatio, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(100);
                        anim.setFillAfter(true);
                        anim.setFillEnabled(true);
                        currentScale += scaleRatio;
                        gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int) (480 * currentScale), (int) (854 * currentScale)));

                        // The baseline moves only when a step is applied, so small moves add up
                        // until they pass 5 px.
                        beforeLenght = afterLenght;
                    }
                    // Returning true consumes the move while a pinch is active.
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a secondary finger ends the pinch; currentScale is kept for the next
                // one.
                isScale=false;
                break;
        }
        return false;
    }

    /**
     * 计算两指之间的距离
     */
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so at least two pointers must be down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, OPT_MENU_ITEM_SHARE, 1, "share").setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, OPT_MENU_ITEM_DELETE, 2, "delete").setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == OPT_MENU_ITEM_SHARE) {
            // Shares the path at currentposition, the index kept by the selection listener.
            TwsTools.showShare(CloudPhotoShowActivity.this, false, null, false, pathsrcs.get(currentposition), null);

        }
        // Every item reports as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }
}
