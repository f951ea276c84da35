/*
 * Runs the JBoss client that finds a trust client host through its JNP naming server.
 * startAndConnect starts a new host over the same temp home on each call and returns a client
 * pointed at that host's JNP port. The test updates, reads the store and trust policy, replaces
 * the JMX identity certificate with an external one, then starts a second host over the same
 * folder and checks that another update keeps the external certificate.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.RemoteJMXTrustPolicy;
import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestIDCertTest;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.host.TrustClientHost;

/**
 * The old JBoss client, finding the host's MBean server through its JNP naming server.
 */
class TMServiceRequestRemoteJBossTest
{
	@TempDir
	Path m_Home;

	/**
	 * Each call starts another host over m_Home, so the second host sees whatever the first one
	 * wrote.
	 */
	private TMServiceRequestRemoteJBoss startAndConnect() throws Exception
	{
		TrustClientHost host = new TrustClientHost(TrustClientHosts.jeeProperties(m_Home, JBossClusterTopology.class.getName()), 0, 0, false);
		Properties props = new Properties();
		props.setProperty(TMServiceRequestRemoteJBoss.PROVIDER_URL, "jnp://127.0.0.1:" + host.getJnpPort());
		return new TMServiceRequestRemoteJBoss("JBOSS", props);
	}

	private static IDCert jmxIDCert(TMServiceRequestRemoteJBoss a_Client) throws TMClientLibException
	{
		// Picks the certificate whose ref name ends in "#jmx_tls"; get throws if there is none.
		return a_Client.getIDCertList().stream().filter(c -> c.getRefName().endsWith("#jmx_tls")).findFirst().get();
	}

	@Test
	void clientLooksUpTheHostsConnectionInJndiAndListsItsSignerStores() throws Exception
	{
		TMServiceRequestRemoteJBoss client = startAndConnect();

		assertTrue(client.update(new UpdateClusterData()));
		assertEquals("trust", client.getTSignerStoreList().get(0).getRefName());
		TrustPolicy policy = client.getTrustPolicy();
		assertTrue(policy instanceof RemoteJMXTrustPolicy);
		// The trust policy fetched over JMX must report that the host is trusted.
		assertTrue(policy.isTrusted());

		// An external certificate, then a second start over the same folder: the host opens its
		// inventory with the cluster password kept there and update leaves the external one alone
		IDCert external = TMServiceRequestIDCertTest.pkcs12(100);
		// Replaces the host's JMX identity certificate with an external PKCS#12 one.
		assertTrue(client.replaceIDCert(jmxIDCert(client), external));
		TMServiceRequestRemoteJBoss again = startAndConnect();
		assertTrue(again.update(new UpdateClusterData()));
		// The second update must leave the external certificate in place.
		assertEquals(external.getIDCert().getX509CertData(), jmxIDCert(again).getIDCert().getX509CertData());
	}
}
