/*
 * Runs the live picture of one HiChip camera. onCreate binds the camera and registers for its
 * callbacks. onResume attaches the monitor and either starts the stream or connects, and onPause
 * stops the stream and detaches the monitor. Camera callbacks arrive through the IIOTCListener
 * methods and are turned into handler messages that run on the main thread. There a session change
 * refreshes the status line, and a device-ability reply rebuilds the monitor layout. The static
 * view-mode helpers are also called by the local file screen and work on whatever camera and
 * monitor they are given.
 */
package com.calvirio.commonlib.activity.hichip;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.hichip.content.HiChipDefines;
import com.hichip.control.HiGLMonitor;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.base.Fish_HiGLMonitor;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.view.TwsTintImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * HiChip实时画面: the camera list opens it with camera_uid. Shows the camera's picture on a Fish_HiGLMonitor
 * (fisheye view modes and cruise for fisheye cameras), its connection state, the settings hub (header icon)
 * and the SD-card playback of the last hour (Fish_Playback_HichipActivity).
 */
public class Fish_LiveView_HichipActivity extends BaseActivity implements IIOTCListener {
	// Handler codes: replies use their command number as `what`, so the private codes stay negative.
	private static final int HANDLE_MESSAGE_SESSION_STATE = -1879048191;

	/**
	 * 1 portrait (square picture below the header), 2 landscape full screen; read by Fish_HiGLMonitor.
	 */
	public static int misFullScreen = 1;// 不全屏

