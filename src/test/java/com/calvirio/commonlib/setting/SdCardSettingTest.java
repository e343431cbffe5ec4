/*
 * Robolectric tests of the SD card screen reached from a camera's other settings. An FB camera
 * shows its usage and formats in place, and a camera without a card gets a dialog. A DG camera,
 * registered in the database by dgCamera, is sent by confirmFormat to FormatSDCardActivity. That
 * progress screen is built by hand from the started intent and must hand over to the success
 * screen, or, when the camera never connects and the clock is advanced, to the failure screen. The
 * failure screen's buttons start the progress screen again or the SD card screen for the same uid.
 */
package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.FormatSDCardActivity;
import com.calvirio.commonlib.activity.account.SDCardFormatFailActivity;
import com.calvirio.commonlib.activity.account.SDCardFormatSuccessActivity;
import com.calvirio.commonlib.activity.setting.OtherSettingActivity;
import com.calvirio.commonlib.activity.setting.SdCardSettingActivity;
import com.calvirio.commonlib.bean.IMyCamera;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** SD card status and format, the DG format progress screen and its failure screen. */
@RunWith(RobolectricTestRunner.class)
public class SdCardSettingTest {

    @Before
    public void setUp() {
        // Clears saved preferences before each test, as RecordingAndSpeakerSettingTest does.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Resets the static camera list after each test.
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void cardUsageIsShownAndAFormatEmptiesIt() {
        FbCameras.connected(FbCameras.LAMP);
        OtherSettingActivity other = FbCameras.otherSettings(FbCameras.LAMP);
        SdCardSettingActivity sd = FbCameras.open(other, R.id.ll_sdCard, SdCardSettingActivity.class);
        // Sizes in MB are divided by 1024 and shown with two decimals: 9120 / 1024 = 8.906, shown
        // as 8.91, and 15200 / 1024 = 14.84.
        TextView size = sd.findViewById(R.id.edt_total_size);
        // a 15200 MB card, 9120 MB of it used
        assertTrue(Waits.until(() -> "8.91GB/14.84GB".contentEquals(size.getText()), 5000));

        sd.findViewById(R.id.btn_erase_sdcard).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The erase button first asks for confirmation, and the dialog's message must be the
        // format warning before OK is pressed.
        assertEquals(sd.getString(R.string.dialog_msg_format_sd_card),
                ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        ask.findViewById(R.id.ll_ok).performClick();
        // After OK, the used space reaches 0.00 GB while the total stays at 14.84 GB; this check
        // is given a longer limit of 8000.
        assertTrue(Waits.until(() -> "0.00GB/14.84GB".contentEquals(size.getText()), 8000));
        assertEquals(sd.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // A fresh screen reads the card again, so the empty card must come from the camera and not
        // only from the first screen's text.
        SdCardSettingActivity again = FbCameras.open(other, R.id.ll_sdCard, SdCardSettingActivity.class);
        TextView sizeAgain = again.findViewById(R.id.edt_total_size);
        assertTrue(Waits.until(() -> "0.00GB/14.84GB".contentEquals(sizeAgain.getText()), 5000));
    }

    @Test
    public void aCameraWithoutCardSaysSo() {
        FbCameras.connected(FbCameras.NO_SD);
        SdCardSettingActivity sd = FbCameras.open(FbCameras.otherSettings(FbCameras.NO_SD), R.id.ll_sdCard, SdCardSettingActivity.class);
        // The && chain stops at the first false part: the latest dialog may still be null, may not
        // be showing yet, or may lack a message view, and each of these is checked before the text
        // is read.
        assertTrue(Waits.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null
                && sd.getString(R.string.lead_tips_no_sdcard).contentEquals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText()), 5000));
    }

    @Test
    public void aDgCameraFormatsOnTheProgressScreen() {
        // Both DG tests use the same uid, and dgCamera registers it.
        String uid = "DGR3K8M5T2VB9XH6111A";
        IMyCamera camera = dgCamera(uid, "admin");
        // Connects and waits until connected, so the format runs against a live camera; the
        // failure test skips both steps.
        camera.connect();
        assertTrue(Waits.until(camera::isConnected, 8000));
        SdCardSettingActivity sd = FbCameras.open(FbCameras.otherSettings(uid), R.id.ll_sdCard, SdCardSettingActivity.class);
        Intent format = confirmFormat(sd);
        // Robolectric records started activities instead of launching them, so the progress screen
        // is built from the recorded intent, which keeps its extras.
        FormatSDCardActivity progress = Robolectric.buildActivity(FormatSDCardActivity.class, format).setup().get();
        assertTrue(Waits.until(() -> {
            // peekNextStartedActivity leaves the intent in the queue, so it can be called on every
            // poll until the success screen appears.
            Intent next = Shadows.shadowOf(progress).peekNextStartedActivity();
            return next != null && SDCardFormatSuccessActivity.class.getName().equals(next.getComponent().getClassName());
        }, 8000));
        // The progress screen finishes itself as it hands over to the success screen.
        assertTrue(progress.isFinishing());
    }

    @Test
    public void aFormatThatNeverAnswersEndsOnTheFailureScreenWhichOffersRetryAndBack() {
        String uid = "DGR3K8M5T2VB9XH6111A";
        // connect is never called here, so the format gets no answer.
        dgCamera(uid, "not-the-password"); // the camera cannot be reached
        SdCardSettingActivity sd = FbCameras.open(FbCameras.otherSettings(uid), R.id.ll_sdCard, SdCardSettingActivity.class);
        Intent format = confirmFormat(sd);
        FormatSDCardActivity progress = Robolectric.buildActivity(FormatSDCardActivity.class, format).setup().get();
        // Moves the main looper's clock forward one second at a time, 185 times, running each
        // delayed message when its time comes, until the progress screen gives up.
        for (int s = 0; s < 185; s++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // getNextStartedActivity removes the intent it returns from the queue.
        Intent failed = Shadows.shadowOf(progress).getNextStartedActivity();
        assertEquals(SDCardFormatFailActivity.class.getName(), failed.getComponent().getClassName());
        assertTrue(progress.isFinishing()); // Back from the failure screen does not land on it

        SDCardFormatFailActivity fail = Robolectric.buildActivity(SDCardFormatFailActivity.class, failed).setup().get();
        fail.findViewById(R.id.btn_try_again).performClick();
        // Because the retry intent is removed here, the next call returns only what Back starts.
        assertEquals(FormatSDCardActivity.class.getName(), Shadows.shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
        fail.findViewById(R.id.btn_back).performClick();
        Intent back = Shadows.shadowOf(fail).getNextStartedActivity();
        assertEquals(SdCardSettingActivity.class.getName(), back.getComponent().getClassName());
        // The uid extra lets the SD card screen reopen for the same camera.
        assertEquals(uid, back.getStringExtra("camera_uid"));
    }

    /**
     * Adds a DG camera named Hall, with user admin and the given password, to the database. It
     * then looks the camera up by uid, ignoring case, in the camera list rebuilt after the reset.
     * If the uid is absent, the AssertionError carries it.
     */
    private static IMyCamera dgCamera(String uid, String pwd) {
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Hall", uid, "", "", "admin", pwd,
                0, 0, "", 0, "", 0, "DG-IPC-02", IMyCamera.Supllier.DG);
        TwsDataValue.setCameraListNull();
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) return c;
        }
        throw new AssertionError(uid);
    }

    /** Format, yes: a DG camera formats on its own screen. */
    private static Intent confirmFormat(SdCardSettingActivity sd) {
        // Presses erase and then OK in the confirmation dialog, takes the started intent off the
        // queue and checks that it targets the progress screen.
        sd.findViewById(R.id.btn_erase_sdcard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_ok).performClick();
        Intent format = Shadows.shadowOf(sd).getNextStartedActivity();
        assertEquals(FormatSDCardActivity.class.getName(), format.getComponent().getClassName());
        return format;
    }
}
