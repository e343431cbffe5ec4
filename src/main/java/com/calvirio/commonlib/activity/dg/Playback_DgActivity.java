/*
 * Plays back one recorded camera event over an IOTC device link and drives a seek bar, time labels
 * and a play/pause button from it. onCreate finds the camera by UID in the shared camera list,
 * reads the event start time and duration from the intent extras, builds the portrait layout and
 * sends the first start request. Requests go out as IO-control 794 with a command code. Replies
 * arrive through receiveIOCtrlData, which forwards them to the handler; the handler switches on
 * the reply's command code and updates mMediaState, mPlaybackChannel and whether the monitor shows
 * the channel. Position reports in callbackPlayUTC are turned into seconds and also posted to the
 * handler. There they move the seek bar unless a user seek is pending, which seekProgress, mIsDrag
 * and mReciveSeekResponse track together. onPause schedules a disconnect after three seconds,
 * onResume cancels it, and onDestroy tears everything down.
 */
package com.calvirio.commonlib.activity.dg;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.MyLiveViewGLMonitor;
import com.calvirio.commonlib.base.ScreenSwitchUtils;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.IPlayStateListener;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.DateUtil;
import com.calvirio.commonlib.view.TwsTintImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements the camera callback interfaces so the device layer reports session, channel, frame,
 * IO-control and play-state events here. Callbacks that change views pass their work to the
 * handler or to runOnUiThread.
 */
public class Playback_DgActivity extends BaseActivity implements IIOTCListener, View.OnTouchListener,  IPlayStateListener {

	/**
	 * Values stored in model. model also receives 0 in onPause and PLAY_SEEKTIME (4) during a
	 * seek, and that value equals SETPOS.
	 */
	public static final short PLAY = 1;
	public static final short STOP = 2;
	public static final short PAUSE = 3;
	public static final short SETPOS = 4;
	public static final short GETPOS = 5;

	private final int OPT_MENU_ITEM_PLAY = 0;

	private MyLiveViewGLMonitor monitor = null;
	private DgCamera mCamera = null;
	private String mDevUID;
	private int mEvtType;//报警类型
	private String mEventUUID;
	private AVIOCTRLDEFs.STimeDay mEvtTime2;

	private boolean isSupport = true;
	private boolean isShare;
	private boolean needClearBg = true;

	/**
	 * Only the first four values are ever stored in mMediaState. PLAY_SEEKTIME is stored in model
	 * instead.
	 */
	private final int MEDIA_STATE_STOPPED = 0;
	private final int MEDIA_STATE_PLAYING = 1;
	private final int MEDIA_STATE_PAUSED = 2;
	private final int MEDIA_STATE_OPENING = 3;
	private final int PLAY_SEEKTIME = 4;
	/**
	 * -1 means no device channel is assigned. Replies 16, 8 and 6 set it only when the reported
	 * channel is between 0 and 31; stop, end and disconnect reset it to -1.
	 */
	private int mPlaybackChannel = -1;
	private int mMediaState = MEDIA_STATE_STOPPED;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean isQuiting = false;
	private boolean mIsEnd;
	private boolean mIsPause;
	/**
	 * Offset into the event in seconds. It is either the target of a user seek or the last
	 * reported position, because callbackPlayUTC overwrites it with each step. -1 means nothing is
	 * playing or pending, and then startPlayBack sends a fresh start instead of a resume.
	 */
	private int seekProgress = -1;
	private short model;
	TextView txt_date;

	Bitmap snap;
	ScreenSwitchUtils instance;
	int play_timespan;
	long event_total_time;
	long oldTime;
	private final static int Build_VERSION_CODES_ICE_CREAM_SANDWICH = 14;

	private TwsTintImageView btn_exit;
	TwsTintImageView fullscreen_btn;
	boolean toolsVisible;
	LinearLayout lay_live_tools_top;

	TextView txt_camera_name;

	public boolean isStoped = false;

	/**
	 * Set when the user starts touching the bar, and also whenever its progress changes. While it
	 * is true, the handler leaves the bar alone and callbackPlayUTC ignores reports that are far
	 * from the seek target.
	 */
	private boolean mIsDrag;
	private SeekBar prs_playing; //进度条控制
	/**
	 * Event duration taken from event_total_time and used as the seek bar maximum. It is compared
	 * with seconds derived in callbackPlayUTC, so one bar unit is one second.
	 */
	private int progressTime; //总进度时间
	private TextView mTvStartTime,mTvEndTime; //开始时间  结束时间
	private TextView txtEventType,txtEventTime;


	/**
	 * These helpers look the view up on every call, so they still return the right view after an
	 * orientation change replaces the content view.
	 */
	LinearLayout ll_playback(){
		return (LinearLayout) findViewById(R.id.ll_playback);
	}

	ImageView img_playback(){
		return (ImageView) findViewById(R.id.img_playback);
	}

	ProgressBar videoProgressBar(){
		return (ProgressBar) findViewById(R.id.videoProgressBar);
	}

