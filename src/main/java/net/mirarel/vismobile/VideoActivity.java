/*
 * Hosts a kiosk-style WebView screen that shows a schedule page and, during a scheduled visit,
 * either a WebRTC video page or a hand-off to an external app. onCreate calls prepareLoading to
 * build the WebView with its file-chooser and permission handling, then setMessage starts a
 * one-second Timer. That timer's task runs on the UI thread, reads visit timing from the shared
 * GlobalSetting application object, counts the start and end times down and writes them back. The
 * same tick switches the WebView between schedule and video URLs and raises snackbar messages,
 * each guarded by an m_bShow flag so it appears once per visit until init or a reset clears it.
 * Exit, restart and destroy tie the screen's lifetime to that shared login and timing state.
 */
package net.mirarel.vismobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.mirarel.vismobile.util.ViewExtensionsKt;

public class VideoActivity extends AppCompatActivity {
    private final static String LOG_TAG = "Video Activity";
    private final static int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private final static int MY_PERMISSIONS_REQUEST_AUDIO = 1;
    /**
     * Photo capture target stored as a "file:" path by onShowFileChooser; the result handler falls
     * back to it when the camera returns no data, because the image was written to EXTRA_OUTPUT
     * instead.
     */
    static String asw_pcam_message, asw_vcam_message;
    ActivityResultLauncher<Intent> act_result_launcher;
    /**
     * Pending WebView file-chooser callback; it is set when the chooser opens and answered and
     * nulled by the result launcher.
     */
    ValueCallback<Uri[]> asw_file_path;
    private LinearLayout m_exitLayout;
    private LinearLayout m_schduleLayout;
    private LinearLayout m_videoLayout;
    private LinearLayout m_aboutLayout;
    private TextView mBulletinText;
    private WebView m_webView;
    private Timer m_timer;
    private TextView m_btnVideo;
    private int REQUEST_CODE = 5376;
    private boolean m_enteronce = false;
    /**
     * URL last loaded for video; each timer tick compares it with the current WebRTC URL to decide
     * whether to reload.
     */
    private String m_videoUrl = ""; //initially no video url
    private GlobalSetting globalSetting;
    private String m_url;
    private Camera mCamera;
    private View mView;
    private boolean cameraFront;
    private WebChromeClient m_webClient;
    private String m_logUrl;
    private PermissionRequest m_request;
    private long m_startOffset;
    private long m_endOffset;
    private int cameraId = 0;
    private Handler m_Handler = new Handler();
    /**
     * True while the video page, rather than the schedule, is meant to be shown; most message
     * helpers check it before showing anything.
     */
    private boolean m_showVideo = false;
    /**
     * Once-per-visit guards: each show helper returns early while its flag is true, and init, an
     * extension or the no-visit branch of the timer clears them.
     */
    private boolean m_bShowStartMsg = false;
    private boolean m_bShowRemindMsg = false;
    private boolean m_bShowWarning1Msg = false;
    private boolean m_bShowWarning2Msg = false;
    private boolean m_bShowCheckedinMsg = false;
    private boolean m_bShowCheckedInReqMsg = false;
    private boolean m_bShowMsg = false;
    /**
     * Set once the check-in queue message has been raised; from then on a changed video URL loads
     * only after the waiting counter passes 3.
     */
    private boolean m_bCheckedinRequred = false;
    /**
     * Last seen suspension status string; visitResumed compares it with the current one to detect
     * a "true" to "false" change.
     */
    private String m_prevVisitStatus = "false";

