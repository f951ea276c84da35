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
		List<TMClientInventory_IDCertSignerCertCommon> stores = new ArrayList<TMClientInventory_IDCertSignerCertCommon>(inventory.getTSignerStores());
		for (Object idCert : inventory.getObjectArrayList(new TMClientInventory_IDCert()))
			stores.add((TMClientInventory_IDCert) idCert);
		return stores;
	}

	@Test
	void everyStoreOfTheInventoryIsRewrittenUnderOneNewPassword() throws Exception
	{
		TestInventory.create(m_Home, new JBossClusterTopology());
		String oldPassword = stores().get(0).getStorePassword();

		PasswordChanger.main(new String[] { m_Home.toString() });

		List<TMClientInventory_IDCertSignerCertCommon> stores = stores();
		assertEquals(4, stores.size());
		String newPassword = stores.get(0).getStorePassword();
		assertNotEquals(oldPassword, newPassword);
		for (TMClientInventory_IDCertSignerCertCommon store : stores)
		{
			assertEquals(newPassword, store.getStorePassword());
			KeyStore ks = KeyStore.getInstance(store.getStoreType());
			try (FileInputStream in = new FileInputStream(m_Home.resolve(store.getStoreLocation()).resolve(store.getStoreName()).toFile()))
			{
				ks.load(in, newPassword.toCharArray());
			}
			for (String alias : Collections.list(ks.aliases()))
				if (ks.isKeyEntry(alias))
					ks.getKey(alias, newPassword.toCharArray());
		}
	}
}
