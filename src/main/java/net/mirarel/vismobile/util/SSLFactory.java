/*
 * Builds a TLS socket factory and installs a process-wide hostname verifier that accepts only the
 * given hosts, each still checked by the platform verifier.
 */
package net.mirarel.vismobile.util;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SSLFactory {

    /**
     * Captured at class load, before createSslSocketFactory replaces the default, so the new
     * verifier delegates to the platform one and not to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static SSLSocketFactory createSslSocketFactory(final List<String> hosts) {
        SSLSocketFactory result = null;
        try {
            // Process-wide: every later HttpsURLConnection uses this verifier, and any hostname
            // not exactly in hosts (List.contains, case-sensitive) fails.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (hosts.contains(hostname)) {
                        return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
                    }
                    return false;
                }
            });
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // null trust managers select the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
            final SSLSocketFactory ssf = sslContext.getSocketFactory();
            // The plain TLS factory is handed to TLS12Factory, whose instance is what callers
            // receive.
            result = new TLS12Factory(ssf);
        } catch (final NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            Log.e("VisMobile", "", ex);
        } catch (KeyManagementException e) {
            Log.e("VisMobile", "", e);
        }
        // Returns null if either exception occurred, though the hostname verifier was already
        // installed by then.
        return result;
    }
}
