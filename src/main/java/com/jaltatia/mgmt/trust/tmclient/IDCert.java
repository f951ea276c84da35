package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.CertStorePurpose;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;

import java.util.ArrayList;

/**
 * <p>
 * This interface provide methods and properties to store ID Certificate and ID
 * Certificate Signer Certificates. Please refer to the implementation class
 * {@link IDCertImpl} for additional details on setting up this object with in
 * the other TMClient interface objects.
 * </p>
 */
public interface IDCert extends TMClientObjects {
	/**
	 * This method returns the ID Certificate as a PEM text string.
	 * 
	 * @return PEM text for the ID Certificate
	 */
	public String getCertData();

	/**
	 * Use this method to set the ID Certificate for this object in PEM text.
	 * If the certificate already exists, then the same gets replaced.
	 * 
	 * @param a_SignerCert
	 *            PEM text for the certificate
	 * @return Boolean value to represent whether that certificate has been added.
	 */
	public boolean setCertData(String a_SignerCert);

	/**
	 * Returns the purpose object of the Trust Store that includes details about
	 * various application and App product IDs
	 * 
	 * Note this Purpose object is relavent to service certificate, for vanilla
	 * Certificates such as Signer Source Certificate, this has no meaning or
	 * could be null
	 * 
	 * @return Trust Purpose of the Trust Store
	 */
	public CertStorePurpose getPurpose();

	/**
	 * This method is used to set the purpose of this store. Please see
	 * {@link CertStorePurpose} for additional details on setting up purposes
	 * for a given Certificate Store
	 * 
	 * Note this Purpose object is relavent to service certificate, for vanilla
	 * Certificates such as Signer Source Certificate, this has no meaning and
	 * could be null
	 * 
	 * @param a_Purpose
	 *            Trust Purpose of the Store
	 */
	public void setPurpose(CertStorePurpose a_Purpose);
	/**
	 * @return Array of signer certificates that represent signing certs for the
	 *         ID Certificate
	 */
	public ArrayList<SignerCert> getSignerCert();
	/**
	 * @param certs
	 *            Array of signer certificates
	 */
	@Deprecated
	public boolean setSignerCert(ArrayList<SignerCert> certs);
	/**
	 * Returns the certificate object holding the ID Certificate.
	 */
	public SignerCert getIDCert();
	/**
	 * Use this method to set the ID Certificate for this object.
	 * 
	 * @param a_IDCert
	 *            the ID Certificate
	 */
	public boolean setIDCert(SignerCert a_IDCert);
	/**
	 * Use this method to add the Signer Certificates to this ID Certificate.
	 * 
	 * @param a_IssuerCert
	 *            the Signer Certificate
	 */
	public boolean addIssuerSignerCert(SignerCert a_IssuerCert);
	/**
	 * Use this method to get the PKCS12 Object containing the ID Certificate +
	 * Private Key + All available Signer Certificates that signed the ID
	 * Certificate
	 */
	public String getBase64EncodedPKCS12Store();
	/**
	 * Use this method to set the PKCS12 Object containing the ID Certificate +
	 * Private Key + All available Signer Certificates that signed the ID
	 * Certificate
	 * 
	 * @param a_Base64EncodedPKCS12Store
	 *            PKCS12 Object containing the ID Certificate + Private Key +
	 *            All available Signer Certificates that signed the ID
	 *            Certificate
	 */
	public void setBase64EncodedPKCS12Store(String a_Base64EncodedPKCS12Store);
	/**
	 * Pass through method to get the password/passphrase protecting the private
	 * key store space if provided the appropriate password/passphrase would
	 * result in the private key. Please see {@link TMKeyStore_JKS} for method
	 * that will work with the inputs provided.
	 * 
	 * @return private key store space password
	 */
	public String getPrivateKeyPasswordForBase64EncodedPKCS12Store();
	/**
	 * Pass through method to set the password/passphrase protecting the private
	 * key store space if provided the appropriate password/passphrase would
	 * result in the private key. Please see {@link TMKeyStore_JKS} for method
	 * that will work with the inputs provided.
	 * 
	 * @param a_Password
	 *            private key store space password
	 */
	public void setPrivateKeyPasswordForBase64EncodedPKCS12Store(
			String a_Password);
	/**
	 * Pass through method to get the password/passphrase protecting the key
	 * store space if provided the appropriate password/passphrase would that is
	 * in the object {@link IDCert} would result in access keys and certificates
	 * stored in the KeyStore format
	 * 
	 * @return key store space password
	 */
	public String getStorePasswordForBase64EncodedPKCS12Store();
	/**
	 * Pass through method to set the password/passphrase protecting the key
	 * store space that holds the current ID Certificate in {@link IDCert}.
	 * Provided the appropriate password/passphrase would result in access keys
	 * and certificates stored in the KeyStore format
	 * 
	 * @param a_Password
	 *            key store space password
	 */
	public void setStorePasswordForBase64EncodedPKCS12Store(String a_Password);
	/**
	 * Returns the store related details such as upload location and the store
	 * format
	 * 
	 * @return object of type TMStoreDetails
	 */
	public TMStoreDetails getStoreDetails();
	/**
	 * Sets the store details with the object
	 * 
	 * @param a_StoreDetails
	 *            object of type TMStoreDetails
	 */
	public void setStoreDetails(TMStoreDetails a_StoreDetails);
	/**
	 * Alias of the trust store entry for the ID Certificate. IDCertImpl keeps it apart from the
	 * reference name, so setting one never changes the other.
	 */
	public String getIDCertAlias();
	public void setIDCertAlias(String a_Alias);
	/**
	 * Subject details for a certificate that is not issued yet. IDCertImpl stores this object
	 * beside the ID Certificate and never derives one from the other.
	 */
	public ToBeSignedCertificateData getToBeSignedCertificateData();
	public void setToBeSignedCertificateData(
		ToBeSignedCertificateData a_CertToBeSigned);
	/**
	 * These two flags are independent. IDCertImpl does not clear or set either one when the other
	 * changes, so callers must keep them consistent.
	 */
	public boolean isCSRGenerationSupported();
	public void setCSRGenerationSupported(boolean supportCSRGeneration);
	public boolean isCSRGenerated();
	public void setCSRGenerated(boolean cSRGenerated);
	/**
	 * Base64 DER certificates that complete the chain for the ID Certificate when the PKCS12 file
	 * is built. IDCertImpl keeps the caller's list itself and leaves it null until this is called.
	 */
	public void setCertificateBase64List(ArrayList<String> certList);
	public ArrayList<String> getCertificateBase64List();
	/**
	 * Name of an upstream ID Certificate. IDCertImpl stores it as a plain string and does not
	 * check it against any object.
	 */
	public String getParentIDCert();
	public void setParentIDCert(String parentIDCert);
	/**
	 * Upper bound taken from the Purpose template. IDCertImpl starts it at 1 and accepts any int,
	 * including zero and negative values.
	 */
	public int getServiceCertificateMaxCount();
	public void setServiceCertificateMaxCount(int serviceCertificateMaxCount);
	/**
	 * Plain flag that defaults to false in IDCertImpl. Nothing in IDCertImpl sets it from the
	 * certificate data.
	 */
	public boolean getCertificateNotExist();
	public void setCertificateNotExist(boolean certificateNotExist);
	/**
	 * Plain counter that defaults to 0 in IDCertImpl. It has no range check.
	 */
	public int getCertificateNumber();
	public void setCertificateNumber(int certificateNumber);
}
