/*
 * Runs camera sharing by QR code end to end against a stub cloud server held by a class rule. An
 * owner account is signed in, a camera is added on the cloud and synced into the list, the owner
 * resets its account key, and the share screen draws the camera's QR code. A second account then
 * signs in on the same app, reaches the scanner through the events tab's menu and decodes that
 * bitmap. The scan leads to the naming screen; the camera then appears in the guest's list, the
 * cloud lists the guest, and the phone holds the owner's key and IV for the camera's cloud media.
 * Other tests cover malformed or unknown tokens, a code scanned twice, and a picked picture whose
 * provider gives no file path.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.PrivateKeyActivity;
import com.calvirio.commonlib.activity.ResetAcountKeyActivity;
import com.calvirio.commonlib.activity.SharingCaptureActivity;
import com.calvirio.commonlib.activity.account.MeActivity;
import com.calvirio.commonlib.activity.account.SharingDeviceByQrCodeActivity;
import com.calvirio.commonlib.base.Account;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.activity.account.SyncServerDataUtils;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.PBKDF2;
import com.calvirio.commonlib.util.TenvisApiHttpUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import cn.bingoogolapple.qrcode.zxing.ZXingView;
import stub.cloud.StubServerRule;

/** Share a camera by QR code, accept it by scanning the code on another account. */
@RunWith(RobolectricTestRunner.class)
public class ShareByQrCodeTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    /**
     * One camera id per test, so the two tests never add the same camera.
     */
    private static final String UID = "T8RK4M2N9PZV7XWA111A", UID2 = "TH6C3B8V2NX5QD7E111A";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        // the phone lets the app use the camera; the scanner's beep is a sound the host plays without decoding
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric's MediaPlayer needs media info for a source before it can be prepared; this
        // provider answers with empty info for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    /** The owner signed in on this phone, the camera on the cloud and (synced as after a login) in the list; returns the auth. */
    private static String owner(String email, String uid) throws Exception {
        // The requestToken from the sign-in answer is the auth that later cloud calls take.
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), email, "abc123", "Owner")
                .getString("requestToken");
        CloudFixture.addCamera(auth, uid, "Porch");
        // The sync runs in the background, so the next line polls for up to 15 seconds until the
        // static camera list is not empty.
        SyncServerDataUtils.getDataFromCloud(RuntimeEnvironment.getApplication(), true, null);
        assertTrue(Waits.until(() -> !TwsDataValue.cameraList().isEmpty(), 15000));
        return auth;
    }

    /** The events tab's "+" menu, "scan share" (signed in). */
    private static SharingCaptureActivity scanner(MainActivity main) {
        main.findViewById(R.id.tab_event).performClick();
        main.findViewById(R.id.img_add).performClick();
        // The "+" menu is a PopupWindow, found as the latest one the application showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_scan_share).performClick();
        // getNextStartedActivity consumes the intent, so later checks on main see only what starts
        // afterwards.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("scan share opens nothing", intent);
        assertEquals(SharingCaptureActivity.class.getName(), intent.getComponent().getClassName());
        // The scanner is built from the intent the menu started, so it gets the same extras the
        // app passes.
        return Robolectric.buildActivity(SharingCaptureActivity.class, intent).setup().get();
    }

    @Test
    public void aNewAccountGetsItsKeyAndItsQrCodeScannedByAnotherAccountSharesTheCameraAndItsCloudKey() throws Exception {
        String ownerAuth = owner("pat@example.com", UID);
        // Profile → Settings → Private key: the new account's cloud keeps the hash of a key no phone has
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_profile).performClick();
        main.findViewById(R.id.ll_settings).performClick();
        MeActivity me = Robolectric.buildActivity(MeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        me.findViewById(R.id.ll_private_key).performClick();
        PrivateKeyActivity page = Robolectric.buildActivity(PrivateKeyActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        // No phone holds the new account's key, so the key page's check fails and its dialog leads
        // to the reset screen.
        assertEquals(page.getString(R.string.title_check_private_key_invalid), Dialogs.waitForMessage());
        Dialogs.ok();
        ResetAcountKeyActivity reset = Robolectric.buildActivity(ResetAcountKeyActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        reset.findViewById(R.id.btn_reset_key).performClick();
        // Polls until the reset screen finishes, since the reset runs in the background.
        assertTrue(Waits.until(reset::isFinishing, 15000));
        String ownerKey = Account.getCurrent();
        // 64 hex characters, which hexToBytes below turns into 32 bytes.
        assertEquals(64, ownerKey.length());

        // the QR code of the camera, as the shared-with list opens it
        SharingDeviceByQrCodeActivity share = Robolectric.buildActivity(SharingDeviceByQrCodeActivity.class,
                new Intent().putExtra("camera_uid", UID).putExtra("name", "")).setup().get();
        ImageView code = share.findViewById(R.id.img_code);
        // The QR bitmap is drawn in the background; polls until the image holds a BitmapDrawable,
        // whose bitmap is taken next.
        assertTrue(Waits.until(() -> code.getDrawable() instanceof BitmapDrawable, 15000));
        Bitmap qr = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // Saving the picture is checked only by its success toast.
        share.findViewById(R.id.btn_down_sq_img).performClick();
        assertEquals(share.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // another account on a phone scans the picture of the code (the gallery path decodes it so)
        TenvisApiHttpUtil.clearAccountData(RuntimeEnvironment.getApplication());
        CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "quin@example.com", "abc123", "Quin");
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list view is kept from before the scan, so the wait below sees rows that the naming
        // step adds to this same view.
        ListView guestList = guest.findViewById(R.id.lst_camera);
        SharingCaptureActivity capture = scanner(guest);
        capture.findViewById(R.id.image_album).performClick();
        // The pick intent is consumed here, so the next started activity checked is the one the
        // decode causes.
        assertEquals(Intent.ACTION_PICK, shadowOf(capture).getNextStartedActivity().getAction());
        ((ZXingView) capture.findViewById(R.id.zbarview)).decodeQRCode(qr);
        // peek leaves the intent queued for the get on the next line.
        assertTrue(Waits.until(() -> shadowOf(capture).peekNextStartedActivity() != null, 15000));
        Intent named = shadowOf(capture).getNextStartedActivity();
        assertEquals(AddCameraSetNameActivity.class.getName(), named.getComponent().getClassName());
        assertEquals(UID, named.getStringExtra("camera_uid"));
        assertTrue(named.getBooleanExtra("isShareDevice", false));
        assertEquals(capture.getString(R.string.tips_connect_succ), ((TextView) capture.findViewById(R.id.text_tips)).getText().toString());
        // named, the camera is in the guest's list at once
        AddCameraSetNameActivity name = Robolectric.buildActivity(AddCameraSetNameActivity.class, named).setup().get();
        ((EditText) name.findViewById(R.id.edtNickName)).setText("Pat's porch");
        name.findViewById(R.id.btn_next).performClick();
        // Polls until the guest's list shows exactly one row, the shared camera.
        assertTrue(Waits.until(() -> guestList.getAdapter().getCount() == 1, 15000));

        // The cloud's share list for this camera, read with the owner's auth, has the guest as its
        // first entry.
        JSONArray users = CloudFixture.call("GET", "/api/CameraShare/Users?cid=" + UID, null, ownerAuth).getJSONArray("data");
        assertEquals("quin@example.com", users.getJSONObject(0).getString("email"));
        // this phone now holds the owner's key for the camera's cloud media
        byte[][] keyIv = CameraCloudEncryptor.getShareCameraKeyIv(UID, CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(ownerKey)));
        assertNotNull(keyIv);
        byte[] ownerAesKey = CameraCloudEncryptor.getAccountAesKey(UID, ownerKey);
        // Index 0 is the AES key and index 1 the IV, each compared with what the owner's key
        // derives for this camera.
        assertArrayEquals(ownerAesKey, keyIv[0]);
        assertArrayEquals(CameraCloudEncryptor.getAccountAesIV(UID, ownerAesKey), keyIv[1]);
    }

    @Test
    public void aCodeSpottedTwiceIsSentOnceAndCodesWithoutAValidTokenFail() throws Exception {
        // A second owner and camera, so nothing from the first test is reused.
        String ownerAuth = owner("ray@example.com", UID2);
        // Asks the cloud directly for a share token, skipping the share screen; the test builds
        // its own QR payload from it.
        String token = CloudFixture.call("GET", "/api/CameraShare/ShareSecret?cid=" + UID2 + "&name=&type=1&to=&timeout=5",
                null, ownerAuth).getJSONObject("data").getString("token");
        TenvisApiHttpUtil.clearAccountData(RuntimeEnvironment.getApplication());
        CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "sue@example.com", "abc123", "Sue");
        SharingCaptureActivity capture = scanner(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView tips = capture.findViewById(R.id.text_tips);

        // Without a t field the failure text is already set when the call returns, so no wait is
        // needed.
        capture.onScanQRCodeSuccess("{\"s\":\"abc\"}");
        assertEquals(capture.getString(R.string.tips_connect_failed), tips.getText().toString());
        // An unknown token fails only after the cloud answers, so this check polls.
        capture.onScanQRCodeSuccess("{\"t\":\"no-such-token\",\"s\":\"abc\"}");
        assertTrue(Waits.until(() -> capture.getString(R.string.tips_connect_failed).equals(tips.getText().toString()), 15000));

        // the scanner spots the good code again before the cloud has answered
        String qr = "{\"t\":\"" + token + "\",\"s\":\"\",\"n\":\"\"}";
        // Two identical calls back to back, before the first has an answer.
        capture.onScanQRCodeSuccess(qr);
        capture.onScanQRCodeSuccess(qr);
        assertTrue(Waits.until(() -> shadowOf(capture).peekNextStartedActivity() != null, 15000));
        assertEquals(AddCameraSetNameActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        // Waits for outstanding HTTP work, so a second answer would have had time to start another
        // screen.
        assertTrue(Waits.http(15000));
        // Null means the two scans started only one naming screen.
        assertNull(shadowOf(capture).getNextStartedActivity());
    }
    @Test
    public void aPictureFromAProviderWithoutAFilePathLeavesTheScannerOpen() throws Exception {
        // Only a signed-in account is needed; no camera or token is set up, since no code is read.
        CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "kim@example.com", "abc123", "Kim");
        SharingCaptureActivity capture = scanner(Robolectric.buildActivity(MainActivity.class).setup().get());
        capture.findViewById(R.id.image_album).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // a photo app's picture: its provider answers no query for a file path, only the picture
        Uri picture = Uri.parse("content://photos.example/picture/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 by 8 PNG, which decodes as an image with no code in it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only an input stream is registered for the URI.
        shadowOf(capture.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result as the gallery would, carrying the content URI.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The scanner stays open instead of finishing on a picture it can only read as a stream.
        assertFalse(capture.isFinishing());
    }
}
