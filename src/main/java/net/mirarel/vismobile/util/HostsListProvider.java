/*
 * Builds the host list passed to SSLFactory-style host checks from facility URLs plus fixed
 * entries.
 */
package net.mirarel.vismobile.util;

import java.util.ArrayList;
import java.util.List;

import net.mirarel.vismobile.GlobalSetting;

public class HostsListProvider {
    public static List<String> hostListProvider(GlobalSetting globalSetting) {

        List<String> defaultConnectivityList = new ArrayList<>();
        if (globalSetting != null) {
            for (String s : globalSetting.m_mapFacility.keySet()) {
                String host = globalSetting.m_mapFacility.get(s).replace("https://", "").replace("http://", "").replace("/VisitorKiosk/", "");
                defaultConnectivityList.add(host);
            }
        }
        // Appended even when globalSetting is null; duplicates are not removed.
        defaultConnectivityList.add("testws.demo-service.example");
        defaultConnectivityList.add("ws.service.example");
        defaultConnectivityList.add("service.example");
        defaultConnectivityList.add("browser-intake-datadoghq.com");
        return defaultConnectivityList;
    }
}
