/*
 * Checks that the app config requested through BlockChainContext is stored in the database. It
 * then checks that MainActivity's profile tab offers an online-service entry opening
 * WebBrowserActivity with a service URL. setUp clears preferences and the singleton's static
 * fields so the request is made afresh for this test's Application.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.bean.BlockChainContext;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import stub.cloud.StubServerRule;

/** The app config fetched at the start gives the custom-service URL, which the profile tab offers. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        // BlockChainContext is a per-process singleton bound to the first Application: make it this test's
        ReflectionHelpers.setStaticField(BlockChainContext.class, "instance", null);
        // Reset together with the instance so no flag from an earlier test in the same process
        // carries over.
        ReflectionHelpers.setStaticField(BlockChainContext.class, "isInitEnableCustomService", false);
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void theStoredConfigsServiceUrlOpensFromTheProfileTab() {
        BlockChainContext.SingleInstance().requestEnableCustomService();   // as App.onCreate does
        DatabaseManager db = new DatabaseManager(app);
        // The request answers asynchronously; polling for up to 10 s waits until a config row
        // exists.
        assertTrue(Waits.until(() -> db.getAppConfig() != null, 10000));

        // Built only after the config is stored, so the screen is created with it present.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.doClick(main.findViewById(R.id.tab_profile));
        View service = main.findViewById(R.id.ll_online_service);
        assertEquals(View.VISIBLE, service.getVisibility());
        service.performClick();
        Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        // Only the prefix is fixed; the value after app= is not checked.
        assertTrue(web.getStringExtra("url").startsWith("https://www.camvendor.example/html/service.html?app="));
    }
}
