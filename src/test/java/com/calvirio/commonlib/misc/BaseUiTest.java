/*
 * Checks behaviour MainActivity gets from its base screen by feeding messages straight to
 * basehandler. These cover the not-logged-in dialog and its link to LoginActivity, and showing and
 * closing loading, which stops the screen's HTTP util. They also cover the no-loading switch and
 * the two toast kinds. A second test renames a database camera in EditDeviceActivity and expects
 * the camera_init_end broadcast and the new stored name.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.setting.EditDeviceActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.ActivityApiRequestUtil;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The common base of the screens: messages from other threads, login dialog, loading, toasts, list refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BaseUiTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /**
     * Posts a message as another thread would, then runs the main looper until idle so the handler
     * has acted before the caller asserts.
     */
    private void send(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        main.basehandler.sendMessage(msg);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void handlerMessagesShowTheLoginDialogLoadingAndToasts() {
        send(1, null);
        Dialog login = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.tip_not_login), ((TextView) login.findViewById(R.id.dialog_message)).getText().toString());
        login.findViewById(R.id.ll_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // loading: shown, then closed; closing it stops the screen's HTTP call
        TenvisApiHttpUtil http = new TenvisApiHttpUtil();
        // Handing the screen this util lets the close message below stop it, which isRunning then
        // checks.
        main.setHttpUtil(http);
        send(2, true);
        assertTrue(main.isLoadingShow());
        send(3, true);
        assertFalse(main.isLoadingShow());
        assertFalse(http.isRunning());
        // the screen's request util is the one closing the loading stops: its call ends unanswered (10000)
        int[] code = {0};
        ActivityApiRequestUtil screenUtil = new ActivityApiRequestUtil(main);
        main.dismissLoadingProgress();
        screenUtil.getByPublic("https://api.camcloud.example/api/Code/Check", r -> code[0] = r.getCode());
        // Waits up to 15 s for the callback to set any non-zero code.
        assertTrue(Waits.until(() -> code[0] != 0, 15000));
        assertEquals(10000, code[0]);
        main.setNoLoading(true);
        send(22, true);
        // With setNoLoading(true), message 22 leaves loading hidden.
        assertFalse(main.isLoadingShow());

        // toasts: 4 only while automatic toasts are on, 6 always
        main.setRequestAutoToastEnable(false);
        send(4, "quiet");
        // Null means no toast at all has been shown so far in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        send(6, "said");
        assertEquals("said", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRenamedCameraRefreshesTheListThroughTheBroadcast() {
        new DatabaseManager(app).addDevice("Front", "T8RK4M2N9PZV7XWA111A", "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", IMyCamera.Supllier.FB);
        // Clearing the list and reading it again makes it include the row just added, so
        // EditDeviceActivity finds the UID.
        TwsDataValue.setCameraListNull();
        TwsDataValue.cameraList();
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent().putExtra("camera_uid", "T8RK4M2N9PZV7XWA111A")).setup().get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Porch");
        edit.findViewById(R.id.btn_next).performClick();
        // The screen finishes once the rename is saved; polled for up to 5 s.
        assertTrue(Waits.until(edit::isFinishing, 5000));
        boolean sent = false;
        // All broadcasts are scanned since others may have been sent too; |= keeps sent true once
        // any match.
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            sent |= "camera_init_end".equals(i.getAction());
        }
        assertTrue(sent);
        assertEquals("Porch", new DatabaseManager(app).getDevices().get(0).nickName);
    }
}
