/*
 * Tests VideoActivity after a login made through LoginTest, with ApiService created and polled
 * once by visit. The tests check that the countdown text follows each account's visit state. They
 * check that a WEBRTC visit loads in the kiosk WebView and that a FLASH visit opens an external
 * launch Intent carrying the credentials. They also check that exit and the FLASH launch both log
 * out and stop ApiService.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import net.mirarel.vismobile.apiService.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * The application object, which logins and ApiService update and the assertions read.
     */
    private final GlobalSetting setting = (GlobalSetting) RuntimeEnvironment.getApplication();

    /** Logs in, opens the video screen and lets ApiService poll once. */
    private ActivityController<VideoActivity> visit(String facility, String email, String password,
                                                    ServiceController<?>[] service) throws Exception {
        Intent intent = LoginTest.logInToVideo(facility, email, password);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // The service controller goes back to the caller through a one-element array as a second
        // result, so the caller can destroy it.
        service[0] = Robolectric.buildService(ApiService.class).create();
        ApiServiceTest.poll(VideoActivity.class);
        return video;
    }

    private static String videoText(VideoActivity video) {
        return ((TextView) video.findViewById(R.id.video)).getText().toString();
    }

    @Test
    public void countdownFollowsTheVisit() throws Exception {
        // Each case gives an account and a pattern for the video text: a visit still to come
        // counts down from zero hours, one under way shows its time remaining, and an account
        // without visits says so.
        String[][] cases = {{"ann@mail.example", "ann-pass", "Visit in 0:\\d+:\\d+"},
                {"bob@mail.example", "bob-pass", "1:\\d+:\\d+ Remaining in Visit"},
                {"cy@mail.example", "cy-pass", "No Upcoming Visits"}};
        for (String[] c : cases) {
            ServiceController<?>[] service = new ServiceController<?>[1];
            ActivityController<VideoActivity> video = visit("Lakeside County Jail", c[0], c[1], service);
            StandIn.await(() -> videoText(video.get()).matches(c[2]));
            // The activity and service are torn down on each pass so that the next account's login
            // and polling start fresh.
            video.pause().stop().destroy();
            service[0].destroy();
        }
    }

    @Test
    public void videoButtonStartsTheVisitAndExitLogsOut() throws Exception {
        ServiceController<?>[] service = new ServiceController<?>[1];
        VideoActivity video = visit("Lakeside County Jail", "bob@mail.example", "bob-pass", service).get();
        // The reminder shows in a Snackbar whose text Material's own R.id.snackbar_text finds
        StandIn.await(() -> video.findViewById(R.id.snackbar_text) != null && ((TextView) video.findViewById(R.id.snackbar_text))
                .getText().toString().equals("You have an upcoming visit. You can click video icon to start the visit"));
        // For this visit, tapping the video area loads the visit's page, ending in its id, into
        // the kiosk WebView.
        video.findViewById(R.id.linearVideo).performClick();
        assertEquals("https://lakeside.service.example/webrtc/visit/18",
                shadowOf((WebView) video.findViewById(R.id.kioskWebView)).getLastLoadedUrl());

        // Exit clears the login, stops ApiService and starts HomeActivity.
        video.findViewById(R.id.exitVideo).performClick();
        assertFalse(setting.isLogin());
        assertEquals(ApiService.class.getName(), shadowOf(setting).getNextStoppedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flashVisitOpensTheCrossLaunchAndLogsOut() throws Exception {
        ServiceController<?>[] service = new ServiceController<?>[1];
        // The password's & and + check the launch URL's query encoding: getQueryParameter must
        // decode them back to the same text.
        VideoActivity video = visit("Riverview Detention Center", "dee@mail.example", "dee&pass+1", service).get();
        // Polling fills in the WebRTC URL and protocol; FLASH makes the video tap start an
        // external Intent instead of loading the WebView.
        StandIn.await(() -> setting.getWebrtcUrl() != null);
        assertEquals("FLASH", setting.getProtocol());
        video.findViewById(R.id.linearVideo).performClick();

        // An ACTION_VIEW Intent to the facility's launch path with the login and password as query
        // parameters; starting it also logs out and stops ApiService.
        Intent launch = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("riverview.service.example", launch.getData().getHost());
        assertEquals("/VisAnywhere/launch", launch.getData().getPath());
        assertEquals("dee@mail.example", launch.getData().getQueryParameter("visitorLogin"));
        assertEquals("dee&pass+1", launch.getData().getQueryParameter("visitorPassword"));
        assertFalse(setting.isLogin());
        assertEquals(ApiService.class.getName(), shadowOf(setting).getNextStoppedService().getComponent().getClassName());
    }
}
