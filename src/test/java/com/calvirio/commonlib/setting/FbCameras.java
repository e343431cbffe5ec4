package com.calvirio.commonlib.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.dg.DeviceSetting_DgActivity;
import com.calvirio.commonlib.activity.setting.OtherSettingActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** FB cameras of stubs/resources/tutk-devices.properties as the app's list holds them, and the way to their settings. */
final class FbCameras {
    /** FB camera with a lamp, SD card, 15200 MB */
    static final String LAMP = "TH6C3B8V2NX5QD7E111A";
    /** FB camera without lamp, SD card 30436 MB */
    static final String PLAIN = "T8RK4M2N9PZV7XWA111A";
    /** FB camera without SD card */
    static final String NO_SD = "E9HV6T4W8RJ2KM3S111A";

    private FbCameras() {
    }

    /** Puts the camera in the database, reloads the list and connects it as the live view would. */
    static IMyCamera connected(String uid) {
        String pwd = LAMP.equals(uid) ? "Lux2024cam" : "admin";
        String model = LAMP.equals(uid) ? "TH661" : PLAIN.equals(uid) ? "T8810" : "T8880";
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Yard", uid, "", "", "admin", pwd,
                0, 0, "", 0, "", 0, model, null);
        TwsDataValue.setCameraListNull();
        IMyCamera camera = null;
        for (IMyCamera c : TwsDataValue.cameraList()) {
            if (c.getUid().equalsIgnoreCase(uid)) camera = c;
        }
        camera.connect();
        final IMyCamera cam = camera;
        assertTrue(Waits.until(() -> cam.isConnected() && (!LAMP.equals(uid) || cam.hasLamp()), 8000));
        return camera;
    }

    /** Waits until the screen's loading dialog is gone: the camera's answer has been shown. */
    static void loaded(BaseAppCompatActivity screen) {
        assertTrue(Waits.until(() -> !screen.isLoadingShow(), 5000));
    }

    static Intent extras(String uid) {
        return new Intent().putExtra("camera_uid", uid);
    }

    /** The camera's settings, as the camera list's setting button opens them. */
    static DeviceSetting_DgActivity settings(String uid) {
        return Robolectric.buildActivity(DeviceSetting_DgActivity.class,
                extras(uid).setClass(RuntimeEnvironment.getApplication(), DeviceSetting_DgActivity.class)).setup().get();
    }

    static OtherSettingActivity otherSettings(String uid) {
        return open(settings(uid), R.id.ll_setCameraOther, OtherSettingActivity.class);
    }

    /** Clicks a row of a screen and starts the screen it asks for, as the system would. */
    static <T extends Activity> T open(Activity from, int rowId, Class<T> screen) {
        return start(from, rowId, screen).get();
    }

    /** As open, keeping the controller (to come back to the screen: pause().resume()). */
    static <T extends Activity> ActivityController<T> start(Activity from, int rowId, Class<T> screen) {
        from.findViewById(rowId).performClick();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }
}
