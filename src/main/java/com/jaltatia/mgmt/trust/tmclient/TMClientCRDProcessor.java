/*
 * Turns three XML requirement documents (a TM document, a partial service list and an input
 * document) into per-node certificate work for a script-processing request object. The documents
 * are found through client properties, read from disk or the classpath, parsed, and indexed into
 * shared state: CA signer certificates fetched over SCEP, service descriptors by service ID, trust
 * store descriptors by name, and a list of identity-certificate initializers. Each public
 * operation (full processing, issue, reissue, replace, add, remove, CSR generation, making a
 * certificate default) first rebuilds that state, then walks the topology's nodes and hands a
 * node-specific copy of the matching initializer to the script processor. initialize(topology,
 * helper) must run before any of them: it installs the JCE provider, creates the script processor
 * with the current listener and stores the topology that the node loops read.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelper;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelperJKSImpl;
import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.data.CRDTMClientHandler;
import com.jaltatia.mgmt.trust.data.TMClientIDCertCRD;
import com.jaltatia.mgmt.trust.data.TMClientInstanceData;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientTrustStoreCRD;
import com.jaltatia.mgmt.trust.data.TMClusterDetails;
import com.jaltatia.mgmt.trust.data.TMNodeDetails;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCADescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertProfileDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertStoreDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDDocument;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDIDCertInit;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDInput;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDInputDocument;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDPartialDocument;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceCertProfile;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceList;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTMClientInitSCEP;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTMClientInitTrustStore;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTrustStorePurpose;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CertSubjectAltName;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventImpl;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;
import com.jaltatia.mgmt.trust.util.TMUtils;
import com.jaltatia.mgmt.trust.util.ValidateTMDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Builds on TMClientInstance for client properties, instance ID, install directory and key store
 * helper registration; instances come from createInstance because the constructor is protected.
 */
public class TMClientCRDProcessor extends TMClientInstance {
	private static Logger s_Logger = LogEventCode.getLogger();

	/**
	 * Wraps the parsed TM document. Every lookup of key stores, trust stores, CA descriptors and
	 * certificate profiles goes through it, so processCRD or one of the public operations must set
	 * it before any lookup runs.
	 */
	protected CRDTMClientHandler m_TMCRDHandler = null;
	/**
	 * Maps a CA internal name to the signer certificates fetched over SCEP for that CA. processCAs
	 * rebuilds it from scratch on each run, and a later input entry with the same CA name
	 * overwrites the earlier list.
	 */
	protected HashMap <String, ArrayList<SignerCert>> m_SCEPCAList = null;
	/**
	 * Maps a service ID to its descriptor from the partial document. Every initializer loop
	 * resolves its service here and skips an initializer whose ID is absent.
	 */
	protected HashMap <String, CRDServiceDescriptor> m_SVCMap = null;
	/**
	 * Holds identity-certificate initializers in input-document order. Each node loop copies an
	 * entry before filling in node values, so the stored entry stays an unmodified template for
	 * the next node.
	 */
	protected List<CRDIDCertInit> m_InputListIDCertInit = new ArrayList<CRDIDCertInit>();
	/**
	 * Maps a trust store name to its CRD wrapper, with matching services and a fallback password
	 * filled in by processTrustStores.
	 */
	protected HashMap <String, TMClientTrustStoreCRD> m_TMTrustStoreCRDMap = null;
	/**
	 * Receives every prepared CRD object; all key store, trust store, enrollment and CSR work is
	 * delegated to it.
	 */
	protected TMClientSCRIPTServiceRequest m_TMClientScriptProcessor = null;
	/**
	 * Passed to the script processor when initialize creates it, and notified by
	 * makeCertificateDefault. It must be set before initialize for the script processor to receive
	 * it.
	 */
	private TrustServiceEventListener m_Listener;
	private Map<String, String> m_ServiceTrust; 

	/**
	 * Directory of the first CRD opened from disk. PKCS12 files and other resources named in a CRD
	 * are resolved against it.
	 */
	private String m_CrdDir = null;
	/**
	 * Set after the first successful initialize(topology, helper), so later calls skip provider,
	 * script processor and helper setup.
	 */
	private boolean m_InitDone = false;
	/**
	 * Source of the node list for every public operation. initialize replaces it on each call,
	 * even when setup has already run.
	 */
	private TMTopologyDetails m_TMTopology = null;
	
	/**
	 * Protected so that callers go through createInstance, which sets the instance ID and
	 * properties that initialize reads.
	 */
	protected TMClientCRDProcessor(){
		
	}
	
	public void setTrustServiceEventListener(TrustServiceEventListener a_Listener) {
		m_Listener = a_Listener;
	}
	
	/**
	 * Installs the provider and creates the script processor. When the helper-class property is
	 * set, it loads that class with the system class loader, checks that it implements
	 * KeyStoreHelper, instantiates it through its no-argument constructor and registers it. Each
	 * failure is rethrown as TMClientLibException, keeping only the cause's message.
	 */
	protected void initialize() throws TMClientLibException{
		Properties prop = getTMClientProps();
		
		initializeSecurityProviders();
		initializeScriptProcessor();

		if (prop.getProperty(PROP_KSHELPERCLASS) != null) {
			ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
			
			Class<?> ksHelperClass = null;
			KeyStoreHelper ksHelper = null;
			
			try {
				ksHelperClass = sysClassLoader.loadClass(prop.getProperty(PROP_KSHELPERCLASS));
			}
			catch (ClassNotFoundException e) {
				throw new TMClientLibException("Failed to load " + prop.getProperty(PROP_KSHELPERCLASS) + ", Reason " + e.getMessage());
			}
			
			// isAssignableFrom rejects a class that loads but does not implement KeyStoreHelper,
			// before the cast below could fail with a ClassCastException.
			if ((KeyStoreHelper.class.isAssignableFrom(ksHelperClass)) == false) {
				throw new TMClientLibException("KeyStore helper class"+ prop.getProperty(PROP_KSHELPERCLASS) + "does not implement required interfaces");
			}
			
			try{
				// Class.newInstance needs an accessible no-argument constructor. Any exception it
				// raises, including one thrown by that constructor, becomes a TMClientLibException
				// carrying only the message.
				ksHelper = (KeyStoreHelper) ksHelperClass.newInstance();
			}
			catch (Exception e) {
				throw new TMClientLibException(e.getMessage());
			} 

			registerKeyStoreHelper(ksHelper);
		}
	}
	
	/**
	 * Uses m_Listener as it stands at this moment; a listener set afterwards through
	 * setTrustServiceEventListener is not passed to this processor by this class.
	 */
	private void initializeScriptProcessor(){
		m_TMClientScriptProcessor = TMClientFactory.createInstanceTMClientSCRIPTServiceRequest(m_Listener);
		m_TMClientScriptProcessor.setTMClientInstanceID(getTMClientInstanceID());
	}
	
	private  void initializeSecurityProviders(){
		// Security.addProvider returns -1 and changes nothing when a provider with the same name
		// is already installed, so repeated initialization does not stack providers.
		Security.addProvider(new TMJCEProvider());
	}
	
	/**
	 * Opens a CRD by name. A readable regular file wins; otherwise the name is tried as a
	 * system-classloader resource and then as a resource of this class. The caller owns the
	 * returned stream and must close it, and a name found nowhere raises TMClientLibException.
	 */
	private InputStream loadCRD(String a_CrdName) throws TMClientLibException{
		InputStream is = null;
		File tmclientXML = new File(a_CrdName);
		
		if(tmclientXML.isFile()==true && tmclientXML.canRead()==true ){
			try {
				is = new FileInputStream(tmclientXML);
				// Only the first CRD opened from disk fixes m_CrdDir. For example, loading
				// conf/tm.xml and then other/svc.xml leaves it at conf.
				if(m_CrdDir == null) {
					// getParent returns null for a bare name such as tm.xml, so m_CrdDir stays
					// null and a later disk load can still set it.
					m_CrdDir = tmclientXML.getParent();
					s_Logger.info("CRD " + a_CrdName + " Loaded from " + m_CrdDir);
				}
			}catch (FileNotFoundException e) {
				throw new TMClientLibException("Failed to load CRD " + a_CrdName + " Reason : " + e.getMessage()) ;
			}

			
		} 
		else{
			s_Logger.info("Could not load CRD " + a_CrdName + " as file, trying to load as resource");
			s_Logger.info("Trying to load CRD using system classloader");
			
			is = ClassLoader.getSystemResourceAsStream(a_CrdName);
			if(is==null){
				s_Logger.info("Failed to find CRD using system class loader, trying TMClientCRDProcessor class loader");
				// Class.getResourceAsStream resolves a name without a leading slash relative to
				// this class's package, unlike the system class loader lookup before it.
				is=TMClientCRDProcessor.class.getResourceAsStream(a_CrdName);
			}
		}
		
		if(is==null)
			throw new TMClientLibException("Failed to load CRD Resource " + a_CrdName ) ;
		return is;
	}
	
