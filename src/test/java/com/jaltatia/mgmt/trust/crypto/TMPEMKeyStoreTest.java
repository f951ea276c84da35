package com.jaltatia.mgmt.trust.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jaltatia.mgmt.trust.util.TestCerts;

class TMPEMKeyStoreTest
{
	private static final char[] PASSWORD = "PemPassw0rd".toCharArray();
	private static KeyPair s_Keys;
	private static Certificate[] s_Chain;

	@BeforeAll
	static void makeChain() throws Exception
	{
		Security.addProvider(new TMJCEProvider());
		KeyPair caKeys = TestCerts.keys();
		X509Certificate ca = TestCerts.selfSigned("CN=PEM CA", caKeys);
		s_Keys = TestCerts.keys();
		s_Chain = new Certificate[] { TestCerts.issue("CN=pem.example.test", s_Keys, ca, caKeys.getPrivate()), ca };
	}

	private static byte[] store(String a_Type, char[] a_Password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(a_Type, TMJCEProvider.PROVIDER_NAME);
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
		char[][] passwords = { PASSWORD, null, null, PASSWORD };
		for (int i = 0; i < types.length; i++)
		{
			KeyStore ks = load(types[i], store(types[i], passwords[i]), passwords[i]);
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
			assertThrows(IOException.class, () -> load(type, pem, "wrong".toCharArray()), type);
		}
	}
}
