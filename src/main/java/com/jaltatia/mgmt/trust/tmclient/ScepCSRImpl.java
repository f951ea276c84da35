package com.jaltatia.mgmt.trust.tmclient;

import java.security.KeyPair;
import java.util.ArrayList;

import org.bouncycastle.asn1.cms.Attribute;

/**
 * This Class Implements the {@link ScepCSR} interface and also represents the CSR 
 * in the TMClient. It contains properties and methods to store details about the 
 * CSR SCEP Authority Certificate Details, CSR in PEM text format.
 * 
 * Note: In the Trust Store the CSR is considered an Identity Certificate that
 * is not signed yet.
 * 
 * @see SignerCert
 * @see SignerCertImpl
 * @see TMClientObjects
 */
public class ScepCSRImpl implements ScepCSR {

	private static final long serialVersionUID = 3886653571734486692L;

	private SignerCert m_ScepCACert = null;
	private SignerCert m_ScepRASigningCert = null;
	private SignerCert m_ScepRAEncryptionCert = null;
	private SignerCert m_ExistingCAIssuedCert = null;
	private KeyPair m_ExistingCAIssuedCertKeyPair = null;
	private KeyPair m_keyForThisCSR = null;

	private String m_DistinguishedName = null;
	private String m_scepURL = null;
	private String m_TransactionID = null;
	private String m_SenderNonce = null;
	private byte[] m_CsrBytes = null;
	/** Id Certificate chain needed to generate the CSR. */
	private ArrayList<SignerCert> m_IdCertChain = null;
	private Attribute attribute;

	/**
	 * This method returns an object for the SCEP CSR.
	 * 
	 * @param scepCerts Collection of SignerCert object types; the first is the
	 * 					CA Signer Certificate, the second and third (if present)
	 * 					the RA encryption and RA signing certificates
	 * @param existingCAIssuedCert the existing CA Issued certificate, if any
	 * @param existingCAIssuedCertKeyPair Private and Public Key Pair of the
	 * 					existing CA Issued certificate, if any
	 * @param newkeyPair New Keypair for the generated CSR
	 * @param useDN The DN to be used in the CSR
	 *
	 * @return objects of type ScepCSR with the above details
	 */
	public static ScepCSR getInstance(ArrayList<SignerCert> scepCerts,
			SignerCert existingCAIssuedCert, KeyPair existingCAIssuedCertKeyPair,
			KeyPair newkeyPair, String useDN) {

		// Forwards to the constructor and returns a new instance on every call.
		return new ScepCSRImpl(scepCerts, existingCAIssuedCert,
					existingCAIssuedCertKeyPair, newkeyPair,
					useDN);
	}
	/**
	 * Constructor
	 */
	public ScepCSRImpl(ArrayList<SignerCert> a_ScepCerts, String a_DN) {
		// The existing CA Issued Certificate, its key pair and the new key pair all stay null.
		this(a_ScepCerts, null, null, null, a_DN);
	}
	
	/**
	 * Constructor Used while creating the Certificate Signing Request Object
	 * 
	 * @param scepCerts
	 *        Collection of Scep Certs that form the CA and the RA Signing and Encryption Certificate
	 * @param existingCAIssuedCert
	 * @param existingCAIssuedCertKeyPair
	 * @param newkeyPair
	 * @param useDN
	 */
	public ScepCSRImpl(ArrayList<SignerCert> scepCerts,
			SignerCert existingCAIssuedCert,
			KeyPair existingCAIssuedCertKeyPair, KeyPair newkeyPair,
			String useDN) {

		super();
		// Roles are set by position. With 3 or more elements, 0 is the CA, 1 is RA encryption, 2
		// is RA signing, and any further elements are ignored. With 1 or 2 elements only the CA is
		// taken, so element 1 of a 2-element list is dropped. With null or an empty list all three
		// stay null.
		if (scepCerts != null && (scepCerts.size() >= 3)) {
			this.m_ScepCACert = scepCerts.get(0);
			this.m_ScepRAEncryptionCert = scepCerts.get(1);
			this.m_ScepRASigningCert = scepCerts.get(2);
		} else if (scepCerts != null && (scepCerts.size() >= 1)) {
			this.m_ScepCACert = scepCerts.get(0);
			this.m_ScepRAEncryptionCert = null;
			this.m_ScepRASigningCert = null;
		}
		this.m_ExistingCAIssuedCertKeyPair = existingCAIssuedCertKeyPair;

		this.m_keyForThisCSR = newkeyPair;
		this.m_DistinguishedName = useDN;
		// The URL is copied once from the CA certificate at construction. Later changes to that
		// certificate's URL are not followed. Without a CA certificate the URL stays null until
		// setSCEPURL is called.
		if (this.m_ScepCACert != null)
			this.m_scepURL = this.m_ScepCACert.getSCEPURL();
		this.m_ExistingCAIssuedCert = existingCAIssuedCert;
	}

