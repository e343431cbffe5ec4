/*
 * Robolectric tests of the app's start. One checks that a first run opens the guide and that its
 * last page returns to the main screen. One checks that a camera stored in the database is listed
 * and reaches the connected state. One checks that switching tabs quickly leaves the profile tab
 * showing. Each test sets the guide flag in SharedPreferences itself, and the camera list cache is
 * reset after each test.
 */
package com.calvirio.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.activity.GuideActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/** The start: the first run shows the guide; the camera list shows the cameras the database holds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void firstRun() {
        SPUtils.getInstance().clear(); // utilcode keeps its SharedPreferences across tests
    }

    @After
    public void tearDown() {
        // The camera list is cached statically, and clearing it stops one test's cameras from
        // leaking into the next.
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void firstRunOpensTheGuideAndItsLastPageLeadsToTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no guide flag set, MainActivity starts GuideActivity and finishes itself.
        Intent guide = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(main.isFinishing());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // Four clicks on next move through the guide pages and past the last one.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.tv_next).performClick();
        }
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Leaving the guide stores the flag, so later launches skip it.
        assertTrue(SPUtils.getInstance().getBoolean("IS_SHOW_GUIDE"));
    }

    @Test
    public void cameraListShowsACameraOfTheDatabaseAndItConnects() {
        // Setting the flag first makes MainActivity show the camera list instead of the guide.
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Front door", "T8RK4M2N9PZV7XWA111A", "", "",
                "admin", "admin", 0, 0, "", 0, "", 0, "T8810", null);
        // Dropping the cache makes MainActivity load the list from the database, including the
        // device just added.
        TwsDataValue.setCameraListNull();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lst_camera);
        assertEquals(1, list.getAdapter().getCount());
        String connected = main.getString(R.string.camera_state_connected);
        // Each evaluation refreshes the list and builds row 0 anew from a null convertView, so a
        // state change made after the first check is still seen.
        assertTrue(Waits.until(() -> {
            main.refreshCameraList();
            TextView state = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_state);
            return connected.contentEquals(state.getText());
        }, 8000));
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_nikename);
        assertEquals("Front door", name.getText().toString());
    }

    @Test
    public void leavingTheEventsTabBeforeItsCalendarIsSetUpKeepsTheAppOnTheProfileTab() {
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_event).performClick();
        // Advances the looper only 200 ms, less than the events tab's 500 ms calendar set-up, so
        // the tab switch happens while that set-up is still pending.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        main.findViewById(R.id.tab_profile).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // past the events tab's 500 ms calendar set-up
        // The profile tab must stay selected and its email field visible after the pending set-up
        // has run.
        assertTrue(main.findViewById(R.id.tab_profile).isSelected());
        assertTrue(main.findViewById(R.id.txt_email).isShown());
    }
}
