/*
 * Keeps the app's shared state in its one Application instance, which screens and the service
 * reach by casting getApplicationContext() to this class. HomeActivity fills the facility list and
 * maps from the customer list, reads the stored facility name when it starts, and after a
 * successful login writes the login, credentials and service URLs. The visit fields are read and
 * written through the same plain getters and setters. Nothing here synchronizes access, and every
 * value is held only in fields.
 */
package net.mirarel.vismobile;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.mirarel.vismobile.apiService.ApiService;

/**
 * The application object: what the screens and ApiService share. It holds the facility list
 * fetched from the server, the login, and the current visit that ApiService polls for.
 */
public class GlobalSetting extends Application {
    // Facility names in the server's order, and each name's kiosk URL and auth service URL
    public ArrayList<String> m_list = new ArrayList<>();
    /**
     * Keyed by facility name. A name that appears twice in one fetch is added twice to m_list,
     * while each map keeps only the URL from its last entry.
     */
    public Map<String, String> m_mapFacility = new HashMap<>();
    public Map<String, String> m_mapAuthSevices = new HashMap<>();

    /**
     * FacilityActivity sets this when a row is tapped. HomeActivity shows it on its button when
     * started without a facility extra.
     */
    private String facilityName;
    /**
     * HomeActivity sets this to true only after a SUCCESS login. The service tests show it cleared
     * again when the home screen is on top or visitation is turned off.
     */
    private boolean login;
    private String email;
    private String password;
    /**
     * Together with soapService, the host and path of the login SOAP service, as BuildService
     * derived them from the facility's auth service URL.
     */
    private String hostName;
    private String soapService;
    private String authServiceUrl;
    /**
     * After login, apiUrl and scheduleUrl both hold the facility's kiosk URL.
     */
    private String apiUrl;
    private String scheduleUrl;
    private String contactInfo;

    // The current visit; the offsets are in seconds
    private int startTime;
    private int endTime;
    private String protocol;
    private String webrtcUrl;
    /**
     * Visit strings start as empty strings rather than null. The service test expects a poll for
     * an account with no visit to set the first warning message back to empty and webrtcUrl back
     * to null.
     */
    private String visitStatus = "";
    private String visitSuspended = "";
    private String reloadWebrtc;
    private int inmateStationId;
    private boolean checkedIn;
    private boolean extended;
    private String startMessage = "";
    private int timeOffset;
    /**
     * Each warning message pairs with the offset of the same number. In the service test the first
     * offset is 300 seconds, matching a five-minute warning, and the second is 60.
     */
    private String warningMessage1 = "";
    private int timeOffset1;
    private String warningMessage2 = "";
    private int timeOffset2;

    /** The Intent that starts and stops ApiService. */
    public Intent getApiService() {
        return new Intent(this, ApiService.class);
    }

    public String getFacilityName() { return facilityName; }
    public void setFacilityName(String facilityName) { this.facilityName = facilityName; }
    public boolean isLogin() { return login; }
    public void setLogin(boolean login) { this.login = login; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getSoapService() { return soapService; }
    public void setSoapService(String soapService) { this.soapService = soapService; }
    public String getAuthServiceUrl() { return authServiceUrl; }
    public void setAuthServiceUrl(String authServiceUrl) { this.authServiceUrl = authServiceUrl; }
    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getScheduleUrl() { return scheduleUrl; }
    public void setScheduleUrl(String scheduleUrl) { this.scheduleUrl = scheduleUrl; }
    public String getContactInfo() { return contactInfo; }
    public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }

    public int getStartTime() { return startTime; }
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getWebrtcUrl() { return webrtcUrl; }
    public void setWebrtcUrl(String webrtcUrl) { this.webrtcUrl = webrtcUrl; }
    public void setVisitStatus(String visitStatus) { this.visitStatus = visitStatus; }
    public String getVisitSuspended() { return visitSuspended; }
    public void setVisitSuspended(String visitSuspended) { this.visitSuspended = visitSuspended; }
    public void setReloadWebrtc(String reloadWebrtc) { this.reloadWebrtc = reloadWebrtc; }
    public int getInmateStationId() { return inmateStationId; }
    public void setInmateStationId(int inmateStationId) { this.inmateStationId = inmateStationId; }
    public boolean isCheckedIn() { return checkedIn; }
    public void setCheckedIn(boolean checkedIn) { this.checkedIn = checkedIn; }
    public boolean isExtended() { return extended; }
    public void setExtended(boolean extended) { this.extended = extended; }
    public String getStartMessage() { return startMessage; }
    public void setStartMessage(String startMessage) { this.startMessage = startMessage; }
    public int getTimeOffset() { return timeOffset; }
    public void setTimeOffset(int timeOffset) { this.timeOffset = timeOffset; }
    public String getWarningMessage1() { return warningMessage1; }
    public void setWarningMessage1(String warningMessage1) { this.warningMessage1 = warningMessage1; }
    public int getTimeOffset1() { return timeOffset1; }
    public void setTimeOffset1(int timeOffset1) { this.timeOffset1 = timeOffset1; }
    public String getWarningMessage2() { return warningMessage2; }
    public void setWarningMessage2(String warningMessage2) { this.warningMessage2 = warningMessage2; }
    public int getTimeOffset2() { return timeOffset2; }
    public void setTimeOffset2(int timeOffset2) { this.timeOffset2 = timeOffset2; }
}
