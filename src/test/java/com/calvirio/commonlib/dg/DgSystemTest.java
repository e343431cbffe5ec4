/*
 * Robolectric tests of a DG camera's System screen: which camera kinds show the System row, the
 * firmware check against the cloud's answer, the update screen's progress and finish, and the
 * confirm dialogs for reboot and factory reset. Each test starts with cleared preferences and two
 * DG cameras put on the phone by setUp, and all tests share one server started by the class rule.
 * Tests reach the System screen through open(), which clicks the settings row and follows the
 * started screen, and read dialogs through dialogText(), which looks at the latest dialog while it
 * is showing. tearDown drops the cached camera list so the next setUp builds it again.
 */
package com.calvirio.commonlib.dg;

import static com.calvirio.commonlib.dg.DgCameras.DG1;
import static com.calvirio.commonlib.dg.DgCameras.DG2;
import static com.calvirio.commonlib.dg.DgCameras.camera;
import static com.calvirio.commonlib.dg.DgCameras.connected;
import static com.calvirio.commonlib.dg.DgCameras.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.SystemSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.UpdatingActivity;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stub.cloud.StubServerRule;

/** DG system settings, the System row of a DG camera's settings only (reboot, factory reset, firmware check against the cloud's OTA answer), and the firmware update. */
@RunWith(RobolectricTestRunner.class)
public class DgSystemTest {
    /**
     * A class rule, so one server is started for the whole class rather than once per test.
     */
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        // Preferences are cleared so a test does not start with values an earlier test saved.
        SPUtils.getInstance().clear();
        // The reset comes before the two cameras are put on the phone, so DG1 and DG2 are found
        // with these names and product ids; DG-IPC-01 is the pid the update test expects in the
        // started intent.
        DgCameras.factoryFresh();
        DgCameras.onPhone(DG1, "Garden", "DG-IPC-01");
        DgCameras.onPhone(DG2, "Porch", "DG-IPC-02");
    }

    @After
    public void tearDown() {
        // Dropping the cached list makes the next test's cameras come from its own set-up; the
        // first test also calls this mid-test so the devices it writes to the database are read
        // in.
        TwsDataValue.setCameraListNull();
    }

    /**
     * Returns null when there is no dialog, when the latest one is no longer showing, or when it
     * has no dialog_message view; otherwise the message text.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Polls for up to 10 s; calling equals on the resource string turns a null dialogText into
     * false, so a missing dialog just keeps the wait going.
     */
    private static boolean dialogSays(Activity a, int res) {
        return Waits.until(() -> a.getString(res).equals(dialogText()), 10000);
    }

    /**
     * Runs the settings screen through create, start and resume for the camera whose uid is passed
     * as the camera_uid extra.
     */
    private static DeviceSetting_DgActivity settings(String uid) {
        return Robolectric.buildActivity(DeviceSetting_DgActivity.class, new Intent().putExtra("camera_uid", uid)).setup().get();
    }

    /** The camera's system screen, opened from its settings' System row. */
    private static SystemSetting_DgActivity open(String uid) {
        // Asserted first, so a camera that failed to connect fails here rather than later as a
        // missing dialog.
        assertTrue(connected(uid));
        DeviceSetting_DgActivity settings = settings(uid);
        settings.findViewById(R.id.ll_setCameraSystem).performClick();
        return DgCameras.follow(settings, SystemSetting_DgActivity.class);
    }

    @Test
    public void settingsOfAnFbOrHichipCameraHaveNoSystemRow() {
        // Two cameras that are not DG are written straight to the database with product ids T8810
        // and P720; the list is then dropped so settings() can find them by uid.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.addDevice("Yard", "T8RK4M2N9PZV7XWA111A", "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", null);
        db.addDevice("Hall", "HICP-100003-CCCCC", "", "", "admin", "ptz12345", 0, 0, "", 0, "", 0, "P720", null);
        TwsDataValue.setCameraListNull();
        // GONE rather than INVISIBLE: the row takes up no space on the settings screen of either
        // camera.
        assertEquals(View.GONE, settings("T8RK4M2N9PZV7XWA111A").findViewById(R.id.ll_setCameraSystem).getVisibility());
        assertEquals(View.GONE, settings("HICP-100003-CCCCC").findViewById(R.id.ll_setCameraSystem).getVisibility());
    }

    @Test
    public void firmwareCheckOffersTheCloudsNewerFirmwareOrSaysTheCameraIsUpToDate() {
        SystemSetting_DgActivity screen = open(DG1);
        screen.findViewById(R.id.ll_system_update).performClick();
        // For DG1 the cloud's answer is newer, so the check offers it; tapping the positive button
        // starts the update screen.
        assertTrue(dialogSays(screen, R.string.title_new_fw_available));
        tapDialog(true);
        // getNextStartedActivity consumes the recorded intent, whose extras carry uid, pid,
        // version and download address for the update screen.
        Intent update = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdatingActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(DG1, update.getStringExtra("camera_uid"));
        assertEquals("DG-IPC-01", update.getStringExtra("pid"));
        assertEquals("2.1.0.8", update.getStringExtra("ver"));
        assertEquals("https://storage.api.camcloud.example/firmware/DG-IPC-01/v2.1.0.8/firmware.bin", update.getStringExtra("url"));

        // DG2 gets the up-to-date message instead, and assertNull checks that no screen was
        // started from it.
        SystemSetting_DgActivity latest = open(DG2);
        latest.findViewById(R.id.ll_system_update).performClick();
        assertTrue(dialogSays(latest, R.string.title_latest_fw_version));
        assertNull(shadowOf(latest).getNextStartedActivity());
    }

    @Test
    public void firmwareUpdateShowsProgressAndEndsWhenTheCameraRunsTheNewVersion() {
        assertTrue(connected(DG1));
        Reports dg1 = Reports.of(camera(DG1));
        // The update screen is built directly with the same extras the firmware check passes, so
        // this test does not go through the check.
        Intent intent = new Intent().putExtra("camera_uid", DG1).putExtra("pid", "DG-IPC-01").putExtra("ver", "2.1.0.8")
                .putExtra("url", "https://storage.api.camcloud.example/firmware/DG-IPC-01/v2.1.0.8/firmware.bin");
        UpdatingActivity screen = Robolectric.buildActivity(UpdatingActivity.class, intent).setup().get();
        ProgressBar progress = screen.findViewById(R.id.progressbar);
        // Progress above 2 within 5 s shows the update has started moving.
        assertTrue(Waits.until(() -> progress.getProgress() > 2, 5000));
        // the camera restarts; the screen polls once a second until it answers with its version. The user reconnects
        // the camera that went away (the card's reconnect button), again after each attempt that has ended.
        String done = screen.getString(R.string.toast_updating_succ_finish);
        // Each pass reconnects the camera if its last recorded session state is not 1 and it is
        // disconnected, then advances the main looper by 20 ms; the wait ends when the success
        // dialog shows, within 40 s.
        assertTrue(Waits.until(() -> {
            List<Integer> states = dg1.sessions;
            if (!states.isEmpty() && states.get(states.size() - 1) != 1 && !camera(DG1).isConnected()) camera(DG1).connect();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the screen's clock runs no faster than the camera's
            return done.equals(dialogText());
        }, 40000));
        // After the success dialog the bar is full and the camera reports the new software version
        // it was updated to.
        assertEquals(100, progress.getProgress());
        assertEquals("2.1.0.8", ((DgCamera) camera(DG1)).getVersionInfo().getSwver());
        tapDialog(true);
        // Confirming the success dialog closes the update screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rebootAndFactoryResetAskFirstThenLeaveForTheCameraList() {
        SystemSetting_DgActivity screen = open(DG1);
        Reports dg1 = Reports.of(camera(DG1));
        screen.findViewById(R.id.ll_system_reboot).performClick();
        assertTrue(dialogSays(screen, R.string.dialog_msg_reboot_camera));
        // Declining the reboot: after the barrier no command with code 8204 is recorded, the
        // camera stays connected and no screen is started.
        tapDialog(false);
        assertTrue(dg1.barrier());
        assertEquals(0, dg1.count(8204));
        assertTrue(camera(DG1).isConnected());
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.ll_system_reboot).performClick();
        tapDialog(true);
        // peek does not consume the intent, so the next line can still read it with
        // getNextStartedActivity.
        assertTrue(Waits.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After a confirmed reboot the app returns to MainActivity and the camera goes offline
        // within 5 s.
        assertTrue(Waits.until(() -> !camera(DG1).isConnected(), 5000));

        SystemSetting_DgActivity other = open(DG2);
        // Factory reset on DG2 takes the same path: confirm, return to MainActivity, camera
        // offline.
        other.findViewById(R.id.ll_system_reset).performClick();
        assertTrue(dialogSays(other, R.string.dialog_msg_restore_factory_settings));
        tapDialog(true);
        assertTrue(Waits.until(() -> shadowOf(other).peekNextStartedActivity() != null, 5000));
        assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Waits.until(() -> !camera(DG2).isConnected(), 5000));
    }
}
