package com.jaltatia.mgmt.trust.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This Socket factory implementation provides helper methods to read SSL configuration to initialize a SSLContext
 * instance based on the service name.
 */
public class TMSSLSocketFactory extends SSLSocketFactory {

    private static final String PROTOCOL_NAME = "TLS";

    private static Logger logger = LogEventCode.getLogger();

    /**
     * Built once when the class loads. If JBOSS_HOME is unset, string concatenation puts the text
     * "null" at the front of this path.
     */
    private static final String DEFAULT_TM_PATH =
            System.getenv("JBOSS_HOME") + "/avmgmt/configuration/tm/";

    /**
     * The last built service name and context are shared by the whole JVM, and only one pair is
     * kept. Both are written together under the class lock in createSSLContext.
     */
    private static String serviceName;

    private static SSLContext sslCtx;

    private SSLSocketFactory ssf = null;

    // The service name used when no service name is given
    private static final String DefaultServiceName = "container_tls";

    /** Creates a new instance of TMSSLSocketFactory using the default service name */
    public TMSSLSocketFactory() throws Exception {
        this(DefaultServiceName);
    }

    /**
     * Creates a new instance of TMSSLSocketFactory using the specified service to retrive the SSL configuration
     * parameters. This method loads the SSL configuration from the given service name and initializes the
     * {@link SSLContext} class instance.
     * 
     * @param serName the logical serviceName of the TMClient
     * @throws Exception when any mandatory SSL attributes are unavailable
     */
    public TMSSLSocketFactory(String serName) throws Exception {
        // A null service name falls back to the default service, so new TMSSLSocketFactory(null)
        // behaves like the no-argument constructor.
        logger.fine("Called constructor with ServiceName: " + serName);
        if (serName == null) {
            serName = DefaultServiceName;
        }

        // Since creating a SSLContext is an expensive operation, cache this and use it until the
        // service name changed.
        if (serName.equalsIgnoreCase(serviceName) && sslCtx != null) {
            synchronized (TMSSLSocketFactory.class) {
                if (serName.equalsIgnoreCase(serviceName) && sslCtx != null) {
                    logger.fine("Using an existing SSLContext with ServiceName: " + serName);
                    ssf = sslCtx.getSocketFactory();
                }
            }
        }

        // ssf is still null on a cache miss. Building the new context also replaces the cached
        // pair, so the previous service's context is no longer reused.
        if (ssf == null) {
            logger.fine("Creating a new SSLContext with ServiceName: " + serName);
            ssf = createSSLContext(serName).getSocketFactory();
        }
    }

    /**
     * Every socket method delegates to the factory chosen in the constructor, so all sockets share
     * that service's keys and trust.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return ssf.createSocket(socket, host, port, autoClose);
    }

    public String[] getDefaultCipherSuites() {
        return ssf.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return ssf.getSupportedCipherSuites();
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return ssf.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return ssf.createSocket(address, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
            UnknownHostException {
        return ssf.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return ssf.createSocket(address, port, localAddress, localPort);
    }
    /**
     * Creates a new SSLContext for the given service name.  
     * @param serName the service name
     * @return SSLContext
     * @throws Exception
     */
    public static SSLContext createSSLContext(String serName) throws Exception
    {
        KeyManagerFactory kmf = null;
        KeyStore keyStore = null;
        TrustManagerFactory tmf = null;
        SSLContext ctx;

        String TM_PATH = null;
        try {
            // The jaltatia.tm.home.dir system property overrides the JBOSS_HOME-based default, in the
            // same way as TMUtils.getTMConfigDir.
            TM_PATH = System.getProperty("jaltatia.tm.home.dir", DEFAULT_TM_PATH);
            TMServiceQueryFactory factory = new TMServiceQueryFactory();
            TMServiceQuery query = factory.getTMServiceQuery(serName, TM_PATH);
            char[] keyStorePassword = query.getKeyStorePassword(query.getDefaultAuthUser(), query.getDefaultAuthPasskey()).toCharArray();
            char[] trustStorePassword = query.getTrustStorePassword(query.getDefaultAuthUser(), query.getDefaultAuthPasskey()).toCharArray();

            // Stores in PEM format need the TM JCE provider

            if( query.getKeyStoreType().toUpperCase().startsWith("PEM") || query.getTrustStoreType().toUpperCase().startsWith("PEM") )
            {
                java.security.Security.addProvider(new TMJCEProvider());
            }

            // if keyStore type is not of standard type, get certificate from that keyStore and put it into keystore of standard type            
            if(!query.getKeyStoreType().equalsIgnoreCase(KeyStore.getDefaultType())) {
                String keyStoreLocation = query.getKeyStorePath();
                KeyStore ks = KeyStore.getInstance(query.getKeyStoreType());
                try (FileInputStream fileInputStream = new FileInputStream(keyStoreLocation)) {
                    ks.load(fileInputStream, keyStorePassword);
                }           
                java.security.cert.Certificate[] certChain = ks.getCertificateChain(query.getKeyAlias());
                PrivateKey privKey = (PrivateKey) ks.getKey(query.getKeyAlias(), keyStorePassword);

                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty store, which KeyStore requires before
                // setKeyEntry.
                keyStore.load(null, null);
                // The copied key is protected with the key store password because kmf.init below
                // unlocks it with that same password.
                keyStore.setKeyEntry(serName, privKey, keyStorePassword, certChain);
            }
            else {
                keyStore = KeyStore.getInstance(query.getKeyStoreType());
                try (FileInputStream fileInputStream = new FileInputStream(query.getKeyStorePath())) {
                    keyStore.load(fileInputStream, keyStorePassword);
                }
            }
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Every key entry in the store must open with keyStorePassword, or init fails.
            kmf.init(keyStore, keyStorePassword);

            KeyStore trustStore = null;
            // if trustStore type is not of standard type, get certificate from that keyStore and put it into truststore of standard type
            if(!query.getTrustStoreType().equalsIgnoreCase(KeyStore.getDefaultType())) {
                String trustStoreLocation = query.getTrustStorePath();
                KeyStore ts = KeyStore.getInstance(query.getTrustStoreType());
                try (FileInputStream fileInputStream = new FileInputStream(trustStoreLocation)) {
                    ts.load(fileInputStream, trustStorePassword);
                }  

                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                for (Enumeration<String> aliases = ts.aliases(); aliases.hasMoreElements();) {
                    String alias = aliases.nextElement();
                    if(ts.isCertificateEntry(alias)) {
                        Certificate trustedCert = ts.getCertificate(alias);
                        trustStore.setCertificateEntry(alias, trustedCert);
                    }
                }
            }
            else {
                trustStore = KeyStore.getInstance(query.getTrustStoreType());
                try (FileInputStream fileInputStream = new FileInputStream(query.getTrustStorePath())) {
                    trustStore.load(fileInputStream, trustStorePassword);
                }
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            ctx = SSLContext.getInstance(PROTOCOL_NAME);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        } catch (Exception e) {
            logger.error("Error while creating SSLContext with TM Path: " + TM_PATH + "Service Name: " + serName, e);
            throw e;
        }

        // Update the static variables which holds the current service name and SSLContext instance after locking it.
        logger.info("SSLContext created successfully with ServiceName: " + serName);
        // The cache is updated only after a context was built successfully. The last caller to
        // finish decides which service stays cached.
        synchronized (TMSSLSocketFactory.class) {
            serviceName = serName;
            sslCtx = ctx;
        }

        return ctx;

    }
}
