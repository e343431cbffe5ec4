/*
 * Opens the cloud photo viewer on one seeded event's snapshot and thumb and checks the gallery is
 * endless, starts on an even position, draws the selected picture at the 160 px width asked for,
 * and answers back with RESULT_OK. The account is registered on the class-wide server and logged
 * in before the viewer is built, so the viewer finds the camera by uid in the list.
 */
package com.calvirio.commonlib.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.CloudPhotoShowActivity;
import com.calvirio.commonlib.bean.TwsDataValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.StubServerRule;

/** The cloud photo viewer shows an event's pictures in an endless gallery. */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotoShowTest {
    /**
     * One server for the whole class, started by the rule.
     */
    @ClassRule
    public static StubServerRule server = new StubServerRule();

    @After
    public void tearDown() {
        TwsDataValue.setCameraListNull();
    }

    @Test
    public void showsTheEventsPicturesRoundAndRound() throws Exception {
        // Preferences are cleared before the login writes the account.
        SPUtils.getInstance().clear();
        CloudAccount account = CloudAccount.ownerOfSeededCamera("photos@example.com");
        account.logIn();
        // yesterday's 21:40 event has a snapshot besides its thumb
        JSONObject event = account.events(0, Long.MAX_VALUE).getJSONObject(23);
        assertEquals(1, event.getJSONArray("snapshortUrlArray").length());
        // Snapshot first, thumb second: position 0 of the two-picture array is the snapshot.
        String[] photos = {event.getJSONArray("snapshortUrlArray").getString(0), event.getString("thumb")};

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudPhotoShowActivity.class)
                .putExtra("camera_uid", CloudAccount.UID).putExtra("photos", photos).putExtra("width", 160).putExtra("height", 90);
        CloudPhotoShowActivity viewer = Robolectric.buildActivity(CloudPhotoShowActivity.class, intent).setup().get();
        Gallery gallery = viewer.findViewById(R.id.gallery);
        // A count of Integer.MAX_VALUE makes the gallery endless; an even selected position is the
        // first picture if positions wrap over the two.
        assertEquals(Integer.MAX_VALUE, gallery.getAdapter().getCount());
        assertEquals(0, gallery.getSelectedItemPosition() % 2);
        // Polls up to 8 s because the picture loads after the viewer is set up; width 160 matches
        // the width extra.
        assertTrue(Ticks.until(() -> ((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) gallery.getSelectedView()).getDrawable()).getBitmap().getWidth() == 160, 8000));

        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }
}
