/*
 * Robolectric tests of two screens reached from others: the first-run guide, which MainActivity
 * opens when preferences carry no guide flag, and the version screen opened from About. Each test
 * starts from cleared preferences, clicks views and follows each started activity through the
 * intent Robolectric recorded.
 */
package com.calvirio.commonlib.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.MainActivity;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.GuideActivity;
import com.calvirio.commonlib.activity.VersionActivity;
import com.calvirio.commonlib.activity.account.AboutActivity;
import com.calvirio.commonlib.bean.TwsDataValue;
import com.gyf.immersionbar.ImmersionBar;
import com.hichip.sdk.HiChipSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** First-run guide (what MainActivityTest leaves out: the bar padding, Skip, the data URI) and version screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndVersionTest {

    @Before
    public void clear() {
        // With the guide flag gone, MainActivity opens the guide on start.
        SPUtils.getInstance().clear();
    }

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void guidePadsItsPagesBelowTheStatusBarAndSkipOnTheLastPageOpensMainWithTheLinkItCameWith() {
        Uri link = Uri.parse("https://www.camvendor.example/share?c=1");
        // The main screen is opened with a VIEW intent and a link; the link has to pass through
        // the guide and come back on the intent the guide starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent guideIntent = Shadows.shadowOf(main).getNextStartedActivity();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();

        // ImmersionBar.titleBar makes room for the status bar above the pages (it was handed a null view)
        int bar = ImmersionBar.getStatusBarHeight(guide);
        // A positive height makes the padding check below meaningful, since a zero padding would
        // match a zero bar.
        assertTrue(bar > 0);
        assertEquals(bar, guide.findViewById(R.id.viewPager).getPaddingTop());

        View skip = guide.findViewById(R.id.tv_skip);
        assertEquals(View.GONE, skip.getVisibility());
        // After three Next taps the guide is on its last page, where Skip shows; on the earlier
        // pages it is gone.
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.tv_next).performClick();
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        Intent next = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getData());
        assertTrue(guide.isFinishing());
        // Leaving the guide sets IS_SHOW_GUIDE, the flag the other tests set themselves to keep
        // MainActivity from opening the guide.
        assertTrue(SPUtils.getInstance().getBoolean("IS_SHOW_GUIDE"));
    }

    @Test
    public void aboutsVersionRowOpensTheVersionScreenWithTheSdkVersions() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version row in About starts VersionActivity, which is built from that same intent.
        about.findViewById(R.id.ll_version).performClick();
        Intent intent = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(VersionActivity.class.getName(), intent.getComponent().getClassName());

        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, intent).setup().get();
        String appVersion = ((TextView) about.findViewById(R.id.txt_app_version)).getText().toString();
        assertEquals("1.0", appVersion);   // the manifest's versionName
        assertEquals(appVersion, ((TextView) version.findViewById(R.id.app_version_tv)).getText().toString());
        // the TUTK AV API version (0x01000001 from the stand-in SDK) as a.b.c.d, then the HiChip SDK version
        assertEquals("1.0.0.1, " + HiChipSDK.getSDKVersion(),
                ((TextView) version.findViewById(R.id.txt_SDK_version)).getText().toString());
        // Both screens show the same app name.
        assertEquals(((TextView) about.findViewById(R.id.txt_app_name)).getText().toString(),
                ((TextView) version.findViewById(R.id.appname_textview)).getText().toString());
        // INVISIBLE hides the privacy text but keeps its space in the layout.
        assertEquals(View.INVISIBLE, version.findViewById(R.id.privacy_textview).getVisibility());
    }
}
