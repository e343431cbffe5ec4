package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.AddCameraNavigationTypeActivity;
import com.calvirio.commonlib.activity.dg.DgLiveViewActivity;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.db.DatabaseManager;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The add-camera guide picture plays the model's setup video in the system player; the live view's guide overlay shows once. */
@RunWith(RobolectricTestRunner.class)
public class SetupVideoTest {

    @Before
    public void setUp() {
        // Clearing first leaves the guide flag as the only stored preference, whatever an earlier
        // test saved.
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    @After
    public void tearDown() {
        // The camera list is cached; nulling it makes the next test load it again from its own
        // database.
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void theGuidePictureOpensTheSetupVideoOfTheChosenModel() {
        Application app = RuntimeEnvironment.getApplication();
        // the add-camera step that knows the camera's UID (scanned or typed) opens the setup choice
        Intent add = new Intent(app, AddCameraNavigationTypeActivity.class).putExtra("camera_uid", "T8RK4M2N9PZV7XWA111A")
                .putExtra("camera_model", "T8810");
        AddCameraNavigationTypeActivity nav = Robolectric.buildActivity(AddCameraNavigationTypeActivity.class, add).setup().get();

        // The expected file name comes from what the screen displays rather than from the extra,
        // because the displayed text may be the localized "other" label.
        String model = ((TextView) nav.findViewById(R.id.txt_camera_model)).getText().toString();
        nav.findViewById(R.id.img_setup_guide).performClick();
        // getNextStartedActivity takes the intent the click started, so the checks below look at
        // the request sent to the system player.
        Intent video = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        // Example: a shown model of T8810 puts T8810 into the name, while a shown label equal to
        // R.string.other puts the word other. The whole URI is lowercased before the compare, so
        // the model's case does not matter.
        String name = app.getString(R.string.other).equals(model) ? "other" : model;
        assertEquals(("https://www.camera-guides.example/app/newvideo/guide_wireless_setup_" + name + "_fb_"
                + CameraModel.getLocale(app) + ".mp4").toLowerCase(), video.getData().toString());
    }

    @Test
    public void fullScreenLiveViewShowsItsGuideOverlayOnce() {
        Application app = RuntimeEnvironment.getApplication();
        new DatabaseManager(app).addDevice("Yard", "DG5X7P2L9QW4ZC8N111A", "", "", "admin", "admin", 0, 0, "", 0, "", 0,
                "DG-IPC-01", IMyCamera.Supllier.DG);
        // Dropping the cached list after the insert makes the live view load it again and find the
        // new DG camera by its UID.
        TwsDataValue.setCameraListNull();
        Intent intent = new Intent(app, DgLiveViewActivity.class).putExtra("camera_uid", "DG5X7P2L9QW4ZC8N111A");
        ActivityController<DgLiveViewActivity> controller = Robolectric.buildActivity(DgLiveViewActivity.class, intent).setup();
        DgLiveViewActivity live = controller.get();
        ViewGroup decor = (ViewGroup) live.getWindow().getDecorView();
        // This is the decor view's child count before any overlay, the baseline for every check
        // that follows.
        int layers = decor.getChildCount();

        live.findViewById(R.id.btn_fullscreen).performClick();
        // The button alone does not rotate the screen under Robolectric; this configuration change
        // delivers the landscape layout that adds the overlay.
        controller.configurationChange(landscape(live));
        // the landscape layout points at the talk/listen buttons once (TwsTools.showGuideView)
        assertEquals(layers + 1, decor.getChildCount());
        View overlay = decor.getChildAt(layers);   // a tap takes the overlay away
        // A full press, down and then up at the same point ten time units later, counts as a tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // The removal runs only after the main looper is idled, so the count is checked after
        // that.
        ShadowLooper.idleMainLooper();
        assertEquals(layers, decor.getChildCount());

        // Going back to portrait and into landscape again checks the once-only rule: the decor
        // view keeps its baseline count.
        live.findViewById(R.id.btn_exit).performClick();
        controller.configurationChange(portrait(live));
        live.findViewById(R.id.btn_fullscreen).performClick();
        controller.configurationChange(landscape(live));
        assertEquals(layers, decor.getChildCount());
    }

    /**
     * Copies the activity's current configuration, so only the orientation differs in the change
     * passed to the controller.
     */
    private static Configuration landscape(Activity a) {
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return c;
    }

    private static Configuration portrait(Activity a) {
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_PORTRAIT;
        return c;
    }
}
