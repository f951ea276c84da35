/*
 * Builds an in-process trust client that runs the trust service in the same JVM. Its properties
 * come either from a caller's Properties object or from a file, which is looked up on the file
 * system first and then on the system class path. initialize reflectively creates the configured
 * topology class, initializes a CRD processor with it, and wraps that processor in a trust
 * service. invoke then sends each named operation and its XML request to the matching method on
 * that service. The service field is set only after initialization succeeds, so invoke fails with
 * TMClientLibException until then.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Provides a local stub to realize the service provided by the trust model. 
 */
public class TMServiceRequestLocal extends TMServiceRequestRemoteBase implements TMServiceRequestRemote{

    private static Logger debugLogger = LogEventCode.getLogger();

    /**
     * Property name for representation of TopologyDetails Instance
     **/
    public static final String CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY = "clusterTopologyDetailsClass";
    
    /**
     * Assigned only after the processor has been initialized with the topology; it is kept so the
     * trust service can be built from it.
     */
    private TMClientCRDProcessor crdProcessor;
    /**
     * Null until initialize succeeds; invoke checks it before dispatching.
     */
    private TMServiceRequest trustService;
    /**
     * Recorded by the file-name constructor and again by loadProperties; the Properties
     * constructor leaves it null.
     */
    private String propertyFileName;

    /**
     * Creates an instance using the specified properties.
     * 
     * @param connectionProperties properties
     * 
     * @throws TMClientLibException will be thrown when an error occurs during initialization
     * 
     * @deprecated
     */
    @Deprecated
    public TMServiceRequestLocal(Properties connectionProperties) throws TMClientLibException {
    	super();
    	
        // Checked here because initialize reads entries from the properties without its own null
        // check.
        if (connectionProperties == null) {
        	throw new IllegalArgumentException("A valid set of properties must be specified");
        }
        // initialize reports a missing topology class, or any setup failure, as an unchecked
        // RuntimeException rather than TMClientLibException.
        initialize(connectionProperties);
    } 
    
    /**
     * Creates an instance using property file name specified
     * 
     * @param propertyFileName name of the property file to read for client configuration
     * 
     * @throws Exception will be thrown when an error occurs during loading or initialization
     */
    public TMServiceRequestLocal(String propertyFileName) throws FileNotFoundException, Exception {
    	super();
    	
        if (propertyFileName == null) {
        	throw new IllegalArgumentException("A valid file name be specified");
        }
        // Stores the name before loading so getPropertyFileName returns it even if loading then
        // throws.
        setPropertyFileName(propertyFileName);
        initialize(loadProperties(propertyFileName));
    } 
    
    /**
     * Returns properties from specified file name, falling back to the class path
     * 
     * @param propertyFileName name of the file to load properties from 
     * @return Properties instance
     * @throws Exception error
     */
    private Properties loadProperties(String propertyFileName) throws Exception {
        this.propertyFileName = propertyFileName;
        debugLogger.fine("Loading client properties file: " + propertyFileName);
        
        // Declared outside the try so the finally block closes whichever stream was opened, either
        // the file or the class-path resource.
        InputStream inputStream = null;
        Properties props = new Properties();
        try {
            debugLogger.fine("Attempting to open client properties file: " + propertyFileName);
            inputStream = new FileInputStream(propertyFileName);
            debugLogger.fine("Found client properties file");
            props = loadProperties(inputStream);
            
        } catch (FileNotFoundException e) {
            debugLogger.fine("Failed to locate client properties file");
            debugLogger.fine("Attempting to find client properties file on class path");
            // Uses the system class loader, so a resource visible only to a container or child
            // class loader is not found.
            URL url = ClassLoader.getSystemResource(propertyFileName);
            if (url == null) {
                debugLogger.error(new EventMsg(LogEventCode.TM_CLIENT_PROPERTY_FILE_LOADING_FAIL, 
                		new Object[] {propertyFileName}));
                throw new Exception ("Unable to locate client property file: " + propertyFileName);
            }
            debugLogger.fine("Found client properties file on class path");
            inputStream = url.openStream();
            props = loadProperties(inputStream); 
        }
        finally {
            // If FileInputStream or openStream throws, inputStream is still null, so there is
            // nothing to close.
            if (null != inputStream) {
                    inputStream.close();
            }
        }
        return props;
    }

    
    /* (non-Javadoc)
     * @see com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase#initialize()
     */
    @Override
    protected boolean initialize(Properties connectionProperties) throws TMClientLibException {
        debugLogger.fine("Initializing trust client");
        
        // Display client initialization properties
        if (debugLogger.isFineEnabled()) {
            debugLogger.fine("Connection initialization properties");
            for (Map.Entry<Object, Object> entry : connectionProperties.entrySet()) {
                debugLogger.fine(entry.getKey() + "=" + entry.getValue());
            }
        }
        
        // Initialize and configure client processor
        String clusterTopologyDetailsClass = connectionProperties.getProperty(CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY);

        //Mandatory Property - clusterTopologyDetailsClass
        if (clusterTopologyDetailsClass == null) {
            debugLogger.error(new EventMsg(LogEventCode.TM_CLUSTER_TOPOLOGY_NOT_FOUND));
        	throw new RuntimeException("A cluster topology details class must be configured. Initialization failed.");
        }
       
        try {
            // The class must have an accessible no-argument constructor and must implement
            // TMTopologyDetails. Otherwise newInstance or the cast throws, and the catch below
            // rewraps the error.
            Class<?> topologyClass = Class.forName(clusterTopologyDetailsClass);
            TMTopologyDetails topology = (TMTopologyDetails) topologyClass.newInstance();

            // This local variable shadows the field, which is assigned only after
            // crdProcessor.initialize returns. A failure therefore leaves the existing fields
            // unchanged.
            TMClientCRDProcessor crdProcessor = TMClientCRDProcessor.createInstance(connectionProperties);       
            // Initialize trust service
            crdProcessor.initialize(topology, null);
            setCRDProcessor(crdProcessor);
            // Reads the processor back through the getter, so it must run after setCRDProcessor.
            setTrustService(TMServiceRequestImpl.createInstance(getCRDProcessor()));
            debugLogger.info("Trust client initialized");
            return true;
        } catch(Exception e) {
            debugLogger.error(new EventMsg(LogEventCode.TM_TRUST_CLIENT_INIT_FAIL), e);
            throw new RuntimeException("Trust client inialization failed", e);
        }
    }

