package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Base for remote trust management clients. Subclasses supply initialize and invoke for the
 * transport. This class builds the XML requests, caches the store, signer and ID cert lists (the
 * ID cert list until an operation that changes ID certs succeeds), and turns footer errors into
 * TMClientLibException. Operations returning boolean give true on success and report failure only
 * by throwing.
 */
public abstract class TMServiceRequestRemoteBase implements TMServiceRequestRemote {
	public static final String ERROR_PROPERTY_DELIMITER                      = ",";
	public static final String ERROR_DESCRIPTION_DELIMITER                   = ":";
	public static final String ERROR_RESPONSE_PROPERTY_DELIMITER             = "=";
	public static final String ERROR_RESPONSE_MESSAGE_PROPERTY               = "message";
	public static final String ERROR_RESPONSE_EXCEPTION_CLASS_PROPERTY       = "class";
	public static final String UNKNOWN_EXCEPTION_MESSAGE                     = "An unknown problem occurred";
	public static final String INVALID_REQUEST_RESPONSE_EXCEPTION_MESSAGE    = "Invalid response to request encountered";
	protected static final String GET_ID_CERT_LIST_OPNAME                     = "getIDCertList";
	protected static final String UPDATE_OPNAME                               = "update";
	protected static final String GET_TSIGNER_STORE_LIST_OPNAME               = "getTSignerStoreList";
	protected static final String GET_SIGNER_CERT_LIST_OPNAME                 = "getSignerCertList";
	protected static final String ADD_SIGNER_CERT_OPNAME                      = "addSignerCert";
	protected static final String DELETE_SIGNER_CERT_OPNAME                   = "deleteSignerCert";
	protected static final String ADD_ID_CERT_PKCS12_OPNAME                   = "addIDCert_PKCS12";
	protected static final String REPLACE_ID_CERT_OPNAME                      = "replaceIDCert";
	protected static final String ADD_ID_CERT_OPNAME                          = "addIDCert";
	protected static final String REMOVE_ID_CERT_OPNAME                       = "removeIDCert";
	protected static final String MAKE_CERT_DEFAULT_ID_CERT_OPNAME            = "makeCertDefault";
	protected static final String GET_EXPIRING_SIGNER_CERTIFICATES_OPNAME     = "getExpiringSignerCertificates";
	protected static final String GET_EXPIRING_IDENTITY_CERTIFICATES_OPNAME   = "getExpiringIdentityCertificates";
	public String                 m_ClusterName                               = "";
	protected ArrayList<TSignerStore>                                m_TSignerStoreList = null;
	protected HashMap<String, ArrayList<SignerCert>>                 m_SignerCertList   = new HashMap<String, ArrayList<SignerCert>>();
	protected HashMap<String, IDCert>                                m_IdCertList       = new HashMap<String, IDCert>();

	/**
	 * Holds only the exceptions parsed from the latest operation. Each public operation clears it
	 * at its start.
	 */
	private Collection<Exception> exceptions        = new ArrayList<Exception>();
	/**
	 * Defaults to true. While true, footer errors are thrown and never collected.
	 */
	private boolean               throwExceptions   = true;

	/**
	 * Implementation specific method used to perform initialization of the remote client
	 * @param parms parameters that are needed to perform initialization of the interface
	 * @return true upon successful initialization
	 * @throws TMClientLibException upon any initialization error.
	 */
	abstract protected boolean initialize(Properties parms) throws TMClientLibException;
	
	/**
	 * Implementation specific method used to invoke a request
	 * @param reqName name of the request to invoke
	 * @param reqContents XML representation of the request
	 * @return response to the request
	 * @throws TMClientLibException upon any remote invocation error.
	 */
	abstract protected String invoke(String reqName, String reqContents) throws TMClientLibException;
	
	
	/**
	 * Allows a derived class to be able to provide the ability to add additional classes that it needs to communicate
	 * with the server to encode
	 * @param encoderDecoderReq
	 */
	protected void encodeAdditionalRequestObjects(TMServiceRequestEncoderDecoder encoderDecoderReq)
	{
		
	}

