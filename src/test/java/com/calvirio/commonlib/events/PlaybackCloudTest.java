/*
 * Plays a cloud event video reached from MainActivity's event list, and checks saving, sharing,
 * exiting and deleting. setUp logs the shared account in and waits for event rows. It then taps
 * the first row's image and builds PlaybackCloudActivity from the captured start-for-result
 * intent, waiting until the video is fully buffered. The delete test passes the playback result
 * back to MainActivity to check that one row is gone.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.PlaybackCloudActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import stub.cloud.StubServerRule;

/** Cloud video of an event row: plays, saves, shares, deletes (the row goes), and exits. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackCloudTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();
    /**
     * Created on the first setUp only and reused by the later tests of the class; logIn still runs
     * before every test.
     */
    private static CloudAccount account;

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ListView list;
    /**
     * Kept so the delete test can return its result to MainActivity under the same intent.
     */
    private ShadowActivity.IntentForResult request;
    private PlaybackCloudActivity playback;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        if (account == null) account = CloudAccount.ownerOfSeededCamera("viewer@example.com");
        account.logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("camera_uid", CloudAccount.UID).putExtra("event", true);
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
        list = main.findViewById(R.id.listviewItemList);
        // Ticks is used so delayed posts on the main looper come due. The row clicked next is the
        // child right after the header views.
        assertTrue(Ticks.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1, 8000));

        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.img_event_image).performClick();
        // Robolectric records the start instead of launching it, so the playback screen is built
        // from this intent below.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlaybackCloudActivity.class.getName(), request.intent.getComponent().getClassName());
        playback = Robolectric.buildActivity(PlaybackCloudActivity.class, request.intent).setup().get();
        // fully buffered (the segments fetched)
        android.widget.SeekBar bar = playback.findViewById(R.id.prs_playing);
        // Max above zero rules out an empty bar, where 0 would equal 0. Secondary progress equal
        // to max means every segment was fetched.
        assertTrue(Ticks.until(() -> bar.getMax() > 0 && bar.getSecondaryProgress() == bar.getMax(), 15000));
    }

    @After
    public void tearDown() {
        // a fragment left attached would answer the next test's camera-list changes with this test's account
        mainController.pause().stop().destroy();
        TwsDataValue.setCameraListNull();
    }

    /**
     * Counts data rows only: the adapter count includes header and footer views, so a count of 24
     * with one header and no footer gives 23.
     */
    private int rows() {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void savesSharesAndExits() {
        playback.findViewById(R.id.ll_save).performClick();
        assertTrue(Ticks.until(() -> "Success".equals(ShadowToast.getTextOfLatestToast()), 8000));
        // Exactly one file must be in the folder getFilePath gives for this UID and 3, and that
        // file must not be empty.
        File[] saved = new File(TwsTools.getFilePath(CloudAccount.UID, 3)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        playback.findViewById(R.id.ll_share).performClick(); // the saved file is shared at once
        Intent chooser = shadowOf(playback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());

        playback.findViewById(R.id.ll_head_left).performClick();
        assertTrue(playback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
    }

    @Test
    public void deletingTheEventRemovesItsRow() throws Exception {
        int before = rows();
        playback.findViewById(R.id.ll_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_ok).performClick();
        assertTrue(Ticks.until(playback::isFinishing, 8000));
        // The delete path ends with 999 rather than the RESULT_OK of a plain exit.
        assertEquals(999, shadowOf(playback).getResultCode());

        // Separately built activities are not linked, so the result is handed to MainActivity by
        // hand; the row count is checked only after this.
        shadowOf(main).receiveResult(request.intent, 999, shadowOf(playback).getResultIntent());
        assertEquals(before - 1, rows());
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The window runs from today's start (hour, minute and second set to zero) to 86,400,000
        // ms minus one later, which is one day. 22 is the count the server must then report for
        // the account.
        assertEquals(22, account.eventsOn(day.getTimeInMillis(), day.getTimeInMillis() + 86400000L - 1));
    }
}
