/*
 * Takes the visitor from facility choice to video. A tap on the facility button either fetches the
 * customer XML with Volley into GlobalSetting's list and maps, or goes straight to
 * FacilityActivity, whose choice comes back as the button text. Help and login both read that
 * text, so on this screen the button is the only record of the chosen facility. Login checks the
 * fields, then an AsyncTask sends a SOAP call to the facility's auth service over HTTPS. Only a
 * SUCCESS status fills GlobalSetting's login state, starts ApiService and opens VideoActivity.
 */
package net.mirarel.vismobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.mirarel.vismobile.apiService.ApiService;
import net.mirarel.vismobile.apiService.VisAnywhereMobileSettings.ReturnStatus;
import net.mirarel.vismobile.util.BuildService;
import net.mirarel.vismobile.util.HostsListProvider;
import net.mirarel.vismobile.util.MessageBox;
import net.mirarel.vismobile.util.SSLFactory;
import net.mirarel.vismobile.util.ViewExtensionsKt;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The launcher: the visitor picks a facility and logs in, or goes on to register, reset a
 * password, read the facility's contacts or the privacy policy and terms of use.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String LOG_TAG = "Home Activity";

    private Button m_btnFacility;
    private EditText m_txtEmail;
    private EditText m_txtPassword;
    private MessageBox m_msg;
    private RequestQueue m_queue;
    /**
     * Epoch seconds of the last facility fetch that was queued. It starts at zero, so the first
     * tap always fetches.
     */
    private long m_checkTime;
    /**
     * Shown while the facility list loads, and dismissed by either the success path or
     * failedFetch.
     */
    private ProgressDialog m_dlgWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_home);
        m_msg = new MessageBox(this);
        m_btnFacility = findViewById(R.id.homeFacility);
        m_txtEmail = findViewById(R.id.homeEmail);
        m_txtPassword = findViewById(R.id.homePassword);
        GlobalSetting setting = (GlobalSetting) getApplicationContext();
        // Requests on this queue open HTTPS connections through the socket factory that SSLFactory
        // builds from the host list read from GlobalSetting.
        m_queue = Volley.newRequestQueue(this, new HurlStack(null, SSLFactory.createSslSocketFactory(HostsListProvider.hostListProvider(setting))));

        // FacilityActivity stores the picked name and sends it back as the "facility" extra
        CharSequence facility = getIntent().getCharSequenceExtra("facility");
        // Without the extra, as on a fresh launch, the stored name is used. It may be null, which
        // gives the placeholder text below.
        if (facility == null)
            facility = setting.getFacilityName();
        // The placeholder is the same text that help() and checkLogin() reject, compared ignoring
        // case, so changing it here means changing it there too.
        m_btnFacility.setText(facility != null && facility.length() > 0 ? facility : "Select a Facility");

        Toolbar bar = findViewById(R.id.toolbarHome);
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        m_btnFacility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is fetched while the global list is empty, at most once per 5 seconds
                if (((GlobalSetting) getApplicationContext()).m_list.isEmpty()) {
                    long now = System.currentTimeMillis() / 1000;
                    // The test is strictly greater: with a last fetch at 100, taps at 104 and 105
                    // are ignored and a tap at 106 fetches again.
                    if (now > m_checkTime + 5) {
                        getFacilities(getString(R.string.visit_customer_url));
                        // Stamped when the request is queued, not when it answers, so the five
                        // seconds run from the start of the last fetch.
                        m_checkTime = now;
                    }
                } else {
                    // Once the list is filled it lives in the Application, so later taps and later
                    // instances of this screen skip the fetch.
                    gotoFacility();
                }
            }
        });
        findViewById(R.id.homeLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLogin();
            }
        });
        findViewById(R.id.homeRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });
        findViewById(R.id.homeResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new Intent(getApplicationContext(), ResetPasswordActivity.class));
            }
        });
        findViewById(R.id.homePrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new Intent(getApplicationContext(), NewUserMainActivity.class).putExtra("url", "PrivacyPolicy"));
            }
        });
        findViewById(R.id.homeTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new Intent(getApplicationContext(), NewUserMainActivity.class).putExtra("url", "TermUse"));
            }
        });
        findViewById(R.id.aboutHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help();
            }
        });
        findViewById(R.id.exitHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });
        // Needed because EdgeToEdge draws this layout under the system bars. The root view is
        // padded by their insets.
        ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.home));
    }

    /** Starts a screen the way the other screens do. */
    private void open(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP finishes any screens above an earlier instance of the target in the task, so
        // going back to a screen does not pile copies onto the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void gotoFacility() {
        // The login type tells FacilityActivity to send the pick back to this screen. The register
        // and reset types return to their own screens.
        open(new Intent(getApplicationContext(), FacilityActivity.class).putExtra("type", "login"));
    }

    /** Fetches the customer list into GlobalSetting, then opens the facility list. */
    private void getFacilities(String url) {
        // The dialog goes up before the request is queued, so both the response path and the error
        // path have a dialog to dismiss.
        m_dlgWait = ProgressDialog.show(this, "VisMobile Facility", "Please wait for loading the facility list", true);
        // Volley runs this listener on the main thread, so it may change GlobalSetting and open a
        // screen directly.
        m_queue.add(new StringRequest(Request.Method.GET, url, response -> {
            try {
                GlobalSetting setting = (GlobalSetting) getApplicationContext();
                NodeList customers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.getBytes("UTF-8"))).getElementsByTagName("customer");
                for (int i = 0; i < customers.getLength(); i++) {
                    Element customer = (Element) customers.item(i);
                    // Each customer needs name, visitorKioskUrl and authServiceUrl children. A
                    // missing one makes value() throw, and the catch below handles it.
                    String name = value("name", customer);
                    // The list keeps the server's order for FacilityActivity. The maps let login
                    // and help look up URLs by the name shown on the button.
                    setting.m_list.add(name);
                    setting.m_mapFacility.put(name, value("visitorKioskUrl", customer));
                    setting.m_mapAuthSevices.put(name, value("authServiceUrl", customer));
                }
                m_dlgWait.dismiss();
                gotoFacility();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to get facilities", ex);
                // A partly read list is dropped, so the next tap fetches it again
                ((GlobalSetting) getApplicationContext()).m_list.clear();
                // The maps keep the entries that were read. The next successful fetch overwrites
                // the entries for the same names.
                failedFetch();
            }
        }, error -> failedFetch()));
    }

    private void failedFetch() {
        m_msg.show("", "There was a problem loading the facility list,Please check your internet connection and try again later.");
        m_dlgWait.dismiss();
    }

    @Override
    protected void onDestroy() {
        m_queue.stop();
        super.onDestroy();
    }

    private static String value(String tag, Element element) {
        // Returns the text of the first element with this tag under the given element. If there is
        // none, item(0) is null and the call throws NullPointerException.
        return element.getElementsByTagName(tag).item(0).getTextContent();
    }

    /** Opens the facility's contact information, as RegisterActivity's help() does. */
    private void help() {
        String facility = m_btnFacility.getText().toString();
        if (facility.isEmpty() || facility.equalsIgnoreCase("Select a Facility")) {
            m_msg.show("VisMobile", "Please select the facility");
            return;
        }
        GlobalSetting setting = (GlobalSetting) getApplicationContext();
        // The auth URL is looked up by the shown name. A name that is not in the map stores null
        // before ContctInfoActivity opens.
        setting.setAuthServiceUrl(setting.m_mapAuthSevices.get(facility));
        open(new Intent(getApplicationContext(), ContctInfoActivity.class));
    }

    /**
     * The checks run in order: facility, then email, then password. Only the first one that fails
     * is reported. The email is trimmed, but the password is sent as typed, spaces included.
     */
    private void checkLogin() {
        String facility = m_btnFacility.getText().toString();
        if (facility.isEmpty() || facility.equalsIgnoreCase("Select a Facility")) {
            m_msg.show("Login", "Please select the facility");
        } else if (m_txtEmail.getText().toString().trim().isEmpty()) {
            m_msg.show("Login", "Please enter your email address");
        } else if (m_txtPassword.getText().toString().isEmpty()) {
            m_msg.show("Login", "Please enter your password");
        } else {
            // The values go to the task's constructor. execute() passes no parameters, and
            // doInBackground ignores them.
            new doLoginAsyncTask(facility, m_txtEmail.getText().toString().trim(), m_txtPassword.getText().toString()).execute();
        }
    }

    /**
     * Asks the facility's service for the visitor's settings. SUCCESS logs the visitor in, starts
     * ApiService and opens the video screen.
     */
    private class doLoginAsyncTask extends AsyncTask<String, String, ReturnStatus> {
        private final String facility;
        private final String email;
        private final String password;
        private final BuildService buildService;

        doLoginAsyncTask(String facility, String email, String password) {
            this.facility = facility;
            this.email = email;
            this.password = password;
            // Built on the main thread when the task is created, from the chosen facility's auth
            // service URL. processApiUrl runs here, before doInBackground and onPostExecute read
            // getHost and getApiService.
            buildService = new BuildService(((GlobalSetting) getApplicationContext()).m_mapAuthSevices.get(facility));
            buildService.processApiUrl();
        }

        @Override
        protected ReturnStatus doInBackground(String... params) {
            // Runs on a background thread. It builds a SOAP 1.1 request with the namespace and
            // method name that ApiService declares, with dotNet off.
            SoapObject request = new SoapObject(ApiService.NAMESPACE, ApiService.METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = false;
            // Adds username and then password as string properties, in that order.
            for (String[] parameter : new String[][]{{"username", email}, {"password", password}}) {
                PropertyInfo pi = new PropertyInfo();
                pi.setName(parameter[0]);
                pi.setValue(parameter[1]);
                pi.setType(PropertyInfo.STRING_CLASS);
                request.addProperty(pi);
            }
            try {
                // Connects on port 443 to the derived host and service path, with a timeout of
                // 180000 ms, which is three minutes.
                HttpsTransportSE ht = new HttpsTransportSE(buildService.getHost(), 443, buildService.getApiService(), 180000);
                ((HttpsServiceConnectionSE) ht.getServiceConnection()).setSSLSocketFactory(
                        SSLFactory.createSslSocketFactory(HostsListProvider.hostListProvider((GlobalSetting) getApplicationContext())));
                ht.call("", envelope);
                // A body that is not a SoapObject, such as a SOAP fault, falls through to null.
                if (envelope.bodyIn instanceof SoapObject) {
                    SoapObject settings = (SoapObject) ((SoapObject) envelope.bodyIn).getProperty(0);
                    // The first property of the body holds the settings. Its returnStatus text
                    // must spell a ReturnStatus constant exactly; otherwise valueOf throws
                    // IllegalArgumentException, and the catch turns it into null like any other
                    // failure.
                    return ReturnStatus.valueOf(settings.getProperty("returnStatus").toString());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Login failed", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ReturnStatus status) {
            // Runs on the main thread. Every status other than SUCCESS and LOGIN_FAILURE, null
            // included, gets the connection message.
            if (status == ReturnStatus.SUCCESS) {
                GlobalSetting setting = (GlobalSetting) getApplicationContext();
                // The same kiosk URL becomes both the API URL and the schedule URL.
                String kioskUrl = setting.m_mapFacility.get(facility);
                setting.setLogin(true);
                setting.setEmail(email);
                setting.setPassword(password);
                setting.setHostName(buildService.getHost());
                setting.setSoapService(buildService.getApiService());
                setting.setAuthServiceUrl(setting.m_mapAuthSevices.get(facility));
                setting.setApiUrl(kioskUrl);
                setting.setScheduleUrl(kioskUrl);
                // GlobalSetting is filled first, so the service and the video screen start with
                // the new login already in place.
                startService(setting.getApiService());
                open(new Intent(getApplicationContext(), VideoActivity.class));
            } else if (status == ReturnStatus.LOGIN_FAILURE) {
                m_msg.show("Login", "The email or password is incorrect");
            } else {
                m_msg.show("Login", "The server could not be reached. Please check your internet connection and try again later.");
            }
        }
    }
}