	private ProgressBar mLlCurrPro; //当前进度progress
	RelativeLayout monitorLayout(){
		return (RelativeLayout) findViewById(R.id.monitorLayout);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevUID = getIntent().getExtras().getString("camera_uid");
		// The UID match ignores case. If no entry matches, mCamera stays null; several methods
		// check for null before using it.
		for(IMyCamera cameras : TwsDataValue.cameraList()){
			if(cameras.getUid().equalsIgnoreCase(mDevUID)){
				mCamera = (DgCamera) cameras;
				mCamera.registerIOTCListener(this);
				mCamera.clearEventNum(this,0);
				break;
			}
		}
		Bundle bundle = getIntent().getExtras();
		mDevUID = bundle != null ? bundle.getString("camera_uid") : "";
		mEvtType = bundle != null ? bundle.getInt("event_type") : -1;
		mEventUUID = bundle != null ? bundle.getString("event_uuid") : "";
		// The start time and duration are set only when the event_time2 key is present. Without it
		// mEvtTime2 stays null and progressTime stays 0, and the seek listeners then refuse to
		// seek.
		if(bundle.containsKey("event_time2")){
			mEvtTime2 = bundle != null ? new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2")) : null;
			event_total_time = bundle.getLong("event_total_time");
			progressTime = (int)event_total_time;
		}
		toolsVisible = true;
		setupViewInPortraitLayout();
		startPlayBack();
		model = PLAY;
	}

	/**
	 * Returns false only for firmware 1.3.x whose third byte is below 9, or when no version array
	 * is returned. For example, bytes [1,3,8,0] give false, while [1,3,9,0] and [2,0,0,0] give
	 * true.
	 */
	private boolean isSupport() {
		int[] vesion = getVesion();
		if (vesion == null)
			return false;
		if (vesion[0] == 1 && vesion[1] == 3) {
			if (vesion[2] < 9) {
				return false;
			}
		} else if (null == vesion) {
			return false;
		}
		return true;
	}

	// Splits the 32-bit firmware version into its four bytes, most significant first
	private int[] getVesion() {
		int[] v = new int[4];
		// For a negative int, toBinaryString already returns 32 digits. Padding positive values to
		// 32 digits makes each 8-character slice one byte. For example, 0x01030A00 pads to
		// "00000001000000110000101000000000", which splits into [1,3,10,0].
		String binary = Integer.toBinaryString(mCamera.getDeviceInfo().version);
		while (binary.length() < 32) {
			binary = "0" + binary;
		}
		for (int i = 0; i < 4; i++) {
			v[i] = Integer.parseInt(
					binary.substring(i * 8, i * 8 + 8), 2);
		}
		return v;
	}

	/**
	 * Shows or hides both toolbars together and records the result, so onTouch and
	 * setupViewInLandscapeLayout can flip it.
	 */
	private void setViewVisible(boolean visible) {
		findViewById(R.id.lay_live_tools_bottom).setVisibility(visible ? View.VISIBLE : View.GONE);
		lay_live_tools_top.setVisibility(visible ? View.VISIBLE : View.GONE);
		this.toolsVisible = visible;
	}

	/**
	 * When stopped or paused, the button shows the play icon and the spinner is hidden, unless a
	 * seek is still awaiting its first position report (isPausePlay). Otherwise the button shows
	 * the pause icon and the spinner is shown; stream info or callbackState hides it later.
	 */
	void refreshButton() {
		if (mMediaState == MEDIA_STATE_STOPPED || mMediaState == MEDIA_STATE_PAUSED) {
			if(!isPausePlay) {
				mLlCurrPro.setVisibility(View.GONE);
			}
			setPlaybackBtnBackgroundResource(R.drawable.playback_play);
		} else {
			mLlCurrPro.setVisibility(View.VISIBLE);
			setPlaybackBtnBackgroundResource(R.drawable.playback_pause);
		}
	}


