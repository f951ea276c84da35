package com.jaltatia.mgmt.trust.tmclient;

import java.security.KeyPair;
import java.util.ArrayList;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * This Object represents the CSR in the TMClient, It contains properties and
 * methods to store details about the CSR SCEP Authority Certificate Details,
 * CSR in PEM text format.
 * 
 * Note: In the Trust Store the CSR is considered an Identity Certificate that
 * is not signed yet.
 */
public interface ScepCSR extends TMClientObjects {
	/**
	 * <p>
	 * Object of type {@link SignerCert} representing the CA Certificate that 
	 * should be used for the purpose of remote enrollment of the CSR
	 * </p>
	 * 
	 * @return Object of type {@link SignerCert} representing the CA Certificate that 
	 * should be used for the purpose of remote enrollment of the CSR
	 */
	public SignerCert getCaCert();
	/**
	 * <p>
	 * If a Distinguished Name is to be attached to the CSR. <br>Note: If this 
	 * is not provided then during remote signing the CSR could be assumed to 
	 * have a random DN and could get issued a Certificate using some SCEP/MSCEP 
	 * configured default subject name. But before submitting to an SCEP /MSCEP, 
	 * it is in the best interest of the implementation to add a DN
	 * </p>
	 * 
	 * @return DN of form CN=..., OU=..., O=..., L=..., ST=..., C=...
	 */ 
	public String getDN();
	/**
	 * <p>
	 * Returns the private public key pair associated with the "existing" CA 
	 * Issued Certificate {@link ScepCSR#getExistingCAIssuedCert()}
	 * </p>
	 * 
	 * @return object of type KeyPair representing the private public key pair 
	 * associated with the "existing" CA Issued Certificate
	 */
	@Deprecated
	public KeyPair getExistingCAIssuedCertKeyPair();
	/**
	 * <p>
	 * The RA Certificate that should be used to encrypt the contents of the
	 * SCEP/MSCEP Communications. RA Certificate that encrypts/decrypts SCEP
	 * messages
	 * </p>
	 * 
	 * @return Object of type {@link SignerCert} storing the PEM text for the 
	 * certificate that should be used for the purpose of encrypting the SCEP 
	 * messages
	 */
	@Deprecated
	public SignerCert getRAEncryptionCert();
	/**
	 * <p>
	 * If the ScepCSR is for MSCEP, this is the RA Certificate that should be
	 * used for the purpose of signing the SCEP request
	 * </p>
	 * 
	 * @return Object of type {@link SignerCert} storing the PEM text for the
	 *         certificate that should be used for the purpose of signing the
	 *         SCEP request
	 */
	@Deprecated
	public SignerCert getRASignerCert();

	/**
	 * <p>
	 * Optional value for SenderNonce that might be needed by the CSR for 
	 * Enrolling a certificate for the CSR using remote methods using Trust 
	 * Management components
	 * </p>
	 * 
	 * @return SenderNonce 
	 */
	public String getSenderNonce();

	/**
	 * <p>
	 * Optional value for Transaction ID for the CSR that might be needed by the
	 * CSR for Enrolling a certificate for the CSR using remote methods using
	 * Trust Management components
	 * </p>
	 * 
	 * @return Transaction ID
	 */
	@Deprecated
	public String getTransactionID();

	/**
	 * <p>
	 * Store the DN of this CSR, If a Distinguished Name is to be attached to 
	 * the CSR case during remote signing the CSR could have been assumed to 
	 * have a random DN or could get a issued with SCEP/MSCEP configured
	 * default value for the subject's X.500 name. But before submitting to
	 * an SCEP / MSCEP it is in the best interest of the implementation to 
	 * add a DN.
	 * </p>
	 * 
	 * @param a_DN
	 *        DN of form CN=..., OU=..., O=..., L=..., ST=..., C=...
	 */
	public void setDN(String a_DN);
	/**
	 * <p>
	 *  Set the SCEP/MSCEP Server URL that is to be used when trying to use SCEP/MSCE 
	 *  Protocol to remotely sign the CSR
	 * </p>
	 * 
	 * @param a_SCEPURL
	 *        String object storing the URL of the SCEP/MSCEP Server
	 */
	public void setSCEPURL(String a_SCEPURL);
	/**
	 * Stored as given. ScepCSRImpl does no encoding or length check.
	 */
	public void setSenderNonce(String a_SenderNonce);
	/**
	 * Pairs with getTransactionID. ScepCSRImpl holds the value as a plain string and does not
	 * derive it from the CSR bytes.
	 */
	public void setTransactionID(String a_TransactionID);
	/**
	 * <p>
	 * The new key pair that is associated with this CSR.
	 * </p>
	 * 
	 * @return New Key pair for the CSR represented by this object
	 */
	public KeyPair getNewKeyPair();
	/**
	 * Object of type {@link SignerCert} representing the "existing" CA Issued
	 * Certificate
	 * 
	 * @return Object of type {@link SignerCert} representing the "existing" CA
	 * Issued Certificate
	 */
	@Deprecated
	public SignerCert getExistingCAIssuedCert();
	/**
	 * Store the new key pair that is to be associated with this CSR.
	 * 
	 * @param a_NewKeyPair Private Public Key Pair
	 */
	public void setNewKeyPair(KeyPair a_NewKeyPair);
	/**
	 * Use this method if you have to update the byte[] data along with the object
	 * 
	 * @param a_CsrBytes Byte Array representing object of type Certification request.
	 */
	public void setCSRBytes(byte[] a_CsrBytes);
	/**
	 * Byte Array representing object of type Certification request.
	 * 
	 * @return Byte Array representing object of type Certification request.
	 */
	public byte[] getCSRBytes();
	/**
	 * An SCEP URL provided by the CA SCEP Certificate will be stored here by the 
	 * Library
	 * 
	 * @return SCEP URL
	 */
	public String getSCEPURL();
	/**
	 * Chain of the ID Certificate used when generating the CSR. ScepCSRImpl keeps the caller's
	 * list itself and returns null until this is set.
	 */
	public void setIdCertChain(ArrayList<SignerCert> idCertChain);
	public ArrayList<SignerCert> getIdCertChain();
	/**
	 * Holds a single Bouncy Castle CMS Attribute, such as one carrying a transaction ID. Setting a
	 * new one replaces the previous one, and the value is null until set.
	 */
	public Attribute getAttribute();
	public void setAttribute(Attribute attribute);
}
