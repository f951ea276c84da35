package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.samplembean.TMSampleTopology;

import java.util.Properties;

/**
 * Provides a remote stub to realize the service provided by file system.
 */
public class TMServiceRequestRemoteFS extends TMServiceRequestRemoteBase implements
TMServiceRequestRemote {
	
	/**
	 * Null until initialize completes. While it is null, invoke returns null instead of throwing.
	 */
	TMServiceRequest m_TMClientSVCRequest = null;
	/**
	 * Returns a new, initialized instance of TMServiceRequestRemoteFS
	 * 
	 * @param prop
	 *            initialization properties
	 */
	public static TMServiceRequestRemoteFS createInstance(Properties prop)
	throws TMClientLibException{

		// Initialization runs inside the factory method, so callers never see an uninitialized
		// instance. Initialization errors propagate as TMClientLibException.
		TMServiceRequestRemoteFS instance = new TMServiceRequestRemoteFS();

		instance.initialize(prop);

		return instance;
	}
	
	/**
	 * Initializes the instance using the sample topology.
	 * 
	 * @param prop
	 *            initialization properties
	 * @throws TMClientLibException
	 */
	@Override
	protected boolean initialize(Properties prop)
	throws TMClientLibException {
		// parse the properties
		TMClientCRDProcessor crdProcessor = TMClientCRDProcessor.createInstance(prop);
		// The sample topology is always used here, whatever the properties contain.
		TMSampleTopology testTopology = new TMSampleTopology();
		crdProcessor.initialize(testTopology, null);
		m_TMClientSVCRequest = TMServiceRequestImpl.createInstance(crdProcessor);
		return true;
	}

	/**
	 * Invokes the named operation on the local service.
	 * 
	 * @param operationName
	 *            Operation Name
	 * @param serviceRequestXML
	 *            XML String to pass as the parameter
	 * @throws TMClientLibException
	 * @return Returns XML String, or null if not initialized or the operation is unknown
	 */
	@Override
	protected String invoke(final String operationName,
			final String serviceRequestXML) throws TMClientLibException {
		// Called before initialization, this returns null rather than throwing.
		if(m_TMClientSVCRequest == null){
			return null;
		}
		if (operationName ==  UPDATE_OPNAME) {
			return m_TMClientSVCRequest.update(serviceRequestXML);
		}
		else if (operationName ==  GET_TSIGNER_STORE_LIST_OPNAME){
			return m_TMClientSVCRequest.getTSignerStoreList(serviceRequestXML);
		}
		else if (operationName ==  GET_SIGNER_CERT_LIST_OPNAME){
			return m_TMClientSVCRequest.getSignerCertList(serviceRequestXML);
		}
		else if (operationName ==  ADD_SIGNER_CERT_OPNAME){
			return m_TMClientSVCRequest.addSignerCert(serviceRequestXML);
		}
		else if (operationName ==  DELETE_SIGNER_CERT_OPNAME){
			return m_TMClientSVCRequest.deleteSignerCert(serviceRequestXML);
		}
		else if (operationName ==  GET_ID_CERT_LIST_OPNAME){
			return m_TMClientSVCRequest.getIDCertList(serviceRequestXML);
		}
		else if (operationName ==  ADD_ID_CERT_PKCS12_OPNAME){
			return m_TMClientSVCRequest.addIDCert_PKCS12(serviceRequestXML);
		}
		else {
			// Unknown names, including the generateCSR operation name, yield null.
			return null;
		}

	}

	/* (non-Javadoc)
	 * @see com.jaltatia.mgmt.trust.Trustable#getTrustPolicy()
	 */
	@Override
	public TrustPolicy getTrustPolicy() {
		// File system instances always report a NEVER policy.
		return TrustPolicy.NEVER;
	}

}
