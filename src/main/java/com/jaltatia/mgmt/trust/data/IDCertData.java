/*
 * Carries one identity certificate and its store. It holds the certificate and a PKCS12 store as
 * Base64 text, the private key and store passwords, the alias, and the store purpose and store
 * details. Flags record whether CSR generation is supported and whether a CSR was generated. A
 * maximum service certificate count, a certificate number and a not-exist flag sit alongside; the
 * booleans start false and the count starts at 1.
 */
package com.jaltatia.mgmt.trust.data;

public class IDCertData extends TMData{

	private static final long serialVersionUID = -398310403894419182L;
	
	String 			   m_IDCertBase64Text;
	String			   m_IDCertPKCS12StoreBase64Text;
	/**
	 * This password is for the private key, while the next field is for opening the store; they
	 * are set separately and neither is derived from the other.
	 */
	String			   m_IDCertPrivateKeyAccessPassword;
	String			   m_IDCertStoreAccessPassword;
	String			   m_IDCertAlias;
	boolean            m_supportCSRGeneration;
	boolean			   m_CSRGenerated;
	/**
	 * Read and written through getIDCertPurpose and setIDCertPurpose.
	 */
	CertStorePurpose   m_TSignerStorePurpose;
	TMStoreDetails     m_StoreDetails;
	/**
	 * Held as a plain string; nothing here resolves it to another IDCertData.
	 */
	String			   m_ParentIDCert;
	
	/**
	 * Starts at 1, and the setter accepts only positive values, so any count set through it stays
	 * at least 1.
	 */
	int                m_ServiceCertificateMaxCount = 1;
	int				   m_CertificateNumber;
	boolean            m_CertificateNotExist;
	
	
	
	public String getIDCertAlias() {
		
		return m_IDCertAlias;
	}
	
	public void setIDCertAlias(String arg) {
		m_IDCertAlias = arg;
	}
	
	public String getIDCertBase64Text() {
		
		return m_IDCertBase64Text;
	}
	
	public void setIDCertBase64Text(String arg) {
		m_IDCertBase64Text = arg;
	}
	
	public String getIDCertPKCS12Base64Text() {
		
		return m_IDCertPKCS12StoreBase64Text;
	}
	
	public void setIDCertPKCS12Base64Text(String arg) {
		m_IDCertPKCS12StoreBase64Text = arg;
	}
	
	public String getIDCertPrivateKeyAccessPassword() {
		
		return m_IDCertPrivateKeyAccessPassword;
	}
	
	public void setIDCertPrivateKeyAccessPassword(String arg) {
		m_IDCertPrivateKeyAccessPassword = arg;
	}
	
	public String getIDCertStoreAccessPassword() {
		
		return m_IDCertStoreAccessPassword;
	}
	
	public void setIDCertStoreAccessPassword(String arg) {
		m_IDCertStoreAccessPassword = arg;
	}
	
	public CertStorePurpose getIDCertPurpose() {
		
		return m_TSignerStorePurpose;
	}
	
	public void setIDCertPurpose(CertStorePurpose arg) {
		m_TSignerStorePurpose = arg;
	}
	
	public TMStoreDetails getStoreDetails() {
		
		return m_StoreDetails;
	}
	
	public void setStoreDetails(TMStoreDetails arg) {
		m_StoreDetails = arg;
	}
	
	public boolean isCSRGenerationSupported(){
		return m_supportCSRGeneration;
	}
	
	public void setCSRGenerationSupported(boolean supportCSRGeneration) {
		m_supportCSRGeneration = supportCSRGeneration;
	}

	public boolean isCSRGenerated(){
		return m_CSRGenerated;
	}
	
	public void setCSRGenerated(boolean cSRGenerated) {
		m_CSRGenerated = cSRGenerated;
	}

	public String getParentIDCert() {
		return m_ParentIDCert;
	}

	public void setParentIDCert(String parentIDCert) {
		this.m_ParentIDCert = parentIDCert;
	}

	public int getServiceCertificateMaxCount() {
		return m_ServiceCertificateMaxCount;
	}

	/**
	 * Zero or negative values are ignored and the previous count is kept.
	 */
	public void setServiceCertificateMaxCount(int serviceCertificateMaxCount) {
		if( serviceCertificateMaxCount > 0 )
			this.m_ServiceCertificateMaxCount = serviceCertificateMaxCount;
	}

	public int getCertificateNumber() {
		return m_CertificateNumber;
	}

	public void setCertificateNumber(int certificateNumber) {
		this.m_CertificateNumber = certificateNumber;
	}

	public boolean getCertificateNotExist() {
		return m_CertificateNotExist;
	}

	public void setCertificateNotExist(boolean certificateNotExist) {
		this.m_CertificateNotExist = certificateNotExist;
	}
	
}
