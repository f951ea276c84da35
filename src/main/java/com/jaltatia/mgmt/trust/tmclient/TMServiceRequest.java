package com.jaltatia.mgmt.trust.tmclient;

public interface TMServiceRequest
{
	/**
	 *  
	 * This method lists down all the trust store required by the product and their
	 * respective certificate requirements.
	 * @return String representation of the TstoreEntryReqListWrapper bean.
	 */
	public String getTSignerStoreList(String request) ;
	/**
	 *  
	 * This method lists down all the Signer Certificates added to the trust store
	 * @return String representation of the TstoreSignerListWrapper bean
	 */
	public String getSignerCertList(String request) ;
	/**
	 *  
	 * This method adds the signer certificate to the trust store
	 * @return success or failure
	 */
	public String addSignerCert(String  serialXml) ;
	/**
	 *  
	 * This method deletes the signer certificate from the trust store
	 * @return success or failure
	 */
	public String deleteSignerCert(String  serialXml);
	/**
	 *  
	 * This method lists down all the Identity Certificates added to the trust store
	 * @return String representation of the TstoreIDCertListWrapper bean
	 */
	public String getIDCertList(String request) ;
	/**
	 * This method adds an identity Certificate to the Trust store with PKCS12 certificate data as
	 * input
	 * 
	 * @param certData
	 *            representation of the TstoreIDInputDataWrapper bean
	 * @return success or failure
	 */
	@Deprecated
	public String addIDCert_PKCS12(String  certData) ;
	/**
	 * This method generates a CSR for the given subject DN and subject CN.
	 * 
	 * @return String the encoded form of the CSR data.
	 */
	@Deprecated
	public String genCSRManualEnrollment(String  subjectDN) ;
	/**
	 * Enroll an identity certificates using SCEP.  
	 * 
	 * @return success or failure
	 */
	@Deprecated
	public String enrollIDCert_SCEP(String  id) ;
	/**
	 * 
	 * This method lists down all the pending CSR requests.
	 */
	@Deprecated
	public String getPendingCSRList(String  request) ;
	/**
	 * This methods lists down all the pending scep request
	 */
	@Deprecated
	public String getPendingSCEPRequestList(String  request) ;
	/**
	 *  
	 * This methods deletes the pending CSR and all other dependent CSRs for identity certificate which
	 * will be generated.
	 * @return success or failure
	 */
	@Deprecated
	public String deletePendingCSR(String  certId) ;
	/**
	 *  
	 * This methods deletes the pending SCEP req and all other dependent request for identity certificate which
	 * will be generated.
	 * @return success or failure
	 */
	@Deprecated
	public String deletePendingSCEPReq(String  reqID) ;
	/**
	 * This method to enroll the identity certificates. 
	 * A CSR request should be processed already to enroll the identity certificates using this method.
	 * @param signedData input string
	 * @return String
	 */
	@Deprecated
	public String enrollIDCert_Manual(String  signedData) ;
	/**
	 * This method is to trigger poll and enroll the pending scep requests.
	 * 
	 *  
	 * @return String
	 */
	@Deprecated
	public String poll_PendingSCEPRequests(String  request) ;
	/**
	 *  
	 * 
	 * @return String representation of the TstoreWrapper bean
	 */
	@Deprecated
	public String processCertRequirementDoc(String  xmlDoc) ;
	/**
	 * This method updates a given certificate.
	 * @return success or failure
	 */
	public String update(String  request) ;
	/**
	 * This method checks on whether there is anything to be updated for a certificate.
	 * @return success or failure
	 */
	@Deprecated
	public String checkUpdateNeeded(String  request);

	public String replaceIDCert(String certData);

	public String removeIDCert(String certData);

	public String addIDCert(String certData);
	/**
	 *  
	 * This method lists down all the Signer Certificates in the trust store which are about to
	 * expire.
	 * @return String representation of the SignerCertificate Wrapper bean
	 */
	public String getExpiringSignerCertificates(String request);
	/**
	 *  
	 * This method lists down all the Identity Certificates in the trust store which are about to
	 * expire.
	 * @return String representation of the IdentityCertificate Wrapper bean
	 */
	public String getExpiringIdentityCertificates(String request);
	
	public String generateCSR(String  certData) ;
	
	public String generateCSRForAdd(String  certData);
	
	public String makeCertDefault(String  certData);
}
