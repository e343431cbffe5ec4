/*
 * Robolectric tests walk the QR pairing screens in order, opening each activity with the intent
 * its predecessor started, filling its fields, clicking, and checking where the flow goes next.
 * The tests share the SPUtils preferences, the static camera state in TwsDataValue, the Wi-Fi name
 * held by Flow and the device database. Each test needs setUp to run before it and tearDown after
 * it. The first test runs the whole flow to a connected camera in the main list. The second forces
 * the two failure screens. decode is a helper that reads the QR code shown on screen, and
 * CloudCamerasTest uses it too.
 */
package com.calvirio.commonlib.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.AddCameraChangePasswordActivity;
import com.calvirio.commonlib.activity.AddCameraNoteActivity;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessSettingFailActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRSettingActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.IOTC.StandInQrScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** DG QR pairing: the phone shows the home Wi-Fi as a QR code, the camera joins and answers, it is connected and registered. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraQrTest {
    private static final String UID = "DGNEWQ4H7L2M9S3K111AXYZ";

    @Before
    public void setUp() throws Exception {
        // Resets the simulated phone before anything else, so the preferences cleared next belong
        // to a fresh state.
        Flow.newPhone();
        SPUtils.getInstance().clear();
        // Set after clear, so each test starts with this single flag in preferences.
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    @After
    public void tearDown() {
        // The camera list and try-connect camera are static, so they are emptied here to keep one
        // test's cameras from leaking into the next.
        TwsDataValue.setCameraListNull();
        TwsDataValue.setTryConnectcamera(null);
        Flow.wifi(null);
    }

    /** Without an account: the camera reads the QR code, answers with the token, is connected, stored, named, given a password, and connects from the list. */
    @Test
    public void cameraReadsTheQrCodeAnswersAndIsStoredNamedAndConnects() throws Exception {
        // The Wi-Fi name has to be set before the note screen opens, because the QR payload
        // checked below must carry "Home-5G".
        Flow.wifi("Home-5G");
        // Flow.chooseMethod builds the intent with no model and the QR method, so the flow starts
        // at the power-on note.
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod(UID, null, R.string.title_config_qrcode));
        note.findViewById(R.id.btn_music_heard).performClick();
        AddDeviceWirelessActivity wifi = Flow.open(AddDeviceWirelessActivity.class, shadowOf(note).getNextStartedActivity());
        ((android.widget.EditText) wifi.findViewById(R.id.edit_password)).setText("home-secret");
        wifi.findViewById(R.id.btn_next).performClick();

        AddCameraScanQRActivity qr = Flow.open(AddCameraScanQRActivity.class, shadowOf(wifi).getNextStartedActivity());
        // Reads back the exact bitmap in img_qrcode, so the assertion checks the pixels the user
        // would see and not just the string that was encoded.
        String shown = decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap());
        // The decoded text is the failure message, so a mismatch prints the whole payload; the
        // spacing around " : " must match exactly.
        assertTrue(shown, shown.contains("\"s\" : \"Home-5G\"") && shown.contains("\"p\" : \"home-secret\""));
        // StandInQrScan.show takes the UID and the decoded text, and it must return true before
        // the scan screen can move on.
        assertTrue(StandInQrScan.show(UID, shown));
        Intent toSetting = Flow.next(qr, 5000);
        assertEquals(AddCameraScanQRSettingActivity.class.getName(), Flow.target(toSetting));
        // The camera UID travels under the platform key Intent.EXTRA_UID rather than "camera_uid".
        assertEquals(UID, toSetting.getStringExtra(Intent.EXTRA_UID));

        AddCameraScanQRSettingActivity setting = Flow.open(AddCameraScanQRSettingActivity.class, toSetting);
        Intent[] toName = new Intent[1];
        // The lambda can only capture effectively final locals, so the started intent is written
        // into a one-element array and read back after Flow.running returns.
        assertTrue(Flow.running(() -> (toName[0] = shadowOf(setting).getNextStartedActivity()) != null, 20000));
        assertEquals(AddCameraSetNameActivity.class.getName(), Flow.target(toName[0]));
        // The device is already in the database before naming starts, with exactly one row.
        assertEquals(1, new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices().size());
        // still naming a minute later: the countdown does not open the failure screen
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(shadowOf(setting).getNextStartedActivity());

        AddCameraSetNameActivity name = Flow.open(AddCameraSetNameActivity.class, toName[0]);
        ((EditText) name.findViewById(R.id.edtNickName)).setText("Porch");
        name.findViewById(R.id.btn_next).performClick();
        Intent toPassword = Flow.next(name, 5000);
        assertEquals(AddCameraChangePasswordActivity.class.getName(), Flow.target(toPassword));
        AddCameraChangePasswordActivity password = Flow.open(AddCameraChangePasswordActivity.class, toPassword);
        ((EditText) password.findViewById(R.id.edit_cameraNewPassword)).setText("Porch2027");
        ((EditText) password.findViewById(R.id.edit_cameraConfirmPassword)).setText("Porch2027");
        password.findViewById(R.id.btn_continue).performClick();
        assertEquals(MainActivity.class.getName(), Flow.target(Flow.next(password, 8000)));

        // Empties the static list before MainActivity opens, so the row checked below is not the
        // list left over from pairing.
        TwsDataValue.setCameraListNull();
        MainActivity main = Flow.open(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.lst_camera);
        assertEquals("Porch", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_nikename)).getText().toString());
        // cameraList() is read after MainActivity has opened, and the camera in it must reach
        // connected within the 8000 limit.
        assertTrue(Waits.until(TwsDataValue.cameraList().get(0)::isConnected, 8000));
    }

    /** No camera answering ends after the countdown with code 101; a save the server cannot take offers a retry, then the failure screen with that code. */
    @Test
    public void countdownAndUnreachableServerEndOnTheFailureScreen() {
        // Opening the setting screen directly with a UID, a "t" token and configType 0 skips the
        // scan screens.
        AddCameraScanQRSettingActivity nobody = Flow.open(AddCameraScanQRSettingActivity.class,
                new Intent().putExtra(Intent.EXTRA_UID, "ZZZZ0000ZZZZ0000111AXYZ").putExtra("t", "abcde1").putExtra("configType", 0));
        // Advancing 62 s of main-looper time lets the countdown run out with nothing answering,
        // one second more than the first test idles.
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        Intent toFail = shadowOf(nobody).getNextStartedActivity();
        // The default of 0 makes a missing extra fail the check rather than pass it.
        assertEquals(101, toFail.getIntExtra("error_type", 0));
        AddDeviceWirelessSettingFailActivity fail = Flow.open(AddDeviceWirelessSettingFailActivity.class, toFail);
        assertEquals(fail.getString(R.string.tip_add_camera_ap_reset), ((TextView) fail.findViewById(R.id.txt_msg)).getText().toString());

        // logged in, but the cloud is out of reach (no server in this class)
        new DatabaseManager(RuntimeEnvironment.getApplication()).saveAccount("10001", "far@example.com", "auth", "refresh");
        AddCameraScanQRSettingActivity setting = Flow.open(AddCameraScanQRSettingActivity.class,
                new Intent().putExtra(Intent.EXTRA_UID, "STUBDG00000000000000002").putExtra("t", "abcde2").putExtra("configType", 0));
        // After saveAccount, the save goes to the cloud; it cannot succeed, so the failure dialog
        // must appear within 15000.
        Dialog retry = Flow.dialog(setting.getString(R.string.title_add_camera_failed), 15000);
        assertNotNull(retry);
        // Declining the retry gives up; the screen then starts the failure activity with -101,
        // which shows the check-network tip instead of the reset tip that 101 gives.
        Flow.answer(retry, false);
        Intent toNetwork = shadowOf(setting).getNextStartedActivity();
        assertEquals(-101, toNetwork.getIntExtra("error_type", 0));
        AddDeviceWirelessSettingFailActivity network = Flow.open(AddDeviceWirelessSettingFailActivity.class, toNetwork);
        assertEquals(network.getString(R.string.tip_add_camera_check_network), ((TextView) network.findViewById(R.id.txt_msg)).getText().toString());
    }

    /** The text of a QR code on screen, as the camera reads it (also CloudCamerasTest). */
    public static String decode(Bitmap bitmap) throws Exception {
        // One int per pixel; a 300×300 bitmap gives 90000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed one after another with no padding.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource turns the packed ARGB values into the greyscale that ZXing's
        // binarizer needs.
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only an upright code with no surrounding
        // scene, which fits a generated bitmap. QRCodeReader.decode throws when no code is found,
        // and the method passes that on.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
