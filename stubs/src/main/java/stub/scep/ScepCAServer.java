/*
 * Stand-in for the SCEP CA server that the trust client's SCEP URLs point at (not part of this
 * project). It listens with HTTPS on 127.0.0.1, makes its CA key and certificate at start and
 * answers GetCACert, GetCACertChain and PKIOperation at one path: a PKIOperation request is
 * decrypted with the CA key, its challenge password checked and its CSR signed with the CA key,
 * and the answer is a signed CertRep whose certificate is enveloped for the requester.
 */
package stub.scep;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ScepCAServer
{
	public static final String DEFAULT_PATH = "/ejbca/publicweb/apply/scep/pkiclient.exe";
	private static final String SIG_ALG = "SHA256withRSA";
	private static final String MESSAGE_TYPE = "2.16.840.1.113733.1.9.2";
	private static final String PKI_STATUS = "2.16.840.1.113733.1.9.3";
	private static final String FAIL_INFO = "2.16.840.1.113733.1.9.4";
	private static final String SENDER_NONCE = "2.16.840.1.113733.1.9.5";
	private static final String RECIPIENT_NONCE = "2.16.840.1.113733.1.9.6";
	private static final String TRANS_ID = "2.16.840.1.113733.1.9.7";
	private static final String STATUS_SUCCESS = "0";
	private static final String STATUS_FAILURE = "2";
	private static final String FAIL_BAD_REQUEST = "2";

	private final SecureRandom m_Random = new SecureRandom();
	private final KeyPair m_CaKeys;
	private final X500Name m_CaName = new X500Name("CN=Stand-in SCEP CA");
	private final X509Certificate m_CaCert;
	private final String m_Password;
	private final HttpsServer m_Server;

	/**
	 * Starts the CA on 127.0.0.1.
	 * @param a_Port port to listen on, 0 for any free one
	 * @param a_Path URL path of the SCEP service
	 * @param a_Password the enrolment password a request's challengePassword must hold
	 */
	public ScepCAServer(int a_Port, String a_Path, String a_Password) throws Exception
	{
		m_Password = a_Password;
		m_CaKeys = newKeys();
		m_CaCert = issue(m_CaName, info(m_CaKeys), new Extensions(new Extension[] {
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
				new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign
						| KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getEncoded()) }));

		// The TLS certificate is issued by the CA itself for the loopback address.
		KeyPair tlsKeys = newKeys();
		ExtensionsGenerator tlsExtensions = new ExtensionsGenerator();
		tlsExtensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		X509Certificate tlsCert = issue(new X500Name("CN=127.0.0.1"), info(tlsKeys), tlsExtensions.generate());
		KeyStore tlsStore = KeyStore.getInstance("PKCS12");
		tlsStore.load(null, null);
		tlsStore.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new X509Certificate[] { tlsCert, m_CaCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tlsStore, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, m_Random);

		m_Server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_Port), 0);
		m_Server.setHttpsConfigurator(new HttpsConfigurator(tls));
		m_Server.createContext(a_Path, this::handle);
		m_Server.start();
	}

	public int getPort()
	{
		return m_Server.getAddress().getPort();
	}

	public X509Certificate getCACert()
	{
		return m_CaCert;
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	private KeyPair newKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, m_Random);
		return generator.generateKeyPair();
	}

	private static SubjectPublicKeyInfo info(KeyPair a_Keys)
	{
		return SubjectPublicKeyInfo.getInstance(a_Keys.getPublic().getEncoded());
	}

	/**
	 * Signs a certificate for a_Key with the CA key (a self-signed one while the CA certificate is
	 * made), copying a_Extensions into it.
	 */
	private X509Certificate issue(X500Name a_Subject, SubjectPublicKeyInfo a_Key, Extensions a_Extensions) throws Exception
	{
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(m_CaName, new BigInteger(64, m_Random),
				new Date(now - 300000L), new Date(now + 365L * 86400000L), a_Subject, a_Key);
		if (a_Extensions != null)
		{
			for (ASN1ObjectIdentifier oid : a_Extensions.getExtensionOIDs())
				builder.addExtension(a_Extensions.getExtension(oid));
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(SIG_ALG).build(m_CaKeys.getPrivate())));
	}

	private void handle(HttpExchange a_Exchange) throws IOException
	{
		String query = a_Exchange.getRequestURI().getQuery();
		String operation = query == null ? "" : query.replaceFirst("^operation=([^&]*).*$", "$1");
		try
		{
			// Only these three operations are answered; a SCEP server that follows the standard
			// also answers GetCACaps and accepts a PKIOperation sent by GET with the message
			// base64-encoded in the query, and this stub answers both of those with 400.
			if (operation.equals("GetCACert"))
				send(a_Exchange, 200, "application/x-x509-ca-cert", m_CaCert.getEncoded());
			else if (operation.equals("GetCACertChain"))
				send(a_Exchange, 200, "application/x-x509-ca-ra-cert-chain", m_CaCert.getEncoded());
			else if (operation.equals("PKIOperation") && a_Exchange.getRequestMethod().equals("POST"))
				send(a_Exchange, 200, "application/x-pki-message", pkiOperation(a_Exchange.getRequestBody().readAllBytes()));
			else
				send(a_Exchange, 400, "text/plain", ("Unsupported operation " + operation).getBytes());
		}
		catch (Exception e)
		{
			send(a_Exchange, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	private static void send(HttpExchange a_Exchange, int a_Status, String a_Type, byte[] a_Body) throws IOException
	{
		a_Exchange.getResponseHeaders().set("Content-Type", a_Type);
		a_Exchange.sendResponseHeaders(a_Status, a_Body.length);
		try (OutputStream out = a_Exchange.getResponseBody())
		{
			out.write(a_Body);
		}
	}

	/**
	 * Answers a PKCSReq: the signed request carries an envelope for the CA holding a PKCS#10 CSR.
	 */
	private byte[] pkiOperation(byte[] a_Request) throws Exception
	{
		CMSSignedData request = new CMSSignedData(a_Request);
		SignerInformation signer = request.getSignerInfos().getSigners().iterator().next();
		@SuppressWarnings("unchecked")
		X509CertificateHolder requester = (X509CertificateHolder) request.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		// The request's messageType attribute is never read, so every PKIOperation is handled as a
		// PKCSReq; a SCEP server that follows the standard also handles other message types, such
		// as certificate polling and certificate or CRL queries.
		AttributeTable attributes = signer.getSignedAttributes();

		CMSEnvelopedData envelope = new CMSEnvelopedData((byte[]) request.getSignedContent().getContent());
		RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				recipient.getContent(new JceKeyTransEnvelopedRecipient(m_CaKeys.getPrivate())));

		org.bouncycastle.asn1.pkcs.Attribute[] challenge = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		boolean accepted = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(requester))
				&& csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))
				&& challenge.length == 1
				&& m_Password.equals(((ASN1String) challenge[0].getAttrValues().getObjectAt(0)).getString());

		Hashtable<ASN1ObjectIdentifier, Attribute> reply = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		put(reply, MESSAGE_TYPE, new DERPrintableString("3"));
		put(reply, TRANS_ID, attributes.get(new ASN1ObjectIdentifier(TRANS_ID)).getAttrValues().getObjectAt(0));
		put(reply, RECIPIENT_NONCE, attributes.get(new ASN1ObjectIdentifier(SENDER_NONCE)).getAttrValues().getObjectAt(0));
		byte[] nonce = new byte[16];
		m_Random.nextBytes(nonce);
		put(reply, SENDER_NONCE, new DEROctetString(nonce));

		CMSTypedData content = new CMSAbsentContent();
		if (accepted)
		{
			// The issued certificate goes back in a certificates-only SignedData, enveloped for
			// the requester's key.
			X509Certificate issued = issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), csr.getRequestedExtensions());
			CMSSignedDataGenerator certsOnly = new CMSSignedDataGenerator();
			certsOnly.addCertificates(new JcaCertStore(List.of(issued)));
			CMSEnvelopedDataGenerator enveloper = new CMSEnvelopedDataGenerator();
			enveloper.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
					new JcaX509CertificateConverter().getCertificate(requester)));
			content = new CMSProcessableByteArray(enveloper.generate(
					new CMSProcessableByteArray(certsOnly.generate(new CMSAbsentContent()).getEncoded()),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
			put(reply, PKI_STATUS, new DERPrintableString(STATUS_SUCCESS));
		}
		else
		{
			put(reply, PKI_STATUS, new DERPrintableString(STATUS_FAILURE));
			put(reply, FAIL_INFO, new DERPrintableString(FAIL_BAD_REQUEST));
		}

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(reply)))
				.build(new JcaContentSignerBuilder(SIG_ALG).build(m_CaKeys.getPrivate()), m_CaCert));
		generator.addCertificates(new JcaCertStore(List.of(m_CaCert)));
		return generator.generate(content, true).getEncoded();
	}

	private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> a_Table, String a_Oid, ASN1Encodable a_Value)
	{
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(a_Oid);
		a_Table.put(oid, new Attribute(oid, new DERSet(a_Value)));
	}

	/**
	 * Arguments: port, enrolment password, and optionally the URL path (default DEFAULT_PATH).
	 */
	public static void main(String[] args) throws Exception
	{
		String path = args.length > 2 ? args[2] : DEFAULT_PATH;
		ScepCAServer server = new ScepCAServer(Integer.parseInt(args[0]), path, args[1]);
		System.out.println("SCEP CA listening on https://127.0.0.1:" + server.getPort() + path);
	}
}
