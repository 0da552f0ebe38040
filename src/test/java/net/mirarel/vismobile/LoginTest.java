/*
 * Drives the home screen's login against the server that StandIn starts. logIn optionally picks a
 * facility through the list screen, fills in the email and password, and taps Login without
 * waiting. logInToVideo then waits for the screen that login starts. The tests check what a good
 * login stores in GlobalSetting and that each kind of failure shows its dialog and stays logged
 * out.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.mirarel.vismobile.apiService.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** Picks the facility on the home screen, fills in the form and taps Login. */
    static HomeActivity logIn(String facility, String email, String password) throws Exception {
        StandIn.start();
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With a null facility the first screen is used as it is; otherwise a second HomeActivity
        // is built from the Intent that pickFacility returns, so it shows the picked name.
        HomeActivity home = facility == null ? first : Robolectric.buildActivity(HomeActivity.class,
                StandIn.pickFacility(first, R.id.homeFacility, facility)).setup().get();
        ((EditText) home.findViewById(R.id.homeEmail)).setText(email);
        ((EditText) home.findViewById(R.id.homePassword)).setText(password);
        // Robolectric keeps one queue of started activities: what earlier screens started goes first
        while (shadowOf(home).getNextStartedActivity() != null) ;
        home.findViewById(R.id.homeLogin).performClick();
        // Returns right after the tap: the network part of the login runs later, so callers wait
        // for its result themselves.
        return home;
    }

    /** Logs in and gives back the video screen's Intent. */
    static Intent logInToVideo(String facility, String email, String password) throws Exception {
        HomeActivity home = logIn(facility, email, password);
        // Login answers asynchronously, so the looper runs until the home screen starts its next
        // activity.
        StandIn.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void rightCredentialsStartTheVisitScreens() throws Exception {
        Intent video = logInToVideo("Lakeside County Jail", "bob@mail.example", "bob-pass");
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // GlobalSetting is the application object, so it holds what the login stored.
        GlobalSetting setting = (GlobalSetting) org.robolectric.RuntimeEnvironment.getApplication();
        assertTrue(setting.isLogin());
        assertEquals("bob@mail.example", setting.getEmail());
        assertEquals("bob-pass", setting.getPassword());
        // The host name, SOAP service path and schedule URL come from the server's record for the
        // chosen facility.
        assertEquals("lakeside.service.example", setting.getHostName());
        assertEquals("/VisAnywhere/mobile/VisAnywhereMobileSettingsService", setting.getSoapService());
        assertEquals("https://lakeside.service.example/VisitorKiosk/", setting.getScheduleUrl());
        // A good login also starts ApiService from the application.
        assertEquals(ApiService.class.getName(), shadowOf(setting).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failuresSaySoAndStayLoggedOut() throws Exception {
        GlobalSetting setting = (GlobalSetting) org.robolectric.RuntimeEnvironment.getApplication();
        // The missing-facility, empty-email and empty-password cases are read back without
        // waiting, so those checks happen on the tap itself; only the wrong password needs a
        // server round trip and an await.
        logIn(null, "bob@mail.example", "bob-pass");
        assertEquals("Login Please select the facility", StandIn.dialogText());
        HomeActivity home = logIn("Lakeside County Jail", "bob@mail.example", "wrong");
        StandIn.await(() -> StandIn.dialogText().equals("Login The email or password is incorrect"));
        logIn("Lakeside County Jail", "", "bob-pass");
        assertEquals("Login Please enter your email address", StandIn.dialogText());
        logIn("Lakeside County Jail", "bob@mail.example", "");
        assertEquals("Login Please enter your password", StandIn.dialogText());

        // The server is stopped and Login tapped again on the screen from the wrong-password case,
        // so the call fails to connect.
        StandIn.stop();
        home.findViewById(R.id.homeLogin).performClick();
        StandIn.await(() -> StandIn.dialogText().startsWith("Login The server could not be reached"));
        assertFalse(setting.isLogin());
        // A failed login starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