	/**
	 * Opens a file referenced from a CRD, such as a PKCS12 keystore. It looks first under
	 * m_CrdDir, or relative to the working directory when no CRD came from disk, and then on the
	 * classpath. Not finding it raises TMClientLibException.
	 */
	protected InputStream loadCRDResource(String a_CrdResourceName) throws TMClientLibException{
		InputStream is = null;
		File resource;
		
		if(m_CrdDir != null)
			resource = new File(m_CrdDir, a_CrdResourceName);
		else
			resource = new File(a_CrdResourceName);
		
		if(resource.isFile()==true && resource.canRead()==true ){
			try {
				is = new FileInputStream(resource);
			}catch (FileNotFoundException e) {
				throw new TMClientLibException("Failed to load CRD Resource " + a_CrdResourceName + " Reason : " + e.getMessage()) ;
			}
		} 
		else{
			// The leading slash makes the class-based lookup below search from the classpath root
			// instead of this class's package. The rewritten name also appears in the log and
			// error text.
			a_CrdResourceName = "/" + a_CrdResourceName;
			
			s_Logger.info("Could not load CRD Resource " + a_CrdResourceName + " as file, trying to load as resource");
			s_Logger.info("Trying to load CRD using system classloader");
			
			is = ClassLoader.getSystemResourceAsStream(a_CrdResourceName);
			if(is==null){
				s_Logger.info("Failed to find CRD using system class loader, trying TMClientCRDProcessor class loader");
				is=TMClientCRDProcessor.class.getResourceAsStream(a_CrdResourceName);
				if(is==null){
					throw new TMClientLibException("Failed to load CRD Resource " + a_CrdResourceName ) ;
				}
			}
		}
		
		return is;
	}
	
	/**
	 * Load and process CRD files 
	 * 	 
	 * @throws TMClientLibException
	 */
	private void processTrustedCerts() throws TMClientLibException{
		// Rebuilds the CA lists, service map and initializer list from the three documents named
		// by properties. Unlike the private processCRD, it does not call processTrustStores: it
		// resets m_TMTrustStoreCRDMap to an empty map and never fills it.
		Properties prop = getTMClientProps();
	
		String crdTMFileName = prop.getProperty(PROP_CRD);
		String crdSVCFileName = prop.getProperty(PROP_SVCCRD);
		String crdInputFileName = prop.getProperty(PROP_INPUTCRD);
		
		// All three names are required. The message shows each value, so the missing one appears
		// as null.
		if(crdTMFileName == null || crdSVCFileName == null || crdInputFileName == null )
			throw new TMClientLibException("TMClient missing properties : CRD File Names TM:"+ crdTMFileName+ ",SVC:"+ crdSVCFileName +",INPUT:"+crdInputFileName);
		
		CRDDocument crdDoc = null;
		CRDPartialDocument crdPartialDoc = null;
		CRDInputDocument crdInputDoc = null;

		// All three streams open before parsing and close through try-with-resources. A failure
		// opening or parsing any one of them closes those already open and surfaces as a single
		// TMClientLibException.
		try (InputStream tmStream = loadCRD(crdTMFileName); InputStream svcStream = loadCRD(crdSVCFileName);
				InputStream inputStream = loadCRD(crdInputFileName)) {
			crdDoc = CRDDocument.Factory.parse(tmStream);
			crdPartialDoc = CRDPartialDocument.Factory.parse(svcStream);
			crdInputDoc = CRDInputDocument.Factory.parse(inputStream);
		} 
		catch (Exception e) {
			throw new TMClientLibException("Failed to load CRD " +" Reason : " +  e.getMessage());
		}  

		// When the TM document has no CRD element, the method returns early and leaves the maps
		// and initializer list from any earlier run in place.
		if (crdDoc.getCRD() == null) {
			s_Logger.info("No CRD data");
			return;
		}
		
		m_TMCRDHandler = CRDTMClientHandler.createInstance(crdDoc.getCRD());

		CRDInput crdInput = crdInputDoc.getCRDInput();
		
		// With no input section, every step below is skipped, although m_TMCRDHandler has already
		// been replaced by the new document.
		if (crdInput == null) {
			s_Logger.info("CRD input file doesnot contain any input data");
			return;
		}
		
		// Process Certificate Authorities
		processCAs(crdInput);
		
		// Create trust store entries from CRD
		m_TMTrustStoreCRDMap = new HashMap <String , TMClientTrustStoreCRD> ();

		// The service map must exist before any initializer loop runs, because each loop resolves
		// its service through it.
		processServiceMap(crdPartialDoc);
		
		// Process node level certificate creation requirements
		processCertificateInitializers(crdInput);
		
		return ;
	}

	/**
	 * Rebuilds m_SVCMap keyed by service ID. With no service list the map stays empty, and every
	 * initializer is later skipped for lack of a service profile; when IDs repeat, the last
	 * descriptor wins.
	 */
	private void processServiceMap(CRDPartialDocument a_CrdPartial) {
		
		m_SVCMap = new HashMap <String , CRDServiceDescriptor> ();
 	 	m_ServiceTrust = new HashMap <String, String>(); 
		CRDServiceList serviceList = a_CrdPartial.getCRDPartial();
		
		CRDServiceDescriptor[] serviceDescriptorList = null;
		 
		if(serviceList != null)
			serviceDescriptorList = serviceList.getServiceArray();


		if(serviceDescriptorList == null || serviceDescriptorList.length == 0){
			s_Logger.info("Service list is empty no new identity certificates will be created");
			return ;
		
		}
	 	
	 	for (CRDServiceDescriptor sd : serviceDescriptorList) {
	 	 		m_SVCMap.put(sd.getServiceID(), sd);
	 		}
	 	
	}
	

	
	/**
	 * Process the upload crd files
	 * 
	 * @param a_CrdDoc
	 * @param a_CrdPartialDoc
	 * @param a_CrdInputDoc
	 * @throws TMClientLibException
	 */
	private void processCRD(CRDDocument a_CrdDoc, CRDPartialDocument a_CrdPartialDoc, CRDInputDocument a_CrdInputDoc) throws TMClientLibException {	
		// Uses the same early returns as processTrustedCerts. The call order below matters:
		// processCAs needs m_TMCRDHandler for CA descriptors, and processTrustStores reads both
		// m_SVCMap and m_SCEPCAList, so it must follow processCAs and processServiceMap.
		if (a_CrdDoc.getCRD() == null) {
			s_Logger.info("No CRD data");
			return;
		}
		
		m_TMCRDHandler = CRDTMClientHandler.createInstance(a_CrdDoc.getCRD());

		CRDInput crdInput = a_CrdInputDoc.getCRDInput();
		
		if (crdInput == null) {
			s_Logger.info("CRD input file doesnot contain any input data");
			return;
		}
		
		// Process Certificate Authorities
		processCAs(crdInput);
		
 	 	processServiceMap(a_CrdPartialDoc);
		
		processTrustStores();
		//Process the CRD and add to the m_InputListIDCertInit.
		processCertificateInitializers(crdInput);
	}