    private int m_inmateStationId = 0;
    /**
     * Counts ticks on which the video URL differed while check-in was required; it is not reset by
     * init, so it keeps counting across visits.
     */
    private int m_checkinWaitingTime = 0;
    /**
     * Snackbar durations in milliseconds; Snackbar treats a positive duration as milliseconds, so
     * 1800000 keeps the check-in queue message up for 30 minutes.
     */
    private int m_checkinRequiredDuration = 1800000; // 30 minutes
    private int m_checkedInduration = 20000;
    private int m_remaindDuration = 20000;
    private int m_startMsgDuration = 15000;
    private int m_extendDuration = 15000;
    private int m_warningDuration = 15000;
    private int m_resumMsgDuration = 10000;
    private Snackbar m_checkinSnackbar = null;
    private Snackbar m_msgSnackbar = null;
    /**
     * True while a chooser activity launched from the WebView is open, so onRestart on return does
     * not finish this screen.
     */
    private boolean mAsyncTaskActive = false;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // prepareLoading must run before the listeners below, because it calls setContentView and
        // looks up the layouts they attach to.
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "in on create");
        EdgeToEdge.enable(this);
        // Devices reporting telephony are locked to portrait; the others are locked to landscape.
        if (isPhoneDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        prepareLoading();

        // Keeps the display on for the whole time this screen is visible, which a visit screen
        // relies on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the one-second visit timer that drives the countdown and the URL switching.
        setMessage();

        m_schduleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears cached data before reloading the schedule so a fresh copy is fetched;
                // setting m_showVideo false also lets the timer's remind message appear.
                m_webView.clearFormData();
                m_webView.clearCache(true);
                m_webView.loadUrl(m_url); //load schedule
                m_showVideo = false;
            }
        });

        m_videoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startWebrtcVideo();
            }
        });

        m_aboutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                contactInfo();
            }
        });

        Toolbar videoToolbar = findViewById(R.id.toolbarVideo);
        setSupportActionBar(videoToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        m_exitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logging out here also makes the timer cancel itself on its next tick, since that
                // tick finds isLogin false.
                globalSetting = (GlobalSetting) getApplicationContext();

                if (globalSetting != null && globalSetting.isLogin()) {
                    Intent apiServiceIntent = globalSetting.getApiService();

                    stopService(apiServiceIntent);
                    globalSetting.setLogin(false);
                }

                // The current screen is finished first, then HomeActivity is started with
                // CLEAR_TOP so it replaces any copy already on the stack.
                finish();

                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                m_showVideo = false;
                startActivity(intent);
            }
        });

        View drawerContainer = findViewById(R.id.linweb);
        // Applies system-bar insets to the drawer container, which pairs with the edge-to-edge
        // mode enabled in onCreate.
        ViewExtensionsKt.setViewInsetsDrawer(this, drawerContainer);

        // Registers the no-op back callback; together with dispatchKeyEvent it keeps the back key
        // from leaving this screen.
        setBackCallback();
    }

    private void prepareLoading() {
        // setup the result launcher to handle activity callback
        act_result_launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Reapplies the primary-colour status bar after returning from the external
                    // chooser activity.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                    Uri[] results = null;
                    // check the result is OK or not cancelled
                    if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        // A cancelled chooser answers the callback with null, which tells the
                        // WebView that nothing was picked.
                        asw_file_path.onReceiveValue(null);
                        return;
                    } else if (result.getResultCode() == Activity.RESULT_OK) {
                        if (asw_file_path == null)
                            return;
                        ClipData clipData;
                        String stringData;
                        try {
                            // Both reads sit in one try so that a result with no Intent falls
                            // through with both values null instead of throwing.
                            clipData = result.getData().getClipData();
                            stringData = result.getData().getDataString();
                        } catch (Exception e) {
                            clipData = null;
                            stringData = null;
                        }
                        // No data came back but a capture path exists, so the camera wrote its
                        // image there; the photo path wins when both photo and video paths are
                        // set.
                        if (clipData == null && stringData == null && (asw_pcam_message != null || asw_vcam_message != null)) {
                            results = new Uri[]{Uri.parse(asw_pcam_message == null?asw_vcam_message:asw_pcam_message)};
                        } else if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                        } else {
                            try {
                                // Thumbnail case: the "data" extra bitmap is inserted into
                                // MediaStore, which returns a content URI string, or null if the
                                // insert fails.
                                Bitmap image = (Bitmap) result.getData().getExtras().get("data");
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                stringData = MediaStore.Images.Media.insertImage(getContentResolver(), image, null, null);
                            } catch (Exception ignored) {
                                Log.e(LOG_TAG, "an exception " + ignored);
                            }
                            results = stringData == null ? null : new Uri[]{Uri.parse(stringData)};
                        }

                    }
                    // For result codes other than OK or cancelled, results is still null, so the
                    // WebView gets an empty answer; the callback is then dropped so it is answered
                    // only once.
                    asw_file_path.onReceiveValue(results);
                    asw_file_path = null;
                }
        );
        setContentView(R.layout.activity_video);

        m_btnVideo = findViewById(R.id.video);
        m_exitLayout = findViewById(R.id.exitVideo);
        m_schduleLayout = findViewById(R.id.linearVideoSchedule);
        m_videoLayout = findViewById(R.id.linearVideo);
        m_aboutLayout = findViewById(R.id.linearVideoAbout);
        m_webView = findViewById(R.id.kioskWebView);

        // Requests any missing permissions up front so that later WebView camera and microphone
        // grants can succeed.
        checkAndRequestPermissions();

        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        m_webView.getSettings().setSaveFormData(true);
        m_webView.getSettings().setAllowContentAccess(true);
        m_webView.getSettings().setAllowFileAccess(true);
        // File URLs may not read other files or cross origins, while content and file access for
        // normal loads stays enabled.
        m_webView.getSettings().setAllowFileAccessFromFileURLs(false);
        m_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        m_webView.getSettings().setDomStorageEnabled(true);

        m_webView.setClickable(true);
        // The subclass adds no overrides, so it behaves as a plain WebViewClient that keeps
        // navigation inside this WebView.
        m_webView.setWebViewClient(new SSLTolerentWebViewClient());
        m_videoUrl = "";

        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(m_webView.getSettings(), true);
        }

        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String[] resources = request.getResources();

                for (String resource : resources) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    }

                    if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                // The callback is kept so that the result launcher can answer it when the chooser
                // returns.
                asw_file_path = filePath;
                // Marks that an outside activity is about to cover this screen, so onRestart keeps
                // this screen open.
                mAsyncTaskActive = true;
                Intent takePictureIntent = null;
                boolean includePhoto = false;

                /*-- checking the accept parameter to determine whether the camera intent is included --*/
                paramCheck:
                for (String acceptTypes : fileChooserParams.getAcceptTypes()) {
                    String[] splitTypes = acceptTypes.split(", ?+"); // an entry may hold several comma-separated types

                    for (String acceptType : splitTypes) {
                        switch (acceptType) {
                            // A wildcard means every type is accepted, so the labelled break
                            // leaves both loops at once.
                            case "*/*":
                                includePhoto = true;
                                break paramCheck;
                            case "image/*":
                                includePhoto = true;
                                break;
                            case "":
                                includePhoto = true;
                                break;
                        }
                    }
                }

                // An empty accept array means the page gave no filter, so camera capture is
                // offered.
                if (fileChooserParams.getAcceptTypes().length == 0) { //no `accept` parameter was specified (or an empty one, above), allow photo
                    includePhoto = true;
                }


                if (includePhoto) {
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera intent is offered only if some activity can handle it; otherwise
                    // takePictureIntent stays set but has no output file attached.
                    if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImage(getApplicationContext());
                        } catch (IOException ex) {
                            Log.e("SLOG_ERROR", "Image file creation failed", ex);
                        }
                        if (photoFile != null) {
                            asw_pcam_message = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra("PhotoPath", asw_pcam_message);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", photoFile)
                            );
                        } else {
                            // Without a target file there is nowhere for a full-size photo to go,
                            // so the camera option is dropped from the chooser.
                            takePictureIntent = null;
                        }
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                // The camera intent is passed as an extra initial choice beside the generic
                // content picker; null adds none.
                Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : null;

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                act_result_launcher.launch(chooserIntent);
                // Returning true tells the WebView that this screen has taken over the request and
                // will answer the callback.
                return true;
            }
        });

        m_webView.clearFormData();
        m_webView.clearCache(true);
        globalSetting = (GlobalSetting) getApplicationContext();
        // The schedule URL comes from the shared GlobalSetting and is kept in m_url so that the
        // schedule button and the timer can reload it.
        m_url = globalSetting.getScheduleUrl();
        m_webView.loadUrl(m_url); //load schedule

    }

    private boolean isPhoneDevice() {
        // Telephony support is the test used here for telling a phone from a tablet.
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history with the activity state so that
        // onRestoreInstanceState can restore it.
        m_webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_webView.restoreState(savedInstanceState);
    }

    /**
     * Prepares for a new visit view: marks video as shown and clears every once-per-visit message
     * flag so the timer can raise them again.
     */
    private void init() {
        m_showVideo = true;
        m_prevVisitStatus = "false";
        m_bCheckedinRequred = false;
        m_bShowRemindMsg = false;
        m_bShowCheckedinMsg = false;
        m_bShowCheckedInReqMsg = false;
        m_bShowWarning1Msg = false;
        m_bShowWarning2Msg = false;
        m_bShowStartMsg = false;

        globalSetting = (GlobalSetting) getApplicationContext();


        // Video pages are shown in landscape whenever a WebRTC URL is present.
        if (globalSetting.getWebrtcUrl() != null)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void startWebrtcVideo() {
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setBackgroundColor(Color.TRANSPARENT);
        // Replaces the WebViewClient set in prepareLoading with a plain one; pages still load
        // inside this WebView.
        m_webView.setWebViewClient(new WebViewClient());
        m_webView.setClickable(true);

        m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        m_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        m_webView.getSettings().setBuiltInZoomControls(true);
        m_webView.getSettings().setSupportZoom(true);
        Intent intent = getIntent();
        intent.setPackage("com.android.chrome");

        init();

        String url;
        globalSetting = (GlobalSetting) getApplicationContext();

        // The protocol string chooses the path: "webrtc" loads the video page in this WebView, and
        // "flash" hands off to an external app via a custom-scheme URL.
        if (globalSetting != null && globalSetting.getProtocol() != null && globalSetting.getProtocol().equalsIgnoreCase("webrtc")) {
            // The station id is copied when a WebRTC visit starts.
            m_inmateStationId = globalSetting.getInmateStationId();

            url = globalSetting.getWebrtcUrl();
            m_videoUrl = url;

            if (url != null)
                m_webView.loadUrl(url); //load webrtc url
        } else if (globalSetting != null && globalSetting.getProtocol() != null && globalSetting.getProtocol().equalsIgnoreCase("flash")) {
            if (globalSetting.getWebrtcUrl() != null) {
                url = getCrossLaunchUrl();
                m_videoUrl = url;

                if (url != null) {
                    // Opens the built URL with ACTION_VIEW so the app registered for its scheme
                    // takes over the visit.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);

                    globalSetting = (GlobalSetting) getApplicationContext();

                    // After the hand-off this screen logs out and stops its timer, since the visit
                    // now runs outside it.
                    if (globalSetting != null && globalSetting.isLogin()) {
                        Intent apiServiceIntent = globalSetting.getApiService();

                        stopService(apiServiceIntent);
                        globalSetting.setLogin(false);
                    }

                    if (m_timer != null) {
                        m_timer.cancel();
                        m_timer = null;
                    }
                }
            }
        }

        // Replaces the chrome client from prepareLoading, so from here on every requested page
        // resource is granted in full and the custom file chooser is no longer attached.
        m_webView.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
    }

    /**
     * Builds the hand-off URL from the auth service mapped to the current facility, plus
     * URL-encoded login details; it returns null when no mapping exists, no ':' follows the first
     * character, or encoding throws.
     */
    private String getCrossLaunchUrl() {
        String facilityName;
        String authServiceUrl;
        String url = null;

        try {
            String flashEmail;
            String flashPassword;
            globalSetting = (GlobalSetting) getApplicationContext();

            if (globalSetting != null && globalSetting.getWebrtcUrl() != null) {
                facilityName = globalSetting.getFacilityName();

                // The auth service URL is looked up by facility name in the shared map; a missing
                // entry leaves url null.
                authServiceUrl = globalSetting.m_mapAuthSevices.get(facilityName);

                if (authServiceUrl != null) {
                    flashEmail = URLEncoder.encode(globalSetting.getEmail(), "UTF-8");
                    flashPassword = URLEncoder.encode(globalSetting.getPassword(), "UTF-8");
                    int index = authServiceUrl.indexOf(":", 0);

                    if (index > 0) {
                        authServiceUrl = authServiceUrl.substring(index);
                        // The encoded login and password go into the query, with '@' in an email
                        // becoming %40, so that reserved characters stay within their parameters.
                        url = String.format("renovo-flash%slaunch?visitorLogin=%s&visitorPassword=%s&protocol=https", authServiceUrl, flashEmail, flashPassword);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to build the cross-launch URL", ex);
        }

        return url;
    }

    /**
     * Acquires a partial wake lock, which keeps the CPU running with the screen off; the lock is
     * kept in the wakeLock field.
     */
    private void wakeLock() {
        Context context = getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "motionDetection:keepAwake");
        wakeLock.acquire();
    }

    /**
     * Gathers the missing permissions and asks for them in one system dialog with request code
     * 402; it returns false when a request was made and true when nothing was missing.
     */
    private boolean checkAndRequestPermissions() {
        int audioPermission = ContextCompat.checkSelfPermission(this, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        int videoPermission = ContextCompat.checkSelfPermission(this, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (videoPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 402);
            return false;
        }

        return true;
    }

    /**
     * Scans the cameras in index order and stops at the first front-facing one; if none exists,
     * cameraId keeps its earlier value, 0 at first.
     */
    private int findFrontFacingCamera() {

        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                cameraFront = true;
                break;
            }
        }

        return cameraId;
    }

    private void releaseCameraAndPreview() {
        // Releasing the camera and nulling the field lets a second call do nothing.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;

        // Only codes 0 and 1 show a toast, each judged by the first grant result; other codes,
        // including 402, pass silently.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Declined", Toast.LENGTH_SHORT).show();
                }

                break;
            case MY_PERMISSIONS_REQUEST_AUDIO:
                granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Declined", Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }


    }

    public void askForPermission(String url, String permission, int requestCode) {
        Log.d("WebView", "inside askForPermission for" + url + "with" + permission);

        // Asks for a missing permission unless the system says a rationale should be shown first,
        // in which case nothing happens.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private void contactInfo()
    {
        Intent intent = new Intent(getApplicationContext(), ContctInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Leaving video mode lets the remind message show again when this screen returns.
        m_showVideo = false;
        startActivity(intent);
    }

    private void setMessage() {
        GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();

        // The timer starts only when the application object is available.
        if (globalSetting != null) {
            startTimer();
        }
    }

    public void startTimer() {
        // A new Timer is created on each call and the old reference is overwritten, so callers
        // should call this only once per screen.
        m_timer = new Timer();

        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, and every view and WebView call below
                // must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();

                            // Once logged out, the timer cancels itself; this is how the exit
                            // button stops it.
                            if (globalSetting != null && !globalSetting.isLogin()) {
                                if (m_timer != null)
                                    m_timer.cancel();
                            } else if (globalSetting != null && globalSetting.getWebrtcUrl() != null && !globalSetting.getWebrtcUrl().isEmpty()) {
                                int startTime = globalSetting.getStartTime();
                                int endTime = globalSetting.getEndTime();

                                if (globalSetting.isExtended()) {
                                    int timeOffset = globalSetting.getTimeOffset();

                                    // When the offset already covers the new remaining time, the
                                    // start message is reset and shown again for the lesser of the
                                    // two times, plus a top toast; otherwise only a snackbar is
                                    // shown.
                                    if (timeOffset >= endTime) {
                                        m_bShowStartMsg = false;
                                        showStartMessage(globalSetting.getStartMessage(), timeOffset * 1000, endTime * 1000);

                                        Toast toast = Toast.makeText(getApplicationContext(), "Your visit has been extended", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                        toast.show();
                                    } else {
                                        displayVisitMeg("Your visit has been extended", m_extendDuration);
                                    }

                                    // The extension is consumed here, and both warnings are
                                    // re-armed so they fire again against the new end time.
                                    globalSetting.setExtended(false);
                                    m_bShowWarning1Msg = false;
                                    m_bShowWarning2Msg = false;
                                }

                                String webRtcUrl = globalSetting.getWebrtcUrl();
                                String protocol = globalSetting.getProtocol();
                                int warnBeforeEndTime1 = globalSetting.getTimeOffset1();
                                int warnBeforeEndTime2 = globalSetting.getTimeOffset2();

                                if (protocol.equalsIgnoreCase("webrtc")) {
                                    // Reloads only when the URL differs from the loaded one, so an
                                    // unchanged URL is not reloaded every second.
                                    if (m_showVideo && !m_videoUrl.equalsIgnoreCase(webRtcUrl)) {
                                        if (!m_bCheckedinRequred) {
                                            m_webView.loadUrl(webRtcUrl);
                                            m_videoUrl = webRtcUrl;
                                        } else {
                                            // A change from one non-empty URL to another is taken
                                            // as a check-in and marked in the shared setting.
                                            if ((m_videoUrl.isEmpty() == false) && (webRtcUrl.isEmpty() == false)) {
                                                globalSetting.setCheckedIn(true);
                                            }

                                            // While check-in is pending, a blank page is loaded
                                            // for counter values 0 to 3; since that leaves
                                            // m_videoUrl empty, the fifth mismatching tick, at
                                            // value 4, loads the real URL.
                                            if (m_checkinWaitingTime > 3) {
                                                m_webView.loadUrl(webRtcUrl);
                                                m_videoUrl = webRtcUrl;
                                            } else {
                                                m_webView.loadUrl("");
                                                m_videoUrl = "";
                                            }
                                        }

                                        m_checkinWaitingTime++;
                                    }
                                }

                                if (startTime > 0) {
                                    // Pre-visit countdown: startTime is decremented before display
                                    // and written back, so a stored 3725 shows "Visit in 1:2:4" on
                                    // this tick.
                                    m_btnVideo.setText(getDurationMsg(--startTime, true));

                                    if (m_showVideo == false) {
                                        showRemindMessage("You have an upcoming visit. You can click video icon to start the visit", m_remaindDuration);
                                    }

                                    if (protocol.equalsIgnoreCase("webrtc") && m_showVideo) {
                                        // Raises the queue message once and marks check-in as
                                        // required, which the later checked-in branch depends on.
                                        if (globalSetting.isCheckedIn() != true) {
                                            showCheckInRequredMessage("You have been placed in the queue for an officer to check you in. Please stand by.", m_checkinRequiredDuration);
                                            m_bCheckedinRequred = true;
                                        }

                                        // On check-in after queueing, the queue snackbar is closed
                                        // and replaced by the one-time checked-in message.
                                        if ((globalSetting.isCheckedIn() == true) && m_bCheckedinRequred == true) {
                                            if (m_checkinSnackbar != null) {
                                                m_checkinSnackbar.dismiss();
                                                m_checkinSnackbar = null;
                                            }
                                            showChekedInMessage("You have been checked in, so your visit will start soon. Please stand by.", m_checkedInduration);
                                        }
                                    }

                                    globalSetting.setStartTime(startTime);
                                } else if (endTime > 0) {
                                    if (protocol.equalsIgnoreCase("webrtc") && m_showVideo) {
                                        if (globalSetting.isCheckedIn() != true) {
                                            showCheckInRequredMessage("You have been placed in the queue for an officer to check you in. Please stand by.", m_checkinRequiredDuration);
                                            m_bCheckedinRequred = true;
                                        }

                                        if ((globalSetting.isCheckedIn() == true) && m_bCheckedinRequred == true) {
                                            if (m_checkinSnackbar != null) {
                                                m_checkinSnackbar.dismiss();
                                                m_checkinSnackbar = null;
                                            }
                                        }

                                        // Timed messages run only while checked in and not
                                        // suspended; the suspension status is compared as the
                                        // string "false".
                                        if ((globalSetting.isCheckedIn() == true) && globalSetting.getVisitSuspended().equalsIgnoreCase("false")) {
                                            int timeOffset = globalSetting.getTimeOffset();
                                            showStartMessage(globalSetting.getStartMessage(), timeOffset * 1000, endTime * 1000);

                                            // warn within the 10 seconds after the warning offset is reached
                                            if (warnBeforeEndTime1 >= endTime && endTime >= warnBeforeEndTime1 - 10) {
                                                showWarning1Message(globalSetting.getWarningMessage1(), m_warningDuration);
                                            }

                                            if (warnBeforeEndTime2 >= endTime && endTime >= warnBeforeEndTime2 - 10) {
                                                showWarning2Message(globalSetting.getWarningMessage2(), m_warningDuration);
                                            }
                                        }

                                        // A suspension ending between two ticks re-shows the start
                                        // message with a toast, or shows a resume snackbar when
                                        // the offset is shorter than the time left.
                                        if (visitResumed(m_prevVisitStatus, globalSetting.getVisitSuspended())) {
                                            int timeOffset = globalSetting.getTimeOffset();

                                            if (timeOffset >= endTime) {
                                                showStartMessage(globalSetting.getStartMessage(), timeOffset * 1000, endTime * 1000);
                                                Toast toast = Toast.makeText(getApplicationContext(), "Your visit  has been resumed", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                                                toast.show();
                                            } else {
                                                displayVisitMeg("Your visit  has been resumed", m_resumMsgDuration);
                                            }
                                        }

                                        // The status is saved after the comparison so that the
                                        // next tick detects the next change.
                                        m_prevVisitStatus = globalSetting.getVisitSuspended();
                                    }

                                    m_btnVideo.setText(getDurationMsg(endTime, false));

                                    if (protocol.equalsIgnoreCase("webrtc") && (m_showVideo == false)) {
                                        showRemindMessage("You have an upcoming visit. You can click video icon to start the visit", m_remaindDuration);
                                    }

                                    // End time is shown before it is decremented, unlike the start
                                    // time, so a stored 90 shows "0:1:30 Remaining in Visit" and
                                    // saves 89.
                                    --endTime;
                                    globalSetting.setEndTime(endTime);
                                } else {
                                    // Both counters have run out, so the visit URL is cleared and
                                    // the next tick takes the no-visit branch below.
                                    m_btnVideo.setText("No Upcoming Visits");
                                    globalSetting.setWebrtcUrl(null);
                                }
                            } else {
                                // No visit is left: if video was showing, the schedule is
                                // reloaded, and phones go back to portrait.
                                if (m_showVideo) {
                                    m_showVideo = false;
                                    m_webView.loadUrl(m_url);

                                    if (isPhoneDevice()) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    }
                                }

                                m_btnVideo.setText("No Upcoming Visits");
                                globalSetting.setWebrtcUrl(null);

                                // All message flags are cleared and open snackbars dismissed,
                                // leaving the screen ready for the next visit.
                                m_showVideo = false;
                                m_bShowRemindMsg = false;
                                m_bShowCheckedinMsg = false;
                                m_bShowCheckedInReqMsg = false;
                                m_bShowWarning1Msg = false;
                                m_bShowWarning2Msg = false;

                                if (m_checkinSnackbar != null) {
                                    m_checkinSnackbar.dismiss();
                                    m_checkinSnackbar = null;
                                }

                                if (m_msgSnackbar != null) {
                                    m_msgSnackbar.dismiss();
                                    m_msgSnackbar = null;
                                }
                            }
                        } catch (Exception ex) {
                            // Exceptions are caught per tick, so one failing tick does not stop
                            // later ones.
                            Log.e(LOG_TAG, "the  startTimer has an exception", ex);
                        }
                    }
                });
            }
        };

        // Runs at once and then every 1000 ms at a fixed rate, which keeps the one-second
        // countdown in step.
        m_timer.scheduleAtFixedRate(t, 0, 1000);
    }

    /**
     * Returns true only on a change from "true" (suspended) to "false", compared without regard to
     * case; either value being null gives false.
     */
    private boolean visitResumed(String prevStatus, String currentStatus) {
        boolean status = false;

        if (prevStatus != null && currentStatus != null) {
            if (prevStatus.equalsIgnoreCase("true") == true) {
                if (currentStatus.equalsIgnoreCase("false"))
                    status = true;
            }
        }

        return status;
    }

    /**
     * Splits seconds into unpadded hours, minutes and seconds after dropping whole days: 3725
     * becomes 1:2:5, and 90000 becomes 1:0:0.
     */
    private String getDurationMsg(int duration, boolean isRest) {
        int seconds = duration % 86400;
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int mintues = seconds / 60;
        seconds = seconds % 60;
        String msg;

        if (isRest) {
            msg = String.format(Locale.getDefault(), "Visit in %d:%d:%d", hours, mintues, seconds);
        } else {
            msg = String.format(Locale.getDefault(), "%d:%d:%d Remaining in Visit", hours, mintues, seconds);
        }

        return msg;
    }

    private void showRemindMessage(String msg, int duration) {
        // The remind message shows only while the schedule is on screen, and only once until its
        // flag is cleared.
        if ((msg == null || msg.isEmpty()) || m_showVideo || m_bShowRemindMsg)
            return;

        displayVisitMeg(msg, duration);
        m_bShowRemindMsg = true;
    }

    private void showCheckInRequredMessage(String msg, int duration) {
        // The check-in queue message shows only in video mode, once, and uses the separate
        // check-in snackbar so it can be dismissed on check-in.
        if (msg == null || msg.isEmpty() || (m_showVideo == false) || m_bShowCheckedInReqMsg)
            return;

        displayCheckedinMeg(msg, duration);
        m_bShowCheckedInReqMsg = true;
    }

    private void showChekedInMessage(String msg, int duration) {
        if (msg == null || msg.isEmpty() || (m_showVideo == false) || m_bShowCheckedinMsg)
            return;

        displayMeg(msg, duration);
        m_bShowCheckedinMsg = true;
    }

    /**
     * Shows the start message for the shorter of the two durations in milliseconds, so an offset
     * of 20 s with 600 s left shows it for 20000 ms.
     */
    private void showStartMessage(String msg, int startDuration, int duration) {
        if ((msg == null || msg.isEmpty()) || (m_showVideo == false) || m_bShowStartMsg)
            return;

        if (startDuration < duration)
            displayMeg(msg, startDuration);
        else
            displayMeg(msg, duration);

        m_bShowStartMsg = true;
    }

    private void showWarning1Message(String msg, int duration) {
        if ((msg == null || msg.isEmpty()) || (m_showVideo == false) || m_bShowWarning1Msg)
            return;

        displayVisitMeg(msg, duration);
        m_bShowWarning1Msg = true;
    }

    private void showWarning2Message(String msg, int duration) {
        if ((msg == null || msg.isEmpty()) || (m_showVideo == false) || m_bShowWarning2Msg)
            return;

        displayVisitMeg(msg, duration);
        m_bShowWarning2Msg = true;
    }

    private void showMormalMessage(String msg, int duration) {
        if ((msg == null || msg.isEmpty()) || (m_showVideo == false) || m_bShowMsg)
            return;

        displayMeg(msg, duration);
        m_bShowMsg = true;
    }

    private void displayMeg(String msg, int duration) {
        try {
            if (msg == null || msg.isEmpty()) {
                return;
            }

            // run is called directly rather than scheduled, and it only posts to m_Handler, so the
            // snackbar appears on a later pass of the main loop.
            new displayTask(msg, duration).run();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "displaymsg has an exception", ex);
        }
    }

    /**
     * Only one general message snackbar is kept: any earlier one is dismissed before the new one
     * is made.
     */
    private void displayVisitMeg(String msg, int duration) {
        try {
            if (m_msgSnackbar != null) {
                m_msgSnackbar.dismiss();
                m_msgSnackbar = null;
            }

            // The snackbar is anchored from the toolbar and then moved to the top at full width,
            // grey, with larger centred text.
            m_msgSnackbar = Snackbar.make(findViewById(R.id.toolbarVideo), msg, Snackbar.LENGTH_LONG);
            View snackbarView = m_msgSnackbar.getView();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            snackbarView.setBackgroundColor(Color.GRAY);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            snackbarView.setLayoutParams(layoutParams);

            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // The caller's duration in milliseconds overrides the LENGTH_LONG passed to make.
            m_msgSnackbar.setDuration(duration);
            m_msgSnackbar.show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "displaymsg has an exception", ex);
        }
    }

    /**
     * Uses a separate field from displayVisitMeg, so the queue message can stay up beside the
     * other messages until check-in dismisses it.
     */
    private void displayCheckedinMeg(String msg, int duration) {
        try {
            m_checkinSnackbar = Snackbar.make(findViewById(R.id.toolbarVideo), msg, Snackbar.LENGTH_LONG);
            View snackbarView = m_checkinSnackbar.getView();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            snackbarView.setBackgroundColor(Color.GRAY);
            layoutParams.gravity = Gravity.TOP;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            snackbarView.setLayoutParams(layoutParams);

            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            m_checkinSnackbar.setDuration(duration);
            m_checkinSnackbar.show();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "displaymsg has an exception", ex);
        }
    }

    private void setBackCallback() {
        // An enabled callback with an empty body absorbs back gestures, so they do nothing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
            }
        };

        // Register the callback with the dispatcher
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed before normal dispatch, so it never reaches the callback or the
        // WebView.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "in on restart");
        super.onRestart();

        // Coming back from the file chooser clears the flag and keeps the screen; any other
        // restart finishes it.
        if (mAsyncTaskActive)
            mAsyncTaskActive = false;
        else
            finish();
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "in on resume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(LOG_TAG, "in on destroy");
            globalSetting = (GlobalSetting) getApplicationContext();

            if (globalSetting != null) {
                // Zeroes the shared visit counters so that no countdown carries over once this
                // screen is gone.
                globalSetting.setStartTime(0);
                globalSetting.setEndTime(0);
            }

            if (m_timer != null)
                m_timer.cancel();

            m_timer = null;
            m_showVideo = false;

            if (m_Handler != null) {
                // Removes posted snackbar tasks so none runs after the views are torn down.
                m_Handler.removeCallbacksAndMessages(null);
            }

            // The WebView is destroyed before super.onDestroy, and the field is nulled so that no
            // later call uses the dead instance.
            m_webView.destroy();
            m_webView = null;
            super.onDestroy();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Ondestroy an exception", ex);
        }
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "in on pause");
        super.onPause();
    }

    public void clearCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    public File createImage(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy_MM_ss").format(new Date());
        String imageFileName = "file_" + timeStamp + "_";
        // createTempFile adds a unique part to the date-stamped prefix in the app's own external
        // Pictures folder, so repeated captures do not overwrite each other.
        return File.createTempFile(imageFileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private class SSLTolerentWebViewClient extends WebViewClient {
    }


    /**
     * Holds a message and a duration in milliseconds, and hands them to displayVisitMeg through
     * the main-thread handler.
     */
    private class displayTask extends TimerTask {
        private String messages;
        private int duration;

        public displayTask(String msg, int duration) {
            messages = msg;
            this.duration = duration;
        }

        @Override
        public void run() {
            m_Handler.post(new Runnable() {
                public void run() {
                    displayVisitMeg(messages, duration);
                }
            });
        }
    }
}
