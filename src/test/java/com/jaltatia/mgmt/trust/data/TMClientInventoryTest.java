/*
 * Saves a client inventory with one identity-certificate entry and one signer store into a
 * temporary directory, then reads the XML file back. The test checks that no password appears in
 * plain text in TMClientInv.xml and that no TMClientInv.lock file is left after Save. It then
 * checks that a second inventory loaded from the same directory returns each original password.
 */
package com.jaltatia.mgmt.trust.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TMClientInventoryTest
{
	@TempDir
	Path m_Dir;

	@Test
	void savedInventoryLoadsBackWithItsPasswordsEncryptedInTheFile() throws Exception
	{
		TMClientInventory inventory = new TMClientInventory(m_Dir.toString());
		assertTrue(inventory.Load(true));

		TMClientInventory_IDCert idCert = new TMClientInventory_IDCert();
		idCert.setServiceID("sip_tls");
		idCert.setNodeType("SH");
		idCert.setNodeName("node1");
		idCert.setStoreName("sip.jks");
		idCert.setStoreType("JKS");
		idCert.setStorePassword("StorePassw0rd");
		idCert.setIDCertAliasName("sip");
		idCert.setIDCertAliasPassword("AliasPassw0rd");
		// populateFromCRD is given the entry itself as its source.
		idCert.populateFromCRD(idCert);
		inventory.createInventoryEntry(idCert);

		TMClientInventory_SignerStore trustStore = new TMClientInventory_SignerStore();
		trustStore.setRefName("trust");
		trustStore.setServiceID("trust");
		trustStore.setStorePassword("TrustPassw0rd");
		trustStore.setServices(Collections.singleton("sip_tls"));
		inventory.setSignerStore(new TMClientInventory_SignerStore[] { trustStore });
		assertTrue(inventory.Save());

		String file = new String(Files.readAllBytes(m_Dir.resolve("TMClientInv.xml")), StandardCharsets.UTF_8);
		// All three passwords end in "Passw0rd", so this one check covers every password field in
		// the file.
		assertFalse(file.contains("Passw0rd"));
		assertFalse(new File(m_Dir.toFile(), "TMClientInv.lock").exists());

		TMClientInventory reread = new TMClientInventory(m_Dir.toString());
		assertTrue(reread.Load(false));
		// The key is node type, node name and service ID joined by '#', as set on idCert above.
		TMClientInventory_IDCert readCert = reread.getInvIDCert("SH#node1#sip_tls");
		assertEquals("StorePassw0rd", readCert.getStorePassword());
		assertEquals("AliasPassw0rd", readCert.getIDCertAliasPassword());
		assertEquals("sip", readCert.getIDCertAliasName());
		// The signer store is found through "sip_tls" in its services set, not through its ref
		// name "trust".
		assertEquals("TrustPassw0rd", reread.findSignerStoreByServiceId("sip_tls").getStorePassword());
	}
}
