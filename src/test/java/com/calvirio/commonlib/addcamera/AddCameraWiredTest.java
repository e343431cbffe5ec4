/*
 * Robolectric tests for adding a camera from the main screen: choosing a model and method, the
 * power-on note, wired setup with or without an account, naming, and setting a new camera
 * password, followed by each failure exit. StubServerRule runs for the whole class; Flow.login
 * creates an account on it and Flow.serverCameras reads back which UIDs and names it holds for an
 * auth token. Each test opens one activity with the intent the previous one started, acts on its
 * views and asserts the next target. The screens share the device database, preferences and the
 * static camera state in TwsDataValue, which setUp and tearDown reset around every test.
 */
package com.calvirio.commonlib.addcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.Waits;
import com.calvirio.commonlib.activity.AddCameraChangePasswordActivity;
import com.calvirio.commonlib.activity.AddCameraNavigationTypeActivity;
import com.calvirio.commonlib.activity.AddCameraNoteActivity;
import com.calvirio.commonlib.activity.AddCameraSetNameActivity;
import com.calvirio.commonlib.activity.AddCameraWiredSettingActivity;
import com.calvirio.commonlib.activity.AddDeviceWiredActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessResetNoteActivity;
import com.calvirio.commonlib.activity.AddDeviceWirelessSettingFailActivity;
import com.calvirio.commonlib.activity.SaveCameraActivity;
import com.calvirio.commonlib.bean.CameraModel;
import com.calvirio.commonlib.bean.IMyCamera;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.cloud.StubServerRule;