	/***
	 * Stores the CRD data corresponding to each trustStore in the  m_TMTrustStoreCRDMap 
	 * Keeps a record of the SCEP certs created for this trustStore
	 * @throws TMClientLibException
	 */
	private void processTrustStores() throws TMClientLibException {
			// The map is reset before the size check, so it ends up empty when the TM document
			// declares no trust stores.
			m_TMTrustStoreCRDMap = new HashMap <String , TMClientTrustStoreCRD> ();

	 		// Nothing to create if there are no keystores
			if (m_TMCRDHandler.getCRDCertStoreDescriptor_TRUST().size() == 0) {
				return;
			}
			
			// Get cluster attributes (a processor without a topology, such as the SIPAS one, has none)
			TMClusterDetails clusterData = (m_TMTopology == null) ? null : m_TMTopology.getTMCluster();
			
			// For each trust store descriptor, this builds its CRD wrapper, attaches the IDs of
			// services that name it, fills a missing password and queues it with the script
			// processor. It then records it by name and queues every SCEP signer certificate of
			// the CAs whose trust store init entry names this store.
			for(CRDCertStoreDescriptor truststore : m_TMCRDHandler.getCRDCertStoreDescriptor_TRUST()){
				List<CRDTrustStorePurpose> purposes = m_TMCRDHandler.getCRDTrustStorePurposeList();
				List<CRDServiceDescriptor> services =	m_TMCRDHandler.getCRDServiceDescriptorList();
				String clusterPassword = (clusterData == null) ? null : clusterData.getClusterLevelTrustStorePassword();

				TMClientTrustStoreCRD crd = TMClientTrustStoreCRD.getInstance(truststore, purposes, services);

				// retrieve all services that use this trust store
				Set<String>  matchingServices =  new HashSet<String>();

				// Service trust store names are compared case-sensitively here, while the init
				// entries further down match the store name ignoring case.
				for (Map.Entry<String, CRDServiceDescriptor> svcEntry  :  m_SVCMap.entrySet()) {
					if(svcEntry.getValue() != null)
						if(svcEntry.getValue().getServiceTrustStoreName() != null) {
							if(svcEntry.getValue().getServiceTrustStoreName().equals(truststore.getName())) {
								matchingServices.add(svcEntry.getValue().getServiceID());
			}}}

				crd.setServices(matchingServices);
				// Both a null and an empty password fall back to the cluster-level password. For
				// example, an empty CRD password on a topology whose cluster defines a trust store
				// password takes that value; without a topology it becomes null.
				if(crd.getStorePassword() == null || crd.getStorePassword().length()==0)
					crd.setStorePassword(clusterPassword);

				//Prepare the script for generating the trustStoreString of the trustStore
				m_TMClientScriptProcessor.addSignerCert((SignerCert) null, crd);
				
					// Keyed by descriptor name, so a second descriptor with the same name replaces
					// the first in the map, although both were already queued with the script
					// processor.
					m_TMTrustStoreCRDMap.put(truststore.getName(), crd);
				
				
				List<CRDTMClientInitTrustStore> trustStoreInitList = m_TMCRDHandler.getCRDTMClientInitTrustStore();
				
				if(trustStoreInitList == null)
					continue;
				
				for(CRDTMClientInitTrustStore trustStoreInitParams :trustStoreInitList){
					if(trustStoreInitParams.getTrustStoreName() != null){
						if(trustStoreInitParams.getTrustStoreName().equalsIgnoreCase(truststore.getName())){
							String caName =  trustStoreInitParams.getCaInternalName();
							// m_SCEPCAList only holds CAs that processCAs fetched. An init entry
							// for a CA with no SCEP host therefore finds nothing and adds no
							// signer certificates.
							List<SignerCert>  caCert = m_SCEPCAList.get(caName);
							if(caCert==null || caCert.size()==0){
								continue;
							}
							Iterator<SignerCert> iter = caCert.iterator();
							while(iter.hasNext()){
								SignerCert certificate =  iter.next();
								//Prepare the script for generating the trustStoreString of the trustStore 
								m_TMClientScriptProcessor.addSignerCert(certificate, crd);
							}
						}}}}
			 		
		
		}

	/***
	 * Processes all the entries of INPUTTRUSTSTORE tag in the CRDInput file and stores them in the  m_SCEPCAList 
	 * corresponding to each CAInternalName. The entries in the INPUTTRUSTSTORE can either define a caInternalName(existing
	 * CA import trust store) or a SCEP URL(new CA import trust store).
	 * Imports the trust store if SCEP URL is present and adds it in m_SCEPCAList.
	 * 
	 * @param a_CrdInput
	 * @throws TMClientLibException
	 */
	private void processCAs(CRDInput a_CrdInput) throws TMClientLibException {
		// Reset on every call, so signer lists never carry over between runs. A SCEP request is
		// made for each input entry that ends up with a host and a known CA descriptor.
		m_SCEPCAList = new HashMap <String, ArrayList<SignerCert>> ();

		Properties prop = getTMClientProps();
		
		String scepURL = prop.getProperty(PROP_SCEPURL);
		String scepPort = prop.getProperty(PROP_SCEPPORT);
		String scepPath = prop.getProperty(PROP_SCEPPATH);
		// A missing property keeps validation on. Only the text true, in any letter case, turns it
		// off, because Boolean.parseBoolean returns false for everything else.
		boolean ignoreCertValidation = Boolean.parseBoolean(prop.getProperty(PROP_IGNORE_CERT_VALIDATION, "false"));
		String sslSocketFactory = prop.getProperty(PROP_SCEP_SSL_SOCKETFACTORY);

		// An empty or missing host, port or path in an entry is filled from the matching property.
		// The fill changes the parsed input document in place.
		for (CRDTMClientInitSCEP inputTruststore : a_CrdInput.getINPUTTRUSTSTOREArray()) {
	 		
			// To create SCEP URL at runtime when the same SCEP URL is used for all input truststores
			if((inputTruststore.getSCEPURLHOST() ==null || inputTruststore.getSCEPURLHOST().length() == 0) && scepURL != null)
				inputTruststore.setSCEPURLHOST(scepURL);

			if((inputTruststore.getSCEPURLPORT() ==null || inputTruststore.getSCEPURLPORT().length() == 0) && scepPort!= null)
				inputTruststore.setSCEPURLPORT(scepPort);
			
			if((inputTruststore.getSCEPURLPATH() ==null || inputTruststore.getSCEPURLPATH().length() == 0) && scepPath != null)
				inputTruststore.setSCEPURLPATH(scepPath);
			
//			If the above URLs are used and invoke the SCEP call that will bring in multiple root CA..
//			Need to retrieve the CA certificate and import them into the trust stores.
			if(inputTruststore.getSCEPURLHOST() == null || inputTruststore.getSCEPURLHOST().length() == 0)
				continue;
			
				//need to create url in ip format ipV4[] or ipV6[]
			 	String scepFullURL = buildScepUrl(inputTruststore);
			 	
			 	// Only entries with a host reach this point; those still without one after the
			 	// property fill were skipped above, so their CA gets no signer list.
			 	String caName = inputTruststore.getCaInternalName();
				 CRDCADescriptor ca =m_TMCRDHandler.getCRDCADescriptor(caName);
				 // A CA name unknown to the TM document is logged and skipped, and no SCEP request
				 // is made for it.
				 if(ca == null){
					 s_Logger.info("CA descriptor not found for "+caName+", Ignoring...");
					 continue;
				 }

				 String  scepId = ca.getCaCertSCEPID();
				 
				 s_Logger.info("Retrieving SCEP ca from " + scepFullURL + ":" + scepId + "\r\n" + "......");
				 
				String scepCaDigest=null;
			 	// An empty digest counts as absent, so retrieveSignerCert_SCEP receives null
			 	// instead of an expected CA digest.
			 	if (inputTruststore.getSCEPCADIGEST() != null &&
				    inputTruststore.getSCEPCADIGEST().length() != 0) { 
					scepCaDigest = inputTruststore.getSCEPCADIGEST();
			 	}

			 	ArrayList<SignerCert> signerList =  m_TMClientScriptProcessor.retrieveSignerCert_SCEP(scepFullURL, scepId,scepCaDigest, ignoreCertValidation, sslSocketFactory);
			 	s_Logger.info("CA internal name is " + caName);
			 	// A later input entry for the same CA name replaces the earlier signer list.
			 	m_SCEPCAList.put(caName, signerList);
			 
		} 
	}
	
	/**
	 * This process CRD at cluster level 
	 * @throws TMClientLibException
	 */
	private void processClusterLevel() throws TMClientLibException{
			// Parses the same three property-named documents as processTrustedCerts, but hands
			// them to the private processCRD, which also builds trust store entries.
			Properties prop = getTMClientProps();
			
			String crdTMFile = prop.getProperty(PROP_CRD);
			String crdSvcFile = prop.getProperty(PROP_SVCCRD);
			String crdInputFile = prop.getProperty(PROP_INPUTCRD);
			
			if(crdTMFile == null || crdSvcFile == null || crdInputFile == null )
				throw new TMClientLibException("TMClient missing properties : CRD File Names TM:"+ crdTMFile+ ",SVC:"+ crdSvcFile +",INPUT:"+crdInputFile);
			
			
			CRDDocument crdDoc = null;
			CRDPartialDocument crdPartialDoc = null;
			CRDInputDocument crdInputDoc = null;
			
			try (InputStream tmStream = loadCRD(crdTMFile); InputStream svcStream = loadCRD(crdSvcFile);
					InputStream inputStream = loadCRD(crdInputFile)) {
				crdDoc = CRDDocument.Factory.parse(tmStream);
				crdPartialDoc = CRDPartialDocument.Factory.parse(svcStream);
				crdInputDoc = CRDInputDocument.Factory.parse(inputStream);
			} 
			catch (Exception e) {
				throw new TMClientLibException("Failed to load CRD " + crdTMFile + " Reason : " +  e.getMessage());
			}  

			processCRD(crdDoc,crdPartialDoc,crdInputDoc);
			
			return ;
		}
	
	
	
