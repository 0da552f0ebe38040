/*
 * Lets a new visitor choose a facility and then opens that facility's registration page. The first
 * tap on the facility button fetches an XML list of customers and stores each name, kiosk URL and
 * auth service URL in the shared GlobalSetting list and maps. It then opens the facility screen,
 * where the choice is made. The facility button's text is used as the key into those maps. Next
 * builds a registration URL from the kiosk URL for NewUserMainActivity, and help stores the auth
 * URL before opening the contact page.
 */
package net.mirarel.vismobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.mirarel.vismobile.util.HostsListProvider;
import net.mirarel.vismobile.util.MessageBox;
import net.mirarel.vismobile.util.SSLFactory;
import net.mirarel.vismobile.util.ViewExtensionsKt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterActivity extends AppCompatActivity {
    private Button m_btnFacility;
    private Button m_btnNext;
    private LinearLayout m_btnHome;
    private LinearLayout m_btnAbout;
    private LinearLayout m_exitLayout;
    private MessageBox m_msg;
    /**
     * Seconds timestamp of the last fetch, starting at 0; the click handler starts a new fetch
     * only once more than 5 seconds have passed since it.
     */
    private long m_checkTime;
    private ProgressDialog m_dlgWait;

    private   RequestQueue m_queue;
    /**
     * Replaced in onCreate by the shared GlobalSetting list itself, so it refers to the same list
     * that a fetch fills.
     */
    private ArrayList<String> m_list=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);
        m_msg=new MessageBox(this);
        m_btnFacility=findViewById(R.id.regisrFacility);
        m_btnNext=findViewById(R.id.registerNext);
        m_btnHome=findViewById(R.id.backRegister);
        m_btnAbout=findViewById(R.id.aboutResiter);
        m_exitLayout=findViewById(R.id.exitRegister);
        GlobalSetting setting=(GlobalSetting)getApplicationContext();
         List<String> hostslist= HostsListProvider.hostListProvider(setting);
         // Requests go through an HTTP stack whose socket factory SSLFactory builds from the
         // configured host list.
         m_queue = Volley.newRequestQueue(this, new HurlStack(null, SSLFactory.createSslSocketFactory(hostslist)));
        if(setting!=null){
            m_list=setting.m_list;

        }
        // A facility chosen earlier is shown on the button; otherwise the placeholder text stands
        // for "no selection", which Next and help both check for.
        if (setting!=null && setting.getFacilityName()!=null && !setting.getFacilityName().isEmpty()){
            m_btnFacility.setText(setting.getFacilityName());
        }
        else{
            m_btnFacility.setText("Select a Facility");
        }
        Toolbar bar = findViewById(R.id.toolbarRegister);
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_btnFacility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url=getString(R.string.visit_customer_url);
                // Fetches only while the shared list is empty; after that, taps go straight to the
                // facility screen. For example, with m_checkTime 100, a tap at 103 s fails 103 >
                // 105 and sends no request.
                if(((GlobalSetting)getApplicationContext()).m_list.isEmpty()==true){
                    long sys=(System.currentTimeMillis()/1000);
                    if(sys>(m_checkTime+5)) {
                        getFacilities(url);
                        m_checkTime = (System.currentTimeMillis() / 1000);
                    }
                }
                else{
                    gotoFacility();
                }
            }
        });
        m_btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next needs a real facility name, not an empty text or the placeholder.
                if(m_btnFacility.getText()==null ||
                        m_btnFacility.getText().length()==0 ||
                        m_btnFacility.getText().toString().equalsIgnoreCase("Select a Facility")){
                    m_msg.show("Resgister","Please select the facility");
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), NewUserMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.
                // Passes the shared list and the built URL; a name with no entry in the kiosk map
                // gives a null "url" extra.
                intent.putStringArrayListExtra("facility",m_list);
                intent.putExtra("url",getRegisterUrl());            
                startActivity(intent);
            }
        });
        m_btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        m_btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });
        m_exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ViewExtensionsKt.setViewInsetsDrawer(this, findViewById(R.id.register));

        setBackCallback();
    }

    private void setBackCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }


    /**
     * get the facility from the server.
     * @param url : URL for HTTP Service provided by server for request the facility.
     */
    private void getFacilities(String url) {
        // This overload shows a dialog the user cannot cancel, so it stays until the response or
        // error handler dismisses it.
        m_dlgWait=ProgressDialog.show(this,"VisMobile Facility","Please wait for loading the facility list",true);
        m_dlgWait.show();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    GlobalSetting setting = (GlobalSetting)getApplicationContext();
                    org.w3c.dom.Document doc;
                    InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // External entities are turned off where the parser supports it, so the
                        // response cannot pull outside content into the parse.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException ignored) {
                        // the platform parser does not support these features
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    doc = db.parse(is);
                    // normalize merges adjacent text nodes, so the first child that getValue reads
                    // holds the whole text.
                    doc.getDocumentElement().normalize();

                    // Each customer element adds one entry; a repeated name is added to the list
                    // again, and its map values replace the earlier ones.
                    NodeList nlCustomer = doc.getElementsByTagName("customer");
                    for (int i = 0; i < nlCustomer.getLength(); i++) {
                        Node node = nlCustomer.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element)node;
                            String name= getValue("name",element);
                            String visitor_kiosk_url=getValue("visitorKioskUrl",element);
                            String auth_service_url=getValue("authServiceUrl",element);
                            setting.m_list.add(name);
                            setting.m_mapFacility.put(name,visitor_kiosk_url);
                            setting.m_mapAuthSevices.put(name,auth_service_url);
                        }
                    }
                    // The facility screen opens only after every customer element has been read
                    // without error.
                    m_dlgWait.dismiss();
                    gotoFacility();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    Log.e("ResetPassword","Failed to get facilities",ex);
                    // A partly read list is dropped, so the next tap fetches it again
                    ((GlobalSetting)getApplicationContext()).m_list.clear();
                    m_msg.show("","There was a problem loading the facility list,Please check your internet connection and try again later.");
                    m_dlgWait.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the shared list is left unchanged, so a later tap can
                // fetch again.
                m_msg.show("","There was a problem loading the facility list,Please check your internet connection and try again later.");
                m_dlgWait.dismiss();
            }
        });
        m_queue.add(request);
    }

    /**
     * get the child node value of XML.
     * @param tag:Tag value
     * @param element: XML element.
     * @return :XML node value.
     */
    private static String getValue(String tag, Element element) {
        // Reads the first descendant with this tag and returns the value of its first child only.
        // A missing tag or an empty element throws, which the caller's catch reports, ending the
        // loop.
        NodeList nodes=element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    /**
     * Get the URL for service of the selected facility.
     * @return : URL for HTTP Service.
     */
    private String getSelectAuthUrl(){
        // Returns null when the button text is empty or has no entry in the auth map, as with the
        // placeholder.
        GlobalSetting setting=(GlobalSetting)getApplicationContext();
        String auth_url=null;
        try {
            String facility=m_btnFacility.getText().toString();
            if(facility!=null && !facility.isEmpty() && setting!=null) {
                auth_url=setting.m_mapAuthSevices.get(facility);
            }
        }catch (Exception ex){
            Log.e("REgister","Failed to get kiosk urle",ex);
        }
        return auth_url;
    }


    /**
     * Navigate to the facility list page.
     */
    private void gotoFacility(){
        Intent intent = new Intent(getApplicationContext(), FacilityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.
        // The "register" type tells the facility screen that this flow started it.
        intent.putExtra("type","register");
        startActivity(intent);
    }

    /** Navigate to the HOME page. */
    private void goHome() {
        Intent intent = new Intent(this.getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.
        startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so leaving it, including for the facility
        // screen, discards it; the next visit runs onCreate again and rereads the chosen facility
        // name.
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the queue's dispatchers, so no further queued requests are processed after this
        // activity is destroyed.
        m_queue.stop();
        super.onDestroy();
    }
    /**
     * Stop the API service if logged in, close this page and go to HOME.
     */
    private void close() {
        GlobalSetting setting = (GlobalSetting)getApplicationContext();
        if (setting != null && setting.isLogin() == true)
            stopService(setting.getApiService());
        finish();
        goHome();
    }

    /**
     * Navigate to the facility information Page.
     */
    private void help() {
        // Help needs a selected facility; its auth URL, which may be null, is stored in
        // GlobalSetting before the contact page opens.
        if(m_btnFacility.getText().toString().isEmpty()==false && !m_btnFacility.getText().toString().equalsIgnoreCase("Select a Facility")){
            String auth_url=getSelectAuthUrl();
            GlobalSetting setting = (GlobalSetting)getApplicationContext();
            setting.setAuthServiceUrl(auth_url);
            Intent intent = new Intent(this.getApplicationContext(), ContctInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   //--flags to remove it from the activity stack.
            startActivity(intent);
        }
        else{
            m_msg.show("VisMobile","Please select the facility");
        }
    }

    /**
     * Load URL for user registration.
     * The URL depend on Kiosk URL for the selected facility.
     * @return :Register URL.
     */
    private String getRegisterUrl(){
        GlobalSetting setting=(GlobalSetting)getApplicationContext();
        String facility=m_btnFacility.getText().toString();
        String url=null;
        if( facility!=null && !facility.isEmpty())
            url=setting.m_mapFacility.get(facility);
        if(url!=null) {
            if (url.endsWith("/")) {
                url = String.format("%sapp?page=NewVisitorPersonal&service=direct&locale=en_US", url);
            } else {
                url = String.format("%s/app?page=NewVisitorPersonal&service=direct&locale=en_US", url);
            }
        }
        return url;
    }
}
