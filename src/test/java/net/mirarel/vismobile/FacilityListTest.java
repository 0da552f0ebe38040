package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacilityListTest {
    @Before
    public void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void selectAFacilityFetchesTheList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeFacility).performClick();
        StandIn.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("login", next.getStringExtra("type"));
        FacilityActivity facilities = Robolectric.buildActivity(FacilityActivity.class, next).setup().get();
        ListView list = facilities.findViewById(R.id.facility_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lakeside County Jail", list.getAdapter().getItem(0));
        assertEquals("Riverview Detention Center", list.getAdapter().getItem(1));

        // The picked name comes back to the home screen's facility button
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class, shadowOf(facilities).getNextStartedActivity()).setup().get();
        assertEquals("Riverview Detention Center", ((Button) back.findViewById(R.id.homeFacility)).getText().toString());
    }

    @Test
    public void aFailedFetchSaysSo() throws Exception {
        StandIn.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeFacility).performClick();
        StandIn.await(() -> StandIn.dialogText().startsWith("There was a problem loading the facility list"));
        assertTrue(((GlobalSetting) home.getApplication()).m_list.isEmpty());
    }
}
