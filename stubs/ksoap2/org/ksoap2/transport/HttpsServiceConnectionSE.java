/*
 * Stand-in for ksoap2-android's HttpsServiceConnectionSE, which no registry here serves: written
 * from this app's calls, with only what they use.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** One HTTPS POST to https://host:port/file, over the socket factory given to it. */
public class HttpsServiceConnectionSE {
    private final URL url;
    private final int timeout;
    private SSLSocketFactory sslSocketFactory;

    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        this.url = new URL("https", host, port, file);
        this.timeout = timeout;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /** Posts the request and gives back the answer's bytes, a Fault's too (HTTP 500). */
    byte[] post(String soapAction, byte[] request) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (sslSocketFactory != null)
            connection.setSSLSocketFactory(sslSocketFactory);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            throw new IOException("HTTP " + connection.getResponseCode() + " with no body");
        try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
