package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.util.CertTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * 
 * The class implements the @link {@link SignerCert} inteface. This class is
 * repsonsible for getting/Settings Cert Details from different sources. Once
 * the data is set, the signer object can be helpfu in writing it to a
 * Truststore.
 * <p>
 * Note: Users should use the {@link TMClientFactory} class to get the right
 * instances of this class
 * </p>
 * 
 */

public class SignerCertImpl implements SignerCert {

	/**
	 * Changing this value makes serialized forms written under the old value unreadable.
	 */
	private static final long serialVersionUID = -734047475839968617L;
	private static Logger logger = LogEventCode.getLogger();
	private static String BLANK = "";

	/**
	 * Holds the Base64 text and the fingerprint of m_X509Cert; setX509CertData updates both
	 * together.
	 */
	private SignerCertData m_SignerCertData = null;
	private X509Certificate m_X509Cert = null;
	private TMStoreDetails m_StoreDetails = new TMStoreDetails();

	public SignerCertImpl() {
		m_SignerCertData = new SignerCertData();
	}

	/**
	 * The boolean from setCertData is not checked, so text that fails to parse leaves an empty
	 * signer and throws nothing.
	 */
	public SignerCertImpl(String certBase64Text) {
		m_SignerCertData = new SignerCertData();
		setCertData(certBase64Text);
	}

	/**
	 * Creates an empty signer; the arguments are ignored.
	 * @deprecated
	 * @param scepServerURL
	 * @param scepServerCAID
	 * @param caFingerPrint
	 */
	@Deprecated
	public SignerCertImpl(String scepServerURL, String scepServerCAID, String caFingerPrint) {
		m_SignerCertData = new SignerCertData();
	}

	/**
	 * On failure, the data stays empty and m_X509Cert stays null.
	 */
	public SignerCertImpl(X509Certificate x509Certificate) {
		m_SignerCertData = new SignerCertData();
		setX509CertData(x509Certificate);
	}

