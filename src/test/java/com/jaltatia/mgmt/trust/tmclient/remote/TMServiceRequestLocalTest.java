/*
 * Writes the JBoss-topology properties to a file, builds the local client from that file's path
 * and runs an update with empty cluster data. It then checks that the client reports one empty
 * signer store and three identity certificates, and that each certificate's store file exists
 * under the home's stores folder.
 */
package com.jaltatia.mgmt.trust.tmclient.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.data.UpdateClusterData;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local trust client configured by a properties file, over the CRDs packaged with the client.
 */
class TMServiceRequestLocalTest
{
	/**
	 * A fresh directory for each test, since the field is not static.
	 */
	@TempDir
	Path m_Home;

	@Test
	void updateGivesTheLocalNodeItsIdentityCertificatesAndTheClusterItsTrustStore() throws Exception
	{
		Properties props = TrustClientHosts.jeeProperties(m_Home, JBossClusterTopology.class.getName());
		Path file = m_Home.resolve("tmclient.properties");
		try (OutputStream out = new FileOutputStream(file.toFile()))
		{
			// Stores the properties with no header comment, so the client reads back exactly the
			// keys that the helper set.
			props.store(out, null);
		}

		TMServiceRequestLocal client = new TMServiceRequestLocal(file.toString());
		// Empty cluster data, so the update names no CA.
		assertTrue(client.update(new UpdateClusterData()));

		List<TSignerStore> stores = client.getTSignerStoreList();
		assertEquals(1, stores.size());
		// After the update the single trust store holds no signer certificates.
		assertTrue(client.getSignerCertList(stores.get(0)).isEmpty());
		List<IDCert> idCerts = client.getIDCertList();
		assertEquals(3, idCerts.size());
		for (IDCert idCert : idCerts)
		{
			// Each store name from the certificate's store details must be a file under
			// home/stores.
			assertTrue(m_Home.resolve("stores").resolve(idCert.getStoreDetails().getStoreName()).toFile().exists());
		}
	}
}
