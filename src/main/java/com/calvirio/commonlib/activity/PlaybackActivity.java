/*
 * Plays one SD-card recording through a small state machine driven by the camera's replies.
 * onCreate checks that the camera is a TutkCamera with an event time, registers this screen as
 * IOTC and play-state listener, and sends the start request. Replies (type 795) and play positions
 * arrive on camera callbacks; these only post messages to handler. handler moves mMediaState,
 * starts or stops the playback channel and updates the seek bar and the button. The pause button
 * and the seek bar only send requests; the state changes when the matching reply comes back. quit,
 * run from onDestroy, unregisters both listeners and stops playback.
 */
package com.calvirio.commonlib.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.base.MyLiveViewGLMonitor;
import com.calvirio.commonlib.base.TwsToast;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.IPlayStateListener;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Plays a recording of the camera's SD card for the device event list (EventListActivity), with
 * the record-play control of the DG playback: 794 SMsgAVIoctrlPlayRecord(channel 0, command,
 * seconds left, event time), answered by 795 (command, playback channel). Commands: 16 start,
 * 0 pause / continue, 6 seek, 1 stop; the camera sends 7 at the end. The playback channel is
 * started and shown in the monitor; positions come through callbackPlayUTC.
 */
public class PlaybackActivity extends BaseActivity implements IIOTCListener, IPlayStateListener {

    /**
     * OPENING lasts from the start request until a 795 reply with command 16 brings a channel.
     * Command-0 replies switch between PLAYING and PAUSED, and STOPPED follows a stop, the end of
     * the recording, or a position past its length.
     */
    private static final int MEDIA_STATE_STOPPED = 0;
    private static final int MEDIA_STATE_PLAYING = 1;
    private static final int MEDIA_STATE_PAUSED = 2;
    private static final int MEDIA_STATE_OPENING = 3;

    /**
     * handleMessage tells messages apart only by what, and receiveIOCtrlData puts the IOCtrl type
     * into what. This value must therefore differ from 795.
     */
    private static final int PLAY_POSITION = 0x90000003;

    private TutkCamera mCamera;
    private MyLiveViewGLMonitor monitor;
    /**
     * Holds the device time at which the recording starts; without it the screen finishes at once.
     */
    private AVIOCTRLDEFs.STimeDay mEvtTime2;
    private int mEvtType;
    /**
     * The recording's length in seconds; it is the seek bar maximum and the end-time label.
     */
    private long event_total_time;
    /**
     * -1 while no playback channel is open; it is set only by an accepted start reply.
     */
    private int mPlaybackChannel = -1;
    private int mMediaState = MEDIA_STATE_STOPPED;
    /** Position in seconds from the start of the recording. */
    private int position;
    /**
     * True while the user drags the seek bar; position updates then leave the bar and its label
     * alone.
     */
    private boolean isDrag;
    /**
     * Limits the screen to one saved snapshot.
     */
    private boolean hasSnaped;
    /**
     * Makes a second call to quit do nothing.
     */
    private boolean isQuiting;

