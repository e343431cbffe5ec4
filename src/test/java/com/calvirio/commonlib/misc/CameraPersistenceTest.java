/*
 * Checks cameras used without a cloud account. They are created and saved through the camera
 * objects, stored in the database, rebuilt from it into TwsDataValue's list, connected and set up,
 * renamed, synced and removed. A second test checks that a reboot request moves a camera into
 * rebooting. The ask helper sends one IO control request and waits for a reply of a given type
 * through a temporary listener. Each test clears preferences and the static camera list, and
 * MainActivity serves as the Context for the camera calls.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.bean.CameraState;
import com.calvirio.commonlib.bean.IIOTCListener;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.MyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A camera without an account lives in the database; on connect the camera objects set it up; replies drive their state. */
@RunWith(RobolectricTestRunner.class)
public class CameraPersistenceTest {
    private static final String GARAGE = "TH8O9L3U6TE4FV3T089A";  // FB stand-in camera, password Lux2024cam
    private static final String FRONT = "T8AP2E9J3EVJ4UYD409X";   // FB stand-in camera, password admin

    private Application app;
    private DatabaseManager db;
    private MainActivity main;

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseManager(app);
        TwsDataValue.setCameraListNull();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /**
     * Reading cameraList rebuilds the list when it was cleared. Returns null if no camera has the
     * UID, which the removal check relies on.
     */
    private IMyCamera inList(String uid) {
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equals(uid)) return c;
        }
        return null;
    }

    /** Sends a request and waits for the reply type. */
    private static byte[] ask(IMyCamera camera, int type, byte[] data, int replyType) {
        // Only receiveIOCtrlData acts; each reply of the wanted type overwrites the last, so the
        // newest one is returned.
        AtomicReference<byte[]> reply = new AtomicReference<>();
        IIOTCListener listener = new IIOTCListener() {
            public void receiveChannelInfo(IMyCamera c, int ch, int code) { }
            public void receiveSessionInfo(IMyCamera c, int code) { }
            public void receiveFrameInfo(IMyCamera c, int ch, long b, int f, int o, int i, int l) { }
            public void receiveFrameData(IMyCamera c, int ch, Bitmap bmp) { }
            public void receiveRecordingData(IMyCamera c, int ch, int t, String p) { }
            public void receiveIOCtrlData(IMyCamera c, int ch, int t, byte[] d) {
                if (t == replyType) reply.set(d);
            }
            public void initSendAudio(IMyCamera c, boolean b) { }
            public void receiveRGBData(IMyCamera c, int ch, byte[] rgb, int w, int h) { }
            public void receiveOriginalFrameData(IMyCamera c, int ch, byte[] buf, int len, byte[] info, int infoLen) { }
        };
        camera.registerIOTCListener(listener);
        camera.sendIOCtrl(0, type, data);
        assertTrue(Waits.until(() -> reply.get() != null, 5000));
        // Unregistered after the wait so later replies no longer reach this listener.
        camera.unregisterIOTCListener(listener);
        return reply.get();
    }

    @Test
    public void aSavedCameraComesBackFromTheDatabaseConnectsAndIsSetUp() {
        IMyCamera garage = IMyCamera.MyCameraFactory.shareInstance().createCamera("Garage", GARAGE, "admin", "Lux2024cam");
        // CloudAccounts.await blocks until the handler gets an answer; code 0 is expected here.
        assertEquals(0, CloudAccounts.await(h -> garage.save(main, h)).getCode());
        assertEquals(0, CloudAccounts.await(h -> garage.save(main, h)).getCode());   // a second save adds nothing
        List<DatabaseManager.DeviceRow> rows = db.getDevices();
        assertEquals(1, rows.size());
        assertEquals("Garage", rows.get(0).nickName);
        assertEquals(GARAGE, rows.get(0).uid);
        assertNotEquals("Lux2024cam", rows.get(0).viewPassword);   // kept encoded

        // the next start builds the list from the database (name, UID and password each in its place)
        TwsDataValue.setCameraListNull();
        // With the list cleared, this rebuilds it from the database rows.
        IMyCamera loaded = inList(GARAGE);
        assertNotNull(loaded);
        assertTrue(loaded instanceof MyCamera);
        assertEquals("Garage", loaded.getNickName());
        // The password reads back as given, although the row stores it encoded.
        assertEquals("Lux2024cam", loaded.getPassword());
        assertTrue(Waits.until(loaded::isConnected, 10000));

        // on connect: device info (816 -> 817) gives the function flags; the clock is set over NTP (8228 -> 8229 -> 8230)
        assertTrue(Waits.until(loaded::hasSetFunctionFlag, 5000));
        // Each round sends a new time request and parses its reply; polling repeats until the
        // reply's adjustFlg is 1, within 5 s.
        assertTrue(Waits.until(() -> new AVIOCTRLDEFs.SMsgAVIoctrlTime(
                ask(loaded, 8228, AVIOCTRLDEFs.SMsgAVIoctrlGetTimeReq.parseContent(true), 8229)).adjustFlg == 1, 5000));

        // rename and push switch are written back without an account
        loaded.setNickName("Side gate");
        assertEquals(0, CloudAccounts.await(h -> loaded.syncName2Server(main, h)).getCode());
        loaded.setPushOpen(true);
        // sync2Db writes the push switch; the row's eventNotification then reads 1.
        assertTrue(loaded.sync2Db(main));
        assertEquals("Side gate", db.getDevices().get(0).nickName);
        assertEquals(1, db.getDevices().get(0).eventNotification);

        // Removing deletes the row and drops the camera from the list.
        assertEquals(0, CloudAccounts.await(h -> loaded.remove(main, h)).getCode());
        assertTrue(db.getDevices().isEmpty());
        assertNull(inList(GARAGE));
    }

    @Test
    public void aRebootReplyAndTheDroppedSessionMarkTheCameraRebooting() {
        db.addDevice("Front", FRONT, "", "", "admin", "admin", 0, 0, "", 0, "", 0, "T8810", IMyCamera.Supllier.FB);
        // Cleared so the next read of the list includes the row just added.
        TwsDataValue.setCameraListNull();
        IMyCamera front = inList(FRONT);
        assertTrue(Waits.until(front::isConnected, 10000));
        front.sendIOCtrl(0, 8203, new byte[8]);
        // Either state is accepted, since the camera may already be past WillRebooting when first
        // polled. The next wait then needs Rebooting with the session dropped.
        assertTrue(Waits.until(() -> front.getState() == CameraState.WillRebooting || front.getState() == CameraState.Rebooting, 3000));
        assertTrue(Waits.until(() -> front.getState() == CameraState.Rebooting && !front.isConnected(), 3000));
    }
}
