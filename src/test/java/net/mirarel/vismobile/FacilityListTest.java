/*
 * Checks how the facility list reaches the screens that need it, using the server that StandIn
 * starts. Tapping a facility button on the home, register or reset-password screen fetches the
 * list and opens FacilityActivity on it, and the chosen name is carried back to the caller. A
 * failed or malformed fetch shows PROBLEM, leaves GlobalSetting.m_list empty and leaves no
 * progress dialog showing. The @Before starts the server before each test, so a test that needs it
 * down or serving other data stops it first.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacilityListTest {
    /**
     * StandIn.dialogText joins the title and the message with a space, and these dialogs have an
     * empty title, so the expected text is a space followed by PROBLEM.
     */
    private static final String PROBLEM = "There was a problem loading the facility list,Please check your internet connection and try again later.";

    @Before
    public void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void selectAFacilityFetchesTheList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeFacility).performClick();
        // The fetch finishes off the main thread, so await idles the main looper until the home
        // screen has started the list screen.
        StandIn.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("login", next.getStringExtra("type"));
        FacilityActivity facilities = Robolectric.buildActivity(FacilityActivity.class, next).setup().get();
        ListView list = facilities.findViewById(R.id.facility_list);
        // The default data file gives exactly these two names, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lakeside County Jail", list.getAdapter().getItem(0));
        assertEquals("Riverview Detention Center", list.getAdapter().getItem(1));

        // The picked name comes back to the home screen's facility button
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The item click makes FacilityActivity start HomeActivity with the name, and a
        // HomeActivity built from that Intent shows the name on its button.
        HomeActivity back = Robolectric.buildActivity(HomeActivity.class, shadowOf(facilities).getNextStartedActivity()).setup().get();
        assertEquals("Riverview Detention Center", ((Button) back.findViewById(R.id.homeFacility)).getText().toString());
    }

    @Test
    public void aFailedFetchSaysSo() throws Exception {
        // Nothing answers on port 443 now, so the fetch fails to connect.
        StandIn.stop();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeFacility).performClick();
        StandIn.await(() -> StandIn.dialogText().equals(" " + PROBLEM));
        // An empty m_list is what sends the next tap to the server again; in HomeActivityTest a
        // filled list opens the screen at once.
        assertTrue(((GlobalSetting) home.getApplication()).m_list.isEmpty());
    }

    @Test
    public void aBrokenListSaysSoAndIsFetchedAgain() throws Exception {
        // start(data) returns early while anything answers on port 443, so the default-data server
        // must stop first or it would keep serving.
        StandIn.stop();
        // Its second customer has an empty kiosk URL
        StandIn.start("src/test/resources/broken-list.xml");
        try {
            for (Activity screen : new Activity[]{Robolectric.buildActivity(RegisterActivity.class).setup().get(),
                    Robolectric.buildActivity(ResetPasswordActivity.class).setup().get()}) {
                screen.findViewById(screen instanceof RegisterActivity ? R.id.regisrFacility : R.id.resetFacility).performClick();
                StandIn.await(() -> StandIn.dialogText().equals(" " + PROBLEM));
                assertTrue(((GlobalSetting) screen.getApplication()).m_list.isEmpty());
                // After the failure, no ProgressDialog may still be showing on either screen.
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
                // Clears the recorded dialogs so that the second screen's wait cannot match the
                // first screen's message.
                ShadowAlertDialog.reset();
            }
        } finally {
            // Stopping in finally means a later test's start() launches the default data instead
            // of finding this server still up.
            StandIn.stop();
        }
    }
}
