/*
 * Drives the event list screen end to end under Robolectric. Each test stores one device in the
 * database, rebuilds the shared camera list from it, waits for that camera to connect and then
 * starts the screen for the device's uid. The first test reads the rows the camera's search
 * returns and follows a row click into the playback screen. The second detaches the screen from
 * the camera and feeds it a hand-built reply, so only that packet arrives. The third uses a uid
 * the camera side does not reach.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.EventListActivity;
import com.calvirio.commonlib.activity.PlaybackActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.controller.TabView;
import com.calvirio.commonlib.db.DatabaseManager;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The device's own event list: LISTEVENT over the last day, a row opens its SD playback; offline shows so. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

    @Before
    public void setUp() {
        // Starts each test with no stored preferences, so options saved by an earlier test can't
        // change what the screen does.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Drops the cached camera list so the next test rebuilds it from its own database rows
        // instead of reusing this test's camera objects.
        TwsDataValue.setCameraListNull();
    }

    private EventListActivity open(String uid) {
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Garage", uid, "", "", "admin", "admin",
                0, 0, "", 0, "", 0, "T8810", null);
        // Resetting after the insert makes cameraList() rebuild from the database, so index 0
        // below is the device just added.
        TwsDataValue.setCameraListNull();
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        // The wait's result is not checked: for an unreachable uid it times out after 5 s and the
        // screen is opened anyway, which the offline test relies on.
        Waits.until(camera::isConnected, 5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class).putExtra("camera_uid", uid);
        // setup() runs the activity through create, start and resume, so the screen is fully
        // resumed when it is returned.
        return Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheLastDaysEventsNewestFirstAndOpensOne() {
        EventListActivity events = open("T8RK4M2N9PZV7XWA111A");
        ListView list = events.findViewById(R.id.lstEventList);
        // the camera recorded an event at 20 past every hour
        assertTrue(Waits.until(() -> list.getAdapter().getCount() >= 23 && list.isEnabled(), 8000));
        View first = list.getAdapter().getView(0, null, list);
        String time = ((TextView) first.findViewById(R.id.txt_event_time)).getText().toString();
        // Newest first, the top row still falls on a :20 mark whatever hour the test runs.
        assertTrue(time, time.matches("\\d\\d:20:00"));
        // Each event lasts one minute, shown here as 00:01:00 and passed on below as 60 seconds.
        assertEquals("00:01:00", ((TextView) first.findViewById(R.id.txt_time)).getText().toString());
        assertEquals("Garage", ((TextView) first.findViewById(R.id.txt_camera_name)).getText().toString());
        // An empty footer means no offline notice; the unreachable test expects one child there.
        assertEquals(0, ((ViewGroup) events.findViewById(R.id.rl_footerview)).getChildCount());

        list.performItemClick(first, 0, 0);
        // The row opens playback for a result, with request code 0, carrying the event type, its
        // length in seconds and the event time as raw bytes.
        ShadowActivity.IntentForResult play = shadowOf(events).getNextStartedActivityForResult();
        assertEquals(PlaybackActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(0, play.requestCode);
        assertEquals(1, play.intent.getIntExtra("event_type", -1));
        assertEquals(60, play.intent.getLongExtra("event_total_time", 0));
        assertNotNull(play.intent.getByteArrayExtra("event_time2"));

        // the recording plays from its start: positions come in below its length, and it has not ended
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, play.intent).setup().get();
        SeekBar progress = playback.findViewById(R.id.prs_playing);
        // Progress counts up from 0. Reaching 1 while staying under the 60 s length shows playback
        // began at the recording's start and did not run to its end at once.
        assertTrue(Waits.until(() -> progress.getProgress() >= 1, 15000));
        assertTrue(progress.getProgress() < 60);
        assertNotEquals(playback.getString(R.string.tips_play_record_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchWhoseFinalPacketIsLostEndsAtTheTimeoutWithWhatCame() {
        // some records came but no final packet: the 18 s timeout shows them newest first and unlocks the list
        EventListActivity events = open("T8RK4M2N9PZV7XWA111A");
        ListView list = events.findViewById(R.id.lstEventList);
        assertTrue(Waits.until(list::isEnabled, 8000));
        // Once the screen is detached, the camera's own reply to the coming search never reaches
        // it; only the packet built below does.
        TwsDataValue.cameraList().get(0).unregisterIOTCListener(events);
        ((TabView) events.findViewById(R.id.spinner_type)).Click(1);
        // Choosing a type tab starts a new search, which locks the list until the search ends.
        assertFalse(list.isEnabled());

        byte[] reply = new byte[12 + 2 * 12]; // endFlag 0 at byte 9, two records of event type 0 (the second tab's)
        // Byte 10 holds the record count, 2. With endFlag left at 0, the screen keeps waiting for
        // a final packet that never comes.
        reply[10] = 2;
        // Records start at byte 12, each 12 bytes long with its 8-byte STimeDay first. The 08:00
        // record is sent before the 09:00 one, so the screen must reverse the arrival order.
        System.arraycopy(AVIOCTRLDEFs.STimeDay.parseContent(2026, 3, 5, 5, 8, 0, 0), 0, reply, 12, 8);
        System.arraycopy(AVIOCTRLDEFs.STimeDay.parseContent(2026, 3, 5, 5, 9, 0, 0), 0, reply, 24, 8);
        events.receiveIOCtrlData(TwsDataValue.cameraList().get(0), 0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP, reply);
        // Nineteen seconds passes the 18 s timeout; the looper is advanced rather than waited on
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));

        assertTrue(list.isEnabled());
        assertEquals(2, list.getAdapter().getCount());
        // Item 0 being the 09:00 record shows the screen reversed the arrival order.
        assertEquals(9, ((EventListActivity.EventInfo) list.getAdapter().getItem(0)).EventTime.hour);
    }

    @Test
    public void anUnreachableCameraShowsNoEvents() {
        EventListActivity events = open("T8RK4M2N9PZV7XWA999Z");
        // The connect wait in open() gave up, and the screen reports the dropped connection as
        // soon as it starts.
        assertEquals(events.getString(R.string.toast_connect_drop), ShadowToast.getTextOfLatestToast());
        ViewGroup footer = events.findViewById(R.id.rl_footerview);
        // The footer gains one child, the offline notice, and the list stays empty.
        assertEquals(1, footer.getChildCount());
        assertEquals(0, ((ListView) events.findViewById(R.id.lstEventList)).getAdapter().getCount());
    }
}