	/**
	 * Set only in onCreate; it stays null when the screen closed early, which onResume, onPause
	 * and onDestroy check for.
	 */
	private HichipCamera mCamera;
	private Fish_HiGLMonitor mMonitor;
	private TextView txt_state;
	private View videoProgressBar;
	private TextView btn_cruise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// camera comes from BaseActivity; any other camera type closes the screen before a layout
		// is set, so no view is ever looked up.
		if (!(camera instanceof HichipCamera)) {
			finish();
			return;
		}
		mCamera = (HichipCamera) camera;
		setContentView(R.layout.activity_fish_liveview_hichip);
		initView();
		mCamera.registerIOTCListener(this);
	}

	@Override
	protected void initView() {
		setTitle(mCamera.getNickName());
		super.initView();
		HeaderView headerView = (HeaderView) findViewById(R.id.header);
		//设置右边按钮的点击事件：进入设置
		headerView.setRightIcon(R.drawable.room_ico_set, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(Fish_LiveView_HichipActivity.this, DeviceSetting_DgActivity.class);
				in.putExtra("camera_uid", mCamera.getUid());
				startActivity(in);
			}
		});
		txt_state = (TextView) findViewById(R.id.txt_state);
		videoProgressBar = findViewById(R.id.videoProgressBar);
		btn_cruise = (TextView) findViewById(R.id.btn_cruise);
		mMonitor = (Fish_HiGLMonitor) findViewById(R.id.monitor_live_view);
		mMonitor.setCamera(mCamera);

		// Landscape: the picture takes the whole screen (what the monitor's gestures expect for 2).
		misFullScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
		int bars = misFullScreen == 2 ? View.GONE : View.VISIBLE;
		headerView.setVisibility(bars);
		txt_state.setVisibility(bars);
		findViewById(R.id.ll_live_buttons).setVisibility(bars);
		doFullScreenStatusBar(misFullScreen == 1);
		// initMonitor and refreshState rely on misFullScreen and the views found above, so they
		// run last.
		initMonitor();
		refreshState();
	}

	/**
	 * Picture size and fisheye modes; run again once the camera has reported its abilities after login.
	 */
	private void initMonitor() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_width = dm.widthPixels;
		int screen_height = dm.heightPixels;
		if (mCamera.isFishEye()) {
			mMonitor.SetViewType(1);
			mMonitor.setFlensType(mCamera.getFishModType());
			// The square side is the short screen edge in both orientations: on a 1080×2340 phone,
			// portrait uses width 1080, and landscape reports 2340×1080 and uses height 1080, so
			// the picture is 1080×1080 either way.
			if (misFullScreen == 2) {
				mMonitor.setFishEyesResizeVideoScreenSize(mCamera, screen_height);
				mMonitor.SetScreenSize(screen_height, screen_height);
			} else {
				// 竖屏：正方形画面，宽度为屏宽
				mMonitor.setFishEyesResizeVideoScreenSize(mCamera, screen_width);
				mMonitor.SetScreenSize(screen_width, screen_width);
			}
			findViewById(R.id.ll_fish_model_btns).setVisibility(misFullScreen == 2 ? View.GONE : View.VISIBLE);
			// Install-mode buttons are set first, then the view mode stored on the camera is
			// applied again and tinted, so a rebuild after the ability reply keeps the mode
			// already chosen.
			selectInstallModel(this, mCamera.getInstallMode());
			selectViewMode(mCamera.getViewModel());
			reInitCruiseBtn();
		} else {
			// A non-fisheye camera uses the plain view type and hides the fisheye row in portrait
			// too.
			mMonitor.SetViewType(0);
			mMonitor.resizeVideoWrapper(mCamera);
			findViewById(R.id.ll_fish_model_btns).setVisibility(View.GONE);
		}
	}

	/**
	 * The status text comes from the camera, and the spinner shows only while the camera reports
	 * it is connecting.
	 */
	private void refreshState() {
		txt_state.setText(mCamera.getCameraStateDesc());
		videoProgressBar.setVisibility(mCamera.isConnecting() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera == null) {
			return;
		}
		mCamera.registerIOTCListener(this);
		// 画面绑定到摄像机
		mCamera.setLiveShowMonitor(mMonitor);
		mMonitor.onResume();
		// Connected: the stream starts at once. Neither connected nor connecting: a connection
		// starts, and the session handler starts the stream later. Already connecting: nothing is
		// done until that callback arrives.
		if (mCamera.isConnected()) {
			mCamera.startLiveShow(mCamera.getVideoQuality(), mMonitor);
		} else if (!mCamera.isConnecting()) {
			mCamera.connect();
		}
		refreshState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera == null) {
			return;
		}
		// 离开时停止实时画面
		mCamera.stopLiveShow();
		// Detached after the stream stops, so the camera no longer holds this monitor while the
		// screen is paused.
		mCamera.setLiveShowMonitor(null);
		mMonitor.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		// Drops queued session and ability messages, so none of them reaches refreshState or
		// initMonitor after the screen is gone.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Fisheye buttons to view mode: 0→1, 1→2, 2→5, 3→3, 4→4, 5→6 (as in Fish_Playback_HichipActivity).
	 */
	public void doClick(View view) {
		int id = view.getId();
		// 0 means no fisheye button, because every mode in the table is 1 or higher.
		if (viewModeOfButton(id) != 0) {
			selectViewMode(viewModeOfButton(id));
		} else if (id == R.id.btn_cruise) {
			// 巡航开关
			mCamera.setCruise(!mCamera.getCruise());
			// The monitor gets the state read back from the camera, so the camera, the monitor and
			// the button stay in step.
			mMonitor.SetCruise(mCamera.getCruise());
			reInitCruiseBtn();
		} else if (id == R.id.btn_playback) {
			goPlayback();
		}
	}

	/**
	 * SD卡回放：the camera's recording of the last hour. Only a logged-in camera (state 4) can play back.
	 */
	private void goPlayback() {
		if (mCamera.getConnectState() != 4) {
			alert(getString(R.string.tip_cannot_conect_camera));
			return;
		}
		// Example: at 10:30:15 the start is 09:30:15; just after midnight, add rolls the start
		// back into the previous day, and month or year as needed.
		Calendar end = Calendar.getInstance();
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.HOUR_OF_DAY, -1);
		HiChipDefines.STimeDay st = new HiChipDefines.STimeDay(new byte[HiChipDefines.STimeDay.SIZE], 0);
		st.year = start.get(Calendar.YEAR);
		// Calendar months count from 0, so January becomes 1; wday turns DAY_OF_WEEK 1..7, Sunday
		// first, into 0..6.
		st.month = start.get(Calendar.MONTH) + 1;
		st.day = start.get(Calendar.DAY_OF_MONTH);
		st.wday = start.get(Calendar.DAY_OF_WEEK) - 1;
		st.hour = start.get(Calendar.HOUR_OF_DAY);
		st.minute = start.get(Calendar.MINUTE);
		st.second = start.get(Calendar.SECOND);

		Bundle b = new Bundle();
		b.putString("camera_uid", mCamera.getUid());
		// The start goes out three ways (packed STimeDay bytes, text and millis), while the end
		// goes only as millis.
		b.putByteArray("st", st.parseContent());
		// Locale.ENGLISH keeps the digits and separators the same whatever the device language.
		b.putString("pb_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(start.getTime()));
		b.putInt("event_type", 0);
		b.putString("m_event_type", getString(R.string.hichip_last_hour_recording));
		b.putLong("VIDEO START TIME", start.getTimeInMillis());
		b.putLong("VIDEO END TIME", end.getTimeInMillis());
		Intent intent = new Intent(this, Fish_Playback_HichipActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * 巡航按钮跟随摄像机的巡航状态
	 */
	public void reInitCruiseBtn() {
		// btn_cruise is null when the layout has no cruise button, and then nothing is updated.
		if (btn_cruise == null) {
			return;
		}
		btn_cruise.setSelected(mCamera.getCruise());
		btn_cruise.setTextColor(getResources().getColor(mCamera.getCruise() ? R.color.video_btn_color : R.color.gray_9c));
	}

	/**
	 * The mode is stored on the camera first, because showViewMode may switch cruise off and
	 * tintViewModeButtons reads the stored mode back.
	 */
	public void selectViewMode(int viewMode) {
		mCamera.setViewModel(viewMode);
		showViewMode(mCamera, mMonitor, viewMode);
		// 壁装单画面时巡航已关闭
		reInitCruiseBtn();
		tintViewModeButtons(this, mCamera);
	}

	/**
	 * The monitor's picture layout for a view mode, as Fish_Playback_HichipActivity.selectViewMode sets it:
	 * 1 one picture (ceiling) or wall view, 2 split in four, 3 half dome, 4/5 four PTZ views, 6 wall panorama.
	 * Wall mode 1 switches cruise off.
	 */
	/** The view mode a fisheye button selects, 0 for another view. */
	static int viewModeOfButton(int id) {
		// The two arrays pair by index; a new button needs matching entries here and in the tables
		// of tintViewModeButtons and selectInstallModel.
		int[] buttons = {R.id.btn_fish_model_0, R.id.btn_fish_model_1, R.id.btn_fish_model_2,
				R.id.btn_fish_model_3, R.id.btn_fish_model_4, R.id.btn_fish_model_5};
		int[] modes = {1, 2, 5, 3, 4, 6};
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == id) return modes[i];
		}
		return 0;
	}

	/**
	 * Modes outside 1 to 6 fall to default and leave the monitor's layout unchanged. Case 1 on a
	 * wall camera switches cruise off on both the camera and the monitor, so a later
	 * reInitCruiseBtn shows it off.
	 */
	static void showViewMode(HichipCamera camera, HiGLMonitor monitor, int viewMode) {
		switch (viewMode) {
			case 1:
				if (camera.getInstallMode() == 0) {
					// 吸顶
					monitor.SetShowScreenMode(0, 1);
				} else {
					// 壁装
					monitor.SetShowScreenMode(4, 1);
					if (camera.getCruise()) {
						camera.setCruise(false);// 关闭巡航
						monitor.SetCruise(false);
					}
				}
				break;
			case 2:
				// 4分割
				monitor.SetShowScreenMode(3, 1);
				break;
			case 3:
				// 半球桌装
				monitor.SetShowScreenMode(1, 2);
				break;
			case 4:
				// 4PTL桌装
				monitor.SetShowScreenMode(0, 4);
				break;
			case 5:
				// 4PTL吸顶
				monitor.SetShowScreenMode(3, 0);
				break;
			case 6:
				monitor.SetShowScreenMode(2, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Highlights the button of the camera's view mode; a layout without the buttons is left alone.
	 */
	static void tintViewModeButtons(Activity activity, HichipCamera camera) {
		int[] ids = {R.id.btn_fish_model_0, R.id.btn_fish_model_1, R.id.btn_fish_model_2,
				R.id.btn_fish_model_3, R.id.btn_fish_model_4, R.id.btn_fish_model_5};
		int[] modes = {1, 2, 5, 3, 4, 6};
		int[] on = {R.drawable.ic_fish_0, R.drawable.ic_fish_1, R.drawable.ic_fish_2,
				R.drawable.ic_fish_3, R.drawable.ic_fish_4, R.drawable.ic_fish_5};
		int[] off = {R.drawable.ic_fish_0_gray, R.drawable.ic_fish_1_gray, R.drawable.ic_fish_2_gray,
				R.drawable.ic_fish_3_gray, R.drawable.ic_fish_4_gray, R.drawable.ic_fish_5_gray};
		// The loop stops at the first missing button and leaves later ones untouched; an
		// unselected button gets its gray drawable and 0 where a selected one gets the highlight
		// color.
		for (int i = 0; i < ids.length; i++) {
			TwsTintImageView btn = (TwsTintImageView) activity.findViewById(ids[i]);
			if (btn == null) {
				return;
			}
			boolean selected = camera.getViewModel() == modes[i];
			btn.setTintImageResource(selected ? on[i] : off[i], selected ? R.color.video_btn_color : 0, 0);
		}
	}

	/**
	 * Install mode 0 (ceiling) shows buttons 0 to 4, any other mode (wall) only 0 and 5.
	 */
	static void selectInstallModel(Activity activity, int installMode) {
		int[] ids = {R.id.btn_fish_model_0, R.id.btn_fish_model_1, R.id.btn_fish_model_2,
				R.id.btn_fish_model_3, R.id.btn_fish_model_4, R.id.btn_fish_model_5};
		for (int i = 0; i < ids.length; i++) {
			View btn = activity.findViewById(ids[i]);
			if (btn == null) {
				return;
			}
			// As with tinting, a missing button ends the loop, so buttons after it keep their
			// visibility.
			boolean show = installMode == 0 ? i <= 4 : (i == 0 || i == 5);
			btn.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is created, so it handles messages
	 * on the main thread; callbacks post here before touching any view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_MESSAGE_SESSION_STATE:// 会话状态
					refreshState();
					// 登录后（重新）开始实时画面，只在画面显示时
					if (msg.arg1 == 2 && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
						// The RESUMED check keeps a login that arrives while the screen is paused
						// from starting a stream that onPause has already stopped.
						mCamera.startLiveShow(mCamera.getVideoQuality(), mMonitor);
					}
					break;
				case HiChipDefines.CMD_GET_DEV_ABILITY:// 设备能力：是否鱼眼、安装方式
					// Rebuilds size and buttons so the fisheye and install-mode values are read
					// again after the ability reply.
					initMonitor();
					break;
			}
		}
	};

	@Override
	public void receiveSessionInfo(IMyCamera pCamera, int resultCode) {
		// Callbacks about other cameras are dropped; the session result code is passed on as arg1.
		if (pCamera != mCamera) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_SESSION_STATE;
		msg.arg1 = resultCode;
		handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(IMyCamera pCamera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		if (pCamera != mCamera) {
			return;
		}
		Message msg = handler.obtainMessage();
		// Only the command type and channel are forwarded; the reply bytes are dropped, so a
		// handler case can react only to the fact that a reply arrived.
		msg.what = avIOCtrlMsgType;
		msg.arg1 = sessionChannel;
		handler.sendMessage(msg);
	}

	/**
	 * The remaining callbacks are required by IIOTCListener but do nothing on this screen.
	 */
	@Override
	public void receiveChannelInfo(IMyCamera pCamera, int sessionChannel, int resultCode) {
	}

	@Override
	public void receiveFrameInfo(IMyCamera pCamera, int sessionChannel, long bitRate, int frameRate, int onlineNumber, int incompleteFrameCount, int lostIncompleteFrameCount) {
	}

	@Override
	public void receiveFrameData(IMyCamera pCamera, int sessionChannel, Bitmap bmpFrame) {
	}

	@Override
	public void receiveRecordingData(IMyCamera pCamera, int sessionChannel, int recordingTime, String path) {
	}

	@Override
	public void initSendAudio(IMyCamera pCamera, boolean necessaryToCallback) {
	}

	@Override
	public void receiveRGBData(IMyCamera pCamera, int sessionChannel, byte[] rgb, int width, int height) {
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] infoArray, int infoLength) {
	}
}
