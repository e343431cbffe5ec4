/*
 * Robolectric tests that drive the app's camera screens and camera objects against a local cloud
 * server, then read back what the server stored. Each test signs up and logs in an account through
 * CloudAccounts, builds MainActivity and makes cameras through the camera factory. Saves, renames
 * and deletes go through activities, and their later effects are polled with Waits.until. Server
 * state is read with a user request for the account's cameras. The app keeps its camera list in
 * TwsDataValue statics that outlive a test, so setUp and tearDown null it on both sides.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRSettingActivity;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.dg.DgLiveViewActivity;
import com.calvirio.commonlib.activity.dg.SystemSetting_DgActivity;
import com.calvirio.commonlib.activity.setting.EditDeviceActivity;
import com.calvirio.commonlib.addcamera.AddCameraQrTest;
import com.calvirio.commonlib.base.TwsTools;
import com.calvirio.commonlib.bean.DgCamera;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.MyCamera;
import com.calvirio.commonlib.bean.TutkCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;
import com.calvirio.commonlib.viewmodel.TenvisApiResultModel;
import com.p2p.tutk.AVAPIsEx;
import com.tutk.IOTC.StandInQrScan;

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

/** With an account, a camera is created on the server, renamed and deleted there (the screens' common base on the way); on login and at each start the account's cameras come back from it. */
@RunWith(RobolectricTestRunner.class)
public class CloudCamerasTest {
    /**
     * Applied once around the whole class rather than per test, so whatever the server keeps lasts
     * from one test to the next; each test therefore signs up its own email and uses its own UIDs.
     */
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    /**
     * inList matches UIDs ignoring case; the server is expected to echo this same string back as
     * the camera's cid.
     */
    private static final String YARD = "DG5X7P2L9QW4ZC8N111A";   // DG stand-in camera
    /**
     * The test never creates this camera itself: it appears in the app only after the QR screen's
     * code is shown to it and the setup screens finish.
     */
    private static final String PORCH = "DGNEWQ4H7L2M9S3K111AXYZ";  // factory-new DG stand-in camera (QR setup)
    private static final String FRONT = "T8RK4M2N9PZV7XWA111A";  // FB stand-in camera

    private Application app;
    /**
     * Reassigned whenever a test builds the main screen again, so it always points at the latest
     * instance.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Wiping preferences removes any stored flags from earlier tests; IS_SHOW_GUIDE then marks
        // the guide as seen, so MainActivity does not open the guide first.
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        // Drops the camera list the app keeps in a static, so cameras from an earlier test cannot
        // be found by inList.
        TwsDataValue.setCameraListNull();
    }

    @After
    public void tearDown() {
        // Done again after the test so the next test class also starts without this class's
        // cameras.
        TwsDataValue.setCameraListNull();
    }

    /**
     * Asks the server for the logged-in account's cameras with a 20 s timeout, fails unless the
     * code is 0, and returns the "mine" array; callers read index 0 because at most one camera
     * sits there when they read it.
     */
    private JSONArray serverCameras() throws Exception {
        TenvisApiResultModel r = CloudAccounts.await(h -> new TenvisApiHttpUtil().getByUser(app, "https://api.camcloud.example/api/User/Cameras", 20000, h));
        assertEquals(0, r.getCode());
        return r.getDataByJSONObject().getJSONArray("mine");
    }

