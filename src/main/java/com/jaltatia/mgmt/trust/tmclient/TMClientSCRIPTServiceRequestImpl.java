package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelper;
import com.jaltatia.mgmt.trust.crypto.SCEPClientHelper;
import com.jaltatia.mgmt.trust.crypto.TMKeyStore_JKS;
import com.jaltatia.mgmt.trust.data.TMClientIDCertCRD;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientTrustStoreCRD;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventImpl;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryImpl;
import com.jaltatia.mgmt.trust.util.CertTools;
import com.jaltatia.mgmt.trust.util.TMUtils;
import com.jaltatia.mgmt.trust.util.ValidateTMDetails;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * <p>Implementation of the TMClientSCRIPTServiceRequest interface.</p>
 *
 */
public class TMClientSCRIPTServiceRequestImpl
    extends
        TMClientInstance
    implements
        TMClientSCRIPTServiceRequest
{
    private static Logger s_Logger = LogEventCode.getLogger();
    private final TrustServiceEventListener m_Listener;

    /**
     * Default constructor
     */
    public TMClientSCRIPTServiceRequestImpl()
    {
        this(null);
    }

    public TMClientSCRIPTServiceRequestImpl(TrustServiceEventListener a_Listener)
    {
        m_Listener = a_Listener;
    }

    /**
     * Creates and Updates Inventory for 'a_CRD' into the inventory filename provided by TMClientProps
     * @param a_CRD
     * @throws TMClientLibException
     */
    private void createAndUpdateInventoryForCRD(TMClientTrustStoreCRD a_CRD)
        throws TMClientLibException
    {
        TMClientInventory inventory = new TMClientInventory(getInstallDir(),null);
        if(inventory.Load(true) == true)
        {
            inventory.createInventoryEntriesForCRD(a_CRD);
            inventory.Save();
        }
        else
        {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }
    }

    /**
     * This method adds TMClientIDCertCRD to existing TM client inventory.
     * @param a_CRD certificate requirement document.
     * @param a_ExternalCertificate
     * @param a_ReissuedCertificate
     * @param csrGeneratedAdd
     * @throws TMClientLibException
     */
    private void createAndUpdateInventoryForCRD(TMClientIDCertCRD a_CRD, boolean a_ExternalCertificate, boolean a_ReissuedCertificate, boolean csrGeneratedAdd)
            throws TMClientLibException {
        TMClientInventory inventory = new TMClientInventory(getInstallDir(), null);
        if (inventory.Load(true)) {
            inventory.createInventoryEntriesForCRD(a_CRD, a_ExternalCertificate, a_ReissuedCertificate, csrGeneratedAdd);
            inventory.Save();
        } else {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }
    }

    private void removeInventoryForCRD(TMClientIDCertCRD a_CRD)
        throws TMClientLibException
    {
        TMClientInventory inventory = new TMClientInventory(getInstallDir(),null);
        if(inventory.Load(true) == true)
        {
            inventory.deleteIdCertInventoryEntry(a_CRD.getRefName());
            inventory.Save();
        }
        else
        {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }
    }

    private void updateInventoryForCSRGeneration(TMClientIDCertCRD a_CRD)
            throws TMClientLibException {

        TMClientInventory inventory = new TMClientInventory(getInstallDir(), null);
        if (inventory.Load(true)) {
            TMClientInventory_IDCert id_cert = inventory.getNode_ServiceID_SpecificIDCertInv(a_CRD.getServiceID());
            if(id_cert == null){
                throw new TMClientLibException("No ID cert Entry found for the given Service ID: "+a_CRD.getServiceID());
            }
            id_cert.setCSRGenrated(true);
            inventory.createInventoryEntry(id_cert);
            inventory.Save();
        } else {
            throw new TMClientLibException("Unable to load Inventory");
        }
    }
    private void removeInventoryForCSRGeneration(TMClientIDCertCRD a_CRD)
            throws TMClientLibException {

        TMClientInventory inventory = new TMClientInventory(getInstallDir(), null);
        if (inventory.Load(true)) {
            TMClientInventory_IDCert id_cert = inventory.getNode_ServiceID_SpecificIDCertInv(a_CRD.getServiceID());
            if(id_cert == null){
                throw new TMClientLibException("No ID cert Entry found for the given Service ID: "+a_CRD.getServiceID());
            }
            id_cert.setCSRGenrated(true);
            inventory.createInventoryEntry(id_cert);
            inventory.Save();
        } else {
            throw new TMClientLibException("Unable to load Inventory");
        }
    }

    /**
     * <p>Method to add a certificate to the specified location as per requirement document.</p>
     *
     * @param a_Cert Signer certificate information and information required to add the certificate at specified location.
     * NULL is permissible and will result in creation of an empty TrustStore.
     * @param a_CRD certificate requirement document.
     *
     * @throws TMClientLibException error in adding the certificate.
     *
     * @see SignerCert
     */
    @Override
    public void addSignerCert(SignerCert a_Cert, TMClientTrustStoreCRD a_CRD)
        throws TMClientLibException
    {
        TMStoreDetails storeInfo = a_CRD.createStoreDetails();
        KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(a_CRD.getStoreType());
        Object ks = ksHandler.createKS(storeInfo);
        if(ks == null)
        {
            throw new TMClientLibException("Fatal error encountered while creating keystore");
        }
        storeInfo.setStorePassword(ksHandler.getStorePassword(ks));
        a_CRD.setStorePassword(ksHandler.getStorePassword(ks));
        if(a_Cert == null || a_Cert.getCertData().length() == 0)
        {
            createAndUpdateInventoryForCRD(a_CRD);
            return;
        }
        ksHandler.addSignerToKS(ks, a_Cert, a_Cert.generateUniqueAlias());
        ksHandler.updateKS(ks, a_CRD.createStoreDetails());
        createAndUpdateInventoryForCRD(a_CRD);
    }

    /**
     * <p>Convenience method to add a certificate to the specified location as per requirement document.</p>
     *
     * @param a_Filename full path name of the file containing the certificate to be added.
     * @param a_CRD certificate requirement document.
     *
     * @throws TMClientLibException error in adding the certificate.
     *
     * @see SignerCert
     */
    @Override
    public void addSignerCert(String a_Filename, TMClientTrustStoreCRD a_CRD)
        throws TMClientLibException
    {
        if(a_Filename == null || a_Filename.length() == 0)
        {
            addSignerCert((SignerCert)null, a_CRD);
        }
        else
        {
            addSignerCert(
                TMClientFactory.createSignerCertFromFile(null, a_Filename),
                a_CRD
            );
        }
    }

    /**
     * <p>Method to add a certificate to the specified Keystore location.</p>
     *
     * @param a_Cert signer certificate information and information required to add the certificate at specified location.
     * @param a_KeyStore name of the key store.
     * @param a_Type key store type.
     * @param a_Password key store password required to access/modify the key store.
     *
     * @throws TMClientLibException error in adding the certificate.
     *
     * @see SignerCert
     *
     * @deprecated Use addSignerCert providing a TMClientTrustStoreCRD
     */
    @Deprecated
    public void addSignerCert(SignerCert a_Cert, String a_KeyStore, String a_Type, String a_Password)
        throws TMClientLibException
    {
        TMKeyStore_JKS ks = TMKeyStore_JKS.getInstance(
            a_Type, null, a_KeyStore, a_Password, true
        );
        ks.addSignerCert(a_Cert.getX509CertData(), a_Cert.generateUniqueAlias());
        ks.save();
    }

    /**
     * <p>Method to process a certificate requirement document.</p>
     *
     * Generates a self signed certificate as described by the requirement document and adds it to the specified keystore location.
     *
     * @param a_CRD certificate requirement document.
     *
     * @throws TMClientLibException error in processing the certificate requirement document.
     *
     * @see IDCert
     */
    @Override
    public void processCertRequirementDoc(TMClientIDCertCRD a_CRD)
        throws TMClientLibException
    {

        StringBuilder dnBuilder =  new StringBuilder();
        dnBuilder.append("CN=");
        dnBuilder.append(a_CRD.getCN());
        dnBuilder.append(",");
        dnBuilder.append(a_CRD.getDNsuffix());

    	// generate the keys
    	KeyPair keys = null;
		try {
			keys = CertTools.genKeys(a_CRD.getKeySize(),a_CRD.getKeyAlg());

		} catch (Exception e) {
			throw new TMClientLibException(e.getMessage());
		}
        try
        {
	    	String dn = dnBuilder.toString();
	    	long validity = a_CRD.getValidDays();

	        X509Certificate cert = CertTools.generateSelfSignedCert(dn, keys,
	                new Date(System.currentTimeMillis()-5000), new Date(System.currentTimeMillis()+1000L *60 *60 *24*validity), false,SIGALG_SHA256_WITH_RSA);
	        //Generate a certificate chain with single certificate.
	        Certificate[] certChain = getCertChainX509Cert(cert);

	        // save in the key store
	        saveIDCertInKS(a_CRD, keys, certChain, false, false);
        } catch (Exception e){
        	throw new TMClientLibException(e.getMessage());
        }
    }

    /**
     * Method to generate a Certificate chain of size one from a X509Certificate.
     * @param a_Cert   Certificate
     * @return         Certificate[] array.
     */
    private static Certificate[] getCertChainX509Cert(Certificate a_Cert)
	{
		return new Certificate[]{a_Cert};
	}

	/**
     * Method to generate a java Certificate chain from a given
     * list of SignerCert objects.
     *
     * @param a_Certs    List of signed certificate objects.
     * @return           Certificate[] a generated certificate chain
     */
	private static Certificate[] getCertChainSignedCertArray(List<SignerCert> a_Certs)
	{
		java.security.cert.Certificate[] certChain = new java.security.cert.Certificate[a_Certs.size()];
		for(int i = 0; i < a_Certs.size(); i++)
		{
			certChain[i] = a_Certs.get(i).getX509CertData();
		}
		return certChain;
	}

    protected void saveIDCertInKS(TMClientIDCertCRD a_CRD, KeyPair a_Pair, Certificate[] a_Chain,
                                  boolean a_ExternalCertificate, boolean a_ReissuedCertificate)
    	throws TMClientLibException
	{
		saveIDCertInKS(a_CRD,a_Pair,a_Chain,a_ExternalCertificate,a_ReissuedCertificate,false,false);
	}

    protected void saveIDCertInKS(TMClientIDCertCRD a_CRD, KeyPair a_Pair, Certificate[] a_Chain,
                                  boolean a_ExternalCertificate, boolean a_ReissuedCertificate, boolean a_CSRKeyEntry, boolean csrGeneratedAdd)
        throws TMClientLibException
    {
        TMStoreDetails storeInfo = a_CRD.createStoreDetails();
        KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(a_CRD.getStoreType());
        if (storeInfo.getStorePassword() == null || storeInfo.getStorePassword().trim().length() == 0) {
            try {
                if (a_CRD.getParentIDCert() != null) {
                    TMServiceQueryImpl query = new TMServiceQueryImpl(a_CRD.getParentIDCert());
                    if (query.getDefaultAuthUser() != null && query.getDefaultAuthPasskey() != null) {
                        s_Logger.info("Using authentication credentials as : " + query.getDefaultAuthUser()
                                + " & <<masked>>");
                        storeInfo.setStorePassword(query.getKeyStorePassword(query.getDefaultAuthUser(),
                                query.getDefaultAuthPasskey()));
                    }
                }
                else {
                    TMServiceQueryImpl query = new TMServiceQueryImpl(a_CRD.getServiceID());
                    if (query.getDefaultAuthUser() != null && query.getDefaultAuthPasskey() != null) {
                        s_Logger.info("Using authentication credentials as : " + query.getDefaultAuthUser()
                                + " & <<masked>>");
                        storeInfo.setStorePassword(query.getKeyStorePassword(query.getDefaultAuthUser(),
                                query.getDefaultAuthPasskey()));
                    }
                }
            }
            catch (TMServiceException e) {
                // Ignored; the key store is created without a service supplied password.
            }
        }
        Object ks = ksHandler.createKS(storeInfo);
        if(ks == null)
        {
            throw new TMClientLibException("Failed to create keyStore");
        }
        storeInfo.setStorePassword(ksHandler.getStorePassword(ks));
        a_CRD.setStorePassword(ksHandler.getStorePassword(ks));
        ksHandler.addPrivateKeyEntryToKS(ks, a_Pair, a_Chain, a_CRD.getIDCertAliasName());
        ksHandler.updateKS(ks, storeInfo);

        if(m_Listener != null)
        {
            TrustServiceEvent event = new TrustServiceEventImpl(a_CRD.getServiceID(),TrustServiceEvent.Type.KEY_PAIR);
            m_Listener.serviceUpdated(event);
        }
        // A CSR key entry only marks the existing inventory entry as CSR generated.
        if(a_CSRKeyEntry && !csrGeneratedAdd){
            updateInventoryForCSRGeneration(a_CRD);
        }else{
            createAndUpdateInventoryForCRD(a_CRD, a_ExternalCertificate, a_ReissuedCertificate, csrGeneratedAdd);
            //Create restart flag
            createRestartFlag(a_CRD);
        }

    }

    /**
     * This method removes a given ID certificate in the keystore specified
     * by the requirement document. It also deletes inventory entry for store.
     *
     * @param a_CRD - certificate requirement document specifying IDCert/KeyPair location and alias name.
     *
     * @throws TMClientLibException error in removing ID/KeyPair from the keystore.
     */
    protected void removeIDCertInKS(TMClientIDCertCRD a_CRD)
        throws TMClientLibException
    {
        TMStoreDetails storeInfo = a_CRD.createStoreDetails();

        //if key store exist. delete it.
        File keyStoreFile = new File(storeInfo.getStoreCompletePath() + "/" + storeInfo.getStoreName());
        if (keyStoreFile.exists()) {
            keyStoreFile.delete();
        }
        
        removeInventoryForCRD(a_CRD);

        if(m_Listener != null)
        {
            TrustServiceEvent event = new TrustServiceEventImpl(a_CRD.getServiceID(),TrustServiceEvent.Type.KEY_PAIR);
            m_Listener.serviceUpdated(event);
        }
    }

    /**
     * <p>Method to get the certificate for a service from certificate requirement document.</p>
     *
     * @param a_CRD certificate requirement document.
     *
     * @throws TMClientLibException error in getting the certificate.
     *
     * @see IDCert
     *
     * @deprecated
     */
    @Override
    @Deprecated
	public IDCert getIDCertInKSForCRD(TMClientIDCertCRD a_CRD)
		throws TMClientLibException
	{
        TMStoreDetails storeInfo = a_CRD.createStoreDetails();
        KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(a_CRD.getStoreType());
        Object ks = ksHandler.createKS(storeInfo);
        if(ks == null)
        {
        	return null;
        }

        return ksHandler.getIDCert(ks, a_CRD.getIDCertAliasName());
	}

    /**
     * <p>Method to process a certificate requirement document.</p>
     *
     * Adds certificate in PKCS12 format, to the specified keystore location.
     *
     * @param a_Cert certificate information and information required to add the certificate at specified location.
     * @param a_CRD certificate requirement document.
     *
     * @throws TMClientLibException error in processing the certificate requirement document.
     *
     * @see IDCert
     */
	@Override
	public void processCertRequirementDoc_PKCS12_Replace(IDCert a_Cert, TMClientIDCertCRD a_CRD)
			throws TMClientLibException
	{
		String base64EncodedPKCS12Store = a_Cert.getBase64EncodedPKCS12Store();
		String storePassword = a_Cert.getStorePasswordForBase64EncodedPKCS12Store();
		String keyPassword = a_Cert.getPrivateKeyPasswordForBase64EncodedPKCS12Store();
		if(base64EncodedPKCS12Store == null || storePassword == null || keyPassword == null)
		{
			throw new TMClientLibException("IDCert object not initialized properly with the PKCS12 file.");
		}
		KeyStore.PrivateKeyEntry privateKeyEntry = TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Base64(base64EncodedPKCS12Store, storePassword, keyPassword);
		PrivateKey privKey = privateKeyEntry.getPrivateKey();
		PublicKey pubKey = privateKeyEntry.getCertificate().getPublicKey();
		KeyPair keyPair = new KeyPair(pubKey, privKey);
        saveIDCertInKS(a_CRD, keyPair, privateKeyEntry.getCertificateChain(), true, false);
	}

    @Override
    public void processCertRequirementDoc_PKCS12_Add(IDCert a_Cert, TMClientIDCertCRD a_CRD)
            throws TMClientLibException {
        String base64EncodedPKCS12Store = a_Cert.getBase64EncodedPKCS12Store();
        String storePassword = a_Cert.getStorePasswordForBase64EncodedPKCS12Store();
        String keyPassword = a_Cert.getPrivateKeyPasswordForBase64EncodedPKCS12Store();
        if (base64EncodedPKCS12Store == null || storePassword == null || keyPassword == null) {
            throw new TMClientLibException("IDCert object not initialized properly with the PKCS12 file.");
        }
        KeyStore.PrivateKeyEntry privateKeyEntry = TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Base64(base64EncodedPKCS12Store, storePassword, keyPassword);
        PrivateKey privKey = privateKeyEntry.getPrivateKey();
        PublicKey pubKey = privateKeyEntry.getCertificate().getPublicKey();
        KeyPair keyPair = new KeyPair(pubKey, privKey);
        saveIDCertInKS(a_CRD, keyPair, privateKeyEntry.getCertificateChain(), true, true, false, false);
    }

    /**
     * <p>Method to process a certificate requirement document.</p>
     *
     * Adds specified PKCS#12 file to the given keystore location.
     *
     * @param a_CRD certificate requirement document.
     * @param a_CertStream input stream from which certificate data is available.
     * @param a_StorePassword the password for the pkcs12 file.
     * @param a_Alias the alias name to be searched for in the given pkcs12 key store.
     * @param a_EntryPassword the password for the corresponding private key entry.
     *
     * @throws TMClientLibException error in processing the certificate requirement document.
     *
     * @see IDCert
     */
    @Override
    public void processCertRequirementDoc(TMClientIDCertCRD a_CRD, InputStream a_CertStream, String a_StorePassword,
    		String a_Alias, String a_EntryPassword)
        throws TMClientLibException
    {

        // extract keys
        KeyStore.PrivateKeyEntry privEntry = TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Alias(a_CertStream, a_Alias, a_StorePassword, a_EntryPassword);
        if(privEntry == null) {
        	throw new TMClientLibException("PKCS#12 password incorrect");
        }
        PrivateKey privKey = privEntry.getPrivateKey();
        PublicKey pubKey = privEntry.getCertificate().getPublicKey();
        KeyPair keyPair = new KeyPair(pubKey,privKey);
        saveIDCertInKS(a_CRD, keyPair, privEntry.getCertificateChain(),false, false);
    }

    // Override methods from interface
    
    /**
     * {@inheritDoc}
     */
	@Override
	public ArrayList<SignerCert> retrieveSignerCert_SCEP(
			String a_ScepURL, 
			String a_CA,
			String a_Signature, 
			boolean ignoreCertValidation, 
			String sslSocketFactory) 
	    throws TMClientLibException
	{
		ArrayList<SignerCert> signerList = SCEPClientHelper.getSCEPCAChain(a_ScepURL, a_CA, SCEPClientHelper.ADD_SCEP_URL_SUFFIX_NONE, ignoreCertValidation, sslSocketFactory);//Append nothing.. just use as is for path
		if(signerList == null || signerList.size() == 0)
			return signerList;
		
		//Verify the fingerprint if any
		SignerCert cert = signerList.get(0);
		//And now lets verify the Thumbprint..
		if (a_Signature != null)
		{
			if (!cert.getCAFingerPrint().equalsIgnoreCase(a_Signature))
			{
				throw new TMClientLibException("CA Thumb Print:" + cert.getCAFingerPrint() + 
					" don't match expected Thumb Print:" + a_Signature);
			}
		}
		cert.setSCEPCAID(a_CA);
		cert.setSCEPURL(a_ScepURL);
		return signerList;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public ArrayList<SignerCert> retrieveSignerCert_TLS(String a_Host, String a_Port)
			throws TMClientLibException
	{
		return _retrieveSignerCert_TLS(a_Host, a_Port);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void processCertRequirementDoc_SCEP_Replace(ToBeSignedCertificateData a_Cert, TMClientIDCertCRD a_CRD, ArrayList<SignerCert> a_CAs,
			String	a_ScepPassword)
		throws TMClientLibException
	{
		String keySize = a_Cert.getKeySize();
		String keyAlg = a_Cert.getKeyAlgorithm();
		
		if (a_Cert.getCommonName().contains("*")) {
            throw new IllegalArgumentException("Sujbect CN cannot contain wildcard character '*'");
		}
		
		String dn = "CN=" + a_Cert.getCommonName();
		
        ScepCSR csr = new ScepCSRImpl(a_CAs, dn);
        
        if (a_Cert.getSubjectAltName() != null &&
        		!a_Cert.getSubjectAltName().isEmpty()) {
        	
        	if (a_Cert.getSubjectAltName().contains("*")) {
                throw new IllegalArgumentException("Subject Alternate Name cannot contain wildcard character '*'");
        	}
        	csr.setAttribute(createAttributes(a_Cert.getSubjectAltName()));
        }
		
        boolean ignoreCertValidation = true;
        String sslSocketFactory = null;
        
		Properties prop = getTMClientProps();
		if(prop != null)
		{
		String verifyCert = prop.getProperty(PROP_IGNORE_CERT_VALIDATION, "true");
		ignoreCertValidation = Boolean.parseBoolean(verifyCert);
		sslSocketFactory = prop.getProperty(PROP_SCEP_SSL_SOCKETFACTORY);
		}
        
		SCEPClientHelper.enroll_idCertSCEP(csr, a_ScepPassword, keySize, keyAlg, ignoreCertValidation, sslSocketFactory);

        ArrayList<SignerCert> idCertList = csr.getIdCertChain();
        List<X509Certificate> trustedRootCerts = new ArrayList<X509Certificate>();
        List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
        for (SignerCert additionalCert: a_CAs) {
        	X509Certificate x509Cert = additionalCert.getX509CertData();
        	if (CertTools.isSelfSigned(x509Cert)) {
        		trustedRootCerts.add(x509Cert);
        	} else {
        		intermediateCerts.add(x509Cert);
        	}        	
        }
        
        PKIXCertPathBuilderResult result = verifyCertificate(idCertList.get(0).getX509CertData(),
        		trustedRootCerts, intermediateCerts);
		s_Logger.fine("Validated certificate chain.");
		CertPath crpath = result.getCertPath();

		List<? extends java.security.cert.Certificate> certList = crpath.getCertificates();
		List<SignerCert> list = new ArrayList<SignerCert>();
		
		for (java.security.cert.Certificate cert: certList) {
        	X509Certificate retcert = (X509Certificate) cert;
        	
        	SignerCert sRet = new SignerCertImpl();
        	sRet.setX509CertData(retcert);
        	list.add(sRet);
        }
		
		for (java.security.cert.X509Certificate trustedCert: trustedRootCerts) {
			SignerCert sRet = new SignerCertImpl();
        	sRet.setX509CertData(trustedCert);
    		list.add(sRet);
        }
        if(idCertList != null && idCertList.size() > 0)
        {
			saveIDCertInKS(a_CRD, csr.getNewKeyPair(), getCertChainSignedCertArray(list), false, true);
        }
	}

    @Override
    public void processCertRequirementDoc_Remove(TMClientIDCertCRD a_CRD)
        throws TMClientLibException
    {
        // Only ID certs that have a parent ID cert are removed.
        if(a_CRD.getParentIDCert() != null)
        {
            removeIDCertInKS(a_CRD);
        }
    }

	@Override
	public void processCertRequirementDoc_SCEP_Add(ToBeSignedCertificateData a_Cert, TMClientIDCertCRD a_CRD, ArrayList<SignerCert> a_CAs,
			String	a_ScepPassword) throws TMClientLibException
	{
        String keySize = a_Cert.getKeySize();
        String keyAlg = a_Cert.getKeyAlgorithm();

        if (a_Cert.getCommonName().contains("*")) {
            throw new IllegalArgumentException("Sujbect CN cannot contain wildcard character '*'");
        }

        String dn = "CN=" + a_Cert.getCommonName();

        ScepCSR csr = new ScepCSRImpl(a_CAs, dn);

        if (a_Cert.getSubjectAltName() != null &&
                !a_Cert.getSubjectAltName().isEmpty()) {

            if (a_Cert.getSubjectAltName().contains("*")) {
                throw new IllegalArgumentException("Subject Alternate Name cannot contain wildcard character '*'");
            }
            csr.setAttribute(createAttributes(a_Cert.getSubjectAltName()));
        }

        boolean ignoreCertValidation = true;
        String sslSocketFactory = null;

        Properties prop = getTMClientProps();
        if(prop != null)
        {
            String verifyCert = prop.getProperty(PROP_IGNORE_CERT_VALIDATION, "true");
            ignoreCertValidation = Boolean.parseBoolean(verifyCert);
            sslSocketFactory = prop.getProperty(PROP_SCEP_SSL_SOCKETFACTORY);
        }

        SCEPClientHelper.enroll_idCertSCEP(csr, a_ScepPassword, keySize, keyAlg, ignoreCertValidation, sslSocketFactory);

        ArrayList<SignerCert> idCertList = csr.getIdCertChain();
        List<X509Certificate> trustedRootCerts = new ArrayList<X509Certificate>();
        List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
        for (SignerCert additionalCert: a_CAs) {
            X509Certificate x509Cert = additionalCert.getX509CertData();
            if (CertTools.isSelfSigned(x509Cert)) {
                trustedRootCerts.add(x509Cert);
            } else {
                intermediateCerts.add(x509Cert);
            }
        }

        PKIXCertPathBuilderResult result = verifyCertificate(idCertList.get(0).getX509CertData(),
                trustedRootCerts, intermediateCerts);
        s_Logger.fine("Validated certificate chain.");
        CertPath crpath = result.getCertPath();

        List<? extends java.security.cert.Certificate> certList = crpath.getCertificates();
        List<SignerCert> list = new ArrayList<SignerCert>();

        for (java.security.cert.Certificate cert: certList) {
            X509Certificate retcert = (X509Certificate) cert;

            SignerCert sRet = new SignerCertImpl();
            sRet.setX509CertData(retcert);
            list.add(sRet);
        }

        for (java.security.cert.X509Certificate trustedCert: trustedRootCerts) {
            SignerCert sRet = new SignerCertImpl();
            sRet.setX509CertData(trustedCert);
            list.add(sRet);
        }
        if(idCertList != null && idCertList.size() > 0)
        {
            saveIDCertInKS(a_CRD, csr.getNewKeyPair(), getCertChainSignedCertArray(list), false, true, false, false);
        }
	}


	
    /**
     * {@inheritDoc}
     */
	@Override
	public void processCertRequirementDoc_SCEP(TMClientIDCertCRD a_CRD, ArrayList<SignerCert> a_CAs,
			String	a_ScepPassphrase)
		throws TMClientLibException
	{
		String dn;
		
		if(a_CRD.getSubject() ==  null)
		{
			dn = "CN=" + a_CRD.getCN();
		}
		else
		{
			dn = a_CRD.getSubject().getName();
		}
		
		if (dn.contains("*")) {
            throw new IllegalArgumentException("Sujbect CN cannot contain wildcard character '*'");
		}
		
		String keySize = a_CRD.getKeySize();
        String keyAlg = a_CRD.getKeyAlg();

        ScepCSR csr = new ScepCSRImpl(a_CAs, dn);
        
        if (a_CRD.getSubjectAltName() != null &&
        		!a_CRD.getSubjectAltName().isEmpty()) {
        	
        	if (a_CRD.getSubjectAltName().contains("*")) {
                throw new IllegalArgumentException("Subject Alternate Name cannot contain wildcard character '*'");
        	}
        	csr.setAttribute(createAttributes(a_CRD.getSubjectAltName()));
        }
		
        boolean ignoreCertValidation = true;
        String sslSocketFactory = null;
        
        Properties prop = getTMClientProps();
        if(prop != null)
        {
        String verifyCert = prop.getProperty(PROP_IGNORE_CERT_VALIDATION, "true");
        ignoreCertValidation = Boolean.parseBoolean(verifyCert);
        sslSocketFactory = prop.getProperty(PROP_SCEP_SSL_SOCKETFACTORY);
        }
        
        SCEPClientHelper.enroll_idCertSCEP(csr, a_ScepPassphrase, keySize, keyAlg, ignoreCertValidation, sslSocketFactory);

        ArrayList<SignerCert> idCertList = csr.getIdCertChain();
        List<X509Certificate> trustedRootCerts = new ArrayList<X509Certificate>();
        List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
        for (SignerCert additionalCert: a_CAs) {
        	X509Certificate x509Cert = additionalCert.getX509CertData();
        	if (CertTools.isSelfSigned(x509Cert)) {
        		trustedRootCerts.add(x509Cert);
        	} else {
        		intermediateCerts.add(x509Cert);
        	}        	
        }
        
        PKIXCertPathBuilderResult result = verifyCertificate(idCertList.get(0).getX509CertData(),
        		trustedRootCerts, intermediateCerts);
		s_Logger.fine("Validated certificate chain.");
		CertPath crpath = result.getCertPath();

		List<? extends java.security.cert.Certificate> certList = crpath.getCertificates();
		List<SignerCert> list = new ArrayList<SignerCert>();
		
		for (java.security.cert.Certificate cert: certList) {
        	X509Certificate retcert = (X509Certificate) cert;
        	
        	SignerCert sRet = new SignerCertImpl();
        	sRet.setX509CertData(retcert);
        	list.add(sRet);
        }
        
        for (java.security.cert.X509Certificate trustedCert: trustedRootCerts) {
        	SignerCert sRet = new SignerCertImpl();
        	sRet.setX509CertData(trustedCert);
    		list.add(sRet);
        }

		s_Logger.info("Enrolling Identity Certificate using SCEP... ");
        if(idCertList != null && idCertList.size() > 0)
        {           
			saveIDCertInKS(a_CRD, csr.getNewKeyPair(), getCertChainSignedCertArray(list), false, false);  
        }		
	}

	/*
	 * set the Subject Alternate Names
	 */
	private Attribute createAttributes(String subjectAltName) throws TMClientLibException {
		
		if(subjectAltName == null || subjectAltName.isEmpty()){
			return null;
		}
		else if(subjectAltName.contains("%VIRTUALHOST%") || subjectAltName.contains("%HOSTNAME%") || subjectAltName.contains("%IPADDR%") || subjectAltName.contains("%IPADDRV6%")){
			return null;
		}
		else {
            List<GeneralName> listGeneralName = new ArrayList<GeneralName>();
            String[] multipleAltNames=subjectAltName.split(",");
			// iterate over all the names and process each one
			
			for(int i=0;i<multipleAltNames.length;i++)
			{
				if(multipleAltNames[i].startsWith(XmppAddr_OtherName)){
					//other name
                    ASN1EncodableVector XmppAddr_OtherName_vec = new ASN1EncodableVector();
                    XmppAddr_OtherName_vec.add(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.8.5"));
                    XmppAddr_OtherName_vec.add(new DERTaggedObject(true, 0, 
            					new DERUTF8String(getGeneralNameValue(multipleAltNames[i]))));
                ASN1Object gn = new DERTaggedObject(false, 0, new DERSequence(XmppAddr_OtherName_vec));
                    GeneralName othernameGN = new GeneralName(GeneralName.otherName, gn);
                    listGeneralName.add(othernameGN);
                    
				}
				else 
			{
                    GeneralName generalName = getGeneralName(multipleAltNames[i]);
                    listGeneralName.add(generalName);
			}
			}

				GeneralName[] gn = listGeneralName.toArray(new GeneralName[listGeneralName.size()]);
				GeneralNames subjectAltNames = new GeneralNames(gn);
                return createAttributes(subjectAltNames);
		}
	}

    /*
     * get the Subject Alternate Names
     */
    private GeneralName getGeneralName(String generalName)
            throws TMClientLibException {
        //other name specification
    	if(generalName.toLowerCase().startsWith("otherName=".toLowerCase())){
            return new GeneralName(GeneralName.otherName, getGeneralNameValue(generalName));
        }
      //email name specification
        else if (generalName.toLowerCase().startsWith("rfc822Name=".toLowerCase())){
            return new GeneralName(GeneralName.rfc822Name, getGeneralNameValue(generalName));
        }

        //DNS name specification
    	else if (generalName.toLowerCase().startsWith("dNSName=".toLowerCase())){

    		if(ValidateTMDetails.validateDNSNAMEPattern(getGeneralNameValue(generalName)) == true)
            {
            	return new GeneralName(GeneralName.dNSName, IDN.toASCII(getGeneralNameValue(generalName)));
            }
            else
            {
               	throw new TMClientLibException("Invalid string format for SubjectAltName DNS Name: " + generalName);
            }
        }
        // X400 address specification
    	else if(generalName.toLowerCase().startsWith("x400Address=".toLowerCase())){
            return new GeneralName(GeneralName.x400Address, getGeneralNameValue(generalName));
        }
        //Directory name specification
    	else if(generalName.toLowerCase().startsWith("directoryName=".toLowerCase())){
            return new GeneralName(GeneralName.directoryName, getGeneralNameValue(generalName));
        }
        //Edi party name specification
    	else if(generalName.toLowerCase().startsWith("ediPartyName=".toLowerCase())){
            return new GeneralName(GeneralName.ediPartyName, getGeneralNameValue(generalName));
        }
        //URI name specification
    	else if(generalName.toLowerCase().startsWith("uniformResourceIdentifier=".toLowerCase())){
    		if (ValidateTMDetails.validateURIPattern(getGeneralNameValue(generalName)) == true) {
    			return new GeneralName(GeneralName.uniformResourceIdentifier,
            		getGeneralNameValue(generalName));
    		}
    		else
        	{
        		throw new TMClientLibException("Invalid string format for SubjectAltName URI: " + generalName);
        	}
        }
        //Ip address specification
    	else if(generalName.toLowerCase().startsWith("iPAddress=".toLowerCase())){
    		String names[] = generalName.split("=", 2);
    		if (names[1].isEmpty() ||
    			ValidateTMDetails.validateIPPattern(names[1]) == false) {
        		throw new TMClientLibException("Invalid string format for SubjectAltName IP Address: " + generalName);
    		}
    		try {
    			InetAddress inetAddress = InetAddress.getByName(names[1]);
    			byte[] bytes = inetAddress.getAddress();
    			return new GeneralName(GeneralName.iPAddress, new DEROctetString(bytes));
    		}
    		catch (UnknownHostException e){
				throw new TMClientLibException("Invalid string format for SubjectAltName IP Address: " + generalName);
			}
        }
        //RegisterId specification
    	else if (generalName.toLowerCase().startsWith("registeredID=".toLowerCase())) {
            return new GeneralName(GeneralName.registeredID, getGeneralNameValue(generalName));
        } else {
    		throw new TMClientLibException("Invalid string format for SubjectAltName:" + generalName);
        }
    }

    private String getGeneralNameValue(String generalName)
            throws TMClientLibException {
    	if (generalName != null && generalName.contains("="))
    	{
    		String names[] = generalName.split("=", 2);
    		if (names[1].isEmpty()){
    			throw new TMClientLibException("Invalid string format for SubjectAltName:" + generalName);
    		}
    		else
    		{
    			return names[1];
    		}
    	}
    	else
    	{
    		throw new TMClientLibException("Invalid string format for SubjectAltName:" + generalName);
    	}
    }
    
    
    /**
     * Method to create a restart flag correspondingly to requirement document
     * @param a_CRD - certificate requirement document.
     */
    private void createRestartFlag(TMClientIDCertCRD a_CRD)
    {
    	try
    	{
		Properties props = getTMClientProps();
		String flagLocation;
		File flagFile;
		if(props.getProperty(PROP_RESTARTFLAGLOC) != null) {
			flagLocation = props.getProperty(PROP_RESTARTFLAGLOC).trim();
			flagFile = new File(flagLocation+File.separator+a_CRD.getServiceID()+FLAG);
			flagFile.getParentFile().mkdirs(); 
			flagFile.createNewFile();
			flagFile.getParentFile().setWritable(true, false);
			flagFile.setWritable(true, true);
		}
		else{
			s_Logger.fine("Property for creating restart flag not set");
		}
		
    	}
    	catch(Exception e)
    	{
    		s_Logger.error("Error creating restart Flag");
    		e.printStackTrace();
    	}
    }
    
    /**
     * Method to get the CA's signer cert
     * @param a_CA	Identifier of the CA
     * @param a_Path expected path of the URL (for the case where SCEP is different from the TLS)
     * @return array of signer certificates 
     * @throws TMClientLibException if retrieving operation fails.
     * @throws IllegalArgumentException if the port and host are not set.
     */
    @Override
    public ArrayList<SignerCert> getRootCACert(String a_Host, String a_Port, String a_Path,
    			String	a_Type,	String	a_CA, 	boolean ignoreCertValidation, String sslSocketFactory)
    		throws	TMClientLibException,
                    IllegalArgumentException
    {
    	StringBuilder sb = new StringBuilder();
    	
    	int addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_SUFFIX_EJBCA; 
    	
    	if (a_Host != null && a_Port != null)
    	{
    		sb.append(ValidateTMDetails.getIPAddressForURLCreation(a_Host));
    		sb.append(":");
    		sb.append(a_Port);
    		
    		if (a_Path != null)
    		{
    			sb.append(a_Path);
    			addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_SUFFIX_NONE;
    		}
    		else if (a_Type != null && (a_Type.startsWith("MS") || a_Type.startsWith("ms")))
    		{
    			addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_PREFIX_MSCA;
    		}
    		
	    	s_Logger.info("Retrieving SCEP CA using URL " + sb.toString());

    		return SCEPClientHelper.getSCEPCAChain(sb.toString(),a_CA,addSuffixOption, ignoreCertValidation, sslSocketFactory);
    	}
    	else
    	{
    		throw new IllegalArgumentException("Host name and Host port are null.");
    	}
    }
    
    
    /**
     * <p>Method to create a self signed certificate.</p>
     *
     * @param a_CN Subject Common name.
     * @param a_DN Full subject DN.
     * @param a_Size Key size.
     * @param a_KeyAlg Key algorithm.
     * @param a_Validity Validity days.
     * @param a_StoreType Keystore type where the certificate will be stored.
     * @param a_StorePath Keystore path where the certificate will be stored.
     * @param a_StorePassword Keystore password.
     * @param a_Alias Alias name for the certificate in the Keystore.
     * @param a_Create If true, create absolute path name leading upto the keystore/truststore file if required.
     * 
     * @throws TMClientLibException if certificate creation fails.
     * @throws IllegalArgumentException if the subject CN, keysize, key algorithm and validity days are not set.
     * or the store type, path and password are not set.
     * 
     * @see IDCert
     * 
     * @deprecated
     */
    @Override
    @Deprecated
    public void createSelfSignedCert (String a_CN, String a_DN, String a_Size, String a_KeyAlg,
    				String a_Validity, String a_StoreType, String a_StorePath, String a_StorePassword,
    				String a_Alias, boolean a_Create)
    		throws	TMClientLibException,
    				IllegalArgumentException
    {

    	if (a_CN != null && a_Size != null && a_KeyAlg != null && a_Validity != null)
    	{
	    	if (a_StoreType != null && a_StorePath != null && a_StorePassword != null)
	    	{
	    		// generate self signed cert here
	    		s_Logger.info(" generate self signed certs here..");
	    		String dn = "CN=" + a_CN;
	    		s_Logger.info("dn is:" + dn);
	    		if (a_DN != null )
	    		{
	    			dn = dn + "," + a_DN;
	    		}
	    		long validity = Long.parseLong(a_Validity);
	    		
	    		X509Certificate cert = null;
	    		KeyPair keys = null;
				try {
					keys = CertTools.genKeys(a_Size, a_KeyAlg);
				} catch (Exception e) {
					throw new TMClientLibException(e.getMessage());
				}
	            
	    		try {
					cert = CertTools.generateSelfSignedCert(dn, keys, 
					            new Date(System.currentTimeMillis()-5000), new Date(System.currentTimeMillis()+1000L *60 *60 *24*validity), false,SIGALG_SHA256_WITH_RSA);
				      //Generate a certificate chain with single certificate.
		    		Certificate[] certChain = getCertChainX509Cert(cert);
		    		
		    		// add the cert and to key store 
		    		TMKeyStore_JKS ks = TMKeyStore_JKS.getInstance(a_StoreType, null, a_StorePath, a_StorePassword, a_Create);
		    		
		    		ks.addPrivateKeyEntryToKS(keys, certChain, a_Alias);
					ks.save();
				}
	    		catch (InvalidKeyException e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				} catch (CertificateEncodingException e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				} catch (NoSuchAlgorithmException e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				} catch (SignatureException e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				} catch (IllegalStateException e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				}catch (Exception e) {
		    		throw new TMClientLibException(e.getMessage(),e);
				}
	    	}
	    	else
	    	{
	    		throw new IllegalArgumentException("Key store type, absolute path and password are null.");
	    	}
    	}
    	else
    	{
    		throw new IllegalArgumentException("SubjectCN, keysize, keyalgorithm and validity days cannot be null");
    	}
    }
    
    
    /**
     * <p>Method to add a certificate to a truststore.</p>
     *
     * @param a_Type Truststore type.
     * @param a_Path Truststore path.
     * @param a_Password Truststore password.
     * @param a_Create If true, create absolute path name leading upto the truststore file if required.
     * @param a_Cert signer certificate to be added.
     * 
     * @throws TMClientLibException if error occurs in adding the certificate.
     * @throws IllegalArgumentException if the store type, path and password are not set.
     * 
     * @see IDCert
     */
    @Override
    public void addCertToTrustStore(String a_Type, String a_Path, String a_Password, boolean a_Create, ArrayList<SignerCert> a_Cert)
    		throws	TMClientLibException,
    				IllegalArgumentException
    {
    	if (a_Type != null && a_Path != null && a_Password != null)
    	{
    		if (a_Cert != null && a_Cert.size() != 0)
    		{
	    		TMKeyStore_JKS ks = TMKeyStore_JKS.getInstance(a_Type, null, a_Path, a_Password, a_Create);
	    		for (Iterator<SignerCert> iter = a_Cert.iterator(); iter.hasNext();)  
	    		{  
	    			SignerCert cert = iter.next();
	    			ks.addSignerCert(cert.getX509CertData(), cert.generateUniqueAlias());
	    		}	
		    	ks.save();
    		}
    		else
    		{
    			throw new IllegalArgumentException("Certificate that needs to be added to the store is null.");
    		}
    	}
    	else
    	{
    		throw new IllegalArgumentException("Trust store type, absolute path and password are null.");
    	}
    }
    
    
    /**
     * <p>Method to enroll an identity certificate.</p>
     *
     *
     * @param a_CN Subject Common name.
     * @param a_DN Full subject DN.
     * @param a_Arr_CA ArrayList of signer certificates.
     * @param a_ScepPassphrase Enrollment passphrase
     * @param a_Size Key size.
     * @param a_KeyAlg Key algorithm.
     * @param a_StoreType Keystore type.
     * @param a_StorePath Keystore absolute path.
     * @param a_StorePassword Keystore password.
     * @param a_Alias Alias name for the certificate in the Keystore.
     * @param a_Create If true, create absolute path name leading upto the keystore file if required.
     * @param a_Arr_Alt Subject Alterenate Names
     * @param ignoreCertValidation If true, SCEP cert is not validated against the trust store.
     * @param sslSocketFactory SSL Socket factory to be used for SCEP.
     * 
     * @throws TMClientLibException if error occurs in enrollment of the ID cert.
     * @throws IllegalArgumentException if any of Subject CN, keysize, key algorithm are not set or
     * if Key Store parameters like the type, absolute path and password are not set.
     * 
     * @see IDCert
     */
    @Override
    public void enrollIdentityCert(String a_CN, String a_DN, ArrayList<SignerCert> a_Arr_CA, 
    				String	a_ScepPassphrase, String a_Size, String a_KeyAlg, String a_StoreType, 
    				String a_StorePath, String a_StorePassword, String a_Alias,
    				boolean a_Create, GeneralNames a_Arr_Alt, boolean ignoreCertValidation, String sslSocketFactory)
	throws	TMClientLibException,
			IllegalArgumentException
	{
    	String altName = null;
    	
    	if (a_CN != null && a_Size != null && a_KeyAlg != null)
    	{
    		
			if (a_CN.contains("*")) {
				throw new IllegalArgumentException("Subject CN or Subject Alternate Name cannot contain wildcard character '*'");
			}
			
			if (a_Arr_Alt != null) {
				GeneralName[] altNames = a_Arr_Alt.getNames(); 
				for(int i = 0; i < altNames.length; i++) {
					altName = altNames[i].getName().toString();
					if (altName != null && altName.contains("*")) {
						throw new IllegalArgumentException("Subject CN or Subject Alternate Name cannot contain wildcard character '*'");	
					}
				}
			}
	    	if (a_StoreType != null && a_StorePath != null && a_StorePassword != null)
	    	{
	    		String dn = "CN=" + a_CN;
	    		if (a_DN != null)
	    		{
	    			dn = dn + "," + a_DN;
	    		}
                            
                ScepCSR csr = new ScepCSRImpl(a_Arr_CA, dn);
	    		if (a_Arr_Alt != null) {	    		
                    csr.setAttribute(createAttributes(a_Arr_Alt));	    		
                }
                
                SCEPClientHelper.enroll_idCertSCEP(csr, a_ScepPassphrase, a_Size, a_KeyAlg, ignoreCertValidation, sslSocketFactory);
                
                ArrayList<SignerCert> idCertList = csr.getIdCertChain();
            	
            	List<X509Certificate> trustedRootCerts = new ArrayList<X509Certificate>();
            	List<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
                for (SignerCert additionalCert: a_Arr_CA) {
                	X509Certificate x509Cert = additionalCert.getX509CertData();
                	if (CertTools.isSelfSigned(x509Cert)) {
                		trustedRootCerts.add(x509Cert);
                	} else {
                		intermediateCerts.add(x509Cert);
                	}
                }
    	        
                PKIXCertPathBuilderResult result = verifyCertificate(idCertList.get(0).getX509CertData(),
                		trustedRootCerts, intermediateCerts);
    			s_Logger.fine("Validated certificate chain.");
    			CertPath crpath = result.getCertPath();
    	
    			List<? extends java.security.cert.Certificate> certList = crpath.getCertificates();
    			List<SignerCert> list = new ArrayList<SignerCert>();
    			
    			for (java.security.cert.Certificate cert: certList) {
                	X509Certificate retcert = (X509Certificate) cert;
                	
                	SignerCert sRet = new SignerCertImpl();
                	sRet.setX509CertData(retcert);
                	list.add(sRet);
                }
    	        
    	        for (java.security.cert.X509Certificate trustedCert: trustedRootCerts) {
    	        	SignerCert sRet = new SignerCertImpl();
    	        	sRet.setX509CertData(trustedCert);
            		list.add(sRet);
                }
    			
	            s_Logger.info("Enrolling Identity Certificate using SCEP... ");
	            if(idCertList.size() > 0)
	            {
	            	TMKeyStore_JKS keyStore = TMKeyStore_JKS.getInstance(a_StoreType, null,
	            	        a_StorePath,a_StorePassword, a_Create);
	            	String idCertAlias = a_Alias;
	            	if(idCertAlias == null) {
	            		idCertAlias = idCertList.get(0).generateUniqueAlias();
	            	}
	            	
	            	keyStore.addPrivateKeyEntryToKS(csr.getNewKeyPair(), getCertChainSignedCertArray(list),idCertAlias );
	            	keyStore.save();
	            	s_Logger.info("Certificate enrollment done.");
	            	s_Logger.info("Certificate stored in the keystore: " + a_StorePath);
	            }
	    	}
	    	else
	    	{
	    		throw new IllegalArgumentException("Key Store parameters like the type, absolute path, password and alias cannot be null.");
	    	}
	    }
		else
    	{
			throw new IllegalArgumentException("Sujbect CN, Key lengh, Key algorithm cannot be null.");
		}
	}
    
    
    /**
     * <p>Method to validate a certificate using a certificate path</p>
     *
     * @param cert Certificate that needs to be validated.
     * @param trustedRootCerts set of trusted root certificates.
     * @param intermediateCerts set of intermediate certificates.
     * 
     * @throws TMClientLibException if error occurs in validation.
     * 
     * @see PKIXCertPathBuilderResult
     */
     public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, List<X509Certificate> trustedRootCerts,
            List<X509Certificate> intermediateCerts) throws TMClientLibException
     {
        s_Logger.fine("Building a certification chain for given certificate and verifying it.");
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(cert);

        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        // Each trusted root certificate becomes a trust anchor.
        for (X509Certificate trustedRootCert : trustedRootCerts) {
        	trustAnchors.add(new TrustAnchor(trustedRootCert, null));
        }
        
        try
        {
            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
            pkixParams.setRevocationEnabled(false);
            
            //Configure certificate stores
            CertStore intermediateCertStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(intermediateCerts));
            pkixParams.addCertStore(intermediateCertStore);
            
            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "SUN");
            return (PKIXCertPathBuilderResult) builder.build(pkixParams);
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new TMClientLibException(e.getMessage());
        }
    }
    
     /**
      * <p>Method to validate if the certificate is self signed certificate.</p>
      * 
      * @param cert Certificate to be validated.
      * 
      * @return boolean True value indicates that the certificate is self signed else false will be returned. 
      */
    public static boolean isSelfSigned(X509Certificate cert)
    {
      try {       
        // Try to verify certificate signature with its own public key
        PublicKey key = cert.getPublicKey();
        cert.verify(key);
        return true;
      } 
      catch (SignatureException sigEx) {
        // Invalid signature --> not self-signed
        return false;
      }
      catch (InvalidKeyException keyEx) {
        // Invalid key --> not self-signed
        return false;
      }
      catch (Exception e) {
        s_Logger.error("Error checking self signed certificate", e);
        return false;
      }
    }
    
	/*
	 * set the Subject Alternate Names
	 */
	private Attribute createAttributes(GeneralNames names) throws TMClientLibException {
        try {
            ExtensionsGenerator extGen = new ExtensionsGenerator();

            extGen.addExtension(Extension.subjectAlternativeName, false, names);
            extGen.generate();

            return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    new DERSet(extGen.generate()));
        } catch (IOException e) {
			throw new TMClientLibException(e.getMessage(),e);
        }
    }

    /**
     * <p>Method to retrieve the SCEP CA and enroll an identity certificate as described by the given properties.</p>
     *
     * @param props properties describing the SCEP server, trust store, key store and certificate request.
     *
     * @throws TMClientLibException if retrieving the CA or enrolling the certificate fails.
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public void processCertRequirementPROP_SCEP(Properties props)
        throws TMClientLibException
    {
        int addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_SUFFIX_EJBCA;
        String scepURL = ValidateTMDetails.getIPAddressForURLCreation(props.getProperty(PROP_SCEP_HOST))
                + ":" + props.getProperty(PROP_SCEP_PORT);
        if (props.getProperty(PROP_SCEP_PATH) != null)
        {
            scepURL = scepURL + props.getProperty(PROP_SCEP_PATH);
            addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_SUFFIX_NONE;
        }
        else
        {
            String scepCAType = props.getProperty(PROP_SCEP_CATYPE);
            if (scepCAType != null && (scepCAType.startsWith("MS") || scepCAType.startsWith("ms")))
            {
                addSuffixOption = SCEPClientHelper.ADD_SCEP_URL_PREFIX_MSCA;
            }
        }
        s_Logger.info("Retrieving SCEP CA using URL " + scepURL);
        ArrayList<SignerCert> scepCAsignerList = SCEPClientHelper.getSCEPCA(scepURL,
                props.getProperty(PROP_SCEP_CAID), addSuffixOption, true, null);
        s_Logger.info("Done Retrieving SCEP CA.....Alias in keyStore:" + scepCAsignerList.get(0).generateUniqueAlias()
                + scepCAsignerList.get(0).getCertInfo());

        // add the CA to the trust store
        TMKeyStore_JKS ks = TMKeyStore_JKS.getInstance(props.getProperty(PROP_TRUSTSTORE_TYPE),
                props.getProperty(PROP_TRUSTSTORE_LOCATION),
                props.getProperty(PROP_TRUSTSTORE_NAME),
                props.getProperty(PROP_TRUSTSTORE_PASSWORD), true);
        ks.addSignerCert(scepCAsignerList.get(0).getX509CertData(), scepCAsignerList.get(0).generateUniqueAlias());
        ks.save();

        String password = props.getProperty(PROP_SCEP_PASS);
        String user = props.getProperty(PROP_SCEP_USER);
        String profile = props.getProperty(PROP_SUBJECT_PROFILE);
        String scepPassPhrase = TMUtils.contructSCEPPassphrase(password, user, profile);
        if (scepPassPhrase == null)
        {
            s_Logger.info("Exiting without Identity cert enrollment. Enrollment password not provided");
            return;
        }

        String dn = "CN=" + props.getProperty(PROP_SUBJECT_CN);
        s_Logger.info("dn is:" + dn);
        if (props.getProperty(PROP_SUBJECT_DN) != null)
        {
            dn = dn + "," + props.getProperty(PROP_SUBJECT_DN);
        }
        ScepCSR csr = new ScepCSRImpl(scepCAsignerList, dn);
        SCEPClientHelper.enroll_idCertSCEP(csr, scepPassPhrase,
                props.getProperty(PROP_KEY_LENGTH),
                props.getProperty(PROP_KEY_ALG), true, null);
        ArrayList<SignerCert> idCertList = csr.getIdCertChain();
        s_Logger.info("enrolling id cert SCEP.. ");
        if (idCertList != null && idCertList.size() > 0)
        {
            s_Logger.info("id cert size is > 0:" + idCertList.size());
            TMKeyStore_JKS id_ks = TMKeyStore_JKS.getInstance(props.getProperty(PROP_KEYSTORE_TYPE),
                    props.getProperty(PROP_KEYSTORE_LOCATION),
                    props.getProperty(PROP_KEYSTORE_NAME),
                    props.getProperty(PROP_KEYSTORE_PASSWORD), true);
            String idCertAlias = props.getProperty(PROP_KEYSTORE_ALIAS);
            if (idCertAlias == null)
            {
                idCertAlias = idCertList.get(0).generateUniqueAlias();
            }
            id_ks.addPrivateKeyEntryToKS(csr.getNewKeyPair(), getCertChainSignedCertArray(idCertList), idCertAlias);
            id_ks.save();
        }
    }
    

    /**
     * <p>Method to retrieve signer certificate using TLS.</p>
     * 
     * @param remoteHost Host where certificate has to retrieved from.
     * @param remotePort Port on the host.
     * 
     * @return ArrayList of the certificates presented by the remote host. 
     * 
     * @throws TMClientLibException if the connection or handshake fails.
     * 
     * @see SignerCert
     */
    public static ArrayList<SignerCert> _retrieveSignerCert_TLS (String remoteHost, String remotePort) throws TMClientLibException
    {
    	ArrayList<SignerCert> signerList = new ArrayList<SignerCert>();
    		
    	// Get a socket factory
    	SSLContext ctx;
    
    	try {
			// create our custom TrustManager
			TrustManager[] myTMs = new TrustManager[] { new TMClientTrustManager() };
			
	        ctx = SSLContext.getInstance("TLS");
	        // initialize the SSLContext with our custom TrustManager
	        ctx.init(null, myTMs, null);
		} catch (Exception e) {
			throw new TMClientLibException(e.getMessage());
		}
		
    	SSLSocketFactory factory = ctx.getSocketFactory();
 		 
 		try
 		{ 
 			InetAddress targetAddr = InetAddress.getByName(remoteHost);
 			
 			SSLSocket socket = (SSLSocket)factory.createSocket(targetAddr, Integer.parseInt(remotePort));
 			socket.startHandshake();
 			
 			SSLSession sslSession = socket.getSession();
 			X509Certificate[] certificates = (X509Certificate[]) sslSession.getPeerCertificates();
 			
 			for (X509Certificate certificate: certificates)
 			{
 				SignerCert signer = new SignerCertImpl();
 				signer.setX509CertData(certificate);
 				signerList.add(signer);
 			}
 			
 			socket.close();
 			return signerList;
 		}catch(Exception e){
			throw new TMClientLibException(e.getMessage());
 		}
    }

	/**
	 * <p>
	 * This method generates certificate signing request from a_Cert
	 * information provided.
	 * </p>
	 * <p>
	 * On sucesss , details of the generated CSR will be added to inventory.
	 * </p>
	 * 
	 * @param a_Cert
	 *            - certificate information required for CSR generation.
	 * @param a_CRD
	 *            - certificate requirement doc.
	 * @throws TMClientLibException
	 *             if CSR operation fails.
	 * 
	 */
	@Override
	public String processCertRequirementDoc_CSRGenerate(ToBeSignedCertificateData a_Cert, TMClientIDCertCRD a_CRD)
			throws TMClientLibException
	{
		if (a_Cert == null) {
			throw new TMClientLibException(
					"Unable to generate Certificate Signing Request. To Be Signed CertificateData is null");
		}
		String commonName = a_Cert.getCommonName();
		String keySize = a_Cert.getKeySize();
		String keyAlgorithm = a_Cert.getKeyAlgorithm();
		if (commonName == null || keySize == null || keyAlgorithm == null || "".equals(commonName)
				|| "".equals(keySize) || "".equals(keyAlgorithm)) {
			throw new TMClientLibException(
					"Exception while generating Certificate Signing Request. Invalid parameters: Common Name: "
							+ commonName + " Key Size: " + keySize + " Key algorithm: " + keyAlgorithm);
		}

		if (commonName.contains("*")) {
			throw new TMClientLibException("Sujbect CN cannot contain wildcard character '*'");
		}

		String dn = "CN=" + a_Cert.getCommonName();

		// Get an instance of the key pair generator
		KeyPair keyPair;
		try {
			keyPair = CertTools.genKeys(keySize, keyAlgorithm);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
			throw new TMClientLibException("Exception while generating a key pair", e);
		}

		String csr = generateCertificateSigningRequest(dn, keyPair, a_Cert.getSubjectAltName());

		try {
			// Adding self signed certificate
			X509Certificate cert = CertTools.generateSelfSignedCert(dn, keyPair,
					new Date(System.currentTimeMillis() - 5000), new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24),
					false, SIGALG_SHA256_WITH_RSA);
			String origLocation = a_CRD.getStoreLocation();
			a_CRD.setStoreLocation(origLocation + "-csr");

			Certificate[] certs = { cert };

			// save in the key store
			saveIDCertInKS(a_CRD, keyPair, certs, false, false, true, false);

		} catch (Exception e) {
			throw new TMClientLibException("Exception while generating Certificate Signing Request", e);
		}
		
		return csr;
	}

	@Override
	public String processCertRequirementDoc_CSRGenerate_Add(ToBeSignedCertificateData a_Cert, TMClientIDCertCRD a_CRD)
			throws TMClientLibException
	{
		if (a_Cert == null) {
			throw new TMClientLibException(
					"Unable to generate Certificate Signing Request. To Be Signed CertificateData is null");
		}

		String commonName = a_Cert.getCommonName();
		String keySize = a_Cert.getKeySize();
		String keyAlgorithm = a_Cert.getKeyAlgorithm();
		if (commonName == null || keySize == null || keyAlgorithm == null || "".equals(commonName)
				|| "".equals(keySize) || "".equals(keyAlgorithm)) {
			throw new TMClientLibException(
					"Exception while generating Certificate Signing Request. Invalid parameters: Common Name: "
							+ commonName + " Key Size: " + keySize + " Key algorithm: " + keyAlgorithm);
		}
		
		if (commonName.contains("*")) {
			throw new TMClientLibException("Sujbect CN cannot contain wildcard character '*'");
		}

		String dn = "CN=" + a_Cert.getCommonName();

		// Get an instance of the key pair generator
		KeyPair keyPair;
		try {
			keyPair = CertTools.genKeys(keySize, keyAlgorithm);
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
			throw new TMClientLibException(
					"Exception while generating a key pair", e);
		}

		String csr = generateCertificateSigningRequest(dn, keyPair, a_Cert.getSubjectAltName());

		try {
			// Adding self signed certificate
			X509Certificate cert = CertTools.generateSelfSignedCert(dn, keyPair,
					new Date(System.currentTimeMillis() - 5000), new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24),
					false, SIGALG_SHA256_WITH_RSA);

			String origLocation = a_CRD.getStoreLocation();
			a_CRD.setStoreLocation(origLocation + "-csr");

			Certificate[] certs = { cert };

			// save in the key store
			saveIDCertInKS(a_CRD, keyPair, certs, false, false, true, true);

		} catch (Exception e) {
			throw new TMClientLibException("Exception while generating Certificate Signing Request", e);

		}
		
		return csr;
		
	}
	
	@Override
	public void processCertRequirementDoc_CSRSigned_Replace(IDCert newCert, TMClientIDCertCRD a_CRD)
			throws TMClientLibException
	{
		ArrayList<String> certChainBase64 = newCert.getCertificateBase64List();
		if (certChainBase64.size() < 1) {
			throw new TMClientLibException("IDCert object not initialized properly with certificate");
		}

		ArrayList<Certificate> certificateList = new ArrayList<Certificate>();
		for (String base64 : certChainBase64) {
			Certificate cert = convertBase64TextToCert(base64);
			certificateList.add(cert);
		}

        Certificate cert = certificateList.get(0);
        Certificate[] certificateChain = certificateList.toArray(new Certificate[0]);
        
        //Retrieve the private key stored under the ID cert alias in the "-csr" key store
        TMStoreDetails privateKeyStoreInfo = a_CRD.createStoreDetails();
        String origLocation = privateKeyStoreInfo.getStoreLocation();
        privateKeyStoreInfo.setStoreLocation(origLocation + "-csr");

        KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(a_CRD.getStoreType());

        if (privateKeyStoreInfo.getStorePassword() == null ||privateKeyStoreInfo.getStorePassword().trim().length() == 0) {
            try {
                TMServiceQueryImpl query = new TMServiceQueryImpl(a_CRD.getServiceID());

                // Get keystore password of the service.
                privateKeyStoreInfo.setStorePassword(query.getKeyStorePassword());
            } catch (TMServiceException e) {
                //Ignored; the key store is opened without a service supplied password
            }
        }
        Object privKeyStore = ksHandler.getKS(privateKeyStoreInfo);
        if (privKeyStore == null) {
            throw new TMClientLibException("Private key information is not available");
        }
        PrivateKey privKey = ksHandler.getPrivateKeyEntry(privKeyStore, a_CRD.getIDCertAliasName());
		PublicKey pubKey = cert.getPublicKey();
		validateKeyPair(pubKey, privKey);
		
		KeyPair pair = new KeyPair(pubKey, privKey);
		saveIDCertInKS(a_CRD, pair, certificateChain , true, false);
		ksHandler.removeKeyFromKS(privKeyStore,a_CRD.getIDCertAliasName());
	}
	
	@Override
	public void processCertRequirementDoc_CSRSigned_Add(IDCert newCert, TMClientIDCertCRD a_CRD)
			throws TMClientLibException
	{
		ArrayList<String> certChainBase64 = newCert.getCertificateBase64List();
		if (certChainBase64.size() < 1) {
			throw new TMClientLibException("IDCert object not initialized properly with certificate");
		}

		ArrayList<Certificate> certificateList = new ArrayList<Certificate>();
		for (String base64 : certChainBase64) {
			Certificate cert = convertBase64TextToCert(base64);
			certificateList.add(cert);
		}

        Certificate cert = certificateList.get(0);
        Certificate[] certificateChain = certificateList.toArray(new Certificate[0]);
        
        //Retrieve the private key stored under the ID cert alias in the "-csr" key store
        TMStoreDetails privateKeyStoreInfo = a_CRD.createStoreDetails();
        String origLocation = privateKeyStoreInfo.getStoreLocation();
        privateKeyStoreInfo.setStoreLocation(origLocation + "-csr");

        KeyStoreHelper ksHandler = getRegisteredKeyStoreHelper(a_CRD.getStoreType());

        if (privateKeyStoreInfo.getStorePassword() == null ||privateKeyStoreInfo.getStorePassword().trim().length() == 0) {
            try {
            	String serviceID =  a_CRD.getServiceID().substring(0, a_CRD.getServiceID().lastIndexOf("_"));
                TMServiceQueryImpl query = new TMServiceQueryImpl(serviceID);

                // Get keystore password of the service.
                privateKeyStoreInfo.setStorePassword(query.getKeyStorePassword());
            } catch (TMServiceException e) {
                //Ignored; the key store is opened without a service supplied password
            }
        }
        Object privKeyStore = ksHandler.getKS(privateKeyStoreInfo);
        if (privKeyStore == null) {
            throw new TMClientLibException("Private key information is not available");
        }
        PrivateKey privKey = ksHandler.getPrivateKeyEntry(privKeyStore, a_CRD.getIDCertAliasName());
		PublicKey pubKey = cert.getPublicKey();
		validateKeyPair(pubKey, privKey);
		
		KeyPair pair = new KeyPair(pubKey, privKey);
		saveIDCertInKS(a_CRD, pair, certificateChain , true, false, false, false);
		ksHandler.removeKeyFromKS(privKeyStore,a_CRD.getIDCertAliasName());
	}

	private String generateCertificateSigningRequest(String a_DistinguishedName, KeyPair a_KeyPair, String a_SubjectAltNames)
			throws TMClientLibException {
		X500Name dn = new X500Name(a_DistinguishedName);
		PublicKey pubKey = a_KeyPair.getPublic();
		PrivateKey privKey = a_KeyPair.getPrivate();

		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(dn, pubKey);
		if (a_SubjectAltNames != null && !a_SubjectAltNames.trim().isEmpty()) {
			Attribute attribute = createAttributes(a_SubjectAltNames);
			if (attribute == null) {
				throw new TMClientLibException("Exception while processing Subject Alt. Name: " + a_SubjectAltNames);
			}
			p10Builder.addAttribute(attribute.getAttrType(), attribute.getAttributeValues());
		}

		JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(SIGALG_SHA256_WITH_RSA);

		try (StringWriter str = new StringWriter();
			 PemWriter pemWriter = new PemWriter(str)) {

			ContentSigner signer = csBuilder.build(privKey);
			PKCS10CertificationRequest pkcs10Request = p10Builder.build(signer);
			PemObject pemObject = new PemObject("CERTIFICATE REQUEST", pkcs10Request.getEncoded());
			pemWriter.writeObject(pemObject);
			pemWriter.flush();
			String csr = str.toString();
			if (csr == null || !csr.contains("BEGIN CERTIFICATE REQUEST")
					|| !csr.contains("END CERTIFICATE REQUEST")) {
				throw new TMClientLibException(
						"Exception while generating Certificate Signing Request. Problem while encoding to PEM format");
			}
			return csr;
		} catch (OperatorCreationException | IOException e) {
			throw new TMClientLibException("Exception while generating Certificate Signing Request", e);
		}
	}

	private void validateKeyPair(PublicKey publicKey, PrivateKey privateKey)
			throws TMClientLibException {
		if (publicKey instanceof RSAPublicKey && privateKey instanceof RSAPrivateKey) {

			BigInteger pvtModulus = ((RSAPrivateKey) privateKey).getModulus();
			BigInteger pubModulus = ((RSAPublicKey) publicKey).getModulus();
			if (!pubModulus.equals(pvtModulus)) {
				throw new TMClientLibException(
						"Public Key of the certificate does not match the Private key created during CSR generation");
			}
		} else {
			throw new TMClientLibException("The key Pair is not a RSA Key Pair");
		}
	}

	private Certificate convertBase64TextToCert(String certData)
			throws TMClientLibException {

		if (certData == null || certData.length() <= 0) {
			throw new TMClientLibException("Certificate Bse64 text is null or empty");
		}
		String certPEM = "-----BEGIN CERTIFICATE-----" + System.getProperty("line.separator") + certData
				+ System.getProperty("line.separator") + "-----END CERTIFICATE-----"
				+ System.getProperty("line.separator");
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(certPEM.getBytes());

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return cf.generateCertificate(bais);
		} catch (CertificateException e) {
			throw new TMClientLibException("Error while processing Certificate data", e);
		}

	}

    @Override
    public void swapStores(File storeName1, File storeName2) {
        File tmpFile = new File(storeName1.getAbsolutePath().concat(".tmp"));
        storeName1.renameTo(tmpFile);
        storeName2.renameTo(storeName1);
        tmpFile.renameTo(storeName2);
    }
}
