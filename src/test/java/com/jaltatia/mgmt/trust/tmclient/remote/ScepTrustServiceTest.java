/*
 * Runs the JBoss-topology trust service against a stub SCEP CA that listens on a local port. The
 * one-time setup starts the CA, builds a processor and service over the temp home directory, wraps
 * the service in a client and runs one update that names the CA. All tests then share that CA,
 * processor and client. They check four things: that the CA certificate reaches the trust store,
 * that every identity certificate verifies against the CA's key, that requests to a closed port
 * fail without leaving SCEP settings on the processor, and that certificates can be reissued and
 * added.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.data.ToBeSignedCertificateData;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stub.scep.ScepCAServer;

/**
 * The trust service of a JBoss host over the packaged CRDs, whose SCEP CA is named by the
 * UpdateClusterData of each request; requests are built by the remote client base class.
 */
class ScepTrustServiceTest
{
	/**
	 * Static, so a single directory is created before the one-time setup and is shared by every
	 * test.
	 */
	@TempDir
	static Path s_Home;

	/**
	 * Started in update and stopped in stopCA after all tests have run.
	 */
	private static ScepCAServer s_CA;
	/**
	 * Connection data for the running stub CA, reused by the reissue and add requests.
	 */
	private static UpdateClusterData s_CAData;
	/**
	 * Kept so the failure test can inspect the processor's client properties after a failed
	 * request.
	 */
	private static TMClientCRDProcessor s_Processor;
	private static TMServiceRequestRemoteBase s_Client;

	/**
	 * Runs once before any test; if this update fails, every test in the class fails in setup.
	 */
	@BeforeAll
	static void update() throws Exception
	{
		// The JALTATIA CA type prefixes the service's cert profile (SERVER) to the password
		s_CA = new ScepCAServer(0, "/scep", "SERVERsecret");
		// The port is read back from the stub, which was built with port 0. The password is sent
		// without the profile prefix that the stub expects to see prepended.
		s_CAData = new UpdateClusterData("127.0.0.1", String.valueOf(s_CA.getPort()), "/scep", null, "secret");
		// The home directory property is set before the processor is created and initialised.
		System.setProperty("jaltatia.tm.home.dir", s_Home.toString());
		Properties props = TestInventory.jeeProperties(s_Home);
		props.setProperty("ignoreCertValidation", "true");
		s_Processor = TMClientCRDProcessor.createInstance(props);
		s_Processor.initialize(new JBossClusterTopology(), null);
		TMServiceRequest service = TMServiceRequestImpl.createInstance(s_Processor);
		s_Client = new TestInventory.ServiceClient(service);
		assertTrue(s_Client.update(s_CAData));
	}

	@AfterAll
	static void stopCA()
	{
		s_CA.stop();
	}

	/** @return the identity certificates by service, each checked to be issued by the CA */
	private static Map<String, X509Certificate> issuedCerts() throws Exception
	{
		// Drops the client's cached results so that the list reflects changes made by earlier
		// requests.
		s_Client.discardCache();
		Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
		for (IDCert idCert : s_Client.getIDCertList())
		{
			X509Certificate cert = idCert.getIDCert().getX509CertData();
			// Throws, and so fails the test, if the certificate was not signed with the CA's key.
			cert.verify(s_CA.getCACert().getPublicKey());
			// Keys the map by the text after the last '#', so "a#jmx_tls" gives "jmx_tls". A name
			// without '#' gives index -1 + 1 = 0 and is kept whole. If two names share a suffix,
			// the later certificate overwrites the earlier one.
			certs.put(idCert.getRefName().substring(idCert.getRefName().lastIndexOf('#') + 1), cert);
		}
		return certs;
	}

	@Test
	void updateFillsTheTrustStoreFromTheCAAndEnrolsEveryService() throws Exception
	{
		// The first signer of the first signer store must be exactly the CA certificate that the
		// update fetched.
		assertEquals(s_CA.getCACert(), s_Client.getSignerCertList(s_Client.getTSignerStoreList().get(0)).get(0).getX509CertData());
		// containsAll lets the inventory hold other services besides these two.
		assertTrue(issuedCerts().keySet().containsAll(List.of("container_tls", "jmx_tls")));

		// Port 0 gets a free port; the socket is closed before use, so nothing listens there. The
		// second close by the try block has no effect.
		try (ServerSocket closed = new ServerSocket(0))
		{
			UpdateClusterData unreachable = new UpdateClusterData("127.0.0.1", String.valueOf(closed.getLocalPort()), "/scep", null, "secret");
			closed.close();
			// The certificate to replace is picked by its alias alone.
			IDCert old = new IDCertImpl();
			old.setIDCertAlias("jmx_tls");
			// Names a new identity certificate slot under container_tls with number 2.
			IDCert slot = new IDCertImpl();
			slot.setParentIDCert("container_tls");
			slot.setCertificateNumber(2);
			IDCert unissued = new IDCertImpl(new ToBeSignedCertificateData("unreached.example", "2048", "RSA"));
			// Each request type that contacts the CA is tried against the closed port in turn.
			for (Executable request : new Executable[] { () -> s_Client.update(unreachable),
					() -> s_Client.replaceIDCert(unreachable, old, unissued), () -> s_Client.addIDCert(unreachable, slot, unissued) })
			{
				assertThrows(TMClientLibException.class, request);
				// The failed request's SCEP settings do not stay with the processor
				assertNull(s_Processor.getTMClientProps().getProperty("scepport"));
			}
		}
	}

	@Test
	void identityCertificatesAreReissuedAndAddedByTheCA() throws Exception
	{
		// Reissues jmx_tls; the new certificate's CN must come from the first field of the request
		// data.
		IDCert old = new IDCertImpl();
		old.setIDCertAlias("jmx_tls");
		assertTrue(s_Client.replaceIDCert(s_CAData, old, new IDCertImpl(new ToBeSignedCertificateData("reissued.example", "2048", "RSA"))));
		assertEquals("reissued.example", CertTools.getPartFromDN(issuedCerts().get("jmx_tls").getSubjectX500Principal().getName(), "CN"));

		// Parent container_tls with number 1 yields the service key container_tls_1 once
		// issuedCerts strips the ref name down to its last part.
		IDCert slot = new IDCertImpl();
		slot.setParentIDCert("container_tls");
		slot.setCertificateNumber(1);
		assertTrue(s_Client.addIDCert(s_CAData, slot, new IDCertImpl(new ToBeSignedCertificateData("added.example", "2048", "RSA"))));
		assertEquals("added.example", CertTools.getPartFromDN(issuedCerts().get("container_tls_1").getSubjectX500Principal().getName(), "CN"));
	}
}
