/*
 * Builds SCEP request messages for a CA. The payload is either a PKCS#10 certificate request with
 * a challenge password, or an issuer-and-serial reference to the CA certificate for a CRL request.
 * wrap encrypts that payload to the CA certificate as CMS enveloped data. It then signs the
 * envelope with a fresh one-day self-signed certificate and adds the SCEP message type,
 * transaction ID and sender nonce as signed attributes. The key pair from setKeys and the optional
 * attribute from setAttribute are instance state used by every call, so setKeys must come first.
 * Each request overwrites the stored CA certificate, self-signed certificate, transaction ID and
 * nonce.
 */
package com.jaltatia.mgmt.trust.ejbca;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class ScepRequestGenerator
{
	/**
	 * Builds SCEP requests. The request is enveloped for the CA certificate and then signed
	 * with a self-signed certificate, carrying the SCEP messageType, transactionId and senderNonce attributes.
	 * 
	 * PKCSReq corresponds to messageType=19.
	 * 
	 * The senderNonce and transactionId of the last request are kept and can be read back.
	 */

	private static final String PKCS_REQ = "19";
	private static final String CERT_REP = "3";
	private static final String GET_CERT_INITIAL = "20";
	private static final String GET_CERT = "21";
	private static final String GET_CRL = "22";

	private static final String ALGO_SHA_256_WITH_RSA = "SHA256WithRSA";
																  		 
	// we need to associate some attributes with this message
	private static final String SCEP_MessageType = "2.16.840.1.113733.1.9.2";
	public static final String SCEP_TransId = "2.16.840.1.113733.1.9.7";
	public static final String SCEP_SenderNonce = "2.16.840.1.113733.1.9.5";
																			 
	private static Logger s_Logger = LogEventCode.getLogger();

	
	/**
	 * The self-signed certificate made for the latest request; it signs the CMS message and
	 * supplies the public key that is hashed into the transaction ID.
	 */
	private X509Certificate  m_Cert = null;
	private X509Certificate  m_CaCert = null;
	private String m_DistinguishedName = null;
	/**
	 * Set only through setKeys. Its private key signs both the PKCS#10 and the CMS message, and
	 * its public key goes into the request and the self-signed certificate. generateCertReq throws
	 * a NullPointerException while it is null.
	 */
	private KeyPair m_KeyPair = null;
	private PKCS10CertificationRequest m_PKCS10Request;
	private String m_SenderNonce = null;
	private String m_TransactionId = null;
	/**
	 * Optional extra PKCS#10 attribute. It stays set across calls and is added to every later
	 * certificate request, but never to CRL requests.
	 */
	private Attribute attribute;

	/**
	 * @return the attribute
	 */
	public Attribute getAttribute()
	{
		return attribute;
	}

	/**
	 * @param attribute the attribute to set
	 */
	public void setAttribute(Attribute attribute)
	{
		this.attribute = attribute;
	}

	public ScepRequestGenerator()
	{
	}

	public void setKeySpec(String a_KeySpec)
	{
		// the key specification is not used
	}
	
	public void setKeys(KeyPair a_KeyPair)
	{
		m_KeyPair = a_KeyPair;
	}

	/**
	 * Returns the Base64 text of the nonce from the latest sign call, or null before any request.
	 */
	public String getSenderNonce()
	{
		return m_SenderNonce;
	}

	public String getTransactionId()
	{
		return m_TransactionId;
	}

	/**
	 * 
	 * @param a_DistinguishedName Distinguished Name of the self-signed certificate used to sign the request
	 * @param a_CaCert Pre-fetched CA certificate for the CA issuing the request
	 * @return the encoded signed request
	 */
	public byte[] generateCrlReq(String a_DistinguishedName, X509Certificate a_CaCert) throws Exception
	{		
		m_CaCert = a_CaCert;
		this.m_DistinguishedName = a_DistinguishedName;
		
		// Identifies the CA certificate by its issuer name and serial number; this encoded pair is
		// the whole payload of the CRL request.
		X500Name dn = new X500Name(m_CaCert.getIssuerDN().getName());
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(
                dn, m_CaCert.getSerialNumber());
		
		// construct selfSignedCert
		m_Cert = CertTools.generateSelfSignedCert(a_DistinguishedName, m_KeyPair,  new Date(System.currentTimeMillis() - 5000), new Date(System.currentTimeMillis() + 86400000), false, ALGO_SHA_256_WITH_RSA);
		
		
		// The self-signed certificate built just above is valid from 5000 ms (five seconds) before
		// now to 86400000 ms (24 hours) after. wrap reads it from m_Cert to sign, so it must exist
		// before this call.
		return wrap(issuerAndSerial.getEncoded(), GET_CRL);
	}
	public byte[] generateCertReq(String a_DistinguishedName, String a_SharedSecret, X509Certificate a_CaCert) throws Exception
	{
		m_CaCert = a_CaCert;
		this.m_DistinguishedName = a_DistinguishedName;
		
		// Parses the same distinguished name used for the self-signed certificate, so the request
		// subject and the signer subject match.
		X500Name subject = new X500Name(m_DistinguishedName);

		PublicKey pubKey = m_KeyPair.getPublic();
		PrivateKey privKey = m_KeyPair.getPrivate();

		// create pkcs10, include challengePassword
		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(subject, pubKey);

		// add challenge password
		ASN1ObjectIdentifier challengePasswordOid = PKCSObjectIdentifiers.pkcs_9_at_challengePassword;
		// The shared secret is encoded as a UTF8String under the PKCS#9 challengePassword OID.
		ASN1Encodable challengePasswordValue = new DERUTF8String(a_SharedSecret);
		p10Builder.addAttribute(challengePasswordOid, challengePasswordValue);
		
		if (attribute != null) 
		{
			// Copies the extra attribute's type and value set as they are, after the challenge
			// password.
			p10Builder.addAttribute(attribute.getAttrType(), attribute.getAttributeValues());
		}
		
		
		JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(ALGO_SHA_256_WITH_RSA);
		ContentSigner signer = csBuilder.build(privKey);

		// The PKCS#10 is signed with the private key that matches the public key it carries, using
		// SHA-256 with RSA, so an RSA key pair is expected.
		m_PKCS10Request = p10Builder.build(signer);

		// construct selfSignedCert
		m_Cert = CertTools.generateSelfSignedCert(a_DistinguishedName, m_KeyPair,  new Date(System.currentTimeMillis() - 5000), new Date(System.currentTimeMillis() + 86400000), false, ALGO_SHA_256_WITH_RSA);
		
		// The request is kept in m_PKCS10Request and also wrapped as a PKCSReq message.
		return wrap(m_PKCS10Request.getEncoded(), PKCS_REQ);
	}

	private CMSEnvelopedData envelope(CMSTypedData a_Msg) throws Exception
	{
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// Key transport to the CA certificate's public key: the content key is encrypted so that
		// only the holder of the CA private key can open the envelope.
		JceKeyTransRecipientInfoGenerator rig = new JceKeyTransRecipientInfoGenerator(m_CaCert);

		generator.addRecipientInfoGenerator(rig);

		try
		{
			ASN1ObjectIdentifier oid = SMIMECapability.aES256_CBC;
			return generator.generate(a_Msg, new JceCMSContentEncryptorBuilder(oid).build());
		}
		catch(CMSException ex)
		{
			// fall back to AES-128 when AES-256 is not available
			ASN1ObjectIdentifier oid = SMIMECapability.aES128_CBC;
			String provider = "SunJCE";
			// The fallback pins the SunJCE provider; a CMSException thrown here goes to the
			// caller.
			return generator.generate(a_Msg, new JceCMSContentEncryptorBuilder(oid).setProvider(provider).build());
		}
	}

	/*
	 * This part adds the SCEP senderNonce, transID and SCEP messageType along with the classic PKCS#7 objects: certificates and signature
	 */
	private CMSSignedData sign(CMSTypedData a_Msg, String a_MsgType) throws Exception
	{
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		
		// Keyed by attribute OID, so each of the three SCEP attributes appears once in the table.
		Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		
		// messageType
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(SCEP_MessageType);
		
		DERSet value = new DERSet(new DERPrintableString(a_MsgType));
		
		Attribute attr = new Attribute(oid, value);
		attributes.put(attr.getAttrType(), attr);

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The transaction ID is the Base64 of the SHA-256 digest of the self-signed certificate's
		// public key. The 32 digest bytes give a 44-character string, and the same key pair always
		// gives the same ID.
		byte[] digest = md.digest(m_Cert.getPublicKey().getEncoded());
		
		m_TransactionId = new String(Base64.encode(digest));

		// transID 
		oid = new ASN1ObjectIdentifier(SCEP_TransId);
		
		value = new DERSet(new DERPrintableString(m_TransactionId));
		attr = new Attribute(oid, value);

		attributes.put(attr.getAttrType(), attr);
		// senderNonce
		byte[] nonce = new byte[16];
		// Each request gets a new 16-byte random nonce. Its 24-character Base64 form is kept for
		// getSenderNonce, while the attribute carries the raw bytes as an octet string.
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(nonce);
		m_SenderNonce = new String(Base64.encode(nonce));		

		// senderNonce
		oid = new ASN1ObjectIdentifier(SCEP_SenderNonce);
		s_Logger.fine("Added senderNonce: " + m_SenderNonce);

		value = new DERSet(new DEROctetString(nonce));
		attr = new Attribute(oid, value);

		attributes.put(attr.getAttrType(), attr);
				
		List<X509Certificate> certList = new ArrayList<X509Certificate>();		
		certList.add(m_Cert);
        // Only the self-signed certificate is included in the signed data.
        Store certs = new JcaCertStore(certList);
		
		AttributeTable signedAttributesTable = new AttributeTable(attributes);
		
		// Builds the signed attributes from the SCEP table; the default generator also adds the
		// standard content type and message digest attributes.
		DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(signedAttributesTable);

		ContentSigner sha256Signer = new JcaContentSignerBuilder(
				ALGO_SHA_256_WITH_RSA).build(m_KeyPair.getPrivate());
		
		// The signer is identified by the self-signed certificate and signs with the same key
		// pair, using SHA-256 with RSA.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).setSignedAttributeGenerator(
				signedAttributeGenerator).build(sha256Signer, m_Cert));
		
		generator.addCertificates(certs);		

		// Passing true puts the enveloped bytes inside the signed data rather than producing a
		// detached signature.
		return generator.generate(a_Msg, true);
		
	}

	private byte[] wrap(byte[] a_Msg, String a_MsgType) throws Exception
	{
		// we need first to wrap a_msg into an enveloped data
		CMSEnvelopedData ed = envelope(new CMSProcessableByteArray(a_Msg));
		s_Logger.fine("Enveloped data is " + ed.getEncoded().length + " bytes long");
		
		// The encoded enveloped data becomes the signed content, so the signature covers the
		// ciphertext, not the plain request.
		CMSTypedData processableMsg = new CMSProcessableByteArray(ed.getEncoded());
		
		// we then need to sign it
		CMSSignedData s = sign(processableMsg, a_MsgType);

		return s.getEncoded();
	}
}
