package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.crypto.TMKeyStore_JKS;
import com.jaltatia.mgmt.trust.data.CertStorePurpose;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;

import java.io.FileNotFoundException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;

/**
 * Mutable holder for an ID Certificate, its issuer chain, purpose, store details, and the Base64
 * PKCS12 text with its two passwords. Getters return the held objects, not copies, so changing a
 * returned list changes this object.
 */
public class IDCertImpl implements IDCert {
	private static final long serialVersionUID = 304885848378614482L;
	private String m_IDCertRefName = null;
	/**
	 * These defaults mean a new object has an empty ID Certificate, an empty issuer list and a
	 * purpose. The getters return null for these only after a setter has passed null.
	 */
	private SignerCert m_IDCert = new SignerCertImpl();
	private ArrayList<SignerCert> m_IDCertIssuerChain = new ArrayList<SignerCert>();
	private CertStorePurpose m_IDCertPurpose = new CertStorePurpose();
	private TMStoreDetails m_StoreDetails = null;
	private String m_Alias = null;
	private String m_IDCertPKCS12StoreBase64Text = null;
	private String m_IDCertPrivateKeyAccessPassword = null;
	private String m_IDCertStoreAccessPassword = null;
	private ArrayList<String> m_CertificateBase64List;
	private ToBeSignedCertificateData m_ToBeSignedCertificateData = null;
	private boolean m_supportCSRGeneration;
	private boolean m_CSRGenerated;
	private String m_ParentIDCert;
	/**
	 * Defaults to 1 until the Purpose template supplies a value.
	 */
	private int m_ServiceCertificateMaxCount = 1;
	private boolean m_CertificateNotExist;
	private int certificateNumber;

	/**
	 * Default Constructor
	 */
	public IDCertImpl() {
		super();
	}

	/**
	 * Use this to construct the {@link ToBeSignedCertificateData} object when
	 * details regarding the IDCert are known/available like the DN RDNs are
	 * known
	 * 
	 * @param certData
	 *            {@link ToBeSignedCertificateData} object with details regarding the
	 *            IDCert
	 */
	public IDCertImpl(ToBeSignedCertificateData certData) {
		super();
		this.m_ToBeSignedCertificateData = certData;
	};

	/**
	 * Use this to create an object that would just carry the Alias and the ID
	 * Certificate data in PEM format This constructor by itself does not
	 * provide any Trust cert chaining details
	 * 
	 * @param a_Alias
	 *            Alias of the ID Certificate
	 * @param signerCertPEMText
	 *            PEM text for the ID Certificate
	 */
	@Deprecated
	public IDCertImpl(String a_Alias, String signerCertPEMText) {
		super();
		this.m_Alias = a_Alias;
		// The issuer chain stays empty here, and no PKCS12 text or password is set.
		this.m_IDCert = new SignerCertImpl(signerCertPEMText);
	}

	/**
	 * Use this to create object where details regarding ID Certificates are
	 * present in the Cert chain array where the first element in the result
	 * array is the Identity Certificate and the rest of the elements are the
	 * Issuer/Signer Certificates in the execution order of signing.
	 * 
	 * @param IDCertCertChain
	 *            Array of Certificates where the first element is the Identity
	 *            Certificate and the rest of the elements are the Issuer/Signer
	 *            Certificates in the execution order of signing.
	 */
	public IDCertImpl(Certificate[] IDCertCertChain) {
		super();
		// The array must hold at least one element, and element 0 is taken as the ID Certificate.
		initializeSignerCert(IDCertCertChain);
	}