/** Adding a camera from the main screen's add button: model and method, power-on note, wired setup, naming. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraWiredTest {
    /**
     * A static class rule, so one stub server serves every test in the class.
     */
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        // Resets the simulated phone before the preferences are cleared and reseeded.
        Flow.newPhone();
        SPUtils.getInstance().clear();
        SPUtils.getInstance().put("IS_SHOW_GUIDE", true);
    }

    @After
    public void tearDown() {
        // Static camera state outlives each test, so it is emptied here to keep each test's list
        // and pending connection separate.
        TwsDataValue.setCameraListNull();
        TwsDataValue.setTryConnectcamera(null);
    }

    /** The UID from the add button, a model from the grid and a method from the header's list go on to the power-on note. */
    @Test
    public void addButtonModelAndMethodLeadToThePowerOnNote() {
        MainActivity main = Flow.open(MainActivity.class, new Intent());
        // The header's right button opens a dialog that asks for the UID.
        main.findViewById(R.id.ll_head_right).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("E9MF5B6O8UV1LT7T968F");
        // Confirming the UID dialog starts AddCameraNavigationTypeActivity.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toNavigation = Flow.next(main, 1000);

        AddCameraNavigationTypeActivity nav = Flow.open(AddCameraNavigationTypeActivity.class, toNavigation);
        // The navigation screen opens the model picker itself, so the newest alert dialog is the
        // model grid.
        AlertDialog models = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(models.isShowing());
        GridView grid = models.findViewById(R.id.gridview_itemList);
        // The grid position is taken as T8880's index in CameraModel's list, so this click relies
        // on the grid showing models in that same order.
        int t8880 = CameraModel.getCameraModelList().indexOf(CameraModel.getCameraModelByName("T8880"));
        grid.performItemClick(grid.getChildAt(t8880), t8880, t8880);
        assertEquals("T8880", ((TextView) nav.findViewById(R.id.txt_camera_model)).getText().toString());

        // T8880 (as the camera reports itself): sound-wave, wired and hotspot setup; the header switches the method
        nav.findViewById(R.id.ll_head_right).performClick();
        // The method list is a PopupWindow and not a dialog, so it is fetched from the application
        // shadow.
        PopupWindow methods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = methods.getContentView().findViewById(R.id.listview_itemlist);
        // T8880 offers three methods, and wired is at index 1; clicking position 1 with a null
        // view selects it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(nav.getString(R.string.title_config_wired), list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        nav.findViewById(R.id.btn_continue).performClick();

        Intent toNote = shadowOf(nav).getNextStartedActivity();
        assertEquals(AddCameraNoteActivity.class.getName(), Flow.target(toNote));
        assertEquals("E9MF5B6O8UV1LT7T968F", toNote.getStringExtra("camera_uid"));
        assertEquals("T8880", toNote.getStringExtra("model"));
        // The -1 default makes a missing configType fail against WIRED rather than match it by
        // chance.
        assertEquals(AddCameraNavigationTypeActivity.WIRED, toNote.getIntExtra("configType", -1));
        // Leaving the navigation screen has already started a session to the entered UID, and it
        // must connect within 5000.
        assertTrue(Waits.until(() -> TwsDataValue.getTryConnectcamera().isSessionConnected(), 5000));
    }

    /** With an account: power on, ready, the camera connects and goes to the server, named it shows in the list. */
    @Test
    public void wiredCameraWithAccountIsAddedToTheServerNamedAndListed() throws Exception {
        // The returned auth token is later used to read the stub server's camera list for this
        // account.
        String auth = Flow.login("wired@example.com");
        Intent toNote = Flow.chooseMethod("E9MF5B6O8UV1LT7T968F", "T8880", R.string.title_config_wired);
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, toNote);
        // With an account the flow has three steps; without one, the password step makes it four,
        // as the next test checks.
        assertEquals("3", ((TextView) note.findViewById(R.id.txt_total_step)).getText().toString());
        note.findViewById(R.id.btn_music_heard).performClick();
        AddDeviceWiredActivity wired = Flow.open(AddDeviceWiredActivity.class, shadowOf(note).getNextStartedActivity());
        // Clicking the button labelled "ready" goes straight to the setting screen when an account
        // exists, with no password screen in between.
        Flow.click(wired, R.string.ready);
        Intent toSetting = shadowOf(wired).getNextStartedActivity();
        assertEquals(AddCameraWiredSettingActivity.class.getName(), Flow.target(toSetting));

        AddCameraWiredSettingActivity setting = Flow.open(AddCameraWiredSettingActivity.class, toSetting);
        Intent toName = Flow.next(setting, 10000);
        assertEquals(AddCameraSetNameActivity.class.getName(), Flow.target(toName));
        // The camera is bound on the server by the time naming opens, before any name is given.
        assertTrue(Flow.serverCameras(auth).containsKey("E9MF5B6O8UV1LT7T968F"));

        AddCameraSetNameActivity name = Flow.open(AddCameraSetNameActivity.class, toName);
        ((EditText) name.findViewById(R.id.edtNickName)).setText("Garage");
        name.findViewById(R.id.btn_next).performClick();
        // With an account, naming ends the flow at MainActivity without a password-change step.
        assertEquals(MainActivity.class.getName(), Flow.target(Flow.next(name, 10000)));
        // The server stores the nickname against the UID.
        assertEquals("Garage", Flow.serverCameras(auth).get("E9MF5B6O8UV1LT7T968F"));

        MainActivity main = Flow.open(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.lst_camera);
        // Exactly one row, so the account's camera is not listed twice.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garage", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_nikename)).getText().toString());
        IMyCamera added = TwsDataValue.cameraList().get(0);
        assertTrue(Waits.until(added::isConnected, 8000));
    }

    /** Without an account: the camera password is asked, the camera goes to the database, is named, and gets a new password. */
    @Test
    public void wiredCameraWithoutAccountIsStoredNamedAndGetsANewPassword() {
        // No login, so this run takes the local-database branch.
        AddCameraNoteActivity note = Flow.open(AddCameraNoteActivity.class, Flow.chooseMethod("A2NEWCAM7K4P9X3M111A", "T8810", R.string.title_config_wired));
        note.findViewById(R.id.btn_music_heard).performClick();
        AddDeviceWiredActivity wired = Flow.open(AddDeviceWiredActivity.class, shadowOf(note).getNextStartedActivity());
        // Four steps here against three with an account, because SaveCameraActivity comes next to
        // ask for the camera password.
        assertEquals("4", ((TextView) wired.findViewById(R.id.txt_total_step)).getText().toString());
        Flow.click(wired, R.string.ready);
        // Without an account, "ready" leads to SaveCameraActivity instead of the setting screen.
        SaveCameraActivity save = Flow.open(SaveCameraActivity.class, shadowOf(wired).getNextStartedActivity());
        ((EditText) save.findViewById(R.id.edit_camera_password)).setText("admin");
        save.findViewById(R.id.btn_continue).performClick();

        AddCameraWiredSettingActivity setting = Flow.open(AddCameraWiredSettingActivity.class, shadowOf(save).getNextStartedActivity());
        Intent toName = Flow.next(setting, 10000);
        assertEquals(AddCameraSetNameActivity.class.getName(), Flow.target(toName));
        // The camera goes into the local database before naming, with one row.
        assertEquals(1, new DatabaseManager(RuntimeEnvironment.getApplication()).getDevices().size());

        AddCameraSetNameActivity name = Flow.open(AddCameraSetNameActivity.class, toName);
        ((android.widget.RadioButton) name.findViewById(R.id.radio_btn_2)).setChecked(true);
        // The name expected in the list is the second preset, the one that radio_btn_2 stands for.
        String preset = name.getResources().getStringArray(R.array.camera_name_selection)[1];
        name.findViewById(R.id.btn_next).performClick();
        Intent toPassword = Flow.next(name, 5000);
        assertEquals(AddCameraChangePasswordActivity.class.getName(), Flow.target(toPassword));

        AddCameraChangePasswordActivity password = Flow.open(AddCameraChangePasswordActivity.class, toPassword);
        ((EditText) password.findViewById(R.id.edit_cameraNewPassword)).setText("Lens2027x");
        ((EditText) password.findViewById(R.id.edit_cameraConfirmPassword)).setText("Lens2027x");
        password.findViewById(R.id.btn_continue).performClick();
        assertEquals(MainActivity.class.getName(), Flow.target(Flow.next(password, 8000)));

        TwsDataValue.setCameraListNull();
        MainActivity main = Flow.open(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.lst_camera);
        // The list shows the preset text as the camera's nickname.
        assertEquals(preset, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_nikename)).getText().toString());
        IMyCamera stored = TwsDataValue.cameraList().get(0);
        // The new password is kept on the camera object built from the database.
        assertEquals("Lens2027x", stored.getPassword());
        assertTrue(Waits.until(stored::isConnected, 8000));
    }

    /** A wrong camera password asks for it again without an account, and offers the reset help with one. */
    @Test
    public void wrongCameraPasswordAsksItAgainOrOffersTheReset() throws Exception {
        // SaveCameraActivity is opened directly with UID, model and configType, skipping the
        // earlier screens.
        Intent toSave = new Intent().putExtra("camera_uid", "TH8O9L3U6TE4FV3T089A").putExtra("model", "TH661").putExtra("configType", 3);
        SaveCameraActivity save = Flow.open(SaveCameraActivity.class, toSave);
        ((EditText) save.findViewById(R.id.edit_camera_password)).setText("admin");
        save.findViewById(R.id.btn_continue).performClick();
        // Save starts the setting screen for a result, so the intent is taken from the for-result
        // record.
        Intent toSetting = shadowOf(save).getNextStartedActivityForResult().intent;
        AddCameraWiredSettingActivity setting = Flow.open(AddCameraWiredSettingActivity.class, toSetting);
        Dialog check = Flow.dialog(setting.getString(R.string.tips_add_camera_check_camera_password), 8000);
        assertNotNull(check);
        // Confirming the check-password dialog finishes the setting screen with a result for
        // SaveCameraActivity.
        Flow.answer(check, true);
        assertTrue(setting.isFinishing());
        // Robolectric does not pass results back by itself, so the setting screen's result code
        // and intent are handed to SaveCameraActivity by hand.
        shadowOf(save).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        // The returned result makes the save screen show the password error inline, ready for a
        // second try.
        assertEquals(View.VISIBLE, save.findViewById(R.id.ll_error_msg).getVisibility());
        assertEquals(save.getString(R.string.tips_add_camera_check_camera_password),
                ((TextView) save.findViewById(R.id.txt_error_msg)).getText().toString());

        // With an account, the same wrong password leads to the reset help instead of asking
        // again.
        Flow.login("reset@example.com");
        AddCameraWiredSettingActivity withAccount = Flow.open(AddCameraWiredSettingActivity.class,
                new Intent(toSave).putExtra("camera_password", "admin"));
        // The dialog text here is tip_pwd_err; confirming it opens the reset note screen.
        Dialog reset = Flow.dialog(setting.getString(R.string.tip_pwd_err), 8000);
        assertNotNull(reset);
        Flow.answer(reset, true);
        assertEquals(AddDeviceWirelessResetNoteActivity.class.getName(), Flow.target(shadowOf(withAccount).getNextStartedActivity()));
    }

    /** A UID no camera answers ends on the failure screen after the count; a camera of another account shows "bound to another user". */
    @Test
    public void unknownUidAndCameraOfAnotherAccountEndOnTheFailureScreen() throws Exception {
        // A UID nothing answers, opened straight into the wired setting screen.
        Intent unknown = new Intent().putExtra("camera_uid", "ZZZZ0000ZZZZ0000111A").putExtra("camera_password", "admin").putExtra("configType", 3);
        AddCameraWiredSettingActivity setting = Flow.open(AddCameraWiredSettingActivity.class, unknown);
        // The wired countdown needs 105 s of main-looper time, longer than the 62 s of the QR
        // flow.
        ShadowLooper.idleMainLooper(105, TimeUnit.SECONDS);
        Intent toFail = shadowOf(setting).getNextStartedActivity();
        assertEquals(AddDeviceWirelessSettingFailActivity.class.getName(), Flow.target(toFail));
        AddDeviceWirelessSettingFailActivity fail = Flow.open(AddDeviceWirelessSettingFailActivity.class, toFail);
        assertEquals(fail.getString(R.string.tip_add_camera_check_network), ((TextView) fail.findViewById(R.id.txt_msg)).getText().toString());
        // Retry only finishes the failure screen, returning to the screen under it.
        fail.findViewById(R.id.btnRetry).performClick();
        assertTrue(fail.isFinishing());

        // The camera is first registered to another account on the stub server, then a second
        // account logs in.
        Flow.addedByAnotherAccount("owner@example.com", "E9MF5B6O8UV1LT7T968F");
        Flow.login("second@example.com");
        AddCameraWiredSettingActivity taken = Flow.open(AddCameraWiredSettingActivity.class,
                new Intent().putExtra("camera_uid", "E9MF5B6O8UV1LT7T968F").putExtra("camera_password", "admin").putExtra("configType", 3));
        Intent toBound = Flow.next(taken, 10000);
        // 105 marks a camera bound to another user; the title says so, and retry is hidden so that
        // only finish is left.
        assertEquals(105, toBound.getIntExtra("error_type", 0));
        AddDeviceWirelessSettingFailActivity bound = Flow.open(AddDeviceWirelessSettingFailActivity.class, toBound);
        assertEquals(bound.getString(R.string.title_bind_other_user), ((TextView) bound.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.GONE, bound.findViewById(R.id.btnRetry).getVisibility());
        bound.findViewById(R.id.btn_finish).performClick();
        // Finish goes back to MainActivity.
        assertEquals(MainActivity.class.getName(), Flow.target(shadowOf(bound).getNextStartedActivity()));
    }

    /** The password rules; a HiChip camera takes the new password with its own command. */
    @Test
    public void newCameraPasswordRulesAndHichipCamera() {
        // Stores a camera whose current password is "admin", as the same-password check below
        // shows.
        new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Hall", "HICP-200001-ADDCM", "", "", "admin", "admin",
                0, 0, "", 0, "", 0, "P720", null);
        // Clearing the static list makes the next cameraList() call hold the device just added.
        TwsDataValue.setCameraListNull();
        IMyCamera hichip = TwsDataValue.cameraList().get(0);
        assertTrue(Waits.until(hichip::isConnected, 8000));
        // Only the UID is passed, so the screen finds the camera in the list by UID.
        AddCameraChangePasswordActivity password = Flow.open(AddCameraChangePasswordActivity.class, new Intent().putExtra("camera_uid", "HICP-200001-ADDCM"));
        EditText next = password.findViewById(R.id.edit_cameraNewPassword);
        EditText confirm = password.findViewById(R.id.edit_cameraConfirmPassword);
        TextView error = password.findViewById(R.id.txt_error_msg);
        next.setText("Hall2027x");
        confirm.setText("Hall2027y");
        password.findViewById(R.id.btn_continue).performClick();
        // Two different entries stop at the mismatch message before anything is sent.
        assertEquals(password.getString(R.string.alert_new_passwords_do_not_match), error.getText().toString());
        next.setText("admin");
        confirm.setText("admin");
        password.findViewById(R.id.btn_continue).performClick();
        // A new password equal to the current "admin" is refused with its own message.
        assertEquals(password.getString(R.string.alert_old_new_password_same), error.getText().toString());

        next.setText("Hall2027x");
        confirm.setText("Hall2027x");
        password.findViewById(R.id.btn_continue).performClick();
        // A valid new password is sent and the flow returns to MainActivity.
        assertEquals(MainActivity.class.getName(), Flow.target(Flow.next(password, 8000)));
        // The in-memory camera now holds the new password.
        assertEquals("Hall2027x", hichip.getPassword());
        // Flow.running checks that the camera stays connected with the new password over the 10000
        // limit.
        assertTrue(Flow.running(hichip::isConnected, 10000));
    }

    /** A wrong-password report that comes before any new password was saved leaves the camera's stored password as it was. */
    @Test
    public void wrongPasswordBeforeSavingKeepsTheStoredPassword() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        // A camera of the FB supplier, stored with "admin" so that both stored copies can be
        // checked afterwards.
        db.addDevice("Garage", "TH8O9L3U6TE4FV3T089A", "", "", "admin", "admin", 0, 0, "", 0, "", 0, "TH661", IMyCamera.Supllier.FB);
        TwsDataValue.setCameraListNull();
        IMyCamera garage = TwsDataValue.cameraList().get(0);
        // Opening the password screen for this UID sets up the state whose wrong-password handling
        // is under test, with no new password saved yet.
        Flow.open(AddCameraChangePasswordActivity.class, new Intent().putExtra("camera_uid", "TH8O9L3U6TE4FV3T089A"));
        // reconnect as the list's reconnect button does; the stop queued behind it runs once the camera has answered 5
        garage.connect();
        // The flag is set only from the asyncStop callback, so waiting on it shows that the queued
        // stop has run.
        AtomicBoolean answered = new AtomicBoolean();
        garage.asyncStop((c, r) -> answered.set(true));
        assertTrue(Waits.until(answered::get, 8000));
        // Runs whatever the callbacks posted to the main thread before the passwords are read.
        ShadowLooper.idleMainLooper();
        // The object in memory keeps "admin".
        assertEquals("admin", garage.getPassword());
        // The database row's viewPassword keeps "admin" too, so a wrong-password report with no
        // saved change rewrites neither copy.
        assertEquals("admin", db.getDevices().get(0).viewPassword);
    }
}
