/*
 * Covers the named guard schedule list, reached from other settings, and its editor, which the
 * list starts for a result. The test adds a schedule with two time periods and checks that saving
 * with no day shows a toast instead. It reloads the list with pause().resume(), finds the new row
 * by name and reopens it to compare both periods. Periods are set through scroll, which sets the
 * pickers and then calls the picker's scroll listener by reflection; the editor's time text
 * follows that call. A last check expects a new schedule to be refused a day the saved one already
 * uses.
 */
package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.setting.GuardScheduleListActivity;
import com.calvirio.commonlib.activity.setting.GuardScheduleSettingActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The older guard schedule list and its editor, from the camera's "other settings". */
@RunWith(RobolectricTestRunner.class)
public class GuardScheduleListTest {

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
    public void aNamedScheduleWithTwoPeriodsIsAddedAndReopensAsSaved() {
        // Connects the plain FB camera, so the list shows that camera's schedules.
        FbCameras.connected(FbCameras.PLAIN);
        ActivityController<GuardScheduleListActivity> listScreen = FbCameras.start(FbCameras.otherSettings(FbCameras.PLAIN),
                R.id.ll_guardScheduleList, GuardScheduleListActivity.class);
        GuardScheduleListActivity list = listScreen.get();
        ListView rows = list.findViewById(R.id.lstGuardSchedule);
        FbCameras.loaded(list);
        // The camera may already hold schedules, so the later check expects one more than this
        // baseline instead of a fixed count.
        int before = rows.getAdapter().getCount();

        ((ViewGroup) list.findViewById(R.id.title_top)).getChildAt(3).performClick(); // "+"
        // The plus button starts the editor for a result; editor() takes that intent and builds
        // the screen.
        GuardScheduleSettingActivity editor = editor(list);
        save(editor); // no day chosen
        assertEquals(editor.getString(R.string.tips_please_select_day), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.ll_alarm_schedule_repeat).performClick();
        // The days are chosen in a popup: each row toggles a day, and OK writes the chosen days
        // into the editor.
        View days = latestPopup().getContentView();
        days.findViewById(R.id.rl_monday).performClick();
        days.findViewById(R.id.rl_wednesday).performClick();
        days.findViewById(R.id.btn_ok).performClick();
        assertEquals("Mon Wed", ((TextView) editor.findViewById(R.id.txt_alarm_schedule_day)).getText().toString().trim());
        ((EditText) editor.findViewById(R.id.edit_scheduleName)).setText("Gym");
        // Example: the pairs 8, 0, 12, 0 on the first group give the text 08:00 - 12:00.
        scroll(editor, R.id.np_hour_from1, 8, R.id.np_min_from1, 0, R.id.np_hour_to1, 12, R.id.np_min_to1, 0);
        assertEquals("08:00 - 12:00", ((TextView) editor.findViewById(R.id.txt_alarm_schedule_time1)).getText().toString());
        scroll(editor, R.id.np_hour_from2, 14, R.id.np_min_from2, 0, R.id.np_hour_to2, 18, R.id.np_min_to2, 30);
        assertEquals("14:00 - 18:30", ((TextView) editor.findViewById(R.id.txt_alarm_schedule_time2)).getText().toString());
        // the first group moves again: the second stays
        scroll(editor, R.id.np_hour_from1, 7, R.id.np_min_from1, 0, R.id.np_hour_to1, 12, R.id.np_min_to1, 0);
        // Moving the first group again leaves the second group's text as it was.
        assertEquals("07:00 - 12:00", ((TextView) editor.findViewById(R.id.txt_alarm_schedule_time1)).getText().toString());
        save(editor);
        assertTrue(Waits.until(editor::isFinishing, 5000));

        listScreen.pause().resume();
        assertTrue(Waits.until(() -> rows.getAdapter().getCount() == before + 1, 5000));
        // The new row's position is not known, so the rows are searched by name; row stays -1 if
        // none matches.
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View v = rows.getAdapter().getView(i, null, rows);
            if ("Gym".contentEquals(((TextView) v.findViewById(R.id.txt_schedule_name)).getText())) row = i;
        }
        assertTrue(row >= 0);
        assertEquals("Mon Wed", ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.txt_schedule_weekday)).getText().toString().trim());

        // the row opens the editor with both periods as saved
        Shadows.shadowOf(rows).performItemClick(row);
        // Clicking a row also starts the editor for a result, this time with the saved schedule.
        GuardScheduleSettingActivity again = editor(list);
        assertEquals("Gym", ((EditText) again.findViewById(R.id.edit_scheduleName)).getText().toString());
        assertEquals(7, ((NumberPicker) again.findViewById(R.id.np_hour_from1)).getValue());
        assertEquals(12, ((NumberPicker) again.findViewById(R.id.np_hour_to1)).getValue());
        assertEquals("07:00 - 12:00", ((TextView) again.findViewById(R.id.txt_alarm_schedule_time1)).getText().toString());
        assertEquals(14, ((NumberPicker) again.findViewById(R.id.np_hour_from2)).getValue());
        assertEquals(30, ((NumberPicker) again.findViewById(R.id.np_min_to2)).getValue());
        assertEquals("14:00 - 18:30", ((TextView) again.findViewById(R.id.txt_alarm_schedule_time2)).getText().toString());

        // a new schedule cannot take Monday any more
        ((ViewGroup) list.findViewById(R.id.title_top)).getChildAt(3).performClick();
        GuardScheduleSettingActivity another = editor(list);
        another.findViewById(R.id.ll_alarm_schedule_repeat).performClick();
        View week = latestPopup().getContentView();
        week.findViewById(R.id.rl_monday).performClick();
        assertEquals(another.getString(R.string.tips_has_setted_sechedule), ShadowToast.getTextOfLatestToast());
        // Monday is already taken by Gym, so clicking it shows the toast and leaves its box
        // unchecked.
        assertFalse(((CheckBox) week.findViewById(R.id.cb_monday)).isChecked());
    }

    private static GuardScheduleSettingActivity editor(GuardScheduleListActivity list) {
        // getNextStartedActivityForResult takes the entry off the queue, so each call gets the
        // screen started by the latest click.
        Intent edit = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(GuardScheduleSettingActivity.class.getName(), edit.getComponent().getClassName());
        GuardScheduleSettingActivity editor = Robolectric.buildActivity(GuardScheduleSettingActivity.class, edit).setup().get();
        // Waiting for the loading dialog to go makes sure the editor holds the camera's data
        // before the test types or reads.
        FbCameras.loaded(editor);
        return editor;
    }

    /**
     * Child 2 of this editor's title bar is the save button; on the list screen, child 3 is the
     * plus button.
     */
    private static void save(GuardScheduleSettingActivity editor) {
        ((ViewGroup) editor.findViewById(R.id.title_top)).getChildAt(2).performClick();
    }

    /** Turns four pickers of a group as a user scrolls them; the picker reports when the scroll ends. */
    private static void scroll(GuardScheduleSettingActivity editor, int... idValue) {
        // idValue must hold id and value pairs and must not be empty; otherwise last stays null.
        NumberPicker last = null;
        for (int i = 0; i < idValue.length; i += 2) {
            last = editor.findViewById(idValue[i]);
            last.setValue(idValue[i + 1]);
        }
        // mOnScrollListener is the framework's private field for the listener the editor set. Only
        // the last picker is notified, and the assertions show that this one call refreshes the
        // text of the whole group.
        NumberPicker.OnScrollListener l = ReflectionHelpers.getField(last, "mOnScrollListener");
        l.onScrollStateChange(last, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
