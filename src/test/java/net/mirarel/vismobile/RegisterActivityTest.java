/*
 * Checks RegisterActivity's Next button. After a facility is picked through the list, it opens
 * NewUserMainActivity on that facility's registration page. With no facility it starts nothing and
 * shows a dialog asking for one.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Test
    public void nextOpensTheFacilityRegistration() throws Exception {
        StandIn.start();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent back = StandIn.pickFacility(register, R.id.regisrFacility, "Lakeside County Jail");
        // A RegisterActivity rebuilt from the returned Intent is the one that knows the picked
        // facility.
        RegisterActivity picked = Robolectric.buildActivity(RegisterActivity.class, back).setup().get();

        Intent page = HomeActivityTest.click(picked, R.id.registerNext);
        NewUserMainActivity kiosk = Robolectric.buildActivity(NewUserMainActivity.class, page).setup().get();
        // The page is the facility's schedule URL plus the registration page and its service and
        // locale parameters.
        assertEquals("https://lakeside.service.example/VisitorKiosk/app?page=NewVisitorPersonal&service=direct&locale=en_US",
                shadowOf((WebView) kiosk.findViewById(R.id.newuserWebView)).getLastLoadedUrl());
    }

    @Test
    public void nextWithoutAFacilityAsksForOne() {
        // This test needs no server, since the missing facility is caught before any fetch.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertNull(HomeActivityTest.click(register, R.id.registerNext));
        // The dialog title is matched exactly as the screen spells it.
        assertEquals("Resgister Please select the facility", StandIn.dialogText());
    }
}
