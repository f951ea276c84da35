/*
 * Builds test certificates. keys gives a 1024-bit RSA pair through CertTools. selfSigned calls
 * CertTools.generateSelfSignedCert with a validity window from one day before now to one day
 * after. issue builds a certificate signed with a_CAKey under a_CA's subject, with the same window
 * and an authority key identifier taken from a_CA. A subject alternative name extension is added
 * only when SANs are given.
 */
package com.jaltatia.mgmt.trust.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates for the tests: a self-signed CA from CertTools and certificates it issues, with
 * subject alternative names when given.
 */
public class TestCerts
{
	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	public static final long DAY = 86400000L;

	public static KeyPair keys() throws Exception
	{
		return CertTools.genKeys("1024", "RSA");
	}

	public static X509Certificate selfSigned(String a_DN, KeyPair a_Keys) throws Exception
	{
		long now = System.currentTimeMillis();
		// The window starts a day back, so the certificate is already valid even when clocks
		// differ slightly.
		return CertTools.generateSelfSignedCert(a_DN, a_Keys, new Date(now - DAY), new Date(now + DAY), true,
				"SHA256withRSA");
	}

	public static X509Certificate issue(String a_DN, KeyPair a_Keys, X509Certificate a_CA, PrivateKey a_CAKey,
			GeneralName... a_Sans) throws Exception
	{
		long now = System.currentTimeMillis();
		// The serial number is the current time in milliseconds.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(a_CA, BigInteger.valueOf(now),
				new Date(now - DAY), new Date(now + DAY), new X500Name(a_DN), a_Keys.getPublic());
		// The authority key identifier is non-critical and is taken from a_CA's public key.
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(a_CA));
		// With no SANs the extension is left out, not written as empty.
		if (a_Sans.length > 0)
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(a_Sans));
		// The signer is built from a_CAKey with SHA256withRSA, so the CA key must be RSA.
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(a_CAKey)));
	}
}
