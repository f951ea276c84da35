/*
 * Drives SCEP enrolment and related certificate operations against a SCEP CA server run in this
 * process, started once on a free port and stopped after all tests. The script-API test fetches
 * the CA certificate and stores it in a trust store. It then enrols identity certificates from
 * explicit arguments and from properties, creates a self-signed certificate, and fetches the
 * server's TLS chain. The other tests go through TMCertificateRequestFactory: trust then identity
 * enrolment, defaults that reject the request, and a wrong enrolment password. keyEntry and
 * assertIssuedByCA check the resulting JKS files, all of which use the store password "password".
 */
package com.jaltatia.mgmt.trust.tmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;
import com.jaltatia.mgmt.trust.util.TMException;

import stub.scep.ScepCAServer;

class ScepEnrolmentTest
{
	private static ScepCAServer s_CA;
	private static String s_Port;

	@TempDir
	Path m_Dir;

	@BeforeAll
	static void startCA() throws Exception
	{
		// Port 0 lets the server choose a free port; getPort returns the real one, kept as a
		// string because the client APIs take the port as a String.
		s_CA = new ScepCAServer(0, ScepCAServer.DEFAULT_PATH, "SERVERsecret");
		s_Port = String.valueOf(s_CA.getPort());
	}

	@AfterAll
	static void stopCA()
	{
		// Stopped only once, after all tests, because every test shares the one server.
		s_CA.stop();
	}

