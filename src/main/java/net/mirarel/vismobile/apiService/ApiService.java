/*
 * Polls a SOAP settings endpoint while one of the app's own screens, other than the home screen,
 * is in front. It copies the current visit's timing, protocol, link, status flags and messages
 * into the application-wide GlobalSetting. Each poll runs on the handler's thread and either stops
 * the service or starts a VisitUpdateAsyncTask. That task makes the call in the background, parses
 * the reply through processVisit, getCurrentVisitInfo and getMessages, and posts the next poll 20
 * seconds after it finishes. Stopping the service, or switching visitation off through onChange,
 * removes pending polls, cancels the running task and clears the login and visit data in
 * GlobalSetting.
 */
package net.mirarel.vismobile.apiService;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.mirarel.vismobile.GlobalSetting;
import net.mirarel.vismobile.util.HostsListProvider;
import net.mirarel.vismobile.util.SSLFactory;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Runs only as a started service, since onBind returns null and clients cannot bind to it. It is
 * also the Volley success and error listener, and both of those callbacks post the next poll as
 * well.
 */
public class ApiService  extends Service implements Response.Listener<VisAnywhereMobileSettings>, Response.ErrorListener
{
    /**
     * Seconds between the end of one poll and the start of the next; scheduleVisitationUpdate
     * multiplies this by 1000, giving a 20000 ms delay.
     */
    private final static int DEFAULT_VISITATION_INFORMATION_UPDATE_INTERVAL = 20;
    /**
     * Reassigned from the application context by doVisitationUpdate, onResponse, disableVisitation
     * and the background task before they use it, so it refers to the single application object.
     */
    private GlobalSetting m_globalSetting = null;

    private RequestQueue m_queue;

    // Runs the periodic visitation updates.
    private Handler m_bulletinHandler = new Handler();

    /**
     * True while a current visit is known; the first response with a visit sets it and records the
     * view refresh time, and a reply without a visit clears it.
     */
    private boolean m_viewRefreshRunning = false;
    /**
     * Wall-clock time in milliseconds at which the next view refresh is due, as recorded by
     * scheduleViewRefresh.
     */
    private long m_nextRefreshTime = 0;
    private VisAnywhereMobileSettings.CurrentVisitationInfo m_currentVisitation = null;
    private boolean m_showStartMessage = false;
    private boolean m_showEdnMessage = false;
    private long m_nextVisitStartAttempt = 0;

    private int m_visitationId = 0;

    private boolean m_bSuspended = false;
    private boolean m_bWebRtcPageOpen = false;
    /**
     * Wall-clock milliseconds of the visit start, computed as now plus the server's offset in
     * seconds times 1000; it is zeroed when no visit is reported, like the end time below.
     */
    private long m_nextVisitStartTime;
    private long m_nextVisitEndTime;

    private String m_webrtcConferenceId = "";

    private ValueAnimator m_va;
    private ValueAnimator m_vaVRSOut;
    private ValueAnimator m_vaVRSIn;
    private Button m_videoBtn;
    private Intent m_intent;
    /**
     * Kept so disableVisitation can cancel the poll that is in flight.
     */
    private AsyncTask<String, String, String> m_updateTask;

    private static final String LOG_TAG = "apiyService";
    public static final String NAMESPACE = "http://visanywheremobile.renovo.com/";
    public static final String METHOD_NAME = "getVisAnywhereSettings";
    private String m_apiUrl;
    private String m_username;
    private String m_password;

    private String m_stationName;

    private ScheduledExecutorService m_scheduler;


    /**
     * Returned by getViewRefreshCheckDelay as the 15000 ms view refresh delay.
     */
    private static final int VISSTATION_APP_CHECK_INTERVAL_MS = 15000;
    private static final int VISSTATION_FLASH_CHECK_INTERVAL_MS = 15000;
    private static final int FIVE_MINUTES = 1000 * 60 * 5;
    /**
     * FIVE_MINUTES is 300000 ms, so twelve of them give 3600000 ms.
     */
    private static final int ONE_HOUR = FIVE_MINUTES * 12;
    private static final int ONE_MINUTE = 1000 * 60;

    /**
     * Posts the first poll. Each later poll is posted once the one before it has ended, whatever
     * its outcome, unless visitation was disabled meanwhile.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        enableVisitation();
    }

    @Override
    public void onDestroy() {
        try {
            disableVisitation();
            if (m_scheduler != null)
                m_scheduler.shutdown();
            m_scheduler = null;
            super.onDestroy();
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Starts the poll chain by posting one poll 20 seconds out; each poll then posts its own
     * successor.
     */
    private void enableVisitation(){
        scheduleVisitationUpdate();
    }

