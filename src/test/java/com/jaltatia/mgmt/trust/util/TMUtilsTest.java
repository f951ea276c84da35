/*
 * Tests TMUtils against a client inventory in a new temporary folder for each test. That folder is
 * also set as the home-folder system property, which the TMUtils calls with no folder argument are
 * expected to read. Helpers add ID certificate entries for node SH/node1, each with a PKCS12 store
 * named after its service, and can write a key and certificate into that store. reread loads a new
 * inventory from disk to see what TMUtils saved. The tests cover listing by signer, matching hosts
 * against CN and SAN, passing a maximum count to child entries, fetching a TLS server's
 * certificate, and formatting.
 */
package com.jaltatia.mgmt.trust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jaltatia.mgmt.trust.crypto.TMKeyStore_JKS;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

class TMUtilsTest
{
	/**
	 * Used as both the store password and the key password for every entry and store here.
	 */
	private static final String PASSWORD = "StorePassw0rd";

	@TempDir
	Path m_Dir;

	private TMClientInventory m_Inventory;

	/**
	 * Runs before each test, so each test has a new folder and a new inventory.
	 */
	@BeforeEach
	void useInventoryInTempDir()
	{
		System.setProperty("jaltatia.tm.home.dir", m_Dir.toString());
		m_Inventory = new TMClientInventory(m_Dir.toString());
		m_Inventory.Load(true);
	}

	/**
	 * Builds an entry for node SH/node1. Its store is <service>.p12, PKCS12, directly in the
	 * inventory folder (empty location), and its alias is the service id. A null a_Parent makes a
	 * top-level entry. The entry reaches disk only when m_Inventory.Save is called.
	 */
	private void addEntry(String a_ServiceID, String a_Parent, boolean a_External) throws Exception
	{
		TMClientInventory_IDCert idCert = new TMClientInventory_IDCert();
		idCert.setServiceID(a_ServiceID);
		idCert.setNodeType("SH");
		idCert.setNodeName("node1");
		idCert.setStoreLocation("");
		idCert.setStoreName(a_ServiceID + ".p12");
		idCert.setStoreType("PKCS12");
		idCert.setStorePassword(PASSWORD);
		idCert.setIDCertAliasName(a_ServiceID);
		idCert.setExternal(a_External);
		idCert.setParentIDCert(a_Parent);
		idCert.populateFromCRD(idCert);
		m_Inventory.createInventoryEntry(idCert);
	}

	/**
	 * After adding the entry, writes a_Cert with a_Keys' private key into m_Dir/<service>.p12
	 * under the service id as alias, so getCertificate can load it.
	 */
	private void addEntryWithStore(String a_ServiceID, boolean a_External, KeyPair a_Keys, X509Certificate a_Cert)
			throws Exception
	{
		addEntry(a_ServiceID, null, a_External);
		TMKeyStore_JKS ks = TMKeyStore_JKS.getInstance("PKCS12", m_Dir.toString(), a_ServiceID + ".p12", PASSWORD, false);
		ks.addPrivateKeyEntryToKS(a_Keys, new Certificate[] { a_Cert }, a_ServiceID);
		ks.save();
	}

	/**
	 * Loads a new inventory from m_Dir and looks up SH#node1#<service>. It gives null for entries
	 * that are absent or removed.
	 */
	private TMClientInventory_IDCert reread(String a_ServiceID)
	{
		TMClientInventory inventory = new TMClientInventory(m_Dir.toString());
		inventory.Load(false);
		return inventory.getInvIDCert(TMUtils.formatIDCertInvRefName("SH", "node1", a_ServiceID));
	}

