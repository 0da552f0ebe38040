/*
 * Shows facility and support contact details as HTML in a WebView, using contact text cached in
 * the GlobalSetting application object. When that cache is empty, onCreate starts
 * setContactAsyncTask, which makes a SOAP getContactUsBean call on a background thread.
 * processContact then turns the reply into an HTML fragment, stores it with setContactInfo and
 * calls refresh to start this activity again, and the new onCreate finds the cache filled. HTTPS
 * for both the Volley queue and the SOAP connection goes through createSslSocketFactory. Exit,
 * Home and back all navigate away, and onStop finishes the activity, so every visit passes through
 * onCreate again.
 */
package net.mirarel.vismobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.mirarel.vismobile.apiService.ContactInfo;
import net.mirarel.vismobile.apiService.GsonRequest;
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

public class ContctInfoActivity extends AppCompatActivity {

	private final static String LOG_TAG = "Contact Activity";
	/**
	 * Opening HTML with centring styles, built in onCreate; it leaves body and html open for the
	 * contact fragment, which closes them.
	 */
	private String m_htmlHead;
	/**
	 * Full page handed to the WebView: the head, the facility heading and the cached contact
	 * fragment joined together.
	 */
	private String m_contactInformation;
	private MessageBox m_msg;
	private LinearLayout m_homeLayout, m_exitLayout;
	private TextView m_btnHome, m_txtExit;
	private WebView m_webView;
	private GlobalSetting globalSetting;
	private RequestQueue m_queue;

	private static final String SOAP_ACTION = "";
	/**
	 * SOAP operation invoked by setContactAsyncTask.
	 */
	private static final String METHOD_NAME = "getContactUsBean";
	private static String NAMESPACE = "http://visanywheremobile.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_contct_info);

		// Devices that report the telephony feature are locked to portrait; all others are locked
		// to landscape.
		if (isPhoneDevice()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		m_exitLayout = findViewById(R.id.exitAbout);
		m_homeLayout = findViewById(R.id.linearAboutHome);
		m_txtExit = findViewById(R.id.txtExit);

		m_webView = findViewById(R.id.aboutWebView);
		m_webView.setClickable(true);

		m_msg = new MessageBox(this);
		m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		m_webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		m_webView.getSettings().setBuiltInZoomControls(true);
		m_webView.getSettings().setSupportZoom(true);

		m_webView.setWebChromeClient(new WebChromeClient());
		if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
			WebSettingsCompat.setAlgorithmicDarkeningAllowed(m_webView.getSettings(), true);
		}
		// A null UrlRewriter leaves request URLs unchanged; HTTPS connections of this queue use
		// the socket factory from createSslSocketFactory, the same one the SOAP transport is
		// given.
		HurlStack hurlStack = new HurlStack(null, createSslSocketFactory());
		m_queue = Volley.newRequestQueue(this, hurlStack);

		// The application object supplies login state, credentials, service URLs and the cached
		// contact text used throughout this activity.
		globalSetting = (GlobalSetting) getApplicationContext();
		m_htmlHead = "<html><head><style>h1 {text-align: center;}h2 {text-align: center;} p {text-align: center;} a {text-decoration: underline;text-decoration-color: blue;}img { display: block;margin-left: auto; margin-right: auto; } </style></head> <body>";

		if (globalSetting != null) {
			// The exit control reads Logout while logged in, because close() then also ends the
			// session.
			if (globalSetting.isLogin()) {
				m_txtExit.setText("Logout");
			} else
				m_txtExit.setText("Exit");

			// The facility name becomes a centred heading above the contact sections.
			if (globalSetting.getFacilityName() != null)
				m_htmlHead += "<h2>" + globalSetting.getFacilityName() + "</h2>";

			// A non-empty cache is shown at once with no network call; an empty or null cache
			// sends control to the SOAP task.
			if (globalSetting.getContactInfo() != null && !globalSetting.getContactInfo().isEmpty()) {
				m_contactInformation = m_htmlHead + globalSetting.getContactInfo();
				m_webView.loadData(m_contactInformation, "text/html", "UTF-8");

			} else {
				// The task stores the contact info and restarts this activity
				new setContactAsyncTask().execute();
				m_webView.loadData(m_contactInformation, "text/html", "UTF-8");
			}

		}

		Toolbar toolbar = findViewById(R.id.toolbarAbout);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		// Navigation uses the home and exit layouts instead of the toolbar's up arrow.
		ab.setDisplayHomeAsUpEnabled(false);

