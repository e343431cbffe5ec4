package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.App;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.base.CameraClient;
import com.calvirio.commonlib.activity.dg.EventSetting_DgActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import stub.cloud.CloudApiServer;
import stub.cloud.StubServerRule;

/** The phone's push token registered at the start, per-camera push on/off (the DG event settings' switch), the notify decision. */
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
        // the next test is the app's next start: no token, no token request in flight
        TwsDataValue.setFcmToken(null);
        MyConfig.setPushSdkIniteState(0);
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

    private static String token() {
        assertTrue(Waits.until(() -> TwsDataValue.getFcmToken() != null, 20000));
        return TwsDataValue.getFcmToken();
    }

    /** The DG event settings, once the screen's own push-state question has been answered (a later answer would undo a tap). */
    private static EventSetting_DgActivity eventSettings(String uid) {
        EventSetting_DgActivity screen = Robolectric.buildActivity(EventSetting_DgActivity.class, new Intent().putExtra("camera_uid", uid)).setup().get();
        assertTrue(Waits.http(20000));
        return screen;
    }

    @Test
    public void theStartRegistersThePhonesTokenWithoutAndWithAnAccount() throws Exception {
        String phone = TwsDataValue.getDeviceID();
        // the app's start asked Firebase for a token and sent it to the public endpoint
        assertTrue(Waits.until(() -> CloudApiServer.pushTokenOf(phone) != null, 20000));
        assertEquals(token(), CloudApiServer.pushTokenOf(phone)[0]);
        assertNull(CloudApiServer.pushTokenOf(phone)[1]);

        // the next start, with an account on the phone: the user endpoint binds the token to the account
        CloudAccounts.signUpAndLogIn(app, "token@mail.example");
        String user = new DatabaseManager(app).getAccount().getId();
        ((App) app).onCreate();
        assertTrue(Waits.until(() -> user.equals(CloudApiServer.pushTokenOf(phone)[1]), 20000));
        assertEquals(token(), CloudApiServer.pushTokenOf(phone)[0]);

        // without a token a push call answers with an error at once and asks Firebase again
        TwsDataValue.setFcmToken(null);
        IMyCamera front = IMyCamera.MyCameraFactory.shareInstance().createCamera("Front", FRONT, "admin", "admin");
        assertEquals("error", push(front::openPush));
        assertFalse(front.isPushOpen());
        token();
    }

    @Test
    public void anAccountsDgPushSwitchTurnsPushOnAndOffOnTheServer() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "pusher@mail.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        token();
        IMyCamera yard = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Yard", YARD, "admin", "admin");
        TwsDataValue.addCamera(yard);

        // not yet the account's camera: the server refuses, the switch goes back with the failure alert
        EventSetting_DgActivity screen = eventSettings(YARD);
        ToggleButton push = screen.findViewById(R.id.togbtn_push);
        push.performClick();
        assertTrue(Waits.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_message);
            return m != null && screen.getString(R.string.alert_setting_fail).contentEquals(m.getText());
        }, 20000));
        assertFalse(push.isChecked());

        assertEquals(0, CloudAccounts.await(h -> yard.save(main, h)).getCode());
        push.performClick();
        assertTrue(Waits.until(yard::isPushOpen, 20000));
        assertTrue(push.isChecked());
        assertEquals(1, serverPushState(YARD));

        // reopened after the next start (the camera anew from the sync): the switch shows the server's state
        TwsDataValue.setCameraListNull();
        IMyCamera again = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Yard", YARD, "admin", "admin");
        TwsDataValue.addCamera(again);
        ToggleButton push2 = eventSettings(YARD).findViewById(R.id.togbtn_push);
        assertTrue(Waits.until(push2::isChecked, 20000));
        push2.performClick();
        assertTrue(Waits.until(() -> !again.isPushOpen(), 20000));
        assertFalse(push2.isChecked());
        assertEquals(0, serverPushState(YARD));

        // a camera the server does not know: the failure reaches the error listener
        IMyCamera stranger = IMyCamera.MyCameraFactory.shareInstance().createCamera("Front", FRONT, "admin", "admin");
        assertEquals("error", push((ok, err) -> stranger.closePush(main, ok, err)));
        assertEquals("error", push(((TutkCamera) stranger)::getPushState));
    }

    @Test
    public void aGuestsDgPushSwitchIsKeptInTheDatabase() {
        DatabaseManager db = new DatabaseManager(app);
        db.addDevice("Yard", YARD, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "DG-IPC-01", IMyCamera.Supllier.DG);
        TwsDataValue.setCameraListNull();
        token();

        ToggleButton push = eventSettings(YARD).findViewById(R.id.togbtn_push);
        push.performClick();
        assertTrue(Waits.until(() -> db.getDevices().get(0).eventNotification == 1, 20000));
        assertTrue(push.isChecked());

        // reopened after the next start (the camera list from the database)
        TwsDataValue.setCameraListNull();
        ToggleButton push2 = eventSettings(YARD).findViewById(R.id.togbtn_push);
        assertTrue(Waits.until(push2::isChecked, 20000));
        push2.performClick();
        assertTrue(Waits.until(() -> db.getDevices().get(0).eventNotification == 0, 20000));
        assertFalse(push2.isChecked());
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
