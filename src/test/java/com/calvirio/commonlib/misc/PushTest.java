package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stub.cloud.StubServerRule;

/** J79 push token (Firebase fails without network, the app goes on), J80 per-camera push on/off, J81 the notify decision. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    private static final String FRONT = "T8RK4M2N9PZV7XWA111A";
    private static final String YARD = "DG5X7P2L9QW4ZC8N111A";

    private Application app;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        TwsDataValue.setCameraListNull();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
        TwsDataValue.setFcmToken(null);
    }

    /** Calls one of the push requests and waits for whichever listener answers: "ok" or "error". */
    interface PushCall {
        void run(CameraClient.ServerResultListener2 ok, CameraClient.ServerResultListener2 error);
    }

    private static String push(PushCall call) {
        AtomicReference<String> outcome = new AtomicReference<>();
        call.run((s, r) -> outcome.set("ok"), (s, r) -> outcome.set("error"));
        assertTrue(Waits.until(() -> outcome.get() != null, 20000));
        return outcome.get();
    }

    private int serverPushState(String cid) {
        return Integer.parseInt(CloudAccounts.await(h -> new TenvisApiHttpUtil().getByUser(app,
                "https://api.vendor.example/api/Camera/GetPushState?cid=" + cid, 20000, h)).getData());
    }

    @Test
    public void withoutNetworkTheTokenRequestFailsAndTheAppGoesOn() {
        // the app's start asked Firebase for a token; here it can't be had
        assertTrue(Waits.until(() -> MyConfig.getPushSdkIniteState() == 0, 30000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        // without a token the push switch answers with an error at once
        IMyCamera front = IMyCamera.MyCameraFactory.shareInstance().createCamera("Front", FRONT, "admin", "admin");
        assertEquals("error", push(((TutkCamera) front)::getPushState));
        assertEquals("error", push(front::openPush));
        assertFalse(front.isPushOpen());
    }

    @Test
    public void anAccountsCameraPushIsSwitchedOnTheServer() throws Exception {
        TwsDataValue.setFcmToken("fcm-token-1");   // what Firebase hands over once it has one
        CloudAccounts.signUpAndLogIn(app, "pusher@mail.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IMyCamera yard = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Yard", YARD, "admin", "admin");
        assertEquals(0, CloudAccounts.await(h -> yard.save(main, h)).getCode());

        assertEquals("ok", push(yard::openPush));
        assertTrue(yard.isPushOpen());
        assertEquals(1, serverPushState(YARD));
        assertEquals("ok", push((ok, err) -> yard.closePush(main, ok, err)));
        assertFalse(yard.isPushOpen());
        assertEquals(0, serverPushState(YARD));
        yard.setPushOpen(true);
        assertEquals("ok", push(((TutkCamera) yard)::getPushState));
        assertFalse(yard.isPushOpen());

        // a camera the server does not know: the failure reaches the error listener (S17)
        IMyCamera stranger = IMyCamera.MyCameraFactory.shareInstance().createCamera("Front", FRONT, "admin", "admin");
        assertEquals("error", push(stranger::openPush));
        assertEquals("error", push((ok, err) -> stranger.closePush(main, ok, err)));
        assertEquals("error", push(((TutkCamera) stranger)::getPushState));
    }

    @Test
    public void aGuestsCameraPushIsKeptByDeviceAndInTheDatabase() {
        TwsDataValue.setFcmToken("fcm-token-2");
        DatabaseManager db = new DatabaseManager(app);
        db.addDevice("Front", FRONT, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", IMyCamera.Supllier.FB);
        TwsDataValue.setCameraListNull();
        IMyCamera front = TwsDataValue.cameraList().get(0);

        assertEquals("ok", push(front::openPush));
        assertTrue(front.isPushOpen());
        assertEquals(1, db.getDevices().get(0).eventNotification);
        front.setPushOpen(false);
        assertEquals("ok", push(((TutkCamera) front)::getPushState));   // the server remembers it for this phone
        assertTrue(front.isPushOpen());
        assertEquals("ok", push((ok, err) -> front.closePush(app, ok, err)));
        assertFalse(front.isPushOpen());
        assertEquals(0, db.getDevices().get(0).eventNotification);
    }

    @Test
    public void aPushIsShownOnlyWhenSwitchedOnAndNotMoreThanOnceAMinute() {
        IMyCamera front = IMyCamera.MyCameraFactory.shareInstance().createCamera("Front", FRONT, "admin", "admin");
        long now = System.currentTimeMillis();
        assertFalse(front.shouldPush(1, now));       // push switched off
        assertFalse(front.shouldPush(999, now));
        front.setPushOpen(true);
        assertTrue(front.shouldPush(1, now));
        assertFalse(front.shouldPush(1, now + 1000));   // within the minute
        assertFalse(front.shouldPush(999, now + 2000));
    }
}
