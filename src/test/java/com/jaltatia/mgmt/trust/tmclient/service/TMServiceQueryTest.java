/*
 * Checks that TMServiceQueryFactory finds the key and trust stores of a service in three ways:
 * from the packaged settings when the home-folder system property is cleared, from that property
 * when it is set, and from a folder passed as an argument. A JBossClusterTopology inventory is
 * built once at HOME before the tests run. Each query's paths, types, passwords and alias are then
 * used to open the real stores, so a wrong value fails when the store loads.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service lookups over an inventory kept where the packaged trust.properties points.
 */
class TMServiceQueryTest
{
	/**
	 * TMSSLSocketFactoryTest also clears and rebuilds this folder, so each class sets it up
	 * itself.
	 */
	private static final Path HOME = TestInventory.JBOSS_TM_HOME;

	@BeforeAll
	static void install() throws Exception
	{
		// Clearing first means create starts from an empty folder, and files left by an earlier
		// run cannot change what the queries find.
		TestInventory.clear(HOME);
		TestInventory.create(HOME, new JBossClusterTopology());
	}

	/**
	 * A wrong path fails when the file is opened, and a wrong type or password fails in load, so a
	 * bad query value always shows up as an exception.
	 */
	private static KeyStore open(String a_Path, String a_Type, String a_Password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(a_Type);
		try (FileInputStream in = new FileInputStream(a_Path))
		{
			ks.load(in, a_Password.toCharArray());
		}
		return ks;
	}

	@Test
	void queryFromFolderPropertyOrPackagedSettingsGivesTheStoresOfTheService() throws Exception
	{
		TMServiceQueryFactory factory = new TMServiceQueryFactory();
		// The property is cleared before the first query, so that query can only be answered from
		// the packaged settings. It is set again just after for the other two queries.
		System.clearProperty("jaltatia.tm.home.dir");
		TMServiceQuery packaged = factory.getTMServiceQuery("container_tls");
		System.setProperty("jaltatia.tm.home.dir", HOME.toString());
		for (TMServiceQuery query : new TMServiceQuery[] { packaged, factory.getTMServiceQuery("container_tls"), factory.getTMServiceQuery("container_tls", HOME.toString()) })
		{
			assertTrue(query.getKeyStorePath().endsWith("-container_tls.jks"), query.getKeyStorePath());
			KeyStore keyStore = open(query.getKeyStorePath(), query.getKeyStoreType(), query.getKeyStorePassword());
			assertTrue(keyStore.isKeyEntry(query.getKeyAlias()));
			assertNotNull(keyStore.getKey(query.getKeyAlias(), query.getKeyPassword().toCharArray()));

			assertTrue(query.getTrustStorePath().endsWith("stores/trust.jks"), query.getTrustStorePath());
			// Here the test only needs the password to open the store; it does not check the value
			// of the password.
			open(query.getTrustStorePath(), query.getTrustStoreType(), query.getTrustStorePassword("user", "key"));
		}
	}

	@Test
	void unknownServiceOrFolderWithoutTrustPropertiesFails(@TempDir Path a_Empty)
	{
		TMServiceQueryFactory factory = new TMServiceQueryFactory();
		// The unknown id fails even though HOME is valid. The second call fails because a_Empty is
		// a new JUnit temporary folder with no trust.properties in it.
		assertThrows(TMServiceException.class, () -> factory.getTMServiceQuery("no_such_service", HOME.toString()));
		assertThrows(TMServiceException.class, () -> factory.getTMServiceQuery("container_tls", a_Empty.toString()));
	}
}
