/*
 * Plays one cloud-stored camera recording, chosen by the camera UID and the start and end times in
 * the launching Intent, and lets the user pause, seek, save, share or delete it. onCreate finds
 * the matching camera, builds the portrait layout and calls startPlayBack, which attaches the GL
 * monitor and passes a one-entry CloudVideoInfo array to the camera's cloud player through
 * startPlay. Player and playback-time callbacks are routed through handler1 or runOnUiThread,
 * which move the seek bar, the elapsed-time label and the buffered (secondary) progress.
 * mMediaState and playbackDrawableId together decide what the play button does. secondaryProgress
 * must reach the clip length before save or share can run. A rotation rebuilds the whole layout
 * through initView, so every view field is looked up again.
 */
package com.calvirio.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.CloudVideoInfo;
import com.tutk.IOTC.L;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.MyLiveViewGLMonitor;
import com.calvirio.commonlib.base.ScreenSwitchUtils;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.IPlayStateListener;
import com.calvirio.commonlib.bean.MyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.DateUtil;
import com.calvirio.commonlib.util.DownloadImageUtil;
import com.calvirio.commonlib.util.HttpUtils;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.view.CircularProgressView;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.view.TwsTintImageView;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that taps on the landscape monitor toggle the toolbars. Implements
 * IPlayStateListener so that it receives frame-size and playback-time callbacks while registered,
 * which is between onResume and onPause.
 */
public class PlaybackCloudActivity extends BaseActivity implements View.OnTouchListener, IPlayStateListener {

    private MyLiveViewGLMonitor monitor = null;
    private MyCamera mCamera = null;
    /**
     * Values for the model field. The shown code assigns only PLAY, SETPOS and 0.
     */
    public static final short PLAY = 1, STOP = 2, PAUSE = 3, SETPOS = 4, GETPOS = 5;

    boolean toolsVisible;
    /**
     * Message codes handled by handler1. PLAY_COMPLETE and SET_LOADING_PERCENT are posted from the
     * cloud player callback.
     */
    private static final int PLAY_COMPLETE = 111, PLAY_TIMEOUT = 98, SET_LOADING_PERCENT = 222;
    private static final int SNAPSHOT_TRY = 100;
    /**
     * Message code posted by callbackPlayUTC, with the elapsed seconds in arg1.
     */
    private static final int HANDLE_MESSAGE_SEEKBAR_RUN = 0x90000003;

    TwsTintImageView fullscreen_btn;
    private TwsTintImageView btn_exit;
    ScreenSwitchUtils instance;
    LinearLayout lay_live_tools_top;
    TextView txt_camera_name, txt_date;
    private TextView txtEventType;
    private TextView txtEventTime;
    private TextView mTvStartTime;
    private TextView mTvEndTime;
    private SeekBar prs_playing;
    /**
     * True while the save/share progress window is showing. Download progress updates are applied
     * only while it is set, and the window's dismiss listener clears it.
     */
    private boolean isDownloading;
    private boolean isQuiting = false;
    private View mLlCurrPro;
    private String mDevUID;
    /**
     * Seconds of the clip already buffered, in the same units as the seek bar. Save and share stay
     * blocked until it reaches progressTime.
     */
    private int secondaryProgress;
    PopupWindow bufferingWindow;
    CircularProgressView circularProgressView;

    /**
     * Holds a single element that setVideoInfos replaces on every play or save.
     */
    CloudVideoInfo[] videoInfos;
    long filelength, downedlength;
    long eventTime = 0;
    private long endTime;
    VideoPlayTimes videoPlayTimes;
    boolean flagCancel;
    /**
     * Passed as the channel or index to every cloud play call, and compared against av_index to
     * filter the listener callbacks.
     */
    private int mPlaybackChannel = 999;

    private String TAG = "playcloud";
    private boolean needClearBg = true;
    /**
     * True from the start of a seek-bar drag until the player reports that the seek finished
     * (callback category 4) or the drag reaches the end. While it is true, playback-time updates
     * do not move the bar.
     */
    private boolean mIsDrag;
    private short model;

