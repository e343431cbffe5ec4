package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.setting.EditDeviceActivity;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stub.cloud.StubServerRule;

/** J72: with an account, a camera is created on the server, synced back, renamed and deleted there (J77's base UI on the way). */
@RunWith(RobolectricTestRunner.class)
public class CloudCamerasTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    private static final String YARD = "DG5X7P2L9QW4ZC8N111A";   // DG stand-in camera

    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        TwsDataValue.setCameraListNull();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    private JSONArray serverCameras() throws Exception {
        TenvisApiResultModel r = CloudAccounts.await(h -> new TenvisApiHttpUtil().getByUser(app, "https://api.camcloud.example/api/User/Cameras", 20000, h));
        assertEquals(0, r.getCode());
        return r.getDataByJSONObject().getJSONArray("mine");
    }

    private IMyCamera inList(String uid) {
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) return c;
        }
        return null;
    }

    @Test
    public void aConnectedDgCameraIsCreatedOnTheServerSyncedRenamedAndDeleted() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "owner@mail.example");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a DG camera that has connected holds its device info when it is saved (S2)
        IMyCamera yard = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Yard", YARD, "admin", "admin");
        yard.connect();
        assertTrue(Waits.until(() -> ((TutkCamera) yard).getDeviceInfo() != null, 10000));
        TenvisApiResultModel saved = CloudAccounts.await(h -> yard.save(main, h));
        assertEquals(0, saved.getCode());
        assertTrue(inList(YARD) == yard);
        // the camera password is the one derived from the secret key the server keeps for it
        String secret = TwsTools.getCameraPwdSecretKey(new DatabaseManager(app).getAccount().getId());
        assertEquals(secret, yard.getSecretKey());
        assertEquals(TwsTools.getCameraPwd(secret, YARD), yard.getPassword());
        JSONObject onServer = serverCameras().getJSONObject(0);
        assertEquals(YARD, onServer.getString("cid"));
        assertEquals("Yard", onServer.getString("ipcName"));
        assertEquals("DG-IPC-01", onServer.getString("cameraModel"));
        assertEquals(1, onServer.getInt("cameraType"));

        // sync: the list is rebuilt from the server
        TwsDataValue.setCameraListNull();
        assertEquals(0, CloudAccounts.await(h -> SyncServerDataUtils.getDataFromCloud(main, true, h)).getCode());
        IMyCamera synced = inList(YARD);
        assertNotNull(synced);
        assertEquals("Yard", synced.getNickName());
        assertEquals(secret, synced.getSecretKey());
        assertFalse(synced.isShareFrom());
        assertEquals(1, synced.getCameraSource());

        // rename on the edit screen
        Intent withUid = new Intent().putExtra("camera_uid", YARD);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, new Intent(withUid)).setup().get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Back yard");
        edit.findViewById(R.id.btn_next).performClick();
        assertTrue(Waits.until(edit::isFinishing, 10000));
        assertEquals("Back yard", serverCameras().getJSONObject(0).getString("ipcName"));

        // delete from the settings screen: confirm, the server drops it, 1.5 s later back to the list
        DeviceSetting_DgActivity settings = Robolectric.buildActivity(DeviceSetting_DgActivity.class, new Intent(withUid)).setup().get();
        settings.findViewById(R.id.btn_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ll_ok).performClick();
        assertTrue(Waits.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the list is left 1.5 s after the server's answer
            return inList(YARD) == null;
        }, 10000));
        assertEquals(0, serverCameras().length());
        Intent back = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isLoadingShow());
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "first@mail.example");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IMyCamera first = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Shed", "DGR3K8M5T2VB9XH6111A", "admin", "admin");
        assertEquals(0, CloudAccounts.await(h -> first.save(main, h)).getCode());

        // another account can't add a camera bound to the first one (105, no message)
        CloudAccounts.signUpAndLogIn(app, "second@mail.example");
        TwsDataValue.setCameraListNull();
        IMyCamera again = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Shed", "DGR3K8M5T2VB9XH6111A", "admin", "admin");
        assertEquals(105, CloudAccounts.await(h -> again.save(main, h)).getCode());
        assertTrue(inList("DGR3K8M5T2VB9XH6111A") == null);

        // renaming a camera the server does not know: "Camera not found", the old name stays
        TwsDataValue.addCamera(again);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent().putExtra("camera_uid", "DGR3K8M5T2VB9XH6111A")).setup().get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Barn");
        edit.findViewById(R.id.btn_next).performClick();
        assertTrue(Waits.until(() -> app.getString(R.string.tip_camera_not_found).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Shed", again.getNickName());
        assertFalse(edit.isFinishing());
    }
}
