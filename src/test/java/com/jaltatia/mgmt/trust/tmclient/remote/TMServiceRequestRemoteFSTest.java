/*
 * Exercises the file-system client that the factory builds over the three CRD files copied into a
 * shared temp home. The one-time setup copies the CRDs, creates the client and runs one update.
 * The tests share that client and home, so signers and keys they add persist for the tests that
 * follow. Several tests call the client's service object directly with hand-encoded requests,
 * which shows how malformed requests come back as error descriptions in the decoded answer. The
 * last test builds its own processor and service with a listener and counts the change events that
 * one signer addition produces.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientFactory;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.samplembean.TMSampleTopology;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file system trust client as the factory makes it, over the CRDs the client ships.
 */
class TMServiceRequestRemoteFSTest
{
	/**
	 * Static, so one home is shared by the setup and all tests.
	 */
	@TempDir
	static Path m_Home;

	private static TMServiceRequestRemoteBase m_Client;

	@BeforeAll
	static void update() throws Exception
	{
		System.setProperty("jaltatia.tm.home.dir", m_Home.toString());
		// Each CRD must be on the test class path. A missing resource gives a null stream, and
		// Files.copy refuses a target that already exists, which holds here because the setup runs
		// only once.
		for (String crd : new String[] { "CRDJEETM.xml", "CRDJEE.xml", "CRDJEE_Input.xml" })
		{
			try (InputStream in = TMServiceRequestRemoteFSTest.class.getResourceAsStream("/" + crd))
			{
				Files.copy(in, m_Home.resolve(crd));
			}
		}
		// "FS" selects the file-system client, given the home path and no caller principal.
		m_Client = TMServiceRequestRemoteFactory.createTMServiceRequest("FS", m_Home.toString(), null);
		assertTrue(m_Client.update(new UpdateClusterData()));
	}

	/**
	 * Discards the cache first so that any signers added by a test are seen, and requires that
	 * exactly one signer store exists.
	 */
	private TSignerStore trustStore() throws TMClientLibException
	{
		m_Client.discardCache();
		List<TSignerStore> stores = m_Client.getTSignerStoreList();
		assertEquals(1, stores.size());
		return stores.get(0);
	}

	/**
	 * Unwraps the signers so that contains can use X509Certificate equality, which compares the
	 * encoded certificates.
	 */
	private static List<X509Certificate> certificates(List<SignerCert> a_Signers)
	{
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (SignerCert signer : a_Signers)
			certificates.add(signer.getX509CertData());
		return certificates;
	}

	@Test
	void updateCreatesTheClusterTrustStoreAndTheIdentityCertificatesOfEveryNode() throws Exception
	{
		TSignerStore store = trustStore();
		assertEquals("trust", store.getRefName());
		assertEquals("TLS_TRUST", store.getTSignerStorePurpose().getPurposeID());
		assertTrue(m_Home.resolve("stores").resolve("trust.jks").toFile().exists());

		List<IDCert> idCerts = m_Client.getIDCertList();
		// The CRDs yield 18 identity certificates across all nodes.
		assertEquals(18, idCerts.size());
		for (IDCert idCert : idCerts)
		{
			X509Certificate cert = idCert.getIDCert().getX509CertData();
			// The psqlSU certificate must carry CN postgres; every other certificate's CN is the
			// node name from its store details.
			String cn = "psqlSU".equals(idCert.getIDCertAlias()) ? "postgres" : idCert.getStoreDetails().getNodeName();
			// The string form must end with the CN; the full name is the failure message.
			assertTrue(cert.getSubjectX500Principal().getName().endsWith(",CN=" + cn), cert.getSubjectX500Principal().getName());
		}
	}

