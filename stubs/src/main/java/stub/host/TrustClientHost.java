/*
 * Stand-in for the JBoss/WildFly server that hosts the trust client service (not part of this
 * project): it creates the project's TMClientCRDProcessor and TMServiceRequestImpl from a
 * properties file, registers them as the MBean jaltatia.trust.client:service=TrustClient, serves
 * it on a JMX RMI connector on 127.0.0.1 (SSL registry and sockets when asked; every client is let
 * in, and getCredentials gives what the latest one sent) and binds jmx/invoker/RMIAdaptor in a JNP
 * naming server on 127.0.0.1 for the old JBoss client.
 *
 * Usage: TrustClientHost <properties file> <JMX port> <JNP port> <ssl: true|false>
 * The properties file holds installdir, tmcrd, tmsvccrd, tmcrdinput and
 * clusterTopologyDetailsClass; main processes the CRDs once before serving. Port 0 takes a free
 * port. With ssl the host makes a key and a self-signed certificate at start and writes the
 * certificate to <installdir>/host-trust.p12 (password "changeit") for clients in other JVMs
 * (-Djavax.net.ssl.trustStore=...). The install folder is the host's trust home, as on a JBoss
 * host: jaltatia.tm.home.dir names it unless already set, and the host writes a trust.properties
 * naming it there when there is none.
 */
package stub.host;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestLocal;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

public class TrustClientHost
{
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();

    private final TMClientCRDProcessor m_Processor;
    private final int m_JmxPort;
    private final int m_JnpPort;
    private volatile Object m_Credentials;

    public TrustClientHost(Properties a_Props, int a_JmxPort, int a_JnpPort, boolean a_Ssl) throws Exception
    {
        // As on a JBoss host, the install folder is the trust home and holds a trust.properties
        // naming it, so the topology finds the cluster password in the inventory kept there
        File home = new File(a_Props.getProperty("installdir")).getAbsoluteFile();
        if (System.getProperty("jaltatia.tm.home.dir") == null)
        {
            System.setProperty("jaltatia.tm.home.dir", home.getPath());
        }
        File trustProperties = new File(home, "trust.properties");
        if (!trustProperties.exists())
        {
            home.mkdirs();
            Properties homeSettings = new Properties();
            homeSettings.setProperty("installdir", home.getPath());
            try (OutputStream out = new FileOutputStream(trustProperties))
            {
                homeSettings.store(out, "Trust home of the trust client host");
            }
        }
        m_Processor = TMClientCRDProcessor.createInstance(a_Props);
        m_Processor.initialize((TMTopologyDetails) Class.forName(a_Props.getProperty(
                TMServiceRequestLocal.CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY)).getDeclaredConstructor().newInstance(), null);
        MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
        mbeans.registerMBean(new StandardMBean(TMServiceRequestImpl.createInstance(m_Processor), TMServiceRequest.class),
                new ObjectName("jaltatia.trust.client:service=TrustClient"));

        // Remote stubs name the loopback address, where every socket here listens
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (a_Ssl)
        {
            SSLContext.setDefault(selfSignedContext(new File(a_Props.getProperty("installdir"))));
        }
        ServerSocketFactory sockets = a_Ssl ? SSLContext.getDefault().getServerSocketFactory() : ServerSocketFactory.getDefault();
        ServerSocket[] listening = new ServerSocket[1];
        RMIServerSocketFactory serverSockets = a_Port -> listening[0] = sockets.createServerSocket(a_Port, 0, loopback);
        RMIClientSocketFactory clientSockets = a_Ssl ? new SslRMIClientSocketFactory() : null;
        LocateRegistry.createRegistry(a_JmxPort, clientSockets, serverSockets);
        m_JmxPort = listening[0].getLocalPort();

        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSockets);
        // Every client is let in; the credentials it sent are kept for getCredentials
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) a_Credentials -> {
            m_Credentials = a_Credentials;
            return null;
        });
        if (a_Ssl)
        {
            env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSockets);
            env.put("com.sun.jndi.rmi.factory.socket", clientSockets);
        }
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + m_JmxPort + "/jmxrmi"), env, mbeans);
        connectorServer.start();

        // As on a JBoss server, the default JNDI context is the JNP one (the naming server reads it)
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.setUseGlobalService(false);
        naming.start();
        Main jnp = new Main();
        jnp.setNamingInfo(naming);
        jnp.setBindAddress("127.0.0.1");
        jnp.setRmiBindAddress("127.0.0.1");
        jnp.setPort(a_JnpPort);
        jnp.start();
        m_JnpPort = jnp.getPort();

        Hashtable<String, Object> jndi = new Hashtable<String, Object>();
        jndi.put(Context.PROVIDER_URL, "jnp://127.0.0.1:" + m_JnpPort);
        jndi.put("jnp.disableDiscovery", "true");
        new InitialContext(jndi).createSubcontext("jmx").createSubcontext("invoker").bind("RMIAdaptor",
                Proxy.newProxyInstance(TrustClientHost.class.getClassLoader(), new Class<?>[] { MBeanServerConnection.class },
                        new ConnectingHandler(connectorServer.toJMXConnector(null))));
    }

    public int getJmxPort()
    {
        return m_JmxPort;
    }

    public int getJnpPort()
    {
        return m_JnpPort;
    }

    /** The credentials the latest JMX client connected with. */
    public Object getCredentials()
    {
        return m_Credentials;
    }

    /**
     * A key and a self-signed certificate for 127.0.0.1; the context trusts that certificate only.
     */
    private static SSLContext selfSignedContext(File a_Dir) throws Exception
    {
        KeyPair keys = CertTools.genKeys("2048", "RSA");
        Certificate cert = CertTools.generateSelfSignedCert("CN=127.0.0.1", keys, new Date(),
                new Date(System.currentTimeMillis() + 365L * 86400000L), false, "SHA256WithRSA");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("host", keys.getPrivate(), TRUST_STORE_PASSWORD, new Certificate[] { cert });
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("host", cert);
        a_Dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(a_Dir, "host-trust.p12")))
        {
            trustStore.store(out, TRUST_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, TRUST_STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * The serializable MBeanServerConnection bound in JNP: it carries the connector server's
     * client and connects it on first use.
     */
    private static final class ConnectingHandler implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final JMXConnector m_Connector;

        ConnectingHandler(JMXConnector a_Connector)
        {
            m_Connector = a_Connector;
        }

        @Override
        public Object invoke(Object a_Proxy, Method a_Method, Object[] a_Args) throws Throwable
        {
            m_Connector.connect();
            try
            {
                return a_Method.invoke(m_Connector.getMBeanServerConnection(), a_Args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
    }

    public static void main(String[] a_Args) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(a_Args[0]))
        {
            props.load(in);
        }
        TrustClientHost host = new TrustClientHost(props, Integer.parseInt(a_Args[1]), Integer.parseInt(a_Args[2]),
                Boolean.parseBoolean(a_Args[3]));
        // Sets up the node's stores and inventory from the CRDs, as the service does when it starts
        host.m_Processor.processCRD();
        System.out.println("TrustClient MBean at service:jmx:rmi:///jndi/rmi://127.0.0.1:" + host.getJmxPort()
                + "/jmxrmi and jnp://127.0.0.1:" + host.getJnpPort());
        Thread.currentThread().join();
    }
}
