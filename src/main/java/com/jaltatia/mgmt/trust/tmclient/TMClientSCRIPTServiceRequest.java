package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMClientIDCertCRD;
import com.jaltatia.mgmt.trust.data.TMClientTrustStoreCRD;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Java class API for integrating Trust Management functionality in an application.
 *
 * The API throws a TMClientLibException in case of a failure.
 */
public interface TMClientSCRIPTServiceRequest
{
    public static final String PROP_SCEP_HOST                           =   "com.jaltatia.mgmt.trust.scep.host";
    public static final String PROP_SCEP_PORT                           =   "com.jaltatia.mgmt.trust.scep.port";
    public static final String PROP_SCEP_PATH                           =   "com.jaltatia.mgmt.trust.scep.path";
    public static final String PROP_SCEP_USER                           =   "com.jaltatia.mgmt.trust.scep.user";
    public static final String PROP_SCEP_PASS                           =   "com.jaltatia.mgmt.trust.scep.password";
    public static final String PROP_SCEP_CAFP                           =   "com.jaltatia.mgmt.trust.scep.cafingerprint";
    public static final String PROP_SCEP_CAID                           =   "com.jaltatia.mgmt.trust.scep.caid";
    public static final String PROP_SCEP_CATYPE                         =   "com.jaltatia.mgmt.trust.scep.catype";
    public static final String PROP_SCEP_PASS_CONSTRUCT_PREPENDUSER     =   "com.jaltatia.mgmt.trust.scep.prependusertopassword";
    
    public static final String PROP_SUBJECT_DN                          =   "com.jaltatia.mgmt.trust.scep.request.subject.dn";
    public static final String PROP_SUBJECT_CN                          =   "com.jaltatia.mgmt.trust.scep.request.subject.cn";
    public static final String PROP_KEY_LENGTH                          =   "com.jaltatia.mgmt.trust.scep.request.key.length";
    public static final String PROP_KEY_ALG                             =   "com.jaltatia.mgmt.trust.scep.request.key.alg";
    public static final String PROP_LIFE_DAYS                           =   "com.jaltatia.mgmt.trust.scep.request.life.days";
    public static final String PROP_SUBJECT_PROFILE                     =   "com.jaltatia.mgmt.trust.scep.request.profilename";
    
    public static final String PROP_KEYSTORE_NAME                       =   "com.jaltatia.mgmt.trust.keystore.name";
    public static final String PROP_KEYSTORE_LOCATION                   =   "com.jaltatia.mgmt.trust.keystore.location";
    public static final String PROP_KEYSTORE_PASSWORD                   =   "com.jaltatia.mgmt.trust.keystore.password";
    public static final String PROP_KEYSTORE_TYPE                       =   "com.jaltatia.mgmt.trust.keystore.type";
    public static final String PROP_KEYSTORE_ALIAS                      =   "com.jaltatia.mgmt.trust.keystore.alias";
    
    public static final String PROP_TRUSTSTORE_NAME                     =   "com.jaltatia.mgmt.trust.truststore.name";
    public static final String PROP_TRUSTSTORE_LOCATION                 =   "com.jaltatia.mgmt.trust.truststore.location";
    public static final String PROP_TRUSTSTORE_PASSWORD                 =   "com.jaltatia.mgmt.trust.truststore.password";
    public static final String PROP_TRUSTSTORE_TYPE                     =   "com.jaltatia.mgmt.trust.truststore.type";
    

    /**
     * This API will process the certificate requirement document and for each of the certificates
     * specified creates or updates as needed a rich client certificate in xml format.
     *
     * @param crd Certificate requirement document
    **/
    public void processCertRequirementDoc (TMClientIDCertCRD crd) throws TMClientLibException;
    public void processCertRequirementDoc_SCEP(TMClientIDCertCRD crd,ArrayList<SignerCert> signerCerts,String scepPassphrase) throws TMClientLibException;
    public void processCertRequirementDoc_PKCS12_Replace(IDCert idCert,TMClientIDCertCRD crd) throws TMClientLibException;
    public void processCertRequirementDoc_PKCS12_Add(IDCert idCert,TMClientIDCertCRD crd) throws TMClientLibException;
    public void processCertRequirementDoc_Remove(TMClientIDCertCRD crd) throws TMClientLibException;
    /**
     * This API will process the certificate requirement document and for each of the certificates
     * specified creates or updates as needed a rich client certificate in xml format.
     * 
     * @param crd Certificate requirement document
     **/
    public void processCertRequirementDoc (TMClientIDCertCRD crd, 
                                           InputStream stream,
                                           String filePassword,
                                           String alias,
                                           String keyItemPassword)
    throws TMClientLibException;
    