    private void disableVisitation() {
        // Passing null removes every pending runnable on this handler, and cancelling the poll in
        // flight keeps it from posting another, which ends the poll chain.
        m_bulletinHandler.removeCallbacksAndMessages(null);
        // Passing false does not interrupt the task, so a SOAP call already under way still runs
        // to completion in the background.
        if (m_updateTask != null)
            m_updateTask.cancel(false);
        if (m_scheduler != null)
        {
            m_scheduler.shutdown();
            m_scheduler = null;
        }

        // Clears the credentials and visit data so that screens reading GlobalSetting no longer
        // see a logged-in session or a visit link.
        m_globalSetting = (GlobalSetting)this.getApplicationContext();

        if (m_globalSetting != null){
            m_globalSetting.setLogin(false);
            m_globalSetting.setPassword( "");
            m_globalSetting.setStartTime( 0);
            m_globalSetting.setEndTime( 0);
            m_globalSetting.setWebrtcUrl(null);
            m_globalSetting.setContactInfo( null);
            m_globalSetting.setLogin(false);
        }
    }

    /**
     * Parses the SOAP reply body on the AsyncTask's background thread, so all of its writes to
     * fields and GlobalSetting happen off the main thread. A reply whose text contains
     * currentVisit is expected to hold a wrapper object at index 0 with a currentVisit child. Any
     * other reply counts as no visit.
     */
    private void processVisit(SoapObject listDetails) {
        SoapObject soPar;
        String envelopeStr = listDetails.toString();

        //check if currentVisit is present
        if (envelopeStr != null && envelopeStr.contains("currentVisit")) {
            soPar = (SoapObject) listDetails.getProperty(0);
            SoapObject so = (SoapObject) soPar.getProperty("currentVisit");
            getCurrentVisitInfo(so);
            getMessages(so);
        }else{
            // No current visit: reset the local timing and every visit-related setting, including
            // messages and offsets, so that values from the last visit don't linger.
            m_viewRefreshRunning = false;
            m_currentVisitation = null;
            m_nextVisitStartTime = 0;
            m_nextVisitStartAttempt = 0;
            m_nextVisitEndTime = 0;
            if (m_globalSetting != null){
                m_globalSetting.setStartTime(0);
                m_globalSetting.setEndTime(0);
                m_globalSetting.setWebrtcUrl(null);
                m_globalSetting.setContactInfo(null);
                m_globalSetting.setVisitStatus("");
                m_globalSetting.setVisitSuspended("");
                m_globalSetting.setWarningMessage1("");
                m_globalSetting.setWarningMessage2("");
                m_globalSetting.setTimeOffset(0);
                m_globalSetting.setTimeOffset1(0);
                m_globalSetting.setTimeOffset2(0);
                m_globalSetting.setInmateStationId(0);
                m_globalSetting.setStartMessage("");
            }
        }
    }