    private void setCRDProcessor(TMClientCRDProcessor crdProcessor) {
		this.crdProcessor = crdProcessor;
	}
    
    private TMClientCRDProcessor getCRDProcessor() {
		return crdProcessor;
	}
    
    private void setTrustService(TMServiceRequest trustService) {
		this.trustService = trustService;
	}
    
    private TMServiceRequest getTrustService() {
		return trustService;
	}

    /**
     * Loads properties from the specified input stream.
     * 
     * @param inputStream input stream
     * @return Properties instance 
     * @throws Exception error
     */
    private Properties loadProperties(InputStream inputStream) throws Exception {
        debugLogger.fine("Loading client properties");
        
        // Load property file
        Properties properties = new Properties();
        properties.load(inputStream);
        
        // Display properties
        if (debugLogger.isFineEnabled()) {
            // elements() enumerates values only, so the fine log shows property values without
            // their keys.
            Enumeration<Object> enumeration = properties.elements();
            while (enumeration.hasMoreElements()) {
                debugLogger.fine(enumeration.nextElement());
            }
        }

        debugLogger.info("Client properties successfully loaded");
        return properties;
    } 
    
    /* (non-Javadoc)
     * @see com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase#invoke(java.lang.String, java.lang.String)
     */
    @Override
    protected String invoke(String operationName, String serviceRequestXML)
    		throws TMClientLibException {
    	
    	// Stops any operation before initialization has produced a trust service.
    	if ( this.getTrustService() == null ) {
    		throw new TMClientLibException("Trust service not initialization");
    	}
    	
        // == compares references, so a name matches only when it is the same string instance as
        // the constant, such as the constant itself or an interned literal. An equal string built
        // at runtime falls through to the exception.
        if (operationName ==  UPDATE_OPNAME) {
        	return this.getTrustService().update(serviceRequestXML);
        }
        else if (operationName ==  GET_TSIGNER_STORE_LIST_OPNAME){
        	return this.getTrustService().getTSignerStoreList(serviceRequestXML);
        }
        else if (operationName ==  GET_SIGNER_CERT_LIST_OPNAME){
        	return this.getTrustService().getSignerCertList(serviceRequestXML);
        }
        else if (operationName ==  ADD_SIGNER_CERT_OPNAME){
        	return this.getTrustService().addSignerCert(serviceRequestXML);
        }
        else if (operationName ==  DELETE_SIGNER_CERT_OPNAME){
        	return this.getTrustService().deleteSignerCert(serviceRequestXML);
        }
        else if (operationName ==  GET_ID_CERT_LIST_OPNAME){
        	return this.getTrustService().getIDCertList(serviceRequestXML);
        }
        else if (operationName ==  ADD_ID_CERT_PKCS12_OPNAME){
        	return this.getTrustService().addIDCert_PKCS12(serviceRequestXML);
        }
        else if (operationName ==  GENERATE_CSR_CERT_OPNAME){
        	return this.getTrustService().generateCSR(serviceRequestXML);
        }
        
        // Only the eight names above are dispatched; any other, for example
        // GENERATE_CSR_FOR_ADD_CERT_OPNAME, ends here.
        throw new TMClientLibException("Unknown operation: " + operationName);
    }
    
    /**
     * 
     * @return the name of property file name
     */
    public String getPropertyFileName() {
		return propertyFileName;
	}
    
    /**
     * 
     * @param propertyFileName the fully qualified name of property file
     */
    public void setPropertyFileName(String propertyFileName) {
		// Changes only the recorded name; it does not reload properties or reinitialize the
		// service.
		this.propertyFileName = propertyFileName;
	}

    /* (non-Javadoc)
	 * @see com.jaltatia.mgmt.trust.Trustable#getTrustPolicy()
	 */
	@Override
	public TrustPolicy getTrustPolicy() {
		// Returns ALWAYS regardless of how the client was configured.
		return TrustPolicy.ALWAYS;
	}
}