    public void processCertRequirementDoc_SCEP_Replace (ToBeSignedCertificateData certData,TMClientIDCertCRD crd,ArrayList<SignerCert> signerCerts,String scepPassword)throws TMClientLibException;
    public void processCertRequirementDoc_SCEP_Add(ToBeSignedCertificateData certData, TMClientIDCertCRD crd,ArrayList<SignerCert> signerCerts,String scepPassword)throws TMClientLibException;
    public ArrayList<SignerCert> retrieveSignerCert_TLS(String targetHost,String targetPort) throws TMClientLibException;
    public ArrayList<SignerCert> retrieveSignerCert_SCEP(String scepURL, String caID, String caFingerPrint, boolean ignoreCertValidation, String sslSocketFactory) throws TMClientLibException;
    public void addSignerCert(SignerCert cert, TMClientTrustStoreCRD crd) throws TMClientLibException;
    /** Adds the signer Cert to the trust store
     * @param fileName full path name of the file holding the signer certificate
     * @Deprecated 
     **/
    @Deprecated
    public void addSignerCert(String fileName, TMClientTrustStoreCRD crd) throws TMClientLibException;

    public void setTMClientInstanceID(int jvmID);
    
    /**
     * This API is used to process the properties required for getting a certificate using SCEP Protocol.
     * Use of this API is discouraged in favor of processCertRequirementDoc() calls.
     *  
     */
    @Deprecated
    public void processCertRequirementPROP_SCEP(Properties props) throws TMClientLibException;
    
    /**
     * This API is used to process the properties required for getting a certificate using SCEP Protocol.
     * This API uses the parameters that are specified. 
     */
    public ArrayList<SignerCert> getRootCACert(String host,String port, String path, String caType, String caID, boolean ignoreCertValidation, String sslSocketFactory) throws TMClientLibException,IllegalArgumentException;
    public void addCertToTrustStore(String storeType,String storePath,String storePassword,boolean create,ArrayList<SignerCert> certs)throws TMClientLibException,IllegalArgumentException;
    
    public void enrollIdentityCert(String subjectCn,String subjectDn,ArrayList<SignerCert> rootCA,String scepPassphrase,String keyLength,String keyAlg,String storeType,String storePath,String storePassword,String alias, boolean create,GeneralNames subjectAltNames,boolean ignoreCertValidation,String sslSocketFactory) throws TMClientLibException,IllegalArgumentException;
    public String processCertRequirementDoc_CSRGenerate(ToBeSignedCertificateData certData,TMClientIDCertCRD crd) throws TMClientLibException;
    public String processCertRequirementDoc_CSRGenerate_Add(ToBeSignedCertificateData certData,TMClientIDCertCRD crd) throws TMClientLibException;
    public void processCertRequirementDoc_CSRSigned_Replace(IDCert cert,TMClientIDCertCRD crd) throws TMClientLibException;
    public void processCertRequirementDoc_CSRSigned_Add(IDCert cert,TMClientIDCertCRD crd) throws TMClientLibException;
    /**
     * This API is used to create the Self Signed Certificate.
     * This API uses the parameters that are specified.
     */
    @Deprecated
    public void createSelfSignedCert(String subjectCn,String subjectDn,String keyLength, 
    				  String keyAlg, 
    				  String validityDays,
    				  String storeType,
    				  String storePath,
    				  String storePassword,
    				  String alias,
    				  boolean create) throws TMClientLibException;
    // helper functions 
    @Deprecated
    public IDCert getIDCertInKSForCRD(TMClientIDCertCRD crd)throws TMClientLibException;
    public void swapStores(File first,File second);

}
