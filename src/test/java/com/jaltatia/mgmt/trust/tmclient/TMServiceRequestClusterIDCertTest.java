/*
 * Installs the sample topology, where several nodes serve from one host, through
 * TMServiceRequestIDCertTest.update, then adds and removes child certificate 2 of jmx_tls. The
 * adding and removing must create, then delete, one store file per node. The list size must return
 * to its starting value afterwards.
 */
package com.jaltatia.mgmt.trust.tmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.tmclient.remote.TMServiceRequestRemoteBase;
import com.jaltatia.mgmt.trust.tmclient.samplembean.TMSampleTopology;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Child identity certificates on a cluster of several nodes, as a host serving the sample topology
 * has them.
 */
class TMServiceRequestClusterIDCertTest
{
	@TempDir
	Path m_Home;

	@Test
	void childCertificateIsAddedToAndRemovedFromEveryNode() throws Exception
	{
		TMServiceRequestRemoteBase client = TMServiceRequestIDCertTest.update(m_Home, new TMSampleTopology(), null);
		// Assumes three listed identity certificates per node; for example, 6 listed gives 2
		// nodes.
		int nodes = client.getIDCertList().size() / 3;
		File stores = m_Home.resolve("stores").toFile();
		IDCert child = TMServiceRequestIDCertTest.child("jmx_tls", 2);

		assertTrue(client.addIDCert(child, TMServiceRequestIDCertTest.pkcs12(10)));
		// Each node's child store file name ends in "-jmx_tls_2.jks", so the count equals the
		// number of nodes.
		assertEquals(nodes, stores.list((dir, name) -> name.endsWith("-jmx_tls_2.jks")).length);

		assertTrue(client.removeIDCert(child));
		assertEquals(0, stores.list((dir, name) -> name.endsWith("-jmx_tls_2.jks")).length);
		// Drops the cached list so that the count comes from the service rather than from before
		// the add.
		client.discardCache();
		assertEquals(3 * nodes, client.getIDCertList().size());
	}
}
