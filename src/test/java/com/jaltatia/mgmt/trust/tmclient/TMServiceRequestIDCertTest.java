/*
 * Tests the identity-certificate lifecycle through a client that update builds over
 * TMServiceRequestImpl, on a one-node JBoss topology installed once into a static home. The tests
 * share the client, the home and the event list, so added children and replaced certificates
 * persist into later tests. For this reason the tests use distinct child numbers or services, and
 * clearEvents empties the events before each test. idCert re-reads the list after discarding the
 * cache, child names an add request, signed checks a CSR and issues a chain from the test CA, and
 * pkcs12 builds an imported store. Events are matched by type KEY_PAIR and by service.
 */
package com.jaltatia.mgmt.trust.tmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;
import com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Identity certificate lifecycle: requests built by the remote client base from IDCertImpl objects
 * and answered by TMServiceRequestImpl over the packaged JEE CRDs, on this host as the one node.
 */
public class TMServiceRequestIDCertTest
{
	/**
	 * Milliseconds per day: 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;

	@TempDir
	static Path m_Home;

	private static final List<TrustServiceEvent> m_Events = new ArrayList<TrustServiceEvent>();
	private static TMServiceRequestRemoteBase m_Client;
	private static KeyPair m_CAKeys;
	private static X509Certificate m_CA;

	/** A client of the service over the packaged JEE CRDs, installed in a_Home and updated. */
	static TMServiceRequestRemoteBase update(Path a_Home, TMTopologyDetails a_Topology, TrustServiceEventListener a_Listener) throws Exception
	{
		// Set before the processor is created, so the service resolves its home to a_Home.
		System.setProperty("jaltatia.tm.home.dir", a_Home.toString());
		TMClientCRDProcessor processor = TMClientCRDProcessor.createInstance(TestInventory.jeeProperties(a_Home), a_Listener);
		processor.initialize(a_Topology, null);
		// The client base sends its requests to the service implementation through
		// TestInventory.ServiceClient, in this process.
		TMServiceRequestRemoteBase client = new TestInventory.ServiceClient(TMServiceRequestImpl.createInstance(processor, a_Listener));
		// The update must return true for the stores to exist before any test runs.
		assertTrue(client.update(new UpdateClusterData()));
		return client;
	}

	@BeforeAll
	static void update() throws Exception
	{
		// m_Events::add collects every event the service sends; the test CA is valid for 3650
		// days, so it never counts as expiring.
		m_Client = update(m_Home, new JBossClusterTopology(), m_Events::add);
		m_CAKeys = CertTools.genKeys("2048", "RSA");
		m_CA = CertTools.generateSelfSignedCert("CN=Test CA", m_CAKeys, new Date(), new Date(System.currentTimeMillis() + 3650 * DAY), true, "SHA256WithRSA");
	}

	@BeforeEach
	void clearEvents()
	{
		m_Events.clear();
	}

	/** The identity certificate of a service (or child service) as getIDCertList reports it, or null. */
	private static IDCert idCert(String a_Service) throws TMClientLibException
	{
		// Discards the cache so that each lookup reflects the service's current state.
		m_Client.discardCache();
		for (IDCert idCert : m_Client.getIDCertList())
		{
			// Ref names end in "#" plus the service, and a child's service is the parent with "_"
			// and its number, for example "#container_tls_1".
			if (idCert.getRefName().endsWith("#" + a_Service))
				return idCert;
		}
		return null;
	}

	/** Names child certificate a_Number of a_Service, as a caller adding one does. */
	static IDCert child(String a_Service, int a_Number)
	{
		IDCert child = new IDCertImpl();
		// The alias is the parent service itself; the child's service name is formed from it and
		// the number, as the idCert lookups show.
		child.setParentIDCert(a_Service);
		child.setCertificateNumber(a_Number);
		child.setIDCertAlias(a_Service);
		return child;
	}

