package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.RemoteJMXTrustPolicy;
import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;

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

	@Test
	void clientLooksUpTheHostsConnectionInJndiAndListsItsSignerStores() throws Exception
	{
		TrustClientHost host = TrustClientHosts.start(m_Home, false);
		Properties props = new Properties();
		props.setProperty(TMServiceRequestRemoteJBoss.PROVIDER_URL, "jnp://127.0.0.1:" + host.getJnpPort());
		TMServiceRequestRemoteJBoss client = new TMServiceRequestRemoteJBoss("JBOSS", props);

		assertTrue(client.update(new UpdateClusterData()));
		assertEquals("trust", client.getTSignerStoreList().get(0).getRefName());
		TrustPolicy policy = client.getTrustPolicy();
		assertTrue(policy instanceof RemoteJMXTrustPolicy);
		assertTrue(policy.isTrusted());
	}
}
