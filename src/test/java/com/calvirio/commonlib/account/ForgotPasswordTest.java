/*
 * Drives the forgot-password flow through the real screens, with the cloud served by the class
 * rule: the login screen's reset button, the address form, the code screen, then the new-password
 * screen. Robolectric only records the intent each screen starts, so every hop reads that intent
 * and builds the next activity from it, keeping any extras the previous screen put in. Accounts
 * are made beforehand over the cloud's HTTP API with CloudFixture. Preferences are cleared before
 * each test and the camera list is nulled after it, so no test sees another's app state.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.CheckValidtionCodeActivity;
import com.calvirio.commonlib.activity.account.ForgotPasswordActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.account.RegisterSetPasswordActivity;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import stub.cloud.CloudApiServer;
import stub.cloud.StubServerRule;

/** Forgot password from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    /**
     * ClassRule: JUnit starts this once for the whole class rather than once per test, so each
     * test registers its own address.
     */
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
     * Polls because the screens get their answers on background threads and start the next screen
     * only then. getNextStartedActivity also removes the intent, so a later peek sees only screens
     * started after this one. The test fails if nothing is started within 15 s.
     */
    private static Intent next(Activity a) {
        assertTrue(Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        return shadowOf(a).getNextStartedActivity();
    }

    private static ForgotPasswordActivity forgotScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_resetpwd).performClick();
        // The click only records an intent. Building the form from that intent hands it whatever
        // LoginActivity put there.
        return Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aCodeMailedToAPlusAddressSetsANewPasswordAndLeadsBackToLogin() throws Exception {
        String email = "fay+home@example.com";
        // The '+' is the point of this test. The last call below encodes the address with
        // URLEncoder, because in a query string an unencoded '+' reads as a space.
        CloudFixture.register(email, "abc123", "Fay");
        ForgotPasswordActivity forgot = forgotScreen();
        ((EditText) forgot.findViewById(R.id.edt_email)).setText(email);
        forgot.findViewById(R.id.btn_continue).performClick();

        Intent codeIntent = next(forgot);
        assertEquals(CheckValidtionCodeActivity.class.getName(), codeIntent.getComponent().getClassName());
        CheckValidtionCodeActivity check = Robolectric.buildActivity(CheckValidtionCodeActivity.class, codeIntent).setup().get();
        // The code is read only after the code screen has disabled txt_tip, so lastCode is not
        // read before the screen's own request has had time to happen.
        assertTrue(Waits.until(() -> !check.findViewById(R.id.txt_tip).isEnabled(), 15000));
        EditText hidden = check.findViewById(R.id.edt_hide);
        // Each setText replaces the text with one character, as single key presses would. No
        // button is pressed: the next step only waits for the screen to move on.
        for (char c : CloudApiServer.lastCode(email).toCharArray()) hidden.setText(String.valueOf(c));

        Intent pwdIntent = next(check);
        RegisterSetPasswordActivity setPwd = Robolectric.buildActivity(RegisterSetPasswordActivity.class, pwdIntent).setup().get();
        ((EditText) setPwd.findViewById(R.id.edt_pwd)).setText("new456");
        ((EditText) setPwd.findViewById(R.id.edt_confirm_pwd)).setText("new456");
        setPwd.findViewById(R.id.btn_registe).performClick();

        // a success mark for 3 s, then the login screen
        assertTrue(Waits.until(() -> {
            // Each poll moves the main looper's clock 500 ms ahead, so the 3 s success mark runs
            // out after about six polls instead of in real time.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return shadowOf(setPwd).peekNextStartedActivity() != null;
        }, 15000));
        assertEquals(LoginActivity.class.getName(), shadowOf(setPwd).getNextStartedActivity().getComponent().getClassName());
        // call throws unless the answer's code is 0, so this login with the new password is the
        // proof that the cloud took it.
        CloudFixture.call("GET", "/api/UserAccount/token?email=" + URLEncoder.encode(email, "UTF-8") + "&password=new456", null, null);
    }

    @Test
    public void aMalformedOrUnknownAddressIsRefusedOnTheForm() {
        ForgotPasswordActivity forgot = forgotScreen();
        EditText edt = forgot.findViewById(R.id.edt_email);
        TextView label = forgot.findViewById(R.id.txt_error_msg);

        // Has no dot after the '@'. The form refuses it at once without asking the cloud, so it is
        // asserted with no wait.
        edt.setText("nobody@example");
        forgot.findViewById(R.id.btn_continue).performClick();
        assertEquals(forgot.getString(R.string.title_enter_email_address), label.getText().toString());
        edt.setText("nobody@example.com");
        // A well-formed but unregistered address goes to the cloud, so the refusal comes later and
        // is polled for.
        forgot.findViewById(R.id.btn_continue).performClick();
        assertTrue(Waits.until(() -> forgot.getString(R.string.tip_account_does_not_exit).equals(label.getText().toString()), 15000));
        // In both cases the form stays put and no screen is started.
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }
}
