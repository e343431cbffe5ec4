/*
 * Tests the lamp settings of the FB lamp camera: manual light-on duration, the light-on schedule,
 * and the PIR lamp link with its duration. Each test connects the camera, opens its device
 * settings and then a lamp screen, and waits for the camera's answers before any click. A change
 * made on a child screen is checked on its parent, after a returned result or a pause().resume()
 * reload, and again by reopening the child. Two tests keep the Reports object of the connected
 * camera to wait on its count before they open the next screen.
 */
package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.PIRLightOnSettingActivity;
import com.calvirio.commonlib.activity.PirLampSettingActivity;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.setting.LampSettingActivity;
import com.calvirio.commonlib.activity.setting.LightOnScheduleActivity;
import com.calvirio.commonlib.activity.setting.ManualLightOnDurationSettingActivity;
import com.calvirio.commonlib.adapter.ItemListAdapter;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lamp of an FB lamp camera: hub, manual light-on time, schedule, PIR link and its time. */
@RunWith(RobolectricTestRunner.class)
public class LampSettingTest {

    @Before
    public void setUp() {
        // Starts each test with no stored preferences.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Drops the cached camera list so the next test loads its own.
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void manualLightOnTimeIsPickedOrTypedAndTheHubShowsIt() {
        Reports lamp = Reports.of(FbCameras.connected(FbCameras.LAMP));
        DeviceSetting_DgActivity settings = FbCameras.settings(FbCameras.LAMP);
        ActivityController<LampSettingActivity> hub = FbCameras.start(settings, R.id.ll_setLamp, LampSettingActivity.class);
        TextView time = hub.get().findViewById(R.id.txt_time);
        // the hub asks twice (create and resume): both answers are in before the next screen asks
        assertTrue(Waits.until(() -> lamp.count(8242) == 2 && time.getText().length() > 0, 5000));

        // open keeps only the activity; the hub's controller is kept so the hub can be brought
        // back with pause().resume().
        ManualLightOnDurationSettingActivity manual = FbCameras.open(hub.get(), R.id.ll_setLampDurationManual, ManualLightOnDurationSettingActivity.class);
        ListView list = manual.findViewById(R.id.listview_itemlist);
        FbCameras.loaded(manual);
        Shadows.shadowOf(list).performItemClick(1); // 30 min
        // Picking an item saves it and finishes the screen; the hub reads the value again when it
        // resumes.
        assertTrue(Waits.until(manual::isFinishing, 5000));
        hub.pause().resume();
        String min = hub.get().getString(R.string.short_minutes);
        // Example: item 1 shows on the hub as 30 followed by the short minutes word.
        assertTrue(Waits.until(() -> ("30 " + min).contentEquals(time.getText()), 5000));

        // custom: a word is refused, a number of minutes is saved
        ManualLightOnDurationSettingActivity custom = FbCameras.open(hub.get(), R.id.ll_setLampDurationManual, ManualLightOnDurationSettingActivity.class);
        ListView customList = custom.findViewById(R.id.listview_itemlist);
        // Row 1 is selected once the screen has read back the 30 minutes saved above.
        assertTrue(Waits.until(() -> ((ItemListAdapter) customList.getAdapter()).getPos() == 1, 5000));
        // The last row opens a popup for typing a value.
        Shadows.shadowOf(customList).performItemClick(customList.getAdapter().getCount() - 1);
        PopupWindow pop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText value = pop.getContentView().findViewById(R.id.edt_value);
        // The field starts filled with the current value.
        assertEquals("30", value.getText().toString());
        value.setText("ten");
        pop.getContentView().findViewById(R.id.btn_ok).performClick();
        // Text that is not a number is refused with a dialog, and the popup stays open for another
        // try.
        assertTrue(Waits.until(() -> "please input the numbers".equals(dialogMessage()), 5000));
        value.setText("45");
        pop.getContentView().findViewById(R.id.btn_ok).performClick();
        // A number of minutes is accepted and closes the screen.
        assertTrue(Waits.until(custom::isFinishing, 5000));
        hub.pause().resume();
        assertTrue(Waits.until(() -> ("45 " + min).contentEquals(time.getText()), 5000));
    }

    @Test
    public void lampScheduleOverMidnightIsSavedAndReadBack() {
        Reports lamp = Reports.of(FbCameras.connected(FbCameras.LAMP));
        LampSettingActivity hub = FbCameras.open(FbCameras.settings(FbCameras.LAMP), R.id.ll_setLamp, LampSettingActivity.class);
        // the hub asks twice (create and resume): both answers are in before the schedule asks
        assertTrue(Waits.until(() -> lamp.count(8242) == 2 && !hub.isLoadingShow(), 5000));
        LightOnScheduleActivity schedule = FbCameras.open(hub, R.id.ll_lampTiming, LightOnScheduleActivity.class);
        FbCameras.loaded(schedule);
        ToggleButton enable = schedule.findViewById(R.id.togbtn_enable);
        // The toggle is clicked only when it is off, so the test works whatever state the camera
        // had.
        if (!enable.isChecked()) enable.performClick();
        pickTime(schedule, R.id.ll_schedule_from, 22, 0);
        // The end, 06:30, is earlier than the start, 22:00, so the saved period runs past
        // midnight.
        pickTime(schedule, R.id.ll_schedule_to, 6, 30);
        assertEquals("22:00", ((TextView) schedule.findViewById(R.id.txt_lighton_schedule_time_from)).getText().toString());
        ((ViewGroup) schedule.findViewById(R.id.title_top)).getChildAt(2).performClick(); // save
        // Saving closes the screen and shows the success toast.
        assertTrue(Waits.until(schedule::isFinishing, 5000));
        assertEquals(schedule.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        LightOnScheduleActivity again = FbCameras.open(hub, R.id.ll_lampTiming, LightOnScheduleActivity.class);
        TextView from = again.findViewById(R.id.txt_lighton_schedule_time_from);
        TextView to = again.findViewById(R.id.txt_lighton_schedule_time_to);
        // Reopening waits until both times have been read back from the camera.
        assertTrue(Waits.until(() -> "22:00".contentEquals(from.getText()) && "06:30".contentEquals(to.getText()), 5000));
        assertTrue(((ToggleButton) again.findViewById(R.id.togbtn_enable)).isChecked());
        // The time rows are visible while the schedule is on.
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_schedule_time).getVisibility());
    }