	/**
	 * Object of type {@link SignerCert} representing the certificate that 
	 * should be used for the purpose of remote enrollment of the CSR. this can
	 * also be name CA certificate representing the SignerCert that signed the
	 * CSR
	 * 
	 * @return Object of type {@link SignerCert} representing the certificate that 
	 * should be used for the purpose of remote enrollment of the CSR
	 */
	@Override
	public SignerCert getCaCert() {
		return this.m_ScepCACert;
	}
	/**
	 * If a Distinguished Name is to be attached to the CSR. Note: If this is
	 * not provided then during remote signing it would need to be assumed that
	 * the CSR has a random DN and could get issued a Certificate using some SCEP
	 * / MSCEP configured default subject name. But before submitting to an SCEP
	 * / MSCEP it is in the best interest of the implementation to add a DN
	 * 
	 * @return DN of form CN=..., OU=..., O=..., L=..., ST=..., C=...
	 */ 
	@Override
	public String getDN() {
		return this.m_DistinguishedName;
	}
	/**
	 * Object of type KeyPair representing the private public key pair 
	 * associated with the "existing" CA Issued Certificate
	 * 
	 * @return object of type KeyPair representing the private public key pair 
	 * associated with the "existing" CA Issued Certificate
	 */
	@Override
	public KeyPair getExistingCAIssuedCertKeyPair() {
		return m_ExistingCAIssuedCertKeyPair;
	}
	/**
	 * The RA Certificate that should be used to encrypt the contents of the 
	 * SCEP/MSCEP. RA Certificate that encrypts/decrypts SCEP messages
	 * 
	 * @return Object of type {@link SignerCert} RA Certificate that encrypts/decrypts SCEP messages
	 */
	@Override
	public SignerCert getRAEncryptionCert() {
		return this.m_ScepRAEncryptionCert;
	}
	/**
	 * If the ScepCSR is for MSCEP, this is the RA Certificate that should be
	 * used for the purpose of signing the SCEP/MSCE request.
	 * 
	 * @return Object of type {@link SignerCert} containing RA Certificate that
	 *         signs SCEP/MSCE messages
	 */ 
	@Override
	public SignerCert getRASignerCert() {
		return this.m_ScepRASigningCert;
	}
	/**
	 * The SCEP/MSCE Server URL that is to be used when trying to use SCEP/MSCEP 
	 * Protocol to remotely sign the CSR
	 * 
	 * @return String object storing the URL of the SCEP/MSCEP Server
	 */
	@Override
	public String getSCEPURL() {
		return this.m_scepURL;
	}
	/**
	 * @return SenderNonce (as represented in MSCEP environment) of the CSR
	 */
	@Override
	public String getSenderNonce() {
		return m_SenderNonce;
	}
	/**
	 * @return Transaction ID (as represented in MSCEP environment) of the CSR
	 */
	@Override
	public String getTransactionID() {
		return this.m_TransactionID;
	}
	/**
	 * The DN of this CSR, If a Distinguished Name is to be attached to the CSR
	 * case during remote signing the CSR could have been assumed to have a
	 * random DN or could get a issued with SCEP/ MSCEP configured default value
	 * for the subject's X.500 name. But before submitting to an SCEP / MSCEP it
	 * is in the best interest of the implementation to add a DN.
	 * 
	 * @param a_DN
	 *        DN of form CN=..., OU=..., O=..., L=..., ST=..., C=...
	 */
	@Override
	public void setDN(String a_DN) {
		this.m_DistinguishedName = a_DN;
	}
	/**
	 * The SCEP/MSCE Server URL that is to be used when trying to use SCEP/MSCEP 
	 * Protocol to remotely sign the CSR
	 * 
	 * @param a_SCEPURL
	 *        String object storing the URL of the SCEP/MSCEP Server
	 */
	@Override
	public void setSCEPURL(String a_SCEPURL) {
		this.m_scepURL = a_SCEPURL;
	}
	/**
	 * Optional value for SenderNonce that might be needed by the CSR for 
	 * Enrolling a certificate for the CSR using remote methods using Trust 
	 * Management components
	 * 
	 * @param a_SenderNonce
	 *        SenderNonce (as represented in MSCEP environment) of the CSR 
	 */
	@Override
	public void setSenderNonce(String a_SenderNonce) {
		this.m_SenderNonce = a_SenderNonce;
	}

	/**
	 * CSR Optional property to store a Transaction ID for the CSR that might be
	 * needed by the CSR for Enrolling a certificate for the CSR using remote
	 * methods using Trust Management components
	 * 
	 * @param a_TransactionID
	 *        Transaction ID (as represented in MSCEP environment) of the CSR
	 */
	@Override
	public void setTransactionID(String a_TransactionID) {
		this.m_TransactionID = a_TransactionID;
	}
	/**
	 * Always returns null, and setRefName discards its argument, so this type carries no reference
	 * name.
	 */
	@Override
	@Deprecated
	public String getRefName() {
		return null;
	}
	@Override
	@Deprecated
	public void setRefName(String a_RefName) {
	}
	@Override
	public KeyPair getNewKeyPair() {
		return this.m_keyForThisCSR;
	}
	@Override
	public void setNewKeyPair(KeyPair a_NewKeyPair) {
		this.m_keyForThisCSR = a_NewKeyPair;
	}
	@Override
	public SignerCert getExistingCAIssuedCert() {
		return m_ExistingCAIssuedCert;
	}

	@Override
	public byte[] getCSRBytes() {
		return this.m_CsrBytes;
	}

	@Override
	public void setCSRBytes(byte[] a_CsrBytes) {
		// Stores the caller's array itself, not a copy.
		this.m_CsrBytes = a_CsrBytes;
	}
	/**
	 * Id Certificate chain needed to generate the CSR
	 */
	@Override
	public void setIdCertChain(ArrayList<SignerCert> a_IdCertChain) {
		this.m_IdCertChain = a_IdCertChain;
	}
	/**
	 * Id Certificate chain needed to generate the CSR
	 */
	@Override
	public ArrayList<SignerCert> getIdCertChain() {
		return this.m_IdCertChain;
	}
	/**
	 * Attributes like Transaction ID etc. related to CSR
	 */
	@Override
	public Attribute getAttribute() {
		return this.attribute;
	}
	/**
	 * Attributes like Transaction ID etc. related to CSR
	 */
	@Override
	public void setAttribute(Attribute a_Attribute) {
		this.attribute = a_Attribute;
	}
}
