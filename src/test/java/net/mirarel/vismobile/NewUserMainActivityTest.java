/*
 * Tests the WebChromeClient that NewUserMainActivity installs on its WebView. It checks that file
 * picks reach the page, that a cancel answers null, that a camera app is offered through the app's
 * FileProvider, and that camera and microphone are granted only to the page's own origin. The
 * @Before opens the screen on PAGE before each test.
 */
package net.mirarel.vismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewUserMainActivityTest {
    private static final String PAGE = "https://lakeside.service.example/VisitorKiosk/app?page=NewVisitorPersonal";
    private NewUserMainActivity screen;
    private WebView webView;
    private WebChromeClient client;
    /**
     * Wraps the page callback's value in an array: received null means the callback never ran, and
     * received[0] null means it ran with null, as on a cancel.
     */
    private Uri[][] received;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("url", PAGE);
        screen = Robolectric.buildActivity(NewUserMainActivity.class, intent).setup().get();
        webView = screen.findViewById(R.id.newuserWebView);
        client = shadowOf(webView).getWebChromeClient();
    }

    /** Opens the page's file chooser and gives back the chooser Intent the screen started. */
    private Intent chooser(String... accept) {
        // Cleared on each call so that an answer from an earlier chooser cannot pass for this one.
        received = null;
        // These params ask for multiple files with the given accept types and no capture.
        // createIntent returns null, so the Intent read back is one the screen builds itself.
        client.onShowFileChooser(webView, value -> received = new Uri[][]{value}, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The screen starts the chooser for a result, and receiveResult later answers that same
        // Intent.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserAnswersThePage() {
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");
        Intent picked = new Intent();
        // Two picked files arrive as ClipData items, and both must reach the page in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        picked.setClipData(clip);
        shadowOf(screen).receiveResult(chooser("image/*"), Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{one, two}, received[0]);

        // A cancel with no data must give the page null.
        shadowOf(screen).receiveResult(chooser("image/*"), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // With a camera app, the chooser offers it, writing through the FileProvider
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app, so the screen adds a camera Intent.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent withCamera = chooser("image/*");
        Parcelable[] initial = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The camera Intent is the chooser's first initial Intent, and its output Uri is under the
        // app's provider authority.
        Uri output = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.mirarel.vismobile.provider", output.getAuthority());
        // An OK with null data means the photo was taken. The page then gets a file-scheme Uri
        // ending in .jpg, not the content Uri that was handed to the camera.
        shadowOf(screen).receiveResult(withCamera, Activity.RESULT_OK, null);
        assertEquals("file", received[0][0].getScheme());
        assertTrue(received[0][0].getPath().endsWith(".jpg"));

        // An input without accept reports one empty type, and gets the camera too
        assertEquals(1, chooser("").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * A PermissionRequest with a fixed origin that asks for video and audio capture, recording
     * whether grant or deny was called.
     */
    private static class Request extends PermissionRequest {
        private final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneOnlyForThePageOrigin() {
        // One origin matches PAGE's host and one does not; only the first may be granted.
        Request own = new Request("https://lakeside.service.example/"), other = new Request("https://other.example/");
        client.onPermissionRequest(own);
        client.onPermissionRequest(other);
        assertArrayEquals(own.getResources(), own.granted);
        assertNull(other.granted);
        assertTrue(other.denied);
    }
}
