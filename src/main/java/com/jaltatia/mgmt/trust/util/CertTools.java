package com.jaltatia.mgmt.trust.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate helpers of the trust client: key pairs, self-signed certificates and reading parts
 * of a certificate.
 */
public class CertTools
{
	private static final String[] GENERAL_NAME_TYPES = { "otherName", "rfc822Name", "dNSName", "x400Address",
			"directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	/**
	 * @param a_KeySize key size in bits, as text.
	 * @param a_KeyAlg key algorithm, such as RSA.
	 */
	public static KeyPair genKeys(String a_KeySize, String a_KeyAlg)
		throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance(a_KeyAlg);
		generator.initialize(Integer.parseInt(a_KeySize.trim()));
		return generator.generateKeyPair();
	}

	/**
	 * Makes a certificate for a_Keys signed by its own private key, valid from a_From to a_To, with
	 * subject and authority key identifiers and, for a CA, basic constraints.
	 */
	public static X509Certificate generateSelfSignedCert(String a_DN, KeyPair a_Keys, Date a_From, Date a_To,
			boolean a_IsCA, String a_SigAlg) throws GeneralSecurityException, IOException, OperatorCreationException
	{
		X500Name name = new X500Name(a_DN);
		BigInteger serial = BigInteger.valueOf(System.currentTimeMillis()).shiftLeft(16)
				.or(BigInteger.valueOf(System.nanoTime() & 0xFFFF));
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, a_From, a_To, name,
				a_Keys.getPublic());
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(a_Keys.getPublic()));
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(a_Keys.getPublic()));
		if (a_IsCA)
		{
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(a_SigAlg).build(a_Keys.getPrivate())));
	}

	/**
	 * @return the value of the first a_Part (such as CN) of the distinguished name, or null.
	 */
	public static String getPartFromDN(String a_DN, String a_Part)
	{
		if (a_DN == null || a_Part == null)
			return null;
		try
		{
			List<Rdn> rdns = new LdapName(a_DN).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--)
			{
				if (rdns.get(i).getType().equalsIgnoreCase(a_Part))
					return rdns.get(i).getValue().toString();
			}
		}
		catch (InvalidNameException e)
		{
			return null;
		}
		return null;
	}

	/**
	 * @return the subject alternative names as "type=value" pairs joined by commas, such as
	 *         "dNSName=host.example,iPAddress=127.0.0.1", or null when there are none.
	 */
	public static String getSubjectAlternativeName(X509Certificate a_Cert)
	{
		Collection<List<?>> names;
		try
		{
			names = a_Cert.getSubjectAlternativeNames();
		}
		catch (GeneralSecurityException e)
		{
			return null;
		}
		if (names == null)
			return null;
		StringBuilder result = new StringBuilder();
		for (List<?> name : names)
		{
			int type = (Integer) name.get(0);
			if (result.length() > 0)
				result.append(',');
			result.append(GENERAL_NAME_TYPES[type]).append('=').append(name.get(1));
		}
		return result.toString();
	}

	/**
	 * @return the URIs named by the certificate's CRL distribution points, or null when it has
	 *         none.
	 */
	public static List<String> getCRLDistPoint(X509Certificate a_Cert) throws IOException
	{
		byte[] extension = a_Cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extension == null)
			return null;
		List<String> uris = new ArrayList<String>();
		for (DistributionPoint point : CRLDistPoint.getInstance(ASN1OctetString.getInstance(extension).getOctets())
				.getDistributionPoints())
		{
			DistributionPointName name = point.getDistributionPoint();
			if (name != null && name.getType() == DistributionPointName.FULL_NAME)
			{
				for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames())
				{
					if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier)
						uris.add(generalName.getName().toString());
				}
			}
		}
		return uris;
	}

	public static byte[] getSubjectKeyId(X509Certificate a_Cert) throws IOException
	{
		byte[] extension = a_Cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if (extension == null)
			return null;
		return SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getKeyIdentifier();
	}

	public static byte[] getAuthorityKeyId(X509Certificate a_Cert) throws IOException
	{
		byte[] extension = a_Cert.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (extension == null)
			return null;
		return AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getKeyIdentifier();
	}

	/**
	 * @return true when the certificate names itself as issuer and its own key verifies it.
	 */
	public static boolean isSelfSigned(X509Certificate a_Cert)
	{
		if (!a_Cert.getSubjectX500Principal().equals(a_Cert.getIssuerX500Principal()))
			return false;
		try
		{
			a_Cert.verify(a_Cert.getPublicKey());
			return true;
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}
}
