/*
 * Checks the ways into LoginActivity: the login button of CompleteInformationActivity, a
 * SHOW_LOGIN message on the base screen's handler, and a cloud call made with an auth the cloud
 * never issued. It also checks the two links in the agreement popup that RegisterActivity shows.
 * Dialogs are read through the Dialogs helper, which looks only at a dialog that is showing. Since
 * Robolectric records started screens instead of launching them, each route is checked by the
 * intent class it leaves.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.CompleteInformationActivity;
import com.calvirio.commonlib.activity.WebBrowserActivity;
import com.calvirio.commonlib.activity.account.EditNameActivity;
import com.calvirio.commonlib.activity.account.LoginActivity;
import com.calvirio.commonlib.activity.account.RegisterActivity;
import com.calvirio.commonlib.base.BaseAppCompatActivity;
import com.calvirio.commonlib.base.MyConfig;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.calvirio.commonlib.db.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stub.cloud.StubServerRule;

/** The prompts that lead to the login screen, and the agreement popup's links. */
@RunWith(RobolectricTestRunner.class)
public class LoginPromptsTest {
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @Before
    public void setUp() {
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void theLoginPromptAndTheReminderWithoutLocalCamerasLeadToLogin() {
        CompleteInformationActivity a = Robolectric.buildActivity(CompleteInformationActivity.class).setup().get();
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Posting SHOW_LOGIN and idling the main looper runs the base handler in the test thread,
        // so the prompt is already showing when it is read.
        a.basehandler.sendEmptyMessage(BaseAppCompatActivity.SHOW_LOGIN);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.tip_not_login), Dialogs.message());
        // Cancel starts nothing. The message is then sent again to get a fresh prompt whose OK is
        // tested.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_cancle).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.basehandler.sendEmptyMessage(BaseAppCompatActivity.SHOW_LOGIN);
        ShadowLooper.idleMainLooper();
        Dialogs.ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUserCallWhoseSessionIsGoneAsksForLogin() {
        // A stored account whose auth the cloud never issued, so the first call the screen makes
        // with it is turned down.
        new DatabaseManager(RuntimeEnvironment.getApplication()).saveAccount("gone", "gone@example.com", "stale-auth", "stale-token");
        new DatabaseManager(RuntimeEnvironment.getApplication()).updateAccount(0, "Ann", "", "", "", "US");
        EditNameActivity a = Robolectric.buildActivity(EditNameActivity.class).setup().get();
        // Continue sends the loaded name to the cloud with the stale auth. The refusal arrives on
        // another thread, hence waitForMessage.
        a.findViewById(R.id.btn_continue).performClick();
        assertEquals(a.getString(R.string.tip_not_login), Dialogs.waitForMessage());
        Dialogs.ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAgreementPopupsLinksOpenThePrivacyPolicyAndTheServiceAgreement() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Moves the main looper's clock 100 ms ahead so that whatever the screen posted for that
        // span, showing the popup among it, has run before the popup is looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView contents = popup.getContentView().findViewById(R.id.txt_contents);
        // The spans in text order: the first must open the privacy policy and the second the
        // service agreement.
        ClickableSpan[] links = ((Spanned) contents.getText()).getSpans(0, contents.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);

        // Calling onClick directly stands in for a tap on the link's text.
        links[0].onClick(contents);
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(a.getString(R.string.title_privacy_policy), privacy.getStringExtra("title"));
        assertEquals(MyConfig.getPrivacyUrl(), privacy.getStringExtra("url"));
        links[1].onClick(contents);
        Intent agreement = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.title_reg_service_agreement), agreement.getStringExtra("title"));
        assertEquals(MyConfig.getServiceAgreementUrl(), agreement.getStringExtra("url"));
    }
}
