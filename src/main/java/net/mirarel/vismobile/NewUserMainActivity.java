/*
 * Shows a web page in a WebView, picked from the "url" intent extra: two keywords open fixed
 * policy pages and any other value is loaded as a URL. When the page asks to upload a file, the
 * WebChromeClient keeps the page's callback in asw_file_path and opens a system chooser through
 * act_result_launcher. It can also offer a camera capture whose target file path is kept in
 * asw_pcam_message. The launcher callback turns the chooser's result into URIs and passes them
 * back through asw_file_path. mAsyncTaskActive records that the chooser is open, so onRestart
 * keeps the activity alive when the user returns from it instead of finishing it.
 */
package net.mirarel.vismobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.mirarel.vismobile.util.ViewExtensionsKt;

public class NewUserMainActivity extends AppCompatActivity {
    LinearLayout m_btnHome;
    LinearLayout m_btnAbout;
    LinearLayout m_exitLayout;
    private TextView m_txtView;
    // URL location of resource.
    private String m_url;
    private WebView m_webView;

    /**
     * Set when the file chooser is launched and cleared in onRestart; while it is false, any
     * restart finishes the activity.
     */
    private boolean mAsyncTaskActive = false;
    ActivityResultLauncher<Intent> act_result_launcher;
    /**
     * The page's pending upload callback, set in onShowFileChooser; the page waits until it
     * receives a value, which the result launcher delivers and then clears the field.
     */
    ValueCallback< Uri[] > asw_file_path;
    /**
     * file: path of the image file prepared for the camera on the last chooser launch, used as the
     * result when the camera returns no data; being static, it outlives this activity instance.
     */
    static String asw_pcam_message;
    /**
     * Only read in this class, as the second fallback after asw_pcam_message when the chooser
     * returns no data.
     */
    static String asw_vcam_message;
    private static final String LOG_TAG = "New User Main Activity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Determine orientation based on device type
        if (isPhoneDevice()) {
            // For phone devices, use portrait mode
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // For tablet and larger devices, use landscape mode
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // Registered in onCreate because result launchers must be registered before the activity
        // starts; this callback handles whatever the file chooser or camera returns.
        act_result_launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    // Restores drawing of the system bar background and the primary status bar
                    // colour after the chooser closes.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
                    // A cancelled chooser still delivers null so that the page's pending upload
                    // request ends; this early return leaves asw_file_path set.
                    if (result.getResultCode() == Activity.RESULT_CANCELED){
                        asw_file_path.onReceiveValue(null);
                        return;
                    }

                    Uri[] results = null;
                    // Any result code other than OK or CANCELED leaves results null, which is then
                    // delivered below.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (null == asw_file_path) {
                            return;
                        }

                        ClipData clipData;
                        String stringData;
                        // When the result carries no data intent these calls throw, and the catch
                        // sets both values to null, which leads to the camera-file fallback.
                        try {
                            clipData = result.getData().getClipData();
                            stringData = result.getData().getDataString();
                        }catch (Exception e) {
                            clipData = null;
                            stringData = null;
                        }

