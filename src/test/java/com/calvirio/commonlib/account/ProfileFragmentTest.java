/*
 * Drives the main screen's profile tab in two states. Signed out, the header shows the sign-up
 * text, the settings row is hidden, and tapping the header raises a dialog whose OK opens the
 * login screen. Signed in, the header shows the account's name, the settings row opens the account
 * screen, and the online service row opens the web browser with a URL built from the stored app
 * config plus the account's id, e-mail and name. Preferences, the camera list and a cached flag in
 * BlockChainContext are static and shared by the tests, so setup and teardown reset them.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.account.MeActivity;
import com.calvirio.commonlib.bean.BlockChainContext;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The profile tab of the main screen, signed out (the login reminder) and signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Before
    public void setUp() {
        // Preferences persist across tests in one process, so each test starts from an empty store
        // before setting the one key it needs.
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    @After
    public void tearDown() throws Exception {
        // The camera list and the config flag are static; resetting both keeps one test's cameras
        // and stored config out of the next test.
        TwsDataValue.setCameraListNull();
        setServiceUrlRead(false);
    }

    /** BlockChainContext reads the stored app config once a process; false makes the next look read it again. */
    private static void setServiceUrlRead(boolean read) throws Exception {
        // The field is static, so setBoolean takes null for the instance; setAccessible is needed
        // because the field is not public.
        Field cached = BlockChainContext.class.getDeclaredField("isInitEnableCustomService");
        cached.setAccessible(true);
        cached.setBoolean(null, read);
    }

    private static MainActivity profileTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        return main;
    }

    @Test
    public void signedOutTheHeaderAsksToSignUpAndWarnsThatLoginClearsTheLocalCameras() {
        // A local camera exists, so the dialog tapped below has local data to warn about.
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Porch", "T8RK4M2N9PZV7XWA111A", "", "",
                "admin", "admin", 0, 0, "", 0, "", 0, "T8810", null);
        // Drops the static list after the insert so the screen does not start from a list cached
        // before it.
        TwsDataValue.setCameraListNull();
        MainActivity main = profileTab();
        assertEquals(main.getString(R.string.signup_login), ((TextView) main.findViewById(R.id.txt_email)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.ll_settings).getVisibility());

        main.findViewById(R.id.ll_email).performClick();
        assertEquals(main.getString(R.string.title_reminder_login_will_clear_local_data), Dialogs.message());
        Dialogs.ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInTheHeaderShowsTheNameAndOnlineServiceSendsIt() throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.saveAccount("10077", "jo@example.com", "auth", "token");
        db.updateAccount(0, "Jo", "", "", "", "US");
        // the app config an earlier run stored, read afresh as in a new process
        db.updateAppConfig("{\"CUSTOMSERVICE\":\"https://www.camvendor.example/html/service.html\"}");
        // Resets the flag after writing the config, so the screen reads this config instead of
        // skipping the read.
        setServiceUrlRead(false);

        MainActivity main = profileTab();
        assertEquals("Jo", ((TextView) main.findViewById(R.id.txt_email)).getText().toString());
        main.findViewById(R.id.ll_settings).performClick();
        assertEquals(MeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_online_service).getVisibility());
        main.findViewById(R.id.ll_online_service).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra("url");
        // The query starts right after the stored URL with app=; the account fields follow in the
        // order email, id, username, each joined by an ampersand.
        assertTrue(url, url.startsWith("https://www.camvendor.example/html/service.html?app="));
        assertTrue(url, url.contains("&email=jo@example.com&id=10077&username=Jo&"));
    }
}
