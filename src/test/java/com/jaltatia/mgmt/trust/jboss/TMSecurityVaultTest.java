/*
 * Installs a JBoss cluster inventory once, with a trust store password that differs from the node
 * key store password, then reads passwords back two ways. The vault test gets TMSecurityVault from
 * PicketBox's SecurityVaultFactory. It initializes the vault with a location written as a
 * system-property reference and retrieves passwords by attribute name and service. The second test
 * reads the same passwords through TMPasswordJboss, using a store-type code.
 */
package com.jaltatia.mgmt.trust.jboss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;
import com.jaltatia.mgmt.trust.util.TMPasswordJboss;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.jboss.security.vault.SecurityVault;
import org.jboss.security.vault.SecurityVaultException;
import org.jboss.security.vault.SecurityVaultFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JBoss vault and password class over an inventory whose trust store has its own password.
 */
class TMSecurityVaultTest
{
	private static final char[] TRUST_PASSWORD = "TrustPassw0rd".toCharArray();

	@TempDir
	static Path m_Home;

	private static char[] s_KeyStorePassword;

	@BeforeAll
	static void install() throws Exception
	{
		JBossClusterTopology topology = new JBossClusterTopology();
		topology.getTMCluster().setClusterLevelTrustStorePassword(new String(TRUST_PASSWORD));
		TestInventory.create(m_Home, topology);
		// The expected key store password is the one given to the first node of the topology.
		s_KeyStorePassword = topology.getTMNodes().get(0).getNodeLevelKeyStorePassword().toCharArray();
	}

	@Test
	void vaultLoadedByPicketBoxRetrievesEachPasswordOfTheService() throws Exception
	{
		// Must be set before init, because the vault is given "${tm.vault.home}" and is expected
		// to resolve it to this directory.
		System.setProperty("tm.vault.home", m_Home.toString());
		SecurityVault vault = SecurityVaultFactory.get(TMSecurityVault.class.getName());
		vault.init(Collections.<String, Object>singletonMap(TMSecurityVault.TM_CONFIG_LOC, "${tm.vault.home}"));
		assertTrue(vault.isInitialized());

		assertArrayEquals(s_KeyStorePassword, vault.retrieve("TM_KEYSTORE_PASSWORD", "container_tls", null));
		assertArrayEquals(TRUST_PASSWORD, vault.retrieve("TM_TRUSTSTORE_PASSWORD", "container_tls", null));
		// The key password attribute, given in lower case, also yields the key store password.
		assertArrayEquals(s_KeyStorePassword, vault.retrieve("tm_key_password", "container_tls", null));
		// An unknown attribute or an unknown service throws SecurityVaultException, and init with
		// an empty options map throws IllegalArgumentException.
		assertThrows(SecurityVaultException.class, () -> vault.retrieve("TM_OTHER_PASSWORD", "container_tls", null));
		assertThrows(SecurityVaultException.class, () -> vault.retrieve("TM_KEYSTORE_PASSWORD", "no_such_service", null));
		assertThrows(IllegalArgumentException.class, () -> new TMSecurityVault().init(new HashMap<String, Object>()));
	}

	@Test
	void jbossPasswordIsTheKeyStoreOrTrustStorePassword() throws Exception
	{
		// "KS" selects the key store password and lower-case "ts" the trust store password; the
		// unknown code "XS" throws TMServiceException from the constructor.
		assertArrayEquals(s_KeyStorePassword, new TMPasswordJboss("container_tls", m_Home.toString(), "KS").toCharArray());
		assertArrayEquals(TRUST_PASSWORD, new TMPasswordJboss("jmx_tls", m_Home.toString(), "ts").toCharArray());
		assertThrows(TMServiceException.class, () -> new TMPasswordJboss("container_tls", m_Home.toString(), "XS"));
	}
}
