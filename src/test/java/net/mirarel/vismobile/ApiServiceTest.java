/*
 * Tests ApiService under Robolectric against GlobalSetting. Each test logs in to the video screen
 * through LoginTest and creates the service. It then uses poll() to put a chosen screen on top of
 * the task and let 20 seconds of main-looper time pass, so the service's poll runs. Results are
 * read back from the same Application instance the service writes to. awaitPolls() waits for polls
 * that run on AsyncTask's serial executor.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.mirarel.vismobile.apiService.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    /**
     * Robolectric makes a new Application for each test, so this field sees only that test's
     * state.
     */
    private final GlobalSetting setting = (GlobalSetting) RuntimeEnvironment.getApplication();

    /** Sets the screen on top of the app's task, and lets ApiService's 20 seconds pass. */
    static void poll(Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), top);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(List.of(task));
        // Runs every main-looper task that falls due within 20 seconds of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    /** Waits until the polls running in the background have ended: AsyncTask runs them one at a time. */
    private static void awaitPolls() throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        // The serial executor runs one task after another, so this latch fires only once every
        // poll queued before it has ended. The real wait is at most 20 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void pollFillsTheCurrentVisit() throws Exception {
        LoginTest.logInToVideo("Lakeside County Jail", "ann@mail.example", "ann-pass");
        Robolectric.buildService(ApiService.class).create();
        poll(VideoActivity.class);
        StandIn.await(() -> setting.getStartTime() > 0);
        // The visit starts within an hour and lasts half an hour, give or take one second. A start
        // of 600 needs an end between 2399 and 2401.
        assertTrue(setting.getStartTime() <= 3600);
        assertEquals(1800, setting.getEndTime() - setting.getStartTime(), 1);
        assertEquals("WEBRTC", setting.getProtocol());
        assertEquals("https://lakeside.service.example/webrtc/visit/17", setting.getWebrtcUrl());
        assertEquals(17, setting.getInmateStationId());
        assertFalse(setting.isCheckedIn());
        assertEquals("false", setting.getVisitSuspended());
        assertEquals("Your visit has started.", setting.getStartMessage());
        assertEquals(20, setting.getTimeOffset());
        assertEquals("Your visit ends in 5 minutes.", setting.getWarningMessage1());
        assertEquals(300, setting.getTimeOffset1());
        assertEquals("Your visit ends in 1 minute.", setting.getWarningMessage2());
        assertEquals(60, setting.getTimeOffset2());
    }

    @Test
    public void aFailedPollIsFollowedByTheNext() throws Exception {
        LoginTest.logInToVideo("Lakeside County Jail", "ann@mail.example", "ann-pass");
        Robolectric.buildService(ApiService.class).create();
        // The first poll runs with StandIn stopped and is awaited to its end. The second poll must
        // still fill the visit, so one failure does not stop polling.
        StandIn.stop();
        poll(VideoActivity.class);
        awaitPolls();
        StandIn.start();
        poll(VideoActivity.class);
        StandIn.await(() -> setting.getStartTime() > 0);
    }

    @Test
    public void aDestroyedServicePollsNoMore() throws Exception {
        LoginTest.logInToVideo("Lakeside County Jail", "ann@mail.example", "ann-pass");
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        poll(VideoActivity.class);
        service.destroy();
        awaitPolls();
        // Logged in again, nothing polls until a new service starts
        setting.setPassword("ann-pass");
        // The start time is reset to zero, so a value above zero after the next poll could only
        // come from a service that is still polling.
        setting.setStartTime(0);
        poll(VideoActivity.class);
        awaitPolls();
        assertEquals(0, setting.getStartTime());
    }

    @Test
    public void noVisitClearsIt() throws Exception {
        LoginTest.logInToVideo("Lakeside County Jail", "cy@mail.example", "cy-pass");
        // Stale values are seeded so that the poll for an account with no visit must clear them:
        // URL back to null, end time to zero, warning to empty, with the login kept.
        setting.setWebrtcUrl("https://lakeside.service.example/webrtc/visit/old");
        setting.setEndTime(100);
        setting.setWarningMessage1("old");
        Robolectric.buildService(ApiService.class).create();
        poll(VideoActivity.class);
        StandIn.await(() -> setting.getWebrtcUrl() == null);
        assertEquals(0, setting.getEndTime());
        assertEquals("", setting.getWarningMessage1());
        assertTrue(setting.isLogin());
    }

    @Test
    public void homeOnTopOrVisitationOffLogsOut() throws Exception {
        LoginTest.logInToVideo("Lakeside County Jail", "ann@mail.example", "ann-pass");
        Robolectric.buildService(ApiService.class).create();
        // With the home screen on top, the poll logs the visitor out.
        poll(HomeActivity.class);
        assertFalse(setting.isLogin());

        setting.setLogin(true);
        ApiService service = Robolectric.buildService(ApiService.class).create().get();
        // Calls the change handler for general.visitationEnabled with true and then false. This
        // logs out, empties the password and clears the WebRTC URL.
        service.onChange("general.visitationEnabled", true, false);
        assertFalse(setting.isLogin());
        assertEquals("", setting.getPassword());
        assertNull(setting.getWebrtcUrl());
    }
}