    @Test
    public void pirLinkSwitchesTheLampAndItsTimeIsSetOnItsOwnScreen() {
        FbCameras.connected(FbCameras.LAMP);
        DeviceSetting_DgActivity settings = FbCameras.settings(FbCameras.LAMP);
        PirLampSettingActivity pir = FbCameras.open(settings, R.id.ll_pirLamp, PirLampSettingActivity.class);
        ToggleButton link = pir.findViewById(R.id.togbtn_lamp);
        FbCameras.loaded(pir);
        // The test starts from the link's current state and flips it, then checks the toast and
        // the time row.
        boolean was = link.isChecked();
        link.performClick();
        assertTrue(Waits.until(() -> pir.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The time row is shown only while the lamp is linked. If was is true, the click unlinked
        // it, so the row is gone.
        assertEquals(was ? View.GONE : View.VISIBLE, pir.findViewById(R.id.ll_time_container).getVisibility());
        if (was) { // leave it linked
            link.performClick();
            assertTrue(Waits.until(() -> pir.findViewById(R.id.ll_time_container).getVisibility() == View.VISIBLE, 5000));
        }

        pir.findViewById(R.id.txt_time).performClick();
        // The duration screen is started for a result, so its intent is taken from the for-result
        // queue and the screen is built by hand.
        Intent forTime = Shadows.shadowOf(pir).getNextStartedActivityForResult().intent;
        assertEquals(PIRLightOnSettingActivity.class.getName(), forTime.getComponent().getClassName());
        PIRLightOnSettingActivity duration = org.robolectric.Robolectric.buildActivity(PIRLightOnSettingActivity.class, forTime).setup().get();
        FbCameras.loaded(duration);
        Shadows.shadowOf((ListView) duration.findViewById(R.id.listview_itemlist)).performItemClick(2); // 3 min
        assertTrue(Waits.until(duration::isFinishing, 5000));
        // This screen returns result code 177, which is handed back to the PIR screen with no
        // data.
        assertEquals(177, Shadows.shadowOf(duration).getResultCode());
        Shadows.shadowOf(pir).receiveResult(forTime, 177, null);
        TextView time = pir.findViewById(R.id.txt_time);
        String shown = "3 " + pir.getString(R.string.minutes);
        assertTrue(Waits.until(() -> shown.contentEquals(time.getText()), 5000));

        // Reopening from the device settings checks that both the duration and the link were kept.
        PirLampSettingActivity again = FbCameras.open(settings, R.id.ll_pirLamp, PirLampSettingActivity.class);
        TextView timeAgain = again.findViewById(R.id.txt_time);
        assertTrue(Waits.until(() -> shown.contentEquals(timeAgain.getText()), 5000));
        assertTrue(((ToggleButton) again.findViewById(R.id.togbtn_lamp)).isChecked());
    }

    /**
     * Opens the time popup for one row, sets the hour and minute on its TimePicker and confirms;
     * the row text shows the picked time after OK.
     */
    private static void pickTime(LightOnScheduleActivity schedule, int row, int hour, int minute) {
        schedule.findViewById(row).performClick();
        PopupWindow pop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TimePicker picker = pop.getContentView().findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        pop.getContentView().findViewById(R.id.btn_ok).performClick();
    }

    private static String dialogMessage() {
        // Returns null when no dialog has been shown, so the wait keeps polling instead of
        // failing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
    }
}
