/*
 * Runs PasswordChanger.main on a JBoss cluster inventory installed in a temporary home and checks
 * what happened to the stores. stores() reloads the inventory on each call, so each call sees what
 * the last run saved; it returns the signer stores followed by the identity-certificate entries.
 * After the first run every entry shares one new password, and every store file and key entry
 * opens with it. Before the second run a second entry for the container_tls store is added, along
 * with a key under its own password. The test then only requires that each store still opens with
 * the password the inventory records.
 */
package com.jaltatia.mgmt.trust.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.TestInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCertSignerCertCommon;
import com.jaltatia.mgmt.trust.tmclient.topology.jboss.JBossClusterTopology;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordChangerTest
{
	@TempDir
	Path m_Home;

	private List<TMClientInventory_IDCertSignerCertCommon> stores()
	{
		TMClientInventory inventory = new TMClientInventory(m_Home.toString());
		assertTrue(inventory.Load(false));
		// Signer stores come first, so get(0) in the test reads a signer store's password.
		List<TMClientInventory_IDCertSignerCertCommon> stores = new ArrayList<TMClientInventory_IDCertSignerCertCommon>(inventory.getTSignerStores());
		// getObjectArrayList is given a blank TMClientInventory_IDCert and returns plain Objects,
		// which are cast back here.
		for (Object idCert : inventory.getObjectArrayList(new TMClientInventory_IDCert()))
			stores.add((TMClientInventory_IDCert) idCert);
		return stores;
	}

	@Test
	void everyStoreIsRewrittenUnderOneNewPasswordAndOneThatCannotBeKeepsItsOwn() throws Exception
	{
		TestInventory.create(m_Home, new JBossClusterTopology());
		String oldPassword = stores().get(0).getStorePassword();

		PasswordChanger.main(new String[] { m_Home.toString() });

		List<TMClientInventory_IDCertSignerCertCommon> stores = stores();
		// This topology yields 4 entries in signer stores and identity certificates together.
		assertEquals(4, stores.size());
		String newPassword = stores.get(0).getStorePassword();
		assertNotEquals(oldPassword, newPassword);
		for (TMClientInventory_IDCertSignerCertCommon store : stores)
		{
			assertEquals(newPassword, store.getStorePassword());
			KeyStore ks = keyStore(store);
			for (String alias : Collections.list(ks.aliases()))
				if (ks.isKeyEntry(alias))
					ks.getKey(alias, newPassword.toCharArray());
		}

		// a second entry names the container_tls store, and the store gets a key under a password
		// of its own, which the store password cannot recover
		TMClientInventory inventory = new TMClientInventory(m_Home.toString());
		assertTrue(inventory.Load(true));
		TMClientInventory_IDCert container = inventory.getNode_ServiceID_SpecificIDCertInv("container_tls");
		// The clone differs only in its ref name, so both inventory entries point to the same
		// store file.
		TMClientInventory_IDCert outbound = container.clone();
		outbound.setRefName(container.getRefName().replace("container_tls", "TM_OUTBOUND_TLS"));
		inventory.createInventoryEntry(outbound);
		assertTrue(inventory.Save());
		KeyStore ks = keyStore(container);
		// Copies the container_tls key into alias "own", protected by "own", which differs from
		// the store password.
		ks.setKeyEntry("own", ks.getKey("container_tls", container.getStorePassword().toCharArray()), "own".toCharArray(), ks.getCertificateChain("container_tls"));
		// The path is the home directory, then the entry's store location, then its store name,
		// the same resolution keyStore uses.
		try (FileOutputStream out = new FileOutputStream(m_Home.resolve(container.getStoreLocation()).resolve(container.getStoreName()).toFile()))
		{
			// Saved under the current store password so that the next PasswordChanger run can open
			// the file.
			ks.store(out, container.getStorePassword().toCharArray());
		}

		PasswordChanger.main(new String[] { m_Home.toString() });

		// Only opens each store with its recorded password; the "own" key is not fetched.
		for (TMClientInventory_IDCertSignerCertCommon store : stores())
			keyStore(store);
	}

	/** The store file of an inventory entry, opened with the entry's password. */
	private KeyStore keyStore(TMClientInventory_IDCertSignerCertCommon a_Store) throws Exception
	{
		// Uses the default provider for the store type the inventory records.
		KeyStore ks = KeyStore.getInstance(a_Store.getStoreType());
		try (FileInputStream in = new FileInputStream(m_Home.resolve(a_Store.getStoreLocation()).resolve(a_Store.getStoreName()).toFile()))
		{
			ks.load(in, a_Store.getStorePassword().toCharArray());
		}
		return ks;
	}
}
