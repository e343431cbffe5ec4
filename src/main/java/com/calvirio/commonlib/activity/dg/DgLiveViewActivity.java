/*
 * Drives the live video screen for one DgCamera, chosen by the camera_uid extra from
 * TwsDataValue.cameraList(), and rebuilds a portrait or landscape layout whenever the orientation
 * changes. The activity registers itself as the camera's IOTC and play-state listener. The
 * receive* and callback* methods either update fields directly or pack the data into Messages for
 * handler and recordingHandler, so view work runs on the UI thread. Buttons go through doClick and
 * onTouch into listen, talk, snapshot, recording, stream quality, preset, lamp and siren actions,
 * and most of these send numbered io-control requests whose replies come back through handler. The
 * inner playState object holds the listening, speaking and recording flags, which the layout
 * setup, lifecycle methods and handlers all read to keep the buttons in step with the camera.
 */
package com.calvirio.commonlib.activity.dg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blog.www.guideview.Guide;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.L;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.BaseActivity;
import com.calvirio.commonlib.activity.CameraFolderActivity;
import com.calvirio.commonlib.activity.aoni.EventList_AoniActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.base.ExpandAnimation;
import com.calvirio.commonlib.base.MyLiveViewGLMonitor;
import com.calvirio.commonlib.base.ScreenSwitchUtils;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.IPlayStateListener;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.listener.DetailsPhotoPagerListener;
import com.calvirio.commonlib.listener.GuideViewListner;
import com.calvirio.commonlib.view.HeaderView;
import com.calvirio.commonlib.view.NoScrollViewPager;
import com.calvirio.commonlib.view.TwsTintImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements the IIOTCListener and IPlayStateListener callbacks that feed camera data in, plus
 * touch and gesture listeners for the monitor and the talk button; makeView satisfies
 * ViewSwitcher.ViewFactory with a plain TextView.
 */
