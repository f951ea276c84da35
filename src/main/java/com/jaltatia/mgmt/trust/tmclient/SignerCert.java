package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;

import java.security.cert.X509Certificate;

/**
 * This class contains properties and methods to construct and document a 
 * Signer Certificate within the Trust Management System.
 */
public interface SignerCert extends TMClientObjects {
	/**
	 * @return PEM text of the Signer Certificate
	 */
	public String getCertData();
	/**
	 * @param a_CertData
	 *        PEM text of the Signer Certificate
	 */
	public boolean setCertData(String a_CertData);
	/**
	 * If this represents a 'Signer' source purposed representation this wont
	 * have a SCEP URL Representation
	 * 
	 * @return SCEP URL Representation
	 */
	public String getSCEPURL();
	/**
	 * If this represents a 'Signer' source purposed representation this wont
	 * have a SCEP URL Representation
  	 * 
	 * @param a_SCEPURL 
	 *        SCEP URL Representation
	 */
	public boolean setSCEPURL(String a_SCEPURL);
	/**
	 * The SCEP CA identifier and the CA fingerprint are plain values on the certificate object and
	 * are not checked against the certificate data.
	 */
	public String getSCEPCAID();
	public boolean setSCEPCAID(String a_SCEPCAID);
	public String getCAFingerPrint();
	public void setCAFingerPrint(String a_CAFingerPrint);
	/**
	 * @return String showing the details of the SignerCert
	 */
	public String getCertInfo();
	/**
	 * @return X509 Object representing the Signer Certificate
	 */
	public X509Certificate getX509CertData();
	/**
	 * Internal method to set the certificate using the X509 representation
	 * of the Certificate
	 * 
	 * @param a_X509SignerCert
	 *        X509 Object representing the Signer Certificate
	 */
	public boolean setX509CertData(X509Certificate a_X509SignerCert);
	/**
	 * @return access to the internal object that represents properties and 
	 * methods to represent the signer certificate
	 */
	public SignerCertData getSignerCertData();
	/**
	 * @param a_SignerCert internal object that represents properties and 
	 * methods to represent the signer certificate
	 */

	public boolean setSignerCertData(SignerCertData a_SignerCert);
	/**
	 * IDCertImpl does not use this for its own alias, which is set separately through
	 * setIDCertAlias.
	 */
	public String generateUniqueAlias();
	/**
	 * Held per certificate. IDCertImpl keeps its own store details and never copies them from or
	 * to its ID Certificate.
	 */
	public TMStoreDetails getStoreDetails();
	public void setStoreDetails(TMStoreDetails a_StoreDetails);
	@Deprecated
	public boolean isSelfSigned();
	@Deprecated
	public byte[] getAuthorityKeyId();
	@Deprecated
	public byte[] getSubjectKeyID();
	/**
	 * isIssuedBy takes an X509Certificate, while isIdentical takes another SignerCert.
	 */
	@Deprecated
	public boolean isIssuedBy(X509Certificate issuer);
	@Deprecated
	public boolean isIdentical(SignerCert a_SignerCert);
}