	/**
	 * Initializes with the IDCert read from a PKCS12 file
	 * 
	 * @param pkcs12FileName
	 *            Name of PKCS12 file containing the Identity Certificate
	 * @param pkcs12StorePassword
	 *            Password of the PKCS12 KeyStore
	 * @param pkcs12PrivateKeyEntryPassword
	 *            Password for PKCS12 private key file
	 * @throws TMClientLibException
	 *             throws if error in initalizing the IDCert
	 * @throws FileNotFoundException
	 *             throws if the idCert PKCS file is not found
	 */
	@Deprecated
	public IDCertImpl(String pkcs12FileName, String pkcs12StorePassword,
		String pkcs12PrivateKeyEntryPassword)
				throws TMClientLibException, FileNotFoundException {
		super();
		// Reads the file into Base64 text so it follows the same init path as the byte[]
		// constructor.
		String idCertPKCS12StoreBase64Text = 
			TMKeyStore_JKS.convertPKCS12FileToBase64(pkcs12FileName);
		this.init(idCertPKCS12StoreBase64Text, pkcs12StorePassword, 
			pkcs12PrivateKeyEntryPassword);
	}
	/**
	 * Constructor
	 * 
	 * @param pkcs12Bytes
	 *            Byte data of a pkcs12 key store
	 * @param pkcs12StorePassword
	 *            Password for pkcs12 key store
	 * @param pkcs12PrivateKeyEntryPassword
	 *            Password for pkcs12 private key file
	 * @throws TMClientLibException
	 *             throws if error in initalizing the IDCert
	 */
	public IDCertImpl(byte[] pkcs12Bytes, 
		String pkcs12StorePassword,
		String pkcs12PrivateKeyEntryPassword)
				throws TMClientLibException {
		super();
		// Base64 output is ASCII only, so the platform default charset used by new String gives
		// the same text on any platform.
		String idCertPKCS12StoreBase64Text = 
			new String(Base64.encode(pkcs12Bytes));
		this.init(idCertPKCS12StoreBase64Text, pkcs12StorePassword, 
			pkcs12PrivateKeyEntryPassword);
	}

	/**
	 * Sets the ID Certificate from the first chain element and the issuer
	 * chain from the remaining elements.
	 * 
	 * @param chain
	 */
	private void initializeSignerCert(Certificate[] chain) {
		// Always replaces the ID Certificate. Every element must be an X509Certificate, otherwise
		// the cast throws ClassCastException. An empty array throws
		// ArrayIndexOutOfBoundsException.
		m_IDCert = new SignerCertImpl();
		m_IDCert.setX509CertData(((X509Certificate) chain[0]));
		// With a single-element array the existing issuer list is kept, not cleared. With a longer
		// array the list is rebuilt. For example, a chain of 3 gives the ID Certificate plus 2
		// issuers.
		if (chain.length > 1) {
			this.m_IDCertIssuerChain = new ArrayList<SignerCert>();
			// Starts at 1 because index 0 is the ID Certificate. Issuers keep the array order.
			for (int i = 1; i < chain.length; i++) {
				SignerCert issuer = new SignerCertImpl();
				issuer.setX509CertData((X509Certificate) chain[i]);
				this.m_IDCertIssuerChain.add(issuer);
			}
		}
	}

	/**
	 * Loads the ID Certificate and its chain from a Base64 encoded PKCS12 store.
	 * 
	 * @param a_KeyStore
	 * @param a_StorePassword
	 * @param a_KeyPassword
	 * @throws TMClientLibException
	 */
	private void init(String a_KeyStore, String a_StorePassword, String a_KeyPassword)
			throws TMClientLibException {
		// init is called only from constructors, so if a later step throws, no partly filled
		// object reaches a caller.
		this.m_IDCertPKCS12StoreBase64Text = a_KeyStore;
		KeyStore.PrivateKeyEntry idCertPrivateKeyEntry = 
			TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Base64(
				this.m_IDCertPKCS12StoreBase64Text, 
				a_StorePassword, a_KeyPassword);
		new KeyPair(idCertPrivateKeyEntry.getCertificate()
				.getPublicKey(), idCertPrivateKeyEntry.getPrivateKey());
		// Both passwords are kept so the stored Base64 text can be reopened later through the
		// getters.
		this.m_IDCertStoreAccessPassword = a_StorePassword;
		this.m_IDCertPrivateKeyAccessPassword = a_KeyPassword;
		
		// The chain is read with the store password only. It replaces both the ID Certificate and
		// the issuer list set by the constructor defaults.
		Certificate[] certChain = TMKeyStore_JKS.getCertificateChain(
			this.m_IDCertPKCS12StoreBase64Text, a_StorePassword);
		initializeSignerCert(certChain);
	}

