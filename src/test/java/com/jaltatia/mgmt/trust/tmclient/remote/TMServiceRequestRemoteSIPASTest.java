/*
 * Runs the SIPAS client against a plain trust client host. The first test checks that update and
 * the signer operations reach the host, that the trust policy is ALWAYS, and that operations with
 * no SIPAS mapping are refused with specific exceptions. The second test records the credentials
 * the host receives at login: those passed to the constructor, or those from system properties
 * when the factory is given a principal.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.nio.file.Path;
import java.security.Principal;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.host.TrustClientHost;

/**
 * The SIPAS client the factory makes, reaching the host through the SIPAS console API.
 */
class TMServiceRequestRemoteSIPASTest
{
	@TempDir
	Path m_Home;

	@Test
	void mappedOperationsReachTheHostAndTheOthersAreRefused() throws Exception
	{
		TrustClientHost host = TrustClientHosts.start(m_Home, false);
		// Principal has getName as its only abstract method, so a lambda can supply the caller's
		// name.
		Principal admin = () -> "administrator";
		TMServiceRequestRemoteBase client = TMServiceRequestRemoteFactory.createTMServiceRequest("SIPAS", "127.0.0.1:" + host.getJmxPort(), admin);

		assertTrue(client.update(new UpdateClusterData()));
		TSignerStore store = client.getTSignerStoreList().get(0);
		SignerCert signer = new SignerCertImpl();
		signer.setX509CertData(CertTools.generateSelfSignedCert("CN=SIPAS CA", CertTools.genKeys("2048", "RSA"), new Date(), new Date(System.currentTimeMillis() + 86400000L), true, "SHA256WithRSA"));
		assertTrue(client.addSignerCert(store, signer));
		// The store starts empty in this fresh home, so the one signer added is the only one
		// listed.
		assertEquals(1, client.getSignerCertList(store).size());
		assertTrue(client.deleteSignerCert(store, signer));
		// Fetched before the refusal checks so that makeCertDefault has a certificate argument.
		IDCert idCert = client.getIDCertList().get(0);
		assertSame(TrustPolicy.ALWAYS, client.getTrustPolicy());

		// These two queries are refused on the client side with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> client.getExpiringSignerCertificates(new Date()));
		assertThrows(UnsupportedOperationException.class, () -> client.getExpiringIdentityCertificates(new Date()));
		// makeCertDefault is refused with an IllegalArgumentException whose message names the
		// operation.
		assertEquals("Unknown operation=makeCertDefault", assertThrows(IllegalArgumentException.class, () -> client.makeCertDefault(idCert)).getMessage());
	}

	@Test
	void loginSendsTheCallersCredentialsElseTheConfiguredOnes() throws Exception
	{
		TrustClientHost host = TrustClientHosts.start(m_Home, false);
		// The host records the user name and password from this login.
		new TMServiceRequestRemoteSIPAS(new Properties(), "operator", "operator-pw", "127.0.0.1", host.getJmxPort());
		assertArrayEquals(new String[] { "operator", "operator-pw" }, (String[]) host.getCredentials());

		System.setProperty(TMServiceRequestRemoteSIPAS.USERNAME_PROPERTY, "console");
		System.setProperty(TMServiceRequestRemoteSIPAS.PASSWORD_PROPERTY, "console-pw");
		try
		{
			// With the properties set, the factory logs in with them rather than with the
			// principal's name.
			TMServiceRequestRemoteFactory.createTMServiceRequest("SIPAS", "127.0.0.1:" + host.getJmxPort(), () -> "console");
			assertArrayEquals(new String[] { "console", "console-pw" }, (String[]) host.getCredentials());
		}
		finally
		{
			// Cleared so that later tests and clients fall back to the configured credentials.
			System.clearProperty(TMServiceRequestRemoteSIPAS.USERNAME_PROPERTY);
			System.clearProperty(TMServiceRequestRemoteSIPAS.PASSWORD_PROPERTY);
		}
	}
}
