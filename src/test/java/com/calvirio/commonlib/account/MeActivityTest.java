/*
 * Exercises MeActivity and the two edit screens it opens, against the cloud from the class rule.
 * Each test signs in an account with CloudFixture.signedIn, which registers it in the cloud and
 * saves it in DatabaseManager, and keeps its requestToken as the bearer auth. The tests then check
 * the screen, the local database and what the cloud returns from /api/UserInfo/, so that a change
 * is known to reach both sides. Screens opened from Me are built from the intent MeActivity
 * recorded.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.EditNameActivity;
import com.calvirio.commonlib.activity.account.EditPhoneNumberActivity;
import com.calvirio.commonlib.activity.account.MeActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONObject;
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

/** The "Me" page and log out, edit the name, edit the phone number. */
@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    private static MeActivity me() {
        return Robolectric.buildActivity(MeActivity.class).setup().get();
    }

    /**
     * Gets the cloud's own user record for this auth. It shows that an edit reached the cloud, not
     * only the local database.
     */
    private static JSONObject userInfo(String auth) throws Exception {
        return CloudFixture.call("GET", "/api/UserInfo/", null, auth).getJSONObject("data");
    }

    @Test
    public void meShowsTheAccountAsTheCloudHasItAndLogOutEndsTheSession() throws Exception {
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "gus@example.com", "abc123", "Gus")
                .getString("requestToken");
        // The phone number is changed on the cloud only, so the phone's database does not have it.
        // Seeing it on screen shows that Me fetched the account from the cloud.
        CloudFixture.call("POST", "/api/UserInfo/Edit", new JSONObject().put("Phone", "555-0100"), auth); // changed elsewhere

        MeActivity me = me();
        TextView phone = me.findViewById(R.id.txt_phoneNumber);
        // The fetched answer arrives later, so the phone field is polled. The other fields are
        // checked only once it has arrived. The stored region "US" is shown as "United States".
        assertTrue(Waits.until(() -> "555-0100".contentEquals(phone.getText()), 15000));
        assertEquals("Gus", ((TextView) me.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("gus@example.com", ((TextView) me.findViewById(R.id.txt_email)).getText().toString());
        assertEquals("United States", ((TextView) me.findViewById(R.id.txt_region)).getText().toString());
        // The fetched number has also been written into the local account.
        assertEquals("555-0100", new DatabaseManager(me).getAccount().getPhoneNumer());

        me.findViewById(R.id.btn_logout).performClick();
        assertTrue(Waits.until(() -> shadowOf(me).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        assertNull(new DatabaseManager(me).getAccount());
        // 401 means the cloud no longer takes the token, so logging out ended the session there
        // and did not just delete the local account.
        assertEquals(401, CloudFixture.status("/api/UserInfo/", auth));
    }

    @Test
    public void editNameFromMeRenamesTheAccountAndAnEmptyNameIsRefused() throws Exception {
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "hal@example.com", "abc123", "Hal")
                .getString("requestToken");
        MeActivity me = me();
        me.findViewById(R.id.ll_name).performClick();
        EditNameActivity edit = Robolectric.buildActivity(EditNameActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.edt_nickname);
        // The field starts with the name stored on the phone.
        assertEquals("Hal", name.getText().toString());

        // An empty name is refused on the form, synchronously and without a request.
        name.setText("");
        edit.findViewById(R.id.btn_continue).performClick();
        assertEquals(edit.getString(R.string.tips_enter_nick_name), ((TextView) edit.findViewById(R.id.txt_error_msg)).getText().toString());

        name.setText("Hal Nine");
        edit.findViewById(R.id.btn_continue).performClick();
        // The screen closes itself only after the cloud has accepted the change, so waiting for it
        // to finish waits for that answer.
        assertTrue(Waits.until(edit::isFinishing, 15000));
        assertEquals(edit.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("Hal Nine", new DatabaseManager(edit).getAccount().getFirstName());
        assertEquals("Hal Nine", userInfo(auth).getString("firstName"));
    }

    @Test
    public void editPhoneFromMeStoresTheNumberAndFiftyCharactersAreRefused() throws Exception {
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "ida@example.com", "abc123", "Ida")
                .getString("requestToken");
        MeActivity me = me();
        me.findViewById(R.id.ll_phoneNumber).performClick();
        Intent intent = shadowOf(me).getNextStartedActivity();
        EditPhoneNumberActivity edit = Robolectric.buildActivity(EditPhoneNumberActivity.class, intent).setup().get();
        EditText phone = edit.findViewById(R.id.edt_phoneNumber);

        // A char array starts as all '\0', so this is fifty '1's. It is refused at once with a
        // toast, not a label.
        phone.setText(new String(new char[50]).replace('\0', '1'));
        edit.findViewById(R.id.btn_continue).performClick();
        assertEquals(edit.getString(R.string.title_data_error), ShadowToast.getTextOfLatestToast());

        // Spaces and a '+' are accepted. The number is stored exactly as typed, both on the phone
        // and in the cloud.
        phone.setText("+49 30 1234567");
        edit.findViewById(R.id.btn_continue).performClick();
        assertTrue(Waits.until(edit::isFinishing, 15000));
        assertEquals(edit.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals("+49 30 1234567", new DatabaseManager(edit).getAccount().getPhoneNumer());
        assertEquals("+49 30 1234567", userInfo(auth).getString("phone"));
    }
}
