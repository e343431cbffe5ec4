/*
 * Walks account creation through the stub cloud. The register screen opens from the login screen's
 * sign-up button and first shows an agreement popup. The form takes a nickname, an e-mail, a
 * region from the picker and the agreement tick, then moves to the code screen, whose code is read
 * from the stub server's last mail, and then to the password screen. After that a dialog leads to
 * the main screen with the account saved locally. Other tests check the form's error labels, a
 * known address, declining the agreement, a wrong code, and passwords that are too short, all
 * digits, all letters or mismatched.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.CheckValidtionCodeActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.account.RegionActivity;
import com.calvirio.commonlib.activity.account.RegisterActivity;
import com.calvirio.commonlib.activity.account.RegisterSetPasswordActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.cloud.CloudApiServer;
import stub.cloud.StubServerRule;

/** Sign up from the login screen, by e-mail, verification code and password. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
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
     * Polls until a start is queued, then consumes it, so the next call sees only later starts.
     */
    private static Intent next(Activity a) {
        assertTrue(Waits.until(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Returns the agreement popup after checking that it is showing.
     */
    private static PopupWindow agreement() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // posted 50 ms after the form opens
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static RegisterActivity registerScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_tips_Signup).performClick();
        // Builds the register screen from the intent the login screen started.
        return Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void typeCode(CheckValidtionCodeActivity a, String code) {
        EditText hidden = a.findViewById(R.id.edt_hide);
        // Each character replaces the hidden field's text on its own, giving one change per digit
        // as key presses would.
        for (char c : code.toCharArray()) hidden.setText(String.valueOf(c));
    }

    @Test
    public void signUpWithAPlusAddressCreatesTheAccountInThePickedRegionAndLogsIn() throws Exception {
        // A plus sign in the local part, which the form must accept and the cloud must store
        // unchanged.
        String email = "cleo+cam@example.com";
        RegisterActivity register = registerScreen();
        PopupWindow popup = agreement();
        assertEquals(register.getString(R.string.user_agree_privace),
                ((TextView) popup.getContentView().findViewById(R.id.txt_title)).getText().toString());
        popup.getContentView().findViewById(R.id.ll_ok).performClick();
        assertFalse(popup.isShowing());

        // the region picker, opened from the form, returns the picked country
        register.findViewById(R.id.txt_region).performClick();
        Intent regionIntent = shadowOf(register).getNextStartedActivity();
        RegionActivity region = Robolectric.buildActivity(RegionActivity.class, regionIntent).setup().get();
        ((EditText) region.findViewById(R.id.edt_search)).setText("Germ");
        ListView list = region.findViewById(R.id.lst_region);
        // Clicks position 0 of the filtered list, the first row matching the search; the region
        // asserted at the end is DE.
        list.performItemClick(null, 0, 0);
        region.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(region).getResultCode());
        // Hands the picker's result to the form as onActivityResult would receive it.
        shadowOf(register).receiveResult(regionIntent, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        ((EditText) region.findViewById(R.id.edt_search)).setText(""); // the list is static: leave it whole

        ((EditText) register.findViewById(R.id.edt_nickname)).setText("Cleo");
        ((EditText) register.findViewById(R.id.edt_account)).setText(email);
        ((CheckBox) register.findViewById(R.id.cbx_agree)).setChecked(true);
        register.findViewById(R.id.btn_registe).performClick();

        Intent codeIntent = next(register);
        assertEquals(CheckValidtionCodeActivity.class.getName(), codeIntent.getComponent().getClassName());
        CheckValidtionCodeActivity check = Robolectric.buildActivity(CheckValidtionCodeActivity.class, codeIntent).setup().get();
        // the mail went out once the resend link counts down
        assertTrue(Waits.until(() -> !check.findViewById(R.id.txt_tip).isEnabled(), 15000));
        // The stub server keeps the last code mailed to each address; typing it in full moves on
        // to the password screen.
        typeCode(check, CloudApiServer.lastCode(email));

        Intent pwdIntent = next(check);
        assertEquals(RegisterSetPasswordActivity.class.getName(), pwdIntent.getComponent().getClassName());
        RegisterSetPasswordActivity setPwd = Robolectric.buildActivity(RegisterSetPasswordActivity.class, pwdIntent).setup().get();
        ((EditText) setPwd.findViewById(R.id.edt_pwd)).setText("abc123");
        ((EditText) setPwd.findViewById(R.id.edt_confirm_pwd)).setText("abc123");
        setPwd.findViewById(R.id.btn_registe).performClick();

        // Registration is done when this dialog shows; its OK leads to the main screen.
        assertEquals(setPwd.getString(R.string.tips_reg_success), Dialogs.waitForMessage());
        Dialogs.ok();
        assertEquals(MainActivity.class.getName(), next(setPwd).getComponent().getClassName());

        // The saved auth shows the account is stored locally and lets the cloud be queried as the
        // new user.
        String auth = new DatabaseManager(setPwd).getAccount().getAuth();
        JSONObject user = CloudFixture.call("GET", "/api/UserInfo/", null, auth).getJSONObject("data");
        assertEquals(email, user.getString("email"));
        assertEquals("Cleo", user.getString("firstName"));
        assertEquals("DE", user.getString("region"));
    }

    @Test
    public void theFormRejectsBadAddressesAnUntickedBoxAndAKnownAddress() throws Exception {
        // Registered beforehand so the same address is later refused as known.
        CloudFixture.register("dan@example.com", "abc123", "Dan");
        RegisterActivity register = registerScreen();
        agreement().getContentView().findViewById(R.id.ll_ok).performClick();
        EditText account = register.findViewById(R.id.edt_account);
        TextView label = register.findViewById(R.id.txt_error_msg);
        CheckBox agree = register.findViewById(R.id.cbx_agree);

        // No dot after the at sign fails the format check before the agreement box is looked at.
        account.setText("dan@example");
        register.findViewById(R.id.btn_registe).performClick();
        assertEquals(register.getString(R.string.tip_email_account_format_err), label.getText().toString());
        account.setText("dan@example.com");
        // A well-formed address with the box unticked gets the agreement message instead.
        register.findViewById(R.id.btn_registe).performClick();
        assertEquals(register.getString(R.string.tip_agree_policy_service), label.getText().toString());
        agree.setChecked(true);
        // A misspelled top-level domain is refused as a format error too, even with the box
        // ticked.
        account.setText("dan@example.con");
        register.findViewById(R.id.btn_registe).performClick();
        assertEquals(register.getString(R.string.tip_email_account_format_err), label.getText().toString());
        // None of the refused attempts started another screen.
        assertNull(shadowOf(register).getNextStartedActivity());

        account.setText("dan@example.com");
        register.findViewById(R.id.btn_registe).performClick();
        // A known address passes the local checks; the cloud's answer then raises this dialog,
        // whose OK opens the login screen.
        assertEquals(register.getString(R.string.tip_email_account_registed_now_login), Dialogs.waitForMessage());
        Dialogs.ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // declining the agreement closes the form
        RegisterActivity declined = registerScreen();
        // Cancel on the agreement finishes the register screen.
        agreement().getContentView().findViewById(R.id.ll_cancle).performClick();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void aWrongCodeTurnsTheBoxesRedAndABadPasswordIsRefused() throws Exception {
        String email = "eve@example.com";
        // Opens the code screen directly with the extras the form passes, skipping the form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckValidtionCodeActivity.class)
                .putExtra("isRegiste", true).putExtra("email", email).putExtra("nickname", "Eve")
                .putExtra("phone", "").putExtra("region_value", "US");
        CheckValidtionCodeActivity check = Robolectric.buildActivity(CheckValidtionCodeActivity.class, intent).setup().get();
        // the mail went out once the resend link counts down
        assertTrue(Waits.until(() -> !check.findViewById(R.id.txt_tip).isEnabled(), 15000));
        // The wrong code always differs from the real one: a real 000000 gives 111111, and any
        // other code gives 000000.
        String wrong = CloudApiServer.lastCode(email).equals("000000") ? "111111" : "000000";
        typeCode(check, wrong);
        TextView label = check.findViewById(R.id.txt_error_msg);
        assertTrue(Waits.until(() -> check.getString(R.string.tip_invalid_code).equals(label.getText().toString()), 15000));
        assertNull(shadowOf(check).getNextStartedActivity());


        // Reuses the code screen's intent plus a code and validKey, so the password screen opens
        // without passing the code check.
        RegisterSetPasswordActivity setPwd = Robolectric.buildActivity(RegisterSetPasswordActivity.class,
                intent.putExtra("code", CloudApiServer.lastCode(email)).putExtra("validKey", "x")).setup().get();
        TextView pwdLabel = setPwd.findViewById(R.id.txt_error_msg);
        EditText pwd = setPwd.findViewById(R.id.edt_pwd);
        EditText confirm = setPwd.findViewById(R.id.edt_confirm_pwd);
        // Five characters, digits only and letters only are each refused with the same label; the
        // password itself is the assertion message.
        for (String bad : new String[]{"abc12", "123456", "abcdef"}) {
            pwd.setText(bad);
            confirm.setText(bad);
            setPwd.findViewById(R.id.btn_registe).performClick();
            assertEquals(bad, setPwd.getString(R.string.alert_all_field_can_not_empty), pwdLabel.getText().toString());
        }
        pwd.setText("abc123");
        confirm.setText("abc124");
        setPwd.findViewById(R.id.btn_registe).performClick();
        // A mismatch gets its own text, compared as an English literal rather than a resource.
        assertEquals("The passwords do not match", pwdLabel.getText().toString());
        // None of the refused attempts saved an account.
        assertNull(new DatabaseManager(setPwd).getAccount());
    }
}