	/**
	 * Returns the ID Certificate as PEM text.
	 */
	@Override
	public String getCertData() {
		return m_IDCert.getCertData();
	}
	/**
	 * Returns the purpose object of the Trust Store that includes details about
	 * various application and App product IDs
	 * 
	 * Note this Purpose object is relavent to service certificate, for vanilla
	 * Certificates such as Signer Source Certificate, this has no meaning or
	 * could be null
	 * 
	 * @return Trust Purpose of the Store
	 */
	@Override
	public CertStorePurpose getPurpose() {
		return m_IDCertPurpose;
	}
	/**
	 * @return Array of signer certificates that are part of ID Certificate
	 *         Signer list
	 */
	@Override
	public ArrayList<SignerCert> getSignerCert() {
		return m_IDCertIssuerChain;
	}
	/**
	 * Use this method to set the ID Certificate for this object in PEM text.
	 * 
	 * @param a_IDCert
	 *            PEM text for the ID Certificate
	 * @return Boolean value to represent whether the ID Certificate was set
	 *         successful or not
	 */
	@Override
	public boolean setCertData(String a_IDCert) {
		// Updates the held SignerCert in place and returns its result unchanged. The issuer chain
		// and the PKCS12 text are not updated to match.
		return m_IDCert.setCertData(a_IDCert);
	}
	/**
	 * This method is used to set the purpose of this store. Please see
	 * {@link CertStorePurpose} for additional details on setting up purposes
	 * for a given Certificate Store
	 * 
	 * Note this Purpose object is relavent to service certificate, for vanilla
	 * Certificates such as Signer Source Certificate, this has no meaning and
	 * could be null
	 * 
	 * @param a_IDCertPurpose
	 *            Trust Purpose of the Store
	 */
	@Override
	public void setPurpose(CertStorePurpose a_IDCertPurpose) {
		m_IDCertPurpose = a_IDCertPurpose;
	}
	/**
	 * Use this method to set the Signer Certificates for this object for the
	 * current ID Certificate. If the IDCert Signer list already exists, then
	 * the existing list is replaced.
	 * 
	 * @param a_IDCertSigner
	 *            the Identity Certificate Signer List in the order of signing.
	 * @return always true
	 */
	@Override
	public boolean setSignerCert(ArrayList<SignerCert> a_IDCertSigner) {
		// Stores the caller's list itself. Later addIssuerSignerCert calls append to that same
		// list, and a null list makes them throw NullPointerException.
		m_IDCertIssuerChain = a_IDCertSigner;		
		return true;
	}
	@Override
	public String getRefName() {
		return this.m_IDCertRefName;
	}
	@Override
	public void setRefName(String a_RefName) {
		this.m_IDCertRefName = a_RefName;
	}
	/**
	 * This method returns the certificate data object containing the ID
	 * Certificate.
	 * 
	 * @return ID Certificate data
	 */
	@Override
	public SignerCert getIDCert() {
		return m_IDCert;
	}
	/**
	 * This method stores in a pure certificate object (SignerCert) that
	 * contains the IDCertificate PEM text and contains the internal properties
	 * to meaningly represent the ID Certificate
	 */
	@Override
	public boolean setIDCert(SignerCert a_IDCert) {
		// Replaces only the ID Certificate. The issuer chain, alias and PKCS12 text keep their
		// earlier values.
		this.m_IDCert = a_IDCert;
		return true;
	}
	/**
	 * Use this method to add the Signer Certificates to this ID Certificate.
	 * 
	 * @param issuerCert
	 *            the Signer Certificate
	 */
	@Override
	public boolean addIssuerSignerCert(SignerCert issuerCert) {
		// Appends at the end with no duplicate check, so the order of the calls is the chain
		// order.
		this.m_IDCertIssuerChain.add(issuerCert);
		return true;
	}

