package net.mirarel.vismobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the facility server's stand-in (stubs/server) for this JVM when nothing answers on port
 * 443, and waits on the main looper for what the app does with its answers.
 */
final class StandIn {
    private StandIn() {
    }

    static void start() throws Exception {
        start("stubs/server/data.xml");
    }

    /** Starts the stand-in on the given data file, unless one already answers. */
    static synchronized void start(String data) throws Exception {
        if (answers())
            return;
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/FacilityServer.java",
                data, "stubs/hosts", "target/stub").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = output.readLine()) != null && !line.startsWith("ready"))
            System.out.println(line);
        if (line == null)
            throw new IllegalStateException("the stand-in did not start");
        System.setProperty("standin.pid", String.valueOf(process.pid()));
        Thread echo = new Thread(() -> output.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    static synchronized void stop() {
        ProcessHandle.of(Long.parseLong(System.getProperty("standin.pid"))).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The latest dialog's title and message. */
    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    /**
     * Taps a screen's facility button, which fetches the list from the stand-in, taps the named
     * facility in the list that opens, and gives back the Intent it returns with.
     */
    static Intent pickFacility(Activity screen, int button, String name) throws InterruptedException {
        screen.findViewById(button).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        FacilityActivity facilities = Robolectric.buildActivity(FacilityActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = facilities.findViewById(R.id.facility_list);
        int position = ((GlobalSetting) screen.getApplication()).m_list.indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(facilities).getNextStartedActivity();
    }
}
