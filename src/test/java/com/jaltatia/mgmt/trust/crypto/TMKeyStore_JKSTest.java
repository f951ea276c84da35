/*
 * Round-trips a PKCS12 file through Base64. A key pair and its two-certificate chain, issued by a
 * freshly made self-signed CA, are saved to a temporary folder. The file is turned into Base64
 * text, and the key entry and chain are read back from that text and compared with the originals.
 */
package com.jaltatia.mgmt.trust.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jaltatia.mgmt.trust.util.TestCerts;

class TMKeyStore_JKSTest
{
	@TempDir
	Path m_Dir;

	@Test
	void pkcs12FileGoesToBase64AndBackToPrivateKeyEntry() throws Exception
	{
		KeyPair caKeys = TestCerts.keys();
		X509Certificate ca = TestCerts.selfSigned("CN=P12 CA", caKeys);
		KeyPair keys = TestCerts.keys();
		Certificate[] chain = { TestCerts.issue("CN=p12.example.test", keys, ca, caKeys.getPrivate()), ca };
		TMKeyStore_JKS store = TMKeyStore_JKS.getInstance("PKCS12", m_Dir.toString(), "id.p12", "P12Passw0rd", false);
		store.addPrivateKeyEntryToKS(keys, chain, "id");
		store.save();

		String base64 = TMKeyStore_JKS.convertPKCS12FileToBase64(m_Dir.resolve("id.p12").toString());
		KeyStore.PrivateKeyEntry entry = TMKeyStore_JKS.getPrivateKeyEntryFromPKCS12Base64(base64, "P12Passw0rd", "P12Passw0rd");
		assertEquals(keys.getPrivate(), entry.getPrivateKey());
		// The chain must come back in the stored order, leaf first and then the CA.
		assertArrayEquals(chain, entry.getCertificateChain());
		assertArrayEquals(chain, TMKeyStore_JKS.getCertificateChain(base64, "P12Passw0rd"));
	}
}
