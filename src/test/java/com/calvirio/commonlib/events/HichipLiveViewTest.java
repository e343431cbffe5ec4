/*
 * Follows the path from the main camera list to the HiChip live view and checks the stream's life
 * cycle. One device is stored and the main screen is built. Once that device's card shows the
 * connected state, the intent fired by its play button starts the live view. Progress is read
 * through reflection from private fields of the monitor view, and of the object that a static
 * get() on com.hichip.sdk.HiChipDevice returns. Frame counters must rise while the screen shows,
 * and its map of live streams must empty once the activity pauses.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.hichip.Fish_LiveView_HichipActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.hichip.control.HiGLMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The HiChip live view, opened from the camera card's play button: the live stream runs while it shows. */
@RunWith(RobolectricTestRunner.class)
public class HichipLiveViewTest {
    private static final String UID = "HICP-100001-AAAAA";

    @After
    public void tearDown() {
        // Clears the cached cameras so later tests rebuild them from their own database rows.
        TwsDataValue.setCameraListNull();
    }

    /** A field of the stand-in (the frames a monitor got, the device's live streams). */
    private static Object standIn(Object owner, Class<?> type, String field) {
        // Any reflection failure becomes an AssertionError, so the test fails at the read instead
        // of carrying a null forward.
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playShowsALivePictureThatUpdatesAndLeavingStopsTheStream() throws Exception {
        SPUtils.getInstance().clear();
        // Set after the clear, so this one flag is the only stored preference when the main screen
        // starts.
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Hall", UID, "", "", "admin", "admin",
                0, 0, "", 0, "", 0, "F360", null);
        TwsDataValue.setCameraListNull();
        // Built after the device is stored and the list reset, so its camera list holds only this
        // device, at index 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lst_camera);
        String online = main.getString(R.string.camera_state_connected);
        // Waits on the card's rendered state text rather than the camera object, because the play
        // button is pressed on that row.
        assertTrue(Waits.until(() -> online.contentEquals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.txt_state)).getText()), 10000));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_play).performClick();
        // The click only records the intent; Robolectric does not start the live view, so it is
        // built from this intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Fish_LiveView_HichipActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<Fish_LiveView_HichipActivity> controller = Robolectric.buildActivity(Fish_LiveView_HichipActivity.class, intent).setup();
        HiGLMonitor monitor = controller.get().findViewById(R.id.monitor_live_view);
        assertTrue("frames come", Waits.until(() -> (int) standIn(monitor, HiGLMonitor.class, "frameCount") > 0, 10000));
        // Count and timestamp are read together here, so the next wait needs a later frame on both
        // counts, not just another read of the same one.
        int frames = (int) standIn(monitor, HiGLMonitor.class, "frameCount");
        long time = (long) standIn(monitor, HiGLMonitor.class, "frameTime");
        assertTrue("the picture updates", Waits.until(() -> (int) standIn(monitor, HiGLMonitor.class, "frameCount") > frames
                && (long) standIn(monitor, HiGLMonitor.class, "frameTime") > time, 10000));

        // Touching the live picture is handled without crashing and the screen stays.
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // An UP 50 ms after the DOWN at the same point forms a short tap.
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFalse(controller.get().isFinishing());

        Class<?> device = Class.forName("com.hichip.sdk.HiChipDevice");
        Method get = device.getDeclaredMethod("get");
        get.setAccessible(true);
        // get() is static, hence invoke(null); the map read from its result holds the device's
        // open live streams.
        Map<?, ?> lives = (Map<?, ?>) standIn(get.invoke(null), device, "lives");
        // Exactly one stream runs while the view shows.
        assertEquals(1, lives.size());
        // Pausing alone, without destroying, must end the stream; the 5 s wait lets the stop take
        // effect asynchronously.
        controller.pause();
        assertTrue("the camera stops streaming", Waits.until(lives::isEmpty, 5000));
    }
}
