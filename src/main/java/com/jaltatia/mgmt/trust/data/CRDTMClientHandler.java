/*
 * Wraps a parsed CRD and exposes the TM client's descriptor lists, plus name lookups across them
 * that ignore case. The constructor turns each array into a list once and logs any list that is
 * empty. After that, every getter and lookup reads only those lists. Each lookup walks its list in
 * order and returns the first match or null. constructSCEPEnrollmentPassword chains lookups from
 * service to service profile to certificate profile to CA to decide whether the password gets a
 * prefix.
 */
package com.jaltatia.mgmt.trust.data;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRD;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCADescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertProfileDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertStoreDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceCertProfile;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTMClient;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTMClientInitTrustStore;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDTrustStorePurpose;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.util.Arrays;
import java.util.List;

public class CRDTMClientHandler {

	private static Logger s_Logger = LogEventCode.getLogger(); 
	
	private CRDTMClient m_CrdTM;
	/**
	 * Service descriptors come from the CRD itself, not from the TM client element, so this list
	 * is set even when the TM client is missing.
	 */
	private List<CRDServiceDescriptor> m_CrdServices;
	
	/**
	 * Set only when the CRD has a TM client element; otherwise this list and the ones below stay
	 * null.
	 */
	private List<CRDCADescriptor> m_CAs;
	private List<CRDCertProfileDescriptor> m_CertificateProfiles;
	private List<CRDCertStoreDescriptor> m_TrustStores;
	private List<CRDCertStoreDescriptor> m_KeyStores;
	private List<CRDServiceCertProfile> m_ServiceProfiles;
	private List<CRDTMClientInitTrustStore> m_TrustStoreInits;
	private List<CRDTrustStorePurpose> m_TrustStorePurposes;
	
	
	/**
	 * Each list is a fixed-size view from Arrays.asList, so callers of the getters can replace
	 * elements but cannot add or remove them without an UnsupportedOperationException.
	 */
	public CRDTMClientHandler(CRD a_Crd){
		m_CrdTM = a_Crd.getCRDTM();
		m_CrdServices = Arrays.asList(a_Crd.getCRDSERVICEArray());
		
		// Returning here leaves every TM list null, so the list getters return null and the store
		// and service profile lookups return null.
		if( m_CrdTM == null ){
			s_Logger.info("Invalid TMClient CRD");
			return;
		}
		
		m_CAs = Arrays.asList(m_CrdTM.getCAArray());
		// An empty list is only logged and construction carries on.
		if( m_CAs == null || m_CAs.size() <= 0 ){
			s_Logger.info("There are no CA Descriptors in the TMClient CRD!!!!");
		}
		
		m_CertificateProfiles = Arrays.asList(m_CrdTM.getCERTIFICATEPROFILEArray());
		if( m_CertificateProfiles == null || m_CertificateProfiles.size() <= 0 ){
			s_Logger.info("There are no certificate profile Descriptors in the TMClient CRD!!!!");
		}

		m_TrustStores = Arrays.asList(m_CrdTM.getTRUSTSTOREArray());
		if( m_TrustStores == null || m_TrustStores.size() <= 0 ){
			s_Logger.info("There are no store descriptors for storing trusted certificates!!!!");
		}
		
		m_KeyStores = Arrays.asList(m_CrdTM.getKEYSTOREArray());
		if( m_KeyStores == null || m_KeyStores.size() <= 0 ){
			s_Logger.info("There are no store descriptors for storing identity certificates!!!!");
		}	

		m_ServiceProfiles = Arrays.asList(m_CrdTM.getSERVICEPROFILEArray());
		if( m_ServiceProfiles == null || m_ServiceProfiles.size() <= 0 ){
			s_Logger.info("There are no end-entity certificate profiles for services!!!!");
		}		

		m_TrustStoreInits = Arrays.asList(m_CrdTM.getTRUSTSTOREINITArray());
		if( m_TrustStoreInits == null || m_TrustStoreInits.size() <= 0 ){
			s_Logger.info("There are no initialization parameters for stores containing trusted certificates!!!!");
		}	

		// Logged at error level, unlike the lists above, but construction still completes and
		// keeps the empty list.
		m_TrustStorePurposes = Arrays.asList(m_CrdTM.getTRUSTSTOREPURPOSEArray());
		if( m_TrustStorePurposes == null || m_TrustStorePurposes.size() <= 0 ){
			s_Logger.error("Fatal error, the trust store purpose list is empty in the TMClient CRD !!!!");
		}			
	}
	

	
	public List<CRDCertStoreDescriptor> getCRDCertStoreDescriptor_KEYSTORE(){
		return m_KeyStores;
	}

