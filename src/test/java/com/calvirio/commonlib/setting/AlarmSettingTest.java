/*
 * Exercises the event settings hub of FB cameras and the editors it opens for a result: guard
 * schedule, motion area, lamp duration, siren sound and sensitivity. Each test connects a camera
 * through FbCameras.connected and reaches the hub through device settings and other settings.
 * Before each click it waits with Waits.until, because the camera answers asynchronously. A change
 * made on a child screen is confirmed twice. First the hub shows it, after a result is handed back
 * or after pause().resume() makes it read again. Then the child screen is reopened and its
 * selection is checked.
 */
package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.setting.CustomEventSettingActivity;
import com.calvirio.commonlib.activity.setting.EventLightOnSettingActivity;
import com.calvirio.commonlib.activity.setting.EventSirenAudioSettingActivity;
import com.calvirio.commonlib.activity.setting.GuardAreaSettingActivity;
import com.calvirio.commonlib.activity.setting.GuardScheduleActivity;
import com.calvirio.commonlib.activity.setting.SensitivitySettingActivity;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The advanced event settings of an FB camera and the screens it opens: guard schedule, motion area, alarm lamp duration, alarm siren sound and sensitivity. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {

    @Before
    public void setUp() {
        // Starts each test with no stored preferences.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the hub to
     * make it read the camera's settings again.
     */
    private static ActivityController<CustomEventSettingActivity> hub(String uid) {
        FbCameras.connected(uid);
        ActivityController<CustomEventSettingActivity> hub = FbCameras.start(FbCameras.otherSettings(uid),
                R.id.ll_customEvent, CustomEventSettingActivity.class);
        TextView schedule = hub.get().findViewById(R.id.txt_schedule);
        // A non-empty schedule text shows the hub has the camera's answer; a click before that
        // could open an editor with no data.
        assertTrue(Waits.until(() -> schedule.getText().length() > 0, 5000));
        return hub;
    }

    /** Starts the screen the hub asked for (for a result) and returns it with the request. */
    private static <T extends android.app.Activity> T follow(CustomEventSettingActivity hub, int row, Class<T> screen, Intent[] request) {
        // The hub starts its editors for a result, so the intent is taken from the for-result
        // queue and not from getNextStartedActivity.
        hub.findViewById(row).performClick();
        ShadowActivity.IntentForResult next = Shadows.shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // The one-slot array hands the request intent back to the caller, which needs it to give
        // the hub a result with receiveResult. Each call overwrites the slot.
        request[0] = next.intent;
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    @Test
    public void guardScheduleEntriesAreAddedAndTheHubShowsACustomSchedule() {
        ActivityController<CustomEventSettingActivity> hub = hub(FbCameras.LAMP);
        CustomEventSettingActivity h = hub.get();
        GuardScheduleActivity guard = follow(h, R.id.ll_alarmSchedule, GuardScheduleActivity.class, new Intent[1]);
        TextView title = guard.findViewById(R.id.txt_title);
        // Waiting for the title keeps the clicks below from running before the screen has loaded.
        assertTrue(Waits.until(() -> title.getText().length() > 0, 5000));

        // "Custom": with no entry yet the editor opens
        guard.findViewById(R.id.ll_select).performClick();
        PopupWindow choice = latestPopup();
        // Row 1 of the choice list is Custom. With no saved entry, picking it shows a second
        // popup, the editor, which then becomes the latest popup.
        Shadows.shadowOf((ListView) choice.getContentView().findViewById(R.id.listview_itemlist)).performItemClick(1);
        PopupWindow editor = latestPopup();
        View e = editor.getContentView();
        e.findViewById(R.id.btn_ok).performClick(); // no day ticked
        assertEquals(guard.getString(R.string.tips_please_select_day), ShadowToast.getTextOfLatestToast());

        // Ticks Monday to Friday, one click on each day row of the editor.
        for (int day : new int[]{R.id.ll_week1, R.id.ll_week2, R.id.ll_week3, R.id.ll_week4, R.id.ll_week5}) {
            e.findViewById(day).performClick();
        }
        ((NumberPicker) e.findViewById(R.id.np_hour_from1)).setValue(8);
        ((NumberPicker) e.findViewById(R.id.np_min_from1)).setValue(0);
        ((NumberPicker) e.findViewById(R.id.np_hour_to1)).setValue(17);
        ((NumberPicker) e.findViewById(R.id.np_min_to1)).setValue(6);
        // For these picker values of 8, 0, 17 and 6, the expected row text further down is 08:00 -
        // 17:30.
        e.findViewById(R.id.btn_ok).performClick();
        ListView list = guard.findViewById(R.id.lstGuardSchedule);
        // The list shows the saved entry only once the camera has answered, so its count is
        // polled.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals(guard.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // the weekend, whole day (equal times)
        guard.findViewById(R.id.ll_btn_add).performClick();
        // The editor view from the first entry is used again, so the test relies on the add button
        // showing that same popup content.
        e.findViewById(R.id.ll_week6).performClick();
        e.findViewById(R.id.ll_week7).performClick();
        ((NumberPicker) e.findViewById(R.id.np_hour_from1)).setValue(0);
        ((NumberPicker) e.findViewById(R.id.np_min_from1)).setValue(0);
        ((NumberPicker) e.findViewById(R.id.np_hour_to1)).setValue(0);
        ((NumberPicker) e.findViewById(R.id.np_min_to1)).setValue(0);
        e.findViewById(R.id.btn_ok).performClick();
        // Equal start and end times are accepted; the row later shows the all-day text for them.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 2, 5000));

        // every day is used now
        guard.findViewById(R.id.ll_btn_add).performClick();
        // With the weekdays and the weekend both taken, the add button shows a toast instead of
        // the editor.
        assertEquals(guard.getString(R.string.tips_guard_all_day_setted), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the hub stands in for coming back to it, which makes it read the
        // schedule mode again.
        hub.pause().resume();
        TextView schedule = h.findViewById(R.id.txt_schedule);
        assertTrue(Waits.until(() -> h.getString(R.string.option_search_custom).contentEquals(schedule.getText()), 5000));
        GuardScheduleActivity again = follow(h, R.id.ll_alarmSchedule, GuardScheduleActivity.class, new Intent[1]);
        ListView rows = again.findViewById(R.id.lstGuardSchedule);
        // The adapter may not exist until the list has been read, so the wait checks for null as
        // well as the count.
        assertTrue(Waits.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 5000));
        View weekend = rows.getAdapter().getView(0, null, rows); // rows follow the days from Sunday
        assertEquals("Sun Sat", ((TextView) weekend.findViewById(R.id.txt_week)).getText().toString().trim());
        // The weekend entry, saved with equal times, shows the all-day title instead of a time
        // range.
        assertEquals(again.getString(R.string.tips_recordtime_allday_title), ((TextView) weekend.findViewById(R.id.txt_time)).getText().toString());
        View weekdays = rows.getAdapter().getView(1, null, rows);
        assertEquals("Mon Tue Wed Thu Fri", ((TextView) weekdays.findViewById(R.id.txt_week)).getText().toString().trim());
        assertEquals("08:00 - 17:30", ((TextView) weekdays.findViewById(R.id.txt_time)).getText().toString());
    }

    @Test
    public void lampTimeAndSirenOfALampCameraAreSetFromTheHub() {
        ActivityController<CustomEventSettingActivity> hub = hub(FbCameras.LAMP);
        CustomEventSettingActivity h = hub.get();
        // The lamp rows are visible for the lamp camera; the plain camera test checks that they
        // are gone.
        assertEquals(View.VISIBLE, h.findViewById(R.id.ll_lampAlarm).getVisibility());

        Intent[] request = new Intent[1];
        EventLightOnSettingActivity lamp = follow(h, R.id.ll_lampAlarm, EventLightOnSettingActivity.class, request);
        // Waits for the loading dialog to go, so the current value is in before an item is
        // clicked.
        FbCameras.loaded(lamp);
        Shadows.shadowOf((ListView) lamp.findViewById(R.id.listview_itemlist)).performItemClick(2); // 3 minutes
        assertTrue(Waits.until(lamp::isFinishing, 5000));
        // The screen finishes with result code 177. The test checks that code, then hands it back
        // to the hub with null data, as the system would.
        assertEquals(177, Shadows.shadowOf(lamp).getResultCode());
        Shadows.shadowOf(h).receiveResult(request[0], 177, null);
        TextView minutes = h.findViewById(R.id.txt_lamp_loading);
        // The hub shows the picked item as 3 followed by the localized minutes word.
        assertTrue(Waits.until(() -> ("3 " + h.getString(R.string.minutes)).contentEquals(minutes.getText()), 5000));

        // follow overwrites the shared request slot here; the lamp request is not needed again.
        EventSirenAudioSettingActivity siren = follow(h, R.id.ll_lampSiren, EventSirenAudioSettingActivity.class, request);
        FbCameras.loaded(siren);
        Shadows.shadowOf((ListView) siren.findViewById(R.id.listview_itemlist)).performItemClick(1);
        assertTrue(Waits.until(siren::isFinishing, 5000));
        // The siren result is not handed back to the hub; the hub instead reads the sound again on
        // resume.
        assertEquals(1001, Shadows.shadowOf(siren).getResultCode());
        hub.pause().resume();
        // Item 1 of the siren list matches entry 1 of alarm_siren_type, the text the hub should
        // show.
        String name = h.getResources().getStringArray(R.array.alarm_siren_type)[1];
        TextView sound = h.findViewById(R.id.txt_sound);
        assertTrue(Waits.until(() -> name.contentEquals(sound.getText()), 5000));

        // both read back on their own screens
        EventLightOnSettingActivity lampAgain = follow(h, R.id.ll_lampAlarm, EventLightOnSettingActivity.class, request);
        ListView lampList = lampAgain.findViewById(R.id.listview_itemlist);
        // getPos is the selected row, so reopening must select row 2, the item picked above.
        assertTrue(Waits.until(() -> ((com.calvirio.commonlib.adapter.ItemListAdapter) lampList.getAdapter()).getPos() == 2, 5000));
        EventSirenAudioSettingActivity sirenAgain = follow(h, R.id.ll_lampSiren, EventSirenAudioSettingActivity.class, request);
        ListView sirenList = sirenAgain.findViewById(R.id.listview_itemlist);
        // The siren screen must likewise select row 1, the item picked above.
        assertTrue(Waits.until(() -> ((com.calvirio.commonlib.adapter.ItemListAdapter) sirenList.getAdapter()).getPos() == 1, 5000));
    }

    @Test
    public void motionAreaAndSensitivityAreSetFromTheHub() {
        ActivityController<CustomEventSettingActivity> hub = hub(FbCameras.PLAIN);
        CustomEventSettingActivity h = hub.get();
        assertEquals(View.GONE, h.findViewById(R.id.ll_lampAlarm).getVisibility()); // no lamp

        GuardAreaSettingActivity area = follow(h, R.id.ll_alarmArea, GuardAreaSettingActivity.class, new Intent[1]);
        RadioGroup presets = area.findViewById(R.id.radio_group_1);
        // A button is checked only once the current area has been read from the camera.
        assertTrue(Waits.until(() -> presets.getCheckedRadioButtonId() != -1, 5000));
        presets.check(R.id.radio_btn_2); // the centre area
        area.findViewById(R.id.btn_continue).performClick();
        assertTrue(Waits.until(area::isFinishing, 5000));
        // Saving the area finishes the screen with a success toast, and then the hub is resumed to
        // read it.
        assertEquals(area.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        hub.pause().resume();
        // radio_btn_2 matches entry 1 of guard_area_type, the text the hub shows after reading
        // again.
        String centre = h.getResources().getStringArray(R.array.guard_area_type)[1];
        TextView areaText = h.findViewById(R.id.txt_area);
        assertTrue(Waits.until(() -> centre.contentEquals(areaText.getText()), 5000));
        GuardAreaSettingActivity areaAgain = follow(h, R.id.ll_alarmArea, GuardAreaSettingActivity.class, new Intent[1]);
        RadioGroup again = areaAgain.findViewById(R.id.radio_group_1);
        // Reopening checks that the camera kept the centre choice.
        assertTrue(Waits.until(() -> again.getCheckedRadioButtonId() == R.id.radio_btn_2, 5000));

        Intent[] request = new Intent[1];
        SensitivitySettingActivity sens = follow(h, R.id.ll_setSensitivity, SensitivitySettingActivity.class, request);
        FbCameras.loaded(sens);
        Shadows.shadowOf((ListView) sens.findViewById(R.id.listview_itemlist)).performItemClick(3); // Low
        assertTrue(Waits.until(sens::isFinishing, 5000));
        // Unlike the lamp, the sensitivity screen's own result code and data intent are handed
        // back unchanged.
        Shadows.shadowOf(h).receiveResult(request[0], Shadows.shadowOf(sens).getResultCode(), Shadows.shadowOf(sens).getResultIntent());
        String low = h.getResources().getStringArray(R.array.motion_detection_sensitivity)[3];
        TextView sensText = h.findViewById(R.id.txt_sens);
        // This is checked at once, without waiting: the hub sets the text from the delivered
        // result before any new read.
        assertEquals(low, sensText.getText().toString());
        assertTrue(Waits.until(() -> low.contentEquals(sensText.getText()), 5000)); // and as read back
    }

    /**
     * The shadow application tracks shown popups; the latest one is the popup opened by the last
     * click.
     */
    private static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