	@Override
	@Deprecated
	public Collection<Exception> getExceptions() {
		// This returns the live collection. clearExceptions empties it in place, but setExceptions
		// swaps in a new one, so a reference kept from an earlier call can go stale after a later
		// operation.
		return exceptions;
	}

	@Override
	@Deprecated
	public boolean exceptionsOccurred() {
		// Reflects only the latest operation, because each operation clears the collection first.
		return (exceptions.size() > 0);
	}

	@Override
	public boolean exceptionsThrownDuringInvocation() {
		return throwExceptions;
	}
	
	@Override
	@Deprecated
	public void throwExceptionsDuringInvocation(boolean throwExceptions) {
		this.throwExceptions = throwExceptions;
	}

	
	/**
	 * Helper method to perform the actual operation performed. This method sets up the remote method to be invoked
	 * by the helper subclass and interfaces with the remote entity.
	 * @param opName operation name to perform
	 * @param requestXML xml string representing the body of the request
	 * @return TMServiceRequestEncoderDecoder containing the result of the operation
	 * @throws TMClientLibException if any problems are encountered
	 */
	public TMServiceRequestEncoderDecoder performOperation(String opName, String requestXML)
			throws TMClientLibException {
		TMServiceRequestEncoderDecoder encoderDecoder;
		TMServiceReqRespFooter         responseFooter;

		// forward request to the server
		String xmlResponse = invoke(opName, requestXML);
		// make sure we got a valid response
		if (xmlResponse == null || xmlResponse.length() == 0) {
			// A null or empty response is never decoded. It always fails here, whatever the
			// throwExceptions setting.
			throw new TMClientLibException(INVALID_REQUEST_RESPONSE_EXCEPTION_MESSAGE);
		}
		// decode the response
		encoderDecoder = new TMServiceRequestEncoderDecoder();
		// The decoded objects stay in this decoder. Callers read them back through getObjectOfType
		// after this method returns.
		responseFooter = encoderDecoder.buildObjectList(xmlResponse);
		// make sure that the footer was returned
		if (responseFooter == null) {
			throw new TMClientLibException(UNKNOWN_EXCEPTION_MESSAGE);
		}
		// check if exceptions are to be thrown
		if (exceptionsThrownDuringInvocation()) {
			// if error has been returned then throw an exception with the error details
			if (responseFooter.getErrorCode() != 0) {
				// In this mode the exceptions collection stays empty, since every public operation
				// clears it first. The error is reported only through this throw.
				throw new TMClientLibException(responseFooter.getErrorDescription());
			}
		} else {
			// parse out any exceptions from the response
			setExceptions(TMServiceRequestRemoteBase.extractExceptionsFromResponse(responseFooter));
			// if error has been returned then throw an exception with the error details
			if (responseFooter.getErrorCode() != 0) {
				// The parsed exceptions are stored before this throw, so callers still get the
				// exception even after turning throwing off.
				throw new TMClientLibException(responseFooter.getErrorDescription());
			}
		}
		return encoderDecoder;
	}

	
	@Override
	@Deprecated
	public boolean addSignerToAllTrustStores(SignerCert signerCertToAdd) throws TMClientLibException {

		// This may come from the store list cache, so stores added on the server since the last
		// load are not included.
		ArrayList<TSignerStore> signerStoreList = getTSignerStoreList();
		// False is returned only when there are no stores, since addSignerCert either returns true
		// or throws.
		if ((signerStoreList == null) || (signerStoreList.size() <= 0)) {
			return false;
		}
		
		for (int i=0; i < signerStoreList.size(); i++) {
			// Stops at the first failure. Stores handled before it keep the added cert.
			if (!addSignerCert(signerStoreList.get(i), signerCertToAdd)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	@Deprecated
	public void discardCache() {

		// Setting this to null forces the next getTSignerStoreList to ask the server again.
		m_TSignerStoreList  = null;
		m_SignerCertList    = null;
		m_IdCertList        = null;
		
		// recreate empty caches
		m_SignerCertList    = new HashMap<String, ArrayList<SignerCert>>();
		m_IdCertList        = new HashMap<String, IDCert>();
		
	}
	

	/**
	 * Helper function for the other remote calls
	 * @return list of cached idCerts, or null if the cache is empty
	 */
	protected ArrayList<IDCert> createIDCertListFromCache() {
		
		int i;
		// An empty map counts as "not loaded". When the server has no ID certs, every
		// getIDCertList call sends a new request.
		if (m_IdCertList.isEmpty()) {
			return null;
		}
		
		ArrayList<IDCert>   cachedIdCertList = new ArrayList<IDCert>();
		// The order follows HashMap keys, not the order in which the server returned the certs.
		Object[]            idCertRefList    = m_IdCertList.keySet().toArray();
		
		for (i=0; i<idCertRefList.length; i++) {
			cachedIdCertList.add(
					m_IdCertList.get(idCertRefList[i])
				);
		}
		
		return cachedIdCertList;

	}
	
	
	@Override
	public boolean update(UpdateClusterData updateParams)
		throws TMClientLibException {
		
		clearExceptions();
		
		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);

		encodeAdditionalRequestObjects(encoderDecoderReq);
		
		// encode object to be processed
		encoderDecoderReq.encodeObject(updateParams);
		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(UPDATE_OPNAME, xmlReq);
		m_IdCertList.clear();

		// Always true. Any failure leaves this method as an exception.
		return true;
	}

	@Override
	public ArrayList<TSignerStore> getTSignerStoreList()
		throws TMClientLibException {
		
		clearExceptions();
		// A null m_TSignerStoreList means "not loaded". An empty list from the server is cached
		// like any other, so it is not fetched again until discardCache.
		if (m_TSignerStoreList != null) return m_TSignerStoreList;

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		encodeAdditionalRequestObjects(encoderDecoderReq);
		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		TMServiceRequestEncoderDecoder encoderDecoder = performOperation(GET_TSIGNER_STORE_LIST_OPNAME, xmlReq);
		
		// read back signer store list contents from the response
		ArrayList<TSignerStore> signerStores = new ArrayList<TSignerStore>();
		TSignerStore            storeObj     = null;
		// This loop relies on each call returning the next unread object, and null once none
		// remain. The same holds for every read loop below.
		do {
			storeObj = encoderDecoder.getObjectOfType(TSignerStore.class, true);
			if (storeObj == null) {
				break;
			} else {
				signerStores.add(storeObj);
			}
		} while (true);

		// The cached list itself is handed out here and on later calls, so changes made by a
		// caller also change the cache.
		m_TSignerStoreList = signerStores;
		
		return signerStores;
	}

	@Override
	public ArrayList<SignerCert> getSignerCertList(TSignerStore signerStoreIn) 
		throws TMClientLibException {
		
		clearExceptions();
		// The cache is keyed by the store's refName. An empty list counts as cached, because only
		// a missing key triggers a request.
		ArrayList<SignerCert> signerCertListFromCache = m_SignerCertList.get(signerStoreIn.getRefName()); 
		if (signerCertListFromCache != null) return signerCertListFromCache;

		// A fresh TSignerStore carrying just the refName is sent, so no other field of the
		// caller's store goes into the request.
		TSignerStore signerStore = new TSignerStore();
		signerStore.setRefName(signerStoreIn.getRefName());
		
		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		encodeAdditionalRequestObjects(encoderDecoderReq);

		// encode the TSignerStore whose signer cert list is needed
		encoderDecoderReq.encodeObject(signerStore);
		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		TMServiceRequestEncoderDecoder encoderDecoder = performOperation(GET_SIGNER_CERT_LIST_OPNAME, xmlReq);

		// read back signer cert list contents from the response
		ArrayList<SignerCert> signerCertList = new ArrayList<SignerCert>();
		SignerCertData        data           = null;
		do {
			data = encoderDecoder.getObjectOfType(SignerCertData.class, true);
			if (data == null) {
				break;
			} else {
				SignerCert signerCert = new SignerCertImpl();
				if (!signerCert.setSignerCertData(data)) {
					// Entries the SignerCert rejects are skipped, and reading goes on with the
					// next object.
					continue;
				}
				signerCert.setStoreDetails(data.getStoreDetails());
				signerCertList.add(signerCert);
			}
		} while (true);
		
		// An empty list is stored too, so a store without signers is not requested again.
		m_SignerCertList.put(signerStoreIn.getRefName(), signerCertList);
		
		return signerCertList;
	}

	private boolean doSignerCertOperation(TSignerStore signerStoreIn, SignerCert signerCert, boolean addCert) 
		throws TMClientLibException {
		
		clearExceptions();
		TSignerStore signerStore = new TSignerStore();
		signerStore.setRefName(signerStoreIn.getRefName());
		
		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);

		// encode the TSignerStore the operation applies to
		encoderDecoderReq.encodeObject(signerStore);
		// encode the SignerCertData that will be used to perform the operation
		encoderDecoderReq.encodeObject(signerCert.getSignerCertData());

		// Here the extra request objects follow the store and cert payload, whereas update and the
		// list requests add them before any payload.
		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// perform the operation
		if (addCert) {
			performOperation(ADD_SIGNER_CERT_OPNAME, xmlReq);
		} else {
			performOperation(DELETE_SIGNER_CERT_OPNAME, xmlReq);
		}
		return true;
	}

	@Override
	public boolean addSignerCert(TSignerStore signerStoreIn, SignerCert signerCert) 
		throws TMClientLibException {
		boolean retCode = doSignerCertOperation(signerStoreIn, signerCert, true);
		// This is reached only when the operation did not throw. On failure the cached signer list
		// for this store is kept.
		m_SignerCertList.remove(signerStoreIn.getRefName());
		return retCode;
	}

	@Override
	public boolean deleteSignerCert(TSignerStore signerStoreIn, SignerCert signerCertIn) 
		throws TMClientLibException {

		// only the CA fingerprint is sent for the signer cert delete operation,
		// so construct a SignerCertImpl carrying just that value
		SignerCertImpl signerCert = new SignerCertImpl();
		signerCert.setCAFingerPrint(signerCertIn.getCAFingerPrint());
		boolean retCode = doSignerCertOperation(signerStoreIn, signerCert, false);
		m_SignerCertList.remove(signerStoreIn.getRefName());
		return retCode;
	}

	@Override
	public ArrayList<IDCert> getIDCertList()
		throws TMClientLibException {
		
		clearExceptions();
		ArrayList<IDCert> cachedList = createIDCertListFromCache();
		if (cachedList != null) return cachedList;

		ArrayList<IDCert> idCertList = new ArrayList<IDCert>();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// perform operation
		TMServiceRequestEncoderDecoder encoderDecoderRes = performOperation(GET_ID_CERT_LIST_OPNAME, xmlReq);
		
		// construct SignerCert list
		ArrayList<SignerCert> idCertSigners = new ArrayList<SignerCert>();
		do {
			// All signer entries are read before any ID cert entries. The signers are then
			// attached to ID certs by refName.
			SignerCertData data = encoderDecoderRes.getObjectOfType(SignerCertData.class, true);
			if (data == null) {
				break;
			} else {
				SignerCertImpl signerCert = new SignerCertImpl();
				if (!signerCert.setSignerCertData(data)) {
					continue;
				}
				idCertSigners.add(signerCert);
			}
		} while (true);
		
		// construct IDCert list
		ArrayList<IDCertData> idCertObjList = new ArrayList<IDCertData>();
		do {
			IDCertData idCertData = encoderDecoderRes.getObjectOfType(IDCertData.class, true);
			if (idCertData == null) {
				break;
			} else {
				idCertObjList.add(idCertData);
			}
		} while (true);
		
		for (IDCertData idCertData : idCertObjList) {

			IDCert idCert = new IDCertImpl();
			idCert.setCertData(idCertData.getIDCertBase64Text());
			idCert.setRefName(idCertData.getRefName());
			idCert.setPurpose(idCertData.getIDCertPurpose());
			idCert.setStoreDetails(idCertData.getStoreDetails());
			idCert.setIDCertAlias(idCertData.getIDCertAlias());
			idCert.setCSRGenerated(idCertData.isCSRGenerated());
			idCert.setCSRGenerationSupported(idCertData.isCSRGenerationSupported());
			idCert.setParentIDCert(idCertData.getParentIDCert());
			idCert.setServiceCertificateMaxCount(idCertData.getServiceCertificateMaxCount());
			idCert.setCertificateNotExist(idCertData.getCertificateNotExist());
			idCert.setCertificateNumber(idCertData.getCertificateNumber());
			
			// set the signers if available
			for (SignerCert signerCert : idCertSigners) {
				// Matching ignores case, and one ID cert may receive several issuer signers.
				if (idCert.getRefName().equalsIgnoreCase(signerCert.getRefName())) {
					idCert.addIssuerSignerCert(signerCert);
				}
			}
			
			idCertList.add(idCert);
			
			// Keyed by refName. When two certs share a name, the returned list has both but the
			// cache keeps only the later one.
			m_IdCertList.put(idCert.getRefName(), idCert);
		}
		
		return idCertList;
	}

	@Override
	@Deprecated
	public boolean addIDCert_PKCS12(IDCert idCertInPKCS12ToAdd) 
		throws TMClientLibException {
		
		clearExceptions();
		IDCertData idCertData = new IDCertData();
		// Sends the PKCS12 store and its two passwords in the request body.
		idCertData.setIDCertPKCS12Base64Text(idCertInPKCS12ToAdd.getBase64EncodedPKCS12Store());
		idCertData.setIDCertPrivateKeyAccessPassword(idCertInPKCS12ToAdd.getPrivateKeyPasswordForBase64EncodedPKCS12Store());
		idCertData.setIDCertStoreAccessPassword(idCertInPKCS12ToAdd.getStorePasswordForBase64EncodedPKCS12Store());
		idCertData.setRefName(idCertInPKCS12ToAdd.getRefName());
		
		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(idCertData);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(ADD_ID_CERT_PKCS12_OPNAME, xmlReq);
		m_IdCertList.clear();

		return true;
	}

	@Override
	public boolean replaceIDCert(IDCert oldCert, IDCert newCert) 
		throws TMClientLibException {
		
		// Always true. A failed request shows up only as a TMClientLibException from
		// performOperation.
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);
		// The old cert is encoded before the new one. The same order is used in the other replace
		// and add methods.
		encoderDecoderReq.encodeObject(newCert);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(REPLACE_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}

	@Override
	public boolean replaceIDCert(UpdateClusterData clusterData, IDCert oldCert, IDCert newCert) 
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);
		encoderDecoderReq.encodeObject(newCert);
		// The cluster data is encoded after both certs.
		encoderDecoderReq.encodeObject(clusterData);
		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(REPLACE_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}
	