	/**
	 * Opens a JKS file with "password", asserts that a_Alias is a key entry rather than a
	 * certificate entry, and returns that entry's chain.
	 */
	static Certificate[] keyEntry(Path a_Store, String a_Alias) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(a_Store.toFile()))
		{
			ks.load(in, "password".toCharArray());
		}
		assertTrue(ks.isKeyEntry(a_Alias));
		return ks.getCertificateChain(a_Alias);
	}

	/** The first certificate of a_Chain must be issued and signed by the stand-in CA. */
	static X509Certificate assertIssuedByCA(Certificate[] a_Chain, String a_CN) throws Exception
	{
		X509Certificate cert = (X509Certificate) a_Chain[0];
		// verify throws if the CA's key did not sign the certificate; the issuer DN and the CN are
		// checked separately after it.
		cert.verify(s_CA.getCACert().getPublicKey());
		assertEquals(s_CA.getCACert().getSubjectX500Principal(), cert.getIssuerX500Principal());
		// The full subject name is the failure message, so a wrong CN shows what was issued
		// instead.
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=" + a_CN), cert.getSubjectX500Principal().getName());
		return cert;
	}

	@Test
	void scriptApiFetchesTheCAEnrolsAndReadsTlsCertificates() throws Exception
	{
		TMClientSCRIPTServiceRequest script = TMClientFactory.createInstanceTMClientSCRIPTServiceRequest();

		// No path given: the client adds the default SCEP path
		ArrayList<SignerCert> ca = script.getRootCACert("127.0.0.1", s_Port, null, null, "CAID", true, null);
		// Element 0 of the returned list is the CA certificate.
		assertEquals(s_CA.getCACert(), ca.get(0).getX509CertData());

		Path trust = m_Dir.resolve("trust.jks");
		script.addCertToTrustStore("JKS", trust.toString(), "password", true, ca);
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(new FileInputStream(trust.toFile()), "password".toCharArray());
		// The trust store entry's alias comes from generateUniqueAlias on the signer, so the
		// lookup derives it the same way.
		assertEquals(s_CA.getCACert(), ts.getCertificate(ca.get(0).generateUniqueAlias()));

		Path id = m_Dir.resolve("id.jks");
		// The GeneralNames holds one dNSName, which must reappear as the issued certificate's
		// alternative name.
		script.enrollIdentityCert("node1", "O=Test", ca, "SERVERsecret", "2048", "RSA", "JKS", id.toString(), "password", "id",
				true, new GeneralNames(new GeneralName(GeneralName.dNSName, "node1.example")), true, null);
		Certificate[] chain = keyEntry(id, "id");
		X509Certificate issued = assertIssuedByCA(chain, "node1");
		// Each entry from getSubjectAlternativeNames is a list of [type, value], so get(1) is the
		// name string.
		assertEquals("node1.example", issued.getSubjectAlternativeNames().iterator().next().get(1));
		// chain[1] is the CA certificate, so enrolment stores the whole chain and not just the
		// leaf.
		assertEquals(s_CA.getCACert(), chain[1]);

		// A full https URL with the fingerprint of the fetched CA succeeds; the same address
		// without a scheme and with fingerprint "00" must throw.
		List<SignerCert> byUrl = script.retrieveSignerCert_SCEP("https://127.0.0.1:" + s_Port + ScepCAServer.DEFAULT_PATH,
				"CAID", ca.get(0).getCAFingerPrint(), true, null);
		assertEquals(s_CA.getCACert(), byUrl.get(0).getX509CertData());
		assertThrows(TMClientLibException.class, () -> script.retrieveSignerCert_SCEP(
				"127.0.0.1:" + s_Port + ScepCAServer.DEFAULT_PATH, "CAID", "00", true, null));

		Properties props = new Properties();
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_SCEP_HOST, "127.0.0.1");
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_SCEP_PORT, s_Port);
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_SCEP_PASS, "secret");
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_SUBJECT_PROFILE, "SERVER");
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_SUBJECT_CN, "node2");
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_KEY_LENGTH, "2048");
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_KEY_ALG, "RSA");
		// Both stores use the pattern com.jaltatia.mgmt.trust.<store>.type/location/name/password,
		// where location is a directory and name is a file in it, for example m_Dir/keystore.jks.
		for (String store : new String[] { "keystore", "truststore" })
		{
			props.setProperty("com.jaltatia.mgmt.trust." + store + ".type", "JKS");
			props.setProperty("com.jaltatia.mgmt.trust." + store + ".location", m_Dir.toString());
			props.setProperty("com.jaltatia.mgmt.trust." + store + ".name", store + ".jks");
			props.setProperty("com.jaltatia.mgmt.trust." + store + ".password", "password");
		}
		props.setProperty(TMClientSCRIPTServiceRequest.PROP_KEYSTORE_ALIAS, "node2");
		script.processCertRequirementPROP_SCEP(props);
		// The enrolled key lands in keystore.jks under the alias set by PROP_KEYSTORE_ALIAS.
		assertIssuedByCA(keyEntry(m_Dir.resolve("keystore.jks"), "node2"), "node2");

		Path self = m_Dir.resolve("self.jks");
		script.createSelfSignedCert("self", "O=Test", "2048", "RSA", "30", "JKS", self.toString(), "password", "self", true);
		X509Certificate selfCert = (X509Certificate) keyEntry(self, "self")[0];
		// A self-signed certificate verifies with its own public key.
		selfCert.verify(selfCert.getPublicKey());

		// Connects over TLS to the SCEP server's port: index 0 is the server's certificate signed
		// by the CA, and index 1 is the CA itself.
		ArrayList<SignerCert> tls = script.retrieveSignerCert_TLS("127.0.0.1", s_Port);
		tls.get(0).getX509CertData().verify(s_CA.getCACert().getPublicKey());
		assertEquals(s_CA.getCACert(), tls.get(1).getX509CertData());
	}

	@Test
	void certificateRequestStoresTheCAAndAnIssuedIdentityCert() throws Exception
	{
		// Same file names as in other tests, but m_Dir is an instance @TempDir, so each test
		// method gets a new directory.
		Path trust = m_Dir.resolve("trust.jks");
		Path id = m_Dir.resolve("id.jks");
		TMCertificateRequestData data = new TMCertificateRequestData("127.0.0.1", s_Port, "secret", "node3", id.toString(),
				"password", "JKS", "node3", trust.toString(), "password", "JKS");
		data.setSubjectAltname("dNSName=node3.example");
		data.setIgnoreCertValidation(true);
		TMCertificateRequest request = new TMCertificateRequestFactory().getCertificateRequestInstance(data);

		request.processTrustedCACertRequest();
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(new FileInputStream(trust.toFile()), "password".toCharArray());
		// The first alias of the new trust store must be a certificate entry holding the CA.
		assertTrue(ts.isCertificateEntry(ts.aliases().nextElement()));
		assertEquals(s_CA.getCACert(), ts.getCertificate(ts.aliases().nextElement()));
		// The trust-only request must not create the identity store.
		assertFalse(id.toFile().exists());

		// The combined request enrols node3 into id.jks under alias "node3", with the alternative
		// name set on data.
		request.processID_TrustedCACertRequest();
		X509Certificate issued = assertIssuedByCA(keyEntry(id, "node3"), "node3");
		assertEquals("node3.example", issued.getSubjectAlternativeNames().iterator().next().get(1));
	}

	@Test
	void certificateRequestDefaultsCheckTheServerAndBuildInNoStorePassword() throws Exception
	{
		Path trust = m_Dir.resolve("trust.jks");
		// Without setIgnoreCertValidation(true) the server certificate is checked; the request
		// must fail with TMException and must write no trust store.
		TMCertificateRequestData data = new TMCertificateRequestData("127.0.0.1", s_Port, trust.toString(), "password", "JKS");
		assertThrows(TMException.class, () -> new TMCertificateRequestFactory().getCertificateRequestInstance(data).processTrustedCACertRequest());
		assertFalse(trust.toFile().exists());

		// Built with a key size and algorithm and a trust store path, but no trust store password,
		// this request fails with IllegalArgumentException before writing any file.
		TMCertificateRequestData keyGen = new TMCertificateRequestData("127.0.0.1", s_Port, "secret", "node4", 2048, "RSA");
		keyGen.setTrustStoreAbsolutePath(trust.toString());
		keyGen.setIgnoreCertValidation(true);
		assertThrows(IllegalArgumentException.class, () -> new TMCertificateRequestFactory().getCertificateRequestInstance(keyGen).processTrustedCACertRequest());
		assertFalse(trust.toFile().exists());
	}

	@Test
	void wrongEnrolmentPasswordGetsTheCAFailureAnswer() throws Exception
	{
		TMClientSCRIPTServiceRequest script = TMClientFactory.createInstanceTMClientSCRIPTServiceRequest();
		// Passes the default path explicitly, where the first test passes null and relies on the
		// client adding it.
		ArrayList<SignerCert> ca = script.getRootCACert("127.0.0.1", s_Port, ScepCAServer.DEFAULT_PATH, null, null, true, null);
		Path id = m_Dir.resolve("id.jks");
		// A rejected enrolment throws with the server's failure text in the message and leaves no
		// identity store file behind.
		TMClientLibException e = assertThrows(TMClientLibException.class, () -> script.enrollIdentityCert("node1", null, ca,
				"wrong", "2048", "RSA", "JKS", id.toString(), "password", "id", true, null, true, null));
		assertTrue(e.getMessage().contains("SCEP server indicating that parameters sent were incorrect"), e.getMessage());
		assertFalse(id.toFile().exists());

		// The certificate request passes the failure on in its own exception's message
		TMCertificateRequestData data = new TMCertificateRequestData("127.0.0.1", s_Port, "wrong", "node4", id.toString(),
				"password", "JKS", "node4", m_Dir.resolve("trust.jks").toString(), "password", "JKS");
		data.setIgnoreCertValidation(true);
		TMCertificateRequest request = new TMCertificateRequestFactory().getCertificateRequestInstance(data);
		TMException te = assertThrows(TMException.class, () -> request.processID_TrustedCACertRequest());
		// String.valueOf turns a null message into "null", so the assertion fails with a message
		// instead of a NullPointerException.
		assertTrue(String.valueOf(te.getMessage()).contains("SCEP server indicating that parameters sent were incorrect"),
				te.getMessage());
	}
}
