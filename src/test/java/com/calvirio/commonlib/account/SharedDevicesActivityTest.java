/*
 * Checks the screen that lists who a camera is shared with, against a stub cloud server. The owner
 * signs in, adds a camera and shares it with a second registered account through the cloud, then
 * the screen loads that one user. The test renames the user through a popup, removes them in
 * select mode with a confirm dialog, opens the QR share screen for the camera with an empty name,
 * and backs out with a result code. Each step is checked on screen and, where it changes data, in
 * the cloud's share list.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.SharedDevicesActivity;
import com.calvirio.commonlib.activity.account.SharingDeviceByQrCodeActivity;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.StubServerRule;

/** The people a camera is shared with (from the camera's settings): rename, remove, add. */
@RunWith(RobolectricTestRunner.class)
public class SharedDevicesActivityTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    /**
     * The camera's id, used both for the cloud setup and as the screen's camera_uid extra.
     */
    private static final String UID = "T8RK4M2N9PZV7XWA111A";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /**
     * Reads the cloud's share list for the camera with the given auth; the screen's changes are
     * checked against it.
     */
    private static JSONArray users(String auth) throws Exception {
        return CloudFixture.call("GET", "/api/CameraShare/Users?cid=" + UID, null, auth).getJSONArray("data");
    }

    @Test
    public void theOwnerSeesWhoHasTheCameraRenamesAndRemovesThemAndCanShareAgain() throws Exception {
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "max@example.com", "abc123", "Max")
                .getString("requestToken");
        CloudFixture.addCamera(auth, UID, "Porch");
        String nia = CloudFixture.register("nia@example.com", "abc123", "Nia").getString("requestToken");
        // The share is made on the cloud side, so the screen can only get the row from its own
        // load.
        CloudFixture.share(auth, UID, nia);

        SharedDevicesActivity a = Robolectric.buildActivity(SharedDevicesActivity.class,
                new Intent().putExtra("camera_uid", UID)).setup().get();
        ListView list = a.findViewById(R.id.lst_shared_devices);
        // The list loads in the background; polls until the one shared user is in it.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 1, 15000));
        // A null convertView makes the adapter build a fresh row from the current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nia", ((TextView) row.findViewById(R.id.txt_nickname)).getText().toString());

        // rename: an empty name sends nothing, a name is kept by the cloud and shown
        row.findViewById(R.id.iv_edit).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText name = popup.getContentView().findViewById(R.id.txt_share_name);
        // A name of one space counts as empty: OK sends nothing and the popup stays open.
        name.setText(" ");
        popup.getContentView().findViewById(R.id.btn_pop_ok).performClick();
        assertTrue(popup.isShowing());
        name.setText("Sister");
        popup.getContentView().findViewById(R.id.btn_pop_ok).performClick();
        // The rename is done when the success toast appears; the row is then rebuilt until it
        // shows the new name.
        assertTrue(Waits.until(() -> a.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(Waits.until(() -> "Sister".contentEquals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.txt_nickname)).getText()), 15000));
        assertEquals("Sister", users(auth).getJSONObject(0).getString("shareName"));

        // remove: select, tick the row, delete, confirm
        a.findViewById(R.id.ll_head_right).performClick();
        View checkRow = list.getAdapter().getView(0, null, list);
        checkRow.findViewById(R.id.checkbox).performClick();
        a.findViewById(R.id.ll_btn_delete).performClick();
        assertEquals(a.getString(R.string.delete_share_content), Dialogs.message());
        Dialogs.ok();
        // After confirming, polls until the list is empty; the empty-state view is then shown and
        // the cloud list has no entries.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 0, 15000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_data).getVisibility());
        assertEquals(0, users(auth).length());

        // share again: the QR screen for this camera, under no name
        a.findViewById(R.id.btn_add_share).performClick();
        Intent qr = shadowOf(a).getNextStartedActivity();
        assertEquals(SharingDeviceByQrCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(UID, qr.getStringExtra("camera_uid"));
        // An empty string, not a missing extra, is passed for the name.
        assertEquals("", qr.getStringExtra("name"));

        // back reports -1 to the settings screen
        a.findViewById(R.id.ll_head_left).performClick();
        // -1 is the value of Activity.RESULT_OK.
        assertEquals(-1, shadowOf(a).getResultCode());
    }
}
