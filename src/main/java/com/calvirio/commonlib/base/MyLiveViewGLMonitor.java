/*
 * Custom View that draws the latest Bitmap from one channel of an attached TutkCamera into a
 * movable, zoomable rectangle. attachCamera registers a listener that stores each matching frame
 * and posts a redraw. onDraw maps left, bottom, width and height (bottom measured up from the
 * view's bottom edge) into a destination rectangle, letterboxed when fixedScale is set. The screen
 * drives zoom through setMatrix and the touch mode through setState. In state 1, single-finger
 * moves pan through MonitorDragHelper; otherwise single-finger events go to a GestureDetector that
 * forwards them to the screen's listener. onSizeChanged resets the matrix to the view's new size.
 */
package com.calvirio.commonlib.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TutkCamera;

/**
 * TUTK 摄像机的视频画面（直播、SD 卡回放、云回放）。
 * attachCamera 后显示摄像机送来的每一帧 Bitmap；画面按 left / bottom / width / height 的矩阵放大和拖动，
 * 和 Fish_HiGLMonitor 一样：state 1 时拖动放大后的画面（代码在 MonitorDragHelper 里共用），state 0 时交给手势。
 * 缩放由界面自己算好后调用 setMatrix。
 */
public class MyLiveViewGLMonitor extends View {

    /**
     * The view's own size once it is laid out; it bounds the zoom cap in setMatrix and the drag
     * clamping.
     */
    public int screen_width;
    public int screen_height;
    public int width;
    public int height;
    public int left;
    public int bottom;

    /**
     * The display size is captured once here and read only by resizeVideoWrapper.
     */
    private final int phoneScreenWidth;
    private final int phoneScreenHeight;

    private TutkCamera mCamera;
    private int mChannel;
    /**
     * Written by frameListener and read in onDraw, which copies it to a local so one draw uses a
     * single bitmap.
     */
    private Bitmap mFrame;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrcRect = new Rect();
    private final RectF mDstRect = new RectF();

    /**
     * Starts at 1, so setMatrix caps the picture at the view size until setMaxZoom raises the
     * limit.
     */
    private float maxZoom = 1.0f;
    /** true：按画面比例显示（留黑边）；false：铺满 */
    private boolean fixedScale = true;

    /**
     * 0: touches go to the gesture detector, 1: dragging the picture
     */
    private int state = 0;
    /** 0 按下，1 单指拖动，2 双指缩放（由界面设置） */
    private int touchMoved;

    private View.OnTouchListener mMonitorOnTouchListener;
    private GestureDetector.OnGestureListener mMonitorGestureListener;
    private final GestureDetector mGestureDetector;
    /**
     * Moves shorter than 20 pixels on both axes do not pan.
     */
    private final MonitorDragHelper dragHelper = new MonitorDragHelper(20);

