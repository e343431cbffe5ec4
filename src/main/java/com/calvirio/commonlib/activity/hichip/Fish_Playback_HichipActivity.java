/*
 * Plays back a recorded clip from a Hichip camera, optionally as a fisheye view, with a seek bar,
 * a play/pause button and a looping loading bar. onCreate finds the camera by its uid extra, picks
 * the start time, builds the portrait layout and starts playback on a worker thread. The camera
 * then reports play state, playback position, session state and IO control replies through the
 * listener callbacks; the non-empty ones post a Message to the shared handler, which does all UI
 * updates and moves the model field between states. Seeking and pausing go to the camera as IO
 * control requests, and their replies come back through receiveIOCtrlData. Pausing the activity
 * stops playback, unregisters the listeners and finishes it.
 */
package com.calvirio.commonlib.activity.hichip;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hichip.base.HiLog;
import com.hichip.base.HiThread;
import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.Fish_HiGLMonitor;
import com.calvirio.commonlib.base.ScreenSwitchUtils;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.IPlayStateListener;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.NavigationBar;
import com.calvirio.commonlib.view.TwsTintImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Fish_Playback_HichipActivity extends BaseActivity implements IIOTCListener, IPlayStateListener, View.OnTouchListener, View.OnClickListener {
	/**
	 * Private message codes for the shared handler: one per loading-bar tick and one per
	 * playback-position update. They must not clash with the IO control command values that
	 * receiveIOCtrlData forwards as msg.what.
	 */
	private static final int HANDLE_MESSAGE_PROGRESSBAR_RUN = -1879048190;
	private static final int HANDLE_MESSAGE_SEEKBAR_RUN = -1879048189;
	private HichipCamera mCamera;
	private ProgressThread pthread = null;
	private boolean mVisible = true;
	private boolean visible = true;
	private LinearLayout playback_view_screen;
	private LinearLayout mllPlay;
	private TextView mTvStartTime, mTvEndTime;
	private LinearLayout mLlCurrPro;
	private TextView mTvCurrPro, mTvPrecent;
	private SeekBar prs_playing;
	private ProgressBar prs_loading;
	private ImageView play_btn_exit, play_btn_playback_online;
	private ImageView img_shade;
	private boolean isSelected = true;
	private boolean isPlaying = false;
	private boolean mIsDrag = false;
	private boolean mIsEnd = false;
	private int progressTime;
	private boolean mFlag = false;
	private int video_width;
	private int video_height;
	/**
	 * oldStartTime is the 8-byte start time from the "st" extra; startTime is what gets sent to
	 * the camera, either the same array or a one-hour-shifted copy chosen in onCreate.
	 */
	private byte[] oldStartTime, startTime;
	/**
	 * Formatted in UTC, so a span shows as its hours, minutes and seconds.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private String playback_time;
	String mEventType = "";
	/**
	 * Clip bounds from the extras; their difference sets the end label and the seek bar's range in
	 * whole seconds.
	 */
	private long startTimeLong, endTimeLong;
	private ConnectionChangeReceiver myReceiver;

	@Override
	protected void onStart() {
		super.onStart();

		// 注册网络监听广播
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		myReceiver = new ConnectionChangeReceiver();
		registerReceiver(myReceiver, filter);
		instance.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance.stop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The uid extra must match a camera in TwsDataValue.cameraList(), because mCamera is used
		// right after the loop with no null check.
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		String uid = bundle.getString("camera_uid");
		oldStartTime = new byte[8];
		// Only the first 8 bytes of the "st" array are kept; the array must hold at least 8 bytes.
		System.arraycopy(bundle.getByteArray("st"), 0, oldStartTime, 0, 8);
		playback_time = bundle.getString("pb_time");
		eventType = bundle.getInt("event_type");
		mEventType = bundle.getString("m_event_type");
		startTimeLong = bundle.getLong("VIDEO START TIME");
		endTimeLong = bundle.getLong("VIDEO END TIME");

		for (IMyCamera camera : TwsDataValue.cameraList()) {
			if (camera.getUid().equals(uid)) {
				mCamera = (HichipCamera) camera;
				break;
			}
		}

		// Listeners are registered before playback starts so the first play-state and position
		// callbacks are not missed.
		mCamera.registerIOTCListener(this);
		mCamera.registerPlayStateListener(this);
		instance = ScreenSwitchUtils.init(getApplicationContext());
		// Must follow the camera lookup, since initView and initMonitor read the nickname, fisheye
		// flag and view model from mCamera.
		setupViewInPortraitLayout();
		// When the camera reports command function 16729 the stored start time is used unchanged;
		// otherwise the summer-time flag decides whether to shift it.
		if (mCamera.getCommandFunction(16729)) {
			startTime = oldStartTime;
		} else {
			if (mCamera.getSummerTimer()) {
				// 夏令时：开始时间回退一小时
				HiChipDefines.STimeDay stimeDay = new HiChipDefines.STimeDay(oldStartTime, 0);
				stimeDay.resetData(-1);
				startTime = stimeDay.parseContent();
			} else {
				startTime = oldStartTime;
			}
		}

		startPlayBack();
		// Marks playback as running so callbackPlayUTC starts forwarding positions.
		model = 1;
	}

	/**
	 * The exit button finishes right away; the camera cleanup then happens in onPause.
	 */
	private void setListerners() {
		mMonitor.setOnTouchListener(this);
		play_btn_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMonitor.setOnClickListener(this);
	}

	/**
	 * The startPlayback call runs on its own thread so onCreate does not wait for it; frames go to
	 * mMonitor.
	 */
	private void startPlayBack() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				mCamera.startPlayback(new HiChipDefines.STimeDay(startTime, 0), mMonitor);
			}
		}.start();
	}

	private Fish_HiGLMonitor mMonitor;
	NavigationBar title;

	/**
	 * For a fisheye camera the monitor gets the camera's lens type, a square area of screen width
	 * on first layout or in portrait, and the stored install and view modes, which also set the
	 * mode buttons.
	 */
	private void initMonitor() {
		mMonitor = (Fish_HiGLMonitor) findViewById(R.id.monitor_playback_view);
		mMonitor.setCamera(mCamera);
		if (mCamera.isFishEye()) {
			if (findViewById(R.id.ll_fish_model_btns) != null) {

				findViewById(R.id.ll_fish_model_btns).setVisibility(View.VISIBLE);
			}

			mMonitor.SetViewType(1);
			mMonitor.setFlensType(mCamera.getFishModType());

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 屏宽
			int screen_width = dm.widthPixels;
			int screen_height = dm.heightPixels;
			if (isFirst || instance.isPortrait()) {
				// 横竖屏切换 控制镜头位置
				mMonitor.SetScreenSize(screen_width, screen_width);
			} else {
				mMonitor.SetScreenSize(screen_width, screen_height);
			}
			selectInstallModel(mCamera.getInstallMode());
			selectViewMode(mCamera.getViewModel());

		}

		// The camera is given the monitor whether or not it is a fisheye model.
		mCamera.setLiveShowMonitor(mMonitor);
	}

	@Override
	protected void initView() {
		// The title bar and the two info text views are optional in the layout, hence the null
		// checks.
		title = (NavigationBar) this.findViewById(R.id.title_top);
		if (title != null) {
			title.setTitle(mCamera.getNickName());
			title.setButton(0);
			title.setNavigationBarButtonListener(new NavigationBar.NavigationBarButtonListener() {
				@Override
				public void OnNavigationButtonClick(int which) {
					if (which == 0) {
						// 返回
						quit();
					}
				}
			});
		}
		if (findViewById(R.id.txtEventType) != null) {
			((TextView) findViewById(R.id.txtEventType)).setText(mEventType);
		}
		if (findViewById(R.id.txtEventTime) != null) {
			((TextView) findViewById(R.id.txtEventTime)).setText(playback_time);
		}
		initMonitor();

		play_btn_exit = (ImageView) findViewById(R.id.play_btn_playback_exit);
		prs_loading = (ProgressBar) findViewById(R.id.prs_loading);
		img_shade = (ImageView) findViewById(R.id.img_shade);
		mllPlay = (LinearLayout) findViewById(R.id.rl_play);
		mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
		mTvEndTime = (TextView) findViewById(R.id.tv_end_time);
		// The span is formatted by the UTC formatter, so a 90,000 ms clip shows "00:01:30".
		mTvEndTime.setText(sdf.format(new Date(endTimeLong - startTimeLong)));
		// The seek bar counts whole seconds: for that 90,000 ms clip progressTime is 90, and the
		// bar runs 0..90.
		progressTime = (int) ((endTimeLong - startTimeLong) / 1000);
		prs_playing = (SeekBar) findViewById(R.id.prs_playing);
		prs_playing.setMax(progressTime);
		prs_playing.setProgress(0);
		mLlCurrPro = (LinearLayout) findViewById(R.id.ll_cureent_progress);
		mTvCurrPro = (TextView) findViewById(R.id.tv_current_pro);
		mTvPrecent = (TextView) findViewById(R.id.tv_precent);
		prs_playing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 拖动停止回调

				if (mIsEnd) {
					mCamera.startPlayback(new HiChipDefines.STimeDay(startTime, 0), mMonitor);
				}
				int progress = seekBar.getProgress();
				// The position is turned into a whole percent by integer division: 45 of 90 gives
				// 50, and 89 of 90 gives 98.
				progress = progress * 100 / progressTime;
				// Under 1% the clip is stopped and restarted from startTime instead of sending a
				// position request; when it has just been restarted above, it is left as is.
				if (progress < 1) {
					if (!mIsEnd) {
						mCamera.stopPlayback();
						mCamera.startPlayback(new HiChipDefines.STimeDay(startTime, 0), mMonitor);
					}
				} else {
					// 按百分比定位回放位置
					mCamera.sendIOCtrl(16677,
							HiChipDefines.HI_P2P_PB_SETPOS_REQ.parseContent(0, progress, startTime));
				}
				// model 3 makes callbackPlayUTC ignore positions until the 16677 reply sets model
				// back to 1, so old positions do not pull the bar back.
				model = 3;
				mIsDrag = false;
				mLlCurrPro.setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// 拖动开始回调
				mIsDrag = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 正在拖动回调
				if (mIsDrag) {
					mLlCurrPro.setVisibility(View.VISIBLE);
					progress = (int) Math.round((double) progress / progressTime * 100);
					mTvPrecent.setText(progress + "%");
				} else {
					mLlCurrPro.setVisibility(View.GONE);
				}
			}
		});
		playback_view_screen = (LinearLayout) findViewById(R.id.playback_view_screen);
		playback_view_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while model is 0, which onPause sets.
				if (model == 0)
					return;
				visible = !visible;
				mllPlay.setVisibility(visible ? View.VISIBLE : View.GONE);
			}

		});

		play_btn_playback_online = (ImageView) findViewById(R.id.play_btn_playback_online);
		play_btn_playback_online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button acts only when the connect state is 4 and is disabled until a handler
				// reply re-enables it, which stops repeated taps from sending stacked requests.
				if (mCamera.getConnectState() == 4) {
					play_btn_playback_online.setClickable(false);
					if (mIsEnd) {// 停止状态
						mCamera.startPlayback(new HiChipDefines.STimeDay(startTime, 0), mMonitor);
					} else {
						// The selected state is set from isPlaying before the flip, so pausing a
						// playing clip leaves the button selected.
						if (isPlaying)
							play_btn_playback_online.setSelected(true);// 选中暂停
						else
							play_btn_playback_online.setSelected(false);
						isPlaying = !isPlaying;
						// The same HI_P2P_PB_PAUSE request is sent to pause and to resume; only
						// isPlaying records which one the camera is expected to be in.
						mCamera.sendIOCtrl(
								8195,
								HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HI_P2P_PB_PAUSE, startTime));
					}
				}
			}
		});
	}

	/**
	 * Order matters: initView creates the views that showLoadingShade, setListerners and
	 * resetMonitorSize use.
	 */
	private void setupViewInPortraitLayout() {
		setContentView(R.layout.activity_playback_portrait_hichip);
		initView();
		showLoadingShade();
		setListerners();
		resetMonitorSize();

	}

	/**
	 * Maps the six mode buttons to view modes 1, 2, 5, 3, 4 and 6, the same pairing selectViewMode
	 * uses to tint them.
	 */
	public void doClick(View view) {

		if (view.getId() == R.id.btn_fish_model_0) {
			selectViewMode(1);

		} else if (view.getId() == R.id.btn_fish_model_1) {
			selectViewMode(2);

		} else if (view.getId() == R.id.btn_fish_model_2) {
			selectViewMode(5);
		} else if (view.getId() == R.id.btn_fish_model_3) {
			selectViewMode(3);

		} else if (view.getId() == R.id.btn_fish_model_4) {
			selectViewMode(4);

		} else if (view.getId() == R.id.btn_fish_model_5) {
			selectViewMode(6);

		}
	}

	/**
	 * Install mode 0 shows buttons 0 to 4 and hides 5; any other value shows only buttons 0 and 5.
	 * A layout without the buttons is left alone.
	 */
	public void selectInstallModel(int installMode) {
		ImageView btn0 = (ImageView) findViewById(R.id.btn_fish_model_0);
		ImageView btn1 = (ImageView) findViewById(R.id.btn_fish_model_1);
		ImageView btn2 = (ImageView) findViewById(R.id.btn_fish_model_2);
		ImageView btn3 = (ImageView) findViewById(R.id.btn_fish_model_3);
		ImageView btn4 = (ImageView) findViewById(R.id.btn_fish_model_4);
		ImageView btn5 = (ImageView) findViewById(R.id.btn_fish_model_5);
		if (btn0 == null)
			return;
		if (installMode == 0) {
			btn0.setVisibility(View.VISIBLE);
			btn1.setVisibility(View.VISIBLE);
			btn2.setVisibility(View.VISIBLE);
			btn3.setVisibility(View.VISIBLE);
			btn4.setVisibility(View.VISIBLE);
			btn5.setVisibility(View.GONE);
		} else {
			btn0.setVisibility(View.VISIBLE);
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);
			btn4.setVisibility(View.GONE);
			btn5.setVisibility(View.VISIBLE);
		}

	}

	public void selectViewMode(int viewMode) {
		// The mode is stored on the camera even when the layout has no mode buttons, so it is kept
		// for the next screen.
		mCamera.setViewModel(viewMode);
		TwsTintImageView btn0 = (TwsTintImageView) findViewById(R.id.btn_fish_model_0);
		TwsTintImageView btn1 = (TwsTintImageView) findViewById(R.id.btn_fish_model_1);
		TwsTintImageView btn2 = (TwsTintImageView) findViewById(R.id.btn_fish_model_2);
		TwsTintImageView btn3 = (TwsTintImageView) findViewById(R.id.btn_fish_model_3);
		TwsTintImageView btn4 = (TwsTintImageView) findViewById(R.id.btn_fish_model_4);
		TwsTintImageView btn5 = (TwsTintImageView) findViewById(R.id.btn_fish_model_5);
		if (btn0 == null)
			return;

		switch (viewMode) {
			case 1:
// 球机
				if (mCamera.getInstallMode() == 0) {
					// 吸顶
					mMonitor.SetShowScreenMode(0, 1);
				} else {
					// 壁装
					mMonitor.SetShowScreenMode(4, 1);
					if (mCamera.getCruise()) {
						mCamera.setCruise(!mCamera.getCruise());// 关闭巡航
						mMonitor.SetCruise(mCamera.getCruise());
					}
				}
				break;
			case 2:
// 4分割
				mMonitor.SetShowScreenMode(3, 1);

				break;
			case 3:
// 半球桌装
				mMonitor.SetShowScreenMode(1, 2);
				break;
			case 4:
// 4PTL桌装
				mMonitor.SetShowScreenMode(0, 4);
				break;
			case 5:
// 4PTL吸顶
				mMonitor.SetShowScreenMode(3, 0);
				break;
			case 6:
				mMonitor.SetShowScreenMode(2, 0);
				break;
			// An unknown mode leaves the monitor's screen mode unchanged, and all six buttons
			// below end up grey.
			default:
				break;
		}

		// Each button is drawn in color with the highlight tint only when the camera's view model
		// matches its mode; the rest get the gray icon and no tint.
		btn0.setTintImageResource(mCamera.getViewModel() == 1 ? R.drawable.ic_fish_0 : R.drawable.ic_fish_0_gray,
				mCamera.getViewModel() == 1 ? R.color.video_btn_color : 0, 0);
		btn1.setTintImageResource(mCamera.getViewModel() == 2 ? R.drawable.ic_fish_1 : R.drawable.ic_fish_1_gray,
				mCamera.getViewModel() == 2 ? R.color.video_btn_color : 0, 0);
		btn2.setTintImageResource(mCamera.getViewModel() == 5 ? R.drawable.ic_fish_2 : R.drawable.ic_fish_2_gray,
				mCamera.getViewModel() == 5 ? R.color.video_btn_color : 0, 0);
		btn3.setTintImageResource(mCamera.getViewModel() == 3 ? R.drawable.ic_fish_3 : R.drawable.ic_fish_3_gray,
				mCamera.getViewModel() == 3 ? R.color.video_btn_color : 0, 0);
		btn4.setTintImageResource(mCamera.getViewModel() == 4 ? R.drawable.ic_fish_4 : R.drawable.ic_fish_4_gray,
				mCamera.getViewModel() == 4 ? R.color.video_btn_color : 0, 0);
		btn5.setTintImageResource(mCamera.getViewModel() == 6 ? R.drawable.ic_fish_5 : R.drawable.ic_fish_5_gray,
				mCamera.getViewModel() == 6 ? R.color.video_btn_color : 0, 0);
	}

	/**
	 * Back-button exit: stops playback, drops both listeners and the loading thread before
	 * finishing.
	 */
	private void quit() {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		mCamera.stopPlayback();
		mCamera.unregisterPlayStateListener(this);
		if (pthread != null) {
			pthread.stopThread();
			pthread = null;
		}
		finish();
	}

	private void setImageVisible(boolean visible) {
		if (visible) {
			prs_playing.setVisibility(View.VISIBLE);
			play_btn_playback_online.setVisibility(View.VISIBLE);
		} else {
			play_btn_playback_online.setVisibility(View.GONE);
			prs_playing.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the loading bar at 10 of 100; the ProgressThread ticks then animate it until the
	 * first start state arrives.
	 */
	private void showLoadingShade() {
		prs_loading.setMax(100);
		prs_loading.setProgress(10);
		pthread = new ProgressThread();
		pthread.startThread();
	}

	/**
	 * Runs on the first start state: stops the tick thread, hides the loading bar and shade, and
	 * shows the seek bar and play button.
	 */
	private void displayLoadingShade() {
		if (pthread != null)
			pthread.stopThread();
		pthread = null;
		prs_loading.setVisibility(View.GONE);
		img_shade.setVisibility(View.GONE);
		visible = true;
		setImageVisible(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera != null) {
			// Pairs with the unregistering in onPause.
			mCamera.registerIOTCListener(this);
			mCamera.registerPlayStateListener(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 检查当前方向
		resetMonitorSize();
		isFirst = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mCamera != null) {
			// Resetting model to 0 makes callbackPlayUTC drop late positions, and clearing oldTime
			// makes the next playback take a new base time.
			if (model != 0) {
				model = 0;
				oldTime = 0;
			}
			mCamera.stopPlayback();
			mCamera.unregisterIOTCListener(this);
			mCamera.unregisterPlayStateListener(this);

			HiLog.e("unregister");
		} else {
			HiLog.e("camera == null");
		}
		if (pthread != null) {
			pthread.stopThread();
			pthread = null;
		}
		// Leaving the screen always ends the activity, so playback is not resumed in onResume.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myReceiver != null)
			unregisterReceiver(myReceiver);
		// Drops any callbacks still queued on monitorHandler so none run after the activity is
		// destroyed.
		if (monitorHandler != null) {
			monitorHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int avChannel, int what, byte[] data) {
		// Replies from other cameras sharing the listener are ignored.
		if (mCamera != camera) {
			return;
		}
		switch (what) {
			default:
				// Every command is forwarded unchanged: msg.what is the command value and the
				// payload goes under "data", so the handler's 8195 and 16677 cases catch the
				// replies to the requests this screen sends.
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", data);
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.setData(bundle);
				handler.sendMessage(msg);
		}
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean success) {

	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int SInfo) {
		if (camera == mCamera && mCamera != null) {

			Message msg = Message.obtain();
			// The session state goes in arg1 and the camera in obj; the handler reacts only to
			// states 0 and 5.
			msg.what = -1879048191;// 会话状态
			msg.arg1 = SInfo;
			msg.obj = camera;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int avChannel, int State) {

	}

	@Override
	public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	private void resetMonitorSize() {
		// 在实始化时，获取播放窗口的宽度/高度 并保存，作为播放窗口恢复到初始大小的依据
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 屏宽
		int screen_width = dm.widthPixels;
		int screen_height = dm.heightPixels;
		if (!isFirst && !instance.isPortrait()) {
			// Full-screen landscape: title, mode buttons and info strip are hidden, the window
			// goes full screen and the video is sized to the screen height.
			misFullScreen = 2;
			title.setVisibility(View.GONE);// 全屏播放
			findViewById(R.id.ll_fish_model_btns).setVisibility(View.GONE);
			findViewById(R.id.ll_video_info).setVisibility(View.GONE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			doFullScreenStatusBar(false);
			mMonitor.setFishEyesResizeVideoScreenSize(mCamera, screen_height);
			playback_view_screen.setBackgroundColor(getResources().getColor(R.color.black));
		} else {
			misFullScreen = 1;
			title.setVisibility(View.VISIBLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			doFullScreenStatusBar(true);
			// Portrait: the video area is 200 dp tall, or as tall as the screen width for a
			// fisheye camera so its view stays square.
			int height = TwsTools.dip2px(this, 200);
			if (mCamera.isFishEye()) {
				findViewById(R.id.ll_fish_model_btns).setVisibility(View.VISIBLE);
				height = screen_width;
			} else {
				findViewById(R.id.ll_fish_model_btns).setVisibility(View.GONE);
			}
			findViewById(R.id.ll_video_info).setVisibility(View.VISIBLE);
			mMonitor.setFishEyesResizeVideoScreenSize(mCamera, height);
			playback_view_screen.setBackgroundColor(getResources().getColor(R.color.white));
		}

		// The monitor's drawing area is square: width by width in portrait, height by height in
		// landscape.
		if (isFirst || instance.isPortrait()) {
			// 横竖屏切换 控制镜头位置
			mMonitor.SetScreenSize(screen_width, screen_width);
		} else {
			mMonitor.SetScreenSize(screen_height, screen_height);
		}
		isFirst = false;

	}

	// 0: 停止, 1: 播放中, 2: 播放结束, 3: 拖动完成
	private short model;
	public static final short HI_P2P_PB_PLAY = 1;
	public static final short HI_P2P_PB_STOP = 2;
	public static final short HI_P2P_PB_PAUSE = 3;
	public static final short HI_P2P_PB_SETPOS = 4;
	public static final short HI_P2P_PB_GETPOS = 5;

	/**
	 * Position of the first callbackPlayUTC after a reset; later positions are measured from it.
	 */
	long oldTime;

	@Override
	public void callbackPlayUTC(IMyCamera camera, int avChannel, int UTCSec) {
		if (mCamera != camera)
			return;
		// Positions are dropped while stopped (0) and after a drag until the seek reply (3); they
		// are still posted in states 1 and 2.
		if (model == 3 || model == 0) {
			return;
		}
		if (oldTime == 0) {
			oldTime = UTCSec;
		}
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_SEEKBAR_RUN;
		// The offset is divided by 1000: if the first call sets oldTime to T, a later call with T
		// + 5000 posts 5, which the handler uses as seconds on the seek bar and start label.
		msg.arg1 = (int) ((UTCSec - oldTime) / 1000);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] data, int length, byte[] tutkData, int tutkLength) {

	}

	@Override
	public void receiveRGBData(IMyCamera camera, int avChannel, byte[] data, int width, int height) {
	}

	@Override
	public void callbackState(IMyCamera camera, int avChannel, int state, int width, int height) {
		if (mCamera != camera)
			return;
		// Only state 0 is logged; every state is posted with the video width and height so the
		// handler can record the size.
		if (state == 0) {
			HiLog.e("state=PLAY_STATE_START");
		}
		Message msg = handler.obtainMessage();
		msg.what = -1879048183;// 播放状态
		msg.arg1 = state;
		Bundle bundle = new Bundle();
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Posts a tick about every 100 ms while isRunning holds; stopThread in displayLoadingShade,
	 * quit or onPause ends it.
	 */
	private class ProgressThread extends HiThread {

		@Override
		public void run() {
			while (isRunning) {
				sleep(100);
				Message message = handler.obtainMessage();
				message.what = HANDLE_MESSAGE_PROGRESSBAR_RUN;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Created as an activity field with no looper given, so it runs messages on the main thread;
	 * all view changes from camera callbacks go through here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = null;
			switch (msg.what) {
				case 8195:// 播放/暂停应答
					play_btn_playback_online.setClickable(true);
					break;
				case 16677:// 定位应答
					// The position reply returns the screen to playing; if it was paused and not
					// ended, a pause request is sent again so the seek also resumes playback.
					model = 1;
					if (!isPlaying && !mIsEnd) {
						mCamera.sendIOCtrl(8195,
								HiChipDefines.HI_P2P_S_PB_PLAY_REQ.parseContent(0, HI_P2P_PB_PAUSE, startTime));
						play_btn_playback_online.setSelected(false);
						isPlaying = !isPlaying;
					}
					break;
				case HANDLE_MESSAGE_PROGRESSBAR_RUN:
					// Each tick adds 8 from 10: 10, 18, ... 98, then 106, which the bar clamps to
					// 100, so the next tick wraps back to 10.
					if (prs_loading.getProgress() >= 100) {
						prs_loading.setProgress(10);
					} else {
						prs_loading.setProgress(prs_loading.getProgress() + 8);
					}
					// Every tick also sets model to 1, so a drag that ends while loading is still
					// showing is overridden here.
					model = 1;
					break;
				case -1879048191:// 会话状态
					// For session states 0 and 5 playback is stopped and the disconnect dialog
					// shown; other states are ignored.
					if (msg.arg1 == 0 || msg.arg1 == 5) {
						HichipCamera camera = (HichipCamera) msg.obj;
						if (camera != null)
							camera.stopPlayback();
						TwsToast.showToast(Fish_Playback_HichipActivity.this, getString(R.string.toast_connect_drop));
						NetworkError();
					}
					break;
				case HANDLE_MESSAGE_SEEKBAR_RUN:
					if (!mIsDrag) {
						// While the user drags, the bar is left to the finger, but the
						// elapsed-time label still follows playback.
						prs_playing.setProgress(msg.arg1);
					}
					mTvStartTime.setText(sdf.format(new Date(msg.arg1 * 1000)));
					// The flag is set before the call, so only one snapshot request is made at a
					// time; saveSnap's callback clears it again when the save returns no result.
					if (!hasSaveSnapshot) {
						hasSaveSnapshot = true;
						saveSnap();
					}
					break;
				case -1879048183:// 播放状态
					switch (msg.arg1) {
						// Play state 0: playing, controls enabled, video size stored and the
						// loading shade removed.
						case 0:
							isPlaying = true;
							play_btn_playback_online.setClickable(true);
							model = 1;
							mIsEnd = false;
							bundle = msg.getData();
							video_width = bundle.getInt("width");
							video_height = bundle.getInt("height");
							play_btn_playback_online.setSelected(false);
							displayLoadingShade();
							break;

						// Play state 1: the clip ran out; the bar is filled, the button shows
						// play, and the stream is stopped so the next play or seek restarts it
						// from startTime.
						case 1:
							L.i("tedu", "--------PLAY_STATE_EDN------");
							isPlaying = false;
							mIsEnd = true;
							model = 2;
							play_btn_playback_online.setSelected(true);// 选中播放
							play_btn_playback_online.setClickable(true);
							prs_playing.setProgress(progressTime);
							mCamera.stopPlayback();
							TwsToast.showToast(Fish_Playback_HichipActivity.this, getString(R.string.tips_play_record_end));
							break;
					}
					break;
			}
		}
	};

	/**
	 * Both dialog buttons close the screen, so after a drop the only way on is leaving playback.
	 */
	public void NetworkError() {
		showAlertnew(0, null, getString(R.string.camera_state_disconnect), getString(R.string.finish), null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Fish_Playback_HichipActivity.this.finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Fish_Playback_HichipActivity.this.finish();
						break;

					default:
						break;
				}

			}
		});

	}

	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	boolean hasSaveSnapshot = false;

	/**
	 * Saves one frame as the recording's thumbnail, named from the uid, start time and event type;
	 * it quietly does nothing without mounted storage or write permission.
	 */
	void saveSnap() {
		if (mCamera == null)
			return;
		if (!isSDCardValid()) {
			return;
		}
		if (!TwsTools.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return;
		}
		String mFileName = TwsTools.getFileNameWithTime(mCamera.getUid(), 1, startTimeLong, eventType);
		mCamera.saveSnapShot(0, TwsTools.getFilePath(mCamera.getUid(), 1), mFileName, new IMyCamera.TaskExecute() {

			@Override
			public void onPosted(IMyCamera camera, Object object) {
				// A null result clears the flag again, so the next position tick retries the
				// snapshot.
				hasSaveSnapshot = object == null ? false : true;
			}
		});

	}

	float move_x, move_y;
	int eventType = 0;
	private Handler monitorHandler = new Handler();
	int xlenOld, ylenOld;
	/**
	 * Finger distance when a second finger lands, kept as the start value for pinch zoom.
	 */
	double nLenStart = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 获取多手指同时操作XY坐标
		if (v.getId() == R.id.monitor_playback_view) {
			int iPreFinger = event.getPointerCount();
			// When a second finger goes down, the monitor is switched to pinch mode and the start
			// distance is stored: fingers at (100,100) and (400,500) give 300 by 400, so nLenStart
			// is 500.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
					&& 2 == iPreFinger) {
				mMonitor.setTouchMove(2);// 多指缩放
				for (int iFinger = 0; iFinger < iPreFinger; iFinger++) {
					float fx = event.getX(iFinger);
					float fy = event.getY(iFinger);
					new Point((int) fx, (int) fy);
				}
				xlenOld = Math.abs((int) event.getX(0) - (int) event.getX(1));
				ylenOld = Math.abs((int) event.getY(0) - (int) event.getY(1));
				nLenStart = Math.sqrt((double) xlenOld * xlenOld + (double) ylenOld
						* ylenOld);
			} else if (iPreFinger == 1) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						move_x = event.getX();
						move_y = event.getY();
						// A single finger counts as a drag only after moving more than 40 px on
						// either axis from where it went down, so small jitter stays a tap.
						if (mMonitor.getTouchMove() == 0) {
							if ((Math.abs(move_x - action_down_x) > 40)
									|| (Math.abs(move_y - action_down_y) > 40)) {
								mMonitor.setTouchMove(1);// 单指移动
							}
						}
						break;
					case MotionEvent.ACTION_DOWN:
						action_down_x = event.getX();
						action_down_y = event.getY();
						mMonitor.setTouchMove(0);
						if (model == 0)
							return false;
						break;
				}

			}

		}
		// Returning false lets the view's click handling still run after the touch is recorded.
		return false;
	}

	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Reacts only when both the mobile and the Wi-Fi entries exist and neither is
			// connected; a device that reports no mobile network never triggers this.
			if (gprs != null && !gprs.isConnected() && (wifi != null && !wifi.isConnected())) {
				TwsToast.showToast(context, getString(R.string.toast_connect_drop));
				if (mCamera != null)
					mCamera.stopPlayback();
				NetworkError();
			}
		}
	}

	private float action_down_X, action_down_Y;
	float lastX, lastY;
	int moveX, moveY;
	public float left, bottom, width, height;
	private float action_down_x, action_down_y;
	ScreenSwitchUtils instance;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.monitor_playback_view) {
			// Each monitor tap slides the control strip down by its own height or back to the top,
			// and mVisible records which of the two happened last.
			if (mVisible) {
				if ((Build.VERSION.SDK_INT >= 12)
						&& (Build.VERSION.SDK_INT >= 14)) {
					mllPlay.animate().translationX(1)
							.translationY(mllPlay.getHeight()).start();
				}
			} else {
				if ((Build.VERSION.SDK_INT >= 12)
						&& (Build.VERSION.SDK_INT >= 14)) {
					mllPlay.animate().translationX(1).translationY(1)
							.start();
				}

			}
			mVisible = !mVisible;
		}
	}

	/**
	 * Pinch zoom on the monitor matrix: the change in finger distance is split between the two
	 * axes in the screen's aspect ratio and centered by moving left and bottom half as much as the
	 * size grows.
	 */
	private void resetMonitorSize(boolean flag, double changeLenth) {
		if (mMonitor.height == 0 && mMonitor.width == 0)
			initMatrix(mMonitor.screen_width, mMonitor.screen_height);
		moveX = (int) (changeLenth / 2);
		// For a 1080 by 1080 area and a change of 100, moveX and moveY are both 50; zooming in
		// moves left and bottom by -25 each and adds 50 to width and height.
		moveY = (int) ((changeLenth * mMonitor.screen_height / mMonitor.screen_width) / 2);
		if (flag) {
			// Growth stops once either side passes twice the screen size.
			if (mMonitor.width <= mMonitor.screen_width * 2
					&& mMonitor.height <= mMonitor.screen_height * 2) {
				mMonitor.left -= moveX / 2;
				mMonitor.bottom -= moveY / 2;
				mMonitor.width += moveX;
				mMonitor.height += moveY;
			}
		} else {
			mMonitor.left += moveX / 2;
			mMonitor.bottom += moveY / 2;
			mMonitor.width -= moveX;
			mMonitor.height -= moveY;
		}
		// If zooming out would leave the image smaller than the screen or shifted past an edge, it
		// snaps back to the unzoomed matrix.
		if (mMonitor.left > 0
				|| mMonitor.width < mMonitor.screen_width
				|| mMonitor.height < mMonitor.screen_height || mMonitor.bottom > 0) {
			initMatrix(mMonitor.screen_width, mMonitor.screen_height);
		}
		// 放大后可拖动
		if (mMonitor.width > mMonitor.screen_width) {
			mMonitor.setState(1);
		} else {
			mMonitor.setState(0);
		}
		mMonitor.setMatrix(mMonitor.left, mMonitor.bottom, mMonitor.width,
				mMonitor.height);
	}

	/**
	 * Unzoomed matrix: origin at 0,0 and the full screen size.
	 */
	private void initMatrix(int width, int height) {
		mMonitor.left = 0;
		mMonitor.bottom = 0;
		mMonitor.width = width;
		mMonitor.height = height;
	}

	boolean isFirst = true;
	/**
	 * Static, so it is shared by every instance: 2 after a full-screen layout, 1 otherwise.
	 */
	public static int misFullScreen = 1;// 不全屏

	@Override
	public void receiveRecordingData(IMyCamera camera, int avIndex, int recordState, String filePath) {

	}

}
