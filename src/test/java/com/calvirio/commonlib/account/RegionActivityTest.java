/*
 * Drives the region picker in three ways. Opened with a region in its intent, it marks only that
 * row as checked and returns the same value and name when backed out. Opened without one, it
 * selects the phone's country after a short delay and returns it on OK. A search typed in one
 * opening must not leave the next opening with a shorter list.
 */
package com.calvirio.commonlib.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.calvirio.commonlib.R;
import com.calvirio.commonlib.activity.account.RegionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The region picker returns the incoming region when left alone, else the phone's country. */
@RunWith(RobolectricTestRunner.class)
public class RegionActivityTest {

    @Before
    public void setUp() {
        // Each test starts with empty preferences, so no value stored by another test reaches the
        // picker.
        SPUtils.getInstance().clear();
    }

    @Test
    public void anIncomingRegionIsCheckedAndReturnedAndWithoutOneThePhonesCountryIs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegionActivity.class)
                .putExtra("region_value", "FR").putExtra("region_name", "France");
        RegionActivity a = Robolectric.buildActivity(RegionActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.lst_region);
        // Back, with nothing picked, still ends with RESULT_OK and the incoming extras unchanged.
        a.findViewById(R.id.img_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("FR", shadowOf(a).getResultIntent().getStringExtra("region_value"));
        assertEquals("France", shadowOf(a).getResultIntent().getStringExtra("region_name"));
        // Builds each row fresh with a null convertView and checks the tick: visible on the France
        // row only, gone on every other row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean france = "France".contentEquals(((TextView) row.findViewById(R.id.txt_item_title)).getText());
            assertEquals(france ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_region_checked_icon).getVisibility());
        }

        // no region given: the phone's country (en-US) is picked 100 ms after opening
        RegionActivity b = Robolectric.buildActivity(RegionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionActivity.class)).setup().get();
        // Advances the main looper past the delay so the posted selection has run before OK is
        // tapped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        b.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // The code and name come from the country of the test's default locale.
        assertEquals("US", shadowOf(b).getResultIntent().getStringExtra("region_value"));
        assertEquals("United States", shadowOf(b).getResultIntent().getStringExtra("region_name"));
    }

    @Test
    public void aSearchTypedBeforeLeavingDoesNotShrinkTheListOfTheNextOpening() {
        // a search left in the picker does not carry into its next opening
        RegionActivity a = Robolectric.buildActivity(RegionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionActivity.class)).setup().get();
        // The full row count, taken before any search text is typed.
        int all = ((ListView) a.findViewById(R.id.lst_region)).getAdapter().getCount();
        ((EditText) a.findViewById(R.id.edt_search)).setText("France");
        a.findViewById(R.id.img_back).performClick();
        RegionActivity b = Robolectric.buildActivity(RegionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegionActivity.class)).setup().get();
        // The second opening must show as many rows as the first one did before its search.
        assertEquals(all, ((ListView) b.findViewById(R.id.lst_region)).getAdapter().getCount());
    }
}