    /**
     * Copies each known property of the currentVisit object into GlobalSetting. Each optional
     * property is read only if its name appears in the object's text, while protocol is read
     * without that check. Any exception, such as a non-numeric offset, is logged and ends the
     * method there. The properties handled before it stay updated, and the rest keep their old
     * values.
     */
    private void getCurrentVisitInfo(SoapObject so){
        try {
            if (so.toString().contains("checkedIn")) {
                if (so.getProperty("checkedIn").toString().equalsIgnoreCase("true")) {
                    m_globalSetting.setCheckedIn(true);
                } else {
                    m_globalSetting.setCheckedIn(false);
                }
            }

            if (so.toString().contains("stopped")) {
                m_globalSetting.setVisitStatus(so.getProperty("stopped").toString());
            }

            if (so.toString().contains("suspended")) {
                m_globalSetting.setVisitSuspended(so.getProperty("suspended").toString());
            }
            if (so.toString().contains("reloadWebrtc")) {
                m_globalSetting.setReloadWebrtc(so.getProperty("reloadWebrtc").toString());
            }

            if (so.toString().contains("inmateStationId")) {
                m_globalSetting.setInmateStationId(Integer.parseInt(so.getProperty("inmateStationId").toString()));
            }

            if (so.toString().contains("endOffset")) {
                // Offsets arrive in seconds; for an endOffset of 600 the end time becomes now plus
                // 600000 ms.
                m_nextVisitEndTime = System.currentTimeMillis() + Integer.parseInt(so.getProperty("endOffset").toString()) * 1000;
                Integer endOffset=Integer.parseInt(so.getProperty("endOffset").toString());
                // Marks the visit extended only when the new end offset exceeds the stored one by
                // more than 50 seconds. With 600 stored and 700 received, 650 < 700, so the visit
                // is extended; 640 would not count. A stored 0 never counts.
                if (m_globalSetting.getEndTime()>0 && (m_globalSetting.getEndTime()+50)<endOffset.intValue()) {
                    m_globalSetting.setExtended(true);
                }
                m_globalSetting.setEndTime(endOffset);
            }
            if (so.toString().contains("startOffset")) {
                m_nextVisitStartTime = System.currentTimeMillis() + Integer.parseInt(so.getProperty("startOffset").toString()) * 1000;
                m_globalSetting.setStartTime(Integer.parseInt(so.getProperty("startOffset").toString()));
            }

            // Any protocol other than WEBRTC, compared case-insensitively, is treated as FLASH,
            // and its serverMrl goes into the same link setting.
            if (so.getProperty("protocol").toString().equalsIgnoreCase("WEBRTC")) {
                m_globalSetting.setProtocol("WEBRTC");
                if (so.toString().contains("webRTCVisitationUrl")) {
                    String webrtcUrl = so.getProperty("webRTCVisitationUrl").toString();
                    m_globalSetting.setWebrtcUrl(webrtcUrl);
                }
            } else {
                m_globalSetting.setProtocol("FLASH");
                m_globalSetting.setWebrtcUrl(so.getProperty("serverMrl").toString());
            }
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Sorts the child objects of currentVisit that carry a message. One whose text has
     * fromStart=true becomes the start message. The first other one becomes warning 1, and each
     * later one overwrites warning 2, so warnings A, B and C leave 1 = A and 2 = C. Each message's
     * timeOffset is stored with it; a parse failure is logged and skips the remaining children.
     */
    private void getMessages(SoapObject so){

        if (so == null){
            return;
        }

        try {
            boolean bFirstWarning = false;

            for (int i = 0; i < so.getPropertyCount(); i++) {
                Object obj = so.getProperty(i);
                if (obj instanceof SoapObject) {
                    SoapObject soh = (SoapObject)obj;
                    if (soh.toString().contains("message")) {
                        if (soh.toString().contains("fromStart=true")) {
                            m_globalSetting.setStartMessage(soh.getProperty("message").toString());
                            m_globalSetting.setTimeOffset(Integer.parseInt(soh.getProperty("timeOffset").toString()));
                        } else {
                            if (!bFirstWarning) {
                                m_globalSetting.setWarningMessage1(soh.getProperty("message").toString());
                                m_globalSetting.setTimeOffset1(Integer.parseInt(soh.getProperty("timeOffset").toString()));
                                bFirstWarning = true;
                            } else {
                                m_globalSetting.setWarningMessage2(soh.getProperty("message").toString());
                                m_globalSetting.setTimeOffset2(Integer.parseInt(soh.getProperty("timeOffset").toString()));
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Decides from the foreground task whether to poll. A top activity outside the app's package,
     * or the home screen, logs the user out in GlobalSetting and stops the service, whose
     * onDestroy removes pending polls. Any other screen of the app starts the background SOAP
     * call. An exception here is only logged.
     */
    private void doVisitationUpdate(Response.Listener<VisAnywhereMobileSettings> responseListener, Response.ErrorListener errorListener) {

        try{
            m_globalSetting = (GlobalSetting)this.getApplicationContext();
            ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most the most recent task, and its topActivity is the
            // screen now in front.
            ComponentName topActivity = mngr.getRunningTasks(1).get(0).topActivity;
            if (topActivity.getClassName().startsWith("net.mirarel.vismobile")){
                if (topActivity.getClassName().contains("HomeActivity")) {
                    m_globalSetting.setLogin(false);
                    stopSelf();
                }else {
                    m_updateTask = new VisitUpdateAsyncTask().execute();
                }
            }else{
                m_globalSetting.setLogin(false);
                stopSelf();
            }
        }catch(Exception e){
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // Logs the failure and keeps polling at the normal interval.
        Log.e(LOG_TAG, "Failed to retrieve visitation information.", e);
        scheduleVisitationUpdate();
    }

    @Override
    public void onResponse(VisAnywhereMobileSettings visAnywhereMobileSettings) {
        m_globalSetting = (GlobalSetting)this.getApplicationContext();
        if (visAnywhereMobileSettings.getCurrentVisit() != null) {
            m_currentVisitation = visAnywhereMobileSettings.getCurrentVisit();
            m_nextVisitStartTime = System.currentTimeMillis() + m_currentVisitation.getStartOffset() * 1000;
            m_nextVisitEndTime = System.currentTimeMillis() + m_currentVisitation.getEndOffset() * 1000;
            if(m_globalSetting !=null) {
                m_globalSetting.setStartTime(m_currentVisitation.getStartOffset());
                if (m_globalSetting.getEndTime()>0 && (m_globalSetting.getEndTime()<m_currentVisitation.getEndOffset())) {
                    m_globalSetting.setExtended(true);
                }
                m_globalSetting.setEndTime(m_currentVisitation.getEndOffset());
                m_globalSetting.setProtocol(visAnywhereMobileSettings.getCurrentVisit().getProtocol());
                if (visAnywhereMobileSettings.getCurrentVisit().getProtocol().equalsIgnoreCase("webrtc")) {
                    m_globalSetting.setWebrtcUrl(visAnywhereMobileSettings.getCurrentVisit().getWebRTCVisitationUrl());
                }else if (visAnywhereMobileSettings.getCurrentVisit().getProtocol().equalsIgnoreCase("flash")){
                    m_globalSetting.setWebrtcUrl(visAnywhereMobileSettings.getCurrentVisit().getServerMrl());
                }
            }
            // Start the view refresh schedule if it isn't running yet.
            if (!m_viewRefreshRunning) {
                m_viewRefreshRunning = true;
                scheduleViewRefresh();
            } else if ((System.currentTimeMillis() + getViewRefreshCheckDelay()) < m_nextRefreshTime) {
                // We have to reschedule the view refresh because the refresh time has changed.
                scheduleViewRefresh();
            }
        } else {
            // There isn't a current visitation but we'll check again in DEFAULT_VISITATION_INFORMATION_UPDATE_INTERVAL seconds.
            m_viewRefreshRunning = false;
            m_currentVisitation = null;
            m_nextVisitStartTime = 0;
            m_nextVisitStartAttempt = 0;
            m_nextVisitEndTime = 0;
            if(m_globalSetting !=null) {
                m_globalSetting.setStartTime(0);
                m_globalSetting.setEndTime(0);
                m_globalSetting.setWebrtcUrl(null);
            }
        }
        scheduleVisitationUpdate();
    }

    /**
     * Posts one poll 20 seconds out on the service's handler; the runnable passes this service as
     * both listeners.
     */
    private void scheduleVisitationUpdate() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                doVisitationUpdate(ApiService.this, ApiService.this);
            }
        };
        m_bulletinHandler.postDelayed(r, DEFAULT_VISITATION_INFORMATION_UPDATE_INTERVAL * 1000);
    }

    /**
     * Only records the due time; nothing here posts a refresh.
     */
    private void scheduleViewRefresh(){
        long nextRefreshCheckDelay = getViewRefreshCheckDelay();
        m_nextRefreshTime = System.currentTimeMillis() + nextRefreshCheckDelay;
    }

    private long getViewRefreshCheckDelay(){
        return VISSTATION_APP_CHECK_INTERVAL_MS;
    }

    /**
     * Reacts only to the general.visitationEnabled key. A null new value is ignored, and any other
     * value must be a Boolean or the cast throws.
     */
    public void onChange(String key, Object oldValue, Object newValue)
    {
        if (key.equalsIgnoreCase("general.visitationEnabled"))
        {
            if (newValue == null)
                return;
            boolean enabled = ((Boolean) newValue).booleanValue();
            if (enabled)
                enableVisitation();
            else
                disableVisitation();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the SOAP settings call off the main thread. onPostExecute then posts the next poll
     * through the handler created with the service; a cancelled task posts none.
     */
    private class VisitUpdateAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Returned unchanged, so onPostExecute receives an empty, non-null string.
            String resultVal = "";

            m_globalSetting = (GlobalSetting) getApplicationContext();
            PropertyInfo pi = null;

            // SOAP 1.1 request for getVisAnywhereSettings, carrying the stored email as username
            // and the stored password.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = false;

            pi = new PropertyInfo();
            pi.setName("username");
            pi.setValue(m_globalSetting.getEmail());
            pi.setType(PropertyInfo.STRING_CLASS);
            request.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(m_globalSetting.getPassword());
            pi.setType(PropertyInfo.STRING_CLASS);
            request.addProperty(pi);


            try {
                List<String> hosts = HostsListProvider.hostListProvider(m_globalSetting);
                // Create an HttpsTransportSE transport instance.
                HttpsTransportSE ht = new HttpsTransportSE(m_globalSetting.getHostName(), 443, m_globalSetting.getSoapService(), 180000);
                ((HttpsServiceConnectionSE) ht.getServiceConnection()).setSSLSocketFactory(SSLFactory.createSslSocketFactory(hosts));

                ht.call("", envelope);

                // A fault is only logged. The next poll still follows it.
                if (envelope.bodyIn instanceof SoapFault) {
                    SoapFault sf=(SoapFault) envelope.bodyIn;
                    Log.e(LOG_TAG, sf.faultstring);
                } else {
                    SoapObject listDetails = (SoapObject) envelope.bodyIn;
                    if (listDetails != null)
                        processVisit(listDetails);
                }
            } catch (Exception e) {
                // Network, parse and cast failures all end here, and the poll still counts as
                // finished, so onPostExecute posts the next one.
                Log.e(LOG_TAG, e.getMessage());
            }

            return resultVal;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.e(LOG_TAG,"Result");
            }
            scheduleVisitationUpdate();
        }
    }

}
