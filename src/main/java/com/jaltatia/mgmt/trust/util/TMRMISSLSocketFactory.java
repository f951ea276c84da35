/*
 * Wraps a shared SSLSocketFactory so every socket it creates gets a 15-minute read timeout. The
 * delegate is held in a static field. The first construction fills it from
 * SSLSocketFactory.getDefault() unless setDefault already supplied one, and all instances then
 * forward cipher-suite queries and socket creation to it.
 */
package com.jaltatia.mgmt.trust.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class TMRMISSLSocketFactory extends SSLSocketFactory   {
    /**
     * SO_Timeout value to be used with the socket that is
     * created: 15 minutes.
     */
    private static final int soTimeout = 15 * 60 * 1000; // 15min
    
    /**
     * Shared by all instances, so replacing it with setDefault changes the delegate for instances
     * already created.
     */
    private static SSLSocketFactory ssf = null;

    
    public static synchronized void setDefault(SSLSocketFactory sslsocketfactory) {
        if(sslsocketfactory == null) {
            // Rejects null so the delegating methods can dereference ssf without a check.
            throw new NullPointerException("SSLSocketFactory is null");
        } else {
            ssf = sslsocketfactory;

        }        
    }
    

    
    /**
     * Construct a TMRMISSLSocketFactory. If we have not yet set a default SSLSocketFactory 
     * use the super's default
     */
    public TMRMISSLSocketFactory() {
        // The default is captured only once, so a JVM default SSL context set after this point is
        // not picked up unless setDefault is called again.
        if (ssf == null) {
            setDefault((SSLSocketFactory)SSLSocketFactory.getDefault());
        }
    }
    
    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        Socket s = ssf.createSocket(socket, host, port, autoClose);
        // Each overridden overload sets SO_TIMEOUT to 15 * 60 * 1000 = 900000 ms after the
        // delegate creates the socket, so a read blocking longer throws SocketTimeoutException.
        // Here the socket is layered over an existing connection, and autoClose decides whether
        // closing it also closes that connection.
        s.setSoTimeout(soTimeout);
        return s;
    }

    
    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return ssf.getDefaultCipherSuites();
    }
    
    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return ssf.getSupportedCipherSuites();
    }
    
    /* (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        Socket s = ssf.createSocket(host, port);
        s.setSoTimeout(soTimeout);
        return s;
    }
    
    /* (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket s = ssf.createSocket(address, port);
        s.setSoTimeout(soTimeout);
        return s;
    }

    /* (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        Socket s = ssf.createSocket(host, port, localAddress, localPort);
        s.setSoTimeout(soTimeout);
        return s;
    }
    
    /* (non-Javadoc)
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket s = ssf.createSocket(address, port, localAddress, localPort);
        s.setSoTimeout(soTimeout);
        return s;
    }

    
}