	@Test
	void servicesAreListedBySignerAndExternalCertsMatchHostsByCNOrSubjectAltName() throws Exception
	{
		// One key pair serves as both the CA key and the subject key, so external is signed by the
		// key of the int.example.test certificate.
		KeyPair keys = TestCerts.keys();
		X509Certificate ca = TestCerts.selfSigned("CN=int.example.test", keys);
		X509Certificate external = TestCerts.issue("CN=ext-cn.example.test", keys, ca, keys.getPrivate(),
				new GeneralName(GeneralName.dNSName, "Ext.Example.Test"), new GeneralName(GeneralName.iPAddress, "10.0.0.5"));
		addEntryWithStore("ext_tls", true, keys, external);
		addEntryWithStore("int_tls", false, keys, ca);
		assertTrue(m_Inventory.Save());

		assertEquals(List.of("ext_tls"), TMUtils.getExternallySignedCertificates());
		assertEquals(List.of("int_tls"), TMUtils.getInternallySignedCertificates());
		assertEquals(external, TMUtils.getCertificate("ext_tls"));
		assertNull(TMUtils.getCertificate("none"));

		assertTrue(TMUtils.externallySignedCertsContainsIPorFQDN(List.of("EXT-CN.example.test")));
		assertTrue(TMUtils.externallySignedCertsContainsIPorFQDN(List.of("other", "ext.example.test")));
		assertTrue(TMUtils.externallySignedCertsContainsIPorFQDN(List.of("10.0.0.5")));
		assertFalse(TMUtils.externallySignedCertsContainsIPorFQDN(List.of("int.example.test", "10.0.0.6")));
	}

	@Test
	void maxCountGoesToParentAndChildrenAndChildrenAreRemoved() throws Exception
	{
		addEntry("int_tls", null, false);
		addEntry("int_tls_1", "int_tls", false);
		addEntry("int_tls_2", "int_tls", false);
		addEntry("other_tls", null, false);
		assertTrue(m_Inventory.Save());

		// The count 3 is written to int_tls and its children. other_tls has no parent link and
		// keeps 1, the value of an entry that was never updated.
		TMUtils.updateTMClientInventoryWithMaxServiceCertCount("int_tls", 3, m_Dir.toString());
		assertEquals(3, reread("int_tls").getServiceCertificateMaxCount());
		assertEquals(3, reread("int_tls_2").getServiceCertificateMaxCount());
		assertEquals(1, reread("other_tls").getServiceCertificateMaxCount());

		// Removes both children of int_tls, while the parent stays with the count set above.
		TMUtils.removeTMClientInventoryChildElements("int_tls", null);
		assertNull(reread("int_tls_1"));
		assertNull(reread("int_tls_2"));
		assertEquals(3, reread("int_tls").getServiceCertificateMaxCount());
	}

	@Test
	void maxCountNotAboveChildCountIsRefused() throws Exception
	{
		addEntry("int_tls", null, false);
		addEntry("int_tls_1", "int_tls", false);
		assertTrue(m_Inventory.Save());

		// With one child, a maximum of 1 is not above the child count, so the update throws
		// TMClientLibException.
		assertThrows(TMClientLibException.class,
				() -> TMUtils.updateTMClientInventoryWithMaxServiceCertCount("int_tls", 1, m_Dir.toString()));
	}

	@Test
	void signerCertsAreReadFromTlsServer() throws Exception
	{
		KeyPair keys = TestCerts.keys();
		X509Certificate cert = TestCerts.selfSigned("CN=tls.example.test", keys);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes a free port, and the backlog is 1 because only one connection is expected.
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1")))
		{
			// Accepts the single connection and completes the handshake. An IOException is ignored
			// because the client may close first.
			Thread accepter = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept())
				{
					socket.startHandshake();
				}
				catch (IOException e)
				{
				}
			});
			accepter.start();
			// The port is passed as a string. The result must be exactly the one certificate the
			// server presents.
			List<SignerCert> signers = TMUtils.retrieveSignerCert_TLS("127.0.0.1", String.valueOf(server.getLocalPort()));
			// join waits for the server side to finish before the assertions and before the server
			// socket closes.
			accepter.join();
			assertEquals(1, signers.size());
			assertEquals(cert, signers.get(0).getX509CertData());
		}
	}

	@Test
	void refNamesAndScepPassphrasesAreFormatted()
	{
		// The parts are joined with # in the order node type, node name, service id.
		assertEquals("SH#node1#sip_tls", TMUtils.formatIDCertInvRefName("SH", "node1", "sip_tls"));
		// The passphrase is the profile followed by the password, with no user part: "profile1" +
		// "s3cret". A null password gives null.
		assertEquals("profile1s3cret", TMUtils.contructSCEPPassphrase("s3cret", "user", "profile1"));
		assertNull(TMUtils.contructSCEPPassphrase(null, "user", "profile1"));
	}
}