public class DgLiveViewActivity extends BaseActivity implements
        ViewSwitcher.ViewFactory, IIOTCListener, View.OnTouchListener, IPlayStateListener, GestureDetector.OnGestureListener {
    /**
     * GL view that renders the video. Every layout rebuild detaches the previous instance and
     * binds the new one from the fresh content view, and onPause detaches it.
     */
    private MyLiveViewGLMonitor monitor = null;
    /**
     * The camera whose uid matches the camera_uid extra; set once in onCreate and used directly by
     * almost every action afterwards.
     */
    public DgCamera mCamera = null;
    private String mDevUID;
    private String mDevUUID;
    private int mSelectedChannel;//当前所在通道，默认是0
    /**
     * Latest statistics from receiveFrameInfo for the selected channel; of these, handler reads
     * only mVideoBPS back, to decide whether video is flowing.
     */
    private int mVideoFPS;
    private long mVideoBPS;
    private int mOnlineNm;
    private int mFrameCount;
    private int mIncompleteFrameCount;
    private String mConnStatus = "";
    private boolean mIsRecording = false;
    private boolean mLedOn = false;
    private boolean isSiren;
    /**
     * Loading spinner, looked up again on every layout rebuild; shown while the bit rate is below
     * 1 and hidden when frames flow or callbackState reports a state other than 1.
     */
    private ProgressBar videoLoadProgressBar;
    /**
     * Landscape toolbars animated together by setViewVisible and showAudio_play; they stay null
     * until a landscape layout has been built, and setViewVisible returns early in that case.
     */
    LinearLayout lay_live_tools_bottom;
    LinearLayout lay_live_tools_top;
    private LinearLayout ll_audio_play_container;
    /**
     * Pages of the portrait button pager. Index 0 is always page1, and lamp cameras add two more,
     * so index 1 exists only for them; several button getters fall back to searching these views.
     */
    private ArrayList<View> pageview;
    /**
     * Null in landscape because that layout has no pager, so onTouch checks it before locking or
     * unlocking scrolling.
     */
    private NoScrollViewPager viewpager_btns;
    private ListView listview_itemlist;
    /**
     * Holds the chosen sound position, -1 meaning none; created only by the lamp view setup
     * methods, read by the 8248 reply branch and reset by page changes and the sound panel toggle.
     */
    private ItemListAdapter lampSoundAdapter;
    /**
     * Preset popup built by clickPreset; both layout setups dismiss it before replacing the
     * content view.
     */
    private PopupWindow mPopupWindow;
    private static final int REQUEST_LAMP_STATUS = 0x99001;
    /**
     * Last preset list parsed from an 8194 reply; it stays null until the first reply, and
     * clickPreset colours the saved slots from it.
     */
    AVIOCTRLDEFs.SMsgAVIoctrlGetPreListResp presetList;
    /**
     * Slot number read from the checked radio's tag, shared by the set, call and clear buttons of
     * the preset popup.
     */
    private int select_preset = 0;// 预置位
    private Timer ptz_timer;
    private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * Striped backgrounds loaded once in onCreate; both layout setups set them to repeat in both
     * directions only below API level ICE_CREAM_SANDWICH.
     */
    private BitmapDrawable bg, bgSplit;
    /**
     * Wall-clock time in milliseconds of the last frame received for the selected channel.
     */
    private long lastReceiveFrameTime = 0;
    /**
     * Gate for startSpeak. It is cleared on resume and by callbackState state 1, and set by a
     * frame for this channel, a bit rate of 1 or more, or any other callbackState state.
     */
    private boolean isVideoShowing = false;
    Button btn_stream;
    /**
     * Ten-second stall watchdog. The frame-info branch of handler posts message 0 whenever the bit
     * rate is below 1 and removes all pending copies once the rate recovers, so this fires only
     * after video has stayed stalled that long; if a recording is running then, it is stopped with
     * a toast. onPause and stopRecording also remove pending messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler delayHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    if (playState.isRecording()) {
                        TwsToast.showToast(DgLiveViewActivity.this, getString(R.string.toast_stop_record));
                        stopRecording();
                    }
                    break;
            }
        }
    };

    /**
     * Looks up the quality button in the current content view; both portrait and landscape layouts
     * are expected to contain it.
     */
    public Button getBtn_stream() {
        if (findViewById(R.id.btn_stream) != null) {
            return (Button) findViewById(R.id.btn_stream);
        }
        return (Button) findViewById(R.id.btn_stream);
    }

    /**
     * Searches the attached content first and then the first pager page directly, which finds the
     * button even while that page is not attached to the window.
     */
    public TwsTintImageView getBtn_talk() {
        if (findViewById(R.id.btn_talk) != null) {
            return (TwsTintImageView) findViewById(R.id.btn_talk);
        }
        return (TwsTintImageView) pageview.get(0).findViewById(R.id.btn_talk);
    }

    /**
     * Searched only in the content view, so callers need a layout that contains btn_listen.
     */
    public TwsTintImageView getBtn_listen() {
        return (TwsTintImageView) findViewById(R.id.btn_listen);
    }

    /**
     * Same two-step lookup as getBtn_talk: content view first, then the first pager page.
     */
    public TwsTintImageView getBtn_recording() {
        if (findViewById(R.id.btn_record) != null) {
            return (TwsTintImageView) findViewById(R.id.btn_record);
        }
        return (TwsTintImageView) pageview.get(0).findViewById(R.id.btn_record);
    }

    public LinearLayout ll_recording_tip() {
        return (LinearLayout) findViewById(R.id.ll_recording_tip);
    }

    public TextView txt_recording_tip_time() {
        return (TextView) findViewById(R.id.txt_recording_tip_time);
    }

    /**
     * Searches the content view, then the second pager page; returns null when neither holds the
     * switch, which is the case for cameras without the lamp pages.
     */
    public TwsTintImageView getBtn_lampSwitcher() {
        if (findViewById(R.id.btn_lampSwitcher) != null) {
            return (TwsTintImageView) findViewById(R.id.btn_lampSwitcher);
        }
        if (pageview.size() > 1)
            return (TwsTintImageView) pageview.get(1).findViewById(R.id.btn_lampSwitcher);

        return null;
    }

    /**
     * Same lookup as getBtn_lampSwitcher, for the siren switch; null when no layout or page holds
     * it.
     */
    public ImageView getBtn_SirenSwitcher() {
        if (findViewById(R.id.btn_sirenSwitcher) != null) {
            return (ImageView) findViewById(R.id.btn_sirenSwitcher);
        }
        if (pageview.size() > 1)
            return (ImageView) pageview.get(1).findViewById(R.id.btn_sirenSwitcher);

        return null;
    }

    /* 声明一个handler来跟踪消息事件 */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle bd = msg.getData();
            int avChannel = bd.getInt("avChannel");
            byte[] data = bd.getByteArray("data");
            St_SInfo b = new St_SInfo();
            int typ = msg.arg1;
            switch (msg.what) {
                // session info
                case -1879048191:
                    // Result codes 6 and 3 trigger a full reconnect: stop, then from the stop
                    // callback start the connection, restart video and, if the user was listening,
                    // audio. Codes 8 and 4 only reconnect and leave the streams off. Any other
                    // code just refreshes the state label below.
                    if (typ == 6 || typ == 3) {
                        L.i("liveview", "CONNECTION_STATE_DISCONNECTED");
                        mCamera.asyncStop(new IMyCamera.TaskExecute() {

                            @Override
                            public void onPosted(IMyCamera camera, Object param) {
                                mCamera.start();
                                mCamera.startVideo();
                                if (playState.isListening())
                                    mCamera.startAudio();
                            }
                        });
                    } else if (typ == 8 || typ == 4) {
                        mCamera.asyncStop(new IMyCamera.TaskExecute() {

                            @Override
                            public void onPosted(IMyCamera camera, Object param) {
                                camera.start();
                            }
                        });
                    }

                    // update camera icon status

                    TextView t = (TextView) findViewById(R.id.txt_state);
                    // The label takes the camera's own state colour and description; only layouts
                    // that include txt_state show it.
                    if (t != null) {
                        t.setBackgroundResource(mCamera.getCameraStateBackgroundColor());
                        if (mCamera != null)
                            t.setText(mCamera.getCameraStateDesc());
                    }
                    break;

                // frame info
                case -1879048189:
                    // A bit rate below 1 counts as no video, so the spinner is shown and another
                    // watchdog message is armed. Any rate of 1 or more cancels every pending
                    // watchdog message and marks video as showing, which unlocks startSpeak.
                    if (mVideoBPS < 1) {
                        videoLoadProgressBar.setVisibility(View.VISIBLE);
                        delayHandler.sendEmptyMessageDelayed(0, 10000);
                        isVideoShowing = false;
                    } else {
                        delayHandler.removeMessages(0);
                        videoLoadProgressBar.setVisibility(View.GONE);
                        isVideoShowing = true;
                    }
                    break;

                // io control data
                case -1879048188:
                    switch (typ) {
                        // Answer to the 800 stream request that doClick sends after a quality
                        // change; video was stopped before that request, so it is started again
                        // here.
                        case 801:
                            mCamera.startVideo();
                            break;

                        case 8191:
                            // Event payload: bytes 0 to 7 are parsed as an STimeDay, and
                            // little-endian ints at offsets 12 and 16 are read into chn and type.
                            // The payload therefore needs at least 20 bytes, and 21 for the siren
                            // branches that read data[20].
                            byte[] btmp = new byte[8];
                            System.arraycopy(data, 0, btmp, 0, 8);
                            AVIOCTRLDEFs.STimeDay databig = new AVIOCTRLDEFs.STimeDay(btmp);
                            int chn = Packet.byteArrayToInt_Little(data, 12);
                            int type = Packet.byteArrayToInt_Little(data, 16);

                            // Types 4 and 6 are skipped. Of the rest, 256 clears the lamp flag,
                            // 257 to 259 set it, 260 clears the siren flag, and 261 or 262 set it
                            // only when byte 20 equals 0x0c, the same value doClick puts in its
                            // siren request; other types are ignored. Each change redraws the
                            // switches through refreshViewStatus.
                            if (type != 4 && type != 6) {
                                switch (type) {
                                    // 关了白光灯
                                    case 256:
                                        camera.getLampStateModel().setOn(false);
                                        refreshViewStatus();
                                        break;
                                    // 开了白光灯
                                    case 257:
                                    case 258:
                                    case 259:
                                        camera.getLampStateModel().setOn(true);
                                        refreshViewStatus();
                                        break;
                                    // 关闭警笛
                                    case 260:
                                        camera.getLampStateModel().setSirenOn(false);
                                        refreshViewStatus();
                                        break;
                                    // 开启警笛
                                    case 261:
                                    case 262:
                                        if (data[20] == 0x0c) {
                                            camera.getLampStateModel().setSirenOn(true);
                                            refreshViewStatus();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        case 8194:
                            // Stores the list for clickPreset. The list is requested as 8193 from
                            // onCreate, from getConf and again after each successful 8196 or 8198
                            // reply.
                            presetList = new AVIOCTRLDEFs.SMsgAVIoctrlGetPreListResp(data);
                            break;

                        case 8196:
                            // A zero first byte counts as success; the list is then fetched again
                            // so the popup shows the new slot in green the next time it opens.
                            if (data[0] == 0) {
                                TwsToast.showToast(DgLiveViewActivity.this, getString(R.string.success));
                                // get a new preset list
                                mCamera.asyncSendIOCtrl(mSelectedChannel, 8193, new byte[1]);
                            } else
                                TwsToast.showToast(DgLiveViewActivity.this, getString(R.string.tips_preset_set_fail));
                            break;

                        case 8198:
                            // Success here is silent apart from refreshing the preset list; only a
                            // non-zero first byte produces a toast.
                            if (data[0] == 0) {
                                // get a new preset list
                                mCamera.asyncSendIOCtrl(mSelectedChannel, 8193, new byte[1]);
                            } else
                                TwsToast.showToast(DgLiveViewActivity.this, getString(R.string.tips_preset_call_fail));
                            break;

                        case 8246:
                            refreshViewStatus();
                            break;

                        case 8272:
                            // A non-zero result leads to an 8275 request on channel 0, the same
                            // request sent when a sound reply arrives with no item chosen.
                            if (new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data).result != 0) {
                                mCamera.asyncSendIOCtrl(0, 8275, new byte[1]);
                            }
                            break;

                        case 8274:
                            int result = new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data).result;
                            break;

                        case 8276:
                            refreshViewStatus();
                            break;

                        case 8248:
                            // On a zero result with a sound chosen, the matching bundled clip is
                            // also played on the phone. Positions 0 to 3 map in order to dog_bark,
                            // can_i_help, pretty_busy and not_interested, so position 2 plays
                            // pretty_busy. The player releases itself when the clip completes.
                            // With no item chosen (position -1), an 8275 request goes to channel 0
                            // instead.
                            if (new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data).result == 0) {
                                if (lampSoundAdapter.getPos() != -1) {
                                    int[] m = new int[]{R.raw.dog_bark, R.raw.can_i_help, R.raw.pretty_busy, R.raw.not_interested};
                                    MediaPlayer mp = MediaPlayer.create(DgLiveViewActivity.this, m[lampSoundAdapter.getPos()]);
                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer player) {
                                            player.release();
                                        }
                                    });
                                    mp.start();
                                } else if (lampSoundAdapter.getPos() == -1) {
                                    mCamera.asyncSendIOCtrl(0, 8275, new byte[1]);
                                } else {
                                    TwsToast.showToast(DgLiveViewActivity.this, "play failed");
                                }
                            }
                            break;

                        case 8249:
                            // 8249 is also the command doClick sends from the lamp switch; a
                            // non-zero reply result leads to an 8245 request on channel 0.
                            if (new AVIOCTRLDEFs.SMsgAVIoctrlCommomResp(data).result != 0) {
                                mCamera.asyncSendIOCtrl(0, 8245, new byte[1]);
                            }
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Minimum horizontal travel, in pixels, for onFling to open or close the sound panel.
     */
    private static final int FLING_MIN_DISTANCE = 50;
    /**
     * Request code that onActivityResult matches to rebind the monitor.
     */
    private static final int REQUEST_CODE_ALBUM = 99;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: playState and instance must exist before
        // setupViewInPortraitLayout, because the layout reads the video quality and the
        // orientation from them.
        super.onCreate(savedInstanceState);

        bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
        bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

        // The camera_uid extra is required, since getExtras() is dereferenced without a check.
        mDevUID = getIntent().getExtras().getString("camera_uid");

        // Get Camera object
        for (IMyCamera p : TwsDataValue.cameraList()) {
            if (mDevUID.equalsIgnoreCase(p.getUid())) {
                mCamera = (DgCamera) p;
                break;
            }
        }

        if (mCamera != null) {
            playState = new playState(mCamera);
            mCamera.registerIOTCListener(this);
            mCamera.registerPlayStateListener(this);

            // A disconnected camera is stopped and then started again from the stop callback, the
            // same reconnect pattern used in handler and onResume.
            if (!mCamera.isConnected()) {
                mCamera.asyncStop(new IMyCamera.TaskExecute() {
                    @Override
                    public void onPosted(IMyCamera camera, Object param) {
                        mCamera.start();
                    }
                });
            }
        }

        instance = ScreenSwitchUtils.init(getApplicationContext());

        // Quality labels indexed by playState.getVideoQuality(), so the array needs an entry for
        // every quality value in use (0 and 1 here).
        souceList = getResources().getStringArray(R.array.stream_quality);
        setupViewInPortraitLayout();

        // First preset-list request, sent for every camera; getConf sends another only for cameras
        // that report preset support.
        mCamera.asyncSendIOCtrl(mSelectedChannel, 8193, new byte[1]);

        // The first landscape build calls setViewVisible(!toolsVisible), so this starting value
        // decides how the toolbars are set there.
        toolsVisible = true;
        refreshViewStatus();

        getConf();
    }

    /**
     * Asks again for the preset list, but only when the camera reports preset support.
     */
    void getConf() {

        if (camera.hasPreset(this)) {
            mCamera.asyncSendIOCtrl(mSelectedChannel, 8193, new byte[1]);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Orientation tracking runs between onStart and onStop; startSpeak also stops it while
        // talking, and stopSpeak starts it again.
        instance.start(this);
    }

    /**
     * Shows or hides optional controls from the camera's capability checks. Each block first
     * checks that the view exists, because portrait and landscape layouts hold different subsets.
     * Lamp capability governs the lamp, siren and audio-play containers, and listen capability
     * governs both listen and talk.
     */
    private void setFunctions() {
        if (camera.hasListen(this)) {
            getBtn_listen().setVisibility(View.VISIBLE);
        } else {
            getBtn_listen().setVisibility(View.INVISIBLE);
        }
        if (findViewById(R.id.btn_talk) != null) {
            if (camera.hasListen(this)) {
                findViewById(R.id.btn_talk).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_talk).setVisibility(View.GONE);
            }
        }

        if (findViewById(R.id.ll_preset) != null) {
            if (camera.hasPreset(this)) {
                findViewById(R.id.ll_preset).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_preset).setVisibility(View.GONE);
            }
        }

        if (findViewById(R.id.ll_listen) != null) {
            if (camera.hasListen(this)) {
                findViewById(R.id.ll_listen).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_listen).setVisibility(View.GONE);
            }
        }

        if (findViewById(R.id.ll_zoom) != null) {
            if (camera.hasZoom(this)) {
                findViewById(R.id.ll_zoom).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_zoom).setVisibility(View.GONE);
            }
        }

        // lampSwitcher

        if (findViewById(R.id.ll_lamp) != null) {
            if (camera.hasLamp()) {
                findViewById(R.id.ll_lamp).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_lamp).setVisibility(View.GONE);
            }
        }

        // sirenSwitcher
        if (findViewById(R.id.ll_siren) != null) {
            if (camera.hasLamp()) {
                findViewById(R.id.ll_siren).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_siren).setVisibility(View.GONE);
            }
        }


        // The second pager page is searched directly, since it is not reached through the content
        // view. Turning off focusable-in-touch-mode makes the first tap on each switch a click
        // rather than a focus change.
        if (pageview != null && !pageview.isEmpty() && pageview.size() > 1 && pageview.get(1).findViewById(R.id.ll_lamp) != null) {
            if (camera.hasLamp()) {
                pageview.get(1).findViewById(R.id.ll_lamp).setVisibility(View.VISIBLE);
                pageview.get(1).findViewById(R.id.ll_siren).setVisibility(View.VISIBLE);
                getBtn_SirenSwitcher().setFocusableInTouchMode(false);
                getBtn_lampSwitcher().setFocusableInTouchMode(false);
            } else {
                pageview.get(1).findViewById(R.id.ll_lamp).setVisibility(View.GONE);
                pageview.get(1).findViewById(R.id.ll_siren).setVisibility(View.GONE);
            }
        }

        if (findViewById(R.id.ll_audio_play_container) != null) {
            if (camera.hasLamp()) {
                findViewById(R.id.ll_audio_play_container).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_audio_play_container).setVisibility(View.GONE);
            }
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        instance.stop();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A thumbnail snapshot is saved first. Its callback broadcasts camera_refresh_one_item
        // with the uid, then stops video, and only from the stop callback ends recording, talk and
        // listening, so frames are still arriving while the snapshot is taken.
        if (mCamera != null) {
            delayHandler.removeMessages(0);
            mCamera.saveSnapShot(mSelectedChannel, TwsTools.getFilePath(mCamera.getUid(), 0),
                    TwsTools.getFileNameWithTime(mCamera.getUid(), 0), new IMyCamera.TaskExecute() {

                        @Override
                        public void onPosted(IMyCamera camera, Object param) {
                            Intent intent = new Intent();
                            intent.setAction("camera_refresh_one_item");
                            intent.putExtra("camera_uid", camera.getUid());
                            sendBroadcast(intent);

                            mCamera.asyncStopVideo(new IMyCamera.TaskExecute() {

                                @Override
                                public void onPosted(IMyCamera camera, Object param) {
                                    if (playState.isRecording()) {
                                        stopRecording();
                                    }
                                    if (playState.isSpeaking()) {
                                        camera.stopSpeak();
                                    }
                                    if (playState.isListening()) {
                                        camera.stopAudio();
                                    }
                                }
                            });
                        }
                    });

        }
        // The monitor is detached right away, without waiting for the asynchronous chain above.
        if (monitor != null) {
            monitor.deattachCamera();
        }
    }

    @Override
    protected void onResume() {
        // Reattaches the monitor and restarts video. A connected camera gets stopVideo followed by
        // asyncStartVideo, which resumes audio if listening was on; otherwise the connection is
        // stopped and started again. isVideoShowing is cleared so talk stays blocked until video
        // is confirmed again.
        super.onResume();
        if (monitor != null) {
            // A failed attach is swallowed so that resume continues to the video restart.
            try {
                monitor.attachCamera(mCamera, mSelectedChannel);
            } catch (Exception e) {
                // attach failures are ignored
            }
        }
        isVideoShowing = false;

        if (mCamera != null) {
            mCamera.registerIOTCListener(this);
            mCamera.registerPlayStateListener(this);
            // if connected, restart the video
            if (mCamera.isConnected()) {
                mCamera.stopVideo();
                mCamera.asyncStartVideo(new IMyCamera.TaskExecute() {

                    @Override
                    public void onPosted(IMyCamera camera, Object param) {
                        if (playState.isListening())
                            camera.startAudio();
                    }
                });

            } else {
                mCamera.asyncStop(new IMyCamera.TaskExecute() {
                    @Override
                    public void onPosted(IMyCamera camera, Object param) {
                        mCamera.start();
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation rebuilds the whole layout for the new orientation, then re-applies the
        // recording look and the lamp and siren icons to the new views.
        if (instance.isPortrait())
            setupViewInPortraitLayout();
        else
            setupViewInLandscapeLayout();
        setRecodingView();
        refreshViewStatus();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Rebinds the monitor from the current content view and attaches it again with the
            // same three-times zoom limit the layout setups use.
            case REQUEST_CODE_ALBUM:
                monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
                monitor.initMatrix();
                monitor.setMaxZoom(3.0f);
                monitor.attachCamera(mCamera, mSelectedChannel);

                break;
        }
    }

    PopupWindow popupWindow;
    /**
     * True only when external storage reports MEDIA_MOUNTED; snap and startRecording check it
     * before writing files.
     */
    private static boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Rebuilds the full-screen landscape layout. Popups are dismissed first because setContentView
     * replaces the views they were opened over. This layout has no pager, so viewpager_btns is
     * cleared, while pageview keeps whatever the last portrait build created.
     */
    private void setupViewInLandscapeLayout() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        doFullScreenStatusBar(false);
        setContentView(R.layout.activity_dg_live_view_landscape);

        viewpager_btns = null;
        if (Build.VERSION.SDK_INT < BUILD_VERSION_CODES_ICE_CREAM_SANDWICH) {
            bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        // Bind the GL monitor
        if (monitor != null) {
            monitor.deattachCamera();
        }
        monitor = null;
        monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
        monitor.initMatrix();
        monitor.setMonitorOnTouchListener(this);

        // Fling gestures on the monitor open and close the sound panel, which only lamp cameras
        // have.
        if (camera.hasLamp()) {
            monitor.setMonitorGestureListener(this);
        }
        monitor.setMaxZoom(3.0f);
        // An attach failure is ignored so the rest of the controls are still set up.
        try {
            monitor.attachCamera(mCamera, mSelectedChannel);
        } catch (Exception e) {
            // attach failures are ignored
        }
        setFunctions();
        videoLoadProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
        lay_live_tools_top = (LinearLayout) findViewById(R.id.lay_live_tools_top);
        lay_live_tools_bottom = (LinearLayout) findViewById(R.id.lay_live_tools_bottom);
        ll_audio_play_container = (LinearLayout) findViewById(R.id.ll_audio_play_container);

        if (camera.hasLamp()) {
            setupLandscapeLampView();
        }
        // Sets toolsVisible to the opposite of its current value, with toolbar animations.
        setViewVisible(!toolsVisible);
        // The label comes from souceList at the camera's current quality index.
        getBtn_stream().setText(souceList[playState.getVideoQuality()]);
        getBtn_stream().setEnabled(true);
        getBtn_talk().setOnTouchListener(this);

        // Brings the newly inflated listen, talk and record buttons in line with playState.
        initBtn();

        if (guideView != null) {
            guideView.dismiss2();
        }

        if (camera.hasLamp()) {
            // The monitor's right margin is pulled in by 2.5 dp; a MarginLayoutParams wrapper is
            // created when the parent supplied plain LayoutParams.
            ViewGroup.LayoutParams lp = monitor.getLayoutParams();
            ViewGroup.MarginLayoutParams mlp;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                mlp = (ViewGroup.MarginLayoutParams) lp;
            } else {
                mlp = new ViewGroup.MarginLayoutParams(lp);
            }

            mlp.setMargins(0, 0, -TwsTools.dip2px(this, 2.5f), 0);
            monitor.setLayoutParams(mlp);

            // Lamp cameras get guide 4 pointed at the sound panel; PTZ cameras without a lamp get
            // guide 3 at the same view.
            guideView = TwsTools.showGuideView(4, findViewById(R.id.ll_audio_play), 10, new GuideViewListner() {
                @Override
                public void onDismissed() {

                }
            });

        } else if (camera.hasPTZ(DgLiveViewActivity.this)) {
            guideView = TwsTools.showGuideView(3, findViewById(R.id.ll_audio_play), 10, new GuideViewListner() {
                @Override
                public void onDismissed() {

                }
            });
        }

        // Arrow controls appear only for cameras that report PTZ support, and only if this layout
        // has rl_arrows.
        if (camera.hasPTZ(DgLiveViewActivity.this)) {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_arrows);
            if (rl != null) {
                rl.setVisibility(View.VISIBLE);
            }
        } else {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_arrows);
            if (rl != null) {
                rl.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Whether the landscape toolbars count as showing; a tap on the monitor in landscape flips it
     * through setViewVisible.
     */
    boolean toolsVisible;
    Guide guideView;

    /**
     * Starts the same expand animations on both toolbars whatever visible is. The argument only
     * updates toolsVisible and, for lamp cameras, the arrow button. It also marks the sound panel
     * as closed, and if the panel is visible its animation is started too.
     */
    private void setViewVisible(boolean visible) {
        if (lay_live_tools_top == null)
            return;
        camera.hasListen(this);
        isShowAutoPlay = false;
        ExpandAnimation f1 = new ExpandAnimation(lay_live_tools_top, 200, 2);
        lay_live_tools_top.startAnimation(f1);

        ExpandAnimation f2 = new ExpandAnimation(lay_live_tools_bottom, 200, 1);
        lay_live_tools_bottom.startAnimation(f2);

        this.toolsVisible = visible;

        if (camera.hasLamp()) {
            if (!visible) {
                findViewById(R.id.btn_togglePlaySound).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_togglePlaySound).setBackgroundResource(R.drawable.arrow_right);
                findViewById(R.id.btn_togglePlaySound).setVisibility(View.VISIBLE);
            }

            if (findViewById(R.id.ll_audio_play).getVisibility() == View.VISIBLE) {
                ExpandAnimation f = new ExpandAnimation(findViewById(R.id.ll_audio_play), 200, 3);
                findViewById(R.id.ll_audio_play).startAnimation(f);
            }

        }
    }

    /**
     * Whether the landscape sound panel is open; onFling and toggleExpandAudioPlay decide their
     * direction from it.
     */
    private boolean isShowAutoPlay;

    /**
     * Opens the sound panel, animating it only when it is gone. The toolbars are animated only if
     * the top toolbar is visible, and both checks read the top one, so the bars move together.
     */
    private void showAudio_play() {
        isShowAutoPlay = true;

        camera.hasListen(this);

        LinearLayout ab = (LinearLayout) findViewById(R.id.ll_audio_play);
        findViewById(R.id.btn_togglePlaySound).setVisibility(View.VISIBLE);
        if (ab.getVisibility() == View.GONE) {

            ab.startAnimation(new ExpandAnimation(ab, 200, 3));
        }
        if (lay_live_tools_top.getVisibility() == View.VISIBLE) {
            ExpandAnimation f = new ExpandAnimation(lay_live_tools_top, 200, 2);
            lay_live_tools_top.startAnimation(f);
        }
        if (lay_live_tools_top.getVisibility() == View.VISIBLE) {
            ExpandAnimation f = new ExpandAnimation(lay_live_tools_bottom, 200, 1);
            lay_live_tools_bottom.startAnimation(f);
        }
    }

    /**
     * Orientation helper created in onCreate. It answers isPortrait for the layout code and is
     * started and stopped with the activity and around talk.
     */
    private ScreenSwitchUtils instance;

    /**
     * Rebuilds the portrait layout: window flags, a fresh pageview list, the pager, the header,
     * the monitor binding and the control state. pageview is recreated on each call, so references
     * to pages from an earlier build are dropped.
     */
    private void setupViewInPortraitLayout() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        doFullScreenStatusBar(true);

        setContentView(R.layout.activity_dg_live_view_portrait);

        viewpager_btns = (NoScrollViewPager) findViewById(R.id.viewpager_btns);
        LayoutInflater inflater = getLayoutInflater();
        View page1 = inflater.inflate(R.layout.pageview_liveview_portrait_page1, null);

        pageview = new ArrayList<View>();
        pageview.add(page1);

        if (camera.hasLamp()) {
            setupPortraitLampView(inflater, page1);
        }

        // Without PTZ the joystick area is hidden and the snap, talk and record buttons are set to
        // 65, 75 and 65 dp; with PTZ they are set to 50, 70 and 50 dp.
        if (!camera.hasPTZ(DgLiveViewActivity.this)) {
            page1.findViewById(R.id.rl_ptz_ctl).setVisibility(View.GONE);
            ImageView btn_snap = (ImageView) page1.findViewById(R.id.btn_snap);
            ViewGroup.LayoutParams params = btn_snap.getLayoutParams();
            params.height = TwsTools.dip2px(this, 65f);
            params.width = TwsTools.dip2px(this, 65f);
            btn_snap.setLayoutParams(params);

            ImageView btn_talk = (ImageView) page1.findViewById(R.id.btn_talk);
            ViewGroup.LayoutParams params1 = btn_talk.getLayoutParams();
            params1.height = TwsTools.dip2px(this, 75f);
            params1.width = TwsTools.dip2px(this, 75f);
            btn_talk.setLayoutParams(params1);

            ImageView btn_record = (ImageView) page1.findViewById(R.id.btn_record);
            ViewGroup.LayoutParams params2 = btn_record.getLayoutParams();
            params2.height = TwsTools.dip2px(this, 65f);
            params2.width = TwsTools.dip2px(this, 65f);
            btn_record.setLayoutParams(params2);
        } else {
            page1.findViewById(R.id.rl_ptz_ctl).setVisibility(View.VISIBLE);

            ImageView btn_snap = (ImageView) page1.findViewById(R.id.btn_snap);
            ViewGroup.LayoutParams params = btn_snap.getLayoutParams();
            params.height = TwsTools.dip2px(this, 50f);
            params.width = TwsTools.dip2px(this, 50f);
            btn_snap.setLayoutParams(params);

            ImageView btn_talk = (ImageView) page1.findViewById(R.id.btn_talk);
            ViewGroup.LayoutParams params1 = btn_talk.getLayoutParams();
            params1.height = TwsTools.dip2px(this, 70f);
            params1.width = TwsTools.dip2px(this, 70f);
            btn_talk.setLayoutParams(params1);

            ImageView btn_record = (ImageView) page1.findViewById(R.id.btn_record);
            ViewGroup.LayoutParams params2 = btn_record.getLayoutParams();
            params2.height = TwsTools.dip2px(this, 50f);
            params2.width = TwsTools.dip2px(this, 50f);
            btn_record.setLayoutParams(params2);
        }

        // Serves the prebuilt views in pageview. instantiateItem adds the stored view to the pager
        // and returns it as its key, so isViewFromObject is a plain identity check, and
        // destroyItem removes the view without recreating anything.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageview.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageview.get(position));
                return pageview.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        };

        viewpager_btns.setAdapter(pagerAdapter);
        viewpager_btns.setCurrentItem(0);

        // The dot indicator listener is set first; the sound-reset listener below is added
        // alongside it rather than replacing it.
        viewpager_btns.setOnPageChangeListener(new DetailsPhotoPagerListener(this,
                (LinearLayout) findViewById(R.id.ll_details_top_dot),
                findViewById(R.id.view_details_top_dot_red), pageview.size()));
        viewpager_btns.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Any page change clears the chosen sound. Pages beyond the first exist only for
                // lamp cameras, which are also the only ones that create lampSoundAdapter.
                lampSoundAdapter.setPos(-1);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // The title is set before super.initView.
        setTitle(mCamera.getNickName());
        super.initView();

        HeaderView headerView = (HeaderView) findViewById(R.id.header);
        if (headerView != null) {
            //设置右边按钮的点击事件；
            headerView.setRightIcon(R.drawable.room_ico_set, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = getIntent();
                    in.setClass(DgLiveViewActivity.this, DeviceSetting_DgActivity.class);
                    startActivity(in);
                }
            });
        }

        getBtn_talk().setOnTouchListener(this);

        if (Build.VERSION.SDK_INT < BUILD_VERSION_CODES_ICE_CREAM_SANDWICH) {
            bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        // Bind the GL monitor
        if (monitor != null) {
            monitor.deattachCamera();
        }
        monitor = null;
        monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
        monitor.initMatrix();
        monitor.setMonitorOnTouchListener(this);

        monitor.setMaxZoom(3.0f);
        // A failed attach is ignored and setup continues.
        try {
            monitor.attachCamera(mCamera, mSelectedChannel);
        } catch (Exception e) {
            // attach failures are ignored
        }

        setFunctions();
        videoLoadProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

        getBtn_stream().setText(souceList[playState.getVideoQuality()]);
        getBtn_stream().setEnabled(true);

        TextView t = (TextView) findViewById(R.id.txt_state);
        if (t != null) {
            t.setBackgroundResource(mCamera.getCameraStateBackgroundColor());
            t.setText(mCamera.getCameraStateDesc());
        }

        initBtn();
        // videoWidth and videoHeight keep the size from the last callbackState across rebuilds, so
        // the new layout shows the resolution at once, for example "1280 x 720"; they stay 0 until
        // the first callback.
        if (videoWidth != 0 && videoHeight != 0) {
            TextView txt_videoQuality = (TextView) findViewById(R.id.txt_videoQuality);
            if (txt_videoQuality != null) {
                txt_videoQuality.setText(String.format("%d x %d", videoWidth, videoHeight));
            }
        }

        if (guideView != null) {
            guideView.dismiss2();
        }

        if (camera.hasLamp()) {
            // Same margin adjustment as in landscape, but with a fixed -3 pixels, followed by
            // guide 2 on the pager.
            ViewGroup.LayoutParams lp = monitor.getLayoutParams();
            ViewGroup.MarginLayoutParams mlp;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                mlp = (ViewGroup.MarginLayoutParams) lp;
            } else {
                mlp = new ViewGroup.MarginLayoutParams(lp);
            }

            mlp.setMargins(0, 0, -3, 0);
            monitor.setLayoutParams(mlp);
            TwsTools.showGuideView(2, findViewById(R.id.viewpager_btns), 10, new GuideViewListner() {
                @Override
                public void onDismissed() {

                }
            });
        }
    }

    /**
     * Each control's tag holds a PTZ command as a decimal string that is passed straight to the
     * camera; a missing or non-numeric tag throws.
     */
    public void ptz(View v) {
        int cmd = Integer.parseInt(v.getTag().toString());
        mCamera.ptz(cmd);
    }

    String[] souceList;
    /**
     * Stream parameter byte for the 800 request, set in doClick: quality 0 gives 1 and quality 1
     * gives 5.
     */
    int videoQuality;
    /**
     * Finger spread at the previous pinch step, which onTouch compares the new spread against.
     */
    double nLenStart = 0.0;

    private void quit() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in landscape only turns the screen back to portrait and returns without calling
        // super, so the activity stays open. In portrait it finishes with RESULT_OK, and super
        // still receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!instance.isPortrait()) {
                instance.toggleScreen();
                return false;
            }
            quit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public View makeView() {
        return new TextView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed here; onCreate and onResume both register them.
        mCamera.unregisterPlayStateListener(this);
        mCamera.unregisterIOTCListener(this);
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int avChannel, Bitmap bmp) {
        // Frames from other cameras or channels are ignored; a matching frame only records the
        // time and marks video as showing.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            lastReceiveFrameTime = System.currentTimeMillis();
            isVideoShowing = true;
        }
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
                                 int incompleteFrameCount) {
        // Stores the statistics, then posts only the channel to handler, which reads the bit rate
        // from mVideoBPS rather than from the message.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            mVideoFPS = frameRate;
            mVideoBPS = bitRate;
            mOnlineNm = onlineNm;
            mFrameCount = frameCount;
            mIncompleteFrameCount = incompleteFrameCount;

            Bundle bd = new Bundle();
            bd.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = -1879048189;
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveChannelInfo(IMyCamera camera, int avChannel, int resultCode) {
        // The resultCode becomes msg.what, so handler reacts only if it equals one of its three
        // branch constants.
        if (mCamera == camera && avChannel == mSelectedChannel) {
            Bundle bd = new Bundle();
            bd.putInt("avChannel", avChannel);
            Message msg = handler.obtainMessage();
            msg.what = resultCode;
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
        Bundle bd = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what = -1879048191;
        msg.arg1 = resultCode;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        Bundle bd = new Bundle();
        bd.putInt("avChannel", avChannel);
        bd.putByteArray("data", data);
        Message msg = new Message();
        msg.arg1 = avIOCtrlMsgType;
        msg.what = -1879048188;
        msg.setData(bd);
        handler.sendMessage(msg);
    }

    /**
     * Case-insensitive membership test. A null array gives false, a null s never matches, and a
     * null element in the array throws.
     */
    private boolean inArray(String s, String[] a) {
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i].equalsIgnoreCase(s))
                    return true;
            }
        }
        return false;
    }


    @Override
    public void initSendAudio(IMyCamera camera, boolean status) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int avChannel, int status, String command) {
        Message msg = recordingHandler.obtainMessage();
        msg.what = status;
        recordingHandler.sendMessage(msg);
    }

    void startListen() {
        // Does nothing when disconnected or while talking, so listening cannot start during a
        // talk.
        if (mCamera == null || !mCamera.isConnected()) {
            return;
        }
        if (playState.isSpeaking()) {

            return;
        }
        getBtn_listen().setTintImageResource(R.drawable.room_audio_open, R.color.video_btn_color, R.color.video_btn_color);

        // Audio is started only on the change from off to on, so repeated calls do not start it
        // twice.
        if (!playState.isListening()) {
            playState.setListening(true);
            mCamera.startAudio();
        }

        // In landscape with the toolbars shown, a hidden talk button is animated into view.
        if (!instance.isPortrait() && toolsVisible) {
            if (getBtn_talk().getVisibility() == View.GONE) {
                ExpandAnimation f = new ExpandAnimation(getBtn_talk(), 200, 4);
                getBtn_talk().setAnimation(f);
            }
        }
    }

    void stopListen() {
        // Audio is stopped only if it was on, but the icon is reset on every call, with a tinted
        // variant in portrait.
        if (playState.isListening()) {
            playState.setListening(false);
            mCamera.stopAudio();
        }
        if (instance.isPortrait()) {
            getBtn_listen().setTintImageResource(R.drawable.room_audio_close, R.color.gray_9c, 0);
        } else {
            getBtn_listen().setTintImageResource(R.drawable.room_audio_close);
        }

        instance.isPortrait();
    }

    void startSpeak() {
        // Talk needs visible video and a connected camera. The 8265 request below carries (0, 0,
        // 0), the same payload doClick sends from the siren switch when the siren flag is on, and
        // it goes out before the permission check.
        if (!isVideoShowing) {
            alert(getString(R.string.alert_play_video_first), false, null);
            return;
        }
        if (mCamera == null || !mCamera.isConnected()) {
            return;
        }
        mCamera.asyncSendIOCtrl(mSelectedChannel, 8265, AVIOCTRLDEFs.SMsgAVIoctrlAudioTipsCtrlReq.parseContent(0, 0, 0));


        // Both record-audio and storage permissions must already be granted; otherwise only a
        // dialog is shown. While talking, orientation tracking is paused.
        if ((TwsTools.checkPermission(DgLiveViewActivity.this, Manifest.permission.RECORD_AUDIO) &&
                TwsTools.checkPermission(DgLiveViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            instance.stop();
            playState.setSpeaking(true);
            mCamera.startSpeak();
        } else {
            TwsTools.showAlertDialog(this, getString(R.string.dialog_msg_no_microphone_permission));
        }
    }

    void stopSpeak() {
        // Runs unconditionally, so it also restarts orientation tracking and tells the camera to
        // stop talking when startSpeak had returned early.
        instance.start(this);
        playState.setSpeaking(false);
        mCamera.stopSpeak();
    }

    void snap() {
        // Needs a connected camera, mounted external storage and write permission. The file goes
        // into the folder TwsTools.getFilePath returns for type 2, under a time-stamped name.
        if (mCamera == null || !mCamera.isConnected()) {
            return;
        }
        if (isSDCardValid()) {

            if (!TwsTools.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TwsTools.showAlertDialog(this, getString(R.string.dialog_msg_no_storage_permission));
                return;
            }
            final String fileName = TwsTools.getFileNameWithTime(mCamera.getUid(), 2);
            mCamera.saveSnapShot(mSelectedChannel, TwsTools.getFilePath(mCamera.getUid(), 2), fileName, new IMyCamera.TaskExecute() {

                @Override
                public void onPosted(IMyCamera camera, Object param) {
                    // param is the saved path, or null on failure. The toast and alert go through
                    // runOnUiThread so they run on the UI thread whichever thread calls onPosted.
                    final String path = (String) param;
                    if (path != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DgLiveViewActivity.this, getText(R.string.toast_snapshot_succeed), Toast.LENGTH_SHORT).show();
                            }
                        });
                        TwsTools.addImageGallery(DgLiveViewActivity.this, path, fileName);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alert(getString(R.string.alert_snapshot_failed), false, null);
                            }
                        });
                    }
                }
            });
        } else {
            alert(getString(R.string.alert_snapshot_no_sdcard), false, null);
        }
    }


    public void doClick(View v) {
        // Single click handler for the layout buttons; it dispatches on the view id.
        if (v.getId() == R.id.btn_lampSwitcher) {
            // Flips the lamp flag and clears auto locally before sending, so the request carries
            // the new state and the icons redraw at once. A non-zero 8249 reply leads handler to
            // send 8245. Nothing happens while the camera is disconnected.
            if (camera.isConnected()) {
                camera.getLampStateModel().setOn(!camera.getLampStateModel().isOn());
                camera.getLampStateModel().setAuto(false);
                mCamera.sendIOCtrl(mSelectedChannel, 8249,
                        AVIOCTRLDEFs.SMsgAVIoctrlWhiteLampOnOff.parseContent(camera.getLampStateModel().isOn()));
                // refresh ui
                refreshViewStatus();
            }
        } else if (v.getId() == R.id.btn_sirenSwitcher) {
            if (camera.isConnected()) {
                boolean onoff = camera.getLampStateModel().isSirenOn();
                // With the siren flag on, the (0, 0, 0) payload goes to the selected channel; with
                // it off, (1, 0x0C, 0) goes to channel 0. The flag is flipped without waiting for
                // a reply, and a later event reply can set it again through handler.
                if (onoff) {
                    mCamera.asyncSendIOCtrl(mSelectedChannel, 8265,
                            AVIOCTRLDEFs.SMsgAVIoctrlAudioTipsCtrlReq.parseContent(0, 0, 0));
                } else {
                    camera.asyncSendIOCtrl(0, 8265,
                            AVIOCTRLDEFs.SMsgAVIoctrlAudioTipsCtrlReq.parseContent(1, 0x0C, 0));
                }
                camera.getLampStateModel().setSirenOn(!onoff);
                refreshViewStatus();
            }
        } else if (v.getId() == R.id.btn_record) {
            if (playState.isRecording()) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (v.getId() == R.id.btn_stream) {
            // Quality cannot change while recording. Otherwise the quality toggles between 0 and
            // 1, the request byte is kept in videoQuality, and video is stopped. From the stop
            // callback, the button shows loading and the 800 request goes out. handler restarts
            // video on the 801 reply, and callbackState then derives the quality from the new
            // width and re-enables the button.
            if (playState.isRecording()) {
                TwsToast.showToast(DgLiveViewActivity.this, getString(R.string.tip_not_switch_quality));
            } else {
                if (!playState.isRecording()) {
                    playState.setVideoQuality(playState.getVideoQuality() == 0 ? 1 : 0);
                    videoQuality = playState.getVideoQuality() != 0 ? 5 : 1;

                    mCamera.asyncStopVideo(new IMyCamera.TaskExecute() {

                        @Override
                        public void onPosted(IMyCamera camera, Object param) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getBtn_stream() != null) {
                                        getBtn_stream().setText(
                                                getString(R.string.loading));
                                        getBtn_stream().setEnabled(false);
                                    }
                                }
                            });

                            camera.sendIOCtrl(mSelectedChannel, 800,
                                    AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) videoQuality));
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DgLiveViewActivity.this);
                            // Stores a per-uid flag under the key VideoQuality- plus the uid.
                            settings.edit().putBoolean("VideoQuality-" + mCamera.getUid(), true).commit();

                        }
                    });
                }
            }
        } else if (v.getId() == R.id.btn_exit) {
            instance.toggleScreen();
        } else if (v.getId() == R.id.btn_listen) {
            if (!playState.isListening()) {
                startListen();
            } else {
                stopListen();
            }
        } else if (v.getId() == R.id.btn_fullscreen) {
            instance.toggleScreen();
        } else if (v.getId() == R.id.btn_snap) {
            snap();
        } else if (v.getId() == R.id.btn_live_preset) {
            clickPreset((ImageView) v);
        } else if (v.getId() == R.id.btn_event) {
            // Cameras whose supplier is AN open the Aoni event list; all others open the Dg list.
            if (camera.getSupplier() == IMyCamera.Supllier.AN)
                goActivity(EventList_AoniActivity.class);
            else
                goActivity(EventList_DgActivity.class);
        } else if (v.getId() == R.id.btn_folder) {
            // The monitor is detached before the folder screen opens, and onResume attaches it
            // again.
            if (monitor != null) {
                monitor.deattachCamera();
            }

            Intent it = new Intent(this, CameraFolderActivity.class);
            it.putExtra("camera_uid", mDevUID);
            startActivity(it);
        } else if (v.getId() == R.id.img_arrow_right) {
            // The arrow images send PTZ codes through the monitor: right 6, left 3, up 1, down 2.
            monitor.ptz(6);
        } else if (v.getId() == R.id.img_arrow_left) {
            monitor.ptz(3);
        } else if (v.getId() == R.id.img_arrow_up) {
            monitor.ptz(1);
        } else if (v.getId() == R.id.img_arrow_down) {
            monitor.ptz(2);
        }
    }

    void goActivity(Class<?> clz) {//进入event时先停掉videoStream
        // Stops video, talk and audio before leaving, but keeps the playState flags as they are,
        // so onResume restarts audio if listening was on.
        mCamera.stopVideo();
        if (playState.isSpeaking()) {
            mCamera.stopSpeak();
        }
        if (playState.isListening()) {
            mCamera.stopAudio();
        }

        Bundle b = new Bundle();
        Intent intentEntity = new Intent();

        b.putString("camera_uid", mCamera.getUid());
        intentEntity.putExtras(b);
        intentEntity.setClass(this, clz);
        startActivity(intentEntity);
    }

    void goEventActivity() {
        // Opens the Dg event list after stopping only the video stream; talk and audio are left
        // running.
        mCamera.stopVideo();

        Bundle b = new Bundle();
        Intent intentEntity = new Intent();

        b.putString("camera_uid", mCamera.getUid());
        intentEntity.putExtras(b);
        intentEntity.setClass(this, EventList_DgActivity.class);
        startActivity(intentEntity);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.btn_talk) {
            // The pager is locked while the talk button is held, so a sideways slip does not
            // change pages.
            if (viewpager_btns != null)
                viewpager_btns.setNoScroll(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Listening is paused for the press without clearing its flag, so ACTION_UP
                    // can resume it; meanwhile the listen icon shows a paused state.
                    if (playState.isListening()) {
                        mCamera.stopAudio();
                        getBtn_listen().setTintImageResource(R.drawable.ic_btn_listen_pause, R.color.video_btn_color, 0);
                    }
                    startSpeak();
                    break;
                case MotionEvent.ACTION_UP:
                    if (viewpager_btns != null)
                        viewpager_btns.setNoScroll(false);
                    if (playState.isListening()) {
                        mCamera.startAudio();
                        getBtn_listen().setTintImageResource(R.drawable.room_audio_open, R.color.video_btn_color, 0);
                    }
                    stopSpeak();
                    break;
            }
        } else if (v.getId() == R.id.monitor) {
            int nFcous;
            int nCount = event.getPointerCount();

            // Second finger down switches to pinch mode 2 and records the starting spread. For
            // example, fingers 300 px apart horizontally and 400 px vertically give nLenStart 500.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
                    && 2 == nCount) {

                monitor.setTouchMove(2);//缩放
                Point ptLast[] = new Point[2];
                for (nFcous = 0; nFcous < nCount; nFcous++) {
                    float fx = event.getX(nFcous);
                    float fy = event.getY(nFcous);
                    ptLast[nFcous] = new Point((int) fx, (int) fy);
                }

                xlenOld = Math.abs((int) event.getX(0) - (int) event.getX(1));
                ylenOld = Math.abs((int) event.getY(0) - (int) event.getY(1));
                nLenStart = Math.sqrt((double) xlenOld * xlenOld + (double) ylenOld * ylenOld);
            } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE
                    && 2 == nCount) {

                // Each move measures the new spread against the previous one. If both axis changes
                // are under 20 px the step is ignored and the old reference is kept; otherwise the
                // monitor grows when the spread widens, shrinks when it narrows, and the new
                // spread becomes the reference.
                monitor.setTouchMove(2);//缩放
                Point ptNew[] = new Point[2];

                for (nFcous = 0; nFcous < nCount; nFcous++) {

                    float fx = event.getX(nFcous);
                    float fy = event.getY(nFcous);
                    ptNew[nFcous] = new Point((int) fx, (int) fy);
                }

                int m_X = Math
                        .abs((int) event.getX(0) - (int) event.getX(1));
                int m_Y = Math
                        .abs((int) event.getY(0) - (int) event.getY(1));

                int xMove = Math.abs(m_X - xlenOld);
                int xyMove = Math.abs(m_Y - ylenOld);

                double nLenEnd = Math.sqrt((double) m_X * m_X + (double) m_Y * m_Y);

                if (xMove < 20 && xyMove < 20)
                    return false;

                if (nLenEnd > nLenStart) {
                    resetMonitorSize(true, nLenEnd);
                } else {
                    resetMonitorSize(false, nLenEnd);
                }
                xlenOld = m_X;
                ylenOld = m_Y;
                nLenStart = nLenEnd;
                return true;
            } else if (nCount == 1) {
                // Drag state is 0 after touch down and becomes 1 once the finger moves more than
                // 40 px on either axis from the down point. A release still in state 0 counts as a
                // tap and, in landscape only, toggles the toolbars.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        L.i("LiveView", "ACTION_MOVE");
                        action_down_x = event.getRawX();
                        action_down_y = event.getRawY();
                        lastX = action_down_x;
                        lastY = action_down_y;
                        monitor.setTouchMove(0);
                        break;


                    case MotionEvent.ACTION_MOVE:

                        if (monitor.getTouchMove() == 0) {//拖动
                            L.i("LiveView", "ACTION_MOVE");
                            move_x = event.getRawX();
                            move_y = event.getRawY();

                            if (Math.abs(move_x - action_down_x) > 40 || Math.abs(move_y - action_down_y) > 40) {
                                monitor.setTouchMove(1);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        if (monitor.getTouchMove() == 0) {
                            if (!instance.isPortrait()) {
                                setViewVisible(!toolsVisible);
                            }
                        }

                        break;
                }
            }
        }
        return false;

    }

    /**
     * Raw screen coordinates of the last touch down, the reference for the 40 px drag threshold.
     */
    private float action_down_x;
    private float action_down_y;
    float move_x;
    float move_y;
    float lastX;
    float lastY;

    void initBtn() {
        // Re-applies listen, talk and record state to freshly built buttons. If talk was active,
        // talk is ended and listening resumed with audio restarted.
        if (!playState.isListening()) {
            stopListen();
        } else {
            if (playState.isSpeaking()) {
                stopSpeak();
                startListen();

                camera.startAudio();
            } else {
                startListen();
            }
        }

        // startRecording acts only when not recording and stopRecording only when recording, so
        // with this branching the recording itself is left as it is.
        if (playState.isRecording()) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    void startRecording() {

        // Starts only when not already recording. playState.isRecording turns true only when
        // recordingHandler later receives status 0, so the setRecodingView call below still shows
        // the idle look.
        if (!playState.isRecording()) {

            if (!isSDCardValid()) {
                alert(getString(R.string.alert_snapshot_no_sdcard), false, null);
                return;
            }
            if (!TwsTools.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                TwsTools.showAlertDialog(this, getString(R.string.dialog_msg_no_storage_permission));
                return;
            }

            filePath = TwsTools.getFilePath(mCamera.getUid(), 3) + "/" + TwsTools.getFileNameWithTime(mCamera.getUid(), 3);

            // get I frame and start record
            setRecodingView();
            // Asks the camera for an I-frame at the current quality right before recording begins.
            mCamera.sendIOCtrl(mSelectedChannel, 8281, AVIOCTRLDEFs.SMsgAVIoctrlRequestIframe_st.parseContent(0, camera.getVideoQuality()));

            mCamera.startRecording(filePath, mSelectedChannel);
        }
    }

    void stopRecording() {
        // Does nothing when not recording. Otherwise it cancels the stall watchdog, stops the
        // camera recording, clears the flag, redraws through the UI thread and removes pending
        // ticks of recordingTask.
        if (playState.isRecording()) {

            delayHandler.removeMessages(0);

            if (playState.isRecording()) {

                mCamera.stopRecording(mSelectedChannel);

                playState.setRecording(false);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRecodingView();
                }
            });
            recordingHandler.removeCallbacks(recordingTask);
        }
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int avChannel, byte[] frameData, int length, byte[] frameInfo, int frameInfoLength) {

    }

    @Override
    public void receiveRGBData(IMyCamera camera, int avChannel, byte[] rgbData, int width, int height) {

    }

    @Override
    public void callbackState(IMyCamera camera, int avChannel, final int state, final int videoWidth, final int videoHeight) {
        if (avChannel != mSelectedChannel)
            return;

        if (state == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRecording();
                }
            });
            isVideoShowing = false;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoLoadProgressBar.setVisibility(View.GONE);
                }
            });
            isVideoShowing = true;

            if (videoWidth >= 1000) {
                playState.setVideoQuality(0);
            } else {
                playState.setVideoQuality(1);
            }
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            // Updates the resolution text and saves a thumbnail to the same type-0 folder onPause
            // uses; the snapshot callback does nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //更新界面中的分辨率
                    TextView txt_videoQuality = (TextView) findViewById(R.id.txt_videoQuality);
                    if (txt_videoQuality != null) {
                        txt_videoQuality.setText(String.format("%d x %d", videoWidth, videoHeight));
                    }

                    mCamera.saveSnapShot(mSelectedChannel, TwsTools.getFilePath(mCamera.getUid(), 0),
                            TwsTools.getFileNameWithTime(mCamera.getUid(), 0), new IMyCamera.TaskExecute() {

                                @Override
                                public void onPosted(IMyCamera camera, Object param) {
                                }
                            });
                }
            });
        }

        // A stored ratio more than 0.2 away from the new frame's ratio is replaced and the monitor
        // resized. A stored 1.78 against 640 x 480 (1.33) differs by about 0.44 and is updated;
        // against 1280 x 720 it would stay.
        if (videoWidth != 0 && videoHeight != 0) {
            if (Math.abs(mCamera.getVideoRatio(this) - (float) videoWidth / videoHeight) > 0.2) {
                mCamera.setVideoRatio(this, (float) videoWidth / videoHeight);

                if (monitor != null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monitor.resizeVideoWrapper(mCamera);
                        }
                    });
            }
        }

        // The zoom matrix is reset on every state callback, so any pinch zoom is undone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (monitor != null) {
                    monitor.initMatrix();
                }
            }
        });
    }


    @Override
    public void callbackPlayUTC(IMyCamera camera, int avChannel, int utc) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (isShowAutoPlay)
                toggleExpandAudioPlay(findViewById(R.id.btn_togglePlaySound));
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > Math.abs(velocityY)) {
            if (!isShowAutoPlay)
                toggleExpandAudioPlay(findViewById(R.id.btn_togglePlaySound));
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
     * Last frame size from callbackState; used for the resolution label and the minimum-size check
     * on finished recordings.
     */
    int videoWidth;
    int videoHeight;

    @SuppressLint("HandlerLeak")
    private Handler recordingHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!playState.isRecording()) {
                        playState.setRecording(true);
                        txt_recording_tip_time().setText("00:00");
                        playState.setRecordingSeconds(0);
                    }
                    setRecodingView();
                    break;
                case 1:
                    recordingHandler.postDelayed(recordingTask, 1000);
                    break;

                case 2:
                    setRecodingView();

                    // The limit is computed as width*height*2/8/20 in integer steps from left to
                    // right. With 1920 x 1080 it is 4147200/8/20 = 25920 bytes; files below that
                    // are deleted, and others are announced to the media scanner. With no size
                    // known yet (0 x 0) the limit is 0, so nothing is deleted.
                    if (filePath != null) {
                        File f = new File(filePath);
                        boolean exits = f.exists();
                        // drop recordings that are too small to hold video
                        if (exits && f.length() < videoHeight * videoWidth * 2 / 8 / 20) {
                            f.delete();
                        } else if (exits && f.isFile()) {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                        }
                    }
                    break;
                case 3:
                    alert(getString(R.string.alert_record_failed), false, null);
                    stopRecording();
                    break;
            }
        }
    };
    String filePath = null;

    /**
     * Ticks once a second. Unless paused, it adds a second and shows mm:ss, with an hh: prefix
     * from one hour on: 65 seconds shows 01:05, and 3725 seconds gives 1 h 2 min 5 s and shows
     * 01:02:05. It reposts itself on every run, paused or not, until stopRecording removes it.
     */
    private Runnable recordingTask = new Runnable() {
        @Override
        public void run() {
            String time;
            if (!playState.isRecordingPause()) {
                playState.setRecordingSeconds(playState.getRecordingSeconds() + 1);
                int hours = playState.getRecordingSeconds() / 60 / 60;
                int mins = playState.getRecordingSeconds() % (60 * 60) / 60;
                int secs = playState.getRecordingSeconds() % 60;

                String hoursStr = "";
                if (hours > 0) {
                    hoursStr = "" + (hours >= 10 ? hours : ("0" + hours)) + ":";
                }
                String minsStr = "" + (mins >= 10 ? mins : ("0" + mins)) + ":";
                String secsStr = "" + (secs >= 10 ? secs : ("0" + secs));

                time = hoursStr + minsStr + secsStr;

                txt_recording_tip_time().setText(time);

            }
            recordingHandler.postDelayed(this, 1000);

        }
    };

    void setRecodingView() {
        // While recording, the tip is shown, the record icon switches to its active image, and the
        // stream button takes its disabled background; the real lock on quality changes is the
        // recording check in doClick.
        if (playState.isRecording()) {
            ll_recording_tip().setVisibility(View.VISIBLE);
            if (instance.isPortrait()) {
                getBtn_recording().setImageResource(R.drawable.room_video_pre);
            } else {
                getBtn_recording().setImageResource(R.drawable.room_video_pre);
            }
            getBtn_stream().setBackgroundResource(R.drawable.btn_videoquality_shape_disable);

        } else {

            ll_recording_tip().setVisibility(View.INVISIBLE);
            if (instance.isPortrait()) {
                getBtn_recording().setImageResource(R.drawable.room_video);
            } else {
                getBtn_recording().setImageResource(R.drawable.room_video);
            }
            getBtn_stream().setBackgroundResource(R.drawable.btn_videoquality_shape_normal);
        }
    }

    private void refreshViewStatus() {
        // Acts only for lamp cameras. When both switches exist and the camera is connected, the
        // icons follow the siren and lamp flags, with separate portrait and landscape images and
        // auto variants for the lamp. Otherwise both switches show an offline image and are
        // disabled.
        if (camera.hasLamp()) {
            if (getBtn_SirenSwitcher() != null
                    && getBtn_lampSwitcher() != null && camera.isConnected()) {
                if (camera.getLampStateModel().isSirenOn()) {
                    if (instance.isPortrait()) {
                        getBtn_SirenSwitcher().setImageResource(R.drawable.ic_btn_siren_on);
                    } else {
                        getBtn_SirenSwitcher().setImageResource(R.drawable.siren_on_land);
                    }
                    getBtn_SirenSwitcher().setEnabled(true);
                } else {
                    if (instance.isPortrait()) {
                        getBtn_SirenSwitcher().setImageResource(R.drawable.ic_btn_siren_off);
                    } else {
                        getBtn_SirenSwitcher().setImageResource(R.drawable.siren_off_land);
                    }
                    getBtn_SirenSwitcher().setEnabled(true);
                }

                if (camera.getLampStateModel().isOn()) {
                    if (camera.getLampStateModel().isAuto()) {
                        if (instance.isPortrait()) {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.ic_btn_lamp_on_auto, R.color.light_color, 0);
                        } else {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.lamp_on_auto, R.color.light_color, 0);
                        }
                    } else {
                        if (instance.isPortrait()) {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.ic_btn_lamp_on, R.color.light_color, 0);
                        } else {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.lamp_on, R.color.light_color, 0);
                        }
                    }
                    getBtn_lampSwitcher().setEnabled(true);
                } else {
                    if (camera.getLampStateModel().isAuto()) {
                        if (instance.isPortrait()) {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.ic_btn_lamp_off_auto, 0, 0);
                        } else {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.lamp_off_auto_land, R.color.white, 0);
                        }
                    } else {
                        if (instance.isPortrait()) {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.ic_btn_lamp_off, 0, 0);
                        } else {
                            getBtn_lampSwitcher().setTintImageResource(R.drawable.lamp_off_land, R.color.white, 0);
                        }
                    }

                    getBtn_lampSwitcher().setEnabled(true);
                }
            } else {
                if (instance.isPortrait()) {
                    getBtn_lampSwitcher().setTintImageResource(R.drawable.ic_btn_offline);
                    getBtn_SirenSwitcher().setImageResource(R.drawable.ic_btn_offline);
                } else {
                    getBtn_lampSwitcher().setTintImageResource(R.drawable.lamp_offline);
                    getBtn_SirenSwitcher().setImageResource(R.drawable.siren_offline_video);
                }

                getBtn_lampSwitcher().setEnabled(false);
                getBtn_SirenSwitcher().setEnabled(false);
            }
        }
    }

    private void clickPreset(ImageView v) {
        // Shows the preset popup 20 dp left of and 90 dp above the preset button's top-left corner
        // on screen, colours saved slots green and wires the set, call and clear buttons. Each
        // button reads the checked radio's tag as the slot number.
        LayoutInflater inflater = getLayoutInflater();
        final View customView = inflater.inflate(R.layout.popview_preset, null, false);
        mPopupWindow = new PopupWindow(customView);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        int x = TwsTools.dip2px(this, 20f);
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        int y = TwsTools.dip2px(this, 90f);
        // x is the view's left edge minus 20dp, and the vertical position is the view's top on screen minus 90dp.
        mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - x, location[1] - y);

        if (presetList != null && presetList.Points != null) {
            for (AVIOCTRLDEFs.SMsgAVIoctrlPointInfo info : presetList.Points) {
                if (info == null)
                    continue;
                // BitID 1 to 8 map to radio_quality_0 to radio_quality_7, so BitID 3 colours
                // radio_quality_2 green. Null entries and IDs above 8 are skipped, and IDs below 1
                // match no branch.
                if (info.BitID > 8) {
                    continue;
                }
                if (info.BitID == 1) {//index 0 to 1
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_0);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 2) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_1);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 3) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_2);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 4) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_3);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 5) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_4);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 6) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_5);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 7) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_6);
                    t.setTextColor(Color.GREEN);
                } else if (info.BitID == 8) {
                    RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_7);
                    t.setTextColor(Color.GREEN);
                }
            }
        }

        final RadioGroup radio_group_preset = (RadioGroup) customView.findViewById(R.id.radio_group_preset);
        Button btn_preset_set = (Button) customView.findViewById(R.id.btn_preset_set);
        btn_preset_set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // runOnUiThread runs the runnable immediately when already on the UI thread, as a
                // click handler is, so select_preset is updated before the request below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RadioButton t = (RadioButton) customView.findViewById(radio_group_preset.getCheckedRadioButtonId());
                        t.setTextColor(Color.GREEN);
                        select_preset = Integer.parseInt(customView.findViewById(radio_group_preset.getCheckedRadioButtonId()).getTag().toString());
                    }
                });

                // The slot is saved under the name preset plus its number, for example preset3;
                // handler answers the 8196 reply by fetching the list again.
                mCamera.sendIOCtrl(
                        mSelectedChannel,
                        8195,
                        AVIOCTRLDEFs.SMsgAVIoctrlGetPreListResp
                                .parseContent(select_preset, "preset" + select_preset));
            }
        });

        RadioButton t = (RadioButton) customView.findViewById(R.id.radio_quality_0);
        // Checks the first slot so a radio is selected before any button is pressed.
        t.performClick();
        Button btn_preset_call = (Button) customView.findViewById(R.id.btn_preset_call);
        btn_preset_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                select_preset = Integer.parseInt(customView.findViewById(radio_group_preset.getCheckedRadioButtonId()).getTag().toString());
                // The call request uses operation 0 on the chosen slot; a failed 8198 reply shows
                // a toast.
                mCamera.sendIOCtrl(mSelectedChannel, 8197,
                        AVIOCTRLDEFs.SMsgAVIoctrlPointOprReq.parseContent(select_preset, 0));
            }
        });

        Button btn_preset_clear = (Button) customView.findViewById(R.id.btn_preset_clear);
        btn_preset_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Clearing greys the slot's label and sends the same request as call, but with
                // operation 1.
                RadioButton t = (RadioButton) customView.findViewById(radio_group_preset.getCheckedRadioButtonId());
                t.setTextColor(ContextCompat.getColor(DgLiveViewActivity.this, R.color.lightestgray));
                select_preset = Integer.parseInt(customView.findViewById(radio_group_preset.getCheckedRadioButtonId()).getTag().toString());
                mCamera.sendIOCtrl(mSelectedChannel, 8197,
                        AVIOCTRLDEFs.SMsgAVIoctrlPointOprReq.parseContent(select_preset, 1));
            }
        });
    }

    int moveX;
    int moveY;
    public float left, width, height, bottom;

    /**
     * Absolute horizontal and vertical spread of the two fingers at the last pinch step, in
     * pixels.
     */
    int xlenOld;
    int ylenOld;


    //调整放大的位置
    private void resetMonitorSize(boolean bRota, double mMaxMove) {

        // An unset matrix (0 x 0) is initialised first. The step is half the finger spread, with
        // the vertical step scaled by the screen aspect: a spread of 500 on a 1920 x 1080 screen
        // gives moveX 250 and moveY about 140.
        if (monitor.height == 0 && monitor.width == 0) {
            monitor.initMatrix();
        }

        moveX = (int) (mMaxMove / 2);
        moveY = (int) (mMaxMove * monitor.screen_height / monitor.screen_width / 2);


        if (bRota) {
            L.i("LiveView", " larger and larger ");
            // Growth stops once either size passes three times the screen. The origin shifts by
            // half a step (integer halves, so 250 gives 125) so the view grows evenly on both
            // sides.
            if (monitor.width <= monitor.screen_width * 3.0f &&
                    monitor.height <= monitor.screen_height * 3.0f) {
                monitor.left -= moveX / 2;
                monitor.bottom -= moveY / 2;
                monitor.width += moveX;
                monitor.height += moveY;
            }

        } else {
            L.e("LiveView", " smaller and smaller ");
            monitor.left += moveX / 2;
            monitor.bottom += moveY / 2;
            monitor.width -= moveX;
            monitor.height -= moveY;
        }

        // A view that leaves a gap (left or bottom above 0) or is smaller than the screen is reset
        // to the full-screen matrix, so shrinking can never go below screen size.
        if (monitor.left > 0 || monitor.width < (int) monitor.screen_width ||
                monitor.height < (int) monitor.screen_height || monitor.bottom > 0) {
            monitor.initMatrix();
        }
        L.i("LiveView", "mMonitor.left=" + monitor.left + " mMonitor.bottom=" + monitor.bottom + "\n " +
                "mMonitor.width=" + monitor.width + " mMonitor.height=" + monitor.height);

        // State 1 marks a view wider than the screen, and state 0 one that fits; the matrix is
        // then applied.
        if (monitor.width > (int) monitor.screen_width) {
            monitor.setState(1);
        } else {
            monitor.setState(0);
        }
        monitor.setMatrix(monitor.left, monitor.bottom, monitor.width,
                monitor.height);

    }

    private void initMatrix(int width, int height) {
        // Resets the monitor's origin to 0, 0 and its size to the given width and height.
        monitor.left = 0;
        monitor.bottom = 0;
        monitor.width = width;
        monitor.height = height;
    }

    private void setupPortraitLampView(LayoutInflater inflater, View page1) {
        // Adds two pages for lamp cameras. The page3 layout becomes index 1, where the switch
        // getters look, and the page2 layout becomes index 2 with the sound list. Tapping an item
        // stores its position and asks the camera to play file position + 1, so the first item
        // sends 1; the reply arrives in handler as 8248.
        View page2 = inflater.inflate(R.layout.pageview_liveview_portrait_page3, null);
        pageview.add(page2);
        View page = inflater.inflate(R.layout.pageview_liveview_portrait_page2, null);
        pageview.add(page);
        listview_itemlist = (ListView) page.findViewById(R.id.listview_itemlist);
        String[] data = getResources().getStringArray(R.array.alarm_siren_type);
        lampSoundAdapter = new ItemListAdapter(this, data);
        lampSoundAdapter.setLayout(R.layout.view_list_item_result_live);
        lampSoundAdapter.setPos(-1);
        listview_itemlist.setAdapter(lampSoundAdapter);
        listview_itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lampSoundAdapter.setPos(position);
                AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile file = new AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile(position + 1);
                mCamera.asyncSendIOCtrl(mSelectedChannel, 8247, file.parseContent());
            }
        });

    }

    private void setupLandscapeLampView() {

        // Landscape twin of the portrait sound list; it uses a wrap-content item layout and the
        // same position + 1 request.
        listview_itemlist = (ListView) findViewById(R.id.listview_itemlist);
        String[] data = getResources().getStringArray(R.array.alarm_siren_type);
        lampSoundAdapter = new ItemListAdapter(this, data);
        lampSoundAdapter.setPos(-1);
        lampSoundAdapter.setLayout(R.layout.view_list_item_result_wrap);
        listview_itemlist.setAdapter(lampSoundAdapter);
        listview_itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lampSoundAdapter.setPos(position);
                AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile file = new AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile(position + 1);
                mCamera.asyncSendIOCtrl(mSelectedChannel, 8247, file.parseContent());
            }
        });
    }

    public void clickAudioPlay(View view) {
        // The view's tag is the sound position; it is stored and sent the same way as a list tap,
        // so tag 0 requests file 1.
        int pos = Integer.parseInt(view.getTag() + "");
        lampSoundAdapter.setPos(pos);
        AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile file = new AVIOCTRLDEFs.SMsgAVIoctrlPlayAudioFile(pos + 1);
        mCamera.asyncSendIOCtrl(mSelectedChannel, 8247, file.parseContent());

    }


    public void toggleExpandAudioPlay(View view) {
        // Opens the panel when it is closed, setting the arrow to point left and marking the
        // toolbars hidden. When it is open and visible, it restores the right arrow, shows the
        // toolbars again and clears the chosen sound. If the flag says open but the panel is not
        // visible, nothing changes.
        LinearLayout ab = (LinearLayout) findViewById(R.id.ll_audio_play);
        if (!isShowAutoPlay) {
            view.setBackgroundResource(R.drawable.arrow_left);
            showAudio_play();
            toolsVisible = false;
        } else {
            if (ab.getVisibility() == View.VISIBLE) {
                view.setBackgroundResource(R.drawable.arrow_right);
                isShowAutoPlay = false;
                setViewVisible(true);
                lampSoundAdapter.setPos(-1);
            }
        }
    }


    /**
     * Screen-level play state for mCamera: recording, pause, elapsed seconds, listening and
     * speaking are kept here, while video quality is read from and written to the camera object,
     * which sync2Db stores.
     */
    class playState {
        boolean isRecording, isRecordingPause;
        int recordingSeconds;
        int videoQuality;

        IMyCamera camera;

        private playState(IMyCamera camera) {
            this.camera = camera;
        }

        public IMyCamera getCamera() {
            return camera;
        }

        public boolean isRecordingPause() {
            return isRecordingPause;
        }

        public void setRecordingPause(boolean isRecordingPause) {
            this.isRecordingPause = isRecordingPause;
        }

        public int getRecordingSeconds() {
            return recordingSeconds;
        }

        public void setRecordingSeconds(int recordingSeconds) {
            this.recordingSeconds = recordingSeconds;
        }

        public int getVideoQuality() {
            return mCamera.getVideoQuality();
        }

        /**
         * The label update goes through runOnUiThread so this can be called from camera callbacks;
         * it also re-enables the button after doClick showed the loading state. The value is then
         * stored on the camera and synced with sync2Db.
         */
        public void setVideoQuality(final int videoQuality) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getBtn_stream().setText(souceList[videoQuality]);
                    getBtn_stream().setEnabled(true);
                }
            });
            mCamera.setVideoQuality(videoQuality);
            mCamera.sync2Db(DgLiveViewActivity.this);
        }

        public boolean isListening() {
            return isListening;
        }

        public void setListening(boolean isListening) {
            this.isListening = isListening;
        }

        public boolean isSpeaking() {
            return isSpeaking;
        }

        public void setSpeaking(boolean isSpeaking) {
            this.isSpeaking = isSpeaking;
        }

        public boolean isRecording() {
            return isRecording;
        }

        /**
         * Starting a recording also clears the pause flag, so recordingTask counts from the first
         * tick.
         */
        public void setRecording(boolean isRecording) {
            this.isRecording = isRecording;
            if (isRecording) {
                isRecordingPause = false;
            }
        }

        boolean isListening;

        boolean isSpeaking;
    }

    /**
     * Shares its name with its class; created in onCreate only when a camera matched the uid.
     */
    playState playState;
}
