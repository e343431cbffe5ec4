/*
 * Tests how event pictures reach the event list: rows of the list, DownloadImageUtil.DownloadCache
 * called directly, and an encrypted event opened by its owner with the account key and then on a
 * sharee's phone with the saved share key. setUp clears preferences, logs the account in and opens
 * MainActivity's events tab, waiting for rows to appear. The account is kept in a static field and
 * registered on the first setUp only, since the class rule keeps one server for all tests.
 * tearDown takes the activity through pause, stop and destroy and drops the camera list.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.PlaybackCloudActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.DownloadImageUtil;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import stub.cloud.CloudApiServer;
import stub.cloud.StubServerRule;

/**
 * Event pictures downloaded, decoded and cached for the event list; an encrypted event's picture and video
 * opened with the owner's key or on a shared camera with the share key.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();
    /**
     * Static so the account is registered once on the class-wide server and reused by each test.
     */
    private static CloudAccount account;
    /** The owner's key the seeded camera encrypted its event of three days ago with (cloud-events.json), and another. */
    private static final String KEY = "024a05fa4b5bd57443bebffbf3e8893136a679daab4b7de24ee811e003949911";
    /**
     * A key that does not match the event, used to get the incorrect-key message.
     */
    private static final String OTHER = "ffeeddccbbaa99887766554433221100ffeeddccbbaa99887766554433221100";

    /**
     * Kept so tearDown and the sharee step can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        // Put back right after the clear so each test opens the tab with IS_SHOW_GUIDE set to
        // true.
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        if (account == null) account = CloudAccount.ownerOfSeededCamera("pictures@example.com");
        account.logIn();
        openEvents();
    }

    /** The camera's events tab, today's list shown. */
    private void openEvents() {
        // camera_uid with event=true opens MainActivity on this camera's events.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("camera_uid", CloudAccount.UID).putExtra("event", true);
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        list = main.findViewById(R.id.listviewItemList);
        // More than one child means at least one event row is laid out besides the list's header.
        assertTrue(Ticks.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1, 8000));
    }

    @After
    public void tearDown() {
        // a fragment left attached would answer the next test's camera-list changes with this test's account
        mainController.pause().stop().destroy();
        TwsDataValue.setCameraListNull();
    }

    private View firstRow() {
        // Child index is header count minus first visible position: with one header and position 0
        // visible it is child 1; scrolled past the header, child 0. Off-screen gives an index out
        // of range, for which getChildAt returns null.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /**
     * Depth-first search for the calendar's day view by simple class name; its date is read
     * through getDate by reflection and compared with the wanted day, and the first match is
     * returned, or null.
     */
    private static View dayView(View v, CalendarDay day) throws Exception {
        if (v.getClass().getSimpleName().equals("DayView")) {
            Method getDate = v.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return day.equals(getDate.invoke(v)) ? v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = dayView(((ViewGroup) v).getChildAt(i), day);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A row shows its picture when the lock is gone and the image is a bitmap 160 px wide.
     */
    private static boolean shows(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.img_event_image)).getDrawable();
        return row.findViewById(R.id.ll_lock).getVisibility() == View.GONE
                && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
    }

    /** Picks the day of three days ago: its one event, encrypted with the owner's key. */
    private void threeDaysAgo() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the calendar is set up 500 ms after the tab opens
        // The day is counted back from today's calendar, the same way the seed's event of three
        // days ago is dated.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        dayView(main.findViewById(R.id.datePicker), CalendarDay.from(c)).performClick();
        // Waits for that day's list to hold exactly one event, timed 12:30, as the first row.
        assertTrue(Ticks.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1
                && firstRow() != null && "12:30".equals(((TextView) firstRow().findViewById(R.id.txt_event_time)).getText().toString()), 8000));
    }

    @Test
    public void anEncryptedEventsPictureAndVideoOpenWithTheOwnersKeyAndOnTheSharedCameraWithTheShareKey() throws Exception {
        // Today's newest event has no encryption and shows its picture without a key.
        assertTrue(Ticks.until(() -> firstRow() != null && shows(firstRow()), 8000)); // a plain event

        threeDaysAgo();
        assertTrue(Ticks.until(() -> firstRow().findViewById(R.id.ll_lock).getVisibility() == View.VISIBLE, 8000));
        // The locked row's image is disabled, so it cannot be opened before the key is given.
        assertTrue(!firstRow().findViewById(R.id.img_event_image).isEnabled());
        // the owner is asked for the account key; a wrong one leaves the picture locked
        firstRow().findViewById(R.id.ll_lock).performClick();
        // Idling lets the dialog fragment be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EncryptionKeyDialogFragment")).getView();
        ((EditText) dialog.findViewById(R.id.edt_key)).setText(OTHER);
        dialog.findViewById(R.id.ll_ok).performClick();
        // The wrong key gives the incorrect-key message and leaves the lock showing.
        assertEquals(main.getString(R.string.title_incorrect_private_key), ((TextView) dialog.findViewById(R.id.txt_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, firstRow().findViewById(R.id.ll_lock).getVisibility());
        ((EditText) dialog.findViewById(R.id.edt_key)).setText(KEY);
        dialog.findViewById(R.id.ll_ok).performClick();
        assertTrue(Ticks.until(() -> shows(firstRow()), 8000));

        // its video saved is the segments' bytes, decrypted
        firstRow().findViewById(R.id.img_event_image).performClick();
        // Builds the playback screen from the intent MainActivity started for a result when the
        // image was clicked.
        PlaybackCloudActivity playback = Robolectric.buildActivity(PlaybackCloudActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        SeekBar bar = playback.findViewById(R.id.prs_playing);
        assertTrue(Ticks.until(() -> bar.getMax() > 0 && bar.getSecondaryProgress() == bar.getMax(), 15000)); // fully buffered
        playback.findViewById(R.id.ll_save).performClick();
        // Waits up to 15 s for the toast text the save shows on success.
        assertTrue(Ticks.until(() -> playback.getString(R.string.title_add_camera_succ).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The expected file is the two segments' bytes concatenated in order, seg0 then seg1, as
        // the server returns them.
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        segments.write(CloudApiServer.segment(CloudAccount.UID + "/evt0026/seg0.ts"));
        segments.write(CloudApiServer.segment(CloudAccount.UID + "/evt0026/seg1.ts"));
        // saved[0] is read from the folder TwsTools.getFilePath gives for this camera with
        // argument 3.
        File[] saved = new File(TwsTools.getFilePath(CloudAccount.UID, 3)).listFiles();
        assertArrayEquals(segments.toByteArray(), Files.readAllBytes(saved[0].toPath()));

        // another account's phone, with the camera shared and the key that scanning the owner's QR code saves
        mainController.pause().stop().destroy();
        // The owner's screen is destroyed first; then a second account gets the camera shared and
        // logs in.
        account.shareWith("sharee@example.com").logIn();
        // The share key and IV are derived from the uid and the owner's key and saved with the
        // account hex of that key's bytes.
        byte[] key = CameraCloudEncryptor.getAccountAesKey(CloudAccount.UID, KEY);
        CameraCloudEncryptor.saveShareCameraKeyIv(CloudAccount.UID, CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(KEY)),
                key, CameraCloudEncryptor.getAccountAesIV(CloudAccount.UID, key));
        // Deleting the cloud cache folder keeps pictures decoded on the owner's phone from being
        // reused.
        FileUtils.delete(new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud")); // no pictures of the owner's phone
        openEvents();
        threeDaysAgo();
        assertTrue(Ticks.until(() -> shows(firstRow()), 8000));
    }

    @Test
    public void aPictureIsDecodedOnAWorkerAndThenTakenFromTheCache() throws Exception {
        // The item right after the headers is today's newest event, the plain one.
        VideoPlayTimes event = (VideoPlayTimes) list.getAdapter().getItem(list.getHeaderViewsCount());
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback stores state, bitmap and calling thread; an AtomicReference because it is
        // set on another thread and read by the test.
        DownloadImageUtil.DownloadCompletedCallback callback = (state, bmp) -> result.set(new Object[]{state, bmp, Thread.currentThread()});

        // downloaded and decoded, or taken from the copy the list's own load of this row may have made first
        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertTrue(Ticks.until(() -> result.get() != null, 8000));
        assertEquals(DownloadImageUtil.NoEncryption, result.get()[0]);
        assertEquals(160, ((Bitmap) result.get()[1]).getWidth());
        // The callback ran off the main thread, so decoding does not block the UI.
        assertNotSame(Looper.getMainLooper().getThread(), result.get()[2]);

        // the same picture again: from the cache, even with the server's copy gone
        result.set(null);
        // The thumb address is changed to a name the server has no file for, so a bitmap here must
        // come from the cache.
        event.setThumb(event.getThumb().replace("thumb.jpg", "gone.jpg"));
        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertTrue(Ticks.until(() -> result.get() != null, 8000));
        assertEquals(DownloadImageUtil.NoEncryption, result.get()[0]);
        assertEquals(160, ((Bitmap) result.get()[1]).getWidth());

        // a keyed event without the key: NoKey at once, nothing downloaded
        result.set(null);
        // A key hash with no key saved gives NoKey; it is checked without waiting, so the callback
        // has run before DownloadCache returns.
        event.setKeyHashHex("5b2e7c1d");
        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertEquals(DownloadImageUtil.NoKey, result.get()[0]);
        assertNull(result.get()[1]);
    }
}
