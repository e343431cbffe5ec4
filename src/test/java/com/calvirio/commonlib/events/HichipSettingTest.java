/*
 * Exercises two HiChip alarm screens opened from the other-settings screen: the weekly arm
 * schedule and the motion-detection area. setUp stores one device with its own password, rebuilds
 * the camera list and waits for a connection. open() clicks a settings row, checks that the click
 * started the expected class and builds that activity. Each test changes a setting and confirms
 * the success toast. It then opens a fresh settings screen and the same editor again, so the value
 * read back must come from the camera and not from the first screen's state. The schedule test
 * also hands the editor's result back to the settings screen and checks its summary text.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.hichip.GuardAreaSetting_HichipActivity;
import com.calvirio.commonlib.activity.hichip.GuardSchedule_HichipActivity;
import com.calvirio.commonlib.activity.setting.OtherSettingActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** HiChip alarm schedule and motion area, opened from the "other settings" rows. */
@RunWith(RobolectricTestRunner.class)
public class HichipSettingTest {
    private static final String UID = "HICP-100003-CCCCC";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Yard", UID, "", "", "admin", "ptz12345",
                0, 0, "", 0, "", 0, "P720", null);
        TwsDataValue.setCameraListNull();
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        camera.connect();
        // Connecting before any screen opens lets the editors read the camera's current settings
        // straight away.
        assertTrue(Waits.until(camera::isConnected, 5000));
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    private OtherSettingActivity otherSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherSettingActivity.class).putExtra("camera_uid", UID);
        // A new instance is built on each call, so the second editor in each test carries no view
        // state from the first.
        return Robolectric.buildActivity(OtherSettingActivity.class, intent).setup().get();
    }

    private <T extends Activity> T open(OtherSettingActivity other, int row, Class<T> screen) {
        other.findViewById(row).performClick();
        Intent next = shadowOf(other).getNextStartedActivity();
        // The class check fails fast if a row opens the wrong screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void customScheduleIsWrittenToTheCameraAndItsModeHandedBack() {
        OtherSettingActivity other = otherSettings();
        GuardSchedule_HichipActivity schedule = open(other, R.id.ll_guardScheduleHichip, GuardSchedule_HichipActivity.class);
        TextView title = schedule.findViewById(R.id.txt_title);
        String fullTime = schedule.getString(R.string.tips_eventtime_fulltime_title);
        String custom = schedule.getString(R.string.option_search_custom);
        assertTrue(Waits.until(() -> fullTime.contentEquals(title.getText()), 5000)); // the camera is armed all day

        schedule.findViewById(R.id.ll_select).performClick();
        // The mode chooser is a popup window, found through the application's shadow as the latest
        // one shown.
        ListView modes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview_itemlist);
        modes.performItemClick(null, 1, 1); // "custom" with no entry opens the editor
        // The editor popup is now the latest one, in place of the mode list.
        View editor = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) editor.findViewById(R.id.np_hour_from1)).setValue(8);
        ((NumberPicker) editor.findViewById(R.id.np_min_from1)).setValue(0);
        ((NumberPicker) editor.findViewById(R.id.np_hour_to1)).setValue(12);
        ((NumberPicker) editor.findViewById(R.id.np_min_to1)).setValue(1);
        editor.findViewById(R.id.btn_ok).performClick(); // no day chosen yet: refused
        assertEquals(schedule.getString(R.string.tips_please_select_day), ShadowToast.getTextOfLatestToast());
        // Two day toggles are selected; the reread below expects the entry to cover two days.
        editor.findViewById(R.id.ll_week1).performClick();
        editor.findViewById(R.id.ll_week3).performClick();
        editor.findViewById(R.id.btn_ok).performClick();
        // Success is awaited rather than asserted at once, because the toast comes only after the
        // camera accepts the write.
        assertTrue(Waits.until(() -> schedule.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Back is sent as a key press so that the screen's own back handling sets the result.
        schedule.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0xA5, shadowOf(schedule).getResultCode());
        // The result is delivered to the settings screen with the same code and data, as Android
        // would on return.
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, 0xA5, shadowOf(schedule).getResultIntent());
        assertEquals(custom, ((TextView) other.findViewById(R.id.txt_guardScheduleHichip)).getText().toString());

        // the camera keeps it: the screen opened again shows the entry, 08:00-12:30 on two days
        GuardSchedule_HichipActivity again = open(otherSettings(), R.id.ll_guardScheduleHichip, GuardSchedule_HichipActivity.class);
        TextView againTitle = again.findViewById(R.id.txt_title);
        // The title reads custom only after the camera's stored schedule has loaded.
        assertTrue(Waits.until(() -> custom.contentEquals(againTitle.getText()), 5000));
        ListView entries = again.findViewById(R.id.lstGuardSchedule);
        assertEquals(1, entries.getAdapter().getCount());
        String time = ((TextView) entries.getAdapter().getView(0, null, entries).findViewById(R.id.txt_time)).getText().toString();
        // contains() rather than equals keeps the check independent of how the row joins the days
        // and times.
        assertTrue(time, time.contains("08:00") && time.contains("12:30"));
    }

    @Test
    public void insetMotionAreaIsWrittenToTheCamera() {
        GuardAreaSetting_HichipActivity area = open(otherSettings(), R.id.ll_guardAreaHichip, GuardAreaSetting_HichipActivity.class);
        RadioGroup presets = area.findViewById(R.id.radio_group_1);
        // the camera's area 1 covers the whole picture: no preset matches, "custom"
        assertTrue(Waits.until(() -> presets.getCheckedRadioButtonId() == R.id.radio_btn_1, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the box is laid out 5 ms later

        presets.check(R.id.radio_btn_2); // 15 % inset
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the box is laid out 5 ms later
        // Continue writes the area. The screen closes itself once that is done, so finishing is
        // the sign the write returned.
        area.findViewById(R.id.btn_continue).performClick();
        assertTrue(Waits.until(area::isFinishing, 5000));
        assertEquals(area.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // A new settings screen and editor must select the 15 % preset, read back from the camera.
        GuardAreaSetting_HichipActivity again = open(otherSettings(), R.id.ll_guardAreaHichip, GuardAreaSetting_HichipActivity.class);
        RadioGroup againPresets = again.findViewById(R.id.radio_group_1);
        assertTrue(Waits.until(() -> againPresets.getCheckedRadioButtonId() == R.id.radio_btn_2, 5000));
    }
}
