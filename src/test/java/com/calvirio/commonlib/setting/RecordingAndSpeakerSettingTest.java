/*
 * Robolectric tests that connect an FB camera through FbCameras, open its other-settings screen
 * and go from there into the speaker, recording-time and clip-length screens, clicking views and
 * checking what each screen shows after a change. Screen data arrives asynchronously, so every
 * check polls with Waits.until against a limit and asserts that it became true. Where a summary
 * must read a setting again, the test keeps the ActivityController from FbCameras.start and runs
 * pause then resume. The helpers pick and shownChoices fill the time-range dialog and count the
 * choice marks.
 */
package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.setting.AudioSettingActivity;
import com.calvirio.commonlib.activity.setting.OtherSettingActivity;
import com.calvirio.commonlib.activity.setting.TimingRecordActivity;
import com.calvirio.commonlib.activity.setting.TimingRecordDurationSettingActivity;
import com.calvirio.commonlib.activity.setting.TimingRecordTimeSettingActivity;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Speaker volume and timed recording of an FB camera, from its "other settings". */
@RunWith(RobolectricTestRunner.class)
public class RecordingAndSpeakerSettingTest {

    @Before
    public void setUp() {
        // Empties the default SPUtils preferences, so values saved by one test cannot be read by
        // the next.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Resets the camera list that TwsDataValue holds in static state after each test.
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void speakerVolumeIsReadScaledForALampCameraAndKeptByTheCamera() {
        FbCameras.connected(FbCameras.LAMP);
        OtherSettingActivity other = FbCameras.otherSettings(FbCameras.LAMP);
        AudioSettingActivity audio = FbCameras.open(other, R.id.ll_audio, AudioSettingActivity.class);
        TextView value = audio.findViewById(R.id.txt_audio_output_value);
        // The bar is moved only after the value text is filled, that is, after the screen has
        // shown the current volume.
        assertTrue(Waits.until(() -> value.getText().length() > 0, 5000));

        SeekBar bar = audio.findViewById(R.id.seekbar_audio_output);
        bar.setProgress(49); // the user drags to 50 and lets go
        // setProgress alone is not a release, so the listener's onStopTrackingTouch is called
        // directly, as lifting a finger would; the success toast that follows shows the value was
        // sent from there.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(Waits.until(() -> audio.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // a lamp camera's speaker goes to 61: 50 % is sent as 31, which reads back as 50
        AudioSettingActivity again = FbCameras.open(other, R.id.ll_audio, AudioSettingActivity.class);
        // The arithmetic behind the check: 50 × 61 / 100 = 30.5, sent as 31, and 31 × 100 / 61 ≈
        // 50.8, shown as 50. A fresh screen shows this only if the camera kept the value.
        TextView shown = again.findViewById(R.id.txt_audio_output_value);
        assertTrue(Waits.until(() -> "50".contentEquals(shown.getText()), 5000));
    }

    @Test
    public void customRecordingTimeIsSavedAndShownInTheSummary() {
        FbCameras.connected(FbCameras.PLAIN);
        OtherSettingActivity other = FbCameras.otherSettings(FbCameras.PLAIN);
        // start returns the ActivityController rather than the activity, so the summary can later
        // be paused and resumed.
        ActivityController<TimingRecordActivity> back = FbCameras.start(other, R.id.ll_timingRecord, TimingRecordActivity.class);
        TimingRecordActivity summary = back.get();
        TextView videoTime = summary.findViewById(R.id.txt_videoTime);
        String loading = summary.getString(R.string.loading);
        // Waits until the summary has replaced its loading text with the camera's recording time.
        assertTrue(Waits.until(() -> !loading.contentEquals(videoTime.getText()), 5000));

        TimingRecordTimeSettingActivity time = FbCameras.open(summary, R.id.ll_record_time, TimingRecordTimeSettingActivity.class);
        // Exactly one of the three marks is visible once the screen has shown the camera's current
        // choice.
        assertTrue(Waits.until(() -> shownChoices(time) == 1, 5000));
        time.findViewById(R.id.manually_record_ll).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        pick(dialog, 8, 7, 17, 0); // 08:35 - 17:00
        dialog.findViewById(R.id.seach_event_ok).performClick();
        // OK shows the picked range at once, not the one the camera had
        assertEquals("08:35 - 17:00", ((TextView) time.findViewById(R.id.txt_custom_setting_time)).getText().toString());
        assertTrue(Waits.until(() -> time.isFinishing(), 5000));
        // Finishing together with the success toast shows that the camera accepted the range.
        assertEquals(time.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // the summary reads the setting again on resume
        back.pause().resume();
        assertTrue(Waits.until(() -> "08:35 - 17:00".contentEquals(videoTime.getText()), 5000));
        TimingRecordTimeSettingActivity reopened = FbCameras.open(summary, R.id.ll_record_time, TimingRecordTimeSettingActivity.class);
        TextView custom = reopened.findViewById(R.id.txt_custom_setting_time);
        assertTrue(Waits.until(() -> "08:35 - 17:00".contentEquals(custom.getText()), 5000));
        // The third mark is shown because the saved setting is now the custom range.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.img3).getVisibility());

        // "All day" is saved at once
        reopened.findViewById(R.id.allday_record_ll).performClick();
        // Unlike Custom, the all-day choice opens no dialog; the screen finishes straight after
        // the click.
        assertTrue(Waits.until(() -> reopened.isFinishing(), 5000));
        back.pause().resume();
        assertTrue(Waits.until(() -> summary.getString(R.string.tips_recordtime_allday_title).contentEquals(videoTime.getText()), 5000));
    }

    @Test
    public void customRecordingTimeWithoutARangeIsRefusedAndTheDialogKeepsThePickedMinutes() {
        FbCameras.connected(FbCameras.PLAIN);
        OtherSettingActivity other = FbCameras.otherSettings(FbCameras.PLAIN);
        TimingRecordActivity summary = FbCameras.open(other, R.id.ll_timingRecord, TimingRecordActivity.class);
        TimingRecordTimeSettingActivity time = FbCameras.open(summary, R.id.ll_record_time, TimingRecordTimeSettingActivity.class);
        assertTrue(Waits.until(() -> shownChoices(time) == 1, 5000));
        time.findViewById(R.id.manually_record_ll).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        pick(dialog, 9, 7, 9, 7); // 09:35 - 09:35
        dialog.findViewById(R.id.seach_event_ok).performClick();
        // A range whose start equals its end is refused with a tip toast, and the dialog stays
        // open so the user can correct it.
        assertEquals(time.getString(R.string.tips_please_select_record_time), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.seach_event_cancel).performClick();

        // choosing "Custom" again shows the minutes last picked (35, not 30)
        time.findViewById(R.id.manually_record_ll).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker from = again.findViewById(R.id.time_from_picker);
        assertEquals(9, (int) from.getHour());
        // getMinute returns the picker index, as pick sets it, so 7 here is the 35 picked before
        // the dialog was cancelled.
        assertEquals(7, (int) from.getMinute());
    }

    @Test
    public void recordClipLengthIsChosenFromTheCameraOptions() {
        FbCameras.connected(FbCameras.PLAIN);
        OtherSettingActivity other = FbCameras.otherSettings(FbCameras.PLAIN);
        ActivityController<TimingRecordActivity> back = FbCameras.start(other, R.id.ll_timingRecord, TimingRecordActivity.class);
        TimingRecordActivity summary = back.get();
        // Opened from the controller's activity, so the summary can be resumed afterwards to read
        // the clip length again.
        TimingRecordDurationSettingActivity duration = FbCameras.open(summary, R.id.ll_setCameraOther, TimingRecordDurationSettingActivity.class);
        ListView list = duration.findViewById(R.id.listview_itemlist);
        // The list is filled from the camera; the test waits for its four options before it
        // clicks.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 4, 5000));
        // Position 3 is the fourth option, which the summary then shows as 30 followed by the
        // short-minutes unit.
        Shadows.shadowOf(list).performItemClick(3);
        assertTrue(Waits.until(() -> duration.isFinishing(), 5000));
        back.pause().resume();
        TextView shown = summary.findViewById(R.id.edit_duration);
        assertTrue(Waits.until(() -> ("30 " + summary.getString(R.string.short_minutes)).contentEquals(shown.getText()), 5000));
    }

    /**
     * Counts how many of the three choice marks are VISIBLE: 0 while nothing is marked, and 1 once
     * the current choice is.
     */
    private static int shownChoices(TimingRecordTimeSettingActivity screen) {
        int n = 0;
        for (int id : new int[]{R.id.img1, R.id.img2, R.id.img3}) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    /**
     * Sets both TimePickers of the range dialog without pressing OK. Minutes go in as picker
     * indexes: index 7 shows as 35 and index 0 as 00 in the calls above, so each step is 5
     * minutes.
     */
    private static void pick(AlertDialog dialog, int fromHour, int fromMinuteIndex, int toHour, int toMinuteIndex) {
        TimePicker from = dialog.findViewById(R.id.time_from_picker);
        TimePicker to = dialog.findViewById(R.id.time_to_picker);
        from.setHour(fromHour);
        from.setMinute(fromMinuteIndex);
        to.setHour(toHour);
        to.setMinute(toMinuteIndex);
    }
}