	/**
	 * Stores the identity certificate initialization data per service 
	 * @param a_CrdInput
	 */
	private void processCertificateInitializers(CRDInput a_CrdInput) {
		
	 	m_InputListIDCertInit = new ArrayList <CRDIDCertInit> ();
	 	
	 	for (CRDIDCertInit certInit : a_CrdInput.getINPUTIDCertArray())
			m_InputListIDCertInit.add(certInit);
	 	
	}
	
	/**
	 * Joins the host as returned by ValidateTMDetails, a colon, the port and the path with no
	 * separator, so the path must supply its own leading slash. For example, host h, port 8443 and
	 * path /scep give h:8443/scep. A null port or path is appended as the text null.
	 */
	private String buildScepUrl(CRDTMClientInitSCEP a_ScepParams){
		StringBuilder sb = new StringBuilder();
		sb.append(ValidateTMDetails.getIPAddressForURLCreation(a_ScepParams.getSCEPURLHOST()));
		sb.append(":");
		sb.append(a_ScepParams.getSCEPURLPORT());
		sb.append(a_ScepParams.getSCEPURLPATH());
		return sb.toString();
	}
	
	/**
	 * DO the actual reissue of the certificate and store information in To be signed certificate data object
	 * @param a_SCEPDetails
	 * @param a_OldCert
	 * @param a_CertificateData
	 * @param a_Password
	 * @param a_Data
	 * @throws TMClientLibException
	 */
	private void reissueCertificate(UpdateClusterData a_SCEPDetails,IDCert a_OldCert,ToBeSignedCertificateData a_CertificateData,
										String a_Password, TMNodeDetails a_Data) throws TMClientLibException {	

		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
	 	
		// Walks initializers in order and acts on the first one whose service alias equals the old
		// certificate's alias and whose CA has signer certificates. The break below ends the
		// search for this node after one hand-off.
		for(int i = 0; i < m_InputListIDCertInit.size();i++){
			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
			// Works on a copy so that the node substitutions below do not change the template kept
			// in m_InputListIDCertInit for the next node.
			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

			if(svcDesc == null){
				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
				continue;
			}
			
			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

			
			// Each service must name a service certificate profile the handler can return, because
			// that profile's certificate profile name is read on the next line.
			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

			
			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
			
			idCertInitParams.setNodeName(a_Data.getNodeName());
			idCertInitParams.setNodeType(a_Data.getNodeType());		
			
			// getSSCertCN must not be null here. Placeholders match ignoring case: %HOSTNAME%
			// becomes the node host name, %IPADDR% the IPv4 address, %IPADDRV6% the IPv6 address
			// and a lone ? the node's default CN; any other CN is kept as written.
			if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeHostName());
			else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeIP());
			else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDRV6%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeIPV6Address());
			else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("?"))
			    idCertInitParams.setSSCertCN(a_Data.getNodeDefCN());
			
			
			CertSubjectAltName certSubjectAltName = idCertInitParams.getSSCertSubjectAltName();
			// Applies the same node values inside the subject alternative name, which is edited in
			// place on the copy.
			certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_Data.getNodeHostName(),a_Data.getNodeIP(),a_Data.getNodeIPV6Address());
			idCertInitParams.setSSCertSubjectAltName(certSubjectAltName);
			
			
			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);
			String caName =  idCertInitParams.getSCEPCAInternalName();
			// The initializer's own SCEP password takes precedence; an empty or missing one falls
			// back to the password property supplied by the caller.
			String scepPassphrase = idCertInitParams.getSCEPPASSWORD(); 
			
			if(scepPassphrase==null || scepPassphrase.length()==0)
				scepPassphrase = a_Password;

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

	 		// Only the service whose certificate alias equals the old certificate's alias is
	 		// reissued, and the enrollment password is derived for that service alone.
	 		if ( svcDesc.getServiceIDCertAlias().equals(a_OldCert.getIDCertAlias())) {
				scepPassphrase = m_TMCRDHandler.constructSCEPEnrollmentPassword(svcDesc, scepPassphrase);
			}else {
				continue;
			}
	 		
	 		// Find the ca for processing SCEP
			if(caName==null){
				// Without an explicit CA name, the first key returned by the HashMap iterator is
				// used, and that order is unspecified when several CAs were fetched. With none
				// fetched, the entry is skipped.
				if(m_SCEPCAList.keySet().size() > 0){
					caName = m_SCEPCAList.keySet().iterator().next();
				}
				else
					continue;
			}	
			ArrayList<SignerCert>  caCerts =   m_SCEPCAList.get(caName);

			// A CA with no fetched signer list cannot enroll, so the search moves on to the next
			// initializer.
			if ( caCerts == null ){
				continue;
			}
			//populate IDCert details to the CRDObject
			if(a_OldCert.getParentIDCert() != null) {
				String storeName=idCRD.getStoreName();

			        storeName=storeName.substring(0, storeName.lastIndexOf("."))
				    .concat("_"+Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
				idCRD.setStoreName(storeName);
				idCRD.setParentIDCert(a_OldCert.getParentIDCert());
				idCRD.setServiceID(idCRD.getServiceID().concat("_")+Integer.toString(a_OldCert.getCertificateNumber()));
			}

			m_TMClientScriptProcessor.processCertRequirementDoc_SCEP_Replace(a_CertificateData, idCRD, caCerts, scepPassphrase);		
			// At most one initializer is handed to the script processor per node.
			break;
	 	}
	}

	/**
	 * DO the actual issue of the certificate and store information in To be signed certificate data object
	 * @param a_SCEPDetails
	 * @param a_OldCert
	 * @param a_CertificateData
	 * @param a_Password
	 * @param a_Data
	 * @throws TMClientLibException
	 */
	private void issueCertificate(UpdateClusterData a_SCEPDetails,IDCert a_OldCert,ToBeSignedCertificateData a_CertificateData,
										String a_Password, TMNodeDetails a_Data) throws TMClientLibException {	

		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
	 	
		// Performs the same search as the private reissueCertificate, except that the match is on
		// a service ID equal to the old certificate's parent ID. The numbered store is always
		// applied, so the new certificate gets its own store beside the parent's.
		for(int i = 0; i < m_InputListIDCertInit.size();i++){
			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

			if(svcDesc == null){
				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
				continue;
			}
			
			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

			
			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

			
			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
			
			idCertInitParams.setNodeName(a_Data.getNodeName());
			idCertInitParams.setNodeType(a_Data.getNodeType());		
			
			if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeHostName());
			else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeIP());
			else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDRV6%"))
			idCertInitParams.setSSCertCN(a_Data.getNodeIPV6Address());
			else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("?"))
			    idCertInitParams.setSSCertCN(a_Data.getNodeDefCN());
			
			
			CertSubjectAltName certSubjectAltName = idCertInitParams.getSSCertSubjectAltName();
			certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_Data.getNodeHostName(),a_Data.getNodeIP(),a_Data.getNodeIPV6Address());
			idCertInitParams.setSSCertSubjectAltName(certSubjectAltName);
			
			
			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);
			String caName =  idCertInitParams.getSCEPCAInternalName();
			String scepPassphrase = idCertInitParams.getSCEPPASSWORD(); 
			
			if(scepPassphrase==null || scepPassphrase.length()==0)
				scepPassphrase = a_Password;

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

			// A null parent ID never equals a service ID, so a certificate without a parent
			// matches no initializer in this flow.
			if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert())) {
				scepPassphrase = m_TMCRDHandler.constructSCEPEnrollmentPassword(svcDesc, scepPassphrase);
		 	}else {
		 		continue;
			}
	 		
	 		// Find the ca for processing SCEP
			if(caName==null){
				if(m_SCEPCAList.keySet().size() > 0){
					caName = m_SCEPCAList.keySet().iterator().next();
				}
				else
					continue;
			}	
			ArrayList<SignerCert>  caCerts =   m_SCEPCAList.get(caName);

			if ( caCerts == null ){
				continue;
			}
			//populate IDCert details to the CRDObject
				String storeName = idCRD.getStoreName();

			        // Example: parent store svc.jks with certificate number 3 gives svc_3.jks, and
			        // the service ID becomes svc_3.
			        storeName = storeName.substring(0, storeName.lastIndexOf("."))
				    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
				idCRD.setStoreName(storeName);
				idCRD.setParentIDCert(a_OldCert.getParentIDCert());
				idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));

			m_TMClientScriptProcessor.processCertRequirementDoc_SCEP_Add(a_CertificateData, idCRD, caCerts, scepPassphrase);		
			break;
	 	}
	}


	/**
	 * Identify replace certificate operation and do the actual processing   
	 * @param a_OldCert
	 * @param a_NewCert
	 * @param a_NodeData
	 * @throws TMClientLibException
	 */
	private void replaceCertificate(IDCert a_OldCert, IDCert a_NewCert, TMNodeDetails a_NodeData) throws TMClientLibException {	
		 	// Builds the node-specific CRD for each initializer and hands the first one whose
		 	// service alias equals the old certificate's alias, together with the new certificate,
		 	// to the PKCS12 replace flow. Store names are not numbered here, and with no match
		 	// nothing happens for this node.
		 	for(int i = 0; i < m_InputListIDCertInit.size();i++){
				CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
				idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
				CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

				if(svcDesc == null){
					s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
					continue;
				}
				
				CRDCertStoreDescriptor svcKeyStoreDesc = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

				
				CRDServiceCertProfile svcEndEntityCertProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

				
				CRDCertProfileDescriptor svcCertProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(svcEndEntityCertProfile.getServiceCERTProfileName());
				
				idCertInitParams.setNodeName(a_NodeData.getNodeName());
				idCertInitParams.setNodeType(a_NodeData.getNodeType());		
				
				if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeHostName());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIP());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDRV6%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIPV6Address());
				else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("?"))
				    idCertInitParams.setSSCertCN(a_NodeData.getNodeDefCN());
				
				
				CertSubjectAltName certSubjectAltName = idCertInitParams.getSSCertSubjectAltName();
				certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_NodeData.getNodeHostName(),a_NodeData.getNodeIP(),a_NodeData.getNodeIPV6Address());
				idCertInitParams.setSSCertSubjectAltName(certSubjectAltName);
				
				TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, svcKeyStoreDesc, svcEndEntityCertProfile, svcCertProfile);

				// Replace missing CRD password from node level password (if supplied)
				replaceMissingCRDPassword(idCRD, a_NodeData);

				s_Logger.info("*****: got service id for replace:" + svcDesc.getServiceIDCertAlias() +" "+a_OldCert.getIDCertAlias());
				if ( svcDesc.getServiceIDCertAlias().equals(a_OldCert.getIDCertAlias())) {
					m_TMClientScriptProcessor.processCertRequirementDoc_PKCS12_Replace(a_NewCert,idCRD);		
					break;
				}
			}
	}

	/**
	 * Identify add certificate operation and do the actual processing   
	 * @param a_OldCert
	 * @param a_NewCert
	 * @param a_NodeData
	 * @throws TMClientLibException
	 */
	private void addCertificate(IDCert a_OldCert, IDCert a_NewCert, TMNodeDetails a_NodeData) throws TMClientLibException {	
		 	// Matches the service whose ID equals the old certificate's parent ID, moves the CRD
		 	// to the numbered store and service ID, and passes the new certificate to the PKCS12
		 	// add flow. With no match nothing happens for this node.
		 	for(int i = 0; i < m_InputListIDCertInit.size();i++){
				CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
				idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
				CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

				if(svcDesc == null){
					s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
					continue;
				}
				
				CRDCertStoreDescriptor svcKeyStoreDesc = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

				
				CRDServiceCertProfile svcEndEntityCertProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

				
				CRDCertProfileDescriptor svcCertProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(svcEndEntityCertProfile.getServiceCERTProfileName());
				
				idCertInitParams.setNodeName(a_NodeData.getNodeName());
				idCertInitParams.setNodeType(a_NodeData.getNodeType());		
				
				if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeHostName());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIP());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDRV6%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIPV6Address());
				else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("?"))
				    idCertInitParams.setSSCertCN(a_NodeData.getNodeDefCN());
				
				
				CertSubjectAltName certSubjectAltName = idCertInitParams.getSSCertSubjectAltName();
				certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_NodeData.getNodeHostName(),a_NodeData.getNodeIP(),a_NodeData.getNodeIPV6Address());
				idCertInitParams.setSSCertSubjectAltName(certSubjectAltName);
				
				TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, svcKeyStoreDesc, svcEndEntityCertProfile, svcCertProfile);

				// Replace missing CRD password from node level password (if supplied)
				replaceMissingCRDPassword(idCRD, a_NodeData);

				s_Logger.info("*****: got service id for replace:" + svcDesc.getServiceIDCertAlias() +" "+a_OldCert.getIDCertAlias());
				if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert())) {
					String storeName = idCRD.getStoreName();

				        storeName = storeName.substring(0, storeName.lastIndexOf("."))
					    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
					    .concat(storeName.substring(storeName.lastIndexOf(".")));
					idCRD.setStoreName(storeName);
					idCRD.setParentIDCert(a_OldCert.getParentIDCert());
					idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
					m_TMClientScriptProcessor.processCertRequirementDoc_PKCS12_Add(a_NewCert,idCRD);		
					break;
				}
			}
	}


	/**
	 * Identify remove certificate operation and do the actual processing   
	 * @param a_OldCert
	 * @param a_NodeData
	 * @throws TMClientLibException
	 */
	private void removeCertificate(IDCert a_OldCert, TMNodeDetails a_NodeData) throws TMClientLibException {	
		 	// Resolves the numbered store of a child certificate and asks the script processor to
		 	// remove it, using a reference name that depends on the certificate's scope.
		 	for(int i = 0; i < m_InputListIDCertInit.size();i++){
				CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
				idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
				CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

				if(svcDesc == null){
					s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
					continue;
				}
				
				CRDCertStoreDescriptor svcKeyStoreDesc = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

				
				CRDServiceCertProfile svcEndEntityCertProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

				
				CRDCertProfileDescriptor svcCertProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(svcEndEntityCertProfile.getServiceCERTProfileName());
				
				//update store name for n number of remove certs 
				if(a_OldCert.getParentIDCert() != null) {
					// The handler's descriptor is copied before it is renamed. Otherwise the
					// numbered name would stay in the shared descriptor, and a later node would
					// number it again, producing svc_2_2.jks.
					svcKeyStoreDesc = (CRDCertStoreDescriptor) svcKeyStoreDesc.copy();
					String storeName = svcKeyStoreDesc.getCertStoreName();

			        	storeName = storeName.substring(0, storeName.lastIndexOf("."))
  				    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
					svcKeyStoreDesc.setCertStoreName(storeName);
				}
				
				idCertInitParams.setNodeName(a_NodeData.getNodeName());
				idCertInitParams.setNodeType(a_NodeData.getNodeType());		
				
				if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeHostName());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIP());
				else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDRV6%"))
				idCertInitParams.setSSCertCN(a_NodeData.getNodeIPV6Address());
				else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("?"))
				    idCertInitParams.setSSCertCN(a_NodeData.getNodeDefCN());
				
				
				CertSubjectAltName certSubjectAltName = idCertInitParams.getSSCertSubjectAltName();
				certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_NodeData.getNodeHostName(),a_NodeData.getNodeIP(),a_NodeData.getNodeIPV6Address());
				idCertInitParams.setSSCertSubjectAltName(certSubjectAltName);
				
				TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, svcKeyStoreDesc, svcEndEntityCertProfile, svcCertProfile);

				// Replace missing CRD password from node level password (if supplied)
				replaceMissingCRDPassword(idCRD, a_NodeData);

				s_Logger.info("*****: got service id for replace:" + svcDesc.getServiceIDCertAlias() +" "+a_OldCert.getIDCertAlias());
				if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert())) {
					if(a_OldCert.getParentIDCert() != null) {
						idCRD.setParentIDCert(a_OldCert.getParentIDCert());
						idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
					}
					// Global-scope certificates are referenced by service ID alone. Others use a
					// name built from node type, node name and service ID, so each node removes
					// its own inventory entry.
					if(idCRD.getIsScopeGlobal()){
						idCRD.setRefName(idCRD.getServiceID());
					} else {
						idCRD.setRefName(TMUtils.formatIDCertInvRefName(idCRD.getNodeType(), idCRD.getNodeName(), idCRD.getServiceID()));
					}
					m_TMClientScriptProcessor.processCertRequirementDoc_Remove(idCRD);		
					break;
				}
			}
	}

	/**
	 * Creates identity certificates for one node. For each initializer whose service is not
	 * externally signed, it uses SCEP enrollment when a CA, a password and fetched signers exist.
	 * Otherwise it tries a PKCS12 import when one is configured, and as a last resort creates a
	 * self-signed certificate.
	 */
	private void processNodeLevel(String a_Password, TMNodeDetails a_Data) throws TMClientLibException{
		List<String> listExternallySignedCertificates = TMUtils.getExternallySignedCertificates();
		
		for(CRDIDCertInit idCert : m_InputListIDCertInit){
			
			// Services that TMUtils reports as externally signed are left alone on this path.
			if(listExternallySignedCertificates.contains(idCert.getServiceID()))
				continue;

			CRDIDCertInit idCertCopy = CRDIDCertInit.Factory.newInstance();
			
			idCertCopy.set(idCert.copy());

			String svcId = idCertCopy.getServiceID();
					
			CRDServiceDescriptor svc = m_SVCMap.get(svcId);

			if(svc == null){
				s_Logger.info("ERROR : Could not locate service profile for " + svcId);
				continue;
			}
			
			CRDCertStoreDescriptor keyStore = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svc.getServiceKeyStoreName());
			CRDServiceCertProfile  svcProfile =  m_TMCRDHandler.getCRDServiceCertProfile(svc.getServiceIDCertProfile());
			CRDCertProfileDescriptor certProfile =  m_TMCRDHandler.getCRDCertProfileDescriptor(svcProfile.getServiceCERTProfileName());
			
			idCertCopy.setNodeName(a_Data.getNodeName());
			idCertCopy.setNodeType(a_Data.getNodeType());		

			String certCn = idCertCopy.getSSCertCN();
			if(certCn.equalsIgnoreCase("%HOSTNAME%"))
				idCertCopy.setSSCertCN(a_Data.getNodeHostName());
			else if(certCn.equalsIgnoreCase("%IPADDR%"))
				idCertCopy.setSSCertCN(a_Data.getNodeIP());
			else if(certCn.equalsIgnoreCase("%IPADDRV6%"))
				idCertCopy.setSSCertCN(a_Data.getNodeIPV6Address());
			else if (certCn.equalsIgnoreCase("?"))
			    idCertCopy.setSSCertCN(a_Data.getNodeDefCN());


			CertSubjectAltName certSubjectAltName = idCertCopy.getSSCertSubjectAltName();
			certSubjectAltName =  updateSubjectAltName(certSubjectAltName,a_Data.getNodeHostName(),a_Data.getNodeIP(),a_Data.getNodeIPV6Address());
			idCertCopy.setSSCertSubjectAltName(certSubjectAltName);
			
			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertCopy, svc, keyStore, svcProfile, certProfile);
			boolean createdNonSSCert = false;
			String caName =  idCertCopy.getSCEPCAInternalName();
			String scepPassword = idCertCopy.getSCEPPASSWORD(); 
			
			// Fall back to the supplied SCEP password
			if(scepPassword==null || scepPassword.length()<=0)
				scepPassword=a_Password;

			// Replace missing CRD password from node level password (if supplied)
			if(idCRD.getStorePassword()==null || idCRD.getStorePassword().length()==0)
				idCRD.setStorePassword(a_Data.getNodeLevelKeyStorePassword());

			// Derived for every service before the CA check; a null result turns off SCEP for this
			// entry.
			scepPassword=m_TMCRDHandler.constructSCEPEnrollmentPassword(svc, scepPassword);
	 			
			// Find the ca for processing SCEP
			if(caName!=null && scepPassword!=null) {
				// For example, a CA whose input entry had no SCEP host has no list here, so the
				// entry falls through to PKCS12 or self-signed creation. An exception from SCEP
				// processing is not caught and ends the whole node loop.
				ArrayList<SignerCert>  caCerts =   m_SCEPCAList.get(caName);

				if(caCerts!=null){
					m_TMClientScriptProcessor.processCertRequirementDoc_SCEP(idCRD,caCerts,scepPassword);
					createdNonSSCert = true;
				}
			}
			
			// Check if we are to import PKCS12
			if(createdNonSSCert==false && (idCertCopy.getPKCS12FileName () != null) && (idCertCopy.getPassword() != null)){
			// Import needs a non-empty file name and a password. The initializer's single password
			// is passed in both password positions of the import call.
			if((idCertCopy.getPKCS12FileName ().length() > 0)){
				try {
					// A failure to close the stream is only logged and still counts as a
					// successful import. A TMClientLibException from opening or importing leaves
					// the flag false, so the self-signed path runs.
					try (InputStream inputStream = loadCRDResource(idCertCopy.getPKCS12FileName())) {
						m_TMClientScriptProcessor.processCertRequirementDoc(idCRD, inputStream, idCertCopy.getPassword(), null, idCertCopy.getPassword());
					} catch (IOException e) {
						s_Logger.error("Exception while closing input stream " + e.getMessage(), e);
					}	
					createdNonSSCert = true;
				}
				catch(TMClientLibException e){
					s_Logger.info("Error: Failed to import identity certificate for " + idCRD.getServiceID() + " from " + idCertCopy.getPKCS12FileName()  + ", Following error details were reported " + e.getMessage());
				}
			}}
			
			// If self-signed creation fails, the error is logged and the loop continues with the
			// next service, so one bad service does not stop the rest of the node.
			if(createdNonSSCert==false) {
				try{
					m_TMClientScriptProcessor.processCertRequirementDoc(idCRD);
				}
				catch(TMClientLibException e){
					s_Logger.info("Error: Failed to create self-signed identity certificate for " + idCRD.getServiceID() + ", Following error details were reported " + e.getMessage());
				}
			}
		}
		
		
	}
	
	/**
	 * Returns the key size in bits: the RSA modulus length, or the length of the prime p for DSA
	 * and DH. For example, a 2048-bit RSA key gives 2048, and any other key type gives -1.
	 */
	private int getKeyLength(PublicKey a_Key){
		if(a_Key instanceof RSAPublicKey){
			return ((RSAPublicKey)a_Key).getModulus().bitLength();
		}
		else if(a_Key instanceof DSAPublicKey){
			return ((DSAPublicKey)a_Key).getParams().getP().bitLength();
		}
		else if(a_Key instanceof DHPublicKey){
			return ((DHPublicKey)a_Key).getParams().getP().bitLength();
		}
		
		return -1;
	}
	
	/**
	 * Reads the on-disk inventory under the install directory and returns the reissued flag of the
	 * first identity certificate with this service ID. A construction failure, a load failure or
	 * no match all return false.
	 */
	private boolean usesReissuedCertificate(String a_ServiceId){
		
		// Create empty inventory and load existing certs
		TMClientInventory inventory;
		try {
			inventory = new TMClientInventory(getInstallDir(), null);
		} catch (TMClientLibException e) {
			return false;
		}
		
		if(inventory.Load(false) == false)
			return false;
		
		// Check if inventory contains cert
		Object idcerts[] = inventory.getObjectArrayList(new TMClientInventory_IDCert());

		// Each inventory entry must have a non-null service ID, since equals is called on it.
		for (Object certObject : idcerts) {
			TMClientInventory_IDCert cert = (TMClientInventory_IDCert)certObject;

			if (cert.getServiceID().equals(a_ServiceId)) 
				return cert.isReissued();
		}

		return false;
	}

	/**
	 * Stores the topology on every call, but provider, script processor and helper setup run only
	 * the first time. With no helper supplied, the JKS implementation is registered after any
	 * helper that initialize() loaded from the property.
	 */
	public void initialize(TMTopologyDetails a_Topology, KeyStoreHelper a_Helper) throws TMClientLibException{
		m_TMTopology = a_Topology; 
		
		if(m_InitDone)
			return ;
		
		initialize();
		
		if(a_Helper == null){
			a_Helper = new KeyStoreHelperJKSImpl();
		}
		
		registerKeyStoreHelper(a_Helper);
		
		m_InitDone = true;
	}

	/**
	 * Refreshes the CRD state and then runs the reissue search for every topology node with the
	 * SCEP password property. m_TMTopology must already be set by initialize.
	 */
	public void reissueCertificate(UpdateClusterData a_SCEPDetails,IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		Properties prop = getTMClientProps();
		String password = prop.getProperty(PROP_SCEPPASSWORD);
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 			
			ToBeSignedCertificateData certData = a_NewCert.getToBeSignedCertificateData();
	 		reissueCertificate(a_SCEPDetails, a_OldCert,certData,password, node);
		}
	}

	/**
	 * Same as reissueCertificate, but each node goes through the issue flow, which targets the old
	 * certificate's parent service.
	 */
	public void issueCertificate(UpdateClusterData a_SCEPDetails,IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		Properties prop = getTMClientProps();
		String password = prop.getProperty(PROP_SCEPPASSWORD);
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 			
			ToBeSignedCertificateData certData = a_NewCert.getToBeSignedCertificateData();
	 		issueCertificate(a_SCEPDetails, a_OldCert,certData,password, node);
		}
	}


	/**
	 * Refreshes the CRD state, then lets every node run the PKCS12 replace search against the old
	 * certificate's alias.
	 */
	public void replaceCertificate(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		replaceCertificate(a_OldCert,a_NewCert, node);
		}
	}

	/**
	 * Refreshes the CRD state, then lets every node add the new certificate under its parent
	 * service's numbered store.
	 */
	public void addCertificate(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		addCertificate(a_OldCert,a_NewCert, node);
		}
	}

	/**
	 * Refreshes the CRD state, then removes the old certificate's numbered store on every node
	 * whose initializers include its parent service.
	 */
	public void removeCertificate(IDCert a_OldCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		removeCertificate(a_OldCert, node);
		}
	}


	/**
	 * The new certificate's data is read before the CRD state is rebuilt. The loop body returns on
	 * its first pass, so only the first node is used, and an empty node list ends in the exception
	 * below.
	 */
	public String generateCSR(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		ToBeSignedCertificateData certData = a_NewCert.getToBeSignedCertificateData();
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			throw new TMClientLibException("CRD files not loaded correctly");
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		return generateCSR(a_OldCert, certData,  node);
		}
		throw new TMClientLibException("Could not get TM Node Details");
	}

	/**
	 * Like generateCSR, this uses only the first node, but matches the parent service so that the
	 * CSR targets the numbered child store.
	 */
	public String generateCSRForAdd(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		ToBeSignedCertificateData certData = a_NewCert.getToBeSignedCertificateData();
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			throw new TMClientLibException("CRD files not loaded correctly");
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		return generateCSRAdd(a_OldCert, certData,  node);
		}
		throw new TMClientLibException("Could not get TM Node Details");
	}

	
	/**
	 * A node with no alias match makes the private method throw, which stops the remaining nodes.
	 */
	public void replaceCertificateCSR(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		replaceCertificateCSR(a_OldCert,a_NewCert, node);
		}
	}

	/**
	 * A node whose initializers lack the parent service makes the private method throw, which
	 * stops the remaining nodes.
	 */
	public void addCertificateCSR(IDCert a_OldCert, IDCert a_NewCert) throws TMClientLibException{
		processTrustedCerts();
		
		if(m_InputListIDCertInit == null)
			return ;
		
		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
	 		addCertificateCSR(a_OldCert,a_NewCert, node);
		}
	}

	
	/**
	 * Main method for processing CRD
	 * Processes all the nodes one by one for identity certificates
	 * 
	 * @throws TMClientLibException
	 */
 	public void processCRD() throws TMClientLibException {

		// Cluster-level work runs even without a topology; node-level certificates are created
		// only after initialize has stored one.
		processClusterLevel();
		
		if(m_InputListIDCertInit == null || m_TMTopology == null)
			return ;
		
		Properties prop = getTMClientProps();
		// Null when the property is unset; each node then depends on the initializers' own SCEP
		// passwords.
		String password = prop.getProperty(PROP_SCEPPASSWORD);

		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
			processNodeLevel(password, node);
		}
		
	}		

 	/**
 	 * Creates or loads the instance data for the install-directory property to obtain the instance
 	 * ID. initialize must still be called before any processing.
 	 */
 	public static TMClientCRDProcessor createInstance(Properties a_Props) throws TMClientLibException {
 		TMClientInstanceData instData  = TMClientInstanceData.createTMClientInstanceDataInstance(a_Props.getProperty(PROP_INSTALL_DIR), null,a_Props);
		TMClientCRDProcessor crdProcessor = new TMClientCRDProcessor();
		crdProcessor.setTMClientInstanceID(instData.getInstanceID());
		crdProcessor.setTMClientProps(a_Props);

		return crdProcessor;
 	}

 	/**
 	 * The listener is set before initialize can run, so it reaches the script processor created
 	 * there.
 	 */
 	public static TMClientCRDProcessor createInstance(Properties a_Props, TrustServiceEventListener a_Listener) throws TMClientLibException {
 		TMClientCRDProcessor processor = createInstance(a_Props);
 		processor.setTrustServiceEventListener(a_Listener);
 		return processor;
 	}

 	/**
 	 * Fills only a null CRD store password from the node. An empty string is kept, unlike in
 	 * processNodeLevel, which also replaces empty passwords.
 	 */
 	private void replaceMissingCRDPassword(TMClientIDCertCRD a_CRD, TMNodeDetails a_Node)
 	{
		if(a_CRD.getStorePassword()==null && a_Node.getNodeLevelKeyStorePassword()!=null)
			a_CRD.setStorePassword(a_Node.getNodeLevelKeyStorePassword());
 	}
 	
 	/**
 	 * Reads the virtual FQDN property from a properties file under the directory named by
 	 * MGMT_HOME. A missing variable, a missing or unreadable file, or an absent or empty value all
 	 * yield the same built-in default host name.
 	 */
 	public String getVirtualHostName() {
 		
 		String SMGR_PROP_FILE = "infra/conf/smgr-properties.properties";
 		String PROP_FQDN_VIRTUAL = "virtualFQDN";
 		
 		String virtualHostname;
        	String mgmtHome = System.getenv("MGMT_HOME");
	
        	if (mgmtHome == null || mgmtHome.isEmpty()) {
			s_Logger.error("Environment variable not set : MGMT_HOME");
			return "active.smgr.com";
        	}
                
		Properties smgrProperties = new Properties();
		
		FileReader reader = null;


		try {
			// File.separatorChar joins the home directory to the relative path, whose inner
			// separators are forward slashes.
			String smgrPropFile = mgmtHome + File.separatorChar + SMGR_PROP_FILE;
			reader = new FileReader(smgrPropFile); 
			smgrProperties.load(reader);
			virtualHostname = smgrProperties.getProperty(PROP_FQDN_VIRTUAL);
			if(virtualHostname == null || virtualHostname.isEmpty()){
				s_Logger.error("No virtual hostname found");
				return "active.smgr.com";
			}
			return virtualHostname;
		}
		catch(FileNotFoundException e) {
			s_Logger.error("Unable to find the smgr-properties file");
			return "active.smgr.com";
		}
		catch(IOException e) {
			s_Logger.error("Unable to load the smgr-properties file");
			return "active.smgr.com";
		}
		finally {
			// The reader is closed on every return path. A failure to close is ignored because the
			// returned value is already decided.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					// Nothing to do
				}
			}
		}
	
	}
 	
 	
    /**
     * Replaces placeholders in the SAN value in place and returns the same object; null passes
     * through unchanged. Every occurrence of a placeholder is replaced. With no IPv6 address, the
     * exact text ,ipAddress=%IPADDRV6% is removed, so dNSName=%HOSTNAME%,ipAddress=%IPADDRV6% for
     * host n1 becomes dNSName=n1.
     */
    private CertSubjectAltName updateSubjectAltName(CertSubjectAltName certSubjectAltName,String hostName,String ipAddress,String ipv6Address){
    	if(certSubjectAltName!=null) {
	    	if(certSubjectAltName.getValue().contains("%VIRTUALHOST%")){
	    		// The properties file is read only when the virtual host placeholder is present.
	    		String virtualHost = getVirtualHostName();
		    	certSubjectAltName.setValue(certSubjectAltName.getValue().replace("%VIRTUALHOST%", virtualHost));
	    	}
	    	if(certSubjectAltName.getValue().contains("%HOSTNAME%")){
		    	certSubjectAltName.setValue(certSubjectAltName.getValue().replace("%HOSTNAME%", hostName));
	    	}
	    	// %IPADDR% is not a substring of %IPADDRV6%, so this step leaves IPv6 placeholders for
	    	// the check below.
	    	if(certSubjectAltName.getValue().contains("%IPADDR%")){
		    	certSubjectAltName.setValue(certSubjectAltName.getValue().replace("%IPADDR%", ipAddress));
	    	}
	    	if(certSubjectAltName.getValue().contains("%IPADDRV6%")){
	    		// Without an IPv6 address, only the exact entry text is removed. Any other form of
	    		// the placeholder, such as one at the start of the value, is left in place.
	    		if(ipv6Address!=null && !"".equals(ipv6Address))
	    			certSubjectAltName.setValue(certSubjectAltName.getValue().replace("%IPADDRV6%", ipv6Address));
	    		else
	    			certSubjectAltName.setValue(certSubjectAltName.getValue().replace(",ipAddress=%IPADDRV6%", ""));
	    	}
    	}
	    return certSubjectAltName;
    }
 	
 	/**
 	 * Identify the certificate to regenerate and generate its CSR   
 	 * @param a_OldCert
 	 * @param a_CertificateData
 	 * @param a_Data
 	 * @throws TMClientLibException
 	 */
 	private String generateCSR(IDCert a_OldCert,ToBeSignedCertificateData a_CertificateData,  TMNodeDetails a_Data) throws TMClientLibException {	

 		// Returns the CSR text for the first initializer whose service alias equals the old
 		// certificate's alias. No CN or SAN placeholders are substituted here. Child certificates
 		// get the numbered store and service ID, and with no match the method throws.
 		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
 	 	
 		for(int i = 0; i < m_InputListIDCertInit.size();i++){
 			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
 			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
 			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
 			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

 			if(svcDesc == null){
 				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
 				continue;
 			}
 			
 			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

 			
 			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

 			
 			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
 			
 			idCertInitParams.setNodeName(a_Data.getNodeName());
 			idCertInitParams.setNodeType(a_Data.getNodeType());		
 			
 			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);

 			//if needed update store path
			if(a_OldCert.getParentIDCert() != null) {
				String storeName=idCRD.getStoreName();

			        storeName=storeName.substring(0, storeName.lastIndexOf("."))
				    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
				idCRD.setStoreName(storeName);
				idCRD.setParentIDCert(a_OldCert.getParentIDCert());
				idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
			}

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

			if ( svcDesc.getServiceIDCertAlias().equals(a_OldCert.getIDCertAlias())) {
 				return m_TMClientScriptProcessor.processCertRequirementDoc_CSRGenerate(a_CertificateData, idCRD);		
 			}
 		}
 		throw new TMClientLibException("Unable to find CRD entry for Service ID: " + a_OldCert.getIDCertAlias());
 	}
 	
 	/**
 	 * Identify the parent certificate and generate the CSR for the added certificate   
 	 * @param a_OldCert
 	 * @param a_CertificateData
 	 * @param a_Data
 	 * @throws TMClientLibException
 	 */
 	private String generateCSRAdd(IDCert a_OldCert,ToBeSignedCertificateData a_CertificateData,  TMNodeDetails a_Data) throws TMClientLibException {	

 		// Matches the service whose ID is the old certificate's parent and always numbers the
 		// service ID and store name before generating the CSR for the added certificate. With no
 		// match the method throws.
 		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
 	 	
 		for(int i = 0; i < m_InputListIDCertInit.size();i++){
 			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
 			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
 			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
 			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

 			if(svcDesc == null){
 				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
 				continue;
 			}
 			
 			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

 			
 			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

 			
 			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
 			
 			idCertInitParams.setNodeName(a_Data.getNodeName());
 			idCertInitParams.setNodeType(a_Data.getNodeType());		
 			
 			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

			if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert() )) {
				idCRD.setParentIDCert(a_OldCert.getParentIDCert());
				idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
				String storeName = idCRD.getStoreName();

			        storeName = storeName.substring(0, storeName.lastIndexOf("."))
				    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
				idCRD.setStoreName(storeName);
 				return m_TMClientScriptProcessor.processCertRequirementDoc_CSRGenerate_Add(a_CertificateData, idCRD);		
 			}
 		}
 		throw new TMClientLibException("Unable to find CRD entry for Service ID: " + a_OldCert.getIDCertAlias());
 	}

 	
 	/**
 	 * Identify replace certificate operation and do the actual processing   
 	 * @param a_OldCert
 	 * @param a_NewCert
 	 * @param a_Data
 	 * @throws TMClientLibException
 	 */
 	private void replaceCertificateCSR(IDCert a_OldCert, IDCert a_NewCert, TMNodeDetails a_Data) throws TMClientLibException {	

 		// Hands the signed certificate to the CSR replace flow for the first alias match,
 		// numbering the store and service ID only for child certificates. With no match it throws,
 		// and the public caller does not catch the exception.
 		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
 	 	
 		for(int i = 0; i < m_InputListIDCertInit.size();i++){
 			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
 			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
 			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
 			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

 			if(svcDesc == null){
 				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
 				continue;
 			}
 			
 			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

 			
 			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

 			
 			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
 			
 			idCertInitParams.setNodeName(a_Data.getNodeName());
 			idCertInitParams.setNodeType(a_Data.getNodeType());		
 			
 			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

			if ( svcDesc.getServiceIDCertAlias().equals(a_OldCert.getIDCertAlias())) {
				if(a_OldCert.getParentIDCert() != null) {
					String storeName=idCRD.getStoreName();
					storeName = storeName.substring(0, storeName.lastIndexOf("."))
					    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
					    .concat(storeName.substring(storeName.lastIndexOf(".")));
					idCRD.setStoreName(storeName);
					idCRD.setParentIDCert(a_OldCert.getParentIDCert());
					idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
				}
 				m_TMClientScriptProcessor.processCertRequirementDoc_CSRSigned_Replace(a_NewCert,idCRD);		
 				return;
 			}
 		}
 		throw new TMClientLibException("Unable to find CRD entry for Service ID: " + a_OldCert.getIDCertAlias());
 	}
 	
 	private void addCertificateCSR(IDCert a_OldCert, IDCert a_NewCert, TMNodeDetails a_Data) throws TMClientLibException {	

 		// Same as replaceCertificateCSR, except that the match is on the parent service ID and the
 		// store is always numbered, feeding the CSR add flow.
 		s_Logger.info("> processCRD_IdentityCertsForReplaceInternalCA");
 	 	
 		for(int i = 0; i < m_InputListIDCertInit.size();i++){
 			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
 			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
 			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
 			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

 			if(svcDesc == null){
 				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
 				continue;
 			}
 			
 			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

 			
 			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

 			
 			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
 			
 			idCertInitParams.setNodeName(a_Data.getNodeName());
 			idCertInitParams.setNodeType(a_Data.getNodeType());		
 			
 			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

 			if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert())) {
				String storeName = idCRD.getStoreName();

			        storeName = storeName.substring(0, storeName.lastIndexOf("."))
				    .concat("_" + Integer.toString(a_OldCert.getCertificateNumber()))
				    .concat(storeName.substring(storeName.lastIndexOf(".")));
				idCRD.setStoreName(storeName);
				idCRD.setParentIDCert(a_OldCert.getParentIDCert());
				idCRD.setServiceID(idCRD.getServiceID().concat("_") + Integer.toString(a_OldCert.getCertificateNumber()));
 				m_TMClientScriptProcessor.processCertRequirementDoc_CSRSigned_Add(a_NewCert,idCRD);		
 				return;
 			}
 		}
 		throw new TMClientLibException("Unable to find CRD entry for Service ID: " + a_OldCert.getIDCertAlias());
 	}

 	/**
 	 * As in generateCSR, only the first node is used, and an empty node list throws.
 	 */
 	public void makeCertificateDefault(IDCert a_OldCert) throws TMClientLibException{
 		processTrustedCerts();
 		
 		if(m_InputListIDCertInit == null)
 			throw new TMClientLibException("CRD files not loaded correctly");
 		
 		for(TMNodeDetails node : m_TMTopology.getTMNodes() ){
 	 		makeCertificateDefault(a_OldCert, node);
 	 		return;
 		}
 		throw new TMClientLibException("Could not get TM Node Details");
 	}
 	
 	/**
 	 * Finds the old certificate's parent service and swaps the parent's store file with the
 	 * child's store file in the parent store directory. It then reports a key pair change for the
 	 * parent service ID. With no match it throws.
 	 */
 	public void makeCertificateDefault(IDCert a_OldCert, TMNodeDetails a_Data) throws TMClientLibException {	
  		s_Logger.info("> makeCertificateDefault");
	 	for(int i = 0; i < m_InputListIDCertInit.size();i++){
			CRDIDCertInit idCertInitParams = CRDIDCertInit.Factory.newInstance();
			idCertInitParams.set(m_InputListIDCertInit.get(i).copy());
			s_Logger.info("idCertInitParams.getServiceID()"+idCertInitParams.getServiceID());
			CRDServiceDescriptor svcDesc = m_SVCMap.get(idCertInitParams.getServiceID());

			if(svcDesc == null){
				s_Logger.info("ERROR : Could not locate service profile for " + idCertInitParams.getServiceID());
				continue;
			}
			
			CRDCertStoreDescriptor keystoreDescription = m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());

			
			CRDServiceCertProfile entityProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());

			
			CRDCertProfileDescriptor certificateProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(entityProfile.getServiceCERTProfileName());
			
			idCertInitParams.setNodeName(a_Data.getNodeName());
			idCertInitParams.setNodeType(a_Data.getNodeType());		
			
			TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, keystoreDescription, entityProfile, certificateProfile);

			// Replace missing CRD password from node level password (if supplied)
			replaceMissingCRDPassword(idCRD, a_Data);

			if ( svcDesc.getServiceID().equals(a_OldCert.getParentIDCert())) {
				// Both files sit in the parent store's directory; the child file takes the store
				// name recorded on the old certificate.
				File parentFile = new File(idCRD.createStoreDetails().getStoreCompletePath()+"/"+idCRD.getStoreName());
				File childFile = new File(idCRD.createStoreDetails().getStoreCompletePath()+"/"+a_OldCert.getStoreDetails().getStoreName());
		        m_TMClientScriptProcessor.swapStores(parentFile,childFile);
				
				// No event is sent when no listener was set.
				if(m_Listener!=null){
					TrustServiceEvent event = new TrustServiceEventImpl(svcDesc.getServiceID(), TrustServiceEvent.Type.KEY_PAIR);
					m_Listener.serviceUpdated(event);
				}
				
				return;
			}
	 	}
	 	throw new TMClientLibException("Unable to find CRD entry for Service ID: " + a_OldCert.getIDCertAlias());
 	}

}
