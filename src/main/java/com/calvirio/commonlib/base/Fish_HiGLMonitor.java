/*
 * Video view for fisheye and pan-tilt cameras that turns touches into drags, gestures and camera
 * commands. onTouch routes each event by the state field: state 1 drags the picture through
 * dragHelper and redraws it with setMatrix, and state 0 hands single-finger events to a
 * GestureDetector, which calls back onScroll, onFling and onDoubleTap here. Scroll, double-tap and
 * fisheye flings go to a FishEyeHiGLMonitorHelper, which setCamera creates, so setCamera must run
 * before those gestures arrive. The width, height, left and bottom fields are shared between the
 * resize methods and the drag and gesture code.
 */
package com.calvirio.commonlib.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hichip.base.HiLog;
import com.hichip.content.HiChipDefines;
import com.hichip.control.BaseFishHiGLMonitor;
import com.hichip.control.HiGLMonitor;
import com.calvirio.commonlib.activity.hichip.Fish_LiveView_HichipActivity;
import com.calvirio.commonlib.activity.hichip.Fish_PlaybackLocal_HichipActivity;
import com.calvirio.commonlib.activity.hichip.Fish_Playback_HichipActivity;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.util.FishEyeHiGLMonitorHelper;

public class Fish_HiGLMonitor extends BaseFishHiGLMonitor implements
		View.OnTouchListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	public static int centerPoint;

	int phoneScreenWidth;
	int phoneScreenHeight;

	/**
	 * Picks the top offset and the double-tap handler by the hosting activity's class; any
	 * activity that is neither live view nor remote playback is treated as local playback. The
	 * view registers itself with the base View and also stores itself as mOnTouchListener, which
	 * onTouch skips so it does not recurse.
	 */
	public Fish_HiGLMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, this);
		super.setOnTouchListener(this);
		setOnTouchListener(this);
		this.setFocusable(true);
		this.setClickable(true);
		this.setLongClickable(true);

		activity = (Activity) context;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.screen_width = dm.widthPixels;
		this.screen_height = dm.heightPixels;
		this.phoneScreenHeight = dm.heightPixels;
		this.phoneScreenWidth = dm.widthPixels;

		if (activity instanceof Fish_LiveView_HichipActivity) {
			// Example: 75 dp at density 2.0 is 150 px, plus a 48 px status bar gives 198 px, which
			// the fisheye helper receives as pxTopview.
			pxTopview = TwsTools.dip2px(getContext(), 75.0F) + getStatusBarHeight();
			onDoubleTapViewHandler = new FishEyeHiGLMonitorHelper.OnDoubleTapViewHandler() {
				
				@Override
				public void onViewModelDoubleTap(int ptzOption) {
					((Fish_LiveView_HichipActivity) activity).selectViewMode(ptzOption);
				}

				@Override
				public void onCruiseDoubleTap() {
					//重置巡航按钮
					((Fish_LiveView_HichipActivity) activity).reInitCruiseBtn();
				}

				@Override
				public void setIsZoom(boolean is) {
					mIsZoom = is;
				}

				@Override
				public boolean getIsZoom() {
					return mIsZoom;
				}

				@Override
				public void setPosition(int position) {
					mSetPosition = position;
				}

				@Override
				public int getPosition() {
					return mSetPosition;
				}
			};
		} else if (activity instanceof Fish_Playback_HichipActivity) {
			pxTopview = TwsTools.dip2px(getContext(), 65.0F) + getStatusBarHeight();
			onDoubleTapViewHandler = new FishEyeHiGLMonitorHelper.OnDoubleTapViewHandler() {
				
				@Override
				public void onViewModelDoubleTap(int ptzOption) {
					((Fish_Playback_HichipActivity) activity).selectViewMode(ptzOption);
				}

				@Override
				public void setIsZoom(boolean is) {
					mIsZoom = is;
				}

				@Override
				public boolean getIsZoom() {
					return mIsZoom;
				}

				@Override
				public void setPosition(int position) {
					mSetPosition = position;
				}

				@Override
				public int getPosition() {
					return mSetPosition;
				}

				@Override
				public void onCruiseDoubleTap() {
					
				}
			};
		} else {
			pxTopview = TwsTools.dip2px(getContext(), 40.0F) + getStatusBarHeight();
			onDoubleTapViewHandler = new FishEyeHiGLMonitorHelper.OnDoubleTapViewHandler() {
				
				@Override
				public void onViewModelDoubleTap(int ptzOption) {
					((Fish_PlaybackLocal_HichipActivity) activity).selectViewMode(ptzOption);
				}

				@Override
				public void setIsZoom(boolean is) {
					mIsZoom = is;
				}

				@Override
				public boolean getIsZoom() {
					return mIsZoom;
				}

				@Override
				public void setPosition(int position) {
					mSetPosition = position;
				}

				@Override
				public int getPosition() {
					return mSetPosition;
				}

				@Override
				public void onCruiseDoubleTap() {
					
				}
			};
		}

	}

	/**
	 * Reads the platform's status_bar_height dimension; if the resource id is not found, the
	 * result stays 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}


	private View.OnTouchListener mOnTouchListener;
	private HiGLMonitor timeMonitor;

	public int getTouchMove() {
		return touchMoved;
	}

	/**
	 * A value of 2 makes onTouch ignore ACTION_MOVE while dragging.
	 */
	public void setTouchMove(int touchMoved) {
		this.touchMoved = touchMoved;
	}

	private int touchMoved;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 0: touches go to the gesture detector, 1: dragging the picture
	 */
	private int state = 0;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	float resetHeight, resetWidth;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The stored listener, unless it is this view itself, sees every event first, and its
		// return value is ignored.
		if (mOnTouchListener != null && mOnTouchListener != this)
			mOnTouchListener.onTouch(v, event);
		int pointerCount = event.getPointerCount();
		// While dragging, a two-finger event is left unconsumed, and every other event is consumed
		// even when its action has no case.
		if (state == 1) {
			if (pointerCount == 2) {
				return false;
			}
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					dragHelper.onDown(event);
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMoved == 2) {
						break;
					} else {
						HiLog.e("mMonitor.ACTION_MOVE");
						// The helper computes the new offset from the current rectangle and screen
						// size; a false result leaves left and bottom unchanged and the event
						// unconsumed.
						if (!dragHelper.onMove(event, left, bottom, width, height, screen_width, screen_height)) {
							return false;
						}
						left = dragHelper.left;
						bottom = dragHelper.bottom;
						setMatrix(left, bottom, width, height);
						break;
					}

				case MotionEvent.ACTION_UP:
					break;
			}
			return true;
		} else if (state == 0) {
			// Extra pointers are consumed here so a pinch never reaches the detector as a scroll
			// or fling.
			if (pointerCount > 1)
				return true;
			return mGestureDetector.onTouchEvent(event); // 取出消化事件
		}
		return true;
	}

	/**
	 * Drag threshold 20 pixels; the drag code is shared with MyLiveViewGLMonitor.
	 */
	private MonitorDragHelper dragHelper = new MonitorDragHelper(20);
	public int screen_width;
	public int screen_height;
	public int width;
	public int height;
	public int left;
	public int bottom;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Records the rectangle that drags and gestures start from; it does not redraw by itself.
	 */
	public void saveMatrix(int left, int bottom, int width, int height) {
		this.left = left;
		this.bottom = bottom;
		this.width = width;
		this.height = height;
	}

	/**
	 * Makes the window fullscreen and free of layout limits, then grows the reset size. The first
	 * call starts it at the display size, and each call adds 100 to both sides: on a 1080x1920
	 * display, one call gives 1180x2020 and a second gives 1280x2120.
	 */
	public void setView() {
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		activity.getWindow().setAttributes(params);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float densityHeight = metrics.heightPixels;
		float densityWidth = metrics.widthPixels;

		if (resetWidth == 0) {
			resetWidth = densityWidth;
			resetHeight = densityHeight;
		}
		resetWidth = resetWidth + 100;
		resetHeight = resetHeight + 100;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Static, so the chip-version choice made in onFling applies to every instance.
	 */
	public static int PTZ_STEP = 50;

	private GestureDetector mGestureDetector;
	private static final int FLING_MIN_DISTANCE = 50;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The full-screen flag, current size and top offset let the helper map touch points
			// onto the picture.
			return fishHelper.onScroll(e1, e2, distanceX, distanceY,
					getMisFullScreen(), width, height, pxTopview);
	}

	public FishEyeHiGLMonitorHelper.ThreadGesture getMthreadGesture() {
		return fishHelper.mthreadGesture;
	}

	public FishEyeHiGLMonitorHelper.ThreadGesture getMthreadGesture_2() {
		return fishHelper.mthreadGesture_2;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// With no camera nothing is sent and the fling is not consumed; a wall-mounted camera
		// consumes the fling and sends nothing.
		if (mCamera==null){
			return false;
		}
		if (mCamera!=null && mCamera.isWallMounted()) {
			return true;
		}
		// Chip version 1 gets step 25; every other version gets 50.
		PTZ_STEP = (mCamera.getChipVersion() == 1) ? 25 : 50;

		// Flings only act in gesture mode; in drag mode they are consumed and ignored.
		if (state == 0) {
			if (!mCamera.isFishEye()) {
				// A direction is chosen only when the displacement along an axis exceeds 50 px and
				// that axis has the larger velocity. Example: start x 300, end x 200, velocityX
				// -800, velocityY 100 picks this branch. The second parseContent argument is 1, 2,
				// 3 or 4 for left, right, up and down.
				if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > Math
						.abs(velocityY))) {// 向左手势x轴坐标
					mCamera.sendIOCtrl(
							33025,
							HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(0,
									1,
									1,
									(short) PTZ_STEP, (short) PTZ_STEP));
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > Math.abs(velocityY)) {// 向右手势x轴坐标
					mCamera.sendIOCtrl(
							33025,
							HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(0,
									2,
									1,
									(short) PTZ_STEP, (short) PTZ_STEP));
				} else if ((e1.getY() - e2.getY() > FLING_MIN_DISTANCE && Math
						.abs(velocityY) > Math.abs(velocityX))) {// 向上手势y轴坐标
					mCamera.sendIOCtrl(
							33025,
							HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(0,
									3,
									1,
									(short) PTZ_STEP, (short) PTZ_STEP));
				} else if ((e2.getY() - e1.getY() > FLING_MIN_DISTANCE && Math
						.abs(velocityY) > Math.abs(velocityX))) {// 向下手势y轴坐标
					mCamera.sendIOCtrl(
							33025,
							HiChipDefines.HI_P2P_S_PTZ_CTRL.parseContent(0,
									4,
									1,
									(short) PTZ_STEP, (short) PTZ_STEP));
				}
			} else {
				// Fisheye cameras hand the fling to the helper along with the drag state and touch
				// mode.
				fishHelper.onFling(e1, e2, velocityX, velocityY, state,
						getTouchMove(), getMisFullScreen(),
						width, height, pxTopview);
			}

		}
		return true;
	}


	private FishEyeHiGLMonitorHelper fishHelper;

	/**
	 * Replaces the gesture helper with a new one bound to this camera and the activity's
	 * double-tap handler.
	 */
	public void setCamera(HichipCamera mCamera) {
		this.mCamera = mCamera;
		setFishHelper();
	}
	Matrix matrix = new Matrix();


	/**
	 * The double-tap handlers read and write this value and mIsZoom for the fisheye helper.
	 */
	public int mSetPosition = 0;
	public boolean mIsZoom = false;


	private void setFishHelper() {
		fishHelper = new FishEyeHiGLMonitorHelper(this, activity, mCamera);
		fishHelper.setOnDoubleTapViewHandler(onDoubleTapViewHandler);
	}

	/**
	 * Stores the listener instead of registering it, so onTouch can call it before its own routing
	 * and ignore its return value.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		mOnTouchListener = l;
	}

	private HichipCamera mCamera = null;
	private Activity activity;


	private int pxTopview;

	private FishEyeHiGLMonitorHelper.OnDoubleTapViewHandler onDoubleTapViewHandler;


	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The helper decides from the tap position and current size which view mode to select.
		return fishHelper.onDoubleTap(e,  getMisFullScreen(), width, height, pxTopview);
	}

	/**
	 * Reads the static full-screen flag of the hosting activity's class, using the same three-way
	 * split as the constructor.
	 */
	private int getMisFullScreen() {
		if (activity instanceof Fish_LiveView_HichipActivity) {
			return Fish_LiveView_HichipActivity.misFullScreen;
		} else if (activity instanceof Fish_Playback_HichipActivity) {
			return Fish_Playback_HichipActivity.misFullScreen;
		} else {
			return Fish_PlaybackLocal_HichipActivity.misFullScreen;
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}


	/**
	 * Delegates to the drag helper, which sizes the view from the screen size taken at
	 * construction and the camera's video ratio.
	 */
	public void resizeVideoWrapper(IMyCamera currentCamera) {
		MonitorDragHelper.resizeVideoWrapper(this, phoneScreenWidth, phoneScreenHeight, currentCamera.getVideoRatio(getContext()));
	}

	/**
	 * Makes the parent, which must be a RelativeLayout, square. In landscape the side is the
	 * screen height; in portrait it is the smaller of the screen width and toolbarHeight. Example:
	 * width 1080 and toolbarHeight 900 give 900, while toolbarHeight 1200 gives 1080. The side is
	 * also stored as width and height for the gesture code.
	 */
	public void setFishEyesResizeVideoScreenSize(IMyCamera currentCamera,int toolbarHeight) {
		RelativeLayout mVideoWrapper = (RelativeLayout) getParent();
		ViewGroup.LayoutParams videoWrapperLP = mVideoWrapper.getLayoutParams();
		if (phoneScreenWidth > phoneScreenHeight) {
			videoWrapperLP.height = phoneScreenHeight;
			videoWrapperLP.width = phoneScreenHeight ;
			SetScreenSize(phoneScreenHeight, phoneScreenHeight);
			width = height = phoneScreenHeight;
			mVideoWrapper.setLayoutParams(videoWrapperLP);
			
		} else {
			if(phoneScreenWidth > toolbarHeight){
				videoWrapperLP.height = toolbarHeight;
				videoWrapperLP.width = toolbarHeight;
				height = width =toolbarHeight;
				SetScreenSize(toolbarHeight, toolbarHeight);
			}else{
				videoWrapperLP.height = phoneScreenWidth;
				videoWrapperLP.width = phoneScreenWidth;
				height = width =phoneScreenWidth;
				SetScreenSize(phoneScreenWidth, phoneScreenWidth);
			}

			mVideoWrapper.setLayoutParams(videoWrapperLP);
		}
	}


	/**
	 * A margin of 0 centres the view on both axes; any other margin keeps it at the default
	 * position, pushed down by marginTop. The new size is stored for the drag and gesture code.
	 */
	public void reSize(int size, int height, int marginTop) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				size, height);
		if (marginTop==0){
			param.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
			param.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		}
		param.setMargins(0, marginTop, 0, 0);
		setLayoutParams(param);
		this.width = size;
		this.height = height;
	}


}
