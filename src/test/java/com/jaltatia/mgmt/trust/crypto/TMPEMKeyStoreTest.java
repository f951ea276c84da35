/*
 * Tests the PEM keystore types that TMJCEProvider registers by storing a key entry with its
 * two-certificate chain and loading it back. makeChain builds one CA and one leaf issued by it for
 * all tests. store writes a new store holding that key under alias "id", and load reads the bytes
 * into a fresh instance. The tests check that every type round-trips the entry, that the encrypted
 * types reject a wrong password, that entries are readable before any store, and that certificate
 * entries keep their aliases through delete and add.
 */
package com.jaltatia.mgmt.trust.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jaltatia.mgmt.trust.util.CertTools;
import com.jaltatia.mgmt.trust.util.TestCerts;

class TMPEMKeyStoreTest
{
	/**
	 * Entry password passed to every setKeyEntry in this class, and also the store password for
	 * the encrypted types.
	 */
	private static final char[] PASSWORD = "PemPassw0rd".toCharArray();
	private static KeyPair s_CAKeys;
	private static KeyPair s_Keys;
	private static Certificate[] s_Chain;

	@BeforeAll
	static void makeChain() throws Exception
	{
		// The provider must be registered before KeyStore.getInstance looks it up by
		// PROVIDER_NAME; otherwise getInstance throws NoSuchProviderException.
		Security.addProvider(new TMJCEProvider());
		s_CAKeys = TestCerts.keys();
		X509Certificate ca = TestCerts.selfSigned("CN=PEM CA", s_CAKeys);
		s_Keys = TestCerts.keys();
		// The chain is leaf first, then CA, the order KeyStore.setKeyEntry expects; index 1 is
		// later reused as an issuer and as a plain certificate entry.
		s_Chain = new Certificate[] { TestCerts.issue("CN=pem.example.test", s_Keys, ca, s_CAKeys.getPrivate()), ca };
	}

	/**
	 * Always writes the shared key under alias "id" with entry password PASSWORD; a_Password only
	 * protects the serialized store, and the tests pass null for it with the unencrypted types.
	 */
	private static byte[] store(String a_Type, char[] a_Password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(a_Type, TMJCEProvider.PROVIDER_NAME);
		// load(null, null) initializes an empty store; without it setKeyEntry throws
		// KeyStoreException.
		ks.load(null, null);
		ks.setKeyEntry("id", s_Keys.getPrivate(), PASSWORD, s_Chain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, a_Password);
		return out.toByteArray();
	}

	private static KeyStore load(String a_Type, byte[] a_Pem, char[] a_Password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(a_Type, TMJCEProvider.PROVIDER_NAME);
		ks.load(new ByteArrayInputStream(a_Pem), a_Password);
		return ks;
	}

	@Test
	void keyEntryWithChainIsStoredAndLoadedBackInEveryPemType() throws Exception
	{
		String[] types = { "PEM", "PEM-UNENC", "PEM-PKCS8", "PEM-PKCS8-AES256-CBC" };
		// Parallel to types: "PEM" and "PEM-PKCS8-AES256-CBC" get PASSWORD, while "PEM-UNENC" and
		// "PEM-PKCS8" get null. The same value is used for store, load and getKey.
		char[][] passwords = { PASSWORD, null, null, PASSWORD };
		for (int i = 0; i < types.length; i++)
		{
			KeyStore ks = load(types[i], store(types[i], passwords[i]), passwords[i]);
			// The type name is the assertion message, so a failure shows which format broke.
			assertEquals(s_Keys.getPrivate(), ks.getKey("id", passwords[i]), types[i]);
			assertArrayEquals(s_Chain, ks.getCertificateChain("id"), types[i]);
		}
	}

	@Test
	void wrongPasswordFailsToLoadEncryptedKey() throws Exception
	{
		for (String type : new String[] { "PEM", "PEM-PKCS8-AES256-CBC" })
		{
			byte[] pem = store(type, PASSWORD);
			// For both types stored under PASSWORD, loading with another password must fail as an
			// IOException from KeyStore.load.
			assertThrows(IOException.class, () -> load(type, pem, "wrong".toCharArray()), type);
		}
	}

	@Test
	void keyEntryIsFoundBeforeStoringAndAnEcKeyKeepsItsChain() throws Exception
	{
		// The second entry uses an EC key, with a leaf issued by the same CA as s_Chain, so the
		// round trip also covers a non-RSA key.
		KeyPair ecKeys = CertTools.genKeys("256", "EC");
		Certificate[] ecChain = { TestCerts.issue("CN=ec.example.test", ecKeys, (X509Certificate) s_Chain[1], s_CAKeys.getPrivate()),
				s_Chain[1] };
		Object[][] entries = { { s_Keys.getPrivate(), s_Chain }, { ecKeys.getPrivate(), ecChain } };
		for (Object[] entry : entries)
		{
			KeyStore ks = KeyStore.getInstance("PEM-UNENC", TMJCEProvider.PROVIDER_NAME);
			ks.load(null, null);
			ks.setKeyEntry("id", (PrivateKey) entry[0], PASSWORD, (Certificate[]) entry[1]);
			assertEquals(entry[0], ks.getKey("id", PASSWORD));
			assertArrayEquals((Certificate[]) entry[1], ks.getCertificateChain("id"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, null);
			assertArrayEquals((Certificate[]) entry[1], load("PEM-UNENC", out.toByteArray(), null).getCertificateChain("id"));
		}
	}

	@Test
	void certificateEntriesKeepTheirAliasesThroughDeleteAndAdd() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PEM-UNENC", TMJCEProvider.PROVIDER_NAME);
		ks.load(null, null);
		// This certificate has the same subject DN as the CA but its own key, so the lookups below
		// can tell the two apart only by alias.
		X509Certificate sameName = TestCerts.selfSigned("CN=PEM CA", TestCerts.keys());
		ks.setCertificateEntry("ca", s_Chain[1]);
		ks.setCertificateEntry("other", sameName);
		ks.setCertificateEntry("leaf", s_Chain[0]);
		assertEquals(sameName, ks.getCertificate("other"));
		// A certificate entry has no chain, so getCertificateChain gives null; an alias never set
		// gives null from getCertificate.
		assertNull(ks.getCertificateChain("ca"));
		assertNull(ks.getCertificate("missing"));

		ks.deleteEntry("ca");
		assertFalse(ks.containsAlias("ca"));
		// Three entries were added and one was deleted, which leaves 2.
		assertEquals(2, ks.size());
		// Re-adding "ca" after the delete must return it and must leave "leaf" unchanged.
		ks.setCertificateEntry("ca", s_Chain[1]);
		assertEquals(s_Chain[0], ks.getCertificate("leaf"));
		assertEquals(s_Chain[1], ks.getCertificate("ca"));
	}
}
