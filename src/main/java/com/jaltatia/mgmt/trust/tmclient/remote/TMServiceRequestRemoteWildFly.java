package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Class implementing the TM Service.  This class is acting as a remote proxy to the 
 * <code>TrustClient</code> MBean.  The request/response strings are xml format.
 * <br>
 * This is the JEE specific remote implementation for access the TrustClientMBean. 
 * The invocation of JEE nodes is done through the following:
 * <li>JSR-160 MBeanServerConnection</li> 
 * <li>JMX RMI (Remote Method Invocation) Protocol or Connector</li>
 * <li>URL used by client for connection, i.e. service:jmx:rmi://[host_ipv4]/jndi/rmi://[host_ipv4]:9999/jmxrmi</li>
 */
public class TMServiceRequestRemoteWildFly
    extends TMServiceRequestRemoteBase
    implements Serializable
{
    /* Serial number */
    private static final long serialVersionUID = 1L;

    /* Trust Client Service connection properties */
    public static final String JMX_SERVICE_URL = "jmx_service_url";

    /* System properties that set the JMX RMI credentials, both "admin" when not set */
    public static final String USERNAME_PROPERTY = "jaltatia.tm.jmx.username";

    public static final String PASSWORD_PROPERTY = "jaltatia.tm.jmx.password";

    /* Service Name constants for JMX invocations */
    public static final String TRUST_CLIENT_SERVICE_NAME = "jaltatia.trust.client:service=TrustClient";

    private TMServiceRequestType trustServiceMode;

    /* Local log service */
    private static Logger logger = LogEventCode.getLogger();

    /* Connection to the host's MBean server */
    private MBeanServerConnection connection;

    /* Stores the property for reference */
    private String remoteURL;

    /**
     * Constructor.  Processing instance type is given by the service mode.
     * 
     * @param a_ClusterName Cluster that transactions will centre around.
     * @param a_Properties Environment properties for connection info retrieval.
     * @param a_ServiceMode Determines whether the client is attempting to target a member node 
     *            or the cluster.
     * @throws TMClientLibException In transaction failures.
     */
    public TMServiceRequestRemoteWildFly(String a_ClusterName, Properties a_Properties, 
                                         TMServiceRequestType a_ServiceMode)
        throws TMClientLibException
    {
        setTrustServiceMode(a_ServiceMode);

        m_ClusterName = a_ClusterName;

        initialize(a_Properties);
    }

    /**
     * Initializes the JMX connection to the remote MBean server.
     * 
     * @param prop - Contains the remote connection properties.
     * @return true if the connection is success.
     * @throws TMClientLibException - if the connection cannot be initialized or found.
     */
    @Override
    protected boolean initialize(Properties prop)
        throws TMClientLibException
    {
        try
        {
            // A null prop throws NullPointerException. A missing property leaves remoteURL null,
            // and JMXServiceURL then throws NullPointerException. Neither is an IOException, so
            // neither is logged or wrapped by the catch below.
            this.remoteURL = prop.getProperty(JMX_SERVICE_URL);

            // A malformed URL throws MalformedURLException, which is an IOException, so it is
            // reported as TMClientLibException.
            JMXServiceURL serviceUrl = new JMXServiceURL(remoteURL);

            HashMap<String, Object> env = new HashMap<String, Object>();

            // Lets the JMX client load its protocol provider through this class's loader instead
            // of the thread context loader.
            env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_CLASS_LOADER, 
                    this.getClass().getClassLoader());

            // Disable periodic connection checks
            env.put("jmx.remote.x.client.connection.check.period", 0L);

            /*
             * Additional credential packaging is required over JMX RMI.
             */
            if (remoteURL.startsWith("service:jmx:rmi"))
            {
                // Credentials are sent only for URLs beginning with service:jmx:rmi; any other
                // protocol connects without them.
                String[] creds = { System.getProperty(USERNAME_PROPERTY, "admin"),
                                   System.getProperty(PASSWORD_PROPERTY, "admin") };

                env.put(JMXConnector.CREDENTIALS, creds);
            }

            // SSL Objects (used only in rmi connections)
            if (Boolean.parseBoolean(prop.getProperty("isSSL", "false")))
            {
                // Only the value true, in any letter case, enables SSL; a missing property counts
                // as false.
                env.put("com.sun.jndi.rmi.factory.socket",
                        new SslRMIClientSocketFactory());
            }

            // Create the connection.
            JMXConnector jmxConnector = JMXConnectorFactory.connect(serviceUrl, env);

            connection = jmxConnector.getMBeanServerConnection();
        }
        catch (IOException e)
        {
            // Trust Client connection failed
            logger.error("Remote client initialization failed", e);

            throw new TMClientLibException("Remote connection failure", e);
        }

        // Log
        logger.info("Remote client succesfully initialized");

        // Reached only after a connection is obtained, because failures throw instead of returning
        // false.
        return true;
    }

    /**
     * This is the invocation method.  It will call the remote TrustClient MBean that
     * implements the actual operation.
     * 
     * @param operationName - Service Operation name.
     * @param serviceRequestXML - Service request in string/xml format.
     * @returns Service response in string/xml format.
     * @throws TMClientLibException 
     */
    @Override
    protected String invoke(String operationName, String serviceRequestXML)
        throws TMClientLibException
    {
        logger.fine("Invoking remote client method: operation=" + operationName + 
                    " URL: " + remoteURL);
        try
        {
            // The call must match a remote operation taking a single String. A non-String result
            // fails the cast, and that ClassCastException is wrapped in TMClientLibException, like
            // any object-name or MBean error.
            return (String) connection.invoke(
                                              new ObjectName(TRUST_CLIENT_SERVICE_NAME),
                                              operationName,
                                              new Object[] { serviceRequestXML },
                                              new String[] { String.class.getName() });
        }
        catch (Exception e)
        {
            // Invocation failed
            logger.error("Remote invocation failed operation: " + operationName + " URL: " + remoteURL, e);

            throw new TMClientLibException("Remote invocation failed", e);
        }
    }

    /**
     * Get processing instance type.
     * 
     * @return Processing instance: Node oriented, or Cluster oriented.
     */
    public TMServiceRequestType getTrustServiceMode()
    {
        return this.trustServiceMode;
    }

    /**
     * Set processing instance type.
     * 
     * @param trustServiceMode - Node or Cluster processing instance.
     */
    public void setTrustServiceMode(TMServiceRequestType trustServiceMode)
    {
        this.trustServiceMode = trustServiceMode;
    }

    /**
     * Method called from the base class, that gives instances a chance to encode their
     * own additional object variables.
     * 
     * @param encoder The object conducting the encoding of a request object into
     *            the wrapper.
     */
    @Override
    protected void encodeAdditionalRequestObjects(TMServiceRequestEncoderDecoder encoder)
    {
        // Only the service mode is appended to the request.
        encoder.encodeObject(getTrustServiceMode());
    }

    // Determine whether exceptions are thrown in case of errors during invocation
    @Override
    public boolean exceptionsThrownDuringInvocation()
    {
        // Exceptions are thrown only in node mode
        return this.trustServiceMode == TMServiceRequestType.NODE;
    }

    // Changing the exception throw control is not supported
    @Override
    public void throwExceptionsDuringInvocation(boolean a_ThrowExceptions)
    {
        // Regardless what is passed in as parameter, the mode is determined on the node or cluster level
        throw new UnsupportedOperationException("This implementation does not allow " +
                                                "changes to the exception throw control");
    }
}