    /**
     * Returns the camera object in the app's list with that UID, or null; tests compare the result
     * with == to prove the very object that was saved was added.
     */
    private IMyCamera inList(String uid) {
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) return c;
        }
        return null;
    }

    @Test
    public void aConnectedDgCameraIsCreatedOnTheServerSyncedRenamedAndDeleted() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "owner@mail.example");
        // The main screen is built because save takes it as its first argument.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a DG camera that has connected holds its device info when it is saved
        IMyCamera yard = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Yard", YARD, "admin", "admin");
        // connect answers asynchronously, so the device info is polled for up to 10 s; the model
        // the server records, DG-IPC-01, is checked further down.
        yard.connect();
        assertTrue(Waits.until(() -> ((TutkCamera) yard).getDeviceInfo() != null, 10000));
        // CloudAccounts.await blocks until save's callback hands over the result.
        TenvisApiResultModel saved = CloudAccounts.await(h -> yard.save(main, h));
        assertEquals(0, saved.getCode());
        assertTrue(inList(YARD) == yard);
        // the camera password is the one derived from the secret key the server keeps for it, a key that the
        // account id alone doesn't give again
        JSONObject onServer = serverCameras().getJSONObject(0);
        // The server holds the key encoded in cPassword; decoding it gives the secret, from which
        // the camera password is derived together with the UID.
        String secret = AVAPIsEx.decodePassword(app, onServer.getString("cPassword"));
        assertEquals(secret, yard.getSecretKey());
        assertEquals(TwsTools.getCameraPwd(secret, YARD), yard.getPassword());
        assertNotEquals(TwsTools.getCameraPwdSecretKey(new DatabaseManager(app).getAccount().getId()), secret);
        assertEquals(YARD, onServer.getString("cid"));
        assertEquals("Yard", onServer.getString("ipcName"));
        assertEquals("DG-IPC-01", onServer.getString("cameraModel"));
        // Type 1 is what the server records for a camera created with the DG supplier.
        assertEquals(1, onServer.getInt("cameraType"));

        // rename on the edit screen
        Intent withUid = new Intent().putExtra("camera_uid", YARD);
        // The screen is given the camera by its UID in the camera_uid extra; each screen gets its
        // own Intent copy.
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, new Intent(withUid)).setup().get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Back yard");
        // The screen finishes only once the rename is done, so isFinishing is what the wait
        // watches; the third test shows it stays open on a refusal.
        edit.findViewById(R.id.btn_next).performClick();
        assertTrue(Waits.until(edit::isFinishing, 10000));
        assertEquals("Back yard", serverCameras().getJSONObject(0).getString("ipcName"));

        // delete from the settings screen: confirm, the server drops it, 1.5 s later back to the list
        DeviceSetting_DgActivity settings = Robolectric.buildActivity(DeviceSetting_DgActivity.class, new Intent(withUid)).setup().get();
        // The delete button opens a confirmation dialog, and ll_ok is its confirm button.
        settings.findViewById(R.id.btn_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ll_ok).performClick();
        // The main looper's clock moves only when idled, so each poll advances it 100 ms; that
        // lets the delayed return run within the 10 s wait.
        assertTrue(Waits.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // the list is left 1.5 s after the server's answer
            return inList(YARD) == null;
        }, 10000));
        // The server's list is empty again, so the delete reached the server and not just the
        // app's list.
        assertEquals(0, serverCameras().length());
        // The return is a new start of MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which brings an
        // existing main screen forward and closes the screens above it.
        Intent back = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // A success toast is shown and the loading indicator is hidden by the time the screen
        // leaves.
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isLoadingShow());
    }

    @Test
    public void onLoginTheAccountsFbAndDgCamerasComeBackOnlineAsWhatTheyAreAndAResetCameraRefusesTheCloudPassword() throws Exception {
        // added earlier with the account: the FB camera connected, then saved; the DG camera through the QR flow; then logged out
        CloudAccounts.signUpAndLogIn(app, "home@mail.example");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IMyCamera fb = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.FB, "Front", FRONT, "admin", "admin");
        // The FB camera takes the same connect-then-save path as the DG camera in the first test.
        fb.connect();
        assertTrue(Waits.until(() -> ((TutkCamera) fb).getDeviceInfo() != null, 10000));
        assertEquals(0, CloudAccounts.await(h -> fb.save(main, h)).getCode());
        // The Wi-Fi name and password go in as extras; the screen then shows a QR image.
        AddCameraScanQRActivity qr = Robolectric.buildActivity(AddCameraScanQRActivity.class,
                new Intent().putExtra("ssid", "Home-5G").putExtra("password", "home-secret")).setup().get();
        // The shown image is decoded back to its text and handed to the scan helper as if camera
        // PORCH had read it; show returns true when the code is accepted.
        assertTrue(StandInQrScan.show(PORCH, AddCameraQrTest.decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap())));
        // peek only looks at the recorded start; getNextStartedActivity then takes that intent to
        // build the setting screen.
        assertTrue(Waits.until(() -> Shadows.shadowOf(qr).peekNextStartedActivity() != null, 5000));
        AddCameraScanQRSettingActivity setting = Robolectric.buildActivity(AddCameraScanQRSettingActivity.class,
                Shadows.shadowOf(qr).getNextStartedActivity()).setup().get();
        // Up to 20 s in 20 ms idles while the camera joins; the setting screen then starts the
        // naming screen.
        assertTrue(Waits.until(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the screen's clock runs no faster than the camera's
            return Shadows.shadowOf(setting).peekNextStartedActivity() != null;
        }, 20000));
        AddCameraSetNameActivity name = Robolectric.buildActivity(AddCameraSetNameActivity.class,
                Shadows.shadowOf(setting).getNextStartedActivity()).setup().get();
        ((EditText) name.findViewById(R.id.edtNickName)).setText("Porch");
        // Saving the name ends the QR flow by starting MainActivity, which is checked next.
        name.findViewById(R.id.btn_next).performClick();
        assertTrue(Waits.until(() -> Shadows.shadowOf(name).peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(name).getNextStartedActivity().getComponent().getClassName());
        // Removing the stored account and the app list acts as a logout, while both cameras stay
        // on the server under that account.
        new DatabaseManager(app).removeAccount();
        TwsDataValue.setCameraListNull();

        // log in from the profile tab; the cameras come back from the cloud
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The email row on the profile tab starts the login screen, built from the intent main
        // recorded.
        main.findViewById(R.id.tab_profile).performClick();
        main.findViewById(R.id.ll_email).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.edt_account)).setText("home@mail.example");
        ((EditText) login.findViewById(R.id.edt_pwd)).setText("Secret123");
        // After a successful login the login screen starts MainActivity, and built from that
        // intent its list already counts both cameras without any wait.
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(Waits.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null, 20000));
        main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) main.findViewById(R.id.lst_camera)).getAdapter().getCount());
        // the app started again, the account still stored: the list loads the account's cameras from the cloud
        TwsDataValue.setCameraListNull();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lst_camera);
        // Here the list fills only after the cloud answers, hence the wait for a count of 2.
        assertTrue(Waits.until(() -> list.getAdapter().getCount() == 2, 10000));
        IMyCamera front = inList(FRONT), porch = inList(PORCH);
        // The sync recreates each camera as the class for its supplier: the FB one as MyCamera,
        // the DG one as DgCamera.
        assertTrue(front instanceof MyCamera && porch instanceof DgCamera);
        String online = main.getString(R.string.camera_state_connected);
        // The state is read from a freshly built card, so it shows what the list would display for
        // each camera at that moment.
        assertTrue(Waits.until(() -> online.equals(state(list, front)) && online.equals(state(list, porch)), 15000));

        // the DG card plays in the DG live view; the FB card's settings read the camera
        card(list, porch).findViewById(R.id.btn_play).performClick();
        Intent play = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DgLiveViewActivity.class.getName(), play.getComponent().getClassName());
        DgLiveViewActivity live = Robolectric.buildActivity(DgLiveViewActivity.class, play).setup().get();
        TextView size = live.findViewById(R.id.txt_videoQuality);
        // The size text reads digits x digits only after video has arrived, which is how the wait
        // knows frames are flowing.
        assertTrue("video frame", Waits.until(() -> size.getText().toString().matches("\\d+ x \\d+"), 10000));
        // The FB camera's settings button also opens DeviceSetting_DgActivity, whose UID row and
        // Wi-Fi row are then read.
        card(list, front).findViewById(R.id.btn_item_setting).performClick();
        DeviceSetting_DgActivity settings = Robolectric.buildActivity(DeviceSetting_DgActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(FRONT, ((TextView) settings.findViewById(R.id.txt_uid)).getText().toString());
        TextView wifi = settings.findViewById(R.id.txt_camera_wifi);
        // The Wi-Fi name comes from the camera itself, so the wait covers a full round trip to it.
        assertTrue(Waits.until(() -> "StandIn-WiFi".equals(wifi.getText().toString()), 10000));

        // factory reset from the DG system settings: the camera forgets the cloud's password
        SystemSetting_DgActivity system = Robolectric.buildActivity(SystemSetting_DgActivity.class,
                new Intent().putExtra("camera_uid", PORCH)).setup().get();
        // The reset row asks for confirmation first, confirmed through the dialog's ll_ok.
        system.findViewById(R.id.ll_system_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_ok).performClick();
        assertTrue(Waits.until(porch::isPasswordWrong, 20000));   // back up, it refuses the password the app has
    }

    /**
     * Builds a new row view for the camera from the adapter at the camera's index in
     * TwsDataValue.cameraList(), relying on the adapter keeping that list's order; indexOf gives
     * -1 for a camera not in the list.
     */
    private static View card(ListView list, IMyCamera camera) {
        return list.getAdapter().getView(TwsDataValue.cameraList().indexOf(camera), null, list);
    }

    /**
     * The camera's state text as its card shows it.
     */
    private static String state(ListView list, IMyCamera camera) {
        return ((TextView) card(list, camera).findViewById(R.id.txt_state)).getText().toString();
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        CloudAccounts.signUpAndLogIn(app, "first@mail.example");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This camera is saved without connecting first, and the first account's save still
        // returns 0.
        IMyCamera first = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Shed", "DGR3K8M5T2VB9XH6111A", "admin", "admin");
        assertEquals(0, CloudAccounts.await(h -> first.save(main, h)).getCode());

        // another account can't add a camera bound to the first one (105, no message)
        CloudAccounts.signUpAndLogIn(app, "second@mail.example");
        TwsDataValue.setCameraListNull();
        IMyCamera again = IMyCamera.MyCameraFactory.shareInstance().createCamera(IMyCamera.Supllier.DG, "Shed", "DGR3K8M5T2VB9XH6111A", "admin", "admin");
        assertEquals(105, CloudAccounts.await(h -> again.save(main, h)).getCode());
        // A refused save does not add the camera to the app's list.
        assertTrue(inList("DGR3K8M5T2VB9XH6111A") == null);

        // renaming a camera the server does not know: "Camera not found", the old name stays
        TwsDataValue.addCamera(again);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class,
                new Intent().putExtra("camera_uid", "DGR3K8M5T2VB9XH6111A")).setup().get();
        ((EditText) edit.findViewById(R.id.edtNickName)).setText("Barn");
        edit.findViewById(R.id.btn_next).performClick();
        // The refusal shows the camera-not-found toast; the nickname keeps its old value and the
        // screen stays open for another try.
        assertTrue(Waits.until(() -> app.getString(R.string.tip_camera_not_found).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("Shed", again.getNickName());
        assertFalse(edit.isFinishing());
    }
}