	public List<CRDCertStoreDescriptor> getCRDCertStoreDescriptor_TRUST(){
		return m_TrustStores;
	}	
	
	public List<CRDTrustStorePurpose> getCRDTrustStorePurposeList(){
		return m_TrustStorePurposes;
	}
	
	public List<CRDServiceDescriptor> getCRDServiceDescriptorList(){
		return m_CrdServices;
	}
	
	public List<CRDTMClientInitTrustStore> getCRDTMClientInitTrustStore(){
		return m_TrustStoreInits;
	}
	
	public CRDCertStoreDescriptor getCRDCertStoreDescriptor_TRUST(String a_Name){
		return getCRDCertStoreDescriptor(m_TrustStores, a_Name );
	}
	
	public CRDCertStoreDescriptor getCRDCertStoreDescriptor_KEY(String a_Name){
		return getCRDCertStoreDescriptor(m_KeyStores, a_Name );
	}
		
	/**
	 * Shared by the trust and key store lookups. With stores named "Main" and then "MAIN", asking
	 * for "main" returns the earlier one. A null list gives null.
	 */
	private CRDCertStoreDescriptor getCRDCertStoreDescriptor(List<CRDCertStoreDescriptor> a_Stores, String a_Name){
		
		if( a_Stores == null ) return null;

		for ( CRDCertStoreDescriptor store : a_Stores ){
			if( store.getName().equalsIgnoreCase(a_Name) ) return store;
		}
		
		return null;
	}	
	
	/**
	 * Matches on the reference name; the matched profile's certificate profile name is what
	 * getCRDCertProfileDescriptor then searches for.
	 */
	public CRDServiceCertProfile getCRDServiceCertProfile(String a_ProfileName){
		if( m_ServiceProfiles == null ) return null;
		
		for ( CRDServiceCertProfile profile : m_ServiceProfiles ){
			if( profile.getRefName().equalsIgnoreCase(a_ProfileName) ) return profile;
		}
		
		return null;
	}
	
	public CRDCertProfileDescriptor getCRDCertProfileDescriptor(String a_ProfileName){
		for ( CRDCertProfileDescriptor profile : m_CertificateProfiles ){
			if( profile.getCertProfName().equalsIgnoreCase(a_ProfileName) ) return profile;
		}
		
		return null;
	}
	
	/**
	 * Each CA is tested against its internal name, then its SCEP ID, then its CN before the next
	 * CA is tried, so list order beats field order. If the first CA's CN is "Root" and the second
	 * CA's internal name is "root", asking for "root" returns the first CA.
	 */
	public CRDCADescriptor getCRDCADescriptor(String a_CaName){
		for ( CRDCADescriptor ca : m_CAs ){
			if( ca.getCaInternalName() != null && ca.getCaInternalName().equalsIgnoreCase(a_CaName) ) return ca;
			if( ca.getCaCertSCEPID().equalsIgnoreCase(a_CaName) ) return ca;
			if( ca.getCaCertCN() != null && ca.getCaCertCN().equalsIgnoreCase(a_CaName) ) return ca;
		}
		
		return null;
	}	
	
	/**
	 * Resolves the chain service, service profile, certificate profile, then the first available
	 * CA. Each result is used without a null check, so the whole chain must resolve. For an JALTATIA
	 * SCEP type the service's cert profile ID is prefixed to the password: profile "SIP" and
	 * password "abc" give "SIPabc". Other types return the password unchanged.
	 */
	public String constructSCEPEnrollmentPassword(CRDServiceDescriptor a_Service, String a_Password){
		CRDServiceCertProfile svcProfile = getCRDServiceCertProfile(a_Service.getServiceIDCertProfile());
		CRDCertProfileDescriptor profile = getCRDCertProfileDescriptor(svcProfile.getServiceCERTProfileName());
		// Only the first entry of the certificate profile's available CA array is used; it may
		// match a CA by internal name, SCEP ID or CN.
		CRDCADescriptor ca = getCRDCADescriptor(profile.getCertProfAvailableCAArray(0));
		s_Logger.info("Constructing SCEP Enrollment password for "+a_Service.getServiceIDCertProfile());
		if( ca.getCaSCEPTYPE() == CRDCADescriptor.CaSCEPTYPE.JALTATIA ){
			String enrollmentPassword = a_Service.getServiceIDCertProfile() + a_Password;
			s_Logger.info("Using <masked password> For Cert enrollment");
			return enrollmentPassword;
		}
		s_Logger.info("Using <masked password> For Cert enrollment");
		return a_Password;
	}
	
	
	public static CRDTMClientHandler createInstance(CRD a_Crd){
		return new CRDTMClientHandler(a_Crd);
	}
}
