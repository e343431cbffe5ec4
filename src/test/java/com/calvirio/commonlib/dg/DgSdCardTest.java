/*
 * Drives the DG recording list and the playback screen under Robolectric against the DG2 camera
 * that DgCameras provides. The tests check hour-spaced rows, the extras handed to playback,
 * seeking, the end-of-recording toast, and that video comes back after a channel timeout, a
 * session timeout, a stop at the end, or a pause. Each test starts from setUp's cleared
 * preferences, mounted external storage and a factory-fresh DG2 on the phone. tearDown empties the
 * camera list afterwards. recordings() is the shared entry point: it waits for the connection and
 * device info, then opens the list and waits for rows. playingPast builds on it to open playback
 * and wait for progress.
 */
package com.calvirio.commonlib.dg;

import static com.calvirio.commonlib.dg.DgCameras.DG2;
import static com.calvirio.commonlib.dg.DgCameras.connected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.dg.EventList_DgActivity;
import com.calvirio.commonlib.activity.dg.Playback_DgActivity;
import com.calvirio.commonlib.base.MyLiveViewGLMonitor;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The recordings on the DG camera's SD card (one an hour on the stand-in, 60 s each), and playing one. */
@RunWith(RobolectricTestRunner.class)
public class DgSdCardTest {

    @Before
    public void setUp() {
        // Clearing shared preferences first stops values saved by an earlier test from changing
        // what these screens show.
        SPUtils.getInstance().clear();
        // The storage state is set before any activity starts, so every screen in the test sees
        // external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera side is reset before DG2 is added, so each test registers DG2 against the
        // same fresh state.
        DgCameras.factoryFresh();
        DgCameras.onPhone(DG2, "Porch", "DG-IPC-02");
    }

    @After
    public void tearDown() {
        // Empties the camera list kept by TwsDataValue, so a camera added in one test does not
        // remain for the next.
        TwsDataValue.setCameraListNull();
    }

    /** The list as the live view's events button opens it (a Bundle with camera_uid), loaded. */
    private static EventList_DgActivity recordings() {
        // Failing here on the connection gives a clearer failure than a timeout on the row wait
        // further down.
        assertTrue(connected(DG2));
        // device info (firmware) arrives after the connection
        assertTrue(Waits.until(() -> ((DgCamera) DgCameras.camera(DG2)).getVersionInfo() != null, 5000));
        Bundle b = new Bundle();
        b.putString("camera_uid", DG2);
        // setup() runs create, start and resume, so the list starts loading at once. Rows arrive
        // later, which is why the count is polled for up to 8 s.
        EventList_DgActivity list = Robolectric.buildActivity(EventList_DgActivity.class, new Intent().putExtras(b)).setup().get();
        ListView rows = list.findViewById(R.id.lstEventList);
        assertTrue(Waits.until(() -> rows.getAdapter().getCount() >= 23, 8000));
        return list;
    }

    @Test
    public void recordingListShowsTheLastDayNewestFirstAndTheLastHourOnRequest() {
        EventList_DgActivity list = recordings();
        assertEquals(list.getString(R.string.title_event_list), ((TextView) list.findViewById(R.id.txt_header)).getText().toString());
        ListView rows = list.findViewById(R.id.lstEventList);
        EventList_DgActivity.EventInfo first = (EventList_DgActivity.EventInfo) rows.getAdapter().getItem(0);
        EventList_DgActivity.EventInfo second = (EventList_DgActivity.EventInfo) rows.getAdapter().getItem(1);
        // Rows are exactly one hour (3,600,000 ms) apart with the newest at index 0. For example,
        // if row 0 is 10:00, row 1 must be 09:00.
        assertTrue(first.EventTime.getTimeInMillis() - second.EventTime.getTimeInMillis() == 3600_000L);
        // The newest row lies less than an hour before the wall clock, so the list reaches up to
        // the present.
        assertTrue(System.currentTimeMillis() - first.EventTime.getTimeInMillis() < 3600_000L);

        list.findViewById(R.id.ll_search_event_time).performClick();
        // The time filter opens as a popup, found as the application's latest popup window. Item 0
        // of its list is then picked.
        ListView presets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_itemlist);
        presets.performItemClick(null, 0, 0); // within an hour
        // The wait requires both a count of 1 and a real item at index 0 before the row is tapped.
        assertTrue(Waits.until(() -> rows.getAdapter().getCount() == 1
                && rows.getAdapter().getItem(0) != null, 8000));