    public MyLiveViewGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        phoneScreenWidth = dm.widthPixels;
        phoneScreenHeight = dm.heightPixels;
        // Until the view is laid out the screen is the display; onSizeChanged replaces it.
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without a screen listener, onDown reports handled and the other callbacks report
                // not handled; onTouchEvent ignores the detector's result either way.
                return mMonitorGestureListener == null || mMonitorGestureListener.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return mMonitorGestureListener != null && mMonitorGestureListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return mMonitorGestureListener != null && mMonitorGestureListener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mMonitorGestureListener != null && mMonitorGestureListener.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mMonitorGestureListener != null) {
                    mMonitorGestureListener.onLongPress(e);
                }
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (mMonitorGestureListener != null) {
                    mMonitorGestureListener.onShowPress(e);
                }
            }
        });
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
        // Until layout, this fills the whole display size.
        initMatrix();
    }

    /*************************************摄像机*******************************************/

    /**
     * 绑定摄像机的一个通道，之后显示它送来的画面
     */
    public void attachCamera(TutkCamera camera, int channel) {
        // Only a different previous camera is unregistered. Reattaching the same camera with
        // another channel just changes mChannel, and frameListener filters frames by it.
        if (mCamera != null && mCamera != camera) {
            mCamera.unregisterIOTCListener(frameListener);
        }
        mCamera = camera;
        mChannel = channel;
        if (camera != null) {
            camera.registerIOTCListener(frameListener);
        }
    }

    public void deattachCamera() {
        if (mCamera != null) {
            mCamera.unregisterIOTCListener(frameListener);
        }
        mCamera = null;
        // Clearing the frame makes the next draw show only the background; postInvalidate may be
        // called from any thread.
        mFrame = null;
        postInvalidate();
    }

    /**
     * 云台控制，命令交给绑定的摄像机
     */
    public void ptz(int cmd) {
        if (mCamera != null) {
            mCamera.ptz(cmd);
        }
    }

    /**
     * 按摄像机画面比例调整视频外框
     */
    public void resizeVideoWrapper(TutkCamera camera) {
        // camera must be non-null, because its ratio is read directly.
        MonitorDragHelper.resizeVideoWrapper(this, phoneScreenWidth, phoneScreenHeight, camera.getVideoRatio(getContext()));
    }

    private final IIOTCListener frameListener = new IIOTCListener() {
        @Override
        public void receiveFrameData(IMyCamera pCamera, int sessionChannel, Bitmap bmpFrame) {
            // Frames from another camera or channel are dropped: after attachCamera(cam, 1), a
            // frame for channel 0 is ignored.
            if (pCamera != mCamera || sessionChannel != mChannel || bmpFrame == null) {
                return;
            }
            mFrame = bmpFrame;
            // postInvalidate schedules the redraw on the UI thread whichever thread delivers the
            // frame.
            postInvalidate();
        }

        @Override
        public void receiveChannelInfo(IMyCamera pCamera, int sessionChannel, int resultCode) {
        }

        @Override
        public void receiveSessionInfo(IMyCamera pCamera, int resultCode) {
        }

        @Override
        public void receiveFrameInfo(IMyCamera pCamera, int sessionChannel, long bitRate, int frameRate,
                                     int onlineNumber, int incompleteFrameCount, int lostIncompleteFrameCount) {
        }

        @Override
        public void receiveRecordingData(IMyCamera pCamera, int sessionChannel, int recordingTime, String path) {
        }

        @Override
        public void receiveIOCtrlData(IMyCamera pCamera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        }

        @Override
        public void initSendAudio(IMyCamera pCamera, boolean necessaryToCallback) {
        }

        @Override
        public void receiveRGBData(IMyCamera pCamera, int sessionChannel, byte[] rgb, int width, int height) {
        }

        @Override
        public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length,
                                             byte[] infoArray, int infoLength) {
        }
    };

    /*************************************矩阵*******************************************/

    /**
     * 回到不放大的画面
     */
    public void initMatrix() {
        left = 0;
        bottom = 0;
        width = screen_width;
        height = screen_height;
        // Resetting state to 0 also sends touches back to the gesture detector.
        state = 0;
        invalidate();
    }

    /**
     * 设置画面位置和大小（bottom 为画面底边到 View 底边的距离），最大放大倍数之外的部分不放大
     */
    public void setMatrix(int left, int bottom, int width, int height) {
        // The cap applies only when maxZoom is at least 1: a 1080-wide view with maxZoom 4 turns
        // width 5000 into 4320. left and bottom are not re-clamped here.
        if (maxZoom >= 1.0f) {
            if (width > screen_width * maxZoom) {
                width = (int) (screen_width * maxZoom);
            }
            if (height > screen_height * maxZoom) {
                height = (int) (screen_height * maxZoom);
            }
        }
        this.left = left;
        this.bottom = bottom;
        this.width = width;
        this.height = height;
        invalidate();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setSetFixedScale(boolean fixedScale) {
        this.fixedScale = fixedScale;
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTouchMove() {
        return touchMoved;
    }

    public void setTouchMove(int touchMoved) {
        this.touchMoved = touchMoved;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored, so a collapsed view does not shrink the matrix to nothing. Any
        // real size change discards the current zoom and pan.
        if (w > 0 && h > 0) {
            screen_width = w;
            screen_height = h;
            initMatrix();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = mFrame;
        // Without a frame nothing is drawn, so the view's background (a snapshot or plain colour) shows.
        if (frame == null || frame.isRecycled() || width <= 0 || height <= 0) {
            return;
        }
        // Converts bottom into a top edge: view height 600, bottom -200 and height 1000 give top
        // -200.
        float top = getHeight() - bottom - height;
        mDstRect.set(left, top, left + width, top + height);
        if (fixedScale) {
            // The smaller ratio makes the frame fit inside: a 1080x1080 rectangle with a 1920x1080
            // frame gives scale 0.5625, a 1080x607.5 picture centred 236.25 below the top.
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            float w = frame.getWidth() * scale;
            float h = frame.getHeight() * scale;
            mDstRect.set(left + (width - w) / 2, top + (height - h) / 2, left + (width + w) / 2, top + (height + h) / 2);
        }
        // The whole bitmap is the source, so any cropping comes only from the destination
        // rectangle reaching past the view.
        mSrcRect.set(0, 0, frame.getWidth(), frame.getHeight());
        canvas.drawBitmap(frame, mSrcRect, mDstRect, mPaint);
    }

    /*************************************触摸*******************************************/

    public void setMonitorOnTouchListener(View.OnTouchListener listener) {
        mMonitorOnTouchListener = listener;
    }

    public void setMonitorGestureListener(GestureDetector.OnGestureListener listener) {
        mMonitorGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The screen's listener sees every event first (it tracks pinch zoom and sets touchMoved);
        // its return value is ignored.
        if (mMonitorOnTouchListener != null) {
            mMonitorOnTouchListener.onTouch(this, event);
        }
        int pointerCount = event.getPointerCount();
        if (state == 1) {
            // Events with two fingers in drag mode are consumed and never pan.
            if (pointerCount == 2) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragHelper.onDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While touchMoved is 2 (pinching), moves are swallowed and the picture stays put.
                    if (touchMoved != 2 && dragHelper.onMove(event, left, bottom, width, height, screen_width, screen_height)) {
                        setMatrix(dragHelper.left, dragHelper.bottom, width, height);
                    }
                    break;
                default:
                    break;
            }
            // Up and cancel need no handling; returning true keeps this view receiving the rest of
            // the gesture.
            return true;
        }
        // Extra fingers in gesture mode are consumed and never reach the detector.
        if (pointerCount > 1) {
            return true;
        }
        // The detector's result is ignored and true is returned, so the view always receives the
        // whole event stream.
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
