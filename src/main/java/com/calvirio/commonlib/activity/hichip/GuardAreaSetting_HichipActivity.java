/*
 * Lets the user drag and resize a motion-detection rectangle over a camera snapshot, then writes
 * it back to a HiChip camera in stream-pixel coordinates. onCreate finds the camera by UID,
 * registers this activity as its IOTC listener and calls getConf, which asks for the stream
 * resolution while it is unknown and queries four detection areas. Replies arrive through
 * receiveIOCtrlData into the handler, which sizes the stream space with setSteam and redraws the
 * box from the camera's cached area with refreshView. The continue button runs setConf, which
 * converts the box back to stream pixels, sends it and disables the other areas; the reply to that
 * send closes the screen.
 */
package com.calvirio.commonlib.activity.hichip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.hichip.content.HiChipDefines;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

public class GuardAreaSetting_HichipActivity extends BaseActivity implements IIOTCListener {
	private static final String TAG = "GuardArea_Hichip";
	HichipCamera myCamera;
	RelativeLayout rl_container;
		FrameLayout fl_dot0,fl_dot1,fl_dot2,fl_dot3;
    RelativeLayout rl_rec;
    private ImageView image_guard_area_bg;
	private String dev_uid;
	RadioGroup radioGroup1;
	/**
	 * Fraction of the stream height used as the top edge of the third preset box, e.g. for a
	 * 720-pixel-high stream (int)(720*0.06944445) = 50, so that preset is (0, 50, width, 720).
	 */
	private float skipPecent = 0.06944445F;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.calvirio.commonlib.R.layout.activity_guard_area_hichip);
		dev_uid = getIntent().getExtras().getString("camera_uid");
		// The UID match is case-insensitive and the loop keeps the first matching camera; both the
		// inherited camera field and the HichipCamera-typed myCamera point at it.
		for(IMyCamera camera : TwsDataValue.cameraList()){
			if (camera.getUid().equalsIgnoreCase(dev_uid)) {
				this.camera = camera;
				myCamera = (HichipCamera) camera;
				break;
			}
		}

		setTitle(getResources().getString(com.calvirio.commonlib.R.string.title_camera_setting_alarm_area));
		initView();
		// The listener must be registered before getConf sends its requests, otherwise the replies
		// would never reach receiveIOCtrlData and the handler.
		camera.registerIOTCListener(this);  // 添加监听
		getConf();
	}
	@Override
	protected void initView() {
		super.initView();
		fl_dot0=(FrameLayout) findViewById(R.id.fl_dot0);
		fl_dot1=(FrameLayout) findViewById(R.id.fl_dot1);
		fl_dot2=(FrameLayout) findViewById(R.id.fl_dot2);
		fl_dot3=(FrameLayout) findViewById(R.id.fl_dot3);
		rl_rec=(RelativeLayout) findViewById(R.id.rl_rec);
		rl_rec.setOnTouchListener(shopCarSettleTouch);
		fl_dot0.setOnTouchListener(shopCarSettleTouch);
		fl_dot1.setOnTouchListener(shopCarSettleTouch);
		fl_dot2.setOnTouchListener(shopCarSettleTouch);
		fl_dot3.setOnTouchListener(shopCarSettleTouch);
		rl_container=(RelativeLayout) findViewById(R.id.rl_container);
		Bitmap snapshot = camera.getSnapshot();
		image_guard_area_bg = (ImageView) findViewById(R.id.image_guard_area_bg);
		image_guard_area_bg.setBackgroundColor(getResources().getColor(R.color.gray));
		image_guard_area_bg.setImageBitmap(snapshot);
		ViewGroup.LayoutParams lp = rl_container.getLayoutParams();
        // A first height from the camera's video ratio, so the snapshot has a size before the
        // stream size is known; setSteam replaces it through resetScreenViewHeight.
        lp.height = (int) (TwsTools.getScreenWidth(this) / camera.getVideoRatio(this));

		((RadioButton)findViewById(R.id.radio_btn_1)).setText(getResources().getStringArray(R.array.guard_area_type)[0]);
		((RadioButton)findViewById(R.id.radio_btn_2)).setText(getResources().getStringArray(R.array.guard_area_type)[1]);
		((RadioButton)findViewById(R.id.radio_btn_3)).setText(getResources().getStringArray(R.array.guard_area_type)[2]);

		findViewById(com.calvirio.commonlib.R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setConf();
			}
		});
		radioGroup1=(RadioGroup) findViewById(R.id.radio_group_1);
		// Each radio button lays the box to a rectangle given in stream pixels: button 2 is a
		// centred box inset 15% on every side, button 3 the full-width box from the skipPecent
		// offset down to the bottom, button 1 a free box; oldwhich remembers which was last
		// chosen.
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radio_btn_1){
					// Switching to the free box from a preset first re-lays the box at that
					// preset's rectangle, so the user starts editing from what was shown rather
					// than from a stale position.
					if(oldwhich==2){
						setRecSelect(0, (int) (mainSteamHeight*skipPecent), mainSteamWidth, mainSteamHeight);
					}else if(oldwhich==1){
						setRecSelect((int) (mainSteamWidth * 0.15f), (int) (mainSteamHeight * 0.15f), mainSteamWidth-(int)(mainSteamWidth * 0.15f), mainSteamHeight-(int) (mainSteamHeight * 0.15f));
					}
					oldwhich=0;
				}else if(checkedId==R.id.radio_btn_2){
					setRecSelect((int) (mainSteamWidth * 0.15f), (int) (mainSteamHeight * 0.15f), mainSteamWidth-(int)(mainSteamWidth * 0.15f), mainSteamHeight-(int) (mainSteamHeight * 0.15f));
					oldwhich=1;
				}else if(checkedId==R.id.radio_btn_3){
					setRecSelect(0, (int) (mainSteamHeight*skipPecent), mainSteamWidth, mainSteamHeight);
					oldwhich=2;
				}
			}
		});
		// Uses the resolution code the camera object already holds; if it is not one of the known
		// codes the stream size falls back to the container size in setSteam.
		setSteam(myCamera.getResolution(this));
		refreshView();
	}
	/**
	 * Size of the stream in pixels; every coordinate sent to or read from the camera is in this
	 * space, and 0 means not yet known, which makes getConf request the resolution and
	 * setRecSelect do nothing.
	 */
	int mainSteamWidth,mainSteamHeight;
	private void setSteam(int Resolution){
		//1=320x240
		//0=640x480
		//2=160x112
		//3=704x576
		//4=352x288
		//6=1280x720
		//7=640x352
        //8=320x176
		//13=1920x1080
		//14=1280*960
		switch (Resolution) {
			case 0:
				mainSteamWidth=640;
				mainSteamHeight=480;
				break;

			case 1:
				mainSteamWidth=320;
				mainSteamHeight=240;
				break;

			case 2:
				mainSteamWidth=160;
				mainSteamHeight=112;
				break;

			case 3:
				mainSteamWidth=704;
				mainSteamHeight=576;
				break;

			case 4:
				mainSteamWidth=352;
				mainSteamHeight=288;
				break;

			case 6:
				mainSteamWidth=1280;
				mainSteamHeight=720;
				break;

			case 7:
				mainSteamWidth=640;
				mainSteamHeight=352;
				break;

			case 8:
				mainSteamWidth=320;
				mainSteamHeight=176;
				break;
			case 13:
				mainSteamWidth=1920;
				mainSteamHeight=1080;
				break;
			case 14:
				mainSteamWidth=1280;
				mainSteamHeight=960;
				break;
			// Unknown code: the stream space is taken from the container's current width and the
			// camera's video ratio, so stream and view coordinates are then about one to one.
			default:
                mainSteamWidth = rl_container.getWidth();
                mainSteamHeight = (int) (mainSteamWidth / camera.getVideoRatio(this));
				break;
		}
		// The container is resized to the stream's aspect ratio so the view-to-stream scaling in
		// recAreaPos2ImgPos and imgPos2RecAreaPos is the same on both axes.
		resetScreenViewHeight((float) mainSteamWidth / mainSteamHeight);
	}

	/**
	 * Runs on the thread that created the activity, so replies forwarded from receiveIOCtrlData
	 * touch views only here; msg.what is the IO-control type of the reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // handle message
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");

			switch (msg.what) {
			// Reply to the write sent by setConf: the save is treated as done and the screen
			// closes.
			case 16770:
				dismissLoadingProgress();
				TwsToast.showToast(GuardAreaSetting_HichipActivity.this, getString(com.calvirio.commonlib.R.string.success));
				finish();
				break;
				// Resolution reply: sets the stream size, then calls getConf again so the areas
				// are re-read now that mainSteamWidth is non-zero and no second resolution request
				// is sent.
				case 16668:
					HiChipDefines.HI_P2P_RESOLUTION hi_p2p_resolution = new HiChipDefines.HI_P2P_RESOLUTION(data);
					setSteam(hi_p2p_resolution.u32Resolution);
					getConf();
					break;
				
				// Area reply: redraws from myCamera.md_param; four area queries are sent, so this
				// can run up to four times.
				case 20737:
					dismissLoadingProgress();
					refreshView();
					break;
			}

			super.handleMessage(msg);
		}
	};
	/**
	 * Sets the container height to screen width divided by the stream's width/height ratio and the
	 * box height to 30% of that, e.g. 1080 / (1280/720) = 607 and 182.
	 */
	void resetScreenViewHeight(float scrWH){
		ViewGroup.LayoutParams lp = rl_container.getLayoutParams();
		lp.height = (int) (TwsTools.getScreenWidth(
				GuardAreaSetting_HichipActivity.this) / scrWH);

		ViewGroup.LayoutParams recSubLp = rl_rec.getLayoutParams();
		recSubLp.height = (int) (TwsTools.getScreenWidth(
				GuardAreaSetting_HichipActivity.this) / scrWH * 0.3);
		rl_container.requestLayout(); // the size from the 16668 reply comes after the first layout
	}
	/**
	 * Converts a stream-pixel rectangle to view pixels and lays the box and its handles there; the
	 * work runs 5 ms later on the UI thread, so it uses the container size at that moment.
	 */
	void setRecSelect(final int left,final int top,final int right,final int bottom){
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
		runOnUiThread(new Runnable(){
			public void run(){
				// Guards the divisions by mainSteamWidth and mainSteamHeight in recAreaPos2ImgPos.
				if(mainSteamWidth==0||mainSteamHeight==0){
					return;
				}
				RelativeLayout parent = (RelativeLayout) rl_rec.getParent();//父控件
				GuardAreaSetting_HichipActivity.this.left=recAreaPos2ImgPos(left,0);
				GuardAreaSetting_HichipActivity.this.top=recAreaPos2ImgPos(top,1);
				GuardAreaSetting_HichipActivity.this.right=recAreaPos2ImgPos(right,0);
				GuardAreaSetting_HichipActivity.this.bottom=recAreaPos2ImgPos(bottom,1);
			rl_rec.layout(GuardAreaSetting_HichipActivity.this.left,GuardAreaSetting_HichipActivity.this.top,GuardAreaSetting_HichipActivity.this.right,GuardAreaSetting_HichipActivity.this.bottom);
			parent.postInvalidate();
			L.i("GSA","L:"+GuardAreaSetting_HichipActivity.this.left+",t:"+GuardAreaSetting_HichipActivity.this.top+",r:"+GuardAreaSetting_HichipActivity.this.right+",b:"+GuardAreaSetting_HichipActivity.this.bottom);
				
				// Handles are children of rl_rec, so they are placed relative to it at its
				// corners: dot0 top-left, dot1 top-right, dot2 bottom-left, dot3 bottom-right.
				fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
				fl_dot1.layout(GuardAreaSetting_HichipActivity.this.right-GuardAreaSetting_HichipActivity.this.left-fl_dot1.getWidth(), 0, GuardAreaSetting_HichipActivity.this.right-GuardAreaSetting_HichipActivity.this.left, fl_dot1.getHeight());
				fl_dot2.layout(0, GuardAreaSetting_HichipActivity.this.bottom-GuardAreaSetting_HichipActivity.this.top-fl_dot2.getHeight(),fl_dot2.getWidth(), GuardAreaSetting_HichipActivity.this.bottom-GuardAreaSetting_HichipActivity.this.top);
				fl_dot3.layout(GuardAreaSetting_HichipActivity.this.right-GuardAreaSetting_HichipActivity.this.left-fl_dot3.getWidth(), GuardAreaSetting_HichipActivity.this.bottom-GuardAreaSetting_HichipActivity.this.top-fl_dot3.getHeight(), GuardAreaSetting_HichipActivity.this.right-GuardAreaSetting_HichipActivity.this.left, GuardAreaSetting_HichipActivity.this.bottom-GuardAreaSetting_HichipActivity.this.top);
				rl_rec.postInvalidate();
			}});
			}}, 5L);
	}

	public void goSetting(View view) {
		Intent intent = new Intent();
		intent.putExtras(getIntent());
	}

	/**
	 * Box position in view pixels inside rl_container, shared by setRecSelect and the touch
	 * listener.
	 */
	int left;
	int top;
	int right;
	int bottom;
	/**
	 * One listener serves both the box and its four handles: touching a handle resizes the box,
	 * touching the box moves it.
	 */
	private View.OnTouchListener shopCarSettleTouch = new View.OnTouchListener() {
		
		int lastX, lastY; // 记录移动的最后的位置

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_DOWN records the start point and then runs the layout code with a zero delta;
			// ACTION_MOVE applies the drag; every other action returns at once without changing
			// anything.
			int ea = event.getAction();
			RelativeLayout vg = (RelativeLayout) v.getParent();
			switch (ea) {
			case MotionEvent.ACTION_DOWN: // 当屏幕检测到第一个触点按下之后就会触发到这个事件。
				lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
				lastY = (int) event.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			default:
				return true;
				
			}
			
			// Minimum box size, 30% of the container width, used for both width and height, e.g.
			// 324 pixels on a 1080-wide container.
			int canMin = (int) (rl_container.getWidth() * 0.3);
		int dx = (int) event.getRawX() - lastX;
		int dy = (int) event.getRawY() - lastY;
		// For a handle, vg is the box and rl the container; the box edges are read back from the
		// view so each move starts from the current layout.
		if(v instanceof FrameLayout){
			RelativeLayout rl=(RelativeLayout) vg.getParent();
			int width = rl.getWidth();
			int height = rl.getHeight();
			left = vg.getLeft();
			bottom = vg.getBottom();
			right = vg.getRight();
			top = vg.getTop();
			Log.e(TAG, "onTouch1: "+left+"=="+top+"=="+right+"=="+bottom);
			// Handles are told apart by their tag string; each tag moves its own two edges, and a
			// shrinking step is skipped when it would leave that side at or below canMin, e.g. box
			// 100..500, canMin 324, dx +100 gives 500-200 = 300, so left stays.
			if(v.getTag().equals("0")){
				if (dx < 0) {
					left+=dx;
					top+=dy;
				} else  {
					if(right-(left+dx)>canMin){
						left+=dx;
					}
					if(bottom-(top+dy)>canMin){
						top+=dy;
					}
				}
			}else if(v.getTag().equals("1")){
				if (dx > 0) {
					right+=dx;
					if(bottom-(top+dy)>canMin){
						top+=dy;
					}
				} else {
					top+=dy;
					if(right+dx-left>canMin){
						right+=dx;
					}
				}
			}else if(v.getTag().equals("2")){
				if (dx < 0) {
					left+=dx;
					if(bottom+dy-top>canMin){
						bottom+=dy;
					}
				}else {
					bottom+=dy;
					if(right-(left+dx)>canMin){
						left+=dx;
					}
				}
			}else if(v.getTag().equals("3")){
				if (dx > 0) {
					right+=dx;
					bottom+=dy;
				}else {
					if(right+dx-left>canMin){
						right+=dx;
					}
					if(bottom+dy-top>canMin){
						bottom+=dy;
						Log.e(TAG, "onTouch2: "+left+"=="+top+"=="+right+"=="+bottom);
					}
				}
			}
			// An edge pushed past the container is pinned there and the opposite edge is set from
			// the box's current size, so the box slides instead of growing past the container.
			if (left < 0) {
				left = 0;
				right = left + vg.getWidth();
			}
			if (top < 0) {
				top = 0;
				bottom = top + vg.getHeight();
			}
			if (right > width) {
				right = width;
				left = right - vg.getWidth();
			}
			if (bottom > height) {
				bottom = height;
				top = bottom - vg.getHeight();
			}
			Log.e(TAG, "onTouch3: "+left+"=="+top+"=="+right+"=="+bottom);
			// The new rectangle is applied only if both sides still exceed canMin; lastX and lastY
			// advance only then, so a rejected move keeps adding up from the last accepted point.
			if(bottom-top>canMin&&right-left>canMin)
			{
				vg.layout(left, top, right, bottom);
				fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
				fl_dot1.layout(right-left-fl_dot1.getWidth(), 0, right-left, fl_dot1.getHeight());
				fl_dot2.layout(0, bottom-top-fl_dot2.getHeight(),fl_dot2.getWidth(), bottom-top);
				fl_dot3.layout(right-left-fl_dot3.getWidth(), bottom-top-fl_dot3.getHeight(), right-left, bottom-top);
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				vg.postInvalidate();
			}
		}else{

			// Dragging the box itself: it is moved by the delta with its size kept, then pinned
			// inside its parent the same way as above.
			int width = vg.getWidth();
			int height = vg.getHeight();
			left = v.getLeft() + dx;
			bottom = v.getBottom() + dy;
			right = v.getRight() + dx;
			top = v.getTop() + dy;
			if (left < 0) {
				left = 0;
				right = left + v.getWidth();
			}
			if (top < 0) {
				top = 0;
				bottom = top + v.getHeight();
			}
			if (right > width) {
				right = width;
				left = right - v.getWidth();
			}
			if (bottom > height) {
				bottom = height;
				top = bottom - v.getHeight();
			}

			v.layout(left, top, right, bottom);
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();
			fl_dot0.layout(0, 0, fl_dot0.getWidth(), fl_dot0.getHeight());
			fl_dot1.layout(right-left-fl_dot1.getWidth(), 0, right-left, fl_dot1.getHeight());
			fl_dot2.layout(0, bottom-top-fl_dot2.getHeight(),fl_dot2.getWidth(), bottom-top);
			fl_dot3.layout(right-left-fl_dot3.getWidth(), bottom-top-fl_dot3.getHeight(), right-left, bottom-top);
			v.postInvalidate();

		}
			
		// Any touch marks the box as free; RadioGroup fires the change listener only when the
		// checked button changes, so this reacts once, after a preset was showing.
		radioGroup1.check(R.id.radio_btn_1);
			
			return true;
		}
	};
	/**
	 * 0 = free box, 1 = centred preset, 2 = full-width preset; read by the radio listener when
	 * switching back to the free box.
	 */
	private int oldwhich=0;

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Removes this activity from the camera's listeners so the handler gets no replies after
		// the screen is gone.
		if(camera != null){
			camera.unregisterIOTCListener(this);
		}
	}




	/**
	 * Of the listener callbacks here, only receiveIOCtrlData does any work; the others are empty.
	 */
	@Override
	public void receiveChannelInfo(IMyCamera camera, int resultCode, int infoType) {
		
	}

	@Override
	public void receiveRecordingData(IMyCamera camera, int resultCode,
			int recording, String total_time) {
		
	}

	@Override
	public void receiveSessionInfo(IMyCamera camera, int resultCode) {
		
	}

	@Override
	public void receiveFrameData(IMyCamera camera, int sessionChannel,
			Bitmap bmp) {
		
	}

	@Override
	public void initSendAudio(IMyCamera camera, boolean is_success) {
		
	}

	@Override
	public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType,
			byte[] data) {
		// Packs the reply into a Message whose what is the control type, so handleMessage picks
		// the case; the payload is stored under "data", the key the handler reads.
		Bundle bd = new Bundle();
		bd.putInt("sessionChannel", sessionChannel);
		bd.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bd);
		msg.arg1 = sessionChannel;
		handler.sendMessage(msg);
	}

	@Override
	public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] data,
			int offset, byte[] header,int isIframe) {
		
	}

	@Override
	public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate,
			int onlineNum, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {
		
	}

	/**
	 * Shows the loading indicator, which is dismissed by the area or save reply in the handler.
	 */
	void getConf() {
		showLoadingProgress();
		if (camera != null) {
			// Asks for the resolution only while the stream size is unknown; the 16668 reply calls
			// getConf again, when this request is skipped.
			if(mainSteamWidth==0||mainSteamHeight==0){
				camera.sendIOCtrl(0, 16668, HiChipDefines.HI_P2P_RESOLUTION.parseContent(0, 1));
			}
			// Queries areas 2, 3, 4 and then 1 with zeroed coordinates; each reply triggers
			// refreshView, which reads only the area-1 data.
			HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param = new HiChipDefines.HI_P2P_S_MD_PARAM(
					0, new HiChipDefines.HI_P2P_S_MD_AREA(
					2, 0, 0, 0, 0, 0, 0));
			camera.sendIOCtrl(0,
					20737, hi_p2p_s_md_param.parseContent());

			HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param2 = new HiChipDefines.HI_P2P_S_MD_PARAM(
					0, new HiChipDefines.HI_P2P_S_MD_AREA(
					3, 0, 0, 0, 0, 0, 0));
			camera.sendIOCtrl(0,
					20737, hi_p2p_s_md_param2.parseContent());

			HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param3 = new HiChipDefines.HI_P2P_S_MD_PARAM(
					0, new HiChipDefines.HI_P2P_S_MD_AREA(
					4, 0, 0, 0, 0, 0, 0));
			camera.sendIOCtrl(0,
					20737, hi_p2p_s_md_param3.parseContent());

			HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param4 = new HiChipDefines.HI_P2P_S_MD_PARAM(
					0, new HiChipDefines.HI_P2P_S_MD_AREA(
					1, 0, 0, 0, 0, 0, 0));
			camera.sendIOCtrl(0,
					20737, hi_p2p_s_md_param4.parseContent());
		}
		
	}
	/**
	 * Picks the radio button and box that match the camera's stored area 1; nothing happens if
	 * md_param is null or holds another area.
	 */
	void refreshView() {
		HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param2 = myCamera.md_param;
		if(hi_p2p_s_md_param2!=null)
		if(hi_p2p_s_md_param2.struArea.u32Area==1
				){
			int l = hi_p2p_s_md_param2.struArea.u32X;
			int t = hi_p2p_s_md_param2.struArea.u32Y;
			// The camera gives X, Y, width and height; these are turned into right and bottom
			// edges in stream pixels.
			int r = hi_p2p_s_md_param2.struArea.u32Width+l;
			int b = hi_p2p_s_md_param2.struArea.u32Height+t;

			int steamWidth = mainSteamWidth;
			int steamHeight = mainSteamHeight;



			int boxApexSize = (int)(steamHeight * skipPecent);
			int boxTop = boxApexSize;
			int boxRight = steamWidth;
			int boxBottom = steamHeight;

			// smallLeft and smallTop are zero when the area starts exactly at the 15% inset, e.g.
			// 1280x720 with l=192, t=108 gives smallRight 1280-192-0 = 1088 and smallBottom
			// 720-108 = 612, the centred preset's edges.
			int smallApexWidth =(int)(steamWidth *0.15f);
			int smallApexHeight =(int)(steamHeight *0.15f);
			int smallLeft = smallApexWidth - l;
			int smallTop = smallApexHeight - t;
			int smallRight = steamWidth - smallApexWidth - smallLeft;
			int smallBottom = steamHeight - smallApexHeight - smallTop;

			// An area within 3 stream pixels of a preset selects that preset's button and lays the
			// preset's exact rectangle, so rounding in an earlier save does not turn a preset into
			// a free box.
			if(l==0&&Math.abs(t-boxTop)<=3&&Math.abs(r-boxRight)<=3&&Math.abs(b-boxBottom)<=3){

				radioGroup1.check(R.id.radio_btn_3);
				setRecSelect(0, (int) (mainSteamHeight*skipPecent), mainSteamWidth, mainSteamHeight);
			}else if(Math.abs(smallTop)<=3&&Math.abs(smallLeft)<=3&&Math.abs(r-smallRight)<=3&&Math.abs(b-smallBottom)<=3){
				radioGroup1.check(R.id.radio_btn_2);
				setRecSelect((int) (mainSteamWidth * 0.15f), (int) (mainSteamHeight * 0.15f), mainSteamWidth-(int)(mainSteamWidth * 0.15f), mainSteamHeight-(int) (mainSteamHeight * 0.15f));
			}else {
				// Anything else is shown as a free box at its stored coordinates.
				radioGroup1.check(R.id.radio_btn_1);
				setRecSelect(l, t, r, b);
			}
		}
	}
	/**
	 * View position from stream position for axis 0 (x) or 1 (y); multiplying before dividing
	 * keeps the integer result close, e.g. 192*1080/1280 = 162.
	 */
	private int recAreaPos2ImgPos(int value,int xOry){
		if(xOry==0){			//x轴
			return value*rl_container.getWidth()/mainSteamWidth;
		}else {					//y轴
			return value*rl_container.getHeight()/mainSteamHeight;
		}
	}
	/**
	 * Inverse of recAreaPos2ImgPos, e.g. 162*1280/1080 = 192; integer division rounds down, so a
	 * save and reload can drift by a pixel, which the 3-pixel tolerance in refreshView absorbs.
	 */
	private int imgPos2RecAreaPos(int value,int xOry){
		if(xOry==0){		//x轴
			return value*mainSteamWidth/rl_container.getWidth();
		}else{			//y轴
			return value*mainSteamHeight/rl_container.getHeight();
		}
	}
	/**
	 * Without cached area data there is nothing to edit, so the areas are requested again instead
	 * of saving.
	 */
	private void setConf() {
		if(myCamera.md_param == null){
			getConf();
		}else {
			showLoadingProgress();
			HiChipDefines.HI_P2P_S_MD_PARAM hi_p2p_s_md_param2 = myCamera.md_param;
			// The box's view edges are converted to stream pixels and stored as X, Y, width and
			// height in the cached area-1 parameters, which are then sent as they are.
			hi_p2p_s_md_param2.struArea.u32X = imgPos2RecAreaPos(rl_rec.getLeft(),0);
			hi_p2p_s_md_param2.struArea.u32Y = imgPos2RecAreaPos(rl_rec.getTop(),1);
			hi_p2p_s_md_param2.struArea.u32Width =  imgPos2RecAreaPos(rl_rec.getRight(),0) - hi_p2p_s_md_param2.struArea.u32X;
			hi_p2p_s_md_param2.struArea.u32Height = imgPos2RecAreaPos(rl_rec.getBottom(),1) - hi_p2p_s_md_param2.struArea.u32Y;
			// Trims width and height so the area ends inside the stream, e.g. X 1100 with width
			// 300 on a 1280-wide stream becomes width 180.
			if(hi_p2p_s_md_param2.struArea.u32X+hi_p2p_s_md_param2.struArea.u32Width>mainSteamWidth){
				hi_p2p_s_md_param2.struArea.u32Width=mainSteamWidth-hi_p2p_s_md_param2.struArea.u32X;
			}
			if(hi_p2p_s_md_param2.struArea.u32Y+hi_p2p_s_md_param2.struArea.u32Height>mainSteamHeight){
				hi_p2p_s_md_param2.struArea.u32Height=mainSteamHeight-hi_p2p_s_md_param2.struArea.u32Y;
			}
			camera.sendIOCtrl(0,
					16770, hi_p2p_s_md_param2.parseContent());

			// The other three areas read by getConf are sent back with u32Enable set to 0, so
			// after a save only the edited area is left enabled.
			if(myCamera.md_param2 != null){
				myCamera.md_param2.struArea.u32Enable = 0;
				camera.sendIOCtrl(0,
						16770, myCamera.md_param2.parseContent());
			}
			if(myCamera.md_param3 != null){
				myCamera.md_param3.struArea.u32Enable = 0;
				camera.sendIOCtrl(0,
						16770, myCamera.md_param3.parseContent());
			}
			if(myCamera.md_param4 != null){
				myCamera.md_param4.struArea.u32Enable = 0;
				camera.sendIOCtrl(0,
						16770, myCamera.md_param4.parseContent());
			}
		}
		
	}
	
}
