/*
 * Drives the add-camera Wi-Fi screens under Robolectric the way a user would, chaining them by
 * taking each screen's next started intent and opening the following screen with it through
 * Flow.open. Network changes are made with Flow.wifi, which also sends a connectivity broadcast so
 * open screens can react. Waits that need the camera to do work use Flow.running, which advances
 * the main looper by the real time that has passed. Static app state (the camera list, the camera
 * being tried, the active network, shared preferences) is reset around each test, so no test sees
 * another's cameras or Wi-Fi.
 */
package com.calvirio.commonlib.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.AddCameraNoteActivity;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.AddDeviceApWirelessSettingActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessApConnectionNoteActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessNoteActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessResetNoteActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessSettingActivity;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Wi-Fi setup of a factory-new camera: power-on note, Wi-Fi prompt, hotspot notes, hotspot provisioning. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraWirelessTest {

    /**
     * Flow.newPhone must run first: it drops the Application that the camera SDK and
     * ConnectionState kept from an earlier test, since each Robolectric test gets a new one.
     * Preferences are then wiped so no value from an earlier test carries over, and only
     * IS_SHOW_GUIDE is put back as true.
     */
    @Before
    public void setUp() throws Exception {
        Flow.newPhone();
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    /**
     * Clears the static camera list and the camera being tried, and leaves the phone with no
     * active network, so the next test starts with no cameras and offline unless it calls
     * Flow.wifi itself.
     */
    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
        TwsDataValue.setTryConnectcamera(null);
        Flow.wifi(null);
    }

    /** The home Wi-Fi goes to the camera over its hotspot; back on the home Wi-Fi it is reached, stored and named. */
    @Test
    public void hotspotSetupGivesTheCameraTheHomeWifiAndStoresIt() {
        // The phone is on Wi-Fi before the power-on note, and the Wi-Fi screen later shows this
        // name in its SSID field, as asserted below.
        Flow.wifi("Home-5G");
        // Picks the hotspot method on the method screen. The first six characters of this UID
        // reappear below in the hotspot name that the setting screen shows.
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod("APNEWX5K8M2Q7W4R111A", "T8810", R.string.title_config_ap));
        note.findViewById(R.id.btn_music_heard).performClick();
        Intent toWifi = shadowOf(note).getNextStartedActivity();
        // The hotspot method marks the Wi-Fi screen's intent with isApConnect; the default false
        // makes the assertion fail if the extra is missing.
        assertTrue(toWifi.getBooleanExtra("isApConnect", false));
        AddDeviceWirelessActivity wifi = Flow.open(AddDeviceWirelessActivity.class, toWifi);
        assertEquals("Home-5G", ((EditText) wifi.findViewById(R.id.edit_ssid)).getText().toString());
        ((EditText) wifi.findViewById(R.id.edit_password)).setText("home-secret");
        wifi.findViewById(R.id.btn_next).performClick();

        AddDeviceWirelessNoteActivity prompt = Flow.open(AddDeviceWirelessNoteActivity.class, shadowOf(wifi).getNextStartedActivity());
        prompt.findViewById(R.id.btnConfirmNote).performClick();
        Intent toHotspotNote = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AddDeviceWirelessApConnectionNoteActivity.class.getName(), Flow.target(toHotspotNote));
        AddDeviceWirelessApConnectionNoteActivity hotspotNote = Flow.open(AddDeviceWirelessApConnectionNoteActivity.class, toHotspotNote);
        Flow.click(hotspotNote, R.string.layout_next);

        AddDeviceApWirelessSettingActivity setting = Flow.open(AddDeviceApWirelessSettingActivity.class, shadowOf(hotspotNote).getNextStartedActivity());
        assertEquals("IPCAM-APNEWX", ((TextView) setting.findViewById(R.id.txt_ap_ssid)).getText().toString());
        // Tapping this view must produce a "Success" toast before the phone joins the camera's
        // hotspot.
        setting.findViewById(R.id.txt_title3).performClick();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Flow.wifi("IPCAM-APNEWX");
        IMyCamera camera = TwsDataValue.getTryConnectcamera();
        // Waits up to 10 s, with the looper running, for the session with the camera over its
        // hotspot to come up; a second wait then sees it drop.
        assertTrue(Flow.running(camera::isConnected, 10000));
        // the camera takes the Wi-Fi and closes its hotspot; the phone goes back to the home Wi-Fi
        assertTrue(Flow.running(() -> !camera.isConnected(), 10000));
        // Once the camera has left its hotspot, the container that asks the user to join the
        // hotspot is hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.rl_connect_ap_container).getVisibility());
        Flow.wifi("Home-5G");
        Intent[] toName = new Intent[1];
        // A one-element array carries the intent out of the lambda, which may only capture
        // effectively final locals. The wait allows 40 s for the screen to reach the camera on the
        // home Wi-Fi and start the naming screen.
        assertTrue(Flow.running(() -> (toName[0] = shadowOf(setting).getNextStartedActivity()) != null, 40000));
        assertEquals(AddCameraSetNameActivity.class.getName(), Flow.target(toName[0]));
        // Exactly one device row is stored; the reloaded list's first camera is then checked by
        // UID and must still be connected.
        assertEquals(1, new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices().size());
        IMyCamera stored = TwsDataValue.cameraList().get(0);
        assertEquals("APNEWX5K8M2Q7W4R111A", stored.getUid());
        assertTrue(stored.isConnected());
    }

    /** While the camera is not online the prompt offers the reset help after 90 s; reset done closes the help; Confirm goes on to the wireless setup. */
    @Test
    public void wifiPromptOffersTheResetHelpAndGoesOnToTheWirelessSetup() {
        Flow.wifi("Home-5G");
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod("WLNEWB3J6N9P2T5V111A", "T8810", R.string.title_config_wireless));
        note.findViewById(R.id.btn_music_heard).performClick();
        AddDeviceWirelessActivity wifi = Flow.open(AddDeviceWirelessActivity.class, shadowOf(note).getNextStartedActivity());
        wifi.findViewById(R.id.btn_next).performClick();
        AddDeviceWirelessNoteActivity prompt = Flow.open(AddDeviceWirelessNoteActivity.class, shadowOf(wifi).getNextStartedActivity());

        // Moves the main looper 91 s ahead, one second past the 90 s after which the prompt offers
        // the reset help. The dialog is then looked for for up to 1 s.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        Dialog offer = Flow.dialog(prompt.getString(R.string.dialog_msg_prompt_reset), 1000);
        assertNotNull(offer);
        Flow.answer(offer, true);
        Intent toReset = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AddDeviceWirelessResetNoteActivity.class.getName(), Flow.target(toReset));
        AddDeviceWirelessResetNoteActivity reset = Flow.open(AddDeviceWirelessResetNoteActivity.class, toReset);
        // The expected text comes from the model table entry for T8810, so the screen is checked
        // against that model's own reset notes.
        assertEquals(reset.getString(CameraModel.getCameraModelByName("T8810").getResetNotes()),
                ((TextView) reset.findViewById(R.id.textView1)).getText().toString());
        assertEquals(resetVideo("t8810"), playedVideo(reset));
        Flow.click(reset, R.string.layout_reset_done);
        // Reset done asks for confirmation first; confirming it finishes the help screen.
        Dialog tip = Flow.dialog(reset.getString(R.string.tip_add_camera_reset_dialog), 1000);
        assertNotNull(tip);
        Flow.answer(tip, true);
        assertTrue(reset.isFinishing());

        // The prompt is still open under the finished help screen, so Confirm on it continues the
        // flow.
        prompt.findViewById(R.id.btnConfirmNote).performClick();
        Intent toSetup = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AddDeviceWirelessSettingActivity.class.getName(), Flow.target(toSetup));
        // The setup intent carries the Wi-Fi that was current in this test, Home-5G.
        assertEquals("Home-5G", toSetup.getStringExtra("ssid"));
    }

    /** From the power-on note's "didn't hear": the reset picture plays the reset video of that model. */
    @Test
    public void resetHelpPlaysTheModelsResetVideo() {
        // No Wi-Fi is set here. A different model and the wired method are chosen, and the
        // expected video name follows the model, in lower case (th692).
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod("WLNEWB3J6N9P2T5V111A", "TH692", R.string.title_config_wired));
        note.findViewById(R.id.txt_music_heard_not).performClick();
        AddDeviceWirelessResetNoteActivity reset = Flow.open(AddDeviceWirelessResetNoteActivity.class, shadowOf(note).getNextStartedActivity());
        assertEquals(resetVideo("th692"), playedVideo(reset));
    }

    /**
     * Builds the expected video address from the lower-case model and the app locale from
     * CameraModel.getLocale, so the check holds in whatever locale Robolectric runs.
     */
    private static String resetVideo(String model) {
        return "https://www.camera-guides.example/app/newvideo/guide_reset_" + model + "_fb_"
                + CameraModel.getLocale(RuntimeEnvironment.getApplication()) + ".mp4";
    }

    /** Taps the reset picture: the system player is asked to play (ACTION_VIEW, video) this URL. */
    private static String playedVideo(AddDeviceWirelessResetNoteActivity reset) {
        reset.findViewById(R.id.img_setup_guide).performClick();
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        // Returns the data URI as a string so that callers can compare it with the result of
        // resetVideo.
        return video.getData().toString();
    }

    /** The Wi-Fi steps need the phone on a Wi-Fi that is no camera hotspot, and the location permission. */
    @Test
    public void powerOnNoteAsksForWifiAndLocationFirst() {
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod("WLNEWB3J6N9P2T5V111A", "T8810", R.string.title_config_wireless));
        note.findViewById(R.id.btn_music_heard).performClick();
        // No location permission is granted yet, so the first tap stops at the location dialog.
        assertNotNull(Flow.dialog(note.getString(R.string.dialog_msg_no_permission_location), 1000));

        // Granting the permission and turning location mode on pass that check. The phone is then
        // put on a network named like this camera's hotspot, IPCAM- followed by the UID's first
        // six characters.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(note.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Flow.wifi("IPCAM-WLNEWB");
        note.findViewById(R.id.btn_music_heard).performClick();
        // On a camera hotspot, the tap must show the connect-to-Wi-Fi-first dialog instead.
        assertNotNull(Flow.dialog(note.getString(R.string.alert_connect_to_wifi_first), 1000));
        // getNextStartedActivity removes each intent it returns and gives null when none are left,
        // so the loop checks every started screen; none of them may be the Wi-Fi screen.
        for (Intent started; (started = shadowOf(note).getNextStartedActivity()) != null; ) {
            assertFalse(AddDeviceWirelessActivity.class.getName().equals(Flow.target(started)));
        }
    }

    /** A camera on its hotspot that refuses the camera password asks for a reset. */
    @Test
    public void hotspotCameraRefusingThePasswordAsksForAReset() {
        // Builds the intent that the Wi-Fi screen would pass, skipping the earlier screens: the
        // method's intent plus isApConnect and the home Wi-Fi's name and password.
        Intent toSetting = Flow.chooseMethod("APPWDZ8C3V6B1N4M111A", "T8810", R.string.title_config_ap)
                .putExtra("isApConnect", true).putExtra("ssid", "Home-5G").putExtra("password", "home-secret");
        // The phone is already on this camera's hotspot when the setting screen opens.
        Flow.wifi("IPCAM-APPWDZ");
        AddDeviceApWirelessSettingActivity setting = Flow.open(AddDeviceApWirelessSettingActivity.class, toSetting);
        Dialog[] reset = new Dialog[1];
        // With 0 ms, Flow.dialog checks the latest dialog once per poll. Flow.running keeps
        // polling, with the looper advancing, for up to 10 s until the reset dialog shows.
        assertTrue(Flow.running(() -> (reset[0] = Flow.dialog(setting.getString(R.string.tip_add_camera_ap_reset), 0)) != null, 10000));
        Flow.answer(reset[0], true);
        // Confirming the reset dialog closes the setting screen.
        assertTrue(setting.isFinishing());
    }
}