	/** Checks the PEM CSR names the subject and alternative names asked for and is signed by its own key, then signs it with the test CA. */
	private static IDCert signed(String a_Csr, String a_CN) throws Exception
	{
		PKCS10CertificationRequest csr;
		try (PEMParser parser = new PEMParser(new StringReader(a_Csr)))
		{
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		// The subject must be exactly CN=a_CN, and exactly one extension-request attribute must
		// carry the requested alternative names.
		assertEquals(new X500Name("CN=" + a_CN), csr.getSubject());
		assertEquals(1, csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length);
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		// nanoTime gives a different serial on each call; the certificate is valid for 365 days.
		byte[] cert = new X509v3CertificateBuilder(new X500Name(m_CA.getSubjectX500Principal().getName()), BigInteger.valueOf(System.nanoTime()),
				new Date(), new Date(System.currentTimeMillis() + 365 * DAY), csr.getSubject(), csr.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SHA256WithRSA").build(m_CAKeys.getPrivate())).getEncoded();
		IDCert chain = new IDCertImpl();
		// The chain is leaf first, then the CA, each as base64 DER.
		chain.setCertificateBase64List(new ArrayList<String>(Arrays.asList(
				Base64.getEncoder().encodeToString(cert), Base64.getEncoder().encodeToString(m_CA.getEncoded()))));
		return chain;
	}

	/** A PKCS#12 store holding a new key and its self-signed certificate valid for a_Days, as a caller builds it. */
	public static IDCert pkcs12(long a_Days) throws Exception
	{
		KeyPair keys = CertTools.genKeys("2048", "RSA");
		X509Certificate cert = CertTools.generateSelfSignedCert("CN=imported", keys, new Date(), new Date(System.currentTimeMillis() + a_Days * DAY), false, "SHA256WithRSA");
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("imported", keys.getPrivate(), "p12pass".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "p12pass".toCharArray());
		// Both password arguments are "p12pass", matching the store and entry passwords used
		// above.
		return new IDCertImpl(bytes.toByteArray(), "p12pass", "p12pass");
	}

	private static X509Certificate certificate(IDCert a_IDCert)
	{
		return a_IDCert.getIDCert().getX509CertData();
	}

	private static void assertKeyPairEvent(String a_Service)
	{
		// The event list is printed when the match fails.
		assertTrue(m_Events.stream().anyMatch(e -> e.getType() == TrustServiceEvent.Type.KEY_PAIR && e.getService().equals(a_Service)), m_Events.toString());
	}

	@Test
	void csrIsGeneratedAndItsSignedChainReplacesTheServiceCertificate() throws Exception
	{
		IDCert old = idCert("container_tls");
		String csr = m_Client.generateCSR(old, new IDCertImpl(new ToBeSignedCertificateData("replaced.example", "2048", "RSA", "dNSName=replaced.example,iPAddress=127.0.0.1")));
		// After generateCSR the entry is marked as having a CSR until a chain is applied.
		assertTrue(idCert("container_tls").isCSRGenerated());

		IDCert chain = signed(csr, "replaced.example");
		// Drops events from CSR generation, so the KEY_PAIR check below is about the replace.
		m_Events.clear();
		assertTrue(m_Client.replaceIDCert(old, chain));

		IDCert replaced = idCert("container_tls");
		assertEquals("CN=replaced.example", certificate(replaced).getSubjectX500Principal().getName());
		// The first signer certificate is the CA from the chain that signed returned.
		assertEquals(m_CA, replaced.getSignerCert().get(0).getX509CertData());
		assertFalse(replaced.isCSRGenerated());
		// The pending store under "stores-csr" is removed once the signed chain is applied.
		assertFalse(m_Home.resolve("stores-csr").resolve(old.getStoreDetails().getStoreName()).toFile().exists());
		assertKeyPairEvent("container_tls");
	}

	@Test
	void csrIsGeneratedForAChildCertificateAndItsSignedChainAddsIt() throws Exception
	{
		IDCert child = child("container_tls", 1);
		String csr = m_Client.generateCSRForAdd(child, new IDCertImpl(new ToBeSignedCertificateData("child.example", "2048", "RSA", "dNSName=child.example")));
		// Before any chain exists the child is already listed: CSR generated, certificate absent,
		// parent container_tls.
		IDCert pending = idCert("container_tls_1");
		assertTrue(pending.isCSRGenerated());
		assertTrue(pending.getCertificateNotExist());
		assertEquals("container_tls", pending.getParentIDCert());

		assertTrue(m_Client.addIDCert(child, signed(csr, "child.example")));

		IDCert added = idCert("container_tls_1");
		assertEquals("CN=child.example", certificate(added).getSubjectX500Principal().getName());
		assertFalse(added.getCertificateNotExist());
		assertEquals(1, added.getCertificateNumber());
		// The added child's store file is written under "stores".
		assertTrue(m_Home.resolve("stores").resolve(added.getStoreDetails().getStoreName()).toFile().exists());
		assertKeyPairEvent("container_tls_1");
	}

	@Test
	void pkcs12StoresReplaceAndAddCertificatesAndAnAddedChildIsRemoved() throws Exception
	{
		IDCert old = idCert("jmx_tls");
		IDCert replacement = pkcs12(100);
		// toString includes the certificate's subject.
		assertTrue(replacement.toString().contains("CN=imported"));
		assertTrue(m_Client.replaceIDCert(old, replacement));
		assertEquals(certificate(replacement), certificate(idCert("jmx_tls")));
		TMClientInventory inventory = new TMClientInventory(m_Home.toString());
		assertTrue(inventory.Load(false));
		// Replacing with a PKCS#12 store marks the inventory entry as external.
		assertTrue(inventory.getInvIDCert(old.getRefName()).getExternal());
		assertKeyPairEvent("jmx_tls");

		IDCert addition = pkcs12(100);
		assertTrue(m_Client.addIDCert(child("jmx_tls", 2), addition));
		IDCert added = idCert("jmx_tls_2");
		assertEquals(certificate(addition), certificate(added));
		assertKeyPairEvent("jmx_tls_2");

		m_Events.clear();
		// Cleared so that the event check is about the removal only.
		assertTrue(m_Client.removeIDCert(added));
		assertNull(idCert("jmx_tls_2"));
		assertFalse(m_Home.resolve("stores").resolve(added.getStoreDetails().getStoreName()).toFile().exists());
		assertKeyPairEvent("jmx_tls_2");
	}

	@Test
	void childCertificateIsMadeTheDefault() throws Exception
	{
		X509Certificate parent = certificate(idCert("jmx_tls"));
		IDCert addition = pkcs12(100);
		assertTrue(m_Client.addIDCert(child("jmx_tls", 3), addition));
		m_Events.clear();

		// Swaps the two certificates: the child's becomes the parent's, and the parent's moves to
		// the child.
		assertTrue(m_Client.makeCertDefault(idCert("jmx_tls_3")));

		assertEquals(certificate(addition), certificate(idCert("jmx_tls")));
		assertEquals(parent, certificate(idCert("jmx_tls_3")));
		assertKeyPairEvent("jmx_tls");
	}

	@Test
	void listedCertificatesFollowAnAddAndARemove() throws Exception
	{
		// Children added by earlier tests stay in the list, so only changes relative to this count
		// are checked.
		int listed = m_Client.getIDCertList().size();
		assertTrue(m_Client.addIDCert(child("jmx_tls", 1), pkcs12(100)));
		assertEquals(listed + 1, m_Client.getIDCertList().size());
		assertTrue(m_Client.removeIDCert(idCert("jmx_tls_1")));
		assertEquals(listed, m_Client.getIDCertList().size());
	}

	@Test
	void onlyCertificatesExpiringBeforeTheDateAreListed() throws Exception
	{
		IDCert soon = pkcs12(5);
		// A 5-day certificate falls before the 10-day limit; the other certificates here last 100
		// or 365 days and the CA 3650, so exactly one is listed.
		assertTrue(m_Client.addIDCert(child("container_tls", 2), soon));
		Date limit = new Date(System.currentTimeMillis() + 10 * DAY);
		List<IDCert> expiring = m_Client.getExpiringIdentityCertificates(limit);
		assertEquals(1, expiring.size());
		assertEquals(certificate(soon), certificate(expiring.get(0)));

		TSignerStore trust = m_Client.getTSignerStoreList().get(0);
		// The 5-day and the 50-day certificate both go into the first trust store, and only the
		// 5-day one falls before the limit.
		for (IDCert signer : new IDCert[] { soon, pkcs12(50) })
			assertTrue(m_Client.addSignerCert(trust, signer.getIDCert()));
		List<SignerCert> signers = m_Client.getExpiringSignerCertificates(limit);
		assertEquals(1, signers.size());
		assertEquals(certificate(soon), signers.get(0).getX509CertData());
	}

	@Test
	void chainForAnotherKeyOrAMissingArgumentIsAnsweredWithTheServiceError() throws Exception
	{
		IDCert old = idCert("jmx_tls");
		// generateCSR creates a new key for jmx_tls, and the chain below carries a certificate for
		// an unrelated key, so the replace must be refused.
		m_Client.generateCSR(old, new IDCertImpl(new ToBeSignedCertificateData("mismatch.example", "2048", "RSA")));
		IDCert other = new IDCertImpl();
		other.setCertificateBase64List(new ArrayList<String>(Arrays.asList(Base64.getEncoder().encodeToString(certificate(pkcs12(10)).getEncoded()))));
		TMClientLibException mismatch = assertThrows(TMClientLibException.class, () -> m_Client.replaceIDCert(old, other));
		assertEquals("Public Key of the certificate does not match the Private key created during CSR generation", mismatch.getMessage());
		// The refused replace leaves the service's certificate unchanged.
		assertEquals(certificate(old), certificate(idCert("jmx_tls")));

		// An IDCertImpl with no certificates gets the service's argument error, which names the
		// service alias.
		TMClientLibException missing = assertThrows(TMClientLibException.class, () -> m_Client.replaceIDCert(old, new IDCertImpl()));
		assertEquals("Invalid arguments. Service alias jmx_tls", missing.getMessage());
	}
}
