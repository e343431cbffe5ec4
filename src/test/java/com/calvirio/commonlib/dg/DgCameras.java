package com.calvirio.commonlib.dg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The stand-in DG cameras put on the phone as the camera list keeps them, and a few steps the DG tests share. Not a test. */
final class DgCameras {
    /** DG-IPC-01, firmware 1.3.2.0 (the cloud offers 2.1.0.8), SD card. */
    static final String DG1 = "DG5X7P2L9QW4ZC8N111A";
    /** DG-IPC-02, firmware 1.4.2.0 (up to date), SD card. */
    static final String DG2 = "DGR3K8M5T2VB9XH6111A";

    /** DG-IPC-02 without an SD card. */
    static final String DG_NO_CARD = "DGN4C6Q8V3X5M7P2111A";

    private DgCameras() {
    }

    /** A DG camera in the phone's database (no account), the list reloaded. */
    static void onPhone(String uid, String name, String model) {
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice(name, uid, "", "", "admin", "admin",
                0, 0, "", 0, "", 0, model, IMyCamera.Supllier.DG);
        TwsDataValue.setCameraListNull();
    }

    /** Every stand-in camera as it left the factory (the stand-in keeps its devices in a static map, shared by the tests of one run). */
    static void factoryFresh() {
        TwsDataValue.setCameraListNull();
        try {
            java.lang.reflect.Field devices = Class.forName("com.tutk.IOTC.StandInDevice").getDeclaredField("devices");
            devices.setAccessible(true);
            devices.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static IMyCamera camera(String uid) {
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) return c;
        }
        return null;
    }

    static boolean connected(String uid) {
        return Waits.until(() -> camera(uid) != null && camera(uid).isConnected(), 10000);
    }

    /** Starts the screen a tap opened (the next started activity of from), checking its class. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Taps a button of the app's own dialog (CustomAlertDialog) shown last. */
    static void tapDialog(boolean ok) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.findViewById(ok ? R.id.ll_ok : R.id.ll_cancle).performClick();
    }

    /** The first ancestor of v (or v) that reacts to a tap. */
    static View row(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }
}
