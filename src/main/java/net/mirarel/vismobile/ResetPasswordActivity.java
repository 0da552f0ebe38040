/*
 * Drives a screen where a visitor enters an email address and picks a facility, then asks that
 * facility's authentication service to reset the password. The facility choice lives in the
 * application object. Tapping the facility button does one of two things: if the shared list is
 * empty, it fetches an XML customer list through the Volley queue, which fills that list and two
 * maps keyed by customer name; otherwise it opens the facility picker directly. A reset tap
 * validates the email and facility, asks for confirmation, then runs a background task that sends
 * a SOAP call to the auth URL mapped to the facility button's text and reports the outcome in a
 * message box. Back, the exit area and onStop all finish the screen.
 */
package net.mirarel.vismobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.mirarel.vismobile.util.BuildService;
import net.mirarel.vismobile.util.HostsListProvider;
import net.mirarel.vismobile.util.MessageBox;
import net.mirarel.vismobile.util.SSLFactory;
import net.mirarel.vismobile.util.ViewExtensionsKt;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResetPasswordActivity extends AppCompatActivity
{
    private LinearLayout m_btnResetHome;
    private LinearLayout m_btnResetAbout;
    private LinearLayout m_exitLayout;
    private Button m_btnResetPassword;
    /**
     * Serves as both the facility chooser and the record of the chosen facility. Its text is the
     * customer name used as the key into the application's facility and auth-service maps, and the
     * text "Select a Facility" means nothing is chosen yet.
     */
    private Button m_btnResetFacility;
    private EditText m_txtEmail;
    /**
     * Built in onCreate with a socket factory derived from the host list, shared by the facility
     * fetch and the kiosk reset request, and stopped in onDestroy.
     */
    private RequestQueue m_queue;
    private MessageBox m_msg;

    private static final String LOG_TAG = "ResetPassword Activity";

    /**
     * Namespace and operation name of the SOAP request built in doInBackground; the empty action
     * string is what is passed to the transport call.
     */
    private static final String NAMESPACE = "http://mobile.service.example/";
    private static final String METHOD_NAME = "getPasswordResetEmail";
    private static final String SOAP_ACTION = "";

    /**
     * Time of the last facility fetch in whole seconds since the epoch. It starts at zero, so the
     * first tap always passes the five-second check.
     */
    private long m_checkTime;

    /**
     * Shown while the facility list loads and dismissed on the success, parse-failure and
     * network-error paths alike.
     */
    private ProgressDialog m_dlgWait;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the email field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_reset_password);
        m_btnResetHome = findViewById(R.id.btnResetHome);
        m_btnResetAbout = findViewById(R.id.btnAboutPassword);
        m_btnResetPassword = findViewById(R.id.btnResetPassword);
        m_btnResetFacility = findViewById(R.id.resetFacility);
        m_txtEmail = findViewById(R.id.editEmail);
        m_exitLayout = findViewById(R.id.exitPassword);
        m_msg = new MessageBox(this);
        GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();
        // Every request on m_queue uses the socket factory built from this host list, so the queue
        // must exist before any listener below can fire.
        List<String> hostList = HostsListProvider.hostListProvider(globalSetting);
        m_queue = Volley.newRequestQueue(this,
                new HurlStack(null,
                        SSLFactory.createSslSocketFactory(hostList)));
        // Shows the facility saved in the application object, or the placeholder text that help,
        // checkResetting and getResetPasswordUrl treat as no selection.
        if(globalSetting != null && globalSetting.getFacilityName() != null &&
                !globalSetting.getFacilityName().isEmpty())
        {
            m_btnResetFacility.setText(globalSetting.getFacilityName());
        }
        else
        {
            m_btnResetFacility.setText("Select a Facility");
        }
        Toolbar toolbar = findViewById(R.id.toolbarPassword);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_btnResetHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goHome();
            }
        });
        m_btnResetAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                help();
            }
        });
        m_btnResetPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkResetting();
            }
        });
        m_btnResetFacility.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String strUrl = getString(R.string.visit_customer_url);
                // An empty shared list means no fetch has filled it yet or the last parse failed;
                // a successful fetch opens the picker itself.
                if(((GlobalSetting)getApplicationContext()).m_list.isEmpty())
                {
                    // Load the facility list at most once every 5 seconds
                    boolean dif = (System.currentTimeMillis() / 1000L) > m_checkTime + 5L;
                    // For example, with m_checkTime at 1000, a tap at second 1005 does nothing and
                    // a tap at 1006 fetches. The stamp is taken when the request is queued, not
                    // when it finishes.
                    if(dif)
                    {
                        getFacilities(strUrl);
                        m_checkTime = System.currentTimeMillis() / 1000L;
                    }
                }
                else
                {
                    gotoFacility();
                }

            }
        });
        m_exitLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });
        ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.about));
        // Routes the system back gesture to close, so back leads to the home screen rather than
        // just popping this activity.
        setBackCallback();
    }

    private void setBackCallback() {
        // Bound to this activity as lifecycle owner and enabled from the start, so the default
        // back handling never runs while this screen is shown.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }
    /*******************************
     * Get visitor url from customer
     *******************************/
    private void getFacilities(String url)
    {
        // The dialog is indeterminate and modal in appearance; it stays up until one of the
        // response paths below dismisses it.
        m_dlgWait = ProgressDialog.show(this, "VisMobile Facility",
                "Please wait for loading the facility list", true);
        m_dlgWait.show();
        // Volley delivers both listeners on the main thread, so they may touch views, dialogs and
        // the shared lists directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();
                            InputStream input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            Document doc = builder.parse(input);
                            // Normalizing merges adjacent text nodes, so getValue reading only the
                            // first child gets the whole text of an element.
                            doc.getDocumentElement().normalize();
                            // Matches every customer element at any depth, in document order,
                            // which becomes the order of the picker list.
                            NodeList nList = doc.getElementsByTagName("customer");
                            for (int temp = 0; temp < nList.getLength(); temp++)
                            {
                                Node nNode = nList.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element element = (Element) nNode;
                                    // Each customer appends its name to the list and maps that
                                    // name to its kiosk URL and auth URL. A repeated name is
                                    // listed twice, while each map keeps the URLs of its last
                                    // occurrence.
                                    String customerName = getValue("name", element);
                                    String visitorUrl = getValue("visitorKioskUrl", element);
                                    String authUrl = getValue("authServiceUrl", element);
                                    globalSetting.m_list.add(customerName);
                                    globalSetting.m_mapFacility.put(customerName, visitorUrl);
                                    globalSetting.m_mapAuthSevices.put(customerName, authUrl);
                                }
                            }
                            // The dialog is dismissed before the picker opens so it does not
                            // outlive this screen's foreground state.
                            m_dlgWait.dismiss();
                            gotoFacility();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            Log.e("ResetPassword", "Failed to get facilities", ex);
                            // A partly read list is dropped, so the next tap fetches it again
                            ((GlobalSetting) getApplicationContext()).m_list.clear();
                            // The user sees one message for any parse or lookup failure, without
                            // the underlying cause.
                            m_msg.show("", "There was a problem loading the facility list," +
                                    "Please check your internet connection and try again later.");
                            m_dlgWait.dismiss();
                        }

                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network or HTTP failure leaves the shared list as it was, so a later tap after
                // five seconds tries again.
                m_msg.show("", "There was a problem loading the facility list," +
                        "Please check your internet connection and try again later.");
                m_dlgWait.dismiss();
            }
        });
        m_queue.add(stringRequest);
    }

    /**
     * Returns the text of the first descendant element with the given tag. A missing tag makes
     * item(0) null and an empty element has no child node, so either case throws, which
     * getFacilities turns into its error message.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    /**
     * With NEW_TASK and CLEAR_TOP, an existing HomeActivity in the task has the activities above
     * it removed and is brought to the front instead of a second copy stacking up.
     */
    private void goHome()
    {
        Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    }

    /**
     * Stops the API service only when a user is logged in. Because finish only marks this activity
     * to end, the startActivity in goHome still runs from it.
     */
    private void close()
    {
        GlobalSetting application = (GlobalSetting) getApplicationContext();
        if (application != null && application.isLogin())
        {
            stopService(application.getApiService());
        }
        finish();
        goHome();
    }

    /**
     * Needs a chosen facility, then stores that facility's auth URL in the application object
     * before opening the contact info screen. The stored URL is null when the button text has no
     * entry in the auth map.
     */
    private void help()
    {
        if(m_btnResetFacility.getText().toString().isEmpty() ||
                m_btnResetFacility.getText().toString().equalsIgnoreCase("Select a Facility"))
        {
            m_msg.show("VisMobile","Please select the facility");
        }
        else
        {
            ((GlobalSetting) getApplicationContext()).setAuthServiceUrl(getSelectAuthUrl());
            Intent myIntent = new Intent(getApplicationContext(), ContctInfoActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
    }

    /**
     * Starts the SOAP reset off the main thread; its only caller is the Yes button of the
     * confirmation dialog.
     */
    private void ResetPassword()
    {
        new doResetPasswordAsyncTask().execute();
    }

    /***********************************************************
     * Request a password reset through the kiosk web api
     ***********************************************************/
    private boolean requestPasswordReset()
    {
        try
        {

            String resetUrl = getResetPasswordUrl();
            if (resetUrl == null)
            {
                return false;
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, resetUrl,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            try
                            {
                                InputStream input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                                InputStreamReader isReader = new InputStreamReader(input, StandardCharsets.UTF_8);
                                BufferedReader bufReader = new BufferedReader(isReader);
                                // Only the first response line is checked. An empty body gives a
                                // null line and lands in the catch. On success the shared queue is
                                // stopped, which halts its dispatchers for any later request.
                                if (bufReader.readLine().contains("successful"))
                                {
                                    if (m_queue != null)
                                    {
                                        m_queue.stop();
                                    }
                                }
                                bufReader.close();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                }
            });
            m_queue.add(stringRequest);
            return true;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to reset password", ex);
            return false;
        }
    }

    /**
     * Looks up the auth-service URL by the facility button's text. It is null for empty text or
     * any name without a map entry, which includes the placeholder unless a customer carries that
     * name.
     */
    private String getSelectAuthUrl()
    {
        String authUrl = null;
        try
        {
            GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();
            String customerName = m_btnResetFacility.getText().toString();
            if (customerName != null && !customerName.isEmpty() && globalSetting != null)
            {
                authUrl = globalSetting.m_mapAuthSevices.get(customerName);
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to get kiosk urle", ex);
        }
        return authUrl;
    }

    /***********************************************************
     * Get reset password url
     ***********************************************************/
    private String getResetPasswordUrl()
    {
        // Trimmed so stray spaces around a typed address do not fail the pattern check or end up
        // in the URL.
        String email = m_txtEmail.getText().toString().trim();
        String resetUrl = null;
        try
        {
            if (!isValid(email))
            {
                m_msg.show("Reset password", "Invalid email address");
                return null;
            }
            GlobalSetting globalSetting = (GlobalSetting) getApplicationContext();
            String customerName = m_btnResetFacility.getText().toString();
            // The placeholder comparison ignores case, so "select a facility" also counts as no
            // selection.
            if (customerName == null || customerName.isEmpty() || globalSetting == null || customerName.equalsIgnoreCase("Select a Facility"))
            {
                m_msg.show("Reset password", "Please select the facility");
                return null;
            }

            String kioskUrl = globalSetting.m_mapFacility.get(customerName);
            if (kioskUrl != null)
            {
                // For a kiosk URL base/ and an email E, the result is
                // base/api/visanywheresetting/resetpassword/E/. Without the trailing slash one is
                // inserted, so the separator is neither doubled nor dropped. The email goes into
                // the path as typed.
                if (kioskUrl.endsWith("/"))
                {
                    resetUrl = String.format("%sapi/visanywheresetting/resetpassword/%s/", kioskUrl, email);
                }
                else
                {
                    resetUrl = String.format("%s/api/visanywheresetting/resetpassword/%s/", kioskUrl, email);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to get reset password url", ex);
        }
        return resetUrl;
    }

    /***********************************************************
     * Check email address
     ***********************************************************/
    private static boolean isValid(String email)
    {
        Pattern p = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,7}$");
        if (email == null)
            return false;
        return p.matcher(email).matches();
    }

    /**
     * Estimates the screen diagonal in inches from pixel size and physical dpi, counting 6.5
     * inches or more as a tablet. For example, 1080 by 1920 pixels at 480 dpi gives 2.25 by 4
     * inches, a diagonal near 4.59, so the result is false.
     */
    private boolean isTabletDevice()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float yInch = metrics.heightPixels / metrics.ydpi;
        float xInch = metrics.widthPixels / metrics.xdpi;
        double diag = Math.sqrt(xInch * xInch + yInch * yInch);
        if (diag >= 6.5)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /***********************************************************
     * Check resetting
     ***********************************************************/
    private void checkResetting()
    {
        String email = m_txtEmail.getText().toString().trim();
        try
        {
            if (!isValid(email))
            {
                m_msg.show("Reset password", "Invalid email address");
                return;
            }
            String customerName = m_btnResetFacility.getText().toString();
            if (customerName == null || customerName.isEmpty() ||
                    customerName.equalsIgnoreCase("Select a Facility"))
            {
                m_msg.show("Reset password", "Please select the facility");
                return;
            }
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ResetPassword();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            // The dialog names both the trimmed email and the facility, so the user confirms
            // exactly what the background task will send.
            String info = String.format("Are you sure you want to reset the password for %s at %s?", email, customerName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirmation");
            builder.setMessage(info).setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to get reset password url", ex);
        }
    }

    /**
     * Reached after a successful facility fetch, or directly when the shared list is already
     * filled. It uses the same stack flags as goHome.
     */
    private void gotoFacility()
    {
        Intent intent = new Intent(getApplicationContext(), FacilityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "resetpassword");
        startActivity(intent);
    }

    /***********************************************************
     * Reset password
     ***********************************************************/
    private class doResetPasswordAsyncTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * The result starts as "Error". A SOAP fault yields "Error:" plus the fault text, and an
         * exception yields "Error" plus its message. A body containing "successful" yields
         * "Successful", checked before "error", so a body with both counts as success. A body with
         * only "error" keeps "Error", and any other body yields null.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String result = "Error";
            GlobalSetting application = (GlobalSetting) getApplicationContext();
            String username = m_txtEmail.getText().toString().trim();
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = false;

            // The login is the only parameter of the operation and carries the trimmed email text.
            PropertyInfo propertyLogin = new PropertyInfo();
            propertyLogin.setName("login");
            propertyLogin.setValue(username);
            propertyLogin.setType(PropertyInfo.STRING_CLASS);
            request.addProperty(propertyLogin);

            try
            {
                String kioskUrl = getSelectAuthUrl();
                // BuildService splits the facility's auth URL into host and service path. Both are
                // saved in the application object before the call, so they stay set even when the
                // call fails.
                BuildService buildService = new BuildService(kioskUrl);
                buildService.processApiUrl();
                String hostName = buildService.getHost();
                String soapService = buildService.getApiService();
                application.setHostName(hostName);
                application.setSoapService(soapService);
                List<String> hostList = HostsListProvider.hostListProvider(application);
                // Uses port 443 with a 120-second timeout given in milliseconds.
                HttpsTransportSE ht = new HttpsTransportSE(hostName, 443, soapService, 120 * 1000);
                HttpsServiceConnectionSE ssc = (HttpsServiceConnectionSE) ht.getServiceConnection();

                // Uses the same host-list socket factory as the Volley queue, so the SOAP call and
                // the HTTP requests share one trust setup.
                ssc.setSSLSocketFactory(SSLFactory.createSslSocketFactory(hostList));

                ht.call(SOAP_ACTION, envelope);
                // A fault must be checked before the cast below, since bodyIn is a SoapFault
                // rather than a SoapObject in that case.
                if (envelope.bodyIn instanceof SoapFault)
                {
                    String str = "Error:" + ((SoapFault) envelope.bodyIn).faultstring;
                    Log.i(LOG_TAG, str);
                    result = str;
                }
                else
                {
                    SoapObject strResult = (SoapObject) envelope.bodyIn;
                    if (strResult != null && strResult.toString().contains("successful"))
                    {
                        result = "Successful";
                    }
                    else if (strResult != null && strResult.toString().contains("error"))
                    {
                        return result;
                    }
                    else
                    {
                        result = null;
                    }
                }
            }
            catch (Exception ex)
            {
                result = "Error" + ex.getMessage();
            }
            return result;
        }

        /**
         * Any result containing "Error", whether a fault, an exception or an error body, gets the
         * email-not-found message. "Successful" gets the success message, and null shows nothing.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            String username = m_txtEmail.getText().toString().trim();
            if (result != null && result.contains("Error"))
            {
                Log.e(LOG_TAG, "Result");
                m_msg.show("Reset Password", "The password for the visitor account with email address "
                        + username + " could not be reset. The email could not be found.");
            }
            if (result != null && result.contains("Successful"))
            {
                m_msg.show("Reset password", "Your password has been successfully reset. You should soon be receiving an email with your new password");
            }
        }
    }

    @Override
    public void onStop()
    {
        // Finishing on stop means the screen is not kept once it is hidden. A later visit
        // recreates it and reads the saved facility name again.
        super.onStop();
        finish();
    }

    @Override
    public void onDestroy()
    {
        // Stops the dispatcher threads of the queue created in onCreate; m_queue is always
        // assigned there, so it is not null here.
        m_queue.stop();
        super.onDestroy();
    }
}