    private SeekBar prs_playing;
    private TextView tv_start_time;
    private ImageView img_playback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_playback);

        Bundle bundle = getIntent().getExtras();
        mEvtType = bundle.getInt("event_type");
        // The length is read only together with event_time2; without event_time2 the screen
        // finishes anyway.
        if (bundle.containsKey("event_time2")) {
            mEvtTime2 = new AVIOCTRLDEFs.STimeDay(bundle.getByteArray("event_time2"));
            event_total_time = bundle.getLong("event_total_time");
        }
        // SD playback is a TUTK command; without the recording's device time there is nothing to
        // ask for.
        if (!(camera instanceof TutkCamera) || mEvtTime2 == null) {
            // The screen returns before initView, so mCamera and monitor stay null; quit checks
            // mCamera for this case.
            finish();
            return;
        }
        mCamera = (TutkCamera) camera;
        mCamera.clearEventNum(this, 0);
        initView();
        // Both listeners are registered before the start request is sent, so its reply reaches
        // this screen.
        mCamera.registerIOTCListener(this);
        mCamera.registerPlayStateListener(this);
        startPlayBack();
    }

    @Override
    protected void initView() {
        super.initView();
        setTitle(getLocalTime(mEvtTime2.getTimeInMillis()));
        monitor = (MyLiveViewGLMonitor) findViewById(R.id.monitor);
        monitor.setSetFixedScale(false);
        monitor.setMaxZoom(3.f);
        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        ((TextView) findViewById(R.id.tv_end_time)).setText(DateUtil.getTimeStrBySecond((int) event_total_time));
        img_playback = (ImageView) findViewById(R.id.img_playback);
        img_playback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once stopped, a tap restarts from the beginning. While OPENING, taps are
                // ignored, because there is no channel to pause yet.
                if (mMediaState == MEDIA_STATE_STOPPED) {
                    position = 0;
                    startPlayBack();
                } else if (mMediaState != MEDIA_STATE_OPENING) {
                    // The same command pauses and continues.
                    mCamera.sendIOCtrl(0, 794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 0,
                            (int) event_total_time - position, mEvtTime2.toByteArray()));
                }
            }
        });
        prs_playing = (SeekBar) findViewById(R.id.prs_playing);
        // The maximum equals the length in seconds, so progress and position share one unit.
        prs_playing.setMax((int) event_total_time);
        prs_playing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only changes made by the user update the label here; progress set in code
                    // comes from handler, which sets the label itself.
                    tv_start_time.setText(DateUtil.getTimeStrBySecond(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDrag = false;
                // For example, with a 60 s recording, a release at 20 gives position 20. With an
                // open channel this sends a seek; otherwise it sends a fresh start with 40 seconds
                // left.
                position = seekBar.getProgress();
                if (mPlaybackChannel >= 0) {
                    sendSeekTime();
                } else {
                    startPlayBack();
                }
            }
        });
        refreshButton();
    }

    /** The device's time of the recording, shown in the phone's zone. */
    private String getLocalTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The pattern has no zone field, so the text gives no sign of which zone it is in.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(timestamp);
    }

    private void refreshButton() {
        // The pause icon shows while PLAYING or OPENING, and the play icon otherwise.
        img_playback.setBackgroundResource(mMediaState == MEDIA_STATE_PLAYING || mMediaState == MEDIA_STATE_OPENING
                ? R.drawable.playback_pause : R.drawable.playback_play);
        // The spinner shows only while waiting for the start reply.
        findViewById(R.id.videoProgressBar).setVisibility(mMediaState == MEDIA_STATE_OPENING ? View.VISIBLE : View.INVISIBLE);
    }

    private void startPlayBack() {
        // command 16: start, with the seconds left from the position
        mCamera.sendIOCtrl(0, 794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 16,
                (int) event_total_time - position, mEvtTime2.toByteArray()));
        // OPENING lets handler accept the start reply and makes the button show pause with the
        // spinner.
        mMediaState = MEDIA_STATE_OPENING;
        refreshButton();
    }

    /** command 6: seek, to the recording's start plus the position */
    private void sendSeekTime() {
        // The calendar runs in GMT, so adding seconds is plain arithmetic with no daylight-saving
        // shift. Months are 0-based in Calendar, hence the -1 here and the +1 when the fields are
        // read back.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        c.set(mEvtTime2.year, mEvtTime2.month - 1, mEvtTime2.day, mEvtTime2.hour, mEvtTime2.minute, mEvtTime2.second);
        // Calendar carries any overflow, so 23:59:50 plus 15 seconds becomes 00:00:05 on the next
        // day.
        c.add(Calendar.SECOND, position);
        // The day of week is taken from the calendar (1 is Sunday), because the event time's own
        // field is not used.
        byte[] seekTimeStamp = AVIOCTRLDEFs.STimeDay.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        mCamera.sendIOCtrl(0, 794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 6,
                (int) event_total_time - position, seekTimeStamp));
    }

    /** Stops the playback channel and tells the camera (command 1). */
    private void stopPlayback() {
        // The monitor is detached in every case, even when no channel was opened.
        monitor.deattachCamera();
        if (mPlaybackChannel >= 0) {
            mCamera.stop(mPlaybackChannel);
            mCamera.sendIOCtrl(0, 794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
            mPlaybackChannel = -1;
        } else if (mMediaState == MEDIA_STATE_OPENING) {
            mCamera.sendIOCtrl(0, 794, AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 1, 0, mEvtTime2.toByteArray()));
        }
        // The state is set to STOPPED at once, without waiting for the camera's stop reply.
        mMediaState = MEDIA_STATE_STOPPED;
    }

    /**
     * The handler belongs to the thread that creates the activity. Camera callbacks only post
     * messages to it, so all view and state changes happen here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 795) {
                byte[] buffer = msg.getData().getByteArray("data");
                // The reply holds the command as a little-endian int at offset 0 and the playback
                // channel at offset 4.
                int command = Packet.byteArrayToInt_Little(buffer, 0);
                int channel = Packet.byteArrayToInt_Little(buffer, 4);
                switch (command) {
                    case 16: // start
                        // A start reply is accepted only while OPENING and only with a channel
                        // from 0 to 31. A late reply or a negative channel is ignored.
                        if (mMediaState == MEDIA_STATE_OPENING && channel >= 0 && channel <= 31) {
                            mPlaybackChannel = channel;
                            mCamera.startChannel(mPlaybackChannel, mCamera.getAccount(), mCamera.getPassword());
                            monitor.attachCamera(mCamera, mPlaybackChannel);
                            mMediaState = MEDIA_STATE_PLAYING;
                        }
                        break;
                    case 0: // pause or continue
                        // The same reply toggles the state either way, matching the single
                        // pause/continue command.
                        if (mMediaState == MEDIA_STATE_PLAYING) {
                            mMediaState = MEDIA_STATE_PAUSED;
                        } else if (mMediaState == MEDIA_STATE_PAUSED) {
                            mMediaState = MEDIA_STATE_PLAYING;
                        }
                        break;
                    case 6: // seek
                        // A seek made while paused leaves the player playing.
                        if (mMediaState == MEDIA_STATE_PAUSED) {
                            mMediaState = MEDIA_STATE_PLAYING;
                        }
                        break;
                    case 1: // stop
                        mMediaState = MEDIA_STATE_STOPPED;
                        break;
                    case 7: // end
                        // stopPlayback sends command 1 and frees the channel; the bar and label
                        // are then pinned to the full length.
                        if (mPlaybackChannel >= 0) {
                            stopPlayback();
                            prs_playing.setProgress((int) event_total_time);
                            tv_start_time.setText(DateUtil.getTimeStrBySecond((int) event_total_time));
                            TwsToast.showToast(PlaybackActivity.this, getString(R.string.tips_play_record_end));
                        }
                        // The state is set to STOPPED even when no channel was open.
                        mMediaState = MEDIA_STATE_STOPPED;
                        break;
                }
                // The button and spinner are refreshed after every 795 reply.
                refreshButton();
            } else if (msg.what == PLAY_POSITION) {
                position = msg.arg1;
                // The recording's length is the event's: playing past it ends the playback.
                if (position >= event_total_time && mPlaybackChannel >= 0) {
                    stopPlayback();
                    // The position is clamped to the length, so the bar ends exactly at its
                    // maximum.
                    position = (int) event_total_time;
                    TwsToast.showToast(PlaybackActivity.this, getString(R.string.tips_play_record_end));
                    refreshButton();
                }
                if (!isDrag) {
                    prs_playing.setProgress(position);
                    tv_start_time.setText(DateUtil.getTimeStrBySecond(position));
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The first picture is kept as the event's thumbnail, under the name the event list looks for.
     */
    private void saveSnap() {
        // The snapshot is saved only once, and only while external storage is mounted.
        if (hasSnaped || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        hasSnaped = true;
        String imgName = TwsTools.getFileNameWithTime(mCamera.getUid(), 1, mEvtTime2.getTimeInMillis(), mEvtType);
        mCamera.saveSnapShot(mPlaybackChannel, TwsTools.getFilePath(mCamera.getUid(), 1), imgName, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit runs after super.onDestroy; its isQuiting guard keeps a second call from acting.
        quit();
    }

    private void quit() {
        // mCamera is null when onCreate finished early, leaving nothing to release.
        if (isQuiting || mCamera == null) {
            return;
        }
        isQuiting = true;
        mCamera.unregisterIOTCListener(this);
        mCamera.unregisterPlayStateListener(this);
        stopPlayback();
        setResult(Activity.RESULT_OK, getIntent());
    }

    @Override
    public void callbackState(IMyCamera camera, int avChannel, int state, int videoWidth, int videoHeight) {
        // state 0: the recording's video started on the channel
        if (camera == mCamera && avChannel == mPlaybackChannel && state == IPlayStateListener.PLAY_STATE_START) {
            // The callback is moved to the UI thread, so hasSnaped is read and written on one
            // thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveSnap();
                }
            });
        }
    }

    @Override
    public void callbackPlayUTC(IMyCamera camera, int timeInteger, int channel) {
        // Positions from other cameras or channels are dropped; every position is dropped while no
        // channel is open (-1).
        if (camera != mCamera || channel != mPlaybackChannel) {
            return;
        }
        // Positions arrive in milliseconds from the start of the recording.
        Message msg = handler.obtainMessage(PLAY_POSITION);
        // Integer division truncates, so 12750 ms becomes 12 s.
        msg.arg1 = timeInteger / 1000;
        handler.sendMessage(msg);
    }

    @Override
    public void receiveIOCtrlData(IMyCamera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data) {
        // Only data is read by handler; sessionChannel is put into the bundle but never used
        // there.
        Bundle bundle = new Bundle();
        bundle.putInt("sessionChannel", sessionChannel);
        bundle.putByteArray("data", data);
        Message msg = new Message();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * This callback and the ones that follow are required by the listener interfaces and do
     * nothing here.
     */
    @Override
    public void receiveChannelInfo(IMyCamera camera, int sessionChannel, int resultCode) {
    }

    @Override
    public void receiveSessionInfo(IMyCamera camera, int resultCode) {
    }

    @Override
    public void receiveFrameInfo(IMyCamera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveFrameData(IMyCamera camera, int sessionChannel, Bitmap bmp) {
    }

    @Override
    public void receiveRecordingData(IMyCamera camera, int sessionChannel, int recordingTime, String path) {
    }

    @Override
    public void initSendAudio(IMyCamera camera, boolean result) {
    }

    @Override
    public void receiveRGBData(IMyCamera camera, int sessionChannel, byte[] rgb, int width, int height) {
    }

    @Override
    public void receiveOriginalFrameData(IMyCamera camera, int sessionChannel, byte[] buf, int length, byte[] infoArray, int infoLength) {
    }
}
