/*
 * Exercises the DG settings screens under Robolectric: the device hub, the Wi-Fi network list,
 * delete with and without a cloud account, the motion and SD-recording toggles, the custom-event
 * hub with its sensitivity, area and schedule screens, and timed recording. A StubServerRule
 * shared by the whole class answers the cloud calls that the account test makes. setUp clears
 * preferences and puts a factory-fresh DG1 on the phone, and tearDown empties the camera list.
 * Most tests follow one order: open a screen with setup(), wait for the camera's values to appear,
 * change one, wait for the success toast, then reopen the screen or pause and resume the hub to
 * read the value back.
 */
package com.calvirio.commonlib.dg;

import static com.calvirio.commonlib.dg.DgCameras.DG1;
import static com.calvirio.commonlib.dg.DgCameras.camera;
import static com.calvirio.commonlib.dg.DgCameras.connected;
import static com.calvirio.commonlib.dg.DgCameras.follow;
import static com.calvirio.commonlib.dg.DgCameras.row;
import static com.calvirio.commonlib.dg.DgCameras.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.dg.CustomEventSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.EventSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.GuardAreaSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.GuardSchedule_DgActivity;
import com.calvirio.commonlib.activity.dg.SensitivitySetting_DgActivity;
import com.calvirio.commonlib.activity.dg.SystemSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.TimingRecordTimeSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.TimingRecord_DgActivity;
import com.calvirio.commonlib.activity.setting.WiFiListActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONObject;

import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.StubServerRule;

/** The DG settings hub and the alarm and recording screens it leads to; each change is read back from the camera. */
@RunWith(RobolectricTestRunner.class)
public class DgSettingsTest {
    /**
     * As a JUnit class rule the server is started once before the first test and stopped after the
     * last, so every test shares it.
     */
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        DgCameras.factoryFresh();
        DgCameras.onPhone(DG1, "Garden", "DG-IPC-01");
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    private static Intent forCamera() {
        // Each call builds a new intent carrying DG1 as a plain camera_uid extra, so no test
        // reuses another's intent.
        return new Intent().putExtra("camera_uid", DG1);
    }

