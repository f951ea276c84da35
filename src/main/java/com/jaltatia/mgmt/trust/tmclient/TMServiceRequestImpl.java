/*
 * Serves trust-management requests that arrive as encoded request strings and answers each with an
 * encoded response string that carries a status plus any result objects. Read operations load the
 * client inventory and open each store's key store through the helper registered for its store
 * type, then encode signer or identity certificate data. Signer add and delete change a key store,
 * write it back, and then notify an optional listener. Identity certificate issue, replace, add,
 * remove, CSR generation and making a certificate the default are passed to the shared CRD
 * processor, sometimes with SCEP properties overridden only for that call.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelper;
import com.jaltatia.mgmt.trust.crypto.TMKeyStore_JKS;
import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventImpl;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Each public request method decodes its input with a fresh codec and builds its reply in a second
 * codec, so calls share no codec state. Errors are returned as an encoded status of -1 with a
 * message rather than thrown; only updateWithoutGroundingException lets TMClientLibException
 * escape.
 */
public class TMServiceRequestImpl extends TMClientInstance implements
		TMServiceRequest {

	/**
	 * Passed as a_ReadOnly to loadInventory, which negates it before calling Load, so true here
	 * becomes Load(false).
	 */
	private final static boolean READ_ONLY_ACCESS = true;

	private static Logger                         s_Logger = LogEventCode.getLogger();
	
	/**
	 * Shared by every CRD-driven operation; several methods briefly swap its client properties and
	 * restore them in a finally block.
	 */
	private TMClientCRDProcessor     m_CrdProcessor = null;
	
	// Private constructor. Use a factory method to instantiate this
	// object
	private TMServiceRequestImpl(TMClientCRDProcessor a_CrdProcessor) {
		m_CrdProcessor = a_CrdProcessor;
	}
	
	/**
	 * Stays null unless the two-argument factory sets it; signer add or delete then skips
	 * notification.
	 */
	private TrustServiceEventListener m_Listener = null;

	/**
	 * The processor must be non-null, because its client instance ID is copied onto the new object
	 * before it is returned.
	 */
	public static TMServiceRequest createInstance(
			TMClientCRDProcessor a_CrdProcessor
			) {
		TMServiceRequestImpl serviceRequest = new TMServiceRequestImpl(a_CrdProcessor);
		serviceRequest.setTMClientInstanceID(a_CrdProcessor.getTMClientInstanceID());
		return serviceRequest;
	}
	
	/**
	 * Same as the one-argument factory, but also installs the listener that doSignerCertOperation
	 * notifies after it changes a key store.
	 */
	public static TMServiceRequest createInstance(
			TMClientCRDProcessor a_CrdProcessor,
			TrustServiceEventListener a_Listener) {
		TMServiceRequestImpl serviceRequest = new TMServiceRequestImpl(a_CrdProcessor);
		serviceRequest.setTMClientInstanceID(a_CrdProcessor.getTMClientInstanceID());
		serviceRequest.setTrustServiceEventListener(a_Listener);
		return serviceRequest;
	}
	
	private void setTrustServiceEventListener(TrustServiceEventListener a_Listener) {
		m_Listener = a_Listener;
	}
	
	// Encodes an error status with the given description
	private String retError(String a_Description) {
		// A status of -1 marks failure; every error path in this class uses that value.
		TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();
		return codec.endEncoding(-1,a_Description);
	}

	/**
	 * Produces the plain success encoding with no result objects.
	 */
	private String retOK(String a_Description) {
		TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();
		return codec.endEncoding();
	}
	
	/**
	 * Encodes one TSignerStore per inventory entry; a load failure or an empty inventory becomes
	 * an error reply that carries the exception message.
	 */
	public String getTSignerStoreList(String a_Request) {
		TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();
		
		List<TSignerStore> signerStores;
		try {
			signerStores = getTSignerStoreListAsObjects(a_Request);
		} catch (Exception e) {
			// Returns before anything is encoded, so an error reply never holds a partial list.
			return codec.endEncoding(-1,e.getMessage());
		}
		
		for (TSignerStore store: signerStores) {
			codec.encodeObject(store);
		}
		
		return codec.endEncoding();
	}
	
	/**
	 * Loads the inventory directly instead of through loadInventory, then copies the ref name,
	 * purpose and store details of each signer-store entry into a new TSignerStore.
	 */
	private List<TSignerStore> getTSignerStoreListAsObjects(String a_Request) throws TMClientLibException {
		
		List<TSignerStore> results=new ArrayList<TSignerStore>();
		TMClientInventory inventory = new TMClientInventory(getInstallDir(), null);
		// The negated READ_ONLY_ACCESS gives the same Load(false) call that loadInventory makes
		// for read operations.
		if(!inventory.Load(!READ_ONLY_ACCESS))
			throw new TMClientLibException("Exception occurred while loading TM inventory file.");
		Object[] stores = inventory.getObjectArrayList(new TMClientInventory_SignerStore());
		TMClientInventory_SignerStore signerstore = null;
		TSignerStore storObj = null;
		
		// A null or zero-length store array is treated as a missing inventory and throws, so the
		// caller never sees an empty success list.
		if (stores != null && stores.length > 0) {
			for (int i=0; i<stores.length; ++i) {
				signerstore = (TMClientInventory_SignerStore) stores[i];
				storObj = new TSignerStore();
				storObj.setRefName(signerstore.getRefName());
				storObj.setTSignerStorePurpose(signerstore.createCertStorePurposeObj());
				storObj.setStoreDetails(signerstore.createStoreDetails());
				results.add(storObj);
			}
			return results;
		} else {
			throw new TMClientLibException("Trust management inventory does not exist");
		}
	}
	
	/**
	 * Expects a TSignerStore in the request and uses only its ref name to find the inventory
	 * entry; it then lists every signer certificate in that entry's key store.
	 */
	public String getSignerCertList(String a_Request) {
		TMServiceRequestEncoderDecoder request =  new TMServiceRequestEncoderDecoder();
		TMServiceRequestEncoderDecoder response =  new TMServiceRequestEncoderDecoder();
		
		request.buildObjectList(a_Request);
		// A request with no TSignerStore yields "Invalid arguments" before the inventory is read.
		TSignerStore signerStore = request.getObjectOfType(TSignerStore.class, true);
		
		if (signerStore == null) {
			return response.endEncoding(-1,"Invalid arguments");
		}
		
		// Load client inventory
		
		TMClientInventory inv = loadInventory(response, READ_ONLY_ACCESS);
		// loadInventory has already ended the response with the error, so only the finished
		// encoding is returned here.
		if (inv == null)
			return response.getEncoded();
		
		TMClientInventory_SignerStore invSignerStore = inv.getTSignerStore(signerStore.getRefName());
		if (invSignerStore == null) {
			return response.endEncoding(-1,"Trust management inventory is corrupt");
		}
		
		TMStoreDetails storeInfo = invSignerStore.createStoreDetails();
		KeyStoreHelper ksHandler = null;
		try {
			// The store type chooses the KeyStoreHelper; an unregistered type ends the request
			// with the helper's exception message.
			ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
		} catch(TMClientLibException e) {
			return response.endEncoding(-1,e.getMessage());
		}
		
		Object ks = null;
		ArrayList<SignerCert> signerCerts = null;
		try {
			// A null key store and a null certificate list are both reported as a corrupt
			// inventory, as is a ref name missing from the inventory.
			ks = ksHandler.getKS(storeInfo);
			if (ks == null)
				return response.endEncoding(-1,"Trust management inventory is corrupt");
			signerCerts = ksHandler.getAllSignerCertsFromKS(ks);
		} catch(TMClientLibException e) {
			return response.endEncoding(-1,e.getMessage());
		}
		
		if (signerCerts == null) {
			return response.endEncoding(-1,"Trust management inventory is corrupt");
		}
		
		// Each certificate's data is stamped with the store details, so the caller can tell which
		// store it came from.
		for (SignerCert cert : signerCerts) {
			SignerCertData certData = cert.getSignerCertData();
			certData.setStoreDetails(storeInfo);
			response.encodeObject(certData);
		}
			
		return response.endEncoding();
	}

	/**
	 * Shared by add (a_AddCert true) and delete (false). The request must hold a TSignerStore and
	 * a SignerCertData. The store is then located, changed through its helper, written back with
	 * updateKS, and every service bound to that store is announced to the listener.
	 */
	private String doSignerCertOperation(String a_Request, boolean a_AddCert) {
		TMServiceRequestEncoderDecoder encoderDecoderReq =  new TMServiceRequestEncoderDecoder();
		encoderDecoderReq.buildObjectList(a_Request);

		SignerCertImpl signerCert = new SignerCertImpl();
		
		TSignerStore signerStore = encoderDecoderReq.getObjectOfType(TSignerStore.class, true);
		SignerCertData certData = encoderDecoderReq.getObjectOfType(SignerCertData.class, true);
		// The data is attached before validation, because the add and delete checks below read the
		// X.509 data or fingerprint through signerCert.
		if (certData != null) {
			signerCert.setSignerCertData(certData);
		}
		
		TMServiceRequestEncoderDecoder encoderDecoderRes = new TMServiceRequestEncoderDecoder();
		
		if (signerStore == null) {
			return encoderDecoderRes.endEncoding(-1,"Invalid arguments");			
		}
		
		if (certData == null) {
			return encoderDecoderRes.endEncoding(-1,"Invalid arguments");			
		}
		
		// Add needs certificate data that gives a non-null X.509 object; delete only needs a
		// non-empty CA fingerprint to find the entry.
		if (a_AddCert) {
			if (signerCert.getX509CertData() == null) {
				return encoderDecoderRes.endEncoding(-1,"Invalid signer certificate PEM text");			
			}
		} else {
			String certfp = signerCert.getCAFingerPrint();
			if (certfp == null || certfp.length() == 0) {
				return encoderDecoderRes.endEncoding(-1,"Invalid signer certificate PEM text");			
			}
		}
		
		// Load client inventory
		
		TMClientInventory inventory = loadInventory(encoderDecoderRes, READ_ONLY_ACCESS);
		if (inventory == null) {
			return encoderDecoderRes.getEncoded();
		}
		
		TMClientInventory_SignerStore invSignerStore = inventory.getTSignerStore(signerStore.getRefName());
		if (invSignerStore == null) {
			return encoderDecoderRes.endEncoding(-1,"Trust management inventory is corrupt");
		}
		
		TMStoreDetails storeInfo = invSignerStore.createStoreDetails();
		KeyStoreHelper ksHandler = null;
		try {
			ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
		} catch(TMClientLibException e) {
			return encoderDecoderRes.endEncoding(-1,e.getMessage());
		}
		
		Object ks = null;
		try {
			ks = ksHandler.getKS(storeInfo);

			if (ks == null) {
				return encoderDecoderRes.endEncoding(-1,"Trust management inventory is corrupt");
			}
	
			if (a_AddCert) {
				// The alias comes from generateUniqueAlias on the certificate itself, not from the
				// request.
				int addSignerRetCode = ksHandler.addSignerToKS(ks, signerCert, signerCert.generateUniqueAlias());
				if (addSignerRetCode != KeyStoreHelper.error_no_error) {
					// A certificate that already exists is answered with success and no write, so
					// adding the same signer twice leaves the store as it was.
					if (addSignerRetCode == KeyStoreHelper.error_already_exist) {
						return encoderDecoderRes.endEncoding();
					} else {
						return encoderDecoderRes.endEncoding(-1,"Invalid arguments");
					}
				}
			}
			else {
				// A false result from removal is reported as "Invalid arguments", and the store is
				// not written back.
				if (!ksHandler.removeSignerFromKS(ks, signerCert)) {
					return encoderDecoderRes.endEncoding(-1,"Invalid arguments");
				}
			}
					
			// Only this call persists the change; the earlier add or remove works on the in-memory
			// key store object.
			ksHandler.updateKS(ks, storeInfo);
			
			// Listener events are sent only after updateKS returns, one TRUST_STORE event per
			// service on the changed store; an exception from updateKS skips all of them.
			if(m_Listener != null)
			{
				TrustServiceEvent event;
				for(String service : invSignerStore.getServices())
				{
					event = new TrustServiceEventImpl(service, TrustServiceEvent.Type.TRUST_STORE);
					m_Listener.serviceUpdated(event);		
				}
			}
			
		} catch(TMClientLibException e) {
			return encoderDecoderRes.endEncoding(-1,e.getMessage());
		}
		return encoderDecoderRes.endEncoding();

	}
	
	/**
	 * Adds the signer described in the request to the named signer store.
	 */
	public String addSignerCert(String a_Request) {
		return doSignerCertOperation(a_Request, true);
	}

	/**
	 * Removes the signer whose CA fingerprint matches from the named signer store.
	 */
	public String deleteSignerCert(String a_Request) {
		return doSignerCertOperation(a_Request, false);
	}

	/**
	 * Lists every identity certificate in the inventory. Each one is followed in the encoded
	 * stream by its signer chain, and every signer is tagged with the identity entry's ref name.
	 */
	public String getIDCertList(String a_Request) {
		TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();

		TMClientInventory inv = loadInventory(codec, READ_ONLY_ACCESS);
		if (inv == null)
			return codec.getEncoded();
		
		Object idcerts[] = inv.getObjectArrayList(new TMClientInventory_IDCert());
		// An inventory with no identity entries is an error, not an empty success.
		if (idcerts == null || idcerts.length == 0)
			return codec.endEncoding(-1,"Trust management inventory contains no identity certificates");
		
		for (int i = 0; i < idcerts.length; ++i) {
			TMClientInventory_IDCert invIdCert = (TMClientInventory_IDCert) idcerts[i];
			IDCertData idCertData = new IDCertData();  
			idCertData.setIDCertPurpose(invIdCert.createCertStorePurposeObj());
			idCertData.setStoreDetails(invIdCert.createStoreDetails());
			idCertData.setIDCertAlias(invIdCert.getIDCertAliasName());
			idCertData.setRefName(invIdCert.getRefName());
			// Every listed entry reports CSR generation as supported, whatever its store.
			idCertData.setCSRGenerationSupported(true);
			idCertData.setCSRGenerated(invIdCert.isCSRGenrated());
			idCertData.setParentIDCert(invIdCert.getParentIDCert());
			idCertData.setServiceCertificateMaxCount(invIdCert.getServiceCertificateMaxCount());
			idCertData.setCertificateNotExist(invIdCert.getCertificateNotExist());
			
			if(idCertData.getParentIDCert() != null)
			{
				String serviceID = invIdCert.getServiceID();
				// The certificate number is the text after the last underscore of the service ID:
				// "svc_3" gives lastIndexOf 3, substring from 4, so 3. With no underscore the
				// whole ID is parsed, and a suffix that is not a decimal integer makes parseInt
				// throw NumberFormatException, which this method does not catch.
				int certificateNumber = Integer.parseInt(serviceID.substring(serviceID.lastIndexOf("_") + 1));
				idCertData.setCertificateNumber(certificateNumber);
			}
				
			TMStoreDetails storeInfo = invIdCert.createStoreDetails();
			KeyStoreHelper ksHandler = null;
			try {
				ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
			} catch(TMClientLibException e) {
				// A missing helper for any entry aborts the whole list, unlike key store failures,
				// which only skip that entry.
				return codec.endEncoding(-1,e.getMessage());
			}
			
			Object ks = null;
			String idCertAlias = invIdCert.getIDCertAliasName();
			IDCert idCert = null;
			try {
				ks = ksHandler.getKS(storeInfo);
				// A null key store, or a helper exception while reading, skips just this entry;
				// the remaining entries are still listed.
				if (ks == null)
					continue;
				idCert = ksHandler.getIDCert(ks, idCertAlias);
			} catch(TMClientLibException e) {
					s_Logger.error("getIDCertList: Exception encountered "+e.getMessage());
				continue;
			}
			// An entry whose alias is absent from its key store is logged and left out of the
			// reply.
			if (idCert == null) {
				s_Logger.error("getIDCertList: error reading Id Cert alias idCertAlias : "+idCertAlias);
			} else {
				idCertData.setIDCertBase64Text(idCert.getCertData());
				codec.encodeObject(idCertData);
				// get list of signers..
				
				ArrayList <SignerCert> idCertSignerList = idCert.getSignerCert(); 
				// Signers are encoded right after their identity certificate, so the order in the
				// stream links each signer to the entry before it.
				if (idCertSignerList != null) {
					for (SignerCert signer : idCertSignerList) {
						signer.setRefName(invIdCert.getRefName());
						codec.encodeObject(signer.getSignerCertData());
					}
				}
			}
		}
		return codec.endEncoding();
	}
	
	/**
	 * Imports a base64 PKCS#12 blob into the key store of the inventory entry named by the
	 * request's ref name, under that entry's alias, then writes the store back.
	 */
	@Deprecated
	public String addIDCert_PKCS12(String a_Request) {
		TMServiceRequestEncoderDecoder request  = new TMServiceRequestEncoderDecoder();
		
		request.buildObjectList(a_Request);
		IDCertData idCertData = request.getObjectOfType(IDCertData.class, true);
		
		TMServiceRequestEncoderDecoder result = new TMServiceRequestEncoderDecoder();
		
		if (idCertData == null) {
			return result.endEncoding(-1,"Invalid arguments");
		}
		
		TMClientInventory inv = loadInventory(result, READ_ONLY_ACCESS);
		if (inv == null)
			return result.getEncoded();
		
		
		TMClientInventory_IDCert invIdCertEntry = inv.getInvIDCert(idCertData.getRefName());
		if (invIdCertEntry == null) {
			return result.endEncoding(-1,"Trust management inventory is corrupt");
		}
		
		TMStoreDetails storeInfo = invIdCertEntry.createStoreDetails();
		KeyStoreHelper ksHandler = null;
		try {
			ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
		} catch(TMClientLibException e) {
			return result.endEncoding(-1,e.getMessage());
		}
		
		Object ks = null;
		try {
			ks = ksHandler.getKS(storeInfo);
			if (ks == null)
				return result.endEncoding(-1,"Trust management inventory is corrupt");
			
			// Both the store password and the private key password from the request are needed to
			// pull out the private key entry; a null result is treated as bad input.
			KeyStore.PrivateKeyEntry keyEntry = TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Base64(
					idCertData.getIDCertPKCS12Base64Text(), 
					idCertData.getIDCertStoreAccessPassword(), 
					idCertData.getIDCertPrivateKeyAccessPassword());
			if (keyEntry == null) {
				return result.endEncoding(-1,"Invalid arguments");
			}

			// A null return from the helper means the entry was not stored, and the key store is
			// then not written back.
			if (ksHandler.addPrivateKeyEntryToKS(ks, keyEntry, invIdCertEntry.getIDCertAliasName()) == null) {
				return result.endEncoding(-1,"Invalid arguments");
			}
			ksHandler.updateKS(ks, storeInfo);
			
		} catch(TMClientLibException e) {
			return result.endEncoding(-1,e.getMessage());
		}
		return result.endEncoding();
		
	}
	
	/**
	 * Returns identity certificates whose notAfter is strictly before the requested Date. Entries
	 * that cannot be read are logged and skipped, while a missing helper aborts the request.
	 */
	public String getExpiringIdentityCertificates(String a_Request) {
		TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
		TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
		
		decoder.buildObjectList(a_Request);
		
		Date notValidAfterDate = decoder.getObjectOfType(Date.class, true);
		if (notValidAfterDate == null)
			return encoder.endEncoding(-1,"Invalid arguments");
		
		TMClientInventory inventory = loadInventory(encoder, READ_ONLY_ACCESS);
		if (inventory == null)
			return encoder.getEncoded();
		
		Object idcerts[] = inventory.getObjectArrayList(new TMClientInventory_IDCert());
		if (idcerts == null || idcerts.length == 0)
			return encoder.endEncoding(-1,"Trust management inventory contains no identity certificates");
		
		Date expires;
		
		for (int i = 0; i < idcerts.length; ++i) {
			TMClientInventory_IDCert invIdCert = (TMClientInventory_IDCert) idcerts[i];
			IDCertData idCertData = new IDCertData();  
			idCertData.setIDCertPurpose(invIdCert.createCertStorePurposeObj());
			idCertData.setStoreDetails(invIdCert.createStoreDetails());
			idCertData.setIDCertAlias(invIdCert.getIDCertAliasName());
			idCertData.setRefName(invIdCert.getRefName());
			idCertData.setParentIDCert(invIdCert.getParentIDCert());
			idCertData.setCertificateNotExist(invIdCert.getCertificateNotExist());
			
			if(idCertData.getParentIDCert() != null)
			{
				String serviceID = invIdCert.getServiceID();
				int certificateNumber = Integer.parseInt(serviceID.substring(serviceID.lastIndexOf("_") + 1));
				idCertData.setCertificateNumber(certificateNumber);
			}
				
			
			TMStoreDetails storeInfo = invIdCert.createStoreDetails();
			KeyStoreHelper ksHandler = null;
			try {
				ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
			} catch(TMClientLibException e) {
				return encoder.endEncoding(-1,e.getMessage());
			}
			
			IDCert idCert = null;
			Object ks = null;
			String idCertAlias = invIdCert.getIDCertAliasName();
			try {
				ks = ksHandler.getKS(storeInfo);
				if (ks == null)
					continue;
				idCert = ksHandler.getIDCert(ks, idCertAlias);
				// An unreadable alias skips the entry; a helper exception is caught below and
				// likewise only drops that entry.
				if (idCert == null) {
					s_Logger.error("getExpiringIdentityCertificates: error reading Id Cert alias idCertAlias : " + idCertAlias);
					continue;
				}
				expires = idCert.getIDCert().getX509CertData().getNotAfter();
				// The test is strict: with a cut-off of midnight on a given day, a certificate
				// that expires at exactly that instant is not returned.
				if (expires.before(notValidAfterDate)) {
					idCertData.setIDCertBase64Text(idCert.getCertData());
					encoder.encodeObject(idCertData);
				}
			} catch(TMClientLibException e) {
				s_Logger.error("Exception encountered checking for expiring identity certificates: " +
						e.getMessage());
			}

			
		}
		return encoder.endEncoding();
	}
	
	/**
	 * Like the identity version, but for all signer stores. Any store that cannot be opened or
	 * listed fails the whole request, not just that store.
	 */
	public String getExpiringSignerCertificates(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
		TMServiceRequestEncoderDecoder response =  new TMServiceRequestEncoderDecoder();
		
		request.buildObjectList(a_Request);
		Date notValidAfterDate = request.getObjectOfType(Date.class, true);
		
		if (notValidAfterDate == null)
			return response.endEncoding(-1,"Invalid arguments");
		
		// Load client inventory
		
		TMClientInventory inventory = loadInventory(response, READ_ONLY_ACCESS);
		if (inventory == null)
			return response.getEncoded();
		
		// An inventory with no signer stores gives a success reply with no objects.
		for (TMClientInventory_SignerStore signerStore : inventory.getTSignerStores()) {
			TMStoreDetails storeInfo = signerStore.createStoreDetails();
			Object ks = null;
			ArrayList<SignerCert> signerCerts = null;
			
			try {
				KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(storeInfo.getStoreType());
				ks = ksHandler.getKS(storeInfo);
				// An error here discards everything already encoded, because the reply is ended
				// with the error status.
				if (ks == null)
					return response.endEncoding(-1,"Trust management inventory is corrupt");
				signerCerts = ksHandler.getAllSignerCertsFromKS(ks);
				if (signerCerts != null) {	
					for (SignerCert cert : signerCerts) {
						SignerCertData certData = cert.getSignerCertData();
						certData.setStoreDetails(storeInfo);
						Date expires = cert.getX509CertData().getNotAfter();
						// Certificates expiring at exactly notValidAfterDate are excluded, because
						// Date.before is strict.
						if (expires.before(notValidAfterDate)) {
							response.encodeObject(certData);
						}
					}
				} else {
					return response.endEncoding(-1,"Trust management inventory is corrupt");
				}
			} catch(TMClientLibException e) {
				return response.endEncoding(-1,e.getMessage());
			}
		}
		
		return response.endEncoding();
	}
	
	
	/**
	 * The first IDCertImpl taken from the request is used as the existing certificate (its alias
	 * is logged) and the second as the replacement. Cluster data chooses CA reissue; otherwise the
	 * content of the new certificate picks the PKCS#12 path or the CSR path.
	 */
	public String replaceIDCert(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert oldCert = null;
        IDCert newCert = null;
        UpdateClusterData updateClusterData = null;
        String oldAlias = null;
        
        try {
	        // Only TMClientLibException and IllegalArgumentException are turned into error
	        // replies; other runtime exceptions from the decoder or processor reach the caller.
	        oldCert = request.getObjectOfType(IDCertImpl.class, true);
	        newCert = request.getObjectOfType(IDCertImpl.class, true);
	        updateClusterData = request.getObjectOfType(UpdateClusterData.class, true);
	        
	        if (oldCert == null || newCert == null) {
	        	s_Logger.error("************** THE OLDCERT or NEWCERT are NULL while replacing certificate");
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
		    oldAlias = oldCert.getIDCertAlias();
		    // With cluster data present, its SCEP fields override the processor's properties for
		    // this call only; the finally block restores the original object even if reissue
		    // throws.
		    if (updateClusterData != null) {
		    	Properties oldProps = m_CrdProcessor.getTMClientProps();
		    	Properties newProps = populateProperties(updateClusterData, oldProps);
		    	// The overridden properties are in effect only for the reissue call. The original
		    	// object is put back when the call returns or throws.
		    	m_CrdProcessor.setTMClientProps(newProps);
		    	s_Logger.info("********************Replacing certificate for service alias "
						+ oldAlias + " with System Manager CA signed certificate");
		    	try {
		    		m_CrdProcessor.reissueCertificate(updateClusterData, oldCert, newCert);
		    	} finally {
		    		m_CrdProcessor.setTMClientProps(oldProps);
		    	}
		    } else { 
		    	// A PKCS#12 store takes priority; a non-empty base64 certificate list is tried
		    	// only when no store is given.
		    	if (newCert.getBase64EncodedPKCS12Store() != null) {
		    		s_Logger.info("********************Replacing certificate for service alias "
							+ oldAlias + " with external CA signed certificate from a PKCS#12 store");
		    		
		    		m_CrdProcessor.replaceCertificate(oldCert, newCert);
		    	}
		    	else if (newCert.getCertificateBase64List() != null && !newCert.getCertificateBase64List().isEmpty()) {
		    		s_Logger.info("********************Replacing certificate for service alias "
							+ oldAlias + " with external CA signed certificate generated from a CSR");
		    		
		    		// Neither a PKCS#12 store nor any certificates means nothing to install, which
		    		// is answered with an error naming the alias.
		    		m_CrdProcessor.replaceCertificateCSR(oldCert, newCert);
		    	}
		    	else {
		    		s_Logger.error("************** Invalid arguments for cert replacement");
		    		return response.endEncoding(-1,"Invalid arguments. Service alias " + oldAlias);
		    	}
		    }
        } catch(TMClientLibException e) {
            // oldAlias is still null if decoding failed before the alias was read, so the log may
            // show null.
            s_Logger.error("Error while replacing Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getMessage());
        } catch (IllegalArgumentException e) {
            s_Logger.error("Error while replacing Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getLocalizedMessage());
        }

        return response.endEncoding();
	}
	
	/**
	 * Follows replaceIDCert step for step, but calls the processor's issue and add operations, so
	 * the new certificate is added instead of replacing the old one.
	 */
	public String addIDCert(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert oldCert = null;
        IDCert newCert = null;
        UpdateClusterData updateClusterData = null;
        String oldAlias = null;
        
        try {
	        oldCert = request.getObjectOfType(IDCertImpl.class, true);
	        newCert = request.getObjectOfType(IDCertImpl.class, true);
	        updateClusterData = request.getObjectOfType(UpdateClusterData.class, true);
	        
	        if (oldCert == null || newCert == null) {
	        	s_Logger.error("************** THE OLDCERT or NEWCERT are NULL while adding certificate");
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
		    oldAlias = oldCert.getIDCertAlias();
		    // The processor's properties are shared state; they are swapped in for
		    // issueCertificate and put back afterwards, whatever happens.
		    if (updateClusterData != null) {
		    	Properties oldProps = m_CrdProcessor.getTMClientProps();
		    	Properties newProps = populateProperties(updateClusterData, oldProps);
		    	// Overrides apply to issueCertificate only. The original properties are restored
		    	// afterwards, also when it throws.
		    	m_CrdProcessor.setTMClientProps(newProps);
		    	s_Logger.info("********************Adding certificate for service alias "
						+ oldAlias + " with System Manager CA signed certificate");
		    	try {
		    		m_CrdProcessor.issueCertificate(updateClusterData, oldCert, newCert);
		    	} finally {
		    		m_CrdProcessor.setTMClientProps(oldProps);
		    	}
		    } else { 
		    	if (newCert.getBase64EncodedPKCS12Store() != null) {
		    		s_Logger.info("********************Adding certificate for service alias "
							+ oldAlias + " with external CA signed certificate from a PKCS#12 store");
		    		
		    		m_CrdProcessor.addCertificate(oldCert, newCert);
		    	}
		    	else if (newCert.getCertificateBase64List() != null && !newCert.getCertificateBase64List().isEmpty()) {
		    		s_Logger.info("********************Adding certificate for service alias "
							+ oldAlias + " with external CA signed certificate generated from a CSR");
		    		
		    		m_CrdProcessor.addCertificateCSR(oldCert, newCert);
		    	}
		    	else {
		    		s_Logger.error("************** Invalid arguments for adding cert");
		    		return response.endEncoding(-1,"Invalid arguments. Service alias " + oldAlias);
		    	}
		    }
        } catch(TMClientLibException e) {
            s_Logger.error("Error while adding Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getMessage());
        } catch (IllegalArgumentException e) {
            s_Logger.error("Error while adding Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getLocalizedMessage());
        }

        return response.endEncoding();
	}
	
	/**
	 * Needs one IDCertImpl in the request and passes it straight to the processor; errors from the
	 * processor become error replies.
	 */
	public String removeIDCert(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert oldCert = null;
        String oldAlias = null;
        
        try {
	        oldCert = request.getObjectOfType(IDCertImpl.class, true);

	        if (oldCert == null) {
	        	s_Logger.error("Error while removing Certificate for service alias " + oldAlias + ". Certificate to remove is null.");	        	
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
	        m_CrdProcessor.removeCertificate(oldCert);
		    
        } catch(TMClientLibException e) {
            s_Logger.error("Error while removing Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getMessage());
        } catch (IllegalArgumentException e) {
            s_Logger.error("Error while removing Certificate for service alias " + oldAlias, e);
            return response.endEncoding(-1,e.getLocalizedMessage());
        }

        return response.endEncoding();
	}
	
	/**
	 * Builds a Properties object that uses a_Props as its defaults and sets only the non-null SCEP
	 * fields of the cluster data. For example, with only the URL set, getProperty(PROP_SCEPURL)
	 * returns the new URL while getProperty(PROP_SCEPPORT) falls back to the old port.
	 */
	private Properties populateProperties(UpdateClusterData a_ClusterData, Properties a_Props) {
        // Using the defaults constructor leaves a_Props itself unchanged, so the caller can
        // restore it afterwards.
        Properties props = new Properties(a_Props);
        
        if (a_ClusterData.getScepURL() != null) {
            props.setProperty(PROP_SCEPURL, a_ClusterData.getScepURL());
        }
        if (a_ClusterData.getScepPort() != null) {
            props.setProperty(PROP_SCEPPORT, a_ClusterData.getScepPort());
        }
        if (a_ClusterData.getScepPath() != null) {
            props.setProperty(PROP_SCEPPATH, a_ClusterData.getScepPath());
        }
        if (a_ClusterData.getScepPassword() != null) {
            props.setProperty(PROP_SCEPPASSWORD, a_ClusterData.getScepPassword());
        }
        if (a_ClusterData.getScepCAFP() != null) {
       		props.setProperty(PROP_SCEPCA_FP, a_ClusterData.getScepCAFP());	
        }
        
        return props;
	}
	
	/**
	 * Wraps updateWithoutGroundingException and turns its checked exception into an encoded error.
	 */
	public String update(String a_Request) {
		
		try {
		updateWithoutGroundingException(a_Request);
		} catch (TMClientLibException e) {
			return retError(e.getMessage());
		}
		
        return retOK("Cluster was updated succsfully");
	}
	
	/**
	 * Runs processCRD, with SCEP overrides taken from the request's cluster data when present;
	 * failures are thrown rather than encoded. A request without cluster data runs processCRD on
	 * the current properties.
	 */
	public void updateWithoutGroundingException(String a_Request) throws TMClientLibException {

        TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        UpdateClusterData updateClusterData = request.getObjectOfType(UpdateClusterData.class, true);
        
        if (updateClusterData != null) {
        	Properties oldProps = m_CrdProcessor.getTMClientProps();
        	Properties newProps = populateProperties(updateClusterData, oldProps);
        	m_CrdProcessor.setTMClientProps(newProps);
        	try {
        		m_CrdProcessor.processCRD();
        	} finally {
        		// Restores the caller's original properties once processCRD returns or throws.
        		m_CrdProcessor.setTMClientProps(oldProps);
        	}
        } else {
        	m_CrdProcessor.processCRD();
        }
	}
	
	// Deprecated operations below are no longer supported and return null
	
	@Override
	@Deprecated
	public String genCSRManualEnrollment(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String getPendingCSRList(String a_Request) {
		
		return null;
	}
	
	@Deprecated
	public String enrollIDCert_Manual(String a_Request){
		
		return null;
	} 
	
	@Deprecated
	public String deletePendingCSR(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String deletePendingSCEPReq(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String enrollIDCert_SCEP(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String getPendingSCEPRequestList(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String poll_PendingSCEPRequests(String a_Request) {
		return null;
	}
	
	@Deprecated
	public String processCertRequirementDoc(String a_Request) {
		return null;
	}

	@Deprecated
	public String checkUpdateNeeded(String a_Request) {
		return null;
	}

	// Private helpers
	
	private TMClientInventory loadInventory(TMServiceRequestEncoderDecoder a_Codec, boolean a_ReadOnly) {
		// Ends a_Codec with the load error and returns null, so callers check for null and return
		// a_Codec.getEncoded() without encoding anything more.
		try {
			return loadInventory(a_ReadOnly);
		} catch (TMClientLibException e) {
			a_Codec.endEncoding(-1,e.getMessage());
			return null;
		}
	}
	
	/**
	 * Builds the inventory from the install directory and passes the negated read-only flag to
	 * Load; a false return becomes a TMClientLibException.
	 */
	private TMClientInventory loadInventory(boolean a_ReadOnly) throws TMClientLibException {
		TMClientInventory inventory = new TMClientInventory(getInstallDir(), null);
		
		if(!inventory.Load(!a_ReadOnly))
			throw new TMClientLibException("Exception occurred while loading TM inventory file.");
		
		return inventory; 
	}

	/**
	 * Asks the processor for a CSR for the existing certificate, using the second certificate from
	 * the request as the new one. The CSR text is encoded as the only result object.
	 */
	@Override
	public String generateCSR(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert oldCert = null;
        IDCert newCert = null;
        String oldAlias = null;
        
        try {
	        oldCert = request.getObjectOfType(IDCertImpl.class, true);
	        newCert = request.getObjectOfType(IDCertImpl.class, true);
	        
	        if (oldCert == null || newCert == null) {
	        	s_Logger.error("************** THE OLDCERT or NEWCERT are NULL while generating certificate signing request");
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
		    oldAlias = oldCert.getIDCertAlias();
		    s_Logger.info("******************** Generating certificate signing request for service alias " + oldAlias);
		    String csr = m_CrdProcessor.generateCSR(oldCert, newCert);
		    // The CSR is encoded only after generateCSR returns; when it throws, the reply holds
		    // just the error.
		    response.encodeObject(csr);
		} catch(TMClientLibException e) {
		    s_Logger.error("**************Error while generating certificate signing request for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getMessage());
		} catch (IllegalArgumentException e) {
		    s_Logger.error("**************Error while generating certificate signing request for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getLocalizedMessage());
		}
		
		return response.endEncoding();
	}

	/**
	 * Same flow as generateCSR, but calls the processor's generateCSRForAdd, so the CSR is for
	 * adding a certificate instead of replacing one.
	 */
	@Override
	public String generateCSRForAdd(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert oldCert = null;
        IDCert newCert = null;
        String oldAlias = null;
        
        try {
	        oldCert = request.getObjectOfType(IDCertImpl.class, true);
	        newCert = request.getObjectOfType(IDCertImpl.class, true);
	        
	        if (oldCert == null || newCert == null) {
	        	s_Logger.error("************** THE OLDCERT or NEWCERT are NULL while generating certificate signing request for adding new certificate.");
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
		    oldAlias = oldCert.getIDCertAlias();
		    s_Logger.info("******************** Generating certificate signing request for adding new certificate for service alias " + oldAlias);
		    String csr = m_CrdProcessor.generateCSRForAdd(oldCert, newCert);
		    response.encodeObject(csr);
		} catch(TMClientLibException e) {
		    s_Logger.error("**************Error while generating certificate signing request for adding new certificate for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getMessage());
		} catch (IllegalArgumentException e) {
		    s_Logger.error("**************Error while generating certificate signing request for adding new certificate for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getLocalizedMessage());
		}
		
		return response.endEncoding();
	}

	/**
	 * Takes the single IDCertImpl from the request and has the processor make it the default
	 * certificate for its service; the success reply carries no objects.
	 */
	@Override
	public String makeCertDefault(String a_Request) {
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();
        request.buildObjectList(a_Request);
        IDCert cert = null;
        String oldAlias = null;
        
        try {
	        cert = request.getObjectOfType(IDCertImpl.class, true);
	        
	        if (cert == null) {
	        	s_Logger.error("************** THE certificate is NULL while making a certificate as default certificate for service.");
	        	return response.endEncoding(-1,"Invalid arguments");
	        }
	        
		    oldAlias = cert.getIDCertAlias();
		    s_Logger.info("******************** Making certificate as default certificate for service alias " + oldAlias);
		    m_CrdProcessor.makeCertificateDefault(cert);
		} catch(TMClientLibException e) {
		    s_Logger.error("**************Error while making certificate as default certificate for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getMessage());
		} catch (IllegalArgumentException e) {
		    s_Logger.error("**************Error while making certificate as default certificate for service alias " + oldAlias, e);
		    return response.endEncoding(-1,e.getLocalizedMessage());
		}
		
		return response.endEncoding();
	}
}
