/*
 * Logs in through LoginActivity against the cloud from the class rule, with each account
 * registered first via CloudFixture. One test follows a good login to the main screen. It checks
 * what ended up in DatabaseManager and preferences, and that the stored auth is one the cloud
 * accepts. The other test checks the form's own messages, the wrong-password message, and the lock
 * that comes after repeated failures. Preferences are cleared before each test and the camera list
 * is nulled after it.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.viewmodel.AccountViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.StubServerRule;

/** Log in with the address and password of an account of the cloud. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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

    /**
     * Fills both fields and presses login without waiting. Form errors can therefore be asserted
     * straight away, while cloud answers have to be polled for.
     */
    private static void logIn(LoginActivity a, String email, String pwd) {
        ((EditText) a.findViewById(R.id.edt_account)).setText(email);
        ((EditText) a.findViewById(R.id.edt_pwd)).setText(pwd);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginStoresTheAccountAndItsTokenAndReturnsToTheMainScreen() throws Exception {
        CloudFixture.register("ann@example.com", "abc123", "Ann");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(a, "ann@example.com", "abc123");

        assertTrue(Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Besides starting MainActivity, the screen sets LOGIN_SUCCESS_FLAG as its result for
        // whoever opened it.
        assertEquals(LoginActivity.LOGIN_SUCCESS_FLAG, shadowOf(a).getResultCode());
        AccountViewModel account = new DatabaseManager(a).getAccount();
        assertEquals("ann@example.com", account.getEmail());
        assertEquals("Ann", account.getFirstName());
        // A successful login leaves needClearPush set in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("needClearPush", false));
        // the stored auth is a token the cloud takes
        assertEquals("ann@example.com",
                CloudFixture.call("GET", "/api/UserInfo/", null, account.getAuth()).getJSONObject("data").getString("email"));
    }

    @Test
    public void badInputAndWrongPasswordShowTheirMessagesAndFiveFailuresLockTheAccount() throws Exception {
        CloudFixture.register("bob@example.com", "abc123", "Bob");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView label = a.findViewById(R.id.txt_error_msg);

        // The three form checks are empty address, malformed address and empty password. Each is
        // shown at once, without a request.
        logIn(a, "", "abc123");
        assertEquals(a.getString(R.string.tips_enter_username), label.getText().toString());
        logIn(a, "bob@example", "abc123");
        assertEquals(a.getString(R.string.tip_account_format_err), label.getText().toString());
        logIn(a, "bob@example.com", "");
        assertEquals(a.getString(R.string.tip_enter_pwd), label.getText().toString());

        // The label is blanked before each attempt so that the wait cannot pass on the message
        // left by the previous round. Four wrong passwords each get the plain password error.
        for (int i = 0; i < 4; i++) {
            label.setText("");
            logIn(a, "bob@example.com", "abc124");
            assertTrue(Waits.until(() -> a.getString(R.string.tip_account_pwd_err).equals(label.getText().toString()), 10000));
        }
        // The fifth wrong password in a row gets the locked message instead.
        logIn(a, "bob@example.com", "abc124");
        assertTrue(Waits.until(() -> a.getString(R.string.tip_account_locked).equals(label.getText().toString()), 10000));
        // After the lock, no account is stored on the phone and no screen was started.
        assertEquals(null, new DatabaseManager(a).getAccount());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
