/*
 * Covers the account's private key in two places. PrivateKeyActivity shows and copies the key
 * Account holds and compares it with the hash the cloud has. MainActivity.popSetEncryptionKey
 * opens a dialog asking for a key to encrypted media, checks the key typed in against a given hash
 * and reports true or false to a callback. Keys are made on the phone through
 * ResetAcountKeyActivity, and the cloud's copy is changed through CloudFixture with the account's
 * requestToken. KEY and OTHER are two different hex keys; a hash built from one of them with
 * CameraCloudEncryptor.getAccountHex is accepted only for that key.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.PrivateKeyActivity;
import com.calvirio.commonlib.activity.ResetAcountKeyActivity;
import com.calvirio.commonlib.activity.account.MeActivity;
import com.calvirio.commonlib.base.Account;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.util.CameraCloudEncryptor;
import com.calvirio.commonlib.util.PBKDF2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.cloud.StubServerRule;

/** The account private key page, entering the key for encrypted cloud media. */
@RunWith(RobolectricTestRunner.class)
public class PrivateKeyTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    /**
     * Written in lower case, as the dialog test expects Account.getCurrent to return it after an
     * upper-case entry.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    private static final String OTHER = "ffeeddccbbaa99887766554433221100ffeeddccbbaa99887766554433221100";

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void theKeyMadeOnThisPhoneIsShownAndCopiedAndAKeyResetElsewhereOffersAReset() throws Exception {
        String auth = CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "kim@example.com", "abc123", "Kim")
                .getString("requestToken");
        // Makes a new key on this phone. The screen finishes once that is done, and
        // Account.getCurrent then returns the key.
        ResetAcountKeyActivity reset = Robolectric.buildActivity(ResetAcountKeyActivity.class).setup().get();
        reset.findViewById(R.id.btn_reset_key).performClick();
        assertTrue(Waits.until(reset::isFinishing, 15000));
        String key = Account.getCurrent();

        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.ll_private_key).performClick();
        ActivityController<PrivateKeyActivity> page = Robolectric.buildActivity(PrivateKeyActivity.class,
                shadowOf(me).getNextStartedActivity()).setup();
        PrivateKeyActivity a = page.get();
        assertEquals(key, ((TextView) a.findViewById(R.id.wallet_private_key)).getText().toString());
        // Waits until every call through the HTTP pool has been answered and handled. That makes
        // the null on the next line mean "no warning", not "no warning yet".
        assertTrue(Waits.http(15000)); // the cloud's hash is that of this key: no warning
        assertNull(Dialogs.message());
        a.findViewById(R.id.copy_private_key).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // the key is reset on another phone: back on this page the user is offered a reset
        CloudFixture.call("POST", "/api/UserPassword/ResetPrivateKey", new JSONObject().put("PrivateKeyHashHex", "0a0b0c0d"), auth);
        // Pausing and resuming the page leads it to compare the local key with the cloud's hash
        // again, which now differs.
        page.pause().resume();
        assertEquals(a.getString(R.string.title_check_private_key_invalid), Dialogs.waitForMessage());
        Dialogs.ok();
        // OK on the warning opens the reset screen.
        assertEquals(ResetAcountKeyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // no key on this phone at all: the same offer
        Account.saveAccountkey("");
        // With the stored key blanked, the page makes the same offer. It is polled because the
        // earlier dialog was dismissed and message() reports only a dialog that is showing.
        page.pause().resume();
        assertTrue(Waits.until(() -> a.getString(R.string.title_check_private_key_invalid).equals(Dialogs.message()), 15000));
        Dialogs.ok();
        assertEquals(ResetAcountKeyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the key dialog by fragment tag and returns its view only while its dialog is showing.
     * A null result therefore means the dialog is closed, or was never shown.
     */
    private static View keyDialog(MainActivity main) {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EncryptionKeyDialogFragment");
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getView();
    }

    /**
     * Types the key and presses OK. A wrong key leaves the dialog open with its error row shown.
     */
    private static void enter(View dialog, String key) {
        ((EditText) dialog.findViewById(R.id.edt_key)).setText(key);
        dialog.findViewById(R.id.ll_ok).performClick();
    }

    @Test
    public void aLockedThumbnailAsksForTheKeyChecksItAndConfirmsReplacingAStoredOne() throws Exception {
        // an account the cloud knows (the start's push-token registration uses it; an unknown one would be logged out)
        CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "lou@example.com", "abc123", "Lou");
        // Marks the guide as seen before MainActivity starts.
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // A hash built from KEY, so of the two keys only KEY fits these media.
        String hash = CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(KEY)); // the event's keyHashHex

        // as EventFragment does on a tap of a locked thumbnail
        main.popSetEncryptionKey(false, "T8RK4M2N9PZV7XWA111A", hash, answers::add);
        ShadowLooper.idleMainLooper();
        View dialog = keyDialog(main);
        // The title reports that no key is stored yet.
        assertEquals(main.getString(R.string.title_no_private_key), ((TextView) dialog.findViewById(R.id.txt_pop_title)).getText().toString());
        // OTHER does not fit the hash: the error row appears, the dialog stays open and nothing is
        // answered.
        enter(dialog, OTHER);
        assertEquals(main.getString(R.string.title_incorrect_private_key), ((TextView) dialog.findViewById(R.id.txt_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_error_msg).getVisibility());
        // Text that is not hex gets the same error.
        enter(dialog, "not hex");
        assertEquals(main.getString(R.string.title_incorrect_private_key), ((TextView) dialog.findViewById(R.id.txt_error_msg)).getText().toString());
        // Accepted: surrounding spaces are dropped and case is ignored, and the key is stored as
        // KEY in lower case. The dialog closes and answers true.
        enter(dialog, " " + KEY.toUpperCase() + " ");
        ShadowLooper.idleMainLooper();
        assertNull(keyDialog(main));
        assertEquals(List.of(true), answers);
        assertEquals(KEY, Account.getCurrent());

        // a key is stored: another key that fits the media replaces it only after a confirmation
        String otherHash = CameraCloudEncryptor.getAccountHex(PBKDF2.hexToBytes(OTHER));
        // KEY is now stored and the media need OTHER, so the title reads "incorrect key" rather
        // than "no key".
        main.popSetEncryptionKey(false, "T8RK4M2N9PZV7XWA111A", otherHash, answers::add);
        ShadowLooper.idleMainLooper();
        dialog = keyDialog(main);
        assertEquals(main.getString(R.string.title_incorrect_private_key), ((TextView) dialog.findViewById(R.id.txt_pop_title)).getText().toString());
        enter(dialog, OTHER);
        // A key that fits is still not stored straight away: a second dialog warns that the stored
        // one will be replaced. Its OK stores OTHER and answers true.
        assertEquals(main.getString(R.string.tips_overwriten_key_warn), Dialogs.message());
        Dialogs.ok();
        ShadowLooper.idleMainLooper();
        assertNull(keyDialog(main));
        assertEquals(List.of(true, true), answers);
        assertEquals(OTHER, Account.getCurrent());

        // Cancel answers false and keeps the key
        main.popSetEncryptionKey(false, "T8RK4M2N9PZV7XWA111A", hash, answers::add);
        // Cancel answers false and changes nothing, so the stored key stays OTHER and does not
        // become KEY.
        ShadowLooper.idleMainLooper();
        keyDialog(main).findViewById(R.id.ll_cancle).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(keyDialog(main));
        assertEquals(List.of(true, true, false), answers);
        assertFalse(KEY.equals(Account.getCurrent()));
    }
    @Test
    public void aKeyDialogLeftOpenWhenTheScreenIsRebuiltClosesWithoutACrash() throws Exception {
        CloudFixture.signedIn(RuntimeEnvironment.getApplication(), "lin@example.com", "abc123", "Lin");
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // A hash of "00" fits neither test key, and the callback ignores its answer. All that
        // matters here is that the dialog is showing.
        c.get().popSetEncryptionKey(false, "T8RK4M2N9PZV7XWA111A", "00", b -> { });
        ShadowLooper.idleMainLooper();
        assertTrue(keyDialog(c.get()) != null);

        // The test passes if rebuilding the screen throws nothing and the restored dialog ends up
        // closed instead of showing.
        c.recreate(); // a rotation: the system restores the dialog, whose listener and callback are gone
        ShadowLooper.idleMainLooper();
        assertNull(keyDialog(c.get()));
    }
}
