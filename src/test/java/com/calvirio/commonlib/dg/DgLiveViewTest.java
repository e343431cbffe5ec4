/*
 * Opens the DG live view for one camera stored in the phone's database and checks, in one long
 * test: video, snapshot, recording, quality switching, listen and talk, PTZ presets, the file
 * folder, the event and settings screens, and leaving. Most checks poll with Waits.until, because
 * the camera answers later. Some checks read private fields by reflection: the SDK's listening and
 * speaking channel sets, and the screen's recording path. setUp resets the camera state, so the
 * test does not depend on what an earlier test did with the same UID.
 */
package com.calvirio.commonlib.dg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.CameraFolderActivity;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.DgLiveViewActivity;
import com.calvirio.commonlib.activity.dg.EventList_DgActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The DG live view, opened from the camera list with camera_uid. */
@RunWith(RobolectricTestRunner.class)
public class DgLiveViewTest {
    static final String UID = DgCameras.DG1;

    /**
     * Storage is reported as mounted, and write-storage and record-audio permissions are granted,
     * because snapshots and recordings go to files and talk needs the microphone. factoryFresh
     * must come before onPhone. It resets the shared device map and the camera list; onPhone then
     * stores the camera and clears the list again, so the list reloads with it.
     */
    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage is there
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DgCameras.factoryFresh();
        DgCameras.onPhone(UID, "Garden", "DG-IPC-01");
    }

    @After
    public void tearDown() {
        // Drops the static camera list so that the next test reloads it from its own database.
        TwsDataValue.setCameraListNull();
    }

    /** The channels the P2P session is listening or talking on (what the SDK holds). */
    @SuppressWarnings("unchecked")
    static java.util.Set<Integer> sdkSet(IMyCamera cam, String field) {
        // Reads a private field of the SDK's Camera class; cam must be that class or a subclass,
        // or Field.get throws IllegalArgumentException, which is not caught here. A missing or
        // inaccessible field becomes an AssertionError, so the test fails at this point.
        try {
            java.lang.reflect.Field f = com.tutk.IOTC.Camera.class.getDeclaredField(field);
            f.setAccessible(true);
            return (java.util.Set<Integer>) f.get(cam);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the files in the UID's folder of that type (2 for photos and 3 for videos, as the
     * steps below use them). listFiles gives null when the folder does not exist, and that counts
     * as 0.
     */
    private static int files(String uid, int type) {
        File[] list = new File(TwsTools.getFilePath(uid, type)).listFiles();
        return list == null ? 0 : list.length;
    }

    @Test
    public void liveViewShowsVideoTakesSnapshotsAndRecordingsSwitchesQualityTalksListensAndStoresPresets() throws Exception {
        // Waits up to 10 s for the listed camera to connect before the screen opens, as a user
        // taps the card only once it shows online.
        assertTrue("online in the list", DgCameras.connected(UID)); // the card is tapped once it shows online
        Intent intent = new Intent().putExtra("camera_uid", UID);
        // setup() runs create, start and resume. The controller is kept for the pause and resume
        // at the end.
        ActivityController<DgLiveViewActivity> controller = Robolectric.buildActivity(DgLiveViewActivity.class, intent).setup();
        DgLiveViewActivity live = controller.get();
        IMyCamera cam = DgCameras.camera(UID);
        Reports yard = Reports.of(cam);
        TextView size = live.findViewById(R.id.txt_videoQuality);
        // The size label shows the frame size, for example 1920 x 1080; matching that form proves
        // a frame arrived, and the text is kept as the starting size.
        assertTrue("video frame", Waits.until(() -> cam.isConnected() && size.getText().toString().matches("\\d+ x \\d+"), 10000));
        String highSize = size.getText().toString();
        // the DG camera has no lamp: its lamp and siren rows stay hidden
        assertTrue(live.findViewById(R.id.ll_lamp) == null || live.findViewById(R.id.ll_lamp).getVisibility() != View.VISIBLE);

        // snapshot into the photo folder
        int photos = files(UID, 2);
        live.findViewById(R.id.btn_snap).performClick();
        assertTrue(Waits.until(() -> live.getString(R.string.toast_snapshot_succeed).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Counting before the tap allows for files already in the folder, so exactly one more
        // photo is expected.
        assertEquals(photos + 1, files(UID, 2));

        // record into the video folder; quality can't change meanwhile
        int videos = files(UID, 3);
        live.findViewById(R.id.btn_record).performClick();
        assertTrue(Waits.until(() -> live.findViewById(R.id.ll_recording_tip).getVisibility() == View.VISIBLE, 5000));
        Button stream = live.findViewById(R.id.btn_stream);
        stream.performClick();
        // While recording, the stream button only shows a toast, and the quality stays the same.
        assertEquals(live.getString(R.string.tip_not_switch_quality), ShadowToast.getTextOfLatestToast());
        // the file holds enough video to be kept (the screen drops recordings under width x height / 80 bytes)
        File recording = new File((String) ReflectionHelpers.getField(live, "filePath"));
        String[] wh = highSize.split(" x ");
        // Worked example: a 1920 x 1080 stream needs at least 1920 * 1080 / 80 = 25920 bytes
        // before stopping, or the screen drops the file. Parsing as long keeps the product from
        // overflowing for large sizes.
        assertTrue(Waits.until(() -> recording.length() >= Long.parseLong(wh[0]) * Long.parseLong(wh[1]) / 80, 10000));
        live.findViewById(R.id.btn_record).performClick();
        // Stopping keeps the file, so the video folder grows by exactly one and the recording tip
        // hides.
        assertTrue(Waits.until(() -> files(UID, 3) == videos + 1, 5000));
        assertTrue(live.findViewById(R.id.ll_recording_tip).getVisibility() != View.VISIBLE);

        // quality: the camera sends the other stream size, the button shows the other quality
        String[] qualities = live.getResources().getStringArray(R.array.stream_quality);
        String before = stream.getText().toString();
        stream.performClick();
        // The switch is done when the button is enabled again and the size label differs from the
        // starting size.
        assertTrue(Waits.until(() -> stream.isEnabled() && !highSize.equals(size.getText().toString()), 8000));
        assertTrue(!before.equals(stream.getText().toString()) && java.util.Arrays.asList(qualities).contains(stream.getText().toString()));
        // The quality is stored in default preferences under VideoQuality- plus the UID, and it is
        // true after this switch.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(live).getBoolean("VideoQuality-" + UID, false));

        // listen on/off; talk while held
        live.findViewById(R.id.btn_listen).performClick();
        // Channel 0 in mListening means the session is receiving audio. The set is polled for up
        // to 3 s, and a second tap must remove the channel again.
        assertTrue(Waits.until(() -> sdkSet(cam, "mListening").contains(0), 3000));
        View talk = live.findViewById(R.id.btn_talk);
        long t = SystemClock.uptimeMillis();
        // Talk lasts only while the button is held: ACTION_DOWN must add channel 0 to mSpeaking,
        // and the ACTION_UP 500 ms later in event time must remove it.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Waits.until(() -> sdkSet(cam, "mSpeaking").contains(0), 3000));
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(Waits.until(() -> !sdkSet(cam, "mSpeaking").contains(0), 3000));
        live.findViewById(R.id.btn_listen).performClick();
        assertTrue(Waits.until(() -> !sdkSet(cam, "mListening").contains(0), 3000));

        // PTZ preset 3 stored on the camera: the preset list the camera sends back marks it
        live.findViewById(R.id.btn_live_preset).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pop = popup.getContentView();
        // radio_quality_2 is the third preset button, preset 3; btn_preset_set stores the current
        // position there.
        pop.findViewById(R.id.radio_quality_2).performClick();
        pop.findViewById(R.id.btn_preset_set).performClick();
        assertTrue(Waits.until(() -> live.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        popup.dismiss();
        // the preset list the screen asks for on the set reply (8196) is in
        assertTrue(Waits.until(() -> yard.after(8196, 8194), 5000));
        // Runs the work that the reply posted to the main thread, so the reopened popup shows the
        // updated list.
        ShadowLooper.idleMainLooper();
        live.findViewById(R.id.btn_live_preset).performClick();
        RadioButton third = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.radio_quality_2);
        // A stored preset's button text is green.
        assertEquals(Color.GREEN, third.getCurrentTextColor());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // the files are where the folder screen looks
        live.findViewById(R.id.btn_folder).performClick();
        Intent folder = shadowOf(live).getNextStartedActivity();
        assertEquals(CameraFolderActivity.class.getName(), folder.getComponent().getClassName());
        CameraFolderActivity folderScreen = Robolectric.buildActivity(CameraFolderActivity.class, folder).setup().get();
        ListView list = folderScreen.findViewById(R.id.listview_files);
        // The count must include the photo and the recording taken above plus the files counted
        // before them; more files may already be present.
        assertTrue(list.getAdapter().getCount() >= photos + 1 + videos + 1);
        // a tap opens the file in a viewer, handed over as a content address the viewer may read
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(folderScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // read returns -1 on an empty stream, so a result of 0 or more proves that the content URI
        // opens and holds at least one byte.
        assertTrue(folderScreen.getContentResolver().openInputStream(view.getData()).read() >= 0);

        // events and settings
        live.findViewById(R.id.btn_event).performClick();
        assertEquals(EventList_DgActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        // The header's right button opens the settings screen and passes the camera's UID as
        // camera_uid.
        live.findViewById(R.id.ll_head_right).performClick();
        Intent settings = shadowOf(live).getNextStartedActivity();
        assertEquals(DeviceSetting_DgActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(UID, settings.getStringExtra("camera_uid"));

        // leaving: the list snapshot is saved
        new File(TwsTools.getFilePath(UID, 0), TwsTools.getFileNameWithTime(UID, 0)).delete();
        controller.pause();
        assertTrue(Waits.until(() -> new File(TwsTools.getFilePath(UID, 0), TwsTools.getFileNameWithTime(UID, 0)).exists(), 5000));
        // getBroadcastIntents is copied to an array to stream it. A camera_refresh_one_item
        // broadcast must carry this camera's UID.
        assertTrue(Waits.until(() -> java.util.Arrays.stream(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]))
                .anyMatch(i -> i != null && "camera_refresh_one_item".equals(i.getAction()) && UID.equals(i.getStringExtra("camera_uid"))), 5000));

        // Back (portrait) leaves with RESULT_OK
        controller.resume();
        live.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(live.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(live).getResultCode());
    }
}