	/**
	 * Reads the first certificate in the file, in any encoding CertificateFactory accepts. Any
	 * failure, including an empty file, becomes a TMClientLibException that carries only the
	 * message.
	 */
	public SignerCertImpl(File f) throws TMClientLibException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {

			fis = new FileInputStream(f);
			bis = new BufferedInputStream(fis);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// A zero-length file skips parsing, so m_SignerCertData stays null and the next check
			// reports it.
			if (bis.available() > 0) {

				X509Certificate x509cert = (X509Certificate) cf
						.generateCertificate(bis);
				m_SignerCertData = new SignerCertData();
				setX509CertData(x509cert);
			}
			// m_SignerCertData is assigned only in the branch above, so null here means nothing
			// was read.
			if (m_SignerCertData == null) {
				throw new TMClientLibException("EMPTY FILE");
			}

		} catch (Exception e) {
			throw new TMClientLibException(e.getMessage());
		} finally {
			try {
				if (null != fis) {
					fis.close();
				}
				if (null != bis) {
					bis.close();
				}
			} catch (IOException e) {
				throw new TMClientLibException(e.getMessage());
			}
		}

	}

	@Override
	public String getCAFingerPrint() {
		return (m_SignerCertData.getCAFingerPrint());
	}

	@Override
	public String getCertData() {
		return m_SignerCertData.getCertBase64Text();
	}

	@Override
	public String getCertInfo() {
		// get the Cert Data
		getX509CertData();
		// Returns the issuer and subject on two lines joined by CRLF, or the empty string when no
		// certificate is held.
		if (m_X509Cert != null) {
			return "Issuer: " + m_X509Cert.getIssuerDN().toString()
					+ "\r\nSubject: " + m_X509Cert.getSubjectDN().toString();
		} else {
			return BLANK;
		}

	}

	@Override
	public String getSCEPCAID() {
		return m_SignerCertData.getSCERSrvrCAID();
	}

	@Override
	public String getSCEPURL() {
		return m_SignerCertData.getSCEPSrvrURL();
	}

	@Override
	public void setCAFingerPrint(String caFingerPrint) {
		m_SignerCertData.setCAFingerPrint(caFingerPrint);
	}

	/**
	 * Always returns true; the value is not checked.
	 */
	@Override
	public boolean setSCEPCAID(String scepCAID) {
		m_SignerCertData.setSCERSrvrCAID(scepCAID);
		return true;
	}

	@Override
	public boolean setSCEPURL(String scepURL) {
		m_SignerCertData.setSCEPSrvrURL(scepURL);
		return true;
	}

	@Override
	public String getRefName() {
		return m_SignerCertData.getRefName();
	}

	@Override
	public void setRefName(String refName) {

		m_SignerCertData.setRefName(refName);
	}

	@Override
	public X509Certificate getX509CertData() {
		return this.m_X509Cert;
	}

	/**
	 * Stores the DER encoding as Base64 text, keeps the certificate, and sets the CA fingerprint
	 * to the hex SHA-1 of that encoding. Any exception, including one from a null argument, is
	 * logged and returns false. If the fingerprint step fails, the text and certificate are
	 * already updated.
	 */
	@Override
	public boolean setX509CertData(X509Certificate x509Cert) {
		try {
			byte[] x509byteArray = x509Cert.getEncoded();
			byte[] base64byteArray = Base64.encode(x509byteArray);
			String byteArrayStr = new String(base64byteArray);
			this.m_SignerCertData.setCertBase64Text(byteArrayStr);
			m_X509Cert = x509Cert;
			this.m_SignerCertData.setCAFingerPrint(getFingerprintAsString(m_X509Cert));

			return true;
		} catch (Exception e) {
			logger
					.error("Exception:SignerCertImpl:setX509CertData >> "
							+ e.toString() + "Extra message : "
							+ e.getMessage());

		}
		return false;
	}

	@Override
	public boolean setCertData(String certData) {
		// Null or blank input returns false and changes nothing.
		if (certData != null && certData.trim().length() > 0) {

			// Check to see if the certData is in PEM format
			// if not, add the prefix and suffix and add the line separator in
			// the certData
			String certPEM = null;
			certData = certData.trim();
			// Bare Base64 is wrapped in PEM markers so the factory can parse it. Text that already
			// starts with the BEGIN marker is passed as is.
			if (!certData.startsWith("-----BEGIN CERTIFICATE-----")) {
				certPEM = "-----BEGIN CERTIFICATE-----"
						+ System.getProperty("line.separator") + certData
						+ System.getProperty("line.separator")
						+ "-----END CERTIFICATE-----"
						+ System.getProperty("line.separator");
			} else {
				certPEM = certData;
			}

			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(certPEM
						.getBytes());
				CertificateFactory cf = CertificateFactory
						.getInstance("X.509");
				X509Certificate x509 = (X509Certificate) cf
						.generateCertificate(bais);

				bais.close();
				// Success depends on setX509CertData, so a parsed certificate that cannot be
				// re-encoded still returns false.
				return setX509CertData(x509);
			} catch (CertificateException e) {
				logger
						.error("SignerCertImpl:getX509CertData >> "
								+ e.toString() + "Extra message : "
								+ e.getMessage());
			} catch (IOException e) {
				logger
						.error("SignerCertImpl:getX509CertData >> "
								+ e.toString() + "Extra message : "
								+ e.getMessage());
			}
		}
		return false;
	}

	@Override
	public SignerCertData getSignerCertData() {
		return m_SignerCertData;
	}

	@Override
	public boolean setSignerCertData(SignerCertData a_CertData) {
		// Text in the new data is parsed first. If that fails, the old data is kept and false is
		// returned.
		if (a_CertData.getCertBase64Text() != null
				&& a_CertData.getCertBase64Text().length() > 0) {
			if (setCertData(a_CertData.getCertBase64Text()) == false)
				return false;
			a_CertData.setCAFingerPrint(getCAFingerPrint());
		}
		// The parsed certificate stays in m_X509Cert and its fingerprint is copied into a_CertData;
		// a_CertData keeps its own text. With no text, the data is replaced and the certificate
		// held before stays.
		this.m_SignerCertData = a_CertData;
		return true;
	}

	/**
	 * An alias that was set explicitly and is not blank is returned unchanged.
	 */
	@Override
	public String generateUniqueAlias() {
		// If Alias has been manually Set.. Lets return That
		if (getSignerCertData() != null
				&& getSignerCertData().getSignerCertAlias() != null
				&& !getSignerCertData().getSignerCertAlias().trim().isEmpty())
			return getSignerCertData().getSignerCertAlias();

		// Takes the first 24 hex characters, which is 12 of the 20 fingerprint bytes, or 96 bits.
		return getCAFingerPrint().substring(0, 24);
	}

	/**
	 * Returns the Authority key Id
	 * @return Authority Key Id
	 * @deprecated Method no longer supported
	 */
	@Override
	@Deprecated
	public byte[] getAuthorityKeyId() {
		try {
			return CertTools.getAuthorityKeyId(this.m_X509Cert);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the subject key Id
	 * @return Subject Key Id
	 * @deprecated Method no longer supported
	 */
	@Override
	@Deprecated
	public byte[] getSubjectKeyID() {
		try {
			return CertTools.getSubjectKeyId(this.m_X509Cert);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Checks whether the INSTANCE is Issued by the specified certificate
	 * 
	 * @param x509Cert
	 *            The Certificate
	 * 
	 * @return True - if the Signer (Instance) is Issued By the specified
	 *         Certificate otherwise false
	 * @deprecated Method no longer supported
	 */
	@Override
	@Deprecated
	public boolean isIssuedBy(X509Certificate x509Cert) {
		// Compares this certificate's authority key id with the given certificate's subject key
		// id. Arrays.equals also treats two nulls as equal.
		byte[] caCertSKeyId = null;
		byte[] certAKeyId = null;

		try {
			certAKeyId = CertTools.getAuthorityKeyId(this.m_X509Cert);
			caCertSKeyId = CertTools.getSubjectKeyId(x509Cert);
		} catch (IOException e) {
			return false;
		}

		logger.info("isIssuedBy: Authority KeyID = "
				+ Arrays.toString(certAKeyId));
		logger.info("isIssuedBy: ToCheck SKeyID  = "
				+ Arrays.toString(caCertSKeyId));

		if (Arrays.equals(certAKeyId, caCertSKeyId)) {
			logger.info("isIssuedBy: return true");
			return true;
		}
		logger.info("isIssuedBy: return false");
		return false;
	}

	/**
	 * @deprecated Method no longer supported.
	 */
	@Deprecated
	public URL getCRLDistPoint() {
		// Returns the first non-null distribution point as a URL, or null when there is none. A
		// malformed URL is an IOException, so it is logged and null is returned.
		URL crlDistPoint = null;
		try {
			List<String> distributionPointList = CertTools
					.getCRLDistPoint(this.m_X509Cert);
			if (distributionPointList != null) {
				Iterator<String> iterator = distributionPointList.iterator();
				while (iterator.hasNext()) {
					String crlDP = iterator.next();
					if (crlDP != null) {
						crlDistPoint = new URL(crlDP);
						break;
					}
				}

			}

		} catch (IOException e) {
			logger.error("Error while fetching the distribution Point of the CA", e);
		}

		return crlDistPoint;
	}

	/**
	 * Check if Signer (i.e. Instance) is Self - Signed / Trust Anchor
	 * 
	 * @return True if the instance is self-signed otherwise false
	 * @deprecated Method no longer supported
	 */
	@Override
	@Deprecated
	public boolean isSelfSigned() {
		return CertTools.isSelfSigned(this.m_X509Cert);
	}

	/**
	 * Method to check if the certificate is nearing validaty period
	 * 
	 * @param a_Percentage
	 *            The percentage of time remaining Assuming that the NotAfter
	 *            Date of this signer is before the current date - then, if the
	 *            percentate specified is 10 (as an example) this method returns
	 *            true if the current time is beyong the 90 percentile (of the
	 *            cert validtiy duration). Similarly, we can check for other
	 *            percentages also
	 * @return True if the certificate has expired or less than the given
	 *         percentage of its validity period remains
	 * @deprecated Method no longer supported.
	 */
	@Deprecated
	public boolean isExpiring(int a_Percentage) {
		// Example: with 1000 minutes of validity and 50 remaining, 5 percent is left, so
		// a_Percentage 10 returns true. Integer division drops partial minutes and percents.
		long endTime = m_X509Cert.getNotAfter().getTime();
		long startTime = m_X509Cert.getNotBefore().getTime();
		long curTime = System.currentTimeMillis();
		long lifeSpanInMins = (endTime - startTime) / 1000 / 60;
		logger.info("isExpiring:endTime = " + endTime);
		logger.info("isExpiring:startTime = " + startTime);
		logger.info("isExpiring:curTime = " + curTime);
		logger.info("isExpiring:lifeSpanInMins = " + lifeSpanInMins);
		if (curTime >= endTime) {
			return true;
		}
		long lifeSpanRemainingInMins = (endTime - curTime) / 1000 / 60;
		long percentLifeLeft = lifeSpanRemainingInMins * 100 / lifeSpanInMins;
		logger.info("isExpiring:lifeSpanRemainingInMins = "
				+ lifeSpanRemainingInMins);
		logger.info("isExpiring:percentLifeLeft = " + percentLifeLeft);
		logger.info("isExpiring:percentToCheck = " + a_Percentage);

		if (percentLifeLeft < a_Percentage) {
			return true;
		}

		return false;
	}

	/**
	 * Method to check if the passed certificate is one and the same as the certificate represented by this signer
	 * @param certToCompare - Signer Cert
	 * @return True if the certificates match else false
	 * @deprecated Method no longer supported
	 */
	
	@Override
	@Deprecated
	public boolean isIdentical(SignerCert certToCompare) {
		// Compared without regard to case, so hex fingerprints in either case match.
		return (getCAFingerPrint().equalsIgnoreCase(certToCompare		.getCAFingerPrint()));
	}

	@Override
	public TMStoreDetails getStoreDetails() {
		return m_StoreDetails;
	}

	@Override
	public void setStoreDetails(TMStoreDetails a_Store) {
		m_StoreDetails = a_Store;
	}

	/**
	 * Method to return a String representation of the certificate finger print
	 * 
	 * @param cert
	 * @return String representation of the certificate finger print
	 */
	private static String getFingerprintAsString(X509Certificate cert)
			throws TMClientLibException {

		if (cert == null) {
			return null;
		}

		try {

			// The SHA-1 digest of the DER encoding is 20 bytes, which Hex.encode turns into 40
			// lowercase characters.
			byte[] res = generateSHA1Fingerprint(cert.getEncoded());

			return new String(Hex.encode(res));

		} catch (CertificateEncodingException e) {
			throw new TMClientLibException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the 20-byte SHA-1 digest of ba. Each call gets its own MessageDigest, so no digest
	 * state is shared between callers.
	 */
	public static byte[] generateSHA1Fingerprint(byte[] ba)
			throws TMClientLibException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");

			return md.digest(ba);
		} catch (NoSuchAlgorithmException nsae) {

			throw new TMClientLibException(nsae.getMessage(), nsae);

		}
	}

	/**
	 * Equality follows the held X509Certificate, matching hashCode, and any SignerCert
	 * implementation can compare equal. Signers holding no certificate are equal to each other.
	 */
	@Override
    public boolean equals(Object obj)
    {
       if (obj == null) {
          return false;
       }
       if (!(obj instanceof SignerCert)) {
          return false;
       }
       X509Certificate otherCert = ((SignerCert)obj).getX509CertData();
       X509Certificate thisCert = getX509CertData();
       return Objects.equals(thisCert, otherCert);
    }
		
	@Override
	public int hashCode() {		
		return Objects.hashCode(getX509CertData());
	}


	
}