	@Override
	public boolean addIDCert(IDCert oldCert, IDCert newCert) 
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);
		encoderDecoderReq.encodeObject(newCert);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(ADD_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}
	

	@Override
	public boolean addIDCert(UpdateClusterData clusterData, IDCert oldCert, IDCert newCert)
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);
		encoderDecoderReq.encodeObject(newCert);
		encoderDecoderReq.encodeObject(clusterData);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(ADD_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}

	@Override
	public boolean removeIDCert(IDCert oldCert)
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(REMOVE_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}

	@Override
	public boolean removeIDCert(UpdateClusterData clusterData,IDCert oldCert) 
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);
		encoderDecoderReq.encodeObject(clusterData);
		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(REMOVE_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}
	
	@Override
	public boolean makeCertDefault(IDCert oldCert) 
		throws TMClientLibException {
		boolean     returnValue = true;
		
		clearExceptions();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode object to be processed
		encoderDecoderReq.encodeObject(oldCert);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		performOperation(MAKE_CERT_DEFAULT_ID_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();
		
		return returnValue;
	}

	@Override
	@Deprecated
	public List<SignerCert> getExpiringSignerCertificates(Date notValidAfter)
		throws TMClientLibException {

		clearExceptions();
		List<SignerCert> results = new ArrayList<SignerCert>();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode the expiry limit
		encoderDecoderReq.encodeObject(notValidAfter);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		TMServiceRequestEncoderDecoder encoderDecoderRes = performOperation(GET_EXPIRING_SIGNER_CERTIFICATES_OPNAME, xmlReq);

		// read back signer cert list contents from the response
		SignerCertData data = null;
		do {
			// Results are built fresh on each call and never cached.
			data = encoderDecoderRes.getObjectOfType(SignerCertData.class, true);
			if (data == null) {
				break;
			} else {
				SignerCert signerCert = new SignerCertImpl();
				if (!signerCert.setSignerCertData(data)) {
					continue;
				}
				signerCert.setStoreDetails(data.getStoreDetails());
				results.add(signerCert);
			}
		} while (true);

		return results;
	}

	@Override
	@Deprecated
	public List<IDCert> getExpiringIdentityCertificates(Date notValidAfter)
		throws TMClientLibException {

		clearExceptions();
		List<IDCert> results = new ArrayList<IDCert>();

		// create encoder for the cluster
		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(m_ClusterName);
		// encode the expiry limit
		encoderDecoderReq.encodeObject(notValidAfter);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();
		// execute request
		TMServiceRequestEncoderDecoder encoderDecoderRes = performOperation(GET_EXPIRING_IDENTITY_CERTIFICATES_OPNAME, xmlReq);

		// construct SignerCert list
		ArrayList<SignerCert> idCertSigners = new ArrayList<SignerCert>();
		do {
			SignerCertData data = encoderDecoderRes.getObjectOfType(SignerCertData.class, true);
			if (data == null) {
				break;
			} else {
				SignerCertImpl signerCert = new SignerCertImpl();
				if (!signerCert.setSignerCertData(data)) {
					continue;
				}
				idCertSigners.add(signerCert);
			}
		} while (true);

		// construct IDCert list
		ArrayList<IDCertData> idCertObjList = new ArrayList<IDCertData>();
		do {
			IDCertData idCertData = encoderDecoderRes.getObjectOfType(IDCertData.class, true);
			if (idCertData == null) {
				break;
			} else {
				idCertObjList.add(idCertData);
			}
		} while (true);

		for (IDCertData idCertData : idCertObjList) {

			// Only these five fields are copied here, unlike getIDCertList, and the results are
			// not cached.
			IDCert idCert = new IDCertImpl();
			idCert.setCertData(idCertData.getIDCertBase64Text());
			idCert.setRefName(idCertData.getRefName());
			idCert.setPurpose(idCertData.getIDCertPurpose());
			idCert.setStoreDetails(idCertData.getStoreDetails());
			idCert.setIDCertAlias(idCertData.getIDCertAlias());

			// set the signers if available
			for (SignerCert signerCert : idCertSigners) {
				if (idCert.getRefName().equalsIgnoreCase(signerCert.getRefName())) {
					idCert.addIssuerSignerCert(signerCert);
				}
			}

			results.add(idCert);
		}

		return results;
	}
	
	/**
	* Clears the list of exceptions.
	*/
	private void clearExceptions() {
		exceptions.clear();
	}
	
	/**
	* Overrides the current collection of exceptions thrown during invocation.
	*
	* @param exceptions
	*            the collection of exceptions that occurred during invocation.
	*/
	private void setExceptions(Collection<Exception> exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * Builds an exception collection from an error response from the web service.
	 * @param response web service response
	 * @return collection of exceptions
	 */
	private static Collection<Exception> extractExceptionsFromResponse(TMServiceReqRespFooter response) {
		// create collection of exceptions
		Collection<Exception> exceptions = new ArrayList<Exception>();

		// Gives an empty collection when there is no footer or the error code is 0. Otherwise the
		// description is split on ":" into pieces, and each piece containing "message" becomes one
		// Exception. Pieces without "message" add nothing, and a ":" inside a message splits it
		// across pieces. Example: "class=X,message=Bad cert:message=" gives two pieces. The first
		// yields "Bad cert". The second yields an empty text, which becomes
		// UNKNOWN_EXCEPTION_MESSAGE.
		if (response == null || response.getErrorCode() == 0) {
			// return an empty collection
			return exceptions;
		}

		// get the error information
		String errorDescription = response.getErrorDescription();
		// break up the error down in distinct pieces
		String[] errors = errorDescription.split(ERROR_DESCRIPTION_DELIMITER);
		// iterate through the error pieces
		for (int i = 0; i < errors.length; i++) {
			// get the error
			String error = errors[i];
			// get the message from the exception details
			String exceptionMessage = UNKNOWN_EXCEPTION_MESSAGE;
			// make sure a message was specified
			if (!error.contains(ERROR_RESPONSE_MESSAGE_PROPERTY)) {
				// no message is present
				continue;
			}			
			// break up the exception details
			String[] exceptionProperties = error.split(ERROR_PROPERTY_DELIMITER);
			// process each exception property
			for (int j = 0; j < exceptionProperties.length; j++) {
				// check if the property is a message
				if (exceptionProperties[j].contains(ERROR_RESPONSE_MESSAGE_PROPERTY)) {
					// get the message from the property
					exceptionMessage = exceptionProperties[j].substring(exceptionProperties[j].indexOf(ERROR_RESPONSE_PROPERTY_DELIMITER) + 1);
					// ensure that a message was actually present
					if (exceptionMessage.length() == 0) {
						// The message is the text after the first "=" of this property. So
						// "message=a,class=B" yields "a", and "message=" yields the unknown message.
						exceptionMessage = UNKNOWN_EXCEPTION_MESSAGE;
					}
				} else if (exceptionProperties[j].contains(ERROR_RESPONSE_EXCEPTION_CLASS_PROPERTY)) {
					// the exception class is not used, all exceptions are generic Exceptions
				}
			}
			// add the exception to the list of exceptions
			exceptions.add(new Exception(exceptionMessage));
		}
		// return the collection of exceptions
		return exceptions;
	}

	@Override
	public TrustPolicy getTrustPolicy()
	{
		// This is a constant for every instance. No setting or response changes it.
		return TrustPolicy.NEVER;
	}
	
	
	@Override
	public String generateCSR(IDCert existingIdCert, IDCert newCsr)
			throws TMClientLibException {

		String returnValue = "";

		clearExceptions();

		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(
				m_ClusterName);

		// encode object to be processed
		encoderDecoderReq.encodeObject(existingIdCert);
		encoderDecoderReq.encodeObject(newCsr);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();

		// execute request
		TMServiceRequestEncoderDecoder responseDecoder = performOperation(
				GENERATE_CSR_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();

		// If the response carries no String, this becomes null rather than the initial empty
		// string, since the read loops show null means nothing is left.
		returnValue = responseDecoder.getObjectOfType(String.class, true);

		return returnValue;

	}
	
	@Override
	public String generateCSRForAdd(IDCert existingIdCert, IDCert newCsr)
			throws TMClientLibException {

		String returnValue = "";

		clearExceptions();

		TMServiceRequestEncoderDecoder encoderDecoderReq = new TMServiceRequestEncoderDecoder(
				m_ClusterName);

		// encode object to be processed
		encoderDecoderReq.encodeObject(existingIdCert);
		encoderDecoderReq.encodeObject(newCsr);

		encodeAdditionalRequestObjects(encoderDecoderReq);

		// generate the request xml
		String xmlReq = encoderDecoderReq.endEncoding();

		// execute request
		TMServiceRequestEncoderDecoder responseDecoder = performOperation(
				GENERATE_CSR_FOR_ADD_CERT_OPNAME, xmlReq);
		m_IdCertList.clear();

		// Like generateCSR, this may return null when the response holds no String.
		returnValue = responseDecoder.getObjectOfType(String.class, true);

		return returnValue;

	}
	
}
