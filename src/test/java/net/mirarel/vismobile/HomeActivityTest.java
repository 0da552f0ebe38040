/*
 * Checks where each home screen button leads. Register and reset open their activities, privacy
 * and terms open NewUserMainActivity on a web page, and the facility button opens FacilityActivity
 * in login mode once GlobalSetting.m_list holds names. Exit finishes the screen. The click helper
 * is shared with other test classes.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Taps the view and returns the next Intent the activity started, or null when the tap started
     * nothing; RegisterActivityTest relies on that null.
     */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails unless the Intent targets NewUserMainActivity, then builds that screen and returns the
     * URL its WebView loaded last.
     */
    private static String pageOf(Intent intent) {
        assertEquals(NewUserMainActivity.class.getName(), intent.getComponent().getClassName());
        NewUserMainActivity page = Robolectric.buildActivity(NewUserMainActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.newuserWebView)).getLastLoadedUrl();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Select a Facility", ((Button) home.findViewById(R.id.homeFacility)).getText().toString());
        assertEquals(RegisterActivity.class.getName(), click(home, R.id.homeRegister).getComponent().getClassName());
        assertEquals(ResetPasswordActivity.class.getName(), click(home, R.id.homeResetPassword).getComponent().getClassName());
        assertEquals("https://www.company.example/privacy/en-us/", pageOf(click(home, R.id.homePrivacy)));
        assertEquals("https://www.company.example/terms/en-us/", pageOf(click(home, R.id.homeTerms)));

        ((GlobalSetting) home.getApplication()).m_list.add("Lakeside County Jail");
        Intent facility = click(home, R.id.homeFacility);
        assertEquals(FacilityActivity.class.getName(), facility.getComponent().getClassName());
        assertEquals("login", facility.getStringExtra("type"));

        home.findViewById(R.id.exitHome).performClick();
        assertTrue(home.isFinishing());
    }
}