		m_exitLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ContctInfoActivity.this.close();

			}
		});

		m_homeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ContctInfoActivity.this.goHome();
			}
		});

		ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.about));
		setBackCallback();
	}

	private boolean isPhoneDevice() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Back presses run close(), so back behaves exactly like the Exit/Logout control.
	 */
	private void setBackCallback() {
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				ContctInfoActivity.this.close();
			}
		});
	}

	/**
	 * When logged in, stops the API service held by GlobalSetting, clears the login flag and
	 * finishes. HomeActivity is started in every case, and CLEAR_TOP drops any activities above an
	 * existing HomeActivity in the task.
	 */
	private void close() {
		globalSetting = (GlobalSetting) getApplicationContext();

		if (globalSetting != null)
			if (globalSetting.isLogin()) {

				this.stopService(globalSetting.getApiService());
				globalSetting.setLogin(false);
				finish();
			}

		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void getContact(Response.Listener<ContactInfo> listener, Response.ErrorListener errorListener) {
		try {

			String url = globalSetting.getApiUrl();
			if (url != null) {
				String apiUrl = String.format("%sapi/visanywheresetting/%s", url, "contactinfo");

				if (apiUrl != null && !apiUrl.isEmpty()) {
					GsonRequest gsonRequest = new GsonRequest<ContactInfo>(Uri.parse(apiUrl).toString(), globalSetting.getEmail(),
							globalSetting.getPassword(), ContactInfo.class, null, listener, errorListener);
					m_queue.add(gsonRequest);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to get support ", e);
		}

	}

	private class doContact implements Response.Listener<ContactInfo>, Response.ErrorListener {
		@Override
		public void onResponse(ContactInfo response) {

			if (response != null) {
				try {

					m_webView.loadData(m_contactInformation, "text/html", "UTF-8");

				} catch (Exception e) {
					Log.e(LOG_TAG, "doConect", e);
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			m_msg.show("About", "communicatwith with server failed...");

		}
	}

	/**
	 * Fetches contact details over SOAP off the main thread. doInBackground returns the response
	 * text, or an empty string when there is no auth URL, on a SOAP fault or on any exception. The
	 * page update happens inside processContact, not in onPostExecute.
	 */
	private class setContactAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String loginName = globalSetting.getEmail();
			String apiProxy = globalSetting.getAuthServiceUrl();
			// Without an auth service URL there is no endpoint, so the cache stays empty.
			if (apiProxy == null)
				return "";
			// processApiUrl runs before getHost and getApiService are read; their results become
			// the host and path for HttpsTransportSE.
			BuildService bdSvc = new BuildService(apiProxy);
			bdSvc.processApiUrl();
			String host = bdSvc.getHost();
			String apiservice = bdSvc.getApiService();

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			// SOAP 1.1 envelope, dotNet off, carrying one string property named login, which is
			// empty when no email is stored.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			envelope.dotNet = false;

			PropertyInfo loginPI = new PropertyInfo();
			loginPI.setName("login");
			loginPI.setValue(loginName == null ? "" : loginName);
			loginPI.setType(String.class);
			request.addProperty(loginPI);
			try {

				// Port 443 and a timeout of 150000 ms, which is 150 seconds.
				HttpsTransportSE androidHttpTransport = new HttpsTransportSE(host, 443, apiservice,
						150000);

				HttpsServiceConnectionSE conn = (HttpsServiceConnectionSE) androidHttpTransport.getServiceConnection();
				// The same socket factory as the Volley queue is set on the connection before
				// call().
				conn.setSSLSocketFactory(createSslSocketFactory());
				androidHttpTransport.call(SOAP_ACTION, envelope);

				// A fault is only logged, and control falls through to the empty-string return.
				if (envelope.bodyIn instanceof SoapFault) {
					String str = ((SoapFault) envelope.bodyIn).faultstring;
					Log.i("", str);
				} else {
					SoapObject resultList = (SoapObject) envelope.bodyIn;
					if (resultList != null) {
						Object data = envelope.getResponse();
						// Runs on the background thread and both stores the fragment and restarts
						// the activity.
						processContact(resultList);
						Log.i("AddContacts", data.toString());

						return data.toString();
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to get the contact info", e);
				return "";
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {

				Log.d("Debug", "Result");

			}
		}
	}

	/**
	 * Builds the contact fragment from the reply. Field presence is tested on the whole toString()
	 * text of resultList, while the values are read by name from its first child. A section
	 * appears only if one of its two fields is present. For example, a reply with facilityPhone
	 * and techSupportEmail gives a Facility Contact heading with only a Phone row and a Technical
	 * Support heading with only an Email row. Exceptions are logged and leave the cache unchanged.
	 */
	private void processContact(SoapObject resultList) {

		try {

			String str = resultList.toString();

			SoapObject so;

			so = (SoapObject) resultList.getProperty(0);

			StringBuilder strBuf = new StringBuilder();

			if (str.contains("facilityPhone") || str.contains("facilityEmail")) {
				strBuf.append("<h2>Facility Contact&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</h2><center>");
				if (str.contains("facilityPhone")) {
					strBuf.append("<div>");
					strBuf.append("<label style=\"font-size:20px\">" + "Phone: " + "</label><a>")
							.append(so.getProperty("facilityPhone").toString()).append("</a>");
					strBuf.append("</div>");
				}

				if (str.contains("facilityEmail")) {
					strBuf.append("<div>");
					strBuf.append("<label style=\"font-size:20px\">" + "Email: " + "</label><a>")
							.append(so.getProperty("facilityEmail").toString()).append("</a>");
					strBuf.append("</div>");
				}

				strBuf.append("</center>");
			}
			if (str.contains("techSupportPhone") || str.contains("techSupportEmail")) {
				strBuf.append("<h2>Technical Support &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</h2><center>");
				if (str.contains("techSupportPhone")) {
					strBuf.append("<div>");
					strBuf.append("<label style=\"font-size:20px\">" + "Phone: " + "</label><a>")
							.append(so.getProperty("techSupportPhone").toString()).append("</a>");
					strBuf.append("</div>");
				}

				if (str.contains("techSupportEmail")) {
					strBuf.append("<div>");
					strBuf.append("<label style=\"font-size:20px\">" + "Email: " + "</label><a>")
							.append(so.getProperty("techSupportEmail").toString()).append("</a>");
					strBuf.append("</div>");
				}
				strBuf.append("</center>");
			}

			// Always closes the body and html tags that m_htmlHead leaves open, so the stored text
			// is only complete after that head.
			strBuf.append("<center><h2></h2><a> Version: 1.9.1 </a></center></body></html>");

			// The cache is written before refresh(), so the restarted onCreate finds it and
			// displays it.
			globalSetting.setContactInfo(strBuf.toString());
			refresh();
		} catch (Exception e) {
			Log.e(LOG_TAG, "doConect", e);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing on every stop keeps no stale copy of this screen in the back stack, and each
		// later visit rebuilds the page from the cache.
		finish();
	}

	@Override
	public void onDestroy() {
		// Halts the queue's dispatchers so no queued request runs after the activity is destroyed.
		m_queue.stop();
		super.onDestroy();
	}

	private boolean checkSetting(String authserverUrl, String facilityName, String userName) {
		// Do we have a URL, Facility Name and user name
		boolean result = false;
		boolean bauthserverUrl = false;
		boolean bfacilityName = false;
		boolean buserName = false;

		if ((authserverUrl == null) || authserverUrl.isEmpty())
			bauthserverUrl = false;
		else
			bauthserverUrl = true;

		if ((facilityName == null) || facilityName.isEmpty())
			bfacilityName = false;
		else
			bfacilityName = true;

		if ((userName == null) || userName.isEmpty())
			buserName = false;
		else
			buserName = true;

		result = bauthserverUrl && bfacilityName && buserName;
		return result;
	}

	private SSLSocketFactory createSslSocketFactory() {
		// The socket factory comes from SSLFactory, fed with the host list from HostsListProvider
		// for this GlobalSetting.
		return SSLFactory.createSslSocketFactory(HostsListProvider.hostListProvider((GlobalSetting) getApplicationContext()));
	}

	/**
	 * Starts a new instance of this activity; the current one finishes in onStop, and the new
	 * onCreate shows the freshly cached text.
	 */
	private void refresh() {
		Intent intent = new Intent(getApplicationContext(), ContctInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Logged in: opens VideoActivity and keeps the cache. Not logged in: opens HomeActivity and
	 * clears the cached contact text, so the next visit fetches it again. With no GlobalSetting,
	 * HomeActivity is opened.
	 */
	private void goHome() {
		if (globalSetting != null) {
			if (globalSetting.isLogin()) {
				Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				globalSetting.setContactInfo(null);
			}
		} else {
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}
	}

}
