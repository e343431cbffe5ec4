/*
 * Checks the HiChip fisheye playback screen, reached through the live view's playback button.
 * setUp stores a device, rebuilds the camera list, connects the camera and asserts it is online.
 * It then starts the live view and builds the playback activity from the intent the live view
 * fires, so each test begins with playback already opening. Because the camera answers in order,
 * answered() uses a time-zone query as a marker. Once its reply reaches a temporary listener and
 * the main looper is drained, every earlier reply has reached the screen too. The tests compare
 * the shown time across two such markers to prove no more progress was sent.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.hichip.Fish_LiveView_HichipActivity;
import com.calvirio.commonlib.activity.hichip.Fish_Playback_HichipActivity;
import com.calvirio.commonlib.bean.HichipCamera;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.hichip.content.HiChipDefines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** HiChip fisheye SD-card playback of the last hour, opened from the live view. */
@RunWith(RobolectricTestRunner.class)
public class HichipPlaybackTest {
    private static final String UID = "HICP-100001-AAAAA";
    /**
     * Set in setUp and read by every test and by shownTime().
     */
    private Fish_Playback_HichipActivity playback;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Hall", UID, "", "", "admin", "admin",
                0, 0, "", 0, "", 0, "F360", null);
        TwsDataValue.setCameraListNull();
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        // connect() is called and its result asserted, so no test here runs against an offline
        // camera.
        camera.connect();
        assertTrue(Waits.until(camera::isConnected, 5000));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Fish_LiveView_HichipActivity.class).putExtra("camera_uid", UID);
        Fish_LiveView_HichipActivity live = Robolectric.buildActivity(Fish_LiveView_HichipActivity.class, intent).setup().get();
        live.findViewById(R.id.btn_playback).performClick();
        // Playback is reached only through the live view's button, so its intent carries whatever
        // the live view puts in it.
        Intent next = shadowOf(live).getNextStartedActivity();
        assertEquals(Fish_Playback_HichipActivity.class.getName(), next.getComponent().getClassName());
        playback = Robolectric.buildActivity(Fish_Playback_HichipActivity.class, next).setup().get();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /** Asks the camera a question the screen ignores and waits until its answer has been handed on: the camera answers in order. */
    private void answered() {
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        AtomicBoolean answered = new AtomicBoolean();
        // Only the time-zone reply sets the flag; the other callbacks are required by
        // IIOTCListener and do nothing.
        IIOTCListener last = new IIOTCListener() {
            public void receiveIOCtrlData(IMyCamera c, int ch, int type, byte[] d) { if (type == HiChipDefines.CMD_GET_TIME_ZONE) answered.set(true); }
            public void receiveChannelInfo(IMyCamera c, int ch, int code) { }
            public void receiveSessionInfo(IMyCamera c, int code) { }
            public void receiveFrameInfo(IMyCamera c, int ch, long b, int f, int o, int i, int l) { }
            public void receiveFrameData(IMyCamera c, int ch, Bitmap bmp) { }
            public void receiveRecordingData(IMyCamera c, int ch, int t, String p) { }
            public void initSendAudio(IMyCamera c, boolean b) { }
            public void receiveRGBData(IMyCamera c, int ch, byte[] rgb, int w, int h) { }
            public void receiveOriginalFrameData(IMyCamera c, int ch, byte[] buf, int len, byte[] info, int infoLen) { }
        };
        // Registered before the query is sent so the reply can't arrive unobserved.
        camera.registerIOTCListener(last);
        ((HichipCamera) camera).sendIOCtrl(HiChipDefines.CMD_GET_TIME_ZONE, new byte[0]);
        // Since the camera answers in order, every reply sent before this one has now been
        // delivered to the listeners.
        assertTrue(Waits.until(answered::get, 5000));
        // Removed so that the next call's listener is the only one watching.
        camera.unregisterIOTCListener(last);
        // Running queued main-thread work lets any UI update those earlier replies posted land
        // before the caller reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private String shownTime() {
        // The playback position as text, compared before and after a marker.
        return ((TextView) playback.findViewById(R.id.tv_start_time)).getText().toString();
    }

    @Test
    public void playsPausesAndSeeksTheRecording() {
        View play = playback.findViewById(R.id.play_btn_playback_online);
        // A visible play button and one second shown mean playback has started and reported its
        // first position.
        assertTrue(Waits.until(() -> play.getVisibility() == View.VISIBLE && "00:00:01".equals(shownTime()), 5000));
        assertEquals(playback.getString(R.string.hichip_last_hour_recording),
                ((TextView) playback.findViewById(R.id.txtEventType)).getText().toString());

        play.performClick(); // pause
        // Selected marks the paused state; the seek below expects it to be cleared again.
        assertTrue(play.isSelected());
        answered(); // the camera has the pause: it sends no more time
        // Read only after one marker, so any time already in flight has landed; a second marker
        // then gives the camera room to send more.
        String paused = shownTime();
        answered();
        assertEquals(paused, shownTime());

        SeekBar bar = playback.findViewById(R.id.prs_playing);
        // The bar's maximum is 3600, an hour in seconds.
        assertEquals(3600, bar.getMax());
        // x is the middle of the track between the paddings, so the touch asks for the halfway
        // point.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // Both events share one down time as a single gesture, and the UP 10 ms later completes
        // the tap.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
        // half of the 30 s recording; the seek reply resumes the paused playback
        assertTrue(Waits.until(() -> bar.getProgress() >= 15 && bar.getProgress() < 20, 5000));
        // Reaching 16 after landing at 15 or more shows playback moved on from the seek target
        // rather than just landing on it.
        assertTrue(Waits.until(() -> !play.isSelected() && bar.getProgress() >= 16, 3000));
    }

    @Test
    public void lostNetworkStopsWithAMessage() {
        // Playback must be running before the network is cut.
        assertTrue(Waits.until(() -> playback.findViewById(R.id.play_btn_playback_online).getVisibility() == View.VISIBLE, 5000));
        ConnectivityManager cm = (ConnectivityManager) playback.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both wifi and mobile are marked disconnected, so no network is left active.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // Setting the shadow's network info sends nothing on its own, so the connectivity
        // broadcast is sent by hand for the screen's receiver.
        playback.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast and any work it posts on the main thread.
        ShadowLooper.idleMainLooper();
        assertEquals(playback.getString(R.string.toast_connect_drop), ShadowToast.getTextOfLatestToast());
        // An alert dialog is shown as well as the toast.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Same two-marker check as for the pause: the shown time must stop changing.
        answered();
        String stopped = shownTime();
        answered();
        assertEquals(stopped, shownTime()); // the camera stopped playing
    }
}
