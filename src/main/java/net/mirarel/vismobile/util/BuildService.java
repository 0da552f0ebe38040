/*
 * Splits an auth URL plus the fixed settings-service path into host and path; call processApiUrl
 * before reading either value.
 */
package net.mirarel.vismobile.util;

public class BuildService {
    private String authUrl;
    private String apiService;
    private String host;
    public BuildService(String urlString) {
        this.authUrl = urlString;
    }

    public void processApiUrl() {
        String url = String.format("%s%s", authUrl, "mobile/VisAnywhereMobileSettingsService");
        String[] parts = url.split("/");
        String hostValue = null;
        if (parts.length > 3){
            hostValue = parts[2];
            setHost(hostValue);
        }
        // Without a host part there is nothing to split the service path from
        if (hostValue == null) {
            return;
        }
        // split takes a regular expression, so dots in the host match any character.
        String[] apiServiceValue = url.split(hostValue);
        if (apiServiceValue.length > 1){
            setApiService(apiServiceValue[1]);
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getApiService() {
        return apiService;
    }

    public void setApiService(String apiService) {
        this.apiService = apiService;
    }
}
