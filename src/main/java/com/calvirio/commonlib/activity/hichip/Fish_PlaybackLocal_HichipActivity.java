/*
 * Opens a screen for a HiChip camera recording saved on the phone, without connecting to the
 * camera. The monitor is set up once in initView from the fisheye settings stored on the camera,
 * and it is sized by orientation like the live view. There is no listener or handler. Mode changes
 * reuse Fish_LiveView_HichipActivity's static helpers on the same camera object, so a mode chosen
 * here is the one stored on the camera for the next screen that reads it.
 */
package com.calvirio.commonlib.activity.hichip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.base.Fish_HiGLMonitor;
import com.calvirio.commonlib.bean.HichipCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * HiChip本地录像: a recording of a HiChip camera saved on the phone. Extras: camera_uid and file_path (the
 * file's absolute path). Shows the file on a Fish_HiGLMonitor with the camera's fisheye view modes.
 */
public class Fish_PlaybackLocal_HichipActivity extends BaseActivity {

	/**
	 * 1 portrait, 2 landscape full screen; read by Fish_HiGLMonitor.
	 */
	public static int misFullScreen = 1;// 不全屏

	private HichipCamera mCamera;
	private Fish_HiGLMonitor mMonitor;
	private File mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A local file needs no connection.
		needConnect = false;
		// needConnect is assigned before super.onCreate, so it is already false while the base
		// setup runs.
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("file_path");
		// A non-HiChip camera or a missing file_path closes the screen before any view exists,
		// which is why onResume and onPause check mMonitor for null.
		if (!(camera instanceof HichipCamera) || path == null) {
			finish();
			return;
		}
		mCamera = (HichipCamera) camera;
		mFile = new File(path);
		setContentView(R.layout.activity_fish_playback_local_hichip);
		initView();
		// A path that is not an existing file still gets the full screen; only an alert is added.
		if (!mFile.isFile()) {
			alert(getString(R.string.hichip_local_file_missing));
		}
	}

	@Override
	protected void initView() {
		// The title is the file name; for a missing file, lastModified returns 0, so the time line
		// shows the epoch.
		setTitle(mFile.getName());
		super.initView();
		((TextView) findViewById(R.id.txt_file_time)).setText(getString(R.string.hichip_local_file_time,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(mFile.lastModified()))));
		mMonitor = (Fish_HiGLMonitor) findViewById(R.id.monitor_local_view);
		mMonitor.setCamera(mCamera);

		misFullScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
		int bars = misFullScreen == 2 ? View.GONE : View.VISIBLE;
		findViewById(R.id.header).setVisibility(bars);
		findViewById(R.id.txt_file_time).setVisibility(bars);
		doFullScreenStatusBar(misFullScreen == 1);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// side is the short screen edge in either orientation, as in the live view's initMonitor,
		// so the fisheye picture stays square.
		int side = misFullScreen == 2 ? dm.heightPixels : dm.widthPixels;
		if (mCamera.isFishEye()) {
			mMonitor.SetViewType(1);
			mMonitor.setFlensType(mCamera.getFishModType());
			mMonitor.setFishEyesResizeVideoScreenSize(mCamera, side);
			mMonitor.SetScreenSize(side, side);
			// The fisheye row follows bars, so it hides in landscape along with the header and
			// time line.
			findViewById(R.id.ll_fish_model_btns).setVisibility(bars);
			Fish_LiveView_HichipActivity.selectInstallModel(this, mCamera.getInstallMode());
			// There is no cruise button here, but wall mode 1 can still switch the shared camera's
			// cruise off through showViewMode.
			selectViewMode(mCamera.getViewModel());
		} else {
			mMonitor.SetViewType(0);
			mMonitor.resizeVideoWrapper(mCamera);
			findViewById(R.id.ll_fish_model_btns).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMonitor != null) {
			mMonitor.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMonitor != null) {
			mMonitor.onPause();
		}
	}

	/**
	 * Fisheye buttons to view mode: 0→1, 1→2, 2→5, 3→3, 4→4, 5→6.
	 */
	public void doClick(View view) {
		// Clicks from any other view map to 0 and are ignored.
		int mode = Fish_LiveView_HichipActivity.viewModeOfButton(view.getId());
		if (mode != 0) {
			selectViewMode(mode);
		}
	}

	public void selectViewMode(int viewMode) {
		mCamera.setViewModel(viewMode);
		Fish_LiveView_HichipActivity.showViewMode(mCamera, mMonitor, viewMode);
		Fish_LiveView_HichipActivity.tintViewModeButtons(this, mCamera);
	}
}