                        // No data came back but a capture target was prepared, so the camera is
                        // taken to have written into that file, and its file: path becomes the
                        // single result.
                        if (clipData == null && stringData == null && (asw_pcam_message  != null || asw_vcam_message != null)) {
                            results = new Uri[]{Uri.parse(asw_pcam_message != null ? asw_pcam_message : asw_vcam_message)};
                        } else {
                            if (clipData != null) {
                            // Multiple selection gives one URI per clip item, in the order the
                            // chooser returned them.
                            final int numSelectedFiles = clipData.getItemCount();
                                results = new Uri[numSelectedFiles];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    results[i] = clipData.getItemAt(i).getUri();
                                }
                            }else{
                                // Falls back to the returned data string when no bitmap can be stored,
                                // and to no files when there is neither
                                String path=stringData;
                                // A bitmap in the "data" extra is stored in MediaStore, and the
                                // content URI that comes back replaces the data string; a missing
                                // bundle or bitmap throws here and leaves path as stringData.
                                try {
                                    Bundle bundle =  result.getData().getExtras();
                                    Bitmap bitmap = (Bitmap) bundle.get("data");
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                    path= MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                                }catch (Exception e)
                                {
                                    Log.e(LOG_TAG,"an exception "+e);
                                }
                                // A null path (no data string and no stored bitmap) delivers null,
                                // meaning no files.
                                results = path == null ? null : new Uri[]{Uri.parse(path)};
                            }
                        }
                    }

                    // Answers the page once for this launch; clearing the field afterwards marks
                    // the request as handled.
                    asw_file_path.onReceiveValue(results);
                    asw_file_path = null;
                }
        );
        // Set up the page views
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_new_user_main);
        m_btnHome = findViewById(R.id.btnUserHome);
        m_btnAbout = findViewById(R.id.btnUserAbout);
        m_exitLayout=findViewById(R.id.exitUser);
        m_webView = findViewById(R.id.newuserWebView);
        m_txtView=findViewById(R.id.bartextHome) ;
        Intent i = getIntent();
        m_url = i.getStringExtra("url");
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setSaveFormData(true);
        m_webView.getSettings().setAllowContentAccess(true);
        // The page may read content and file URIs, but pages loaded from file URLs cannot read
        // other files or other origins.
        m_webView.getSettings().setAllowFileAccess(true);
        m_webView.getSettings().setAllowFileAccessFromFileURLs(false);
        m_webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        m_webView.getSettings().setSupportZoom(true);
         // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
         // handing it to an external browser.
         m_webView.setWebViewClient(new WebViewClient());
        m_webView.setClickable(true);

        // Darkening is enabled only where the installed WebView supports it, so pages can be shown
        // darkened under a dark theme.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(m_webView.getSettings(), true);
        }

        m_webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Permission requests, such as camera or microphone, are granted in full only when
                // they come from the loaded page's own scheme, host and port; any other origin
                // goes to the default handler.
                if (isPageOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                    return;
                }
                super.onPermissionRequest(request);
            }
                        @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback< Uri[] > filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept so that the result launcher callback can answer this request once the
                // chooser returns.
                asw_file_path = filePathCallback;

                // Marks the coming stop and restart as caused by the chooser, so onRestart keeps
                // the activity.
                mAsyncTaskActive = true;
                boolean pictureEnabled = false;

                for (String acceptType : fileChooserParams.getAcceptTypes()) {
                    for (String type : acceptType.split(", ?+")) {
                        // Only the any-type, image wildcard and empty entries turn on the camera;
                        // a specific type such as "image/png" does not.
                        switch (type) {
                            case "*/*":
                                pictureEnabled = true;
                                break;
                            case "image/*":
                                pictureEnabled = true;
                                break;
                            case "":
                                pictureEnabled = true;
                                break;
                        }
                    }
                }

                // No accept types, or one empty type, means any file, so the camera is offered too.
                if (fileChooserParams.getAcceptTypes().length == 0) {
                    pictureEnabled = true;
                }

                Intent camera_intent = null;


                if (pictureEnabled) {
                    camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is offered only when some activity can handle the capture intent
                    // and the output file could be created; otherwise camera_intent ends up null.
                    if (camera_intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        File img_file = null;
                        try {
                            img_file = createImage(getApplicationContext());
                        } catch (IOException io_ex) {
                            Log.e("SLOG_ERROR", "Image file creation failed", io_ex);
                        }
                        if (img_file != null) {
                            // Stored as the fallback result for when the camera returns no data
                            // intent.
                            asw_pcam_message = "file:" + img_file.getAbsolutePath();
                            camera_intent.putExtra("PhotoPath", asw_pcam_message);
                            // The camera writes through a FileProvider content URI whose authority
                            // is the package name plus ".provider", which has to match the
                            // provider the app declares.
                            camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", img_file));
                        } else {
                            camera_intent = null;
                        }
                    }
                }

                // The chooser's main entry always lets the user pick any openable file, whatever
                // types the page accepts.
                Intent file_intent = new Intent(Intent.ACTION_GET_CONTENT);
                file_intent.addCategory(Intent.CATEGORY_OPENABLE);
                file_intent.setType("*/*");

                Intent[] intent_array;
                if (camera_intent != null) {
                    intent_array = new Intent[]{camera_intent};
                } else {
                    intent_array = new Intent[]{};
                }

                Intent chooser_intent = new Intent(Intent.ACTION_CHOOSER);
                chooser_intent.putExtra(Intent.EXTRA_INTENT, file_intent);
                chooser_intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                // When a camera intent exists it is listed as an extra option next to the file
                // pickers; otherwise the extra array is empty.
                chooser_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent_array);

                act_result_launcher.launch(chooser_intent);

                // Returning true tells the WebView that the request is being handled and that
                // asw_file_path will be answered later.
                return true;
            }
        });
        // Form data and the whole cache are cleared before the page loads, so nothing stored from
        // an earlier page is reused.
        m_webView.clearFormData();
        m_webView.clearCache(true);
        m_url = i.getStringExtra("url");
        // The "url" extra is required, since a null value throws here; the keywords are matched
        // ignoring case, so "privacypolicy" also loads the privacy page and sets the title.
        if (!m_url.isEmpty() && m_url.equalsIgnoreCase("PrivacyPolicy")) {
            m_webView.loadUrl("https://www.company.example/privacy/en-us/");
            m_txtView.setText("VisMobile") ;
        }
        else if (!m_url.isEmpty() && m_url.equalsIgnoreCase("TermUse")) {
            m_webView.loadUrl("https://www.company.example/terms/en-us/");
            m_txtView.setText("VisMobile") ;
        }
        else{
            // Any other value, including an empty one, is passed straight to loadUrl, and the bar
            // text stays as the layout sets it.
            m_webView.loadUrl(m_url);
        }
        m_btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHome();
            }
        });

        m_btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help();
            }
        });
        Toolbar bar = findViewById(R.id.toolbarUser);
        setSupportActionBar(bar);
        // The toolbar shows no up arrow; navigation uses the layout's own home, about and exit
        // buttons.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.newuser));
        setBackCallback();
    }

    private boolean isPageOrigin(Uri origin) {
        if (origin == null || m_url == null) {
            return false;
        }
        Uri page = Uri.parse(m_url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                && page.getPort() == origin.getPort();
    }

      private boolean isPhoneDevice() {
        // A device with telephony support is treated as a phone
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

 private void setBackCallback() {
        // Back presses delivered to the dispatcher run close while this activity is started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }
    /**
     * Stop the API service if logged in, close this page and go to HOME.
     */
    private void close() {
        // The cast relies on the app's Application object being a GlobalSetting.
        GlobalSetting setting = (GlobalSetting)getApplicationContext();
        if (setting != null && setting.isLogin()==true)
            stopService(setting.getApiService());
        // finish only schedules the activity to close, so goHome still starts HomeActivity
        // afterwards.
        finish();
        goHome();
    }
    /**  Go to HOME.
     */
    private void goHome() {
        Intent intent = new Intent(this.getApplicationContext(), HomeActivity.class);
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP brings an
        // existing HomeActivity forward and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.     
        startActivity(intent);
    }


    private void help() {
        Intent intent = new Intent(this.getApplicationContext(), ContctInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.
        startActivity(intent);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events are consumed here before normal key handling, so a back key press never
        // reaches onBackPressed or the registered callback.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Disable back botton
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestart()
    {
        Log.d(LOG_TAG, "in on restart");
        super.onRestart();

        // Coming back to this activity closes it unless the return is from the file chooser; the
        // flag is then reset, so the next restart does close it.
        if (!mAsyncTaskActive)
        {
            this.finish();
        } else
            mAsyncTaskActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Removes every cookie held in the app's WebView cookie store.
     */
    public void clearCookies() {
        CookieManager.getInstance().removeAllCookie();
    }

    public File createImage(Context context) throws IOException {
        // createTempFile adds a random part, so names stay unique when the stamp repeats.
        String timeStamp = new SimpleDateFormat("yyyy_MM_ss").format(new Date());
        String imgName = "file_" + timeStamp + "_";
        // If the external Pictures directory is unavailable (null), File.createTempFile creates
        // the file in the default temporary directory instead.
        return File.createTempFile(imgName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private class SSLTolerentWebViewClient extends WebViewClient {
    }
}