        rows.performItemClick(null, 0, 0);
        // Under Robolectric the tap only records the start, so the intent is read back from the
        // list's shadow instead of a new screen.
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Playback_DgActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(DG2, play.getStringExtra("camera_uid"));
        // event_total_time of 60 matches the seek bar maximum checked in the playback test, one
        // step per second.
        assertEquals(60, play.getLongExtra("event_total_time", 0));
        // event_time2 travels as bytes and is decoded with STimeDay. Equal millis show that the
        // single filtered row is the same recording that was newest before filtering.
        assertEquals(first.EventTime.getTimeInMillis(), new AVIOCTRLDEFs.STimeDay(play.getByteArrayExtra("event_time2")).getTimeInMillis());
    }

    @Test
    public void playbackShowsTheRecordingSavesItsThumbnailSeeksAndReportsTheEnd() {
        EventList_DgActivity list = recordings();
        ListView rows = list.findViewById(R.id.lstEventList);
        EventList_DgActivity.EventInfo event = (EventList_DgActivity.EventInfo) rows.getAdapter().getItem(0);
        rows.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Playback is built from the exact intent the list sent, so it sees the same camera_uid,
        // length and time extras.
        Playback_DgActivity play = Robolectric.buildActivity(Playback_DgActivity.class, intent).setup().get();

        SeekBar bar = play.findViewById(R.id.prs_playing);
        TextView position = play.findViewById(R.id.tv_start_time);
        assertEquals(60, bar.getMax());
        // Progress of at least 1 together with a label starting "00:00:0" means playback is
        // running within its first ten seconds.
        assertTrue(Waits.until(() -> bar.getProgress() >= 1 && position.getText().toString().startsWith("00:00:0"), 8000));
        // The expected thumbnail path is built from the recording's time and event type. Its
        // appearing within 5 s shows the screen wrote it.
        File thumb = new File(TwsTools.getFilePath(DG2, 1),
                TwsTools.getFileNameWithTime(DG2, 1, event.EventTime.getTimeInMillis(), event.EventType));
        assertTrue(Waits.until(thumb::exists, 5000));

        // seek near the end: playback goes on from there and ends with the notice
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        assertNotNull(seek);
        // The three calls mimic a drag: start tracking, move to 57 of 60, release. This leaves 3
        // s, so the end arrives well inside the 8 s wait.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(57);
        seek.onStopTrackingTouch(bar);
        String end = play.getString(R.string.tips_play_record_end);
        assertTrue(Waits.until(() -> end.equals(ShadowToast.getTextOfLatestToast()), 8000));
        // After the end toast the bar is still at or past 57, so the seek position was not lost.
        assertTrue(bar.getProgress() >= 57);
    }

    /** The newest recording opened from the list and playing, its position at least the given second. */
    private static ActivityController<Playback_DgActivity> playingPast(int second) {
        EventList_DgActivity list = recordings();
        ((ListView) list.findViewById(R.id.lstEventList)).performItemClick(null, 0, 0);
        // The controller is returned rather than the activity, so a test can pause and resume the
        // screen.
        ActivityController<Playback_DgActivity> c = Robolectric.buildActivity(Playback_DgActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        SeekBar bar = c.get().findViewById(R.id.prs_playing);
        // Returns only once playback has reached the given second, so callers start from a screen
        // that is really playing.
        assertTrue(Waits.until(() -> bar.getProgress() >= second, 8000));
        return c;
    }

    private static void seekTo(SeekBar bar, int second) {
        // This is the same start, move and release sequence as the drag in the playback test. It
        // assumes the screen has set a listener.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(second);
        seek.onStopTrackingTouch(bar);
    }

    /** Whether the playback screen's monitor shows video. */
    private static boolean showsVideo(Playback_DgActivity play) {
        MyLiveViewGLMonitor monitor = play.findViewById(R.id.monitor);
        // The monitor's private mFrame is read by reflection, and a non-null frame counts as
        // showing video.
        return ReflectionHelpers.getField(monitor, "mFrame") != null;
    }

    @Test
    public void aChannelTimeoutRestartsPlaybackWhereItWas() {
        // Waiting past second 2 first means the later rise of 3 seconds can only come from
        // playback going on after the report.
        Playback_DgActivity play = playingPast(2).get();
        SeekBar bar = play.findViewById(R.id.prs_playing);
        play.receiveChannelInfo(DgCameras.camera(DG2), 1, 6); // as the SDK reports it
        int at = bar.getProgress();
        // Measured from the position at the moment of the report, e.g. from 4 the bar must reach
        // 7, proving playback continued rather than stalling.
        assertTrue(Waits.until(() -> bar.getProgress() >= at + 3, 8000));
    }

    @Test
    public void aSessionTimeoutRestartsPlaybackAndThePositionFollowsIt() {
        Playback_DgActivity play = playingPast(4).get();
        SeekBar bar = play.findViewById(R.id.prs_playing);
        // The position is read before the report, so a later value below it, e.g. under 5 when it
        // was 5, shows playback started over.
        int at = bar.getProgress();
        play.receiveSessionInfo(DgCameras.camera(DG2), 6); // as the SDK reports it
        // started again from the beginning
        assertTrue(Waits.until(() -> bar.getProgress() < at, 8000));
    }

    @Test
    public void seekingAfterStoppingAtTheEndShowsTheVideoAgain() {
        Playback_DgActivity play = playingPast(1).get();
        SeekBar bar = play.findViewById(R.id.prs_playing);
        // 60 is the bar's maximum, so this seek lands on the end and playback stops.
        seekTo(bar, 60); // stops
        // barrier() is asserted before the next seek so the camera has answered the stop first.
        assertTrue(Reports.of(DgCameras.camera(DG2)).barrier());
        seekTo(bar, 30);
        assertTrue(Waits.until(() -> showsVideo(play), 8000));
    }

    @Test
    public void playRightAfterTheEndStartsTheRecordingAgain() {
        Playback_DgActivity play = playingPast(1).get();
        // Seeking to 57 of 60 leaves three seconds, so the end toast follows quickly.
        seekTo(play.findViewById(R.id.prs_playing), 57);
        String end = play.getString(R.string.tips_play_record_end);
        assertTrue(Waits.until(() -> end.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(Reports.of(DgCameras.camera(DG2)).barrier());
        // tapped before the screen's own end handling, half a second later, has run (the looper's clock stands still)
        play.findViewById(R.id.img_playback).performClick();
        assertTrue(Waits.until(() -> showsVideo(play), 8000));
    }

    @Test
    public void playAfterMoreThanThreeSecondsAwayStartsTheRecordingAgain() {
        ActivityController<Playback_DgActivity> c = playingPast(1);
        c.pause();
        // Robolectric's looper clock does not move on its own; idleFor advances it 3 s and runs
        // whatever work became due while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the stream is let go
        assertTrue(Reports.of(DgCameras.camera(DG2)).barrier());
        c.resume();
        // After resume the play button must bring video back within 8 s.
        c.get().findViewById(R.id.img_playback).performClick();
        assertTrue(Waits.until(() -> showsVideo(c.get()), 8000));
    }

    @Test
    public void aCameraThatIsNotConnectedGivesNoListAndSaysSo() {
        DgCameras.onPhone("DGZZZZZZZZZZZZZZ999A", "Gone", "DG-IPC-02"); // no such camera answers
        TutkCamera gone = (TutkCamera) DgCameras.camera("DGZZZZZZZZZZZZZZ999A");
        assertTrue(Waits.until(gone::isNotConnect, 5000)); // the list has found it gone
        Bundle b = new Bundle();
        b.putString("camera_uid", "DGZZZZZZZZZZZZZZ999A");
        // The list opens only once the camera reports it is not connected.
        EventList_DgActivity list = Robolectric.buildActivity(EventList_DgActivity.class, new Intent().putExtras(b)).setup().get();
        // The drop toast is checked without waiting, so it is already shown by the time setup()
        // returns.
        assertEquals(list.getString(R.string.toast_connect_drop), ShadowToast.getTextOfLatestToast());
        android.view.ViewGroup footer = list.findViewById(R.id.rl_footerview);
        // The footer's first child carries the no-result layout's id, and the list has no rows.
        assertEquals(R.layout.view_no_result, footer.getChildAt(0).getId());
        assertEquals(0, ((ListView) list.findViewById(R.id.lstEventList)).getAdapter().getCount());
    }
}
