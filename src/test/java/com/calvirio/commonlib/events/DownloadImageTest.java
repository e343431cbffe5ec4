package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.DownloadImageUtil;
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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import stub.cloud.StubServerRule;

/** Event pictures downloaded, decoded and cached for the event list (J66), and the lock of an event without its key. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();
    private static CloudAccount account;

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        if (account == null) account = CloudAccount.ownerOfSeededCamera("pictures@example.com");
        account.logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("camera_uid", CloudAccount.UID).putExtra("event", true);
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        list = main.findViewById(R.id.listviewItemList);
        assertTrue(Ticks.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1, 8000));
    }

    @After
    public void tearDown() {
        // a fragment left attached would answer the next test's camera-list changes with this test's account
        mainController.pause().stop().destroy();
        TwsDataValue.setCameraListNull();
    }

    private View firstRow() {
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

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

    @Test
    public void rowsShowTheirPicturesAndAKeyedEventItsLock() throws Exception {
        ImageView picture = firstRow().findViewById(R.id.img_event_image);
        assertTrue(Ticks.until(() -> {
            Drawable d = picture.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
        }, 8000));
        assertEquals(View.GONE, firstRow().findViewById(R.id.ll_lock).getVisibility());

        // three days ago: one event, encrypted with a key this phone has not got
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the calendar is set up 500 ms after the tab opens
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        View day = dayView(main.findViewById(R.id.datePicker), CalendarDay.from(c));
        assertNotNull(day);
        day.performClick();
        assertTrue(Ticks.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1
                && firstRow() != null && firstRow().findViewById(R.id.ll_lock).getVisibility() == View.VISIBLE, 8000));
        assertEquals("12:30", ((TextView) firstRow().findViewById(R.id.txt_event_time)).getText().toString());
        assertTrue(!firstRow().findViewById(R.id.img_event_image).isEnabled());
        // the owner is asked for the account key
        firstRow().findViewById(R.id.ll_lock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EncryptionKeyDialogFragment"));
    }

    @Test
    public void aPictureIsDecodedOnAWorkerAndThenTakenFromTheCache() throws Exception {
        VideoPlayTimes event = (VideoPlayTimes) list.getAdapter().getItem(list.getHeaderViewsCount());
        IMyCamera camera = TwsDataValue.cameraList().get(0);
        AtomicReference<Object[]> result = new AtomicReference<>();
        DownloadImageUtil.DownloadCompletedCallback callback = (state, bmp) -> result.set(new Object[]{state, bmp, Thread.currentThread()});

        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertTrue(Ticks.until(() -> result.get() != null, 8000));
        assertEquals(DownloadImageUtil.NoEncryption, result.get()[0]);
        assertEquals(90, ((Bitmap) result.get()[1]).getHeight());
        assertNotSame(Looper.getMainLooper().getThread(), result.get()[2]);

        // the same picture again: from the cache, even with the server's copy gone
        result.set(null);
        event.setThumb(event.getThumb().replace("thumb.jpg", "gone.jpg"));
        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertTrue(Ticks.until(() -> result.get() != null, 8000));
        assertEquals(DownloadImageUtil.NoEncryption, result.get()[0]);
        assertEquals(160, ((Bitmap) result.get()[1]).getWidth());

        // a keyed event without the key: NoKey at once, nothing downloaded
        result.set(null);
        event.setKeyHashHex("5b2e7c1d");
        new DownloadImageUtil().DownloadCache(main, camera, event.getThumb(), event, callback);
        assertEquals(DownloadImageUtil.NoKey, result.get()[0]);
        assertNull(result.get()[1]);
    }
}
