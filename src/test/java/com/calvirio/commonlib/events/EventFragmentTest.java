/*
 * Tests the events tab MainActivity opens for a camera: days marked with dots, today's list loaded
 * by pages, selection, deletion, recycled rows and the scan-share menu entry. Tests run in name
 * order because they share one server and account: the listing test, first by name, counts today's
 * 23 seeded events, and later tests delete some. Each test logs in and opens the tab in setUp and
 * destroys the activity in tearDown; deletions are checked against the server by counting today's
 * events with dayStart(0) and dayStart(1) - 1. todaysList waits for rows before a test acts, and
 * deleteSelected confirms the delete dialog and returns the server's count.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.SharingCaptureActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.view.RefreshListView;
import com.calvirio.commonlib.viewmodel.VideoPlayTimes;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.cloud.StubServerRule;

/** The cloud event tab of the camera card's message button: days with events, the list by pages, delete. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the server is shared: the first test counts today's seeded events, later ones delete some
public class EventFragmentTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();
    /**
     * Static so the owner account is registered once and the tests in order see each other's
     * deletions.
     */
    private static CloudAccount account;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        if (account == null) account = CloudAccount.ownerOfSeededCamera("owner@example.com");
        account.logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("camera_uid", CloudAccount.UID).putExtra("event", true);
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = mainController.get();
    }

    @After
    public void tearDown() {
        // a fragment left attached would answer the next test's camera-list changes with this test's account
        mainController.pause().stop().destroy();
        TwsDataValue.setCameraListNull();
    }

    /**
     * Midnight, local time, of the day that many days from today; dayStart(0) to dayStart(1) - 1
     * covers all of today down to 23:59:59.999.
     */
    private static long dayStart(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // This set resets hour, minute and second but not milliseconds, which is why they are
        // zeroed separately.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Collects each calendar day view, found by simple class name, in depth-first order.
     */
    private static void collectDayViews(View v, List<TextView> out) {
        if (v.getClass().getSimpleName().equals("DayView")) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectDayViews(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * A day counts as dotted when its text is Spanned with at least one DotSpan; the date comes
     * from getDate by reflection.
     */
    private Set<CalendarDay> daysWithDots() throws Exception {
        List<TextView> days = new ArrayList<>();
        collectDayViews(main.findViewById(R.id.datePicker), days);
        Set<CalendarDay> dotted = new HashSet<>();
        for (TextView d : days) {
            CharSequence text = d.getText();
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), DotSpan.class).length > 0) {
                Method getDate = d.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                dotted.add((CalendarDay) getDate.invoke(d));
            }
        }
        return dotted;
    }

    @Test
    public void listsTodaysEventsByPagesMarksTheDaysAndDeletes() throws Exception {
        RefreshListView list = main.findViewById(R.id.listviewItemList);
        // At least 20 rows is the first page; today's 23 events need a second page.
        assertTrue(Ticks.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20 && list.getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_back).getVisibility());
        assertEquals("Porch", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        // newest first: the seed's last event of today is at 09:20
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("09:20", ((TextView) first.findViewById(R.id.txt_event_time)).getText().toString());

        // the days with events get a dot: today, yesterday and three days ago
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Retries for up to 5 s; an exception while reading the day views counts as not yet
        // dotted.
        assertTrue(Ticks.until(() -> {
            try {
                return daysWithDots().contains(CalendarDay.from(Calendar.getInstance()));
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        // Two days ago has no seeded events, so it gets no dot.
        assertTrue(!daysWithDots().contains(CalendarDay.from(twoDaysAgo)));

        // scrolled to the end: the next page brings the other 3 of today's 23 events
        int headers = list.getHeaderViewsCount() + list.getFooterViewsCount();
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) list.scrollListBy(list.getHeight() / 2); // the user drags to the end
        // Reports the scroll as ended once the last row is reached, as a user's drag would.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 20 on the first page plus 3 from the next gives 23.
        assertTrue(Ticks.until(() -> list.getAdapter().getCount() - headers == 23, 8000));

        // select the first row and delete it
        main.findViewById(R.id.txt_select1).performClick();
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        CheckBox box = row.findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        main.findViewById(R.id.ll_btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ll_ok).performClick();
        // The list and the server both go from 23 to 22 events for today.
        assertTrue(Ticks.until(() -> list.getAdapter().getCount() - headers == 22, 8000));
        assertEquals(22, account.eventsOn(dayStart(0), dayStart(1) - 1));
    }

    /** Today's list shown, its rows counted without the list's header and footer. */
    private RefreshListView todaysList() {
        RefreshListView list = main.findViewById(R.id.listviewItemList);
        // At least 10 rows and more than one child mean events are laid out, not only the header.
        assertTrue(Ticks.until(() -> list.getVisibility() == View.VISIBLE && rows(list) >= 10 && list.getChildCount() > 1, 8000));
        return list;
    }

    private static int rows(ListView list) {
        // Zero while the list has no adapter yet; otherwise rows without headers and footers.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View firstRow(ListView list) {
        // Same index as header count minus first visible position; null once the first row is
        // scrolled off.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Deletes the selected rows and waits for the list to drop some; the server's count of today's events is returned. */
    private int deleteSelected(ListView list) throws Exception {
        // The count is taken before the delete so the wait can end once the list has fewer rows.
        int shown = rows(list);
        main.findViewById(R.id.ll_btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_ok).performClick();
        assertTrue(Ticks.until(() -> rows(list) < shown, 8000));
        return account.eventsOn(dayStart(0), dayStart(1) - 1);
    }

    @Test
    public void theTabShownAgainListsTodaysEventsAgain() {
        // Leaving for the profile tab and coming back must load today's list again.
        todaysList();
        main.doClick(main.findViewById(R.id.tab_profile));
        main.doClick(main.findViewById(R.id.tab_event));
        todaysList();
    }

    @Test
    public void selectAllThenCancelLeavesOnlyTheRowTickedNextToBeDeleted() throws Exception {
        RefreshListView list = todaysList();
        int before = account.eventsOn(dayStart(0), dayStart(1) - 1);
        // Select, select all, then cancel; selecting again must start with nothing ticked, so
        // deleting the one ticked row lowers the server's count by exactly one, not by all rows.
        main.findViewById(R.id.txt_select1).performClick();
        main.findViewById(R.id.txt_all1).performClick();
        main.findViewById(R.id.txt_select1).performClick(); // cancel
        main.findViewById(R.id.txt_select1).performClick();
        // Lets the select mode's changes settle before the checkbox is ticked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((CheckBox) firstRow(list).findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(before - 1, deleteSelected(list));
    }

    @Test
    public void tickedRowStaysTickedWhenScrolledAwayAndBack() throws Exception {
        RefreshListView list = todaysList();
        int before = account.eventsOn(dayStart(0), dayStart(1) - 1);
        main.findViewById(R.id.txt_select1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((CheckBox) firstRow(list).findViewById(R.id.checkbox)).setChecked(true);
        // Scrolls down until the first row is off-screen, in at most 20 steps, then back to the
        // top in at most 40.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() <= list.getHeaderViewsCount(); i++) {
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(list.getFirstVisiblePosition() > list.getHeaderViewsCount());
        for (int i = 0; i < 40 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The row's view was recycled while off-screen, yet its tick is kept for the same event.
        assertTrue(((CheckBox) firstRow(list).findViewById(R.id.checkbox)).isChecked());
        assertEquals(before - 1, deleteSelected(list));
    }

    @Test
    public void tickedRowStaysOnItsEventWhenThePlaybackScreenDeletesAnEarlierOne() throws Exception {
        RefreshListView list = todaysList();
        int first = list.getHeaderViewsCount();
        main.findViewById(R.id.txt_select1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((CheckBox) list.getChildAt(first + 1 - list.getFirstVisiblePosition()).findViewById(R.id.checkbox)).setChecked(true);
        String ticked = ((VideoPlayTimes) list.getAdapter().getItem(first + 1)).getEventIndex();
        // the first row's video opened and deleted there
        firstRow(list).findViewById(R.id.img_event_image).performClick();
        ShadowActivity.IntentForResult playback = shadowOf(main).getNextStartedActivityForResult();
        int shown = rows(list);
        // Answering the playback request with result code 999 and its own intent as data must drop
        // one row from the list.
        shadowOf(main).receiveResult(playback.intent, 999, playback.intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown - 1, rows(list));
        // After the earlier event is gone the tick must still be on its event, so that event is no
        // longer on the server.
        deleteSelected(list);
        JSONArray left = account.events(dayStart(0), dayStart(1) - 1);
        for (int i = 0; i < left.length(); i++) assertNotEquals(ticked, left.getJSONObject(i).getString("eventIndex"));
    }

    @Test
    public void thumbnailArrivingLateIsNotDrawnIntoAViewBoundSinceToAnotherEvent() {
        RefreshListView list = todaysList();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        int first = list.getHeaderViewsCount();
        // the first event's picture is locked with a key this phone lacks (its answer is queued at once);
        // the second event has no picture
        ((VideoPlayTimes) adapter.getItem(first)).setKeyHashHex("5b2e7c1d");
        ((VideoPlayTimes) adapter.getItem(first + 1)).setThumb("");
        View row = firstRow(list);
        adapter.getView(first, row, list);
        // The same view is bound to the second event before the first event's answer is handled.
        adapter.getView(first + 1, row, list); // the view recycled for the second event before the first's answer is handled
        shadowOf(Looper.getMainLooper()).idle();
        // The late answer for the first event must not lock the view now showing the second.
        assertEquals(View.GONE, row.findViewById(R.id.ll_lock).getVisibility());
        assertTrue(row.findViewById(R.id.img_event_image).isEnabled());
    }

    @Test
    public void scanShareIsOfferedToTheAccount() {
        main.findViewById(R.id.img_add).performClick();
        // The add button opens a popup; its content view holds the scan-share entry.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View scan = menu.findViewById(R.id.menu_scan_share);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Tapping the entry starts SharingCaptureActivity; a missing intent gives null and fails
        // the check.
        assertEquals(SharingCaptureActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }
}