	/**
	 * The remaining time is the total minus the position, with the position clamped at 0. For
	 * example, a total of 60 with seekProgress 25 sends 35. The device answers with reply 0, and
	 * the handler uses that reply to flip between PLAYING and PAUSED.
	 */
	private void pause() {
		L.i("progress","send pause");
		// 794: record play control, command 0: pause
		mCamera.sendIOCtrl(0, 794,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 0, (int)event_total_time - (seekProgress<0?0:seekProgress), mEvtTime2.toByteArray()));
	}

	@Override
	protected void initView(){
		super.initView();

		// The screen-switch helper is built from the application context. onStart, onStop, the
		// back key and the orientation callback all use this same instance.
		instance = ScreenSwitchUtils.init(getApplicationContext());
		fullscreen_btn = (TwsTintImageView)findViewById(R.id.btn_fullscreen);
		// The null checks let a layout leave out either fullscreen button. Both buttons only
		// toggle the orientation.
		if(fullscreen_btn != null){
			fullscreen_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					instance.toggleScreen();
				}
			});
		}
		btn_exit = (TwsTintImageView)findViewById(R.id.btn_exit);
		if(btn_exit!=null){
			btn_exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					instance.toggleScreen();
				}
			});
		}

		findViewById(R.id.play_btn_playback_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTvStartTime = (TextView) findViewById(R.id.tv_start_time);
		mTvEndTime = (TextView) findViewById(R.id.tv_end_time);

		lay_live_tools_top = (LinearLayout)findViewById(R.id.lay_live_tools_top);

		txt_camera_name = (TextView) findViewById(R.id.txt_camera_name);
		if(txt_camera_name!=null && txt_date!=null){
			txt_camera_name.setText(camera.getNickName());
		}


			// Calls the isSupport() method directly here, because the isSupport field is only
			// refreshed in onResume, which runs after onCreate has already built this layout.
			if(isSupport()) {
				mTvEndTime.setVisibility(View.VISIBLE);
				DateUtil.getTimeStrBySecond(progressTime);

				mTvEndTime.setText(DateUtil.getTimeStrBySecond(progressTime));
			}else{
				mTvEndTime.setVisibility(View.GONE);
			}
			mLlCurrPro = ((ProgressBar)findViewById(R.id.videoProgressBar));
			prs_playing = (SeekBar)findViewById(R.id.prs_playing);
			// Setting the maximum to the duration makes one step of progress equal one second of
			// the event.
			prs_playing.setMax(progressTime);
			prs_playing.setProgress(0);
			prs_playing.setEnabled(true);
			prs_playing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Holds the drop position and is then reused for the rounded seek target.
				int step;
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					// Seeking needs device support and a known duration; otherwise the bar snaps
					// back to 0. The target is rounded down to whole percent. With progressTime
					// 120, a drop at 60 gives pre 50 and a target of 60. A drop at 119 gives pre
					// 99 and a target of 118. A drop at 120 gives pre 100, which stops playback.
					if(isSupport && progressTime!=0) {
						{
							L.d("progress", "stopTouch");

							 step = arg0.getProgress();
							int pre = step*100/ progressTime;

							L.d("progress", "pre=" + pre);
							if (pre < 0) {
								//播放开头  setprogress
								L.d("progress", "PLAY_RESTART");
								model = PLAY_SEEKTIME;
								seekProgress = 0;
								prs_playing.setProgress(0);
								sendSeekTime();

							} else if (pre > 99) { // stop
								stopPlayback();
								seekProgress = -1;
								prs_playing.setProgress(progressTime);
								mIsDrag = false;
								Toast.makeText(Playback_DgActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
								refreshButton();
							} else {
								L.d("progress", "PLAY_SEEKTIME");
								model = PLAY_SEEKTIME;

								// The bar keeps the raw drop value, but the seek request uses the
								// percent-rounded target.
								prs_playing.setProgress(step);
								step = progressTime * pre / 100;

								seekProgress = step;
								sendSeekTime();
							}

							// Audio is paused and isPausePlay is set until the handler receives
							// the first position report after the seek, which resumes audio and
							// hides the spinner.
							mTvStartTime.setText(DateUtil.getTimeStrBySecond(seekProgress));
							mCamera.pausePlayAudio(mPlaybackChannel);
							isPausePlay = true;
						}
					}else{
						prs_playing.setProgress(0);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
					if(isSupport && progressTime!=0) {
						mReciveSeekResponse = false;
						mIsDrag = true;
						L.d("progress111","mIsDrag=true");
						refreshButton();
						L.d("progress", "startTouch");
					}
				}

				@Override
				//progress 就是step
				public void onProgressChanged(SeekBar arg0, int progress,
											  boolean arg2) {


					if(!isSupport){
						return;
					}
					mIsDrag = true;
					if(isPausePlay) {
						mTvStartTime.setText(DateUtil.getTimeStrBySecond(progress));
						mLlCurrPro.setVisibility(View.VISIBLE);
					}
				}
			});
			// With no position stored, or after a pause reply, the click starts or resumes
			// playback, unless a start is still waiting under PLAY_TIMEOUT. Otherwise it switches
			// the icon and sends the pause command. When pausing, a snapshot is stored first, and
			// onConfigurationChanged later uses it as the monitor background.
			img_playback().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(seekProgress == -1  || mIsPause){
						if(!handler.hasMessages(PLAY_TIMEOUT)){
							startPlayBack();
						}
						return;
					}
					if(mCamera != null){
						// The icon id is read from playbackDrawableId, because the background set
						// on the view cannot be read back as a resource id.
						if(playbackDrawableId == R.drawable.playback_pause) {
							mCamera.setSnapshot(mCamera.Snapshot(mPlaybackChannel));
							setPlaybackBtnBackgroundResource(R.drawable.playback_play);
						}else{
							setPlaybackBtnBackgroundResource(R.drawable.playback_pause);
						}
						pause();
						// The spinner visibility follows the state before the device replies:
						// pausing from PLAYING hides it, and resuming from PAUSED shows it.
						if(mMediaState == MEDIA_STATE_PLAYING){
							videoProgressBar().setVisibility(View.INVISIBLE);
						}else{
							videoProgressBar().setVisibility(View.VISIBLE);
						}
					}
				}
			});

		refreshButton();
	}

	private int playbackDrawableId = R.drawable.playback_pause;
	/**
	 * The GMT calendar only holds the instant. The formatter's default zone decides which
	 * wall-clock time is shown.
	 */
	public String getLocalTime(long timestamp){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(cal.getTime());
	}

	/**
	 * Moves to OPENING and arms a 10-second PLAY_TIMEOUT. A start or resume reply carrying a valid
	 * channel moves the state to PLAYING and removes the timeout.
	 */
	private void startPlayBack() {
		L.i("progress", "send startPlayBack");
		if (mCamera != null) {
			System.out.println("startPlayBack");
			// seekProgress -1 means nothing has played yet or playback was stopped: send start (16)
			// with the full duration as remaining time. Otherwise send resume (8).
			if(seekProgress == -1){
				// command 16: start
				mCamera.sendIOCtrl(0, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 16, (int)event_total_time - (seekProgress<0?0:seekProgress), mEvtTime2.toByteArray()));
			}
			else{
				// command 8: resume
				mCamera.sendIOCtrl(0, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 8, 0, mEvtTime2.toByteArray()));
			}
			mMediaState = MEDIA_STATE_OPENING;
			videoProgressBar().setVisibility(View.VISIBLE);
			handler.removeMessages(PLAY_TIMEOUT);
			handler.sendEmptyMessageDelayed(PLAY_TIMEOUT, 10*1000);
		}
	}

	/**
	 * Set once a snapshot save succeeds; it stops further retries and state-triggered saves.
	 */
	boolean hasSnaped = false;
	int lastTimeInterger = 0;

	/**
	 * Both flags are cleared by every position report. setRend sets them to arm and guard its
	 * 10-second check.
	 */
	boolean bResend;
	boolean bResendCmd;
	@Override
	public void callbackPlayUTC(IMyCamera camera, int timeInteger, int channel) {
		L.d("progress"," timeInteger:" + timeInteger);

		if(channel != mPlaybackChannel )
			return;
		L.d("progress","callbackPlayUTC mIsDrag=" + mIsDrag);

		if(mCamera!=camera){
			return;
		}
		int step = timeInteger / 1000;
		// The end is detected only once a position has been stored. The stop runs 500 ms later on
		// the handler and shows the end message unless recording.
		if (seekProgress != -1 && step >= event_total_time) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					seekProgress = -1;
					stopPlayback();
					mIsDrag = false;
					if (!isSaving) {
						prs_playing.setProgress(progressTime);
						refreshButton();
						Toast.makeText(Playback_DgActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
					}
				}
			},500);
			return;
		}
		if (isSaving) {
			return;
		}
		L.d("progress","callbackPlayUTC seekProgress:" + seekProgress + "," + "step:"+step+",timeInteger:"+timeInteger);
		// During a drag, reports are ignored until the device has answered the seek and the
		// reported position is within 4 seconds of the target. For example, with a target of 60, a
		// report of 58 is accepted and 50 is ignored. An accepted report ends the drag.
		if (seekProgress != -1) {
			if (mIsDrag) {
				if (!mReciveSeekResponse)
					return;
			}
			if(Math.abs(step-seekProgress) >4){
				if(mIsDrag){
					L.d("progress","callbackPlayUTC step - seekProgress>1");
					return;
				}
			}
			mIsDrag = false;
			L.d("progress111","mIsDrag=false");
			seekProgress = -1;
			L.d("progress","callbackPlayUTC set seekProgress= -1");
		}
		if(isPausePlay) {
			L.d("progress","resumePlayAudio");
			mCamera.resumePlayAudio(mPlaybackChannel);
		}
		bResend = false ;
		bResendCmd = false;
		lastTimeInterger = timeInteger;
		// Stores the latest position, so later pause and restart commands work out the remaining
		// time from it.
		seekProgress = step;
		L.d("progress","callbackPlayUTC step=" + step);
		// The bar and label are updated through the handler, so the view work runs on the thread
		// that created the handler.
		Message msg = handler.obtainMessage();
		msg.what = HANDLE_MESSAGE_SEEKBAR_RUN;
		msg.arg1 = step;
		handler.sendMessage(msg);

	}

	/**
	 * Arms a single 10-second check, and bResendCmd stops a second one from being armed. If no
	 * position report has cleared bResend by then, the check logs and clears bResendCmd.
	 */
	private void setRend() {
		L.d("progress", "ResendSeekTimeCmd");
		bResend = true;
		if (!bResendCmd) {
			bResendCmd = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bResend) {
						L.d("progress","ResendSeekTimeCmd invoke");
						bResendCmd = false;
					}
				}
			}, 10000);

		}
	}
	/**
	 * When stopped, a start is sent first and the seek follows it. The target is the event start
	 * time plus the offset, computed in GMT. Calendar carries any overflow into larger fields, so
	 * 10:59:50 plus 15 seconds becomes 11:00:05. STimeDay months start at 1 while Calendar months
	 * start at 0, hence the -1 and +1. The day of week is recomputed by Calendar.
	 */
	private void sendSeekTime(){
		if (mMediaState == MEDIA_STATE_STOPPED) {
			startPlayBack();
		}


		L.i("progress","send seek time");
		int timeStep = seekProgress;
		if (timeStep < 0) timeStep = 0;
		// Event start time (GMT) plus the seek offset in seconds
		Calendar c = Calendar.getInstance(TimeZone
				.getTimeZone("gmt"));
		c.set(Calendar.YEAR, mEvtTime2.year);
		c.set(Calendar.MONTH, mEvtTime2.month-1);
		c.set(Calendar.DAY_OF_MONTH, mEvtTime2.day);
		c.set(Calendar.HOUR_OF_DAY, mEvtTime2.hour);
		c.set(Calendar.MINUTE, mEvtTime2.minute);
		c.set(Calendar.SECOND, mEvtTime2.second);
		c.add(Calendar.SECOND, timeStep);
		byte[] seekTimeStamp = AVIOCTRLDEFs.STimeDay.parseContent(
				c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		// command 6: seek time
		mCamera.sendIOCtrl(0, 794,
				AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 6, (int)event_total_time - timeStep, seekTimeStamp));

	}



	/**
	 * Local message ids. They are sent through the same handler as the device's IO-control types,
	 * which arrive as msg.what.
	 */
	private static final int SNAPSHOT_TRY = 100;
	/**int videoFPS,int frameCount,int inCompleteFrameCount,long videoBPS*/
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	private static final int PLAY_TIMEOUT = 98;
	private static final int DISCONNECT_DELAY = 97;
	/**
	 * Created on the main thread with the default looper, so every branch may touch views. For
	 * messages sent without data, buffer is null; only reply 795 reads it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			byte[] buffer = data.getByteArray("data");

			// A timeout marks the seek as answered, so drag gating cannot stay stuck. It retries
			// the start only while still OPENING with no channel.
			if (msg.what == PLAY_TIMEOUT) {
				setDragEnd();
				if(mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING){
					startPlayBack();
				}
			}
			else if(msg.what==STS_CHANGE_CHANNEL_STREAMINFO){
				int fps = data.getInt("videoFPS");
				long speed = data.getLong("videoBPS");
				int frameCount = data.getInt("frameCount");
				int incomplete = data.getInt("inCompleteFrameCount");
				// A bitrate below 1 while PLAYING means no data is flowing, so the spinner is
				// shown.
				if(speed<1){
					if(mMediaState==MEDIA_STATE_PLAYING)
						videoProgressBar().setVisibility(View.VISIBLE);
				}else{
					videoProgressBar().setVisibility(View.INVISIBLE);
				}
			}else
				// 795: record play control response
				if (msg.what == 795) {
					// The reply starts with a little-endian command code at offset 0 and the
					// channel at offset 4.
					int command = Packet.byteArrayToInt_Little(buffer, 0);
					int channel = Packet.byteArrayToInt_Little(buffer, 4);
					switch (command) {
						case 1: { // stop
							mIsEnd = false;
							mIsPause = false;
							L.i("progress", "receive stop");
							System.out.println("AVIOCTRL_RECORD_PLAY_STOP");
							L.i("recording", "receive stop");
							// Stops and detaches the channel if one was assigned. If recording is
							// in progress, it immediately sends a new start with the remaining
							// time and arms the timeout.
							if (mPlaybackChannel >= 0) {
								if (mCamera != null) {
									mCamera.stop(mPlaybackChannel);
									monitor.deattachCamera();
								}
							}
							mPlaybackChannel = -1;
							// A start sent after the stop (a restart) keeps the state OPENING, so its
							// reply is still taken.
							if (mMediaState != MEDIA_STATE_OPENING) {
								mMediaState = MEDIA_STATE_STOPPED;
							}
							refreshButton();
							model = STOP;
							setDragEnd();
							L.i("recording", "r1");
							if (isSaving) {
								L.i("recording", "restart()");
								if (mCamera != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showBufferingWindow(0);
										}
									});
									mCamera.sendIOCtrl(0, 794,
											AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 16, (int) event_total_time - (seekProgress < 0 ? 0 : seekProgress), mEvtTime2.toByteArray()));
									mMediaState = MEDIA_STATE_OPENING;
									videoProgressBar().setVisibility(View.VISIBLE);
									handler.removeMessages(PLAY_TIMEOUT);
									handler.sendEmptyMessageDelayed(PLAY_TIMEOUT, 10 * 1000);
								}
							}
							break;
						}
						case 8: { // resume
							mIsEnd = false;
							mIsPause = false;
							L.i("progress", "receive play RESUME");
							// Accepted only while a start or resume is pending and the channel is
							// valid. It opens the channel with the camera's stored account and
							// password before attaching the monitor.
							if (mMediaState == MEDIA_STATE_OPENING && channel >= 0 && channel <= 31) {
								mPlaybackChannel = channel;
								mMediaState = MEDIA_STATE_PLAYING;
								if (mCamera != null) {
									mCamera.startChannel(mPlaybackChannel, mCamera.getAccount(), mCamera.getPassword());
								}
								refreshButton();
								monitor.attachCamera(mCamera, mPlaybackChannel);
								model = PLAY;
								handler.removeMessages(PLAY_TIMEOUT);
							}
							setDragEnd();
							break;
						}
						case 0: { // pause
							mIsEnd = false;
							mIsPause = true;
							L.i("progress", "receive pause");
							System.out.println("AVIOCTRL_RECORD_PLAY_PAUSE");
							if (mPlaybackChannel >= 0) {
								if (mCamera != null) {
									// The same reply answers both pause and resume-from-pause, so
									// the state is flipped here. The monitor is detached while
									// paused, which keeps the last frame on screen.
									if (mMediaState == MEDIA_STATE_PAUSED) {
										mMediaState = MEDIA_STATE_PLAYING;
									} else if (mMediaState == MEDIA_STATE_PLAYING) {
										mMediaState = MEDIA_STATE_PAUSED;
									}
									if (mMediaState == MEDIA_STATE_PAUSED) {
										monitor.deattachCamera();
									} else {
										monitor.attachCamera(mCamera, mPlaybackChannel);

									}
									refreshButton();
									model = PAUSE;
								}
							}
							L.d("progress", "receive pause");
							setDragEnd();
							break;
						}
						case 16: { // start
							mIsEnd = false;
							mIsPause = false;
							L.i("progress", "receive play start");
							System.out.println("AVIOCTRL_RECORD_PLAY_START");
							if (mMediaState == MEDIA_STATE_OPENING && channel >= 0 && channel <= 31) {
								L.i("recording", "receive start");
								mPlaybackChannel = channel;
								mMediaState = MEDIA_STATE_PLAYING;
								if (mCamera != null) {
									mCamera.startChannel(mPlaybackChannel, mCamera.getAccount(), mCamera.getPassword());
									// Any earlier temp file for this event is deleted first. When
									// recording, the stream goes to that file without video or
									// audio; otherwise it is shown and its audio played.
									String recordFile = TwsTools.getSdCardTempFileNameWithTime(mCamera.getUid(), mEvtTime2.getTimeInMillis() + "");
									File file = new File(recordFile);
									if (file.exists()) {
										file.delete();
									}
									if (isSaving) {
										L.i("recording", "start()");
										mCamera.startRecording(recordFile, mPlaybackChannel);
									}
								}
								if (!isSaving) {
									monitor.attachCamera(mCamera, mPlaybackChannel);
									mCamera.resumePlayAudio(mPlaybackChannel);
								} else {
									monitor.deattachCamera();
									mCamera.pausePlayAudio(mPlaybackChannel);
								}
								refreshButton();
								model = PLAY;
								handler.removeMessages(PLAY_TIMEOUT);
							}
							setDragEnd();
							break;
						}
						case 6: { // seek time
							mIsPause = false;
							L.i("progress", "receive play seek time");
							// A seek sent while stopped can be answered before any start reply, so
							// the channel is opened here if none is assigned yet.
							if (mCamera != null && mPlaybackChannel == -1) {
								if (channel >= 0 && channel <= 31) {
									mCamera.startChannel(channel, mCamera.getAccount(), mCamera.getPassword());
									mPlaybackChannel = channel;
								}
							}
							mIsEnd = false;
							L.d("progress","receive seektime");
							model = PLAY;
							setDragEnd();

							if (mMediaState == MEDIA_STATE_PAUSED) {
								monitor.attachCamera(mCamera, mPlaybackChannel);
								mMediaState = MEDIA_STATE_PLAYING;
								refreshButton();
							}
							break;
						}
						case 7: { // end
							mIsEnd = true;
							mIsPause = false;
							L.i("progress", "receive play end");
							System.out.println("AVIOCTRL_RECORD_PLAY_END");
							// After the device reports the end, the channel is closed and a stop
							// (command 1) is sent. All state then returns to its initial values,
							// and the start label copies the end time.
							if (mPlaybackChannel >= 0) {
								if (mCamera != null) {
									mCamera.stop(mPlaybackChannel);
									monitor.deattachCamera();
									mCamera.sendIOCtrl(0, 794,
											AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
								}
							}
							Toast.makeText(Playback_DgActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();

							mTvStartTime.setText(mTvEndTime.getText());
							mPlaybackChannel = -1;
							seekProgress = -1;
							mMediaState = MEDIA_STATE_STOPPED;
							refreshButton();
							setDragEnd();
							model = SETPOS;
							break;
						}
						default:
							break;
					}
				}else
					// channel info (see receiveChannelInfo)
					if(msg.what == 0x90000002){
						int s = msg.arg1;
						int r = msg.arg2;
						if(s == 6){
							mCamera.sendIOCtrl(0, 794,
									AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
							TwsToast.showToast(Playback_DgActivity.this,"timeout");
							mCamera.asyncStopChannel(mPlaybackChannel, new IMyCamera.TaskExecute() {
								@Override
								public void onPosted(IMyCamera c, Object result) {
									mPlaybackChannel = -1;
									mMediaState = MEDIA_STATE_OPENING;
									c.sendIOCtrl(0, 794,
											AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 16, (int) event_total_time - (seekProgress < 0 ? 0 : seekProgress), mEvtTime2.toByteArray()));
								}
							});
						}
					}else
						// session info (see receiveSessionInfo)
						if(msg.what == 0x90000001){
							int s = msg.arg1;
							if(s ==2){
								if(mPlaybackChannel>=0){
									mCamera.startShow(mPlaybackChannel);
									mCamera.startListening(mPlaybackChannel);
									if(!isSaving){
										monitor.attachCamera(mCamera, mPlaybackChannel);
									}
								}
							}else
								if(s == 6){
									disConnect();
									startPlayBack();
									mCamera.registerPlayStateListener(Playback_DgActivity.this);
								}
						}
						else if(msg.what == DISCONNECT_DELAY){
							disConnect();
						}else if(msg.what == SNAPSHOT_TRY){
							if(!hasSnaped) {
								saveSnap();
							}
						}
						else if (msg.what == HANDLE_MESSAGE_SEEKBAR_RUN) {
						// The first report clears the snapshot background set by
						// onConfigurationChanged. It also ends a seek by resuming audio.
						int step = msg.arg1;
						if (needClearBg) {
							monitor.setBackgroundDrawable(null);
							needClearBg = false;
						}

						if(isPausePlay) {
							L.d("progress111","set isPausePlay false");
							isPausePlay = false;
							mLlCurrPro.setVisibility(View.GONE);
							mCamera.resumePlayAudio(mPlaybackChannel);
						}


						if(isSupport ) {
							if(!mIsDrag) {
								if(step != prs_playing.getProgress()) {
									prs_playing.setProgress(step);
								}
							}
						}


						// Splits the seconds into hours, minutes and seconds. For example, 3725
						// becomes 01:02:05.
						int h = step / 3600;
						int m = (step - h * 3600) / 60;
						int s = step % 60;
						if (mIsEnd) {
							mTvStartTime.setText(mTvEndTime.getText());
						} else {
							mTvStartTime.setText(String.format("%02d:%02d:%02d", h, m, s));
						}

						// Only one snapshot is started from position reports during the activity's
						// lifetime.
						if (!hasSaveSnapshot) {
							hasSaveSnapshot = true;
							saveSnap();
						}
					}
			super.handleMessage(msg);
		}

	};
	/**
	 * False from touch start until any device reply or timeout calls setDragEnd.
	 */
	private boolean mReciveSeekResponse;
	boolean isPausePlay = false;
	private static final int HANDLE_MESSAGE_SEEKBAR_RUN = 0x90000003;

	private void setDragEnd() {
		mReciveSeekResponse = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		L.i("progress","quit");
		quit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		instance.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance.stop();
	}

	/**
	 * If the activity is not resumed within three seconds, the delayed disconnect stops the
	 * stream. A quick return keeps it running.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (model != 0) {
			model = 0;
			oldTime = 0;
		}
		if(!isQuiting) {
			handler.sendEmptyMessageDelayed(DISCONNECT_DELAY, 3000);
		}
		if(handler.hasMessages(SNAPSHOT_TRY)){
			handler.removeMessages(SNAPSHOT_TRY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the field from device info; the seek listeners read this field.
		isSupport = isSupport();
		mCamera.registerPlayStateListener(this);
		if(handler!=null){
			if(handler.hasMessages(DISCONNECT_DELAY)) {
				handler.removeMessages(DISCONNECT_DELAY);

			}
		}

		trySnapTimes = 5;
	}
	public void doClick(View view){

	}

	/**
	 * Rebuilding the layout keeps the label text. The stored snapshot becomes the monitor
	 * background until the next position report clears it, and the bar is restored to
	 * seekProgress.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			CharSequence text = mTvStartTime.getText();
			if (instance.isPortrait()) {
				setupViewInPortraitLayout();

			} else {
				setupViewInLandscapeLayout();
			}
			monitor.setBackgroundDrawable(new BitmapDrawable(mCamera.getSnapshot()));
			needClearBg = true;
			prs_playing.setProgress(seekProgress);
			mTvStartTime.setText(text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In landscape, back only returns to portrait; in portrait it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!instance.isPortrait()) {
				instance.toggleScreen();
				return false;
			}else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets full screen and keeps the screen on. Taps on the monitor toggle the toolbars. The new
	 * monitor view is reattached if a channel is active.
	 */
	private void setupViewInLandscapeLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		doFullScreenStatusBar(false);
		setContentView(R.layout.activity_playback_landscape);
		initView();
		txtEventType = null;
		txtEventTime = null;
		monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
		monitor.setMaxZoom(3.f);
		monitor.setSetFixedScale(false);
		monitor.setMonitorOnTouchListener(this);
		if(mPlaybackChannel >= 0){
			monitor.attachCamera(mCamera, mPlaybackChannel);
		}
		// Flips the stored toolbar state. For example, toolsVisible true (as set in onCreate)
		// leaves the toolbars hidden in landscape.
		setViewVisible(!toolsVisible);
	}

	/**
	 * The title shows the event start in local time. Clearing the touch listener means taps on the
	 * portrait monitor do not toggle toolbars.
	 */
	private void setupViewInPortraitLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_playback_portrait);
		initView();

			txtEventTime = (TextView) findViewById(R.id.txtEventTime);
			if (mEvtTime2 != null) {
				setTitle(getLocalTime(mEvtTime2.getTimeInMillis()));
			}
			monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
			monitor.setSetFixedScale(false);
			monitor.setMaxZoom(3.f);
			monitor.setOnTouchListener(null);
			if(mPlaybackChannel >= 0){
				monitor.attachCamera(mCamera, mPlaybackChannel);
			}
	}

	/**
	 * When true, start replies record to a file instead of showing video, and position reports
	 * leave the bar alone.
	 */
	boolean isSaving;
	/**
	 * The state is set to STOPPED before the stop is sent. The stop reply then leaves it STOPPED
	 * and finds no channel left to close.
	 */
	private void stopPlayback() {
		isSaving = false;
		L.i("progress", "send stop");
		L.i("IOTCamera_playback", "stop playback wait");
		mMediaState = MEDIA_STATE_STOPPED;
		if (monitor != null) {
			monitor.deattachCamera();
		}
		L.i("IOTCamera_playback", "stop playback wait 1");
		if(handler.hasMessages(PLAY_TIMEOUT)){
			handler.removeMessages(PLAY_TIMEOUT);
		}
		L.i("IOTCamera_playback", "stop playback wait 2");
		if (mCamera != null) {
			if (mPlaybackChannel >= 0) {
				if(isSaving){
					mCamera.stopRecording(mPlaybackChannel);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (bufferingWindow != null) {
								bufferingWindow.dismiss();
							}
						}
					});
				}
				mCamera.stop(mPlaybackChannel);
				mCamera.sendIOCtrl(0, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
				mPlaybackChannel = -1;
			}
			L.i("IOTCamera_playback", "stop playback wait 3");
		}
		L.i("IOTCamera_playback", "stop playback");
		setPlaybackBtnBackgroundResource(R.drawable.playback_play);
	}

	/**
	 * Keeps playbackDrawableId in step with the view, because the click handler decides from it.
	 */
	private void setPlaybackBtnBackgroundResource(final int drawable){
		img_playback().setBackgroundResource(drawable);
		playbackDrawableId = drawable;
	}

	/**
	 * Resets seekProgress, so the next startPlayBack sends a fresh start. A stop is also sent
	 * while a start is still pending without a channel. The play-state listener is removed here,
	 * and onResume adds it back.
	 */
	private void disConnect() {
		L.i("progress","send disconnect");
		L.i("IOTCamera_playback", "stop playback wait");
		boolean opening = mMediaState == MEDIA_STATE_OPENING;
		mMediaState = MEDIA_STATE_STOPPED;
		seekProgress = -1;
		if (monitor != null) {
			monitor.deattachCamera();
		}
		L.i("IOTCamera_playback", "stop playback wait 1");
		if(handler.hasMessages(PLAY_TIMEOUT)){
			handler.removeMessages(PLAY_TIMEOUT);
		}
		L.i("IOTCamera_playback", "stop playback wait 2");
		if (mCamera != null) {
			if (mPlaybackChannel >= 0) {
				mCamera.stop(mPlaybackChannel);
				mCamera.sendIOCtrl(0, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
				mPlaybackChannel = -1;
			} else if (opening) {
				mCamera.sendIOCtrl(0, 794,
						AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
			}
			L.i("IOTCamera_playback", "stop playback wait 3");

			mCamera.unregisterPlayStateListener(this);
		}
		L.i("IOTCamera_playback", "stop playback");
		setPlaybackBtnBackgroundResource(R.drawable.playback_play);
	}

	/**
	 * The isQuiting flag makes repeated calls return early and stops onPause from scheduling
	 * another disconnect.
	 */
	private void quit() {
		L.i("progress","quiting");
		if (isQuiting) {
			L.i("progress","quiting0");
			return;
		}
		isQuiting = true;
		L.i("progress","quiting1");
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		disConnect();
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}
	private static boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	int trySnapTimes = 10;

	/**
	 * The file name comes from the UID, event time and event type. A null result triggers another
	 * try 500 ms later through SNAPSHOT_TRY, while trySnapTimes stays above 0.
	 */
	void saveSnap(){
		if(mCamera != null && isSDCardValid()){
			String imgName = TwsTools.getFileNameWithTime(mCamera.getUid(),1,mEvtTime2.getTimeInMillis(),mEvtType);
			mCamera.saveSnapShot(mPlaybackChannel,TwsTools.getFilePath(mCamera.getUid(),1),imgName, new IMyCamera.TaskExecute() {
				@Override
				public void onPosted(IMyCamera c, Object result) {
					if (result == null) {
						if (trySnapTimes > 0) {
							trySnapTimes--;
							handler.sendEmptyMessageDelayed(SNAPSHOT_TRY, 500);
						}
					}
					if(result != null) {
						hasSnaped = true;
					}
				}
			});
		}
	}

	@Override
	public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
		System.out.println("receiveFrameData");
	}

	/**
	 * Unlike the other callbacks, this one does not filter by camera.
	 */
	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		Bundle bundle = new Bundle();
		Message msg = handler.obtainMessage();
		msg.what = 0x90000001;
		msg.arg1 = resultCode;
		msg.setData(bundle);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
		if(mCamera == camera){
			Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();
			msg.what = 0x90000002;
			msg.arg1 = resultCode;
			msg.arg2 = sessionChannel;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
			if(mCamera == camera){
				if(sessionChannel!=mPlaybackChannel){
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putInt("sessionChannel", sessionChannel);
				bundle.putInt("videoFPS", frameRate);
				bundle.putLong("videoBPS", bitRate);
				bundle.putInt("frameCount",frameCount);
				bundle.putInt("inCompleteFrameCount",incompleteFrameCount);
				Message msg = handler.obtainMessage();
				msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
		if(mCamera == camera){
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId() == R.id.monitor && event.getAction() == MotionEvent.ACTION_UP) {
			setViewVisible(!toolsVisible);
		}
		return false;
	}

	@Override
	public void callbackState(IMyCamera camera, int avChannel, int state, int videoWidth, int videoHeight) {
		// State 0 on the playback channel triggers a snapshot if none has been saved yet. It also
		// stores a new aspect ratio when the stored one differs by more than 0.2; for example, a
		// stored 1.33 against 1920x1080 (1.78) is updated and the view resized.
		if(avChannel == mPlaybackChannel){
			if(state == 0) {
				mVideoWidth = videoWidth;
				mVideoHeight = videoHeight;
				if(mEvtTime2!=null && !hasSnaped) {
					saveSnap();
				}
				if (videoWidth != 0 && videoHeight != 0) {
					float ratio = mCamera.getVideoRatio(this);
					float videoRatio = (float) videoWidth / (float) videoHeight;
					if (Math.abs(ratio - videoRatio) > 0.2) {
						mCamera.setVideoRatio(this, videoRatio);
						if (monitor != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									monitor.resizeVideoWrapper(mCamera);
								}
							});

						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videoProgressBar().setVisibility(View.INVISIBLE);
					}
				});

			}
		}
	}
	/**
	 * Animates the view's layout height from start to end over 100 ms, requesting a layout on each
	 * frame.
	 */
	private void performAnim2(final View v, int start, int end){
		ValueAnimator anim = ValueAnimator.ofInt(start,end);

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int finished = (Integer) animation.getAnimatedValue();

				v.getLayoutParams().height = finished;
				v.requestLayout();
			}
		});
		anim.setDuration(100);
		anim.start();
	}

	@Override
	public void receiveRecordingData(IMyCamera camera,int channel , int status, String path) {

	}

	@Override
	public void initSendAudio(IMyCamera camera,boolean result) {

	}

	@Override
	public void receiveRGBData(IMyCamera camera,int avChannel, byte[] rgb, int width, int height) {

	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera,int avChannel, byte[] data, int dataType, byte[] framInfo,
										 int framNo) {

	}

	boolean hasSaveSnapshot = false;

	PopupWindow bufferingWindow;

	public PopupWindow showBufferingWindow(int step){
		return bufferingWindow;
	}
}
