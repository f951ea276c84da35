/*
 * Checks where JBossClusterTopology gets its store passwords. With an empty trust.properties in a
 * temporary home, each new instance makes a 16-character password. That password is used for the
 * cluster's and every node's key and trust stores, and two instances get different passwords.
 * After TestInventory.create writes an inventory from the first instance, a new instance must read
 * that same password back.
 */
package com.jaltatia.mgmt.trust.tmclient.topology.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.data.TMNodeDetails;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBossClusterTopologyTest
{
	@TempDir
	Path m_Home;

	/**
	 * Every cluster-level and node-level key and trust store password must equal a_Password. When
	 * there are no nodes, only the cluster is checked.
	 */
	private static void assertPasswords(String a_Password, JBossClusterTopology a_Topology)
	{
		assertEquals(a_Password, a_Topology.getTMCluster().getClusterLevelKeyStorePassword());
		assertEquals(a_Password, a_Topology.getTMCluster().getClusterLevelTrustStorePassword());
		for (TMNodeDetails node : a_Topology.getTMNodes())
		{
			assertEquals(a_Password, node.getNodeLevelKeyStorePassword());
			assertEquals(a_Password, node.getNodeLevelTrustStorePassword());
		}
	}

	@Test
	void passwordsComeFromTheInventoryKeyPairOrAreGeneratedWithoutOne() throws Exception
	{
		System.setProperty("jaltatia.tm.home.dir", m_Home.toString());
		Files.write(m_Home.resolve("trust.properties"), new byte[0]);
		JBossClusterTopology generated = new JBossClusterTopology();
		String password = generated.getTMCluster().getClusterLevelKeyStorePassword();
		assertEquals(16, password.length());
		assertPasswords(password, generated);
		// A second instance made before any inventory exists must generate its own password,
		// different from the first.
		assertNotEquals(password, new JBossClusterTopology().getTMCluster().getClusterLevelKeyStorePassword());

		TestInventory.create(m_Home, generated);
		assertPasswords(password, new JBossClusterTopology());
	}
}
