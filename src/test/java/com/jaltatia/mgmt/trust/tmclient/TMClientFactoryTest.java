/*
 * Checks TMClientFactory.createSignerCertFromFile on one self-signed certificate written as PEM
 * and as DER, and the values the resulting SignerCert derives. These are the certificate itself, a
 * lower-case hex SHA-1 fingerprint of the DER encoding, an issuer and subject info string, and an
 * alias made of the fingerprint's first 24 characters. A file that is not a certificate, an empty
 * file and a missing file must each throw TMClientLibException.
 */
package com.jaltatia.mgmt.trust.tmclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jaltatia.mgmt.trust.util.TestCerts;

class TMClientFactoryTest
{
	@TempDir
	Path m_Dir;

	@Test
	void signerCertIsReadFromPemAndDerFiles() throws Exception
	{
		X509Certificate cert = TestCerts.selfSigned("CN=Signer CA", TestCerts.keys());
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem))
		{
			writer.writeObject(cert);
		}
		Files.writeString(m_Dir.resolve("ca.pem"), pem.toString());
		Files.write(m_Dir.resolve("ca.der"), cert.getEncoded());
		// Hex.toHexString gives lower-case hex, so the 20-byte SHA-1 digest becomes 40 characters.
		String fingerprint = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));

		for (String name : new String[] { "ca.pem", "ca.der" })
		{
			SignerCert signer = TMClientFactory.createSignerCertFromFile(m_Dir.toString(), name);
			assertEquals(cert, signer.getX509CertData(), name);
			assertEquals(fingerprint, signer.getCAFingerPrint(), name);
			// The info string puts issuer and subject on separate lines joined by CRLF.
			assertEquals("Issuer: CN=Signer CA\r\nSubject: CN=Signer CA", signer.getCertInfo(), name);
			// The alias is the first 24 of the fingerprint's 40 hex characters.
			assertEquals(fingerprint.substring(0, 24), signer.generateUniqueAlias(), name);
			// A signer holding no certificate is compared and hashed too
			assertNotEquals(new SignerCertImpl(), signer, name);
			// A set of size 2 shows that equals and hashCode both work when one side holds no
			// certificate.
			assertEquals(2, new HashSet<SignerCert>(List.of(signer, new SignerCertImpl())).size(), name);
		}
	}

	@Test
	void unreadableSignerCertFileThrows() throws Exception
	{
		Files.writeString(m_Dir.resolve("bad.pem"), "not a certificate");
		Files.createFile(m_Dir.resolve("empty.pem"));
		// missing.pem is never created, so it covers the case of a file that does not exist.
		for (String name : new String[] { "bad.pem", "empty.pem", "missing.pem" })
		{
			assertThrows(TMClientLibException.class, () -> TMClientFactory.createSignerCertFromFile(m_Dir.toString(), name), name);
		}
	}
}
