package com.calvirio.commonlib.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.AddCameraNoteActivity;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRActivity;
import com.calvirio.commonlib.activity.dg.AddCameraScanQRSettingActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.IOTC.StandInQrScan;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stub.cloud.StubServerRule;

/** DG QR pairing: the phone shows the home Wi-Fi as a QR code (J28), the camera joins and answers, it is connected and registered (J29). */
@RunWith(RobolectricTestRunner.class)
public class AddCameraQrTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    private static final String UID = "DGNEWQ4H7L2M9S3K111AXYZ";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
        TwsDataValue.setTryConnectcamera(null);
        Flow.wifi(null);
    }

    /** J28, J29: the camera reads the QR code, answers with the token, is connected, goes to the server and on to naming. */
    @Test
    public void cameraReadsTheQrCodeAnswersAndIsRegistered() throws Exception {
        String auth = Flow.login("qr@example.com");
        Flow.wifi("Home-5G");
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod(UID, null, R.string.title_config_qrcode));
        note.findViewById(R.id.btn_music_heard).performClick();
        AddDeviceWirelessActivity wifi = Flow.open(AddDeviceWirelessActivity.class, shadowOf(note).getNextStartedActivity());
        ((android.widget.EditText) wifi.findViewById(R.id.edit_password)).setText("home-secret");
        wifi.findViewById(R.id.btn_next).performClick();

        AddCameraScanQRActivity qr = Flow.open(AddCameraScanQRActivity.class, shadowOf(wifi).getNextStartedActivity());
        String shown = decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap());
        assertTrue(shown, shown.contains("\"s\" : \"Home-5G\"") && shown.contains("\"p\" : \"home-secret\""));
        assertTrue(StandInQrScan.show(UID, shown));
        Intent toSetting = Flow.next(qr, 5000);
        assertEquals(AddCameraScanQRSettingActivity.class.getName(), Flow.target(toSetting));
        assertEquals(UID, toSetting.getStringExtra(Intent.EXTRA_UID));

        AddCameraScanQRSettingActivity setting = Flow.open(AddCameraScanQRSettingActivity.class, toSetting);
        Intent toName = null;
        for (int i = 0; toName == null && i < 20; i++) {
            Flow.running(() -> false, 1000);
            toName = shadowOf(setting).getNextStartedActivity();
        }
        assertEquals(AddCameraSetNameActivity.class.getName(), Flow.target(toName));
        assertTrue(Flow.serverCameras(auth).containsKey(UID));
        // still naming a minute later: the countdown does not open the failure screen (S24)
        Flow.running(() -> false, 61000);
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