    private static boolean toasted(Activity a, int res) {
        // Only the latest toast is compared, polled for up to 5 s. Tests therefore call
        // ShadowToast.reset() before waiting for a second success toast, otherwise the earlier one
        // would satisfy the wait at once.
        return Waits.until(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static PopupWindow popup() {
        // Each call returns the newest popup. After a schedule choice opens the editor, calling it
        // again yields the editor rather than the choice list.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void hubShowsWifiAndRecordingOpensTheDgScreensAndDeletesALocalCamera() {
        assertTrue(connected(DG1));
        DeviceSetting_DgActivity hub = Robolectric.buildActivity(DeviceSetting_DgActivity.class, forCamera()).setup().get();
        TextView wifi = hub.findViewById(R.id.txt_camera_wifi);
        TextView record = hub.findViewById(R.id.txt_camera_record);
        String[] recordTypes = hub.getResources().getStringArray(R.array.record_type);
        // Both texts arrive from the camera after the hub opens, so they are polled together
        // instead of read straight away.
        assertTrue(Waits.until(() -> "StandIn-WiFi".contentEquals(wifi.getText()) && recordTypes[1].contentEquals(record.getText()), 5000));
        assertEquals("Garden", ((TextView) hub.findViewById(R.id.txt_camera_name)).getText().toString());
        assertEquals(DG1, ((TextView) hub.findViewById(R.id.txt_uid)).getText().toString());

        hub.findViewById(R.id.ll_setCameraEvent).performClick();
        // getNextStartedActivity consumes each recorded start, so the following click is checked
        // against its own intent.
        assertEquals(EventSetting_DgActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.ll_setCameraSystem).performClick();
        Intent system = shadowOf(hub).getNextStartedActivity();
        assertEquals(SystemSetting_DgActivity.class.getName(), system.getComponent().getClassName());
        assertEquals(DG1, system.getStringExtra("camera_uid"));

        // no account: the camera goes from the list and the phone's database
        View del = hub.findViewById(R.id.btn_del);
        // With no account signed in, the delete button is shown.
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        // Confirms the delete prompt; nothing is removed before this tap.
        tapDialog(true);
        assertTrue(toasted(hub, R.string.success));
        // After success the app returns to MainActivity. The camera is then gone from both the
        // in-memory list and the phone's database.
        assertEquals(MainActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertNull(camera(DG1));
        assertTrue(new DatabaseManager(hub).getDevices().isEmpty());
    }

    @Test
    public void hubsWifiRowListsTheNetworksTheCameraSeesAndMovesItToThePickedOne() {
        assertTrue(connected(DG1));
        DeviceSetting_DgActivity hub = Robolectric.buildActivity(DeviceSetting_DgActivity.class, forCamera()).setup().get();
        hub.findViewById(R.id.ll_setCameraNetwork).performClick();
        WiFiListActivity wifiList = Robolectric.buildActivity(WiFiListActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        ListView networks = wifiList.findViewById(R.id.listview_itemlist);
        // The list must show exactly three networks before item 1 is tapped. A real row view is
        // passed as the clicked view.
        assertTrue(Waits.until(() -> networks.getAdapter().getCount() == 3, 5000));
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The password dialog is titled with the chosen network's name. Its view is the EditText
        // that receives the password before the positive button sends it.
        assertEquals("Upstairs-5G", shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("upstairs-pass");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toasted(wifiList, R.string.success));
        // The network screen finishes itself after success.
        assertTrue(wifiList.isFinishing());
        // A freshly built hub reads the Wi-Fi name from the camera again, so the new network shows
        // the change held on the camera.
        TextView wifi = Robolectric.buildActivity(DeviceSetting_DgActivity.class, forCamera()).setup().get().findViewById(R.id.txt_camera_wifi);
        assertTrue(Waits.until(() -> "Upstairs-5G".contentEquals(wifi.getText()), 5000));
    }

    @Test
    public void deleteWithAnAccountRemovesTheCameraFromTheServerAndTheList() throws Exception {
        // The account is created and DG1 registered on the class's server. The requestToken is
        // kept for checking the server's list at the end.
        JSONObject account = DgCloud.signedIn(RuntimeEnvironment.getApplication(), "dg.owner@mail.example", "Garden2024");
        DgCloud.addCamera(account.getString("requestToken"), DG1, "Garden");
        // the account's camera in the list, as the sync after a login puts it there
        TwsDataValue.setCameraListNull();
        // setUp's camera is dropped and rebuilt through the factory with a camera source and an
        // empty share origin, then added and connected. The visible share row checked next shows
        // the hub treats it as an account camera.
        IMyCamera dg = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Garden", DG1, "admin", "admin");
        dg.setCameraSource(1);
        dg.setShareFrom("");
        TwsDataValue.addCamera(dg);
        dg.connect();
        assertTrue(connected(DG1));
        DeviceSetting_DgActivity hub = Robolectric.buildActivity(DeviceSetting_DgActivity.class, forCamera()).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_share).getVisibility());
        hub.findViewById(R.id.btn_del).performClick();
        tapDialog(true);
        // the server's answer, then the app's 1.5 s pause before the list changes
        assertTrue(Waits.until(() -> {
            // Each poll advances the looper clock by 200 ms; without this the clock stands still
            // and the delayed step never runs. Eight polls (1,600 ms) cover the 1.5 s pause.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return hub.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast());
        }, 8000));
        assertEquals(MainActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertNull(camera(DG1));
        // The server's camera list for this account is empty after the delete.
        assertEquals(0, DgCloud.cameras(account.getString("requestToken")).length());
    }

    @Test
    public void hubGreysItsRowsWhileTheCameraIsNotConnected() {
        DgCameras.onPhone("DGZZZZZZZZZZZZZZ999A", "Gone", "DG-IPC-02"); // no such camera answers
        // The hub is built without waiting for the missing camera, so its rows are checked in
        // their not-connected state.
        DeviceSetting_DgActivity hub = Robolectric.buildActivity(DeviceSetting_DgActivity.class,
                new Intent().putExtra("camera_uid", "DGZZZZZZZZZZZZZZ999A")).setup().get();
        assertFalse(hub.findViewById(R.id.ll_setCameraEvent).isClickable());
        assertFalse(hub.findViewById(R.id.ll_setCameraSystem).isClickable());
        // Besides being unclickable, the event row's text is drawn in light grey.
        assertEquals(android.graphics.Color.LTGRAY, ((TextView) hub.findViewById(R.id.txt_setCameraEvent)).getCurrentTextColor());
    }

    @Test
    public void motionAlarmAndSdRecordingOnAlarmAreSentAndReadBack() {
        assertTrue(connected(DG1));
        EventSetting_DgActivity screen = Robolectric.buildActivity(EventSetting_DgActivity.class, forCamera()).setup().get();
        ToggleButton motion = screen.findViewById(R.id.togbtn_event);
        ToggleButton sdVideo = screen.findViewById(R.id.togbtn_sd_video);
        // Motion detection comes back on from the camera. The barrier then makes sure the SD
        // answer has also arrived, so the unchecked SD toggle reflects the camera and not the
        // default before its reply.
        assertTrue(Waits.until(motion::isChecked, 5000));
        assertTrue(Reports.of(camera(DG1)).barrier()); // the screen's other question (SD recording) is answered too
        assertFalse(sdVideo.isChecked());

        sdVideo.performClick();
        assertTrue(toasted(screen, R.string.success));
        assertTrue(sdVideo.isChecked());
        // Reset so the next wait needs a new success toast, not the one left over from the SD
        // change.
        ShadowToast.reset();
        motion.performClick();
        assertTrue(toasted(screen, R.string.success));
        // Turning motion off also leaves the SD toggle unchecked and shows ll_mask.
        assertFalse(motion.isChecked());
        assertFalse(sdVideo.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_mask).getVisibility());

        // what the camera now holds
        EventSetting_DgActivity again = Robolectric.buildActivity(EventSetting_DgActivity.class, forCamera()).setup().get();
        ToggleButton motion2 = again.findViewById(R.id.togbtn_event);
        // The new screen's questions are all answered before its motion toggle is read as off.
        assertTrue(Reports.of(camera(DG1)).barrier());
        assertFalse(motion2.isChecked());
        ShadowToast.reset();
        motion2.performClick();
        assertTrue(toasted(again, R.string.success));
        // Switching motion back on shows SD recording checked again, so the SD choice made earlier
        // was kept on the camera while motion was off.
        assertTrue(((ToggleButton) again.findViewById(R.id.togbtn_sd_video)).isChecked());

        row(again.findViewById(R.id.txt_custom_settings)).performClick();
        follow(again, CustomEventSetting_DgActivity.class);
    }

    @Test
    public void sdRecordingOnAlarmIsRefusedWithoutACard() {
        // The no-card camera is added alongside DG1 and used for the rest of this test.
        DgCameras.onPhone(DgCameras.DG_NO_CARD, "Shed", "DG-IPC-02");
        assertTrue(connected(DgCameras.DG_NO_CARD));
        EventSetting_DgActivity screen = Robolectric.buildActivity(EventSetting_DgActivity.class,
                new Intent().putExtra("camera_uid", DgCameras.DG_NO_CARD)).setup().get();
        ToggleButton sdVideo = screen.findViewById(R.id.togbtn_sd_video);
        assertTrue(Waits.until(() -> ((ToggleButton) screen.findViewById(R.id.togbtn_event)).isChecked(), 5000));
        // The camera's answers, including its card state, are in before the SD toggle is tapped.
        assertTrue(Reports.of(camera(DgCameras.DG_NO_CARD)).barrier());
        sdVideo.performClick();
        // The refusal comes as a dialog message rather than a toast, and the toggle stays off.
        assertEquals(screen.getString(R.string.tips_enable_record_no_sd),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(sdVideo.isChecked());
    }

    @Test
    public void customEventHubShowsSensitivityAreaAndScheduleAndOpensTheirScreens() {
        assertTrue(connected(DG1));
        ActivityController<CustomEventSetting_DgActivity> c = Robolectric.buildActivity(CustomEventSetting_DgActivity.class, forCamera()).setup();
        CustomEventSetting_DgActivity hub = c.get();
        String[] levels = hub.getResources().getStringArray(R.array.motion_detection_sensitivity);
        String[] areas = hub.getResources().getStringArray(R.array.guard_area_type);
        TextView sens = hub.findViewById(R.id.txt_sens);
        // The sensitivity starts at level index 2, the area at index 2 and the schedule at full
        // time; the area and schedule are read only once the sensitivity has shown.
        assertTrue(Waits.until(() -> levels[2].contentEquals(sens.getText()), 5000));
        assertEquals(areas[2], ((TextView) hub.findViewById(R.id.txt_area)).getText().toString());
        assertEquals(hub.getString(R.string.tips_eventtime_fulltime_title), ((TextView) hub.findViewById(R.id.txt_schedule)).getText().toString());

        hub.findViewById(R.id.ll_setSensitivity).performClick();
        // Each row's click is followed into the screen it opens.
        follow(hub, SensitivitySetting_DgActivity.class);
        hub.findViewById(R.id.ll_alarmArea).performClick();
        follow(hub, GuardAreaSetting_DgActivity.class);
        hub.findViewById(R.id.ll_alarmSchedule).performClick();
        follow(hub, GuardSchedule_DgActivity.class);
    }

    @Test
    public void sensitivityPickedIsSentAndShownWhenTheHubComesBack() {
        assertTrue(connected(DG1));
        ActivityController<CustomEventSetting_DgActivity> c = Robolectric.buildActivity(CustomEventSetting_DgActivity.class, forCamera()).setup();
        CustomEventSetting_DgActivity hub = c.get();
        String[] levels = hub.getResources().getStringArray(R.array.motion_detection_sensitivity);
        TextView sens = hub.findViewById(R.id.txt_sens);
        assertTrue(Waits.until(() -> levels[2].contentEquals(sens.getText()), 5000));
        hub.findViewById(R.id.ll_setSensitivity).performClick();
        SensitivitySetting_DgActivity screen = follow(hub, SensitivitySetting_DgActivity.class);
        ListView list = screen.findViewById(R.id.listview_itemlist);
        Reports dg1 = Reports.of(camera(DG1));
        assertTrue(dg1.barrier()); // the screen has the camera's setting
        list.performItemClick(list.getChildAt(0), 0, 0); // "Highest"
        assertTrue(dg1.barrier()); // and the camera has the new one
        // Pausing and resuming makes the hub show the camera's value again. Level index 0, picked
        // from item 0, must replace the index 2 seen before.
        c.pause().resume();
        assertTrue(Waits.until(() -> levels[0].contentEquals(sens.getText()), 5000));
    }

    @Test
    public void motionAreaCenteredIsSavedAndReadBack() {
        assertTrue(connected(DG1));
        GuardAreaSetting_DgActivity screen = Robolectric.buildActivity(GuardAreaSetting_DgActivity.class, forCamera()).setup().get();
        // The camera starts with button 3 checked. The hub earlier showed area index 2 for this,
        // so buttons map to array index minus one.
        assertTrue(Waits.until(() -> ((RadioButton) screen.findViewById(R.id.radio_btn_3)).isChecked(), 5000));
        ((RadioButton) screen.findViewById(R.id.radio_btn_2)).performClick();
        // Continue sends the choice, and the screen finishes once success is toasted.
        screen.findViewById(R.id.btn_continue).performClick();
        assertTrue(toasted(screen, R.string.success));
        assertTrue(screen.isFinishing());

        GuardAreaSetting_DgActivity again = Robolectric.buildActivity(GuardAreaSetting_DgActivity.class, forCamera()).setup().get();
        assertTrue(Waits.until(() -> ((RadioButton) again.findViewById(R.id.radio_btn_2)).isChecked(), 5000));
        CustomEventSetting_DgActivity hub = Robolectric.buildActivity(CustomEventSetting_DgActivity.class, forCamera()).setup().get();
        String center = hub.getResources().getStringArray(R.array.guard_area_type)[1];
        // Button 2, saved above, appears on the hub as area index 1, the centered area.
        assertTrue(Waits.until(() -> center.contentEquals(((TextView) hub.findViewById(R.id.txt_area)).getText()), 5000));
    }

    @Test
    public void guardScheduleNeedsADayThenKeepsTheCustomPeriodOnTheCamera() {
        assertTrue(connected(DG1));
        GuardSchedule_DgActivity screen = Robolectric.buildActivity(GuardSchedule_DgActivity.class, forCamera()).setup().get();
        TextView title = screen.findViewById(R.id.txt_title);
        // The schedule is read only after the camera has answered, and it starts as full time.
        assertTrue(Reports.of(camera(DG1)).barrier());
        assertEquals(screen.getString(R.string.tips_eventtime_fulltime_title), title.getText().toString());

        screen.findViewById(R.id.ll_select).performClick();
        ListView choices = popup().getContentView().findViewById(R.id.listview_itemlist);
        // Choice 1 is custom, which replaces the choice popup with the period editor.
        choices.performItemClick(null, 1, 1); // custom: the editor opens
        View editor = popup().getContentView();
        ((NumberPicker) editor.findViewById(R.id.np_hour_from1)).setValue(8);
        ((NumberPicker) editor.findViewById(R.id.np_min_from1)).setValue(1);
        ((NumberPicker) editor.findViewById(R.id.np_hour_to1)).setValue(18);
        ((NumberPicker) editor.findViewById(R.id.np_min_to1)).setValue(0);
        editor.findViewById(R.id.btn_ok).performClick();
        // OK with no weekday selected is refused with a toast that is checked at once, without
        // waiting.
        assertEquals(screen.getString(R.string.tips_please_select_day), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.ll_week1).performClick();
        editor.findViewById(R.id.ll_week3).performClick();
        // Tapping a day row checks the CheckBox that is its first child.
        assertTrue(((CheckBox) ((android.view.ViewGroup) editor.findViewById(R.id.ll_week1)).getChildAt(0)).isChecked());
        editor.findViewById(R.id.btn_ok).performClick();
        assertTrue(toasted(screen, R.string.success));
        // Right after success the screen's list holds the one custom period.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lstGuardSchedule)).getAdapter().getCount());

        GuardSchedule_DgActivity again = Robolectric.buildActivity(GuardSchedule_DgActivity.class, forCamera()).setup().get();
        ListView list = again.findViewById(R.id.lstGuardSchedule);
        // A new screen reads one period back from the camera, and its title switches to custom.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals(again.getString(R.string.option_search_custom), ((TextView) again.findViewById(R.id.txt_title)).getText().toString());
        CustomEventSetting_DgActivity hub = Robolectric.buildActivity(CustomEventSetting_DgActivity.class, forCamera()).setup().get();
        // The custom-event hub also shows the custom schedule label.
        assertTrue(Waits.until(() -> hub.getString(R.string.option_search_custom)
                .contentEquals(((TextView) hub.findViewById(R.id.txt_schedule)).getText()), 5000));
    }

    @Test
    public void timedRecordingOffAndAPeriodAreSentAndTheHubShowsTheNewType() {
        assertTrue(connected(DG1));
        DeviceSetting_DgActivity hub = Robolectric.buildActivity(DeviceSetting_DgActivity.class, forCamera()).setup().get();
        String[] recordTypes = hub.getResources().getStringArray(R.array.record_type);
        TextView record = hub.findViewById(R.id.txt_camera_record);
        // Timed recording starts at record type index 1.
        assertTrue(Waits.until(() -> recordTypes[1].contentEquals(record.getText()), 5000));
        hub.findViewById(R.id.ll_setCameraRecord).performClick();
        // The hub starts this screen for a result. Peek keeps the intent for receiveResult at the
        // end, and the get afterwards clears it from the hub's queue.
        Intent started = shadowOf(hub).peekNextStartedActivityForResult().intent;
        ActivityController<TimingRecord_DgActivity> c = Robolectric.buildActivity(TimingRecord_DgActivity.class, started).setup();
        shadowOf(hub).getNextStartedActivity();
        TimingRecord_DgActivity summary = c.get();
        TextView time = summary.findViewById(R.id.txt_videoTime);
        // The summary first shows all-day recording.
        assertTrue(Waits.until(() -> summary.getString(R.string.tips_recordtime_allday_title).contentEquals(time.getText()), 5000));

        // off
        summary.findViewById(R.id.ll_record_time).performClick();
        TimingRecordTimeSetting_DgActivity setting = follow(summary, TimingRecordTimeSetting_DgActivity.class);
        // The setting screen marks its current choice with img2 before anything is changed.
        assertTrue(Waits.until(() -> setting.findViewById(R.id.img2).getVisibility() == View.VISIBLE, 5000));
        // Choosing no recording is sent, toasted as success, and the screen closes.
        setting.findViewById(R.id.none_record_ll).performClick();
        assertTrue(toasted(setting, R.string.success));
        assertTrue(setting.isFinishing());
        // Resuming the summary reloads from the camera, which now reports recording off.
        c.pause().resume();
        assertTrue(Waits.until(() -> summary.getString(R.string.off).contentEquals(time.getText()), 5000));

        // a period 08:00 - 17:30
        summary.findViewById(R.id.ll_record_time).performClick();
        TimingRecordTimeSetting_DgActivity setting2 = follow(summary, TimingRecordTimeSetting_DgActivity.class);
        // After recording was turned off, the screen marks img1.
        assertTrue(Waits.until(() -> setting2.findViewById(R.id.img1).getVisibility() == View.VISIBLE, 5000));
        // Reset so the success check waits for the toast this period produces.
        ShadowToast.reset();
        setting2.findViewById(R.id.manually_record_ll).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker from = dialog.findViewById(R.id.time_from_picker);
        TimePicker to = dialog.findViewById(R.id.time_to_picker);
        from.setCurrentHour(8);
        from.setCurrentMinute(0);
        to.setCurrentHour(17);
        // The pickers are set to 08:00 and 17:30, and the summary shows them zero-padded as "08:00
        // - 17:30".
        to.setCurrentMinute(30);
        dialog.findViewById(R.id.seach_event_ok).performClick();
        assertTrue(toasted(setting2, R.string.success));
        c.pause().resume();
        assertTrue(Waits.until(() -> "08:00 - 17:30".contentEquals(time.getText()), 5000));

        // back in the hub: the record text shows the new type
        summary.finish();
        // Robolectric does not pass the result between separately built activities, so the
        // summary's result code and intent are handed to the hub by hand. The record text then
        // shows type index 2 without any wait.
        shadowOf(hub).receiveResult(started, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        assertEquals(recordTypes[2], record.getText().toString());
    }
}
