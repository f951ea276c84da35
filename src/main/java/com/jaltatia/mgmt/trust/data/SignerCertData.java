/*
 * Holds a signer certificate as Base64 text together with the SCEP server URL, the SCEP server CA
 * ID and the CA fingerprint, plus the store details and alias used to place it.
 */
package com.jaltatia.mgmt.trust.data;

public class SignerCertData extends TMData{

	private static final long serialVersionUID = -2206505926885030116L;
	
	String 			   m_CertBase64Text = null;
	String			   m_SCEPSrvrURL = null;
	/**
	 * Set from the scepServerCAID constructor argument and read through getSCERSrvrCAID.
	 */
	String			   m_SCERSrvrCAID = null;
	String			   m_CAFingerPrint = null;
	TMStoreDetails     m_StoreDetails;
	private String signerCertAlias;
	
	public SignerCertData(){
		
	}
	
	/**
	 * Sets the four text fields only; the store details and signer alias stay null until their
	 * setters are called.
	 */
	public SignerCertData(String certBase64Text, String scepServerURL, String scepServerCAID, String caFingerPrint) {
		m_CertBase64Text = certBase64Text;
		m_SCEPSrvrURL    = scepServerURL;
		m_SCERSrvrCAID   = scepServerCAID;
		m_CAFingerPrint  = caFingerPrint;
		
	}
	
	public String getCertBase64Text() {
		return m_CertBase64Text;
	}
	
	public void setCertBase64Text(String arg) {
		m_CertBase64Text = arg;
	}
	
	public String getSCEPSrvrURL() {
		return m_SCEPSrvrURL;
	}
	
	public void setSCEPSrvrURL(String arg) {
		m_SCEPSrvrURL = arg;
	}
	
	public String getSCERSrvrCAID() {
		
		return m_SCERSrvrCAID;
	}
	
	public void setSCERSrvrCAID(String arg) {
		m_SCERSrvrCAID = arg;
	}

	public String getCAFingerPrint() {
		return m_CAFingerPrint;
	}
	
	public void setCAFingerPrint(String arg) {
		m_CAFingerPrint = arg;
	}
	
	public TMStoreDetails getStoreDetails() {
		
		return m_StoreDetails;
	}
	
	public void setStoreDetails(TMStoreDetails arg) {
		m_StoreDetails = arg;
	}

	public String getSignerCertAlias() {
		return signerCertAlias;
	}

	public void setSignerCertAlias(String signerCertAlias) {
		this.signerCertAlias = signerCertAlias;
	}
	
}
