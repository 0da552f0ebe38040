/*
 * Each of the five createSocket variants delegates to the wrapped factory and passes the socket
 * through enableTLS12 before returning it. The cipher suite lists pass through unchanged.
 * Connections made through this factory keep whatever the wrapped factory sets up and only widen
 * the enabled protocols.
 */
package net.mirarel.vismobile.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that every socket it makes has TLSv1.2 enabled, which older
 * platforms leave off by default.
 */
public class TLS12Factory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public TLS12Factory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an existing socket. autoClose decides whether closing the result also closes
     * that socket.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLS12(Socket socket) {
        // Only SSL sockets are changed. A plain socket from the delegate is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Existing protocols are kept and TLSv1.2 is appended. An enabled list of TLSv1 and
            // TLSv1.1 becomes those two plus TLSv1.2, while a list that already has it is not set
            // again.
            if (!protocols.contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
