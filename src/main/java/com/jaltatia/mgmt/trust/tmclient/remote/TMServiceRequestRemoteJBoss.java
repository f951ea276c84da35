package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.RemoteJMXTrustPolicy;
import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.security.SecurityAssociation;

/**
 * Provides a remote stub to realize the service provided by the trust model.
 */
public class TMServiceRequestRemoteJBoss extends TMServiceRequestRemoteBase
        implements Serializable {

    /** Identifier used for serialization. */
    private static final long serialVersionUID = 1L;
    /**
     * Standard JNDI environment keys, used to build the InitialContext environment.
     */
    public static final String SECURITY_PRINCIPAL = "java.naming.security.principal";
    public static final String SECURITY_CREDENTIALS = "java.naming.security.credentials";
    public static final String INITIAL_CONTEXT_FACTORY = "java.naming.factory.initial";
	/**
	 * Operational messages go through this logger. Debug detail goes through the commons-logging
	 * log below.
	 */
	private static Logger s_Logger = LogEventCode.getLogger();

    /** JNDI property names for URL package prefixes and the provider URL. */
    public static final String URL_PKG_PREFIXES = "java.naming.factory.url.pkgs";
    public static final String PROVIDER_URL = "java.naming.provider.url";
        
    /** Contains the default value for the initial context factory string. */
    public static final String DEFAULT_INITIAL_CONTEXT_FACTORY =
        "org.jnp.interfaces.NamingContextFactory";

    /** Contains the default URL package prefixes (for use in network communications. */
    public static final String DEFAULT_URL_PKG_PREFIXES =
        "org.jboss.naming:org.jnp.interfaces";
    
    /** Contains the default provider URL (for use in communicating with the network). */
    public static final String DEFAULT_PROVIDER_URL = "jnp://localhost:1099";

    /** Contains the interface used to connect to the network. */
    public static final String CONNECTOR_INTERFACE_NAME = "jmx/invoker/RMIAdaptor";

    /** Contains the name of the MBean entry point service. */
    public static final String TRUST_CLIENT_SERVICE_NAME = "jaltatia.trust.client:service=TrustClient";

    private MBeanServerConnection connection; // JBoss connection
    
    private TMServiceRequestType trustServiceMode;
    
    /** instance of logger */
    private static Log log = LogFactory.getLog("com.jaltatia.tm.debug");

    /**
     * Static, so it is shared by all instances, and each initialize with non-null properties
     * overwrites it. It is used only in log messages.
     */
    private static String providerURL = DEFAULT_PROVIDER_URL;
    
    /**
     * Creates an instance using default settings.
     * 
     * @throws TMClientLibException  will be thrown when an error occurs during creation.
     */
    public TMServiceRequestRemoteJBoss() throws TMClientLibException {
        // Creates an instance with an empty cluster name, NODE mode and the default JNDI settings.
        this("", null, TMServiceRequestType.NODE);
    }

    /**
     * Creates an instance for a specific cluster.
     * 
     * @param clusterName    cluster name
     * 
     * @throws TMClientLibException  will be thrown when an error occurs during creation.
     */
    public TMServiceRequestRemoteJBoss(String clusterName) throws TMClientLibException {
        this(clusterName, null, TMServiceRequestType.NODE);
    }

    /**
     * Creates an instance, for a specific cluster, with connection properties.
     * 
     * @param clusterName    cluster name
     * @param connectionProperties  connection properties
     * 
     * @throws TMClientLibException  will be thrown when an error occurs during creation.
     */
    public TMServiceRequestRemoteJBoss(String clusterName, Properties connectionProperties) throws TMClientLibException {
        this(clusterName, connectionProperties, TMServiceRequestType.NODE);
    }

    /**
     * Creates an instance, for a specific cluster, with connection properties.
     * 
     * @param clusterName    cluster name
     * @param connectionProperties  connection properties
     * @param mode service mode
     * 
     * @throws TMClientLibException  will be thrown when an error occurs during creation.
     */
    public TMServiceRequestRemoteJBoss(String clusterName, Properties connectionProperties, TMServiceRequestType mode) throws TMClientLibException {
        // The mode and cluster name are assigned before initialize. initialize itself reads
        // neither of them.
        setTrustServiceMode(mode);
        this.m_ClusterName = clusterName;
        initialize(connectionProperties);
    }
    
    /**
     * Gets the trust service mode.
     * 
     * @return mode 
     */
    public TMServiceRequestType getTrustServiceMode() {
    	return trustServiceMode;
    }
    
    /**
     * Sets the trust service mode.
     * 
     * @param trustServiceMode mode 
     */
    public void setTrustServiceMode( TMServiceRequestType trustServiceMode) {
     	this.trustServiceMode = trustServiceMode;
     }
    
    /* (non-Javadoc)
     * @see com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemote#exceptionsThrownDuringInvocation()
     */
    @Override
    public boolean exceptionsThrownDuringInvocation() {
    	// This is fixed by the mode: NODE instances throw on invocation errors, CLUSTER instances
    	// do not.
    	return trustServiceMode == TMServiceRequestType.NODE;
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemote#throwExceptionsDuringInvocation(boolean)
     */
    @Override
    public void throwExceptionsDuringInvocation(boolean throwExceptions) {
        // The throwing behaviour can only be chosen through the service mode passed at
        // construction.
        throw new UnsupportedOperationException("This implementation does not allow changes to the exception throw control");
    }

    /**
     * Initializes the instance using the specified properties.
     *
     * @param connectionProperties connection properties
     * 
     * @return {@code true} if the initialization was successful 
     * 
     * @throws TMClientLibException will be thrown when an error occurs during initialization
     */
    @Override
    protected boolean initialize(Properties connectionProperties) throws TMClientLibException {
        
        log.debug("Initializing remote client");
        
        
        // Defaults are loaded first, so any key the caller supplies replaces the matching default.
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        environment.put(INITIAL_CONTEXT_FACTORY, DEFAULT_INITIAL_CONTEXT_FACTORY);
        environment.put(URL_PKG_PREFIXES, DEFAULT_URL_PKG_PREFIXES);
        environment.put(PROVIDER_URL, DEFAULT_PROVIDER_URL);

        // If connection property passed is not null, use them
        if (connectionProperties != null) {
            
            for (Map.Entry<Object, Object> property : connectionProperties.entrySet()) {
                // Keys are cast to String. A non-String key in the properties fails with
                // ClassCastException.
                environment.put((String) property.getKey(), property.getValue());
            }
        }
        
        if (connectionProperties != null) {
            // This becomes null when the caller's properties lack PROVIDER_URL, even though the
            // environment then keeps the default URL.
            providerURL = connectionProperties.getProperty(PROVIDER_URL);
        }
        
        // Display client initialization properties
        if (log.isDebugEnabled()) {
            log.debug("Remote client initialization properties");
            for (Map.Entry<String, Object> entry : environment.entrySet()) {
                // Credentials are masked so that the password never reaches the debug log.
                Object value = SECURITY_CREDENTIALS.equals(entry.getKey()) ? "****" : entry.getValue();
                log.debug(entry.getKey() + "=" + value);
            }
        }
        
        // Push an empty security context for the lookup
      SecurityAssociation.pushSubjectContext(null, null, null);
        // Initialize connection
        try {
            // A NamingException from creating the context or from the lookup is rethrown as
            // TMClientLibException.
            Context ctx = new InitialContext(environment);
			connection = (MBeanServerConnection) ctx.lookup(CONNECTOR_INTERFACE_NAME);  
			
        } catch(NamingException e) {
        	log.error("Remote client initialization failed", e);
            throw new TMClientLibException("Remote connection failure", e);
        }
        
        // Cleanup security
        SecurityAssociation.popSubjectContext();
        
        log.info("Remote client succesfully initialized");   

        return true;
    }

    /**
     * Invokes the named operation on the remote trust client MBean.
     * 
     * @param operationName Operation Name
     * @param serviceRequestXML XML String to pass as the parameter
     * 
     * @throws TMClientLibException will be thrown when the remote invocation fails
     * @return Returns XML String
     */
    @Override
    protected String invoke(String operationName, String serviceRequestXML) throws TMClientLibException {
    	log.debug("Invoking remote client method: operation=" + operationName);
    	s_Logger.info("Invoking remote client method: operation=" + operationName + " on machine IP=" + providerURL);
    	
        try {
            // Every operation is sent as one String argument to the fixed MBean name. The result
            // is cast to String, and any failure, including a non-String result, is wrapped.
            return (String)connection.invoke(new ObjectName(TRUST_CLIENT_SERVICE_NAME),
                                                            operationName,
                                                            new Object[] { serviceRequestXML },
                                                            new String[]{String.class.getName()});
        } catch(Exception e) {
            log.error("Remote invocation failed", e);
            s_Logger.error("Remote Invocation failed while invoking remote method on machine IP=" + providerURL);
            s_Logger.error(e);
            throw new TMClientLibException("Remote invocation failed", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase#encodeAdditionalRequestObjects(com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder)
     */
    @Override
    protected void encodeAdditionalRequestObjects(TMServiceRequestEncoderDecoder encoder) {
    	// The service mode is appended to every encoded request, so the remote side receives NODE
    	// or CLUSTER with each call.
    	encoder.encodeObject(this.getTrustServiceMode());
    }
    
    @Override
    public TrustPolicy getTrustPolicy() {
		try {
			// The trust decision is delegated to the remote MBean over the same connection. A
			// malformed object name falls back to NEVER.
			return new RemoteJMXTrustPolicy(connection,new ObjectName(TRUST_CLIENT_SERVICE_NAME));
			
		} catch (MalformedObjectNameException e) {
			s_Logger.error("getTrustPolicy()",e);
			return TrustPolicy.NEVER;
		}
    }
    
    /**
     * @param args auguments
     * @throws Exception error
     */
    public static void main(String [] args) throws Exception {
        
    	// "JBOSS" is used here as the cluster name. The client connects in NODE mode to the
    	// default provider URL.
    	TMServiceRequestRemote client = new TMServiceRequestRemoteJBoss("JBOSS");
        
        try{
        	List<TSignerStore> signerStoreList = client.getTSignerStoreList();
        	
        	for(TSignerStore store :  signerStoreList){
        		s_Logger.info(store);
        	}
        }
        catch(Exception e){
        	// Only the message is logged, so the stack trace is lost.
        	s_Logger.error(e.getMessage());
        }
    }
}
