/*
 * Runs TMClientCRDProcessorSIPAS.main with a properties file and reads back the inventory it
 * writes under install. The test copies both CRD resources into a crd folder and builds a PKCS12
 * store to import. It then writes CRD input for three services: container_tls self-signed with
 * %HOSTNAME% as its CN, a service id the CRDs don't know, and sip_tls imported from the PKCS12
 * file. runSetup and certificate are shared with TMClientCRDProcessorSIPASScepTest, which passes
 * its own properties.
 */
package com.jaltatia.mgmt.trust.tmclient.sipas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SIPAS node setup command, run on an empty install folder.
 */
class TMClientCRDProcessorSIPASTest
{
	@TempDir
	Path m_Dir;

	@Test
	void setupGivesEachServiceItsKeyStoreAndListsThemInTheInventory() throws Exception
	{
		Path crds = Files.createDirectories(m_Dir.resolve("crd"));
		for (String crd : new String[] { "CRDSIPASTM.xml", "CRDSIPAS.xml" })
		{
			// The stream is null when the resource is not on the test classpath, and Files.copy
			// then throws.
			try (InputStream in = getClass().getResourceAsStream("/" + crd))
			{
				Files.copy(in, crds.resolve(crd));
			}
		}
		// 86400000 ms is 24 hours, so the imported certificate is valid for one day from now.
		KeyPair keys = CertTools.genKeys("2048", "RSA");
		X509Certificate imported = CertTools.generateSelfSignedCert("CN=imported", keys, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), false, "SHA256WithRSA");
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		// The key password and the store password are both p12pass, matching the Password element
		// in the input. sip.p12 sits beside input.xml, and the input names it by file name only.
		p12.setKeyEntry("sip", keys.getPrivate(), "p12pass".toCharArray(), new Certificate[] { imported });
		try (OutputStream out = new FileOutputStream(crds.resolve("sip.p12").toFile()))
		{
			p12.store(out, "p12pass".toCharArray());
		}
		// Three services are declared. The later checks expect an entry for container_tls and
		// sip_tls and none for unknown.
		String input = "<CRDInput xmlns=\"http://www.jaltatia.com/mgmt/trust/crd\">"
				+ "<INPUTIDCert><ServiceID>container_tls</ServiceID><NodeType>?</NodeType><NodeName>?</NodeName>"
				+ "<SSCertCN>%HOSTNAME%</SSCertCN><SSValidDays>365</SSValidDays></INPUTIDCert>"
				+ "<INPUTIDCert><ServiceID>unknown</ServiceID><NodeType>?</NodeType><NodeName>?</NodeName>"
				+ "<SSCertCN>?</SSCertCN><SSValidDays>365</SSValidDays></INPUTIDCert>"
				+ "<INPUTIDCert><ServiceID>sip_tls</ServiceID><NodeType>?</NodeType><NodeName>?</NodeName>"
				+ "<SSCertCN>?</SSCertCN><SSValidDays>365</SSValidDays>"
				+ "<PKCS12FileName>sip.p12</PKCS12FileName><Password>p12pass</Password></INPUTIDCert></CRDInput>";
		Files.write(crds.resolve("input.xml"), input.getBytes(StandardCharsets.UTF_8));

		Properties props = new Properties();
		props.setProperty("tmcrd", crds.resolve("CRDSIPASTM.xml").toString());
		props.setProperty("tmsvccrd", crds.resolve("CRDSIPAS.xml").toString());
		props.setProperty("tmcrdinput", crds.resolve("input.xml").toString());
		TMClientInventory inventory = runSetup(m_Dir, props);
		Path install = m_Dir.resolve("install");
		assertNotNull(inventory.getTSignerStore("trust"));
		// A service id that the CRDs don't define must get no inventory entry at all.
		assertNull(inventory.getNode_ServiceID_SpecificIDCertInv("unknown"));
		// Entries are keyed nodetype#nodename#serviceid, which with runSetup's values gives
		// SIPAS#node1#container_tls.
		X509Certificate container = certificate(install, inventory.getInvIDCert("SIPAS#node1#container_tls"));
		// %HOSTNAME% became the hostname property that runSetup sets, node1.example.com.
		assertEquals("node1.example.com", CertTools.getPartFromDN(container.getSubjectX500Principal().getName(), "CN"));
		// The store for sip_tls must hold the imported certificate itself, equal to the original,
		// and not a newly issued one.
		assertEquals(imported, certificate(install, inventory.getInvIDCert("SIPAS#node1#sip_tls")));
	}

	/**
	 * Runs the command for node1 with a_Props, installing into a_Dir/install.
	 * @return the inventory written there
	 */
	static TMClientInventory runSetup(Path a_Dir, Properties a_Props) throws Exception
	{
		Path install = a_Dir.resolve("install");
		// These four settings are written into the caller's a_Props itself, so the caller's object
		// holds them afterwards.
		a_Props.setProperty("installdir", install.toString());
		a_Props.setProperty("nodetype", "SIPAS");
		a_Props.setProperty("nodename", "node1");
		a_Props.setProperty("hostname", "node1.example.com");
		// The file is written beside install in a_Dir, and its path is the only argument given to
		// main.
		Path file = a_Dir.resolve("sipas.props");
		try (OutputStream out = new FileOutputStream(file.toFile()))
		{
			a_Props.store(out, null);
		}

		TMClientCRDProcessorSIPAS.main(new String[] { file.toString() });

		// A new inventory is read from install after main returns, so callers check what was
		// written to disk.
		TMClientInventory inventory = new TMClientInventory(install.toString());
		inventory.Load(false);
		return inventory;
	}

	/**
	 * Opens the entry's key store at a_Install/storeLocation/storeName with the type and password
	 * the inventory records. It returns the certificate under the entry's alias, or null when
	 * there is no such alias.
	 */
	static X509Certificate certificate(Path a_Install, TMClientInventory_IDCert a_Entry) throws Exception
	{
		KeyStore store = KeyStore.getInstance(a_Entry.getStoreType());
		try (InputStream in = new FileInputStream(a_Install.resolve(a_Entry.getStoreLocation()).resolve(a_Entry.getStoreName()).toFile()))
		{
			store.load(in, a_Entry.getStorePassword().toCharArray());
		}
		return (X509Certificate) store.getCertificate(a_Entry.getIDCertAliasName());
	}
}