    final private int MEDIA_STATE_STOPPED = 0;
    final private int MEDIA_STATE_PLAYING = 1;
    final private int MEDIA_STATE_PAUSED = 2;
    final private int MEDIA_STATE_OPENING = 3;
    final private int PLAY_SEEKTIME = 4;
    /**
     * One of the MEDIA_STATE_* values. It is set to PLAYING before the stream has actually opened
     * and to STOPPED by stopPlayback.
     */
    private int mMediaState = MEDIA_STATE_STOPPED;
    /**
     * Mirrors the icon currently on the play button. The button's click handler reads it to choose
     * between pause and resume.
     */
    private int playbackDrawableId = R.drawable.u_btn_pause_video_backplay;
    /**
     * Position in seconds from the clip start, taken from the last seek or the last playback-time
     * callback. It is -1 until either happens.
     */
    private int seekProgress = -1;
    long oldTime;
    /**
     * Formats in GMT so that a millisecond duration prints as h:m:s with no zone offset. For
     * example, 75000 ms gives 00:01:15.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    static {
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    private int progressTime;
    private boolean isShare;

    /**
     * Assumes the Intent carries extras, because getExtras() is dereferenced before any null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevUID = getIntent().getExtras().getString("camera_uid");
        // The screen closes if no listed camera matches the UID. Event count 0 is cleared for the
        // matched camera.
        for (IMyCamera tmpCamera : TwsDataValue.cameraList()) {
            if (tmpCamera.getUid().equalsIgnoreCase(mDevUID)) {
                mCamera = (MyCamera) tmpCamera;
                mCamera.clearEventNum(this,0);
                break;
            }
        }
        if (mCamera == null) {
            finish();
            return;
        }

        // On API 23 and later, requests dark status-bar icons on a light background.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Bundle bundle = getIntent().getExtras();
        mDevUID = bundle != null? bundle.getString("camera_uid"): "";

        // Both times are epoch milliseconds and default to 0. Their difference sets the clip
        // length that initView computes.
        eventTime = getIntent().getLongExtra("start_time", 0);
        endTime = getIntent().getLongExtra("end_time", 0);
        // Used only by deleteRecord. When it is null, confirming a delete does nothing.
        videoPlayTimes = (VideoPlayTimes) getIntent().getSerializableExtra("videoPlayTimes");
        toolsVisible = true;
        // The layout must be built first, because startPlayBack uses the monitor and the seek-bar
        // views that this call creates.
        setupViewInPortraitLayout();
        startPlayBack();
        model = PLAY;
    }

    private void initPhotoError ()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
    /**
     * Runs after every setContentView, in both orientations. It re-finds all views, rebinds their
     * listeners and resets the seek bar to 0 with the clip length as its maximum.
     */
    @Override
    protected void initView() {
        super.initView();

        HeaderView headerView = (HeaderView) findViewById(R.id.header);
        if (headerView != null) {
            headerView.showLeftIcon(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quit();
                }
            });
        }
        initPhotoError();
        instance = ScreenSwitchUtils.init(getApplicationContext());
        fullscreen_btn = (TwsTintImageView) findViewById(R.id.btn_fullscreen);
        btn_exit = (TwsTintImageView) findViewById(R.id.btn_exit);
        if (fullscreen_btn != null) {
            fullscreen_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    instance.toggleScreen();
                }
            });
        }
        mLlCurrPro = findViewById(R.id.videoProgressBar);
        if (btn_exit != null) {
            btn_exit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    instance.toggleScreen();
                }
            });
        }
        L.i("test1", "endtime:" + endTime + ",startTime:" + eventTime);
        // Clip length in whole seconds, rounded up. For example, end minus start of 30500 ms gives
        // 30.5, which becomes 31.
        progressTime = (int) Math.ceil((float) (endTime - eventTime) / 1000);
        L.i("test1", "progressTime1:" + (float) (endTime - eventTime) / 1000 + ",progressTime2:" + progressTime);

        mTvStartTime = ((TextView) findViewById(R.id.tv_start_time));

        mTvEndTime = ((TextView) findViewById(R.id.tv_end_time));
        mTvEndTime.setVisibility(View.VISIBLE);
        // The value is formatted in GMT, so hours, minutes and seconds come from the duration
        // alone.
        mTvEndTime.setText(sdf.format(new Date(progressTime * 1000)));

        circularProgressView = (CircularProgressView) findViewById(R.id.circularProgressView);
        lay_live_tools_top = (LinearLayout) findViewById(R.id.lay_live_tools_top);
        txt_camera_name = (TextView) findViewById(R.id.txt_camera_name);
        txt_date = (TextView) findViewById(R.id.txt_date);
        if (txt_camera_name != null && txt_date != null) {
            txt_camera_name.setText(camera.getNickName());
            // Shown in GMT, so the stored millisecond value is displayed without a local offset.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            c.setTimeInMillis(eventTime);
            txt_date.setText(DateUtil.getDateToString(c.getTime(), "yyyy/MM/dd HH:mm:ss"));
        }

        prs_playing = (SeekBar) findViewById(R.id.prs_playing);
        // Seek-bar units are seconds, so progress runs from 0 to progressTime.
        prs_playing.setMax(progressTime);
        prs_playing.setProgress(0);
        prs_playing.setEnabled(true);
        prs_playing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Guards the percentage division below when start and end times are equal.
                if (progressTime == 0) {
                    return;
                }
                L.d("progress","stopTouch");
                int progress = seekBar.getProgress();
                // Converts the drop position to a whole percent and back to seconds, so precision
                // is lost. For example, progress 13 of 40 gives pre 1300/40 = 32, then br
                // 40*32/100 = 12.
                int pre = progress * 100 / progressTime;
                L.d("progress","pre=" + pre);
                if (pre < 0) {
                    L.d("progress","PLAY_RESTART");
                    model = SETPOS;
                    seekProgress = 0;
                    prs_playing.setProgress(0);
                    sendSeekTime();
                } else if (pre > 99) {
                    // Dropping at the very end, for example 40 of 40 with pre 100, stops playback
                    // and shows the end toast instead of seeking.
                    stopPlayback();
                    seekProgress = 0;
                    prs_playing.setProgress(progressTime);
                    mIsDrag = false;
                    Toast.makeText(PlaybackCloudActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
                    refreshButton();
                } else {
                    L.d("progress","PLAY_SEEKTIME");
                    // SETPOS seeks by restarting the cloud stream at start_time plus br seconds,
                    // through sendSeekTime.
                    model = SETPOS;
                    prs_playing.setProgress(progress);
                    int br = (progressTime * pre) / 100;
                    seekProgress = br;
                    sendSeekTime();
                }
                // Shows the seek target. After an end drop this is 0, even though the bar sits at
                // the end.
                mTvStartTime.setText(sdf.format(new Date(seekProgress * 1000)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Freezes the bar against playback-time callbacks until the player confirms the
                // seek.
                mIsDrag = true;
                refreshButton();
                // While dragging, playback time callbacks do not move the seek bar
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isSeek) {
                //每滑动一次回调一次
                mTvStartTime.setText(sdf.format(new Date(progress * 1000)));
            }
        });

        // A three-way toggle. From stopped it restarts from the clip start; otherwise the icon on
        // the button chooses between pause and resume.
        img_playback().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCamera == null) {
                    return;
                }

                // 当状态为关闭的时候点击启动播放器
                if (mMediaState == MEDIA_STATE_STOPPED) {
                    startPlayBack();
                }
                // 当状态为播放中的时候点击暂停播放器
                else if (playbackDrawableId == R.drawable.u_btn_pause_video_backplay) {
                    // The pause icon means the clip is playing, so this branch pauses and shows
                    // the play icon. playbackDrawableId must stay in step with the real icon for
                    // this choice to work.
                    setPlaybackBtnBackgroundResource(R.drawable.u_btn_play_video_backplay);
                    mCamera.pausePlayCloud(mPlaybackChannel);
                    mMediaState = MEDIA_STATE_PAUSED;
                } else {
                    setPlaybackBtnBackgroundResource(R.drawable.u_btn_pause_video_backplay);
                    mCamera.resumePlayCloud(mPlaybackChannel);
                    mMediaState = MEDIA_STATE_PLAYING;
                    // Resuming hides the buffering indicator that refreshButton may have shown.
                    mLlCurrPro.setVisibility(View.GONE);
                }
            }
        });


        // The delete action is hidden for cameras shared from another account.
        LinearLayout layoutDel = (LinearLayout) findViewById(R.id.ll_delete);
        if (layoutDel != null) {
            //如果是分享的话，隐藏删除按钮
            if (camera.isShareFrom()) {
                layoutDel.setVisibility(View.GONE);
            }
        }
        refreshButton();
    }

    /**
     * Stops the stream and detaches the monitor, cancels any pending PLAY_TIMEOUT and shows the
     * play icon. It leaves the seek bar, mIsDrag and any download untouched.
     */
    private void stopPlayback() {
        mMediaState = MEDIA_STATE_STOPPED;
        if (monitor != null) {
            monitor.deattachCamera();
        }
        if (handler1.hasMessages(PLAY_TIMEOUT)) {
            handler1.removeMessages(PLAY_TIMEOUT);
        }

        if (mCamera != null) {
            mCamera.stopShowCloud(mPlaybackChannel);
        }
        setPlaybackBtnBackgroundResource(R.drawable.u_btn_play_video_backplay);
    }

    /**
     * Builds the list of storage object keys for this event and posts it, together with the
     * account's region, for deletion. For each video segment, snapshot and thumbnail URL, it takes
     * the URL-decoded "endpoint" query parameter, strips the http or https scheme and keeps
     * everything after the first slash. For example, an endpoint of host/dir/clip.mp4 yields
     * dir/clip.mp4. The event and message indexes are added as they are.
     */
    private void deleteRecord() {
        if (videoPlayTimes != null) {
            ActivityApiRequestUtil activityApiRequestUtil = new ActivityApiRequestUtil(this);
            DatabaseManager databaseManager = new DatabaseManager(this);
            JSONObject jsonObject = new JSONObject();
            List<String> datas = new ArrayList<>();
            try {

                String[] videoSegmentList = videoPlayTimes.getVideoSegmentUrlArray();
                for (String s : videoSegmentList) {
                    Map map = DownloadImageUtil.getUrlParams(s);
                    String key = HttpUtils.UrlDecode(map.get("endpoint").toString());
                    String keyNew = key.replace("http://", "").replace("https://", "");
                    datas.add(keyNew.substring(keyNew.indexOf("/") + 1));
                }
                String[] snapShortList = videoPlayTimes.getSnapshortUrlArray();
                for (String s : snapShortList) {
                    Map map = DownloadImageUtil.getUrlParams(s);
                    String key = HttpUtils.UrlDecode(map.get("endpoint").toString());
                    String keyNew = key.replace("http://", "").replace("https://", "");
                    datas.add(keyNew.substring(keyNew.indexOf("/") + 1));
                }
                if (!TextUtils.isEmpty(videoPlayTimes.getEventIndex())) {
                    datas.add(videoPlayTimes.getEventIndex());
                }
                if (!TextUtils.isEmpty(videoPlayTimes.getMsgIndex())) {
                    datas.add(videoPlayTimes.getMsgIndex());
                }
                if (!TextUtils.isEmpty(videoPlayTimes.getThumb())) {
                    String url = videoPlayTimes.getThumb();
                    Map map = DownloadImageUtil.getUrlParams(url);
                    String key = HttpUtils.UrlDecode(map.get("endpoint").toString());
                    String keyNew = key.replace("http://", "").replace("https://", "");
                    datas.add(keyNew.substring(keyNew.indexOf("/") + 1));
                }
                jsonObject.put("keys", new JSONArray(datas));
                jsonObject.put("region",databaseManager.getAccount().getRegion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            activityApiRequestUtil.postByUser("https://storage.api.example/api/CloudCameras/DeleteRecords", jsonObject,
                    new TenvisApiHttpUtil.ResponseHandler() {
                        @Override
                        public void onResponse(TenvisApiResultModel resultModel) {
                            // A result code of 0 means success. In that case it stops playback,
                            // returns result code 999 with the launching Intent and closes. Any
                            // other code leaves the screen open with a failure toast.
                            if (resultModel.getCode() == 0) {
                                isQuiting = true;
                                stopPlayback();
                                Intent intent = new Intent();
                                intent.putExtra("position", getIntent().getIntExtra("position", -1));
                                setResult(999, getIntent());
                                finish();
                            } else {
                                TwsToast.showToast(PlaybackCloudActivity.this, getString(R.string.title_del_fail));
                            }
                        }
                    });
        }
    }

    /**
     * Save and share both need the whole clip buffered, meaning secondaryProgress has reached
     * progressTime. Until then only a tip dialog appears. Delete asks for confirmation first.
     */
    public void doClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.ll_delete) {
            showYesNoDialog(getString(R.string.dialog_msg_delete_local_pic_confirm), true, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteRecord();
                    }
                }
            });
        } else if (v.getId() == R.id.ll_share) {//分享
            if (secondaryProgress >= progressTime) {
                isShare = true;
                save();
            } else {
                showYesNoDialog(getString(R.string.event_download_tips), false, null);
            }
        } else if (v.getId() == R.id.ll_save) {
            if (secondaryProgress >= progressTime) {
                isShare = false;
                save();
            } else {
                showYesNoDialog(getString(R.string.event_download_tips), false, null);
            }
        }
    }

    /**
     * The MP4 file name is derived from the camera UID and start_time, so a clip that was saved
     * earlier is reused instead of downloaded again. Otherwise it stops playback and downloads the
     * clip through the camera SDK into that path. Callback index 0 reports a percent and index 1
     * reports completion.
     */
    private void save() {
        setVideoInfos();
        long time = getIntent().getLongExtra("start_time", 0);
        String path = TwsTools.getFilePath(mCamera.getUid(), 3);
        String sd = path + "/" + TwsTools.getCloudFileNameWithTime(mCamera.getUid(), "" + time);
        final Uri mp4Uri = Uri.fromFile(new File(sd));
        if (new File(sd).exists()) {
            if (isShare) {
                shareVideo(mp4Uri);
            } else {

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mp4Uri));
                TwsToast.showToast(PlaybackCloudActivity.this, getString(R.string.title_has_download));
            }
        } else {
            stopPlayback();
            // Showing the window sets isDownloading, which the index-0 progress branch below
            // requires before it updates the window.
            showBufferingWindow(0);
            String session = "";
            DatabaseManager databaseManager = new DatabaseManager(this);
            if (databaseManager.getAccount() != null) {
                session = databaseManager.getAccount().getAuth();
            }

            MyCamera tempCarmera = (MyCamera) camera;
            tempCarmera.startDownload2Mp4CloudVideo(session, sd, videoInfos, new Camera.Download2Mp4CloudVideoCallBack() {
                @Override
                public void callBack(final int index, final int percent) {
                    L.i("ttttttt", percent + "");
                    if (index == 0) {
                        if (isDownloading) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showBufferingWindow(percent);
                                }
                            });
                        }

                    } else if (index == 1) {
                        // Asks the media scanner to index the finished file so that gallery apps
                        // can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mp4Uri));
                        if (bufferingWindow != null) {
                            // After 500 ms the window is dismissed. Its dismiss listener also
                            // calls stopDownload2Mp4CloudVideo and clears isDownloading, even when
                            // the download has already finished.
                            handler1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bufferingWindow.dismiss();
                                    if (isShare) {
                                        shareVideo(mp4Uri);
                                    } else {
                                        TwsToast.showToast(PlaybackCloudActivity.this, getString(R.string.title_add_camera_succ));
                                    }
                                }
                            }, 500);
                        }
                    }
                }

                @Override
                public byte[] getEncryptionKey(Camera camera, String mSessionKey) {
                    return new byte[0];
                }

            }, new Camera.PlayCloudDecryptHandle() {
                @Override
                public byte[] getAesKey(byte[] srvEncryptCloudAesKey, byte[] devPublicKey, byte[] aeadAes128Tag12) {
                    // Derives the clip's AES key from the server-encrypted key, the device public
                    // key and the tag, through CameraCloudEncryptor.
                    return CameraCloudEncryptor.decryptCloudAesKey(PlaybackCloudActivity.this, camera.getUid(), srvEncryptCloudAesKey, devPublicKey, aeadAes128Tag12);
                }
            });
        }

    }

    /**
     * Sends the file URI with a read grant to a chooser that has an empty title.
     */
    private void shareVideo(Uri uri) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share_intent.putExtra(Intent.EXTRA_STREAM, uri);
        share_intent.setType("video/mp4");
        startActivity(Intent.createChooser(share_intent, ""));
    }

    /**
     * Returns null without showing anything once isLiving() is false. The window is created once
     * and then reused. Each call updates the title, ring and percent text, re-sets the dismiss
     * listener and shows the window again.
     */
    public PopupWindow showBufferingWindow(int percent) {
        final View parent = findViewById(android.R.id.content);
        if (!isLiving()) {
            return null;
        }
        if (bufferingWindow == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.pop_buffering, null);
            bufferingWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            bufferingWindow.setTouchable(true);
            bufferingWindow.setOutsideTouchable(true);
            bufferingWindow.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // Measures the content with unspecified size specs before the window is first shown.
            bufferingWindow.getContentView().measure(0, 0);
            bufferingWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
        }
        if (isShare) {
            ((TextView) bufferingWindow.getContentView().findViewById(R.id.txt_title)).setText(getResources().getString(R.string.title_sharing));
        } else {
            ((TextView) bufferingWindow.getContentView().findViewById(R.id.txt_title)).setText(getResources().getString(R.string.title_saveing));
        }
        CircularProgressView circularProgressView = (CircularProgressView) bufferingWindow.getContentView().findViewById(R.id.circularProgressView);
        if (circularProgressView != null) {
            circularProgressView.setProgress(percent);
        }
        bufferingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isDownloading=false;
                // Dismissing the window cancels the download
                if (camera != null) {
                    MyCamera tempCarmera = (MyCamera) camera;
                    tempCarmera.stopDownload2Mp4CloudVideo();
                }
            }
        });
        ((TextView) bufferingWindow.getContentView().findViewById(R.id.txt_percent)).setText(percent + "%");
        // The window is full-screen and focusable, so it covers the player while the download
        // runs.
        bufferingWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, 0, 0);
        isDownloading = true;
        return bufferingWindow;
    }

    /**
     * Describes the clip as one CloudVideoInfo running from start_time to start_time +
     * progressTime*1000. For example, a start of 1000000 with 31 seconds ends at 1031000. The
     * segment URLs come from the "key" extra, which is a JSON array of strings. The URL handler
     * returns each key unchanged, so each entry is used directly as its URL.
     */
    private void setVideoInfos() {
        long time = getIntent().getLongExtra("start_time", 0);
        if (videoInfos == null) {
            videoInfos = new CloudVideoInfo[1];
        }
        CloudVideoInfo videoInfo1 = new CloudVideoInfo();
        videoInfo1.setEndTime(progressTime * 1000 + time);
        videoInfo1.setStartTime(time);
        videoInfo1.setFileName(time + "");
        videoInfos[0] = videoInfo1;

        String key = getIntent().getStringExtra("key");
        L.i("playcloud1", "key  " + key);
        try {
            JSONArray keyJson = new JSONArray(key);
            String urls[] = new String[keyJson.length()];
            if (keyJson.length() > 0) {
                for (int i = 0; i < keyJson.length(); i++) {
                    urls[i] = keyJson.getString(i);
                }
            }

            videoInfo1.setUrls(urls);
            videoInfo1.setHandler(new CloudVideoInfo.GetVideoUrlHandler() {

                @Override
                public String getVideoUrlByKey(String key) {
                    return key;
                }

            });

        } catch (JSONException e) {
            // On malformed JSON, the new entry is kept without URLs.
            e.printStackTrace();
        }
    }

    /**
     * startTime is an absolute epoch time in milliseconds. The session is the stored account's
     * auth value, or an empty string when no account is stored. Player callbacks touch views only
     * after being posted to handler1 or run through runOnUiThread.
     */
    private void startPlay(final long startTime) {
        setVideoInfos();
        String session = "";
        DatabaseManager databaseManager = new DatabaseManager(this);
        if (databaseManager.getAccount() != null) {
            session = databaseManager.getAccount().getAuth();
        }

        mCamera.startShowCloud(session, mPlaybackChannel, startTime, videoInfos, new Camera.PlayCloudDecryptHandle() {
            @Override
            public byte[] getAesKey(byte[] srvEncryptCloudAesKey, byte[] devPublicKey, byte[] aeadAes128Tag12) {
                return CameraCloudEncryptor.decryptCloudAesKey(PlaybackCloudActivity.this, camera.getUid(), srvEncryptCloudAesKey, devPublicKey, aeadAes128Tag12);
            }
        }, new Camera.PlayCloudCallback() {
            @Override
            public void callBack(final int category, final long value) {
                if (category == 2) {//播放完成
                    handler1.sendEmptyMessage(PLAY_COMPLETE);
                } else if (category == 4) {//拖动完成
                    // Re-enables seek-bar updates from playback-time callbacks. It is set directly
                    // on the callback's thread.
                    mIsDrag = false;
                } else if (category == 5) {//开始缓存
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLlCurrPro.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (category == 1) {//缓存完成
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLlCurrPro.setVisibility(View.GONE);
                        }
                    });

                } else if (category == 0) {//下载视频
                    // Percent values outside 0 to 100 are dropped before they reach the
                    // buffered-progress logic.
                    if (value >= 0 && value <= 100) {
                        Message message = new Message();
                        message.what = SET_LOADING_PERCENT;
                        message.arg1 = (int) value;
                        handler1.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Restarts the cloud stream at the sought position. For example, start_time 1000000 and
     * seekProgress 12 give 1012000. It then reattaches the monitor and shows the pause icon.
     */
    private void sendSeekTime() {
        long time = getIntent().getLongExtra("start_time", 0);
        startPlay(time + seekProgress * 1000);
        mMediaState = MEDIA_STATE_PLAYING;
        monitor.attachCamera(mCamera, mPlaybackChannel);
        refreshButton();
    }

    /**
     * Any state other than stopped or paused counts as playing. In that case it shows the pause
     * icon and the buffering indicator, which the first playback-time tick hides again.
     */
    void refreshButton() {
        if (mMediaState != MEDIA_STATE_STOPPED && mMediaState != MEDIA_STATE_PAUSED) {
            mLlCurrPro.setVisibility(View.VISIBLE);
            setPlaybackBtnBackgroundResource(R.drawable.u_btn_pause_video_backplay);
        } else {
            setPlaybackBtnBackgroundResource(R.drawable.u_btn_play_video_backplay);
            mLlCurrPro.setVisibility(View.GONE);
        }
    }

    /**
     * Created during activity construction on the main thread, so its messages run there and may
     * touch views.
     */
    private Handler handler1 = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data = msg.getData().getByteArray("data");
            // Restarts playback only while the state is still opening.
            if (msg.what == PLAY_TIMEOUT) {
                if (mMediaState == MEDIA_STATE_OPENING) {
                    startPlayBack();
                }
            } else if (msg.what == HANDLE_MESSAGE_SEEKBAR_RUN) {
                int seconds = msg.arg1;
                L.i("playbackcloud", "seconds:" + seconds);
                if (needClearBg) {
                    needClearBg = false;
                }
                // The first playback-time tick after a start or seek hides the buffering
                // indicator.
                if (mLlCurrPro.getVisibility() == View.VISIBLE) {
                    mLlCurrPro.setVisibility(View.GONE);
                }
                // Skips while the user drags and when the bar already shows that second, which
                // avoids redundant redraws.
                if (!mIsDrag && seconds != prs_playing.getProgress()) {
                    prs_playing.setProgress(seconds);
                }
                // Seconds split into h:m:s. For example, 3725 gives 01:02:05. Like sdf, this
                // shows hours.
                int hour = seconds / 60 / 60;
                // Minutes are what remains after whole hours; seconds are the remainder modulo 60.
                int min = (seconds - hour * 60 * 60) / 60;
                int sec = (seconds % 60);
                mTvStartTime.setText(String.format("%02d:%02d:%02d", hour, min, sec));
            } else if (msg.what == PLAY_COMPLETE) {
                Toast.makeText(PlaybackCloudActivity.this, getText(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();
                stopPlayback();
                refreshButton();
            } else if (msg.what == SET_LOADING_PERCENT) {
                if (prs_playing != null) {
                    if (msg.arg1 >= 0) {
                        // Converts the buffered percent to seconds. For example, 50% of 31 gives
                        // 1550/100 = 15. The mark is applied only when it is not behind the play
                        // position.
                        final int progressTemp = msg.arg1 * progressTime / 100;
                        if (progressTemp >= prs_playing.getProgress()) {
                            secondaryProgress = progressTemp;
                            prs_playing.setSecondaryProgress(progressTemp);
                            refreshDownButton();
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Once the whole clip is buffered, it swaps the save and share icons. This is done only in
     * portrait, the layout where this code looks for those views.
     */
    void refreshDownButton() {
        if (secondaryProgress >= progressTime) {
            if (instance.isPortrait()) {
                ImageView iv_share = (ImageView) findViewById(R.id.iv_share);
                ImageView iv_save = (ImageView) findViewById(R.id.iv_save);
                iv_save.setImageResource(R.drawable.icon_save);
                iv_share.setImageResource(R.drawable.icon_share);
            }
        }
    }

    /**
     * Keeps the screen on and leaves fullscreen, inflates the portrait layout, then reattaches the
     * monitor, because setContentView creates a new monitor view.
     */
    private void setupViewInPortraitLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_playback_cloud_portrait);
        initView();

        txtEventType = (TextView) findViewById(R.id.txtEventType);
        txtEventTime = (TextView) findViewById(R.id.txtEventTime);
        // The event-type label always comes from TwsTools.getEventType with argument 1, whatever
        // the event is.
        txtEventType.setText(TwsTools.getEventType(this, 1, false));
        //设置标题
        if (eventTime > 0) {
            setTitle(getLocalTime(eventTime));
        }
        monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
        monitor.setSetFixedScale(false);
        monitor.setMaxZoom(3);
        // Portrait taps on the video do not toggle toolbars; only the landscape monitor gets this
        // activity as its touch listener.
        monitor.setOnTouchListener(null);
        monitor.attachCamera(mCamera, mPlaybackChannel);
    }

    /**
     * Stops playback and returns RESULT_OK with the launching Intent.
     */
    private void quit() {
        isQuiting = true;
        stopPlayback();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Keeps playbackDrawableId equal to the icon on the button. The play-button click reads it to
     * decide between pause and resume.
     */
    private void setPlaybackBtnBackgroundResource(int resid) {
        img_playback().setBackgroundResource(resid);
        playbackDrawableId = resid;
    }

    ImageView img_playback() {
        return (ImageView) findViewById(R.id.img_playback);
    }

    /**
     * Formats the millisecond time in GMT as month/day hour:minute for the title.
     */
    public String getLocalTime(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        c.setTimeInMillis(time);

        return DateUtil.getDateToString(c.getTime(), "MM/dd HH:mm");
    }

    /**
     * Stops the stream and cancels any MP4 download, so neither outlives the screen.
     */
    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            mCamera.unregisterPlayStateListener(this);
        }
        stopPlayback();
        if (camera != null) {
            MyCamera tempCarmera = (MyCamera) camera;
            tempCarmera.stopDownload2Mp4CloudVideo();
        }
        super.onDestroy();
    }

    /**
     * Orientation switching by ScreenSwitchUtils is active only between onStart and onStop.
     */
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
     * Unregistering here stops size and time callbacks while the screen is hidden. It also resets
     * model and oldTime and drops any pending SNAPSHOT_TRY message.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.unregisterPlayStateListener(this);
        }
        if (model != 0) {
            model = 0;
            oldTime = 0;
        }

        if (handler1.hasMessages(SNAPSHOT_TRY)) {
            handler1.removeMessages(SNAPSHOT_TRY);
        }
    }

    /**
     * The only place the play-state listener is registered, so callbacks start after the first
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            mCamera.registerPlayStateListener(this);
        }
    }

    /**
     * Rebuilding the layout runs initView, which resets the seek bar to 0. The last known position
     * and the elapsed-time text are therefore saved first and restored afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CharSequence startT = mTvStartTime.getText();
        if (instance.isPortrait()) {
            setupViewInPortraitLayout();
        } else {
            setupViewInLandscapeLayout();
        }
        needClearBg = true;
        prs_playing.setProgress(seekProgress);
        mTvStartTime.setText(startT);
    }

    /**
     * Goes fullscreen, inflates the landscape layout and routes monitor touches to onTouch for
     * toolbar toggling.
     */
    private void setupViewInLandscapeLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        doFullScreenStatusBar(false);
        setContentView(R.layout.activity_cloud_playback_landscape);
        initView();
        txtEventType = null;
        txtEventTime = null;

        monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
        monitor.setMaxZoom(3);
        monitor.setSetFixedScale(false);
        monitor.setMonitorOnTouchListener(this);
        monitor.attachCamera(mCamera, mPlaybackChannel);
        // Flips toolbar visibility relative to the last state. Because toolsVisible starts as
        // true, the first landscape layout opens with its toolbars hidden.
        setViewVisible(!toolsVisible);
    }


    /**
     * Both toolbar containers must exist in the current layout. The shown callers run only in
     * landscape.
     */
    private void setViewVisible(boolean visible) {
        findViewById(R.id.lay_live_tools_bottom).setVisibility(visible ? View.VISIBLE : View.GONE);
        lay_live_tools_top.setVisibility(visible ? View.VISIBLE : View.GONE);
        toolsVisible = visible;
    }

    /**
     * Reacts only to state 0 frames on the playback channel that have a non-zero size. The stored
     * aspect ratio is replaced when the new one differs by more than 0.2. For example, a stored
     * 1.78 and a 640x480 frame (1.33) differ by 0.45, so the ratio is saved and the view resized;
     * a 1280x720 frame (1.78) changes nothing.
     */
    @Override
    public void callbackState(IMyCamera camera, int av_index, int state, int width, int height) {
        if (av_index != mPlaybackChannel || state != 0 || width == 0 || height == 0) {
            return;
        } else {
            float ratio = mCamera.getVideoRatio(this);
            float newRatio = (float) width / (float) height;
            if (Math.abs(ratio - newRatio) > 0.2) {
                mCamera.setVideoRatio(this, newRatio);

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
    }

    /**
     * timeInteger is the playback offset in milliseconds from the clip start. It is rounded up to
     * whole seconds, so 12001 gives 13 and 12000 gives 12. The result is stored as seekProgress
     * and posted to handler1 for display.
     */
    @Override
    public void callbackPlayUTC(IMyCamera camera, final int timeInteger, int av_index) {
        L.i(TAG, "client pay  " + timeInteger);
        if (av_index != mPlaybackChannel) {
            return;
        }
        if (mCamera != camera) {
            return;
        }

        if (mIsDrag) {// Ignore playback time while the user is dragging
            return;
        }
        L.i(TAG, "sub client pay  " + timeInteger);
        int seconds = (int) Math.ceil(timeInteger / 1000f);
        L.i("playbackcloud", "timeInteger:" + timeInteger);
        L.i("test1", "utc1:" + timeInteger + ",utc2:" + seconds);

        seekProgress = seconds;
        Message msg = handler1.obtainMessage();
        msg.what = HANDLE_MESSAGE_SEEKBAR_RUN;
        msg.arg1 = seconds;
        handler1.sendMessage(msg);
    }

    /**
     * Marks the state as playing before the stream opens, so the button immediately shows pause.
     * It then starts the cloud stream at the clip start.
     */
    private void startPlayBack() {
        mMediaState = MEDIA_STATE_PLAYING;
        monitor.attachCamera(mCamera, mPlaybackChannel);
        refreshButton();
        long time = getIntent().getLongExtra("start_time", 0);
        startPlay(time);
    }

    /**
     * Only a finger lift on the monitor toggles the toolbars. Returning false leaves the event
     * unconsumed, so the monitor still receives its own touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.monitor) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP) {
                setViewVisible(!toolsVisible);
            }
        }
        return false;
    }
}
