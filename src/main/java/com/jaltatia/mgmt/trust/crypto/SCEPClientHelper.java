package com.jaltatia.mgmt.trust.crypto;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.ejbca.ScepRequestGenerator;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.ScepCSR;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.util.ValidateTMDetails;
import com.jaltatia.smgr.commonutilities.commonutils.HttpConnect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class SCEPClientHelper
{
    private static String                defscepCAID                 = "CAID";
    private static String                CONTENT_TYPE_CA_ONLY        = "application/x-x509-ca-cert";
    private static String                CONTENT_TYPE_CA_RA          = "application/x-x509-ca-ra-cert";
    private static String                CONTENT_TYPE_CA_RA_CHAIN    = "application/x-x509-ca-ra-cert-chain";
    private static String                OID_IS_CA_EXTENSION         = "2.5.29.19";
    private static String                SCEP_GETCA_OP_STR           = "?operation=GetCACert&message=";
    private static String                SCEP_GETCACHAIN_OP_STR      = "?operation=GetCACertChain&message=";
    private static String                SCEP_PKIOP_STR              = "?operation=PKIOperation";
    private static String                DEF_EJBCA_URL_SUFFIX        = "/ejbca/publicweb/apply/scep/pkiclient.exe";
    private static String                DEF_MS_URL_SUFFIX           = "/certsrv/mscep/mscep.dll";
    public static final int              ADD_SCEP_URL_SUFFIX_NONE    = 0;
    public static final int              ADD_SCEP_URL_SUFFIX_EJBCA   = 1;
    public static final int              ADD_SCEP_URL_PREFIX_MSCA    = 2;

    public final static String           SCEP_FailInfo               = "2.16.840.1.113733.1.9.4";
    public final static String           SCEP_MessageType            = "2.16.840.1.113733.1.9.2";
    public final static String           SCEP_RecipientNonce         = "2.16.840.1.113733.1.9.6";
    public final static String           SCEP_PkiStatus              = "2.16.840.1.113733.1.9.3";
    private static Logger                logger                      = LogEventCode.getLogger();

    private static final TrustManager[]  ALLOW_ALL_CERTS_TRUST_MANAGER = new TrustManager[] { new X509TrustManager() {
                                                                           public X509Certificate[] getAcceptedIssuers() {
                                                                               return null;
                                                                           }

                                                                           public void checkClientTrusted(X509Certificate[] certs,
                                                                                   String authType) {
                                                                           }

                                                                           public void checkServerTrusted(X509Certificate[] certs,
                                                                                   String authType) {
                                                                           }
                                                                       } };
    private static final HostnameVerifier DO_NOT_VERIFY_HNVERIFIER   = new HostnameVerifier() {
                                                                           public boolean verify(String hostname, SSLSession session) {
                                                                               return true;
                                                                           }
                                                                       };

    /**
     * Check if this is an CA certificate. This is done checking the certificates extensions for id-basi
     * constraints.
     * 
     * @param cert
     *            the X509Certificate.
     * 
     * @return true if this is a CA certificate.
     * 
     */
    private static boolean isCaCert( X509Certificate cert )
    {
        byte[] val = cert.getExtensionValue( OID_IS_CA_EXTENSION );
        if ( val == null )
        {
            return false;
        }

        ASN1Boolean isCA = ASN1Boolean.getInstance( val );

        return isCA.isTrue();
    }

    /**
     * Check if this is an Encryption certificate. This is done checking the certificates key usage (bit 2,3).
     * 
     * @param cert
     *            the X509Certificate.
     * 
     * @return true if this is a Encryption certificate.
     * 
     */
    private static boolean isEncryptionCert( X509Certificate cert )
    {
        boolean[] keyUsage = cert.getKeyUsage();

        if ( !( keyUsage[2] || keyUsage[3] ) )
        {
            return false;
        }

        return true;
    }

    /**
     * <b>Description</b>
     * <p>
     * This API fetches the list of CA certificates(CA chain) from SCEP Server.
     * {@link com.jaltatia.mgmt.trust.tmclient.SignerCert} list SCEP CA certificato chain.
     * <p>
     * <b>Parameters</b>
     * <p>
     * 1. String scepCAURL - The URL of scep CA Server <br>
     * 2. String scepCAID - CA Id as configured in SCEP server, for EJBCA SCEP server, set to
     * "NameOfTheSCEPCAProfile" <br>
     * 3. int addSuffixOptions -Option for adding additional suffix string to <i>scepCAURL </i>
     * <ul>
     * <li>0 - do not add any string </li>
     * <li>1 - add default string for EJBCA</li>
     * <li>2 -add default string for MS CA</li>
     * </ul>
     * <br>
     * 4. boolean ignoreCertValidation - indicates whether or not to ignore certificate validation errors <br>
     * 5. String sSLSocketFactory - class name of a custom SSLSocketFactory, used when validation is not ignored <br>
     * 
     * @return ArrayList<SignerCert> - The SCEP CA certs as list of {@link com.jaltatia.mgmt.trust.tmclient.SignerCert}
     *         objects
     * @exception TMClientLibException
     *                - for validation errors
     */
    public static ArrayList<SignerCert> getSCEPCAChain(String scepCAURL, String scepCAID, int addSuffixOptions,
            boolean ignoreCertValidation, String sSLSocketFactory) throws TMClientLibException
    {
        String caid = null;
        HttpURLConnection con = null;
        String fullURL = new String();

        if ((scepCAURL == null) || (scepCAURL.length() == 0))
        {
            throw new TMClientLibException("getSCEPCA, Invalid arguments passed");
        }

        if ((scepCAID != null) && (scepCAID.length() > 0))
        {
            caid = scepCAID;
        }
        else
        {
            caid = defscepCAID;
        }

        switch (addSuffixOptions)
        {
        case ADD_SCEP_URL_SUFFIX_EJBCA:
            scepCAURL = scepCAURL + DEF_EJBCA_URL_SUFFIX;
            break;
        case ADD_SCEP_URL_PREFIX_MSCA:
            scepCAURL = scepCAURL + DEF_MS_URL_SUFFIX;
            break;
        default:
            break;
        }

        if ((!scepCAURL.startsWith("http://"))
                && (!scepCAURL.startsWith("https://")))
        {
            scepCAURL = "https://" + scepCAURL;
        }

        fullURL = scepCAURL + SCEP_GETCACHAIN_OP_STR + caid;

        try
        {
            URL reqUrl = new URL(fullURL);
            logger.info("GET " + reqUrl);
            con = (HttpURLConnection) reqUrl.openConnection();

            if (con instanceof HttpsURLConnection) {
                if(ignoreCertValidation) {
                	//Bypass certificate validation errors
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, ALLOW_ALL_CERTS_TRUST_MANAGER, new SecureRandom());
                    ((HttpsURLConnection)con).setSSLSocketFactory(ctx.getSocketFactory());
                } else if((sSLSocketFactory != null) && (!sSLSocketFactory.isEmpty())) {
                	//Use the custom SSLSocketFactory
                    @SuppressWarnings("rawtypes")
					Class socketFactoryClass = Class.forName(sSLSocketFactory.trim());
					SSLSocketFactory ssf = (SSLSocketFactory)socketFactoryClass.newInstance();
                    ((HttpsURLConnection)con).setSSLSocketFactory(ssf);                    
                }
                if(ignoreCertValidation) {
                    ((HttpsURLConnection)con).setHostnameVerifier(DO_NOT_VERIFY_HNVERIFIER);
                }
            }
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(true);
            con.setDefaultAllowUserInteraction(false);
            HttpConnect.connect(con);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TMClientLibException(e.getMessage());
        }

        try
        {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new TMClientLibException(con.getResponseMessage());
            }
        }
        catch (IOException e)
        {
            throw new TMClientLibException("Network IO Error (" + e.getMessage()
                    + ")");
        }

        ArrayList<SignerCert> signerList = new ArrayList<SignerCert>();
        String contentType = con.getHeaderField("Content-Type");

        if (contentType.equalsIgnoreCase(CONTENT_TYPE_CA_RA_CHAIN))
        {
            try
            {
                List<Certificate> list = new ArrayList<Certificate>();
                InputStream in = con.getInputStream();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                @SuppressWarnings( "rawtypes" )
                Collection certs = cf.generateCertificates(in);

                @SuppressWarnings( "rawtypes" )
                Iterator it = certs.iterator();

                while (it.hasNext())
                {
                    X509Certificate x509cert = (X509Certificate) it.next();
                    logger.fine("Got cert with DN: "
                            + x509cert.getSubjectDN().getName());

                    list.add(x509cert);
                }

                if ( !list.isEmpty())
                {
                    CertPath cp = cf.generateCertPath(list);
                    it = cp.getCertificates().iterator();

                    while (it.hasNext())
                    {
                        final X509Certificate x509cert = (X509Certificate) it
                                .next();
                        logger.fine("Certpath Got cert with DN: "
                                + x509cert.getSubjectDN().getName());

                        // Now build the signerCert
                        SignerCert signer = new SignerCertImpl();
                        signer.setX509CertData(x509cert);
                        signer.setSCEPURL(scepCAURL);
                        signer.setSCEPCAID(scepCAID);

                        signerList.add(signer);
                    }
                }

                in.close();
                return signerList;
            }
            catch (IOException e)
            {
                logger.error("getSCEPCAChain IOException - " + e.getMessage(), e);
                throw new TMClientLibException("Network IO Error ("
                        + e.getMessage() + ")");
            }
            catch (Exception e)
            {
                logger.error("getSCEPCAChain Exception - " + e.getMessage(), e);
                throw new TMClientLibException("TMClient Internal Error ("
                        + e.getMessage() + ")");
            }
        }
        else
        {
            throw new TMClientLibException("TMClient Internal Error");
        }
    }

    /**
     * <b>Description</b>
     * <p>
     * This API fetches the list of CA certificates from SCEP Server. {@link com.jaltatia.mgmt.trust.tmclient.SignerCert}
     * list SCEP CA certs.
     * <p>
     * <b>Parameters</b>
     * <p>
     * 1. String scepCAURL - The URL of scep CA Server <br>
     * 2. String scepCAID - CA Id as configured in SCEP server, for EJBCA SCEP server, set to
     * "NameOfTheSCEPCAProfile" <br>
     * 3. int addSuffixOptions -Option for adding additional suffix string to <i>scepCAURL </i>
     * <ul>
     * <li>0 - do not add any string </li>
     * <li>1 - add default string for EJBCA</li>
     * <li>2 -add default string for MS CA</li>
     * </ul>
     * <br>
     * 4. boolean ignoreCertValidation - indicates whether or not to ignore certificate validation errors <br>
     * 5. String sSLSocketFactory - class name of a custom SSLSocketFactory, used when validation is not ignored <br>
     * 
     * @return ArrayList<SignerCert> - The SCEP CA certs as list of {@link com.jaltatia.mgmt.trust.tmclient.SignerCert}
     *         objects
     * @exception TMClientLibException
     *                - for validation errors
     */
    public static ArrayList<SignerCert> getSCEPCA(String scepCAURL,
            String scepCAID, int addSuffixOptions,
            boolean ignoreCertValidation, String sSLSocketFactory) throws TMClientLibException
    {
        String caid = null;
        HttpURLConnection con = null;
        String fullURL = new String();

        if ((scepCAURL == null) || (scepCAURL.length() == 0))
        {
            throw new TMClientLibException("getSCEPCA, Invalid arguments passed");
        }

        if ((scepCAID != null) && (scepCAID.length() > 0))
        {
            caid = scepCAID;
        }
        else
        {
            caid = defscepCAID;
        }

        switch (addSuffixOptions)
        {
        case ADD_SCEP_URL_SUFFIX_EJBCA:
            scepCAURL = scepCAURL + DEF_EJBCA_URL_SUFFIX;
            break;
        case ADD_SCEP_URL_PREFIX_MSCA:
            scepCAURL = scepCAURL + DEF_MS_URL_SUFFIX;
            break;
        default:
            break;
        }

        if ((!scepCAURL.startsWith("http://"))
                && (!scepCAURL.startsWith("https://")))
        {
        	//Let's default to HTTPS
        	//Check if scepCAURL is an IPv6 address. 
        	//If yes, square bracket them before prefixing the https string
        	scepCAURL = "https://"+ValidateTMDetails.getIPAddressForURLCreation(scepCAURL);
        }

        fullURL = scepCAURL + SCEP_GETCA_OP_STR + caid;
        try
        {
            URL reqUrl = new URL(fullURL);
            logger.info("GET " + reqUrl);
            con = (HttpURLConnection) reqUrl.openConnection();
            if (con instanceof HttpsURLConnection) {
                if(ignoreCertValidation) {
                	//Bypass certificate validation errors
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, ALLOW_ALL_CERTS_TRUST_MANAGER, new SecureRandom());
                    ((HttpsURLConnection)con).setSSLSocketFactory(ctx.getSocketFactory());
                } else if((sSLSocketFactory != null) && (!sSLSocketFactory.isEmpty())) {
                	//Use the custom SSLSocketFactory
                    @SuppressWarnings("rawtypes")
					Class socketFactoryClass = Class.forName(sSLSocketFactory.trim());
					SSLSocketFactory ssf = (SSLSocketFactory)socketFactoryClass.newInstance();
                    ((HttpsURLConnection)con).setSSLSocketFactory(ssf);                    
                }
                if(ignoreCertValidation) {
                    ((HttpsURLConnection)con).setHostnameVerifier(DO_NOT_VERIFY_HNVERIFIER);
                }
            }
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(true);
            con.setDefaultAllowUserInteraction(false);
            HttpConnect.connect(con);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TMClientLibException(e.getMessage());
        }
        try
        {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new TMClientLibException(con.getResponseMessage());
            }
        }
        catch (IOException e)
        {
            throw new TMClientLibException("Network IO Error (" + e.getMessage()
                    + ")");
        }

        ArrayList<SignerCert> signerList = new ArrayList<SignerCert>();
        String contentType = con.getHeaderField("Content-Type");

        if (contentType.equalsIgnoreCase(CONTENT_TYPE_CA_ONLY))
        {
            InputStream in;

            try
            {
                in = con.getInputStream();
            }
            catch (IOException e)
            {
                throw new TMClientLibException("TMClient Internal Error ("
                        + e.getMessage() + ")");
            }

            BufferedInputStream bis = null;
            try
            {
                bis = new BufferedInputStream(in);
                bis.mark(1);
                int returnVal = bis.read();
                if ( returnVal == -1 ) {
                    throw new TMClientLibException("TMClient Internal Error end of the stream has been reached." );
                }
                bis.reset();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                while (bis.available() > 0)
                {
                    X509Certificate x509cert = (X509Certificate) cf
                            .generateCertificate(bis);

                    // Now build the signerCert
                    SignerCert signer = new SignerCertImpl();
                    signer.setX509CertData(x509cert);
                    signer.setSCEPURL(scepCAURL);
                    signer.setSCEPCAID(scepCAID);

                    signerList.add(signer);
                }
                return signerList;
            }
            catch (Exception e)
            {
                throw new TMClientLibException("TMClient Internal Error ("
                        + e.getMessage() + ")");
            }
        }
        // Did we get the response we were looking for
        else
        {
            throw new TMClientLibException("TMClient Internal Error");
        }
    }

    /**
     * <b>Description</b>
     * <p>
     * This API enrolls for the Identity certificate from SCEP Server. It generates a key pair if the CSR has none,
     * builds the SCEP request with {@link ScepRequestGenerator}, sends it to the scep server
     * ({@link SCEPClientHelper#sendSCEPRequest(byte[], String, boolean, String)}) and gets the id cert from the SCEP
     * Server
     * <p>
     * <b>Parameters</b><br>
     * 1. ScepCSR a csr object.<br>
     * 2. String scepSharedSecret - An SharedSecret shared between TM and SCEP server will b used to generate the
     * challengePassword field of the SCEP CSR<br>
     * 3. String keySize - size of the key pair to generate when the CSR has none<br>
     * 4. String keyAlg - algorithm of the key pair to generate when the CSR has none<br>
     * 5. boolean ignoreCertValidation - indicates whether or not to ignore certificate validation errors<br>
     * 6. String sSLSocketFactory - class name of a custom SSLSocketFactory<br>
     * <p>
     * 
     * @return the SCEP CSR object as provided as input, with the idCertChain field set
     *         <p>
     * @exception TMClientLibException
     *                - for internal errors. Error Messages, "TMClient Internal Error (<reason string>)"
     * 
     */
    public static ScepCSR enroll_idCertSCEP(final ScepCSR csr,
            String scepSharedSecret, String keySize, String keyAlg,
            boolean ignoreCertValidation, String sSLSocketFactory) throws TMClientLibException
    {
        KeyPair keyPair = csr.getNewKeyPair();
        if ( keyPair == null )
        {
            KeyPairGenerator kg = null;

            try
            {
                kg = KeyPairGenerator.getInstance(keyAlg);
            }
            catch (Exception e)
            {
                logger.error(e);
                throw new TMClientLibException("TMClient Internal Error ("
                        + e.getMessage() + ")");
            }

            kg.initialize(Integer.parseInt(keySize));

            keyPair = kg.generateKeyPair();
        }

        ScepRequestGenerator scepClient = new ScepRequestGenerator();
        scepClient.setKeys(keyPair);
        scepClient.setAttribute(csr.getAttribute());

        final String distinguishedName = csr.getDN();
        final X509Certificate caCertificate = csr.getCaCert().getX509CertData();
        final String scepUrl = csr.getSCEPURL();
        byte[] csrBytes = null;
        try
        {
            csrBytes = scepClient.generateCertReq(distinguishedName, scepSharedSecret,
                    caCertificate);
        }
        catch (Exception e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        final String senderNonce = scepClient.getSenderNonce();
        final String transactionId = scepClient.getTransactionId();

        csr.setCSRBytes(csrBytes);
        csr.setNewKeyPair(keyPair);
        csr.setSenderNonce(senderNonce);
        csr.setTransactionID(transactionId);

        byte[] response = sendSCEPRequest(csrBytes, scepUrl, ignoreCertValidation, sSLSocketFactory);

        ArrayList<SignerCert> issuedCerts = checkScepResponse(response, distinguishedName,
                senderNonce, transactionId, caCertificate, null, null, null, null, keyPair,
                false);

        csr.setIdCertChain(issuedCerts);

        return csr;
    }

    /**
     * Send the SCEP request to the CA server.
     *
     * @param request
     *            the request.
     *
     * @return the byte array with the response from the CA server.
     *
     * @exception TMClientLibException
     *                any connection, IO or response error.
     */
    private static byte[] sendSCEPRequest( byte[] request, String url, boolean ignoreValidationErrors, String sSLSocketFactory)
            throws TMClientLibException
    {
        HttpURLConnection con = null;

		//Setup protocol prefix
    	if((!url.startsWith("http://")) && (!url.startsWith("https://"))){
        	//Check if scepCAURL is an IPv6 address. 
        	//If yes, square bracket them before prefixing the https string
    		url = "https://"+ValidateTMDetails.getIPAddressForURLCreation(url);
        }        
        
        try
        {
            URL pkiUrl = new URL(url + SCEP_PKIOP_STR);
            logger.info("POST " + pkiUrl);
            con = (HttpURLConnection) pkiUrl.openConnection();
            if (con instanceof HttpsURLConnection) {
                if(ignoreValidationErrors) {
                	//Bypass certificate validation errors
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, ALLOW_ALL_CERTS_TRUST_MANAGER, new SecureRandom());
                    ((HttpsURLConnection)con).setSSLSocketFactory(ctx.getSocketFactory());
                } else if((sSLSocketFactory != null) && (!sSLSocketFactory.isEmpty())) {
                	//Use the custom SSLSocketFactory
                    @SuppressWarnings("rawtypes")
					Class socketFactoryClass = Class.forName(sSLSocketFactory.trim());
					SSLSocketFactory ssf = (SSLSocketFactory)socketFactoryClass.newInstance();
                    ((HttpsURLConnection)con).setSSLSocketFactory(ssf);                    
                }
                if(ignoreValidationErrors) {
                    ((HttpsURLConnection)con).setHostnameVerifier(DO_NOT_VERIFY_HNVERIFIER);
                }
            }
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            HttpConnect.connect(con);
            OutputStream os = con.getOutputStream();
            os.write(request);
            os.close();
        }
        catch (Exception e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        try
        {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new TMClientLibException(con.getResponseMessage());
            }

            if (!con.getContentType().equalsIgnoreCase("application/x-pki-message"))
            {
                throw new TMClientLibException(con.getResponseMessage());
            }
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            InputStream in = con.getInputStream();

            // Read the response one byte at a time
            for (int b = in.read(); b != -1; b = in.read())
            {
                baos.write(b);
            }

            baos.flush();
            in.close();
        }
        catch (IOException e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        return baos.toByteArray();
    }

    /**
     * Checks the SCEP response from the CA server.
     *
     * @param retMsg
     *            the response bytes.
     * @param userDN
     *            the users DN.
     * @param senderNonce
     *            the senders nonce.
     * @param transId
     *            the transaction id.
     * @param caCert
     *            the CA certificate.
     * @param caSigCert
     *            the CA signature certificate.
     * @param caEncryptionCert
     *            the CA encryption certificate.
     * @param caIssuedCert
     *            the CA issued certificate.
     * @param caCertifiedKeyPair
     *            the CA certified keypair.
     * @param useKeyPair
     *            the keys this request is for.
     * @param crlRep
     *            true if we wait for a CRL reply.
     *
     * @return the certificates returned in the response, empty for a CRL reply.
     *
     * @exception TMClientLibException
     *                any error.
     */
    @SuppressWarnings( "rawtypes" )
    private static ArrayList<SignerCert> checkScepResponse( byte[] retMsg, String userDN,
            String senderNonce, String transId, X509Certificate caCert, X509Certificate caSigCert,
            X509Certificate caEncryptionCert, X509Certificate caIssuedCert, KeyPair caCertifiedKeyPair,
            KeyPair useKeyPair, boolean crlRep ) throws TMClientLibException
    {
        // Parse the response message.
        CMSSignedData s = null;
        try
        {
            s = new CMSSignedData( retMsg );
        }
        catch (CMSException e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        // Verify the signature
        SignerInformationStore signers = s.getSignerInfos();
        Collection c = signers.getSigners();
        if ( c.size() <= 0 )
        {
            throw new TMClientLibException( "Invalid response from server" );
        }

        Iterator it = c.iterator();
        SignerInformation signerInfo = (SignerInformation) it.next();

        if(!signerInfo.getDigestAlgOID().equals(CMSSignedGenerator.DIGEST_SHA256)) {
            throw new TMClientLibException( "Invalid digest alg in response from SCEP server" );
        }

        // verify that the sig is from the CA cert
        boolean verified;
        try
        {
            verified = signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(caCert));
        }
        catch (Exception e)
        {
            logger.error(e);
            throw new TMClientLibException("TMClient Internal Error ("
                    + e.getMessage() + ")");
        }

        if ( !verified )
        {
            throw new TMClientLibException( "Response from SCEP server don't have the correct signature" );
        }

        AttributeTable tab = signerInfo.getSignedAttributes();
        Attribute attr = tab.get( new ASN1ObjectIdentifier( SCEP_FailInfo ) );
        if ( attr != null )
        {
            throw new TMClientLibException( "SCEP server indicating that parameters sent were incorrect: " + attr.toString() );
        }

        attr = tab.get( new ASN1ObjectIdentifier( SCEP_MessageType ) );
        if ( attr == null )
        {
            throw new TMClientLibException( "Message type missing from response in SCEP Server" );
        }

        ASN1Set values = attr.getAttrValues();
        if ( values.size() != 1 )
        {
            throw new TMClientLibException( "Message type missing from response in SCEP Server" );
        }

        ASN1String printable = DERPrintableString.getInstance( values.getObjectAt( 0 ) );
        String messageType = printable.getString();
        //Check for CertRep
        if ( !messageType.equalsIgnoreCase( "3" ) )
        {
            throw new TMClientLibException( "Unexpected Message type in response from SCEP Server, got " + messageType + " was expecting 3" );
        }

        attr = tab.get( new ASN1ObjectIdentifier( SCEP_PkiStatus ) );
        if ( attr == null )
        {
            throw new TMClientLibException( "PKI status missing in response from SCEP server" );
        }

        values = attr.getAttrValues();
        if ( values.size() != 1 )
        {
            throw new TMClientLibException( "PKI status missing in response from SCEP server" );
        }

        printable = DERPrintableString.getInstance( values.getObjectAt( 0 ) );
        if ( !("0").equalsIgnoreCase(printable.getString()) )
        {
            throw new TMClientLibException( "SCEP enrollment failed " + printable.getString() );
        }

        attr = tab.get( new ASN1ObjectIdentifier( SCEP_RecipientNonce ) );
        if ( attr == null )
        {
            throw new TMClientLibException( "Missing Recipient Nonce in response from SCEP server" );
        }

        values = attr.getAttrValues();
        if ( values.size() != 1 )
        {
            throw new TMClientLibException( "Missing Recipient Nonce in response from SCEP server" );
        }

        ASN1OctetString octstr = ASN1OctetString.getInstance( values.getObjectAt( 0 ) );
        // the CA answers this request by returning its sender nonce as the recipient nonce
        if ( !senderNonce.equals(new String(Base64.encode(octstr.getOctets()))) )
        {
            throw new TMClientLibException( "Recipient Nonce in response from SCEP server does not match the request" );
        }

        attr = tab.get( new ASN1ObjectIdentifier( ScepRequestGenerator.SCEP_SenderNonce ) );
        if ( attr == null )
        {
            throw new TMClientLibException( "Missing Sender Nonce in response from SCEP server" );
        }

        values = attr.getAttrValues();
        if ( values.size() != 1 )
        {
            throw new TMClientLibException( "Missing Sender Nonce in response from SCEP server" );
        }

        octstr = ASN1OctetString.getInstance( values.getObjectAt( 0 ) );
        String recvdSenderNonce = new String(Base64.encode(octstr.getOctets()));
        if ( !senderNonce.equalsIgnoreCase(recvdSenderNonce))
        {
            // a sender nonce mismatch is tolerated
        }

        attr = tab.get( new ASN1ObjectIdentifier( ScepRequestGenerator.SCEP_TransId ) );
        values = attr.getAttrValues();
        printable = DERPrintableString.getInstance( values.getObjectAt( 0 ) );

        ArrayList<SignerCert> certList = new ArrayList<SignerCert>();

        // Decrypt the message and get
        if (messageType.equals("3")) // 3 -> CertRep
        {
            CMSProcessable sp = s.getSignedContent();
            byte[] content = (byte[]) sp.getContent();
            CMSEnvelopedData ed = null;
            try
            {
                ed = new CMSEnvelopedData(content);
            }
            catch (CMSException e)
            {
                throw new TMClientLibException(e.getMessage());
            }

            RecipientInformationStore recipients = ed.getRecipientInfos();
            c = recipients.getRecipients();
            it = c.iterator();
            byte[] decBytes = null;
            // we should only have one recipient
            RecipientInformation recipient = (RecipientInformation) it.next();

            try
            {
                decBytes = recipient.getContent(new JceKeyTransEnvelopedRecipient(useKeyPair.getPrivate()));
            }
            catch (CMSException e)
            {
                throw new TMClientLibException(e.getMessage());
            }

            CMSSignedData sd = null;
            try
            {
                sd = new CMSSignedData(decBytes);
            }
            catch (CMSException e)
            {
                throw new TMClientLibException(e.getMessage());
            }

            Store certstore = null;
            Store crlstore = null;
            try
            {
                certstore = sd.getCertificates();
                crlstore = sd.getCRLs();
            }
            catch (Exception e)
            {
                throw new TMClientLibException(e.getMessage());
            }

            // If we were requesting a CRL this should be in the reply
            if (crlRep)
            {
                final Collection<? extends CRL> crls = crlstore.getMatches(null);
                it = crls.iterator();
                X509CRL retCrl = null;

                retCrl = (X509CRL) it.next();
                logger.info(new EventMsg(LogEventCode.TM_GOT_CRL, new Object[] { retCrl.getIssuerDN().getName() }));
                try
                {
                    retCrl.verify(caCert.getPublicKey());
                }
                catch (Exception e)
                {
                    throw new TMClientLibException(e.getMessage());
                }
            }
            // Just get certificate
            else
            {
                final Collection<? extends X509CertificateHolder> certs = certstore.getMatches(null);
                it = certs.iterator();
                int numCerts = 0;
                while (it.hasNext())
                {
                    X509CertificateHolder cert = (X509CertificateHolder) it.next();
                    X509Certificate retcert;
					try {
						retcert = new JcaX509CertificateConverter().getCertificate(cert);
					} catch (CertificateException e1) {
						throw new TMClientLibException(e1.getMessage(), e1);
					}
                    logger.info("Got cert with DN: " + retcert.getSubjectDN().getName());

                    //Now create a SignerCert
                    SignerCert sRet = new SignerCertImpl();
                    sRet.setX509CertData(retcert);
                    certList.add(sRet);

                    if (numCerts == 0)
                    {
                        try
                        {
                            retcert.verify(caCert.getPublicKey());
                            if ( !checkKeys(useKeyPair.getPrivate(), retcert.getPublicKey()) )
                            {
                                throw new TMClientLibException("Public Key recvd in the CA issued cert not same as what was sent, WAS : " + useKeyPair.getPublic() +
                                        " GOT : " + retcert.getPublicKey());
                            }
                        }
                        catch (Exception e)
                        {
                            // an issued cert the CA did not sign, or for other keys, is not taken
                            throw new TMClientLibException("TMClient Internal Error (" + e.getMessage() + ")", e);
                        }
                    }

                    numCerts++;
                }
            } //Else not CRL Req.
        } //Not CertRep
        return certList;
    }

    private static boolean checkKeys(PrivateKey priv, PublicKey pub) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(priv);
        signer.update("PrimeKey".getBytes());
        byte[] signature = signer.sign();
        Signature signer2 = Signature.getInstance("SHA256withRSA");
        signer2.initVerify(pub);
        signer2.update("PrimeKey".getBytes());
        return signer2.verify(signature);
    }
}
