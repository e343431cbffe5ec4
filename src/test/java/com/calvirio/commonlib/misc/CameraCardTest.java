/*
 * Adds four cameras to the database, builds MainActivity and checks the cards of its camera list.
 * Each check asks the adapter for a fresh card through getView with no view to reuse, so the card
 * reflects the camera's current values. Clicks on those cards are read back as started intents.
 * One test waits for each camera's state text, its tip panel and where its buttons lead, and
 * watches a reconnect through Reports. The other drives the alarm badge through the event counter,
 * and the share line through share-from and share state.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Reports;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.DgLiveViewActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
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

import java.util.Arrays;

/** The camera card in the main list: state texts, alarm badge (the event counters), shared-from, clicks. */
@RunWith(RobolectricTestRunner.class)
public class CameraCardTest {
    /**
     * The tests expect the cards in the order setUp adds these: FRONT at 0, GARAGE at 1, ATTIC at
     * 2, YARD at 3.
     */
    private static final String FRONT = "T8AP2E9J3EVJ4UYD409X";   // FB, password admin
    private static final String GARAGE = "TH8O9L3U6TE4FV3T089A";  // FB, its password is not admin
    private static final String ATTIC = "ZZ0000000000000000ZZ";   // no such camera
    private static final String YARD = "DG2Q8I6R7RQ9XB9N312B";    // DG, password admin

    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager db = new DatabaseManager(app);
        db.addDevice("Front", FRONT, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", IMyCamera.Supllier.FB);
        db.addDevice("Garage", GARAGE, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "TH661", IMyCamera.Supllier.FB);
        db.addDevice("Attic", ATTIC, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", IMyCamera.Supllier.FB);
        db.addDevice("Yard", YARD, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "DG-IPC-01", IMyCamera.Supllier.DG);
        // Dropped so MainActivity builds the list from the four rows just added.
        TwsDataValue.setCameraListNull();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.lst_camera);
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    private View card(int position) {
        // A null convertView makes the adapter inflate a new card on each call, so no card is
        // reused between checks.
        return list.getAdapter().getView(position, null, list);
    }

    private String state(int position) {
        return ((TextView) card(position).findViewById(R.id.txt_state)).getText().toString();
    }

    private IMyCamera camera(String uid) {
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equals(uid)) return c;
        }
        // Fails the test with the UID as message when no camera in the list has it.
        throw new AssertionError(uid);
    }

    private Intent click(int position, int viewId) {
        card(position).findViewById(viewId).performClick();
        // The intent the click started, or null if it started none.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void cardsShowEachCamerasStateAndTheirButtonsOpenTheRightScreens() {
        assertEquals(4, list.getAdapter().getCount());
        String online = main.getString(R.string.camera_state_connected);
        // All four states are checked in one poll because the connections settle at different
        // times; up to 15 s.
        assertTrue(Waits.until(() -> online.equals(state(0)) && online.equals(state(3))
                && main.getString(R.string.camera_state_passwordWrong).equals(state(1))
                && main.getString(R.string.camera_state_disconnect).equals(state(2)), 15000));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.ll_tip_play).getVisibility());
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.ll_tip_password_wrong).getVisibility());
        assertEquals(View.VISIBLE, card(2).findViewById(R.id.ll_tip_disconnected).getVisibility());
        assertEquals("Garage", ((TextView) card(1).findViewById(R.id.txt_nikename)).getText().toString());

        // Both the settings button and the wrong-password button open DeviceSetting_DgActivity,
        // each with its own camera's UID.
        Intent settings = click(0, R.id.btn_item_setting);
        assertEquals(DeviceSetting_DgActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(FRONT, settings.getStringExtra("camera_uid"));
        Intent password = click(1, R.id.btn_modifyPassword);
        assertEquals(DeviceSetting_DgActivity.class.getName(), password.getComponent().getClassName());
        assertEquals(GARAGE, password.getStringExtra("camera_uid"));
        Intent live = click(3, R.id.btn_play);
        assertEquals(DgLiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(YARD, live.getStringExtra("camera_uid"));

        // Reconnect tries again: a new connection attempt (1, connecting) that the stand-in ends as missing (8)
        Reports attic = Reports.of(camera(ATTIC));
        click(2, R.id.btn_reconnect);
        // The session list must be exactly [1, 8], and the card must read disconnected again after
        // the retry.
        assertTrue(Waits.until(() -> attic.sessions.equals(Arrays.asList(1, 8))
                && main.getString(R.string.camera_state_disconnect).equals(state(2)), 15000));
    }

    @Test
    public void alarmBadgeFollowsTheEventCounterAndASharedCameraNamesItsOwner() {
        TutkCamera front = (TutkCamera) camera(FRONT);
        // Hidden while the counter for index 0 is zero.
        assertEquals(View.GONE, card(0).findViewById(R.id.img_push_alarm).getVisibility());
        // what a push service does when an alarm comes in (it stored 0)
        front.setEventNum(main, 2, 0);
        assertEquals(2, front.getEventNum(0));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.img_push_alarm).getVisibility());
        // Refreshing adds one to the stored 2 and returns 3.
        assertEquals(3, front.refreshEventNum(main, 0));
        // clearEventNum returns the count it cleared, 3, and the badge hides again.
        assertEquals(3, front.clearEventNum(main, 0));   // playback clears it
        assertEquals(View.GONE, card(0).findViewById(R.id.img_push_alarm).getVisibility());

        // Hidden before any share-from value is set.
        assertEquals(View.GONE, card(3).findViewById(R.id.ll_share).getVisibility());
        camera(YARD).setShareFrom("owner@mail.example");
        View shared = card(3);
        assertEquals(View.VISIBLE, shared.findViewById(R.id.ll_share).getVisibility());
        // The text is the title_share_from string with the owner's email appended; the nickname
        // line stays unchanged.
        assertEquals(main.getString(R.string.title_share_from) + "owner@mail.example",
                ((TextView) shared.findViewById(R.id.txt_share)).getText().toString());
        assertEquals("Yard", ((TextView) shared.findViewById(R.id.txt_nikename)).getText().toString());
        // the owner's card of a camera he shares says so
        camera(FRONT).setShareState(1);
        // Share state 1 makes FRONT's share line read title_shared.
        assertEquals(main.getString(R.string.title_shared), ((TextView) card(0).findViewById(R.id.txt_share)).getText().toString());
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.ll_share).getVisibility());
    }
}
