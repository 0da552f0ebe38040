/*
 * Runs the About flow end to end. A first home screen is used to pick a facility, and a second
 * one, built from the intent that pick produced, is clicked through to ContctInfoActivity. The
 * first contact screen starts a second, whose WebView data must hold the facility heading and four
 * contact values. The test ends by checking that an HTTPS connection to the loopback address fails
 * with IOException.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContctInfoActivityTest {
    @Test
    public void aboutShowsTheFacilityContacts() throws Exception {
        StandIn.start();
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                StandIn.pickFacility(first, R.id.homeFacility, "Lakeside County Jail")).setup().get();
        Intent about = HomeActivityTest.click(home, R.id.aboutHome);
        assertEquals(ContctInfoActivity.class.getName(), about.getComponent().getClassName());

        // The first screen fetches the contacts, stores them and reopens itself with them
        ContctInfoActivity fetching = Robolectric.buildActivity(ContctInfoActivity.class, about).setup().get();
        // Waits until the fetching screen has started its successor.
        StandIn.await(() -> shadowOf(fetching).peekNextStartedActivity() != null);
        // A listed host whose certificate names other hosts is refused
        ((GlobalSetting) home.getApplication()).m_mapFacility.put("Loopback", "https://127.0.0.1/VisitorKiosk/");
        ContctInfoActivity shown = Robolectric.buildActivity(ContctInfoActivity.class, shadowOf(fetching).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) shown.findViewById(R.id.aboutWebView)).getLastLoadData().data;
        assertTrue(page, page.contains("<h2>Lakeside County Jail</h2>"));
        // Each value must appear as the whole text of a bare a element, so markup with attributes
        // on that tag would fail the check.
        for (String value : new String[]{"555-0100", "visits@lakeside.service.example", "555-0199", "support@ws.service.example"})
            assertTrue(value, page.contains("<a>" + value + "</a>"));
        assertThrows(IOException.class, ((HttpsURLConnection) new URL("https://127.0.0.1/customerlist").openConnection())::getResponseCode);
    }
}