	@Override
	public String getBase64EncodedPKCS12Store() {
		return this.m_IDCertPKCS12StoreBase64Text;
	}

	@Override
	public void setBase64EncodedPKCS12Store(String a_Base64EncodedPKCS12Store) {
		// The text is stored without parsing, and the ID Certificate, chain and passwords are not
		// refreshed from it.
		this.m_IDCertPKCS12StoreBase64Text = a_Base64EncodedPKCS12Store;
	}

	@Override
	public String getPrivateKeyPasswordForBase64EncodedPKCS12Store() {
		return this.m_IDCertPrivateKeyAccessPassword;
	}

	@Override
	public void setPrivateKeyPasswordForBase64EncodedPKCS12Store(String a_Password) {
		this.m_IDCertPrivateKeyAccessPassword = a_Password;
	}

	@Override
	public String getStorePasswordForBase64EncodedPKCS12Store() {
		return this.m_IDCertStoreAccessPassword;
	}

	@Override
	public void setStorePasswordForBase64EncodedPKCS12Store(String a_Password) {
		this.m_IDCertStoreAccessPassword = a_Password;
	}

	/**
	 * Returns the store related details such as upload location and the store
	 * format
	 * 
	 * @return object of type TMStoreDetails
	 */
	@Override
	public TMStoreDetails getStoreDetails() {
		return m_StoreDetails;
	}
	/**
	 * Sets the store details with the object
	 * 
	 * @param a_StoreDetails
	 *            object of type TMStoreDetails
	 */
	@Override
	public void setStoreDetails(TMStoreDetails a_StoreDetails) {
		this.m_StoreDetails = a_StoreDetails;
	}
	@Override
	public ToBeSignedCertificateData getToBeSignedCertificateData() {
		return m_ToBeSignedCertificateData;
	}
	@Override
	public void setToBeSignedCertificateData(ToBeSignedCertificateData certificateData) {
		this.m_ToBeSignedCertificateData = certificateData;
	}
	@Override
	public String toString() {
		// Store details are left out while none are set, and a missing X509 certificate shows as
		// null. The purpose must be present before this is called.
		String strReturnData = "Ref: " + this.getRefName() + "\r\n";
		if (this.getStoreDetails() != null) {
			strReturnData += "\tNode: " + this.getStoreDetails().getNodeName()
					+ "\r\n";
			strReturnData += "\tNodeType: " + this.getStoreDetails().getNodeType()
					+ "\r\n";
			strReturnData += "\tGlobal? " + this.getStoreDetails().getIsScopeGlobal()
					+ "\r\n";
			strReturnData += "\tLocation: "
					+ this.getStoreDetails().getStoreLocation() + "\r\n";
			strReturnData += "\tStoreName: " + this.getStoreDetails().getStoreName()
					+ "\r\n";
		}
		strReturnData += "\tService: " + this.getPurpose().getAPPId()
				+ "\r\n";
		strReturnData += "\tService Name: " + this.getPurpose().getAPPName()
				+ "\r\n";
		strReturnData += "\tService Description: "
				+ this.getPurpose().getAPPUsageDescription() + "\r\n";
		strReturnData += "\tPurpose ID: " + this.getPurpose().getPurposeID()
				+ "\r\n";
		strReturnData += "\tPurpose Display Name: "
				+ this.getPurpose().getStorePurposeDisplayName() + "\r\n";
		strReturnData += "\tPurpose Descriptio: "
				+ this.getPurpose().getPurposeDescription() + "\r\n";
		strReturnData += "\tPurpose Template ID: "
				+ this.getPurpose().getTemplatePurposeID() + "\r\n";
		strReturnData += "\tAlias: " + this.m_Alias + "\r\n";
		strReturnData = strReturnData + "\r\n" + this.m_IDCert.getX509CertData();
		strReturnData += "*************************************************************************************";

		return strReturnData;
	}
	/**
	 * If the Identity Certificate is represented as a Certificate Entry in the
	 * Trust Store then an Alias for that Entry is tracked with the 'IDCert'
	 * object type. This one of the methods that will return that Alias value.
	 */
	@Override
	public String getIDCertAlias() {
		return this.m_Alias;
	}
	/**
	 * If the Identity Certificate is represented as a Certificate Entry in the
	 * Trust Store then an Alias corresponding to that Entry is tracked with the
	 * 'IDCert' object type. This one of the methods that can set that Alias
	 * value.
	 */
	@Override
	public void setIDCertAlias(String a_Alias) {
		this.m_Alias = a_Alias;
	}
	@Override
	public boolean isCSRGenerationSupported() {
		return m_supportCSRGeneration;
	}
	@Override
	public void setCSRGenerationSupported(boolean supportCSRGeneration) {
		this.m_supportCSRGeneration = supportCSRGeneration;
	}
	@Override
	public boolean isCSRGenerated() {
		return m_CSRGenerated;
	}
	@Override
	public void setCSRGenerated(boolean cSRGenerated) {
		m_CSRGenerated = cSRGenerated;
	}
	/**
	 * List of Alternate Trust Certificates in Base64 Encoded DER Binary Format
	 * to act as the Trust Certificate to complete the chain for the ID
	 * Certificate in this object when we generate the PKCS12 File
	 * 
	 * @param certList
	 */
	@Override
	public void setCertificateBase64List(ArrayList<String> certList) {
		this.m_CertificateBase64List = certList;
	}
	/**
	 * List of Alternate Trust Certificates in Base64 Encoded DER Binary Format
	 * to act as the Trust Certificate to complete the chain for the ID
	 * Certificate in this object when we generate the PKCS12 File
	 */
	@Override
	public ArrayList<String> getCertificateBase64List() {
		return this.m_CertificateBase64List;
	}
	/**
	 * If the ID Certificate in this object has a parent upstream that we need
	 * to identify when performing remote operations from the VM
	 * 
	 * @return Parent ID Certificate Name
	 */
	@Override
	public String getParentIDCert() {
		return m_ParentIDCert;
	}
	/**
	 * If the ID Certificate in this object has a parent upstream that we need
	 * to identify when performing remote operations from the VM
	 * 
	 * @param parentIDCert
	 *            Parent ID Certificate Name
	 */
	@Override
	public void setParentIDCert(String parentIDCert) {
		m_ParentIDCert = parentIDCert;
	}
	/**
	 * Maximum Certificate Count as defined by the Purpose template
	 */
	@Override
	public int getServiceCertificateMaxCount() {
		return m_ServiceCertificateMaxCount;
	}
	/**
	 * Maximum Certificate Count as defined by the Purpose template
	 * 
	 * @param serviceCertificateMaxCount
	 */
	@Override
	public void setServiceCertificateMaxCount(int serviceCertificateMaxCount) {
		// No range check. Any int is stored as given.
		m_ServiceCertificateMaxCount = serviceCertificateMaxCount;
	}
	@Override
	public boolean getCertificateNotExist() {
		return m_CertificateNotExist;
	}
	@Override
	public void setCertificateNotExist(boolean certificateNotExist) {
		m_CertificateNotExist = certificateNotExist;
	}
	@Override
	public int getCertificateNumber() {
		return certificateNumber;
	}
	@Override
	public void setCertificateNumber(int certificateNumber) {
		this.certificateNumber = certificateNumber;
	}
}