	@Test
	void signerCertificatesAreAddedListedAndDeleted() throws Exception
	{
		KeyPair keys = CertTools.genKeys("2048", "RSA");
		// Self-signed CA certificate valid for one day (86400000 ms = 24 h).
		X509Certificate ca = CertTools.generateSelfSignedCert("CN=Added CA", keys, new Date(), new Date(System.currentTimeMillis() + 86400000L), true, "SHA256WithRSA");
		Path pem = m_Home.resolve("ca.pem");
		// Written as PEM, with MIME Base64 breaking the body into 76-character lines.
		Files.write(pem, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(ca.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes());
		SignerCert signer = TMClientFactory.createSignerCertFromFile(m_Home.toString(), "ca.pem");

		TSignerStore store = trustStore();
		// Adds, finds, deletes and then no longer finds the same signer object.
		assertTrue(m_Client.addSignerCert(store, signer));
		assertTrue(certificates(m_Client.getSignerCertList(store)).contains(ca));

		assertTrue(m_Client.deleteSignerCert(store, signer));
		assertFalse(certificates(m_Client.getSignerCertList(store)).contains(ca));

		// A signer given by its certificate text alone is found by that text's fingerprint
		SignerCertData text = new SignerCertData();
		// Only the Base64 text is set here; no X509 certificate object is given.
		text.setCertBase64Text(signer.getCertData());
		SignerCert byText = new SignerCertImpl();
		assertTrue(byText.setSignerCertData(text));
		// Re-added through the full signer so that the text-only object has something to delete.
		assertTrue(m_Client.addSignerCert(store, signer));
		assertTrue(m_Client.deleteSignerCert(store, byText));
		assertFalse(certificates(m_Client.getSignerCertList(store)).contains(ca));
	}

	@Test
	void requestWithoutItsArgumentIsAnsweredWithTheServiceError() throws Exception
	{
		// An encoder with nothing encoded yields a request with no store argument. It goes
		// straight to the service object, bypassing the client's own handling, so the error comes
		// back in the answer rather than as an exception.
		TMServiceRequestEncoderDecoder noStore = new TMServiceRequestEncoderDecoder();
		String response = ((TMServiceRequestRemoteFS) m_Client).m_TMClientSVCRequest.getSignerCertList(noStore.endEncoding());
		assertEquals("Invalid arguments", new TMServiceRequestEncoderDecoder().buildObjectList(response).getErrorDescription());

		// An empty signer sent through the client surfaces the service's error as an exception
		// that carries its description.
		TMClientLibException noCert = assertThrows(TMClientLibException.class,
				() -> m_Client.deleteSignerCert(trustStore(), new SignerCertImpl()));
		assertEquals("Invalid signer certificate PEM text", noCert.getMessage());
	}

	@Test
	void requestNamingAClassOutsideTheServiceMessagesIsRefused() throws Exception
	{
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
		request.encodeObject(trustStore());
		// A HashMap after the store is an object the service does not accept as a message, so the
		// whole request is answered with the same error.
		request.encodeObject(new HashMap<String, String>());
		String response = ((TMServiceRequestRemoteFS) m_Client).m_TMClientSVCRequest.getSignerCertList(request.endEncoding());
		assertEquals("Invalid arguments", new TMServiceRequestEncoderDecoder().buildObjectList(response).getErrorDescription());
	}

	@Test
	void pkcs12KeyIsImportedIntoAnIdentityCertificateStore() throws Exception
	{
		KeyPair keys = CertTools.genKeys("2048", "RSA");
		X509Certificate cert = CertTools.generateSelfSignedCert("CN=imported", keys, new Date(), new Date(System.currentTimeMillis() + 86400000L), false, "SHA256WithRSA");
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The key and the store both use p12pass, matching the two passwords set below.
		p12.setKeyEntry("imported", keys.getPrivate(), "p12pass".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "p12pass".toCharArray());

		IDCert target = m_Client.getIDCertList().get(0);
		IDCert pkcs12 = new IDCertImpl();
		// The ref name picks which existing identity certificate receives the imported key.
		pkcs12.setRefName(target.getRefName());
		pkcs12.setBase64EncodedPKCS12Store(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		pkcs12.setStorePasswordForBase64EncodedPKCS12Store("p12pass");
		pkcs12.setPrivateKeyPasswordForBase64EncodedPKCS12Store("p12pass");
		assertTrue(m_Client.addIDCert_PKCS12(pkcs12));

		// Without dropping the cache, the list could return the certificate from before the
		// import.
		m_Client.discardCache();
		for (IDCert idCert : m_Client.getIDCertList())
		{
			if (idCert.getRefName().equals(target.getRefName()))
				assertEquals(cert, idCert.getIDCert().getX509CertData());
		}
	}

	@Test
	void listenerIsToldOfEachServiceWhoseTrustStoreChanged() throws Exception
	{
		// A separate processor over the same CRD copies, with the sample topology, so the listener
		// sees only this request's events.
		Properties props = new Properties();
		props.setProperty("installdir", m_Home.toString());
		props.setProperty("tmcrd", m_Home.resolve("CRDJEETM.xml").toString());
		props.setProperty("tmsvccrd", m_Home.resolve("CRDJEE.xml").toString());
		props.setProperty("tmcrdinput", m_Home.resolve("CRDJEE_Input.xml").toString());
		TMClientCRDProcessor processor = TMClientCRDProcessor.createInstance(props);
		processor.initialize(new TMSampleTopology(), null);
		List<TrustServiceEvent> events = new ArrayList<TrustServiceEvent>();
		// Every event the service raises is appended to the list.
		TMServiceRequest service = TMServiceRequestImpl.createInstance(processor, events::add);

		KeyPair keys = CertTools.genKeys("2048", "RSA");
		X509Certificate ca = CertTools.generateSelfSignedCert("CN=Listened CA", keys, new Date(), new Date(System.currentTimeMillis() + 86400000L), true, "SHA256WithRSA");
		SignerCert signer = new SignerCertImpl();
		signer.setX509CertData(ca);
		TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
		TSignerStore store = new TSignerStore();
		store.setRefName("trust");
		// The store is named by its ref name alone, followed by the signer's data.
		request.encodeObject(store);
		request.encodeObject(signer.getSignerCertData());
		String response = service.addSignerCert(request.endEncoding());

		// An error code of 0 is the answer for a successful request.
		assertEquals(0, new TMServiceRequestEncoderDecoder().buildObjectList(response).getErrorCode());
		// Four services use this trust store; each gets a TRUST_STORE event, and the first two
		// events name different services.
		assertEquals(4, events.size());
		for (TrustServiceEvent event : events)
			assertEquals(TrustServiceEvent.Type.TRUST_STORE, event.getType());
		assertFalse(events.get(0).getService().equals(events.get(1).getService()));
	}
}
