/*
 * Implements a Java KeyStore provider over PEM text that holds at most one private key plus any
 * number of X.509 certificates. engineLoad parses a stream of PEM objects into three tables:
 * private keys and certificates are each keyed by an index string, and an alias table maps names
 * to those indexes. engineStore writes the key, encoded by the algorithm string chosen at
 * construction, followed by its chain, or writes every certificate when there is no key.
 * getCertificateChain links the key to its certificate by key comparison, then climbs by authority
 * key identifier or by issuer name with a signature check. Key, chain and delete operations depend
 * on that method; the nested subclasses only choose the store encoding.
 */
package com.jaltatia.mgmt.trust.crypto;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.style.X500NameTokenizer;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * The three tables share index strings: the private key always sits under "ZERO", certificates
 * under "1", "2" and so on, and an alias is a key entry or a certificate entry depending on which
 * table holds its index.
 */
public class TMPEMKeyStore extends KeyStoreSpi {
	/**
	 * When true, every engine method logs its name through prompt; it is static and not final, so
	 * it applies to all instances at once.
	 */
	private static boolean DEBUG = false;
	/**
	 * The only alias a private key is ever stored under; key and chain lookups fall back to it
	 * when the given alias is unknown.
	 */
	private static String DEFAULT_ALIAS = "tm_default_key_alias";
	/**
	 * engineLoad rejects a second key and engineSetKeyEntry deletes the old one before inserting,
	 * so this table holds at most one entry, under index "ZERO".
	 */
	private Hashtable<String, PrivateKey> m_pvtKeys = new Hashtable<String, PrivateKey>();	// there will be only one private key really
	/**
	 * Keys are decimal strings: a new index starts at size plus one and is bumped past taken
	 * values, so deletions can leave gaps but never reuse a live index.
	 */
	private Hashtable<String, X509Certificate> m_setOfCerts = new Hashtable<String, X509Certificate>();;
	/**
	 * Values are indexes into m_pvtKeys or m_setOfCerts; putting an alias that already exists
	 * replaces its old index.
	 */
	private Hashtable<String, String> m_aliasToIdxMap =  new Hashtable<String, String>();	; // Maps both private keys and certs to this alias table
	/**
	 * Holds the parser from the most recent engineLoad; each load replaces it.
	 */
	private PEMParser m_PEMReader = null;
	/**
	 * Selects how engineStore writes the key: null writes it unencrypted, a value starting with
	 * "PEM-PKCS8" writes PKCS#8, and any other value is handed to JcePEMEncryptorBuilder as a
	 * traditional PEM cipher name.
	 */
	private String m_KeyAlgorithm = null;
	// PEM key encryption needs algorithms only BouncyCastle provides (OpenSSL PBKDF, AES/CBC/PKCS7Padding)
	private static final Provider s_BCProvider = new BouncyCastleProvider();
	
	/**
	 * Shared sink for prompt output.
	 */
	private static Logger logger = LogEventCode.getLogger(); 

	/**
	 * Leaves m_KeyAlgorithm null, so engineStore writes the private key without encryption.
	 */
	public TMPEMKeyStore() {
		if (DEBUG) TMPEMKeyStore.prompt("TMPEMKeyStore()", null);
	}

	public TMPEMKeyStore(String keyAlgorithm) {
		if (DEBUG) TMPEMKeyStore.prompt("TMPEMKeyStore()", null);
		this.m_KeyAlgorithm = keyAlgorithm;
	}

	/**
	 * Writes one info line per call; a null message is logged as "Invoked".
	 */
	static void prompt(String method, String message) {
		if (message == null) message = "Invoked";
		
		logger.info("TMPEMKeyStore." + method + " -> " + message);
	}
	
	/**
	 * Returns the value of the first DN component of the given type, matched ignoring case, or
	 * null when either argument is null or nothing matches. Example: dn "CN=server, O=Example"
	 * with dnpart "o" becomes the prefix "o=", the token "O=Example" is longer than two characters
	 * and its prefix matches, so "Example" is returned.
	 */
	public static String getPartFromDN(String dn, String dnpart) {
		
		String part = null;
		
		if (dn != null && dnpart != null) {
		
			// Appending "=" makes the prefix test match whole attribute types, so "C" cannot match
			// a "CN=" component.
			dnpart += "=";
		
			X500NameTokenizer xt = new X500NameTokenizer(dn);
		
			while (xt.hasMoreTokens()) {
				String rdn = xt.nextToken().trim();
				// A component that is only the prefix, such as "CN=", is skipped because it must
				// be strictly longer than the prefix.
				if (rdn.length() > dnpart.length()) {
					if (rdn.substring(0, dnpart.length()).equalsIgnoreCase(dnpart)) {
						part = rdn.substring(dnpart.length());
						break;
					}
				}
			}
		}
		return part;
	}

    /**
     * Derives a display alias from the subject, trying CN, then O, then OU, and finally
     * "CA_unknown" plus the current millisecond; certificates with the same CN yield the same
     * alias.
     */
    private String createX509CertAlias(X509Certificate cert) {
        String subjectDN = cert.getSubjectDN().toString();
        
        String certfriendly = TMPEMKeyStore.getPartFromDN(subjectDN, "CN");
        if (certfriendly == null)
        	certfriendly = TMPEMKeyStore.getPartFromDN(subjectDN, "O");
        if (certfriendly == null)
        	certfriendly = TMPEMKeyStore.getPartFromDN(subjectDN, "OU");
        	
        if (certfriendly == null)
        	certfriendly = "CA_unknown" + System.currentTimeMillis();
        
        return certfriendly;
    }    

    /**
     * Computes the subject key identifier from the public key itself rather than reading the
     * certificate's extension; any failure becomes an unchecked RuntimeException that aborts the
     * chain search in progress.
     */
    private SubjectKeyIdentifier createSubjectKeyId(PublicKey pubKey) {
        try {
            return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pubKey);
            
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new RuntimeException ("error creating key");
        }
    }    

    // RSA keys match on the modulus; other key types (EC, DSA) on a signature the certificate's key verifies
    private static boolean keyMatches(PrivateKey pvtKey, PublicKey pubKey) {
        if (pvtKey instanceof RSAKey)
            return (pubKey instanceof RSAKey) && ((RSAKey)pvtKey).getModulus().equals(((RSAKey)pubKey).getModulus());
        try {
            // An EC key gives "SHA256withECDSA" and a DSA key "SHA256withDSA"; the signed bytes
            // are arbitrary, since only whether the certificate key verifies the signature
            // matters, and any unavailable algorithm or mismatched key type counts as no match.
            String alg = "SHA256with" + ("EC".equals(pvtKey.getAlgorithm()) ? "ECDSA" : pvtKey.getAlgorithm());
            Signature signer = Signature.getInstance(alg);
            signer.initSign(pvtKey);
            signer.update(pubKey.getEncoded());
            byte[] sig = signer.sign();
            signer.initVerify(pubKey);
            signer.update(pubKey.getEncoded());
            return signer.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
    
	/**
	 * Returns the certificates from the key's own certificate toward the root, or null when no
	 * stored certificate matches the key. Each step finds the issuer by authority key identifier
	 * first and by issuer name with signature check second; the walk ends at a self-signed
	 * certificate, when no issuer is found, or when a certificate resolves to itself.
	 */
	private List<X509Certificate> getCertificateChain(PrivateKey pvtKey) {
		
		if (DEBUG) TMPEMKeyStore.prompt("PRIVATE getCertificateChain()", null);
		
		Enumeration<X509Certificate> setOfCerts;
		X509Certificate certForPvtKey = null;
		List<X509Certificate> chainOfCerts = new ArrayList<X509Certificate> ();
 
		// FIRST WE NEED TO FIND THE CERT THAT GIVES WAY TO THIS PRIV KEY
		
		setOfCerts = this.m_setOfCerts.elements();
		// Only the first certificate whose public key matches is used as the chain start;
		// Hashtable order decides which one if several match.
		while (setOfCerts.hasMoreElements()) { 
			X509Certificate x509Cert = setOfCerts.nextElement();
			if (keyMatches(pvtKey, x509Cert.getPublicKey())) {
				certForPvtKey= x509Cert;
				break;
			}
		}
		
		if (certForPvtKey != null) {
			// WE FOUND THE CERT FOR THIS KEY!
			
			chainOfCerts.add(certForPvtKey);
			if (DEBUG) TMPEMKeyStore.prompt("PRIVATE getCertificateChain()", "PUT Certificate: " + certForPvtKey.getSubjectDN());
			
			
			//NOW LOOP AND OBTAIN THE INDIVIDUAL CERTS UNTIL THE CHAIN IS DONE
			// THIS ALGO IS A BIT LACKING BUT WORKS THANKS TO THE PEM STORE BEING RATHER FLAT AND UN-STRUCTURED!

			while(certForPvtKey != null) {
				
				X509Certificate x509c = certForPvtKey;
				X509Certificate nextCert = null;
					
				// The extension value is a DER OCTET STRING wrapping the extension's own DER, so
				// it is unwrapped once to get the inner bytes and again to parse the
				// AuthorityKeyIdentifier sequence.
				byte[] authKeyIDDER = x509c.getExtensionValue(Extension.authorityKeyIdentifier.getId());
				if ( authKeyIDDER != null ) {
					try {
						ASN1InputStream authKeyIDStream = new ASN1InputStream(authKeyIDDER);
						byte[] authKeyIDBytes = ((ASN1OctetString) authKeyIDStream.readObject()).getOctets();
						authKeyIDStream = new ASN1InputStream(authKeyIDBytes);
			            AuthorityKeyIdentifier authKeyID =
			                AuthorityKeyIdentifier.getInstance((ASN1Sequence) authKeyIDStream.readObject());
			            
						if ( authKeyID.getKeyIdentifier() != null ) {
							setOfCerts = this.m_setOfCerts.elements();
							while (setOfCerts.hasMoreElements()) { 
								X509Certificate x509Cert = setOfCerts.nextElement();
								// Both identifiers are compared as hex strings; the loop does not
								// break, so when several certificates match, the last one
								// enumerated wins.
								String name = new String(Hex.encode(createSubjectKeyId(x509Cert.getPublicKey()).getKeyIdentifier()));
								String authKeyIDStr = new String(Hex.encode(authKeyID.getKeyIdentifier()));
								if (DEBUG) TMPEMKeyStore.prompt("To be chained cert->AuthKeyID: " + authKeyIDStr, " SubjectKeyID:" + name);
								if ( authKeyIDStr.equals(name)) {
									nextCert = x509Cert;
								}
							}
						}
					} catch (IOException e) {
						// A malformed extension ends chain building with an unchecked exception
						// instead of falling back to name matching.
						throw new RuntimeException (e.toString());
					}
				}

				// Name matching runs only when the extension is absent, has no key identifier, or
				// names no stored certificate.
				if (nextCert == null) {
					
				    Principal prevIssuer = x509c.getIssuerDN();
				    Principal prevSubject = x509c.getSubjectDN();
				    
				    if (prevIssuer.equals(prevSubject)) {
				    	// its self signed
				    } else {
				    	setOfCerts = this.m_setOfCerts.elements();
						while (setOfCerts.hasMoreElements()) { 
							X509Certificate x509Cert = setOfCerts.nextElement();
						    Principal newSubject = x509Cert.getSubjectDN();
						    
						    if (newSubject.equals(prevIssuer)) {
						    	// temp hack to verify sig
						    	try {
						    		// A subject match alone is not enough: the candidate is taken
						    		// only if its public key verifies this certificate's
						    		// signature, so same-named issuers with different keys are
						    		// skipped.
						    		x509c.verify(x509Cert.getPublicKey());
						    		nextCert = x509Cert;
						    		break;
						    	} catch (Exception e) {				    		
						    		// check next cert on list as sig check failed for this one
						    	}
						    }
						}							    	
				    }
				}
				
				if (nextCert != null) {
					// A self-signed root whose authority key identifier matches its own key
					// resolves to itself; this check stops the walk there instead of adding it
					// again.
					if (nextCert != certForPvtKey) {
						chainOfCerts.add(nextCert);
						if (DEBUG) TMPEMKeyStore.prompt("PRIVATE getCertificateChain()", "PUT Certificate: " + nextCert.getSubjectDN());
						certForPvtKey = nextCert;
						nextCert = null;
					}
					else certForPvtKey = null;
				}
				else certForPvtKey = null;
  
			}
			
			return chainOfCerts;
		}
		
		return null;
	}

	/**
	 * The password is ignored because keys are held decrypted from load time; a null or unknown
	 * alias falls back to the default alias, so any alias returns the single key when one exists.
	 */
	public Key engineGetKey(String alias, char[] pwd)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetKey(String, char)", null);
		
		PrivateKey retKeyObj = null;
		String keyIndx = null;
 
		if (alias != null) keyIndx = m_aliasToIdxMap.get(alias);
		if (keyIndx == null) keyIndx = m_aliasToIdxMap.get(DEFAULT_ALIAS);
		
		if (keyIndx != null) retKeyObj = m_pvtKeys.get(keyIndx);
		
		return retKeyObj;
	}

	/**
	 * Returns the chain as an array, or null when there is no private key or no certificate
	 * matches it.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetCertificateChain(String)", null);
		
		// Even a known alias naming a trusted certificate yields the private key's chain; the
		// alias never selects a different chain.
		boolean makeChain = false;
		Certificate[] retChain = null;
		
		if (alias != null) makeChain = m_aliasToIdxMap.containsKey(alias);
		if (makeChain == false) {
			makeChain = m_aliasToIdxMap.containsKey(DEFAULT_ALIAS);
			alias = DEFAULT_ALIAS;
		}
		
		// the chain is the private key's; a store holding only certificates has none
		if (makeChain && m_aliasToIdxMap.containsKey(DEFAULT_ALIAS)) {
			List<X509Certificate> certs = getCertificateChain(m_pvtKeys.get(m_aliasToIdxMap.get(DEFAULT_ALIAS)));
			if (certs != null) { 
				retChain = new Certificate[certs.size()];
				for (int i = 0; i != retChain.length; i++) {
					retChain[i] = certs.get(i);
				}
			}
		}
		return retChain;
	}

	/**
	 * A known alias returns the certificate at its index; the default alias maps to "ZERO", a key
	 * index, so asking for it returns null rather than the key's certificate.
	 */
	public Certificate engineGetCertificate(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetCertificate(String)", null);
		
		Certificate retCertObj = null;
		String certIndx = null;
		
		if (alias != null) certIndx = m_aliasToIdxMap.get(alias);
		if (certIndx == null) {
			
			// an unknown alias names the private key's certificate, as in engineGetKey; without a key there is none
			if (m_pvtKeys.size() > 0) {
				PrivateKey key = m_pvtKeys.get(m_aliasToIdxMap.get(DEFAULT_ALIAS));
				List<X509Certificate> chain = getCertificateChain(key);
				// Element 0 of the chain is the certificate whose key matches the private key.
				if (chain != null) retCertObj = chain.get(0);
			}
			
		} else {
			retCertObj = m_setOfCerts.get(certIndx);
		}
		
		return retCertObj;
	}

	/**
	 * No dates are stored, so each call returns the current time.
	 */
	public Date engineGetCreationDate(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetCreationDate(String) - I always give today's date....ha ha ha", null);
		return new Date();
	}

	/**
	 * Includes the default alias when a key is present, plus one alias per stored certificate.
	 */
	public Enumeration<String> engineAliases() {
		if (DEBUG) TMPEMKeyStore.prompt("engineAliases()", null);
		return m_aliasToIdxMap.keys();
	}

	public boolean engineContainsAlias(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineContainsAlias(String)", null);
		
		boolean bRetVal = false;
		
		if (alias != null) bRetVal = m_aliasToIdxMap.containsKey(alias);
		
		return bRetVal;
	}

	/**
	 * Counts aliases, not stored objects.
	 */
	public int engineSize() {
		if (DEBUG) TMPEMKeyStore.prompt("engineSize()", null);
		return m_aliasToIdxMap.size();
	}

	/**
	 * An alias is a key entry only when its index resolves in m_pvtKeys; a null alias is never
	 * one.
	 */
	public boolean engineIsKeyEntry(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineIsKeyEntry(String)", null);
		
		boolean bRetVal = false;
		
		if (alias != null) {
			String keyIdx = m_aliasToIdxMap.get(alias);
			if (keyIdx != null) bRetVal = m_pvtKeys.containsKey(keyIdx);
		}
		
		return bRetVal;
	}

	/**
	 * An alias is a certificate entry only when its index resolves in m_setOfCerts.
	 */
	public boolean engineIsCertificateEntry(String alias) {
		if (DEBUG) TMPEMKeyStore.prompt("engineIsCertificateEntry(String)", null);
		
		boolean bRetVal = false;
		
		if (alias != null) {
			String crtIdx = m_aliasToIdxMap.get(alias);
			if (crtIdx != null) bRetVal = m_setOfCerts.containsKey(crtIdx);
		}
		
		return bRetVal;
	}

	/**
	 * Finds the stored certificate equal to the argument, then an alias pointing at its index, or
	 * returns null. Both searches read a table's keys and elements in parallel, relying on a
	 * Hashtable enumerating both in the same order.
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetCertificateAlias(Certificate)", null);
		
		String retAlias = null;
		Certificate cert;
		String crtIdx;
		Enumeration<String> indexes;
		Enumeration<String> certIdxs;		
		Enumeration<X509Certificate> certs;
 		
		certs = this.m_setOfCerts.elements();
		indexes = this.m_setOfCerts.keys();
		
		while (certs.hasMoreElements()) { 
			cert = certs.nextElement();
			crtIdx = indexes.nextElement();
			
			if (cert.equals(certificate)) {
				
				Enumeration<String> aliases = m_aliasToIdxMap.keys();
				certIdxs = m_aliasToIdxMap.elements();
				
				String tmpIdx, alias;
				while (certIdxs.hasMoreElements()) {
					tmpIdx = certIdxs.nextElement();
					alias = aliases.nextElement();
					
					// Indexes are compared by reference; this matches because every store method
					// puts the same String instance into both tables.
					if (crtIdx == tmpIdx) {
						if (DEBUG) TMPEMKeyStore.prompt("engineGetCertificateAlias(Certificate)", "Found Cert Alias: " + alias);
						retAlias = alias;
						break;
					}
				}
				if (retAlias != null) break;
			}
		}
		
		return retAlias;
	}

	/**
	 * The alias is not consulted: the answer depends only on whether the store holds a key and
	 * whether it holds certificates.
	 */
	public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
		
		if ((entryClass == KeyStore.TrustedCertificateEntry.class) && (this.m_setOfCerts.size() > 0) && (this.m_pvtKeys.size() == 0)) 
			return true;
		else if ((entryClass == KeyStore.PrivateKeyEntry.class) && (this.m_pvtKeys.size() > 0))
			return true;
		else return false;
	}	
	
	/**
	 * Throws an unchecked RuntimeException, not KeyStoreException, so callers of KeyStore.getEntry
	 * receive it directly.
	 */
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		if (DEBUG) TMPEMKeyStore.prompt("engineGetEntry(String, ProtectionParameter)", null);
		
		throw new RuntimeException("operation not supported");
	}
	
	/**
	 * Accepts only password protection; a null protParam leaves pin null, which engineSetKeyEntry
	 * rejects for key entries. Private key and trusted certificate entries are delegated, secret
	 * key entries are refused, and any other entry class falls through with no effect.
	 */
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
		if (DEBUG) TMPEMKeyStore.prompt("engineSetEntry(String, Entry, ProtectionParameter)", null);
			
		char pin[] = null;
   		
		Certificate cert;
		PrivateKey key;	
		Certificate certChain[];
		
		if (entry == null) throw new KeyStoreException("Null Entry");

		if (protParam != null) {
			if (protParam instanceof KeyStore.PasswordProtection) {
				KeyStore.PasswordProtection pp = (KeyStore.PasswordProtection) protParam;
				pin = pp.getPassword();
				
			} else
				throw new KeyStoreException("Protection Mechanism not supported.");				
		}
		
		if (entry.getClass().equals(KeyStore.PrivateKeyEntry.class)) {
			key = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
			certChain = ((KeyStore.PrivateKeyEntry)entry).getCertificateChain();					
			this.engineSetKeyEntry(alias, key, pin, certChain);
		} else if (entry.getClass() == KeyStore.TrustedCertificateEntry.class) {
			cert = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
			this.engineSetCertificateEntry(alias, cert);
		} else if (entry.getClass() == KeyStore.SecretKeyEntry.class) {
			throw new KeyStoreException("Entry type not supported.");
		}
	}
	
	/**
	 * The given alias is not used for the key: the existing default entry, its key and its chain
	 * certificates are deleted first, then the new key goes under the default alias and index
	 * "ZERO", and the chain is added through the byte-array overload.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] pin, Certificate[] certificateChain) throws KeyStoreException {
		if (DEBUG) TMPEMKeyStore.prompt("engineSetKeyEntry(String, Key, char[], Certificate[])", null);		
		
		String index;
		
		if (key != null) {
			if (pin == null) throw new KeyStoreException("This Keystore requires password protection for private keys.");
			if (key instanceof PrivateKey == false) throw new KeyStoreException("Key type not supported.");
			if (certificateChain == null) throw new KeyStoreException("This Key Entry must be accompanied by a certificate chain certifying the corresponding public key.");
			
			this.engineDeleteEntry(DEFAULT_ALIAS);
			index = "ZERO";
			this.m_aliasToIdxMap.put(DEFAULT_ALIAS, index);
			m_pvtKeys.put(index, (PrivateKey)key);
		}
		
		this.engineSetKeyEntry(alias, new String(pin).getBytes(), certificateChain);
	}	
	
	/**
	 * Neither alias nor pin is used; each chain certificate gets an alias derived from its subject
	 * and is cast to X509Certificate. Example: with indexes "1" and "3" stored, size plus one
	 * gives "3", which is taken, so the index becomes "4".
	 */
	public void engineSetKeyEntry(String alias, byte[] pin, Certificate[] certificateChain) throws KeyStoreException {
		if (DEBUG) TMPEMKeyStore.prompt("engineSetKeyEntry(String, byte[], Certificate[])", null);
		
		if ((certificateChain == null) || (certificateChain.length == 0)) throw new KeyStoreException("Missing Certificate Chain.");
		
		String index;
		int chainLen = certificateChain.length;
		String storeAlias;
		
		for (int i = 0; i < chainLen; i++) {
			index = Integer.toString(m_setOfCerts.size() + 1);
			while (m_setOfCerts.containsKey(index)) index = Integer.toString(Integer.parseInt(index) + 1);
			storeAlias = this.createX509CertAlias((X509Certificate)certificateChain[i]);
			this.m_aliasToIdxMap.put(storeAlias, index);
			this.m_setOfCerts.put(index, (X509Certificate)certificateChain[i]);
		}
	}
	
	/**
	 * An explicit alias is kept as given, otherwise one is derived from the subject; a non-X.509
	 * certificate is refused before any table changes.
	 */
	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		if (DEBUG) TMPEMKeyStore.prompt("engineSetCertificateEntry(String, Certificate)", null);
		
		if (certificate == null) throw new KeyStoreException("Null Certificate");
		if (certificate instanceof X509Certificate == false) throw new KeyStoreException("Invalid Certificate Type for this Key store");
		
		String index = Integer.toString(m_setOfCerts.size() + 1);
		while (m_setOfCerts.containsKey(index)) index = Integer.toString(Integer.parseInt(index) + 1);
		String ourCertAlias = (alias != null) ? alias : this.createX509CertAlias((X509Certificate)certificate);
		this.m_aliasToIdxMap.put(ourCertAlias, index);
		this.m_setOfCerts.put(index, (X509Certificate)certificate);
		if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Found Certificate: " + ((X509Certificate)certificate).getSubjectDN() + " store with Index: " + index + " Alias: " + ourCertAlias);
	}
	
	/**
	 * A key alias removes the key, its alias, every stored certificate equal to a chain member and
	 * every alias pointing at those certificates. A certificate alias removes that certificate and
	 * only that alias. An unknown alias changes nothing, and an index found in neither table
	 * raises KeyStoreException.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (DEBUG) TMPEMKeyStore.prompt("engineDeleteEntry(String)", null);
		
		if (alias == null) throw new KeyStoreException("Missing alias for entry to delete");
		
		String crtIdx = m_aliasToIdxMap.get(alias);
		if (crtIdx != null) {
			if (m_pvtKeys.containsKey(crtIdx)) {
				
				// The chain is computed before removal because getCertificateChain locates the
				// key's certificate through the key itself.
				List<X509Certificate> certChain = getCertificateChain(m_pvtKeys.get(crtIdx));
				m_pvtKeys.remove(crtIdx);
				m_aliasToIdxMap.remove(alias);

				if (certChain != null) {
				    X509Certificate certToDelete;
				    Enumeration<X509Certificate> certs;
				    Enumeration<String> indexes;
				    Certificate cert;
				    String currIdx;
				    Enumeration<String> certIdxs;
				    String tmpIdx;
				    Enumeration<String> aliases;
				    String tmpAlias;
				    
					Iterator<X509Certificate> it = certChain.iterator();
					while(it.hasNext()) {
						certToDelete = it.next();
						
						certs = m_setOfCerts.elements();
						indexes = m_setOfCerts.keys();
						
						while (certs.hasMoreElements()) { 
							cert = certs.nextElement();
							currIdx = indexes.nextElement();
							if (cert.equals(certToDelete)) {
								m_setOfCerts.remove(currIdx);
								certIdxs = m_aliasToIdxMap.elements();
								aliases = m_aliasToIdxMap.keys();
								while (certIdxs.hasMoreElements()) {
									tmpIdx = certIdxs.nextElement();
									tmpAlias = aliases.nextElement();
									
									if (tmpIdx.equals(currIdx)) 
										this.m_aliasToIdxMap.remove(tmpAlias);
								}
							}
						}
					}
				}

			} else {
				if (m_setOfCerts.containsKey(crtIdx)) {
					m_setOfCerts.remove(crtIdx);
					m_aliasToIdxMap.remove(alias);
				} else {
					throw new KeyStoreException("Keystore entry with alias \"" + alias + "\" could not be deleted");
				}
			}
		} else {
			if (DEBUG) TMPEMKeyStore.prompt("engineDeleteEntry(String)", "The underlying format of this custom keystore has no support for aliases). Use engineGetCertificateAlias() before invoking this method.");
		}
	}

	/**
	 * Throws an unchecked RuntimeException for the parameter-object form; only the stream form is
	 * supported.
	 */
	public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (DEBUG) TMPEMKeyStore.prompt("engineStore(LoadStoreParameter)", null);
		
		throw new RuntimeException("operation not supported");
	}

	 /**
	  * Writes PEM blocks in order: the private key, then its chain from its own certificate toward
	  * the root; with no key, every stored certificate in table order; with neither, nothing. The
	  * try-with-resources closes the writers, which also closes the caller's stream.
	  */
	 public void engineStore(OutputStream file, char[] pwd) throws IOException, NoSuchAlgorithmException, CertificateException
	 {
		
		if (DEBUG) TMPEMKeyStore.prompt("engineStore(OutputStream, pwd)", null);
		
	    Enumeration<X509Certificate> certs;
	    X509Certificate tmpCert;
	    
	    Enumeration<PrivateKey> pvtKeys;
	    PrivateKey tmpKey;
	    List<X509Certificate> chain;
	    
	    try {

			try (OutputStreamWriter outputWriter = new OutputStreamWriter(file);
	            JcaPEMWriter pemWriter = new JcaPEMWriter(outputWriter))
			{
				if (m_pvtKeys.size() > 0) {
					
					pvtKeys = m_pvtKeys.elements();
					// The table holds at most one key, so its first element is the key.
					tmpKey = pvtKeys.nextElement();
					// the traditional PEM forms need an EC key's curve inside the key, as BouncyCastle encodes it
					PrivateKey pemKey = (tmpKey instanceof RSAKey) ? tmpKey
							: new JcaPEMKeyConverter().setProvider(s_BCProvider).getPrivateKey(PrivateKeyInfo.getInstance(tmpKey.getEncoded()));
					if (DEBUG) TMPEMKeyStore.prompt("engineStore(OutputStream, pwd)", "Writing Private Key to file " + file.toString());
		
					if (m_KeyAlgorithm != null && (m_KeyAlgorithm.startsWith("PEM-PKCS8"))) {
						// we need to do PKCS8 encoding
						
						OutputEncryptor encGen = null;
						
						// Any other "PEM-PKCS8" value leaves encGen null, so PKCS8Generator writes
						// an unencrypted PKCS#8 block; this branch encodes tmpKey directly, not
						// pemKey.
						if ("PEM-PKCS8-AES256-CBC".equals(m_KeyAlgorithm)) {
							encGen = new JceOpenSSLPKCS8EncryptorBuilder(
									NISTObjectIdentifiers.id_aes256_CBC).setProvider(s_BCProvider).
	                                setRandom(new SecureRandom()).setPasssword(pwd).build();
						}
						
				        PemObject pemObject = new PKCS8Generator(PrivateKeyInfo.getInstance(tmpKey.getEncoded()), encGen).generate();		                
		                pemWriter.writeObject(pemObject);
	
					} else if (m_KeyAlgorithm != null) {
		                // Traditional PEM encryption needs a password, and m_KeyAlgorithm names
		                // the cipher, for example "DES-EDE3-CBC" from DefaultTMPEMKeyStore.
		                if (pwd == null) throw new NoSuchAlgorithmException("Missing password or pin");
		                // we do conventional PEM encoding
		                
		                PEMEncryptor encGen = new JcePEMEncryptorBuilder(m_KeyAlgorithm).setProvider(s_BCProvider)
		                        .setSecureRandom(new SecureRandom())
		                        .build(pwd);
		                
		                pemWriter.writeObject(pemKey, encGen);
		                
					} else {
		                // no encryption
		                pemWriter.writeObject(pemKey);						
					}
					
					chain = this.getCertificateChain(tmpKey);
					// A stored key must have its certificate in the store; otherwise storing fails
					// here after the key block has been written.
					if ((chain == null) || (chain.size()<1)) throw new CertificateException("Counld not find any certificate chain to store with the Key");
						
					Iterator<X509Certificate> it = chain.iterator();
					while (it.hasNext()) {
						tmpCert = it.next();
								
						if (DEBUG) TMPEMKeyStore.prompt("engineStore(OutputStream, pwd)", "Writing Cert Chain Element: " + tmpCert.getSubjectDN() + " to file");
						pemWriter.writeObject(tmpCert);
					}
				} else if (m_setOfCerts.size() > 0) {
					
					certs = m_setOfCerts.elements();
					while (certs.hasMoreElements()) { 
						tmpCert = certs.nextElement();
							 
						if (DEBUG) TMPEMKeyStore.prompt("engineStore(OutputStream, pwd)", "Dumping Certificate: " + tmpCert.getSubjectDN() + " to file.");
						
						pemWriter.writeObject(tmpCert);
					}					
				}
			}
			
		} 
       catch( IOException ex ) {
            
            throw( ex );
        }
        catch( OperatorCreationException e )
        {
            // Only the encryptor builders throw this; it is rewrapped so the method keeps the
            // declared IOException contract.
            throw( new IOException( "OperatorCreationException while creating JceOpenSSLPKCS8EncryptorBuilder", e ));
        }	 
	 }	 
	
	/**
	 * A null stream returns before anything is reset, keeping the current contents. Otherwise all
	 * three tables are replaced and each PEM object is added in stream order: key forms are
	 * decrypted with pwd if needed and stored under the default alias, certificates get a subject
	 * alias plus their index, and other objects are skipped.
	 */
	public void engineLoad(InputStream inputStream, char[] pwd) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", null);
		
		if (inputStream == null) return;
		
	    BufferedReader inBuff = new BufferedReader(new InputStreamReader(inputStream));
	    
	    this.m_PEMReader = new PEMParser (inBuff);

	    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
	    PrivateKey privKey;
	    Object pemObj = null;
	    boolean found = false;

	    m_pvtKeys = new Hashtable<String, PrivateKey>();
	    m_setOfCerts = new Hashtable<String, X509Certificate>();
	    m_aliasToIdxMap = new Hashtable<String, String>();
		String index;

	    
	    while ((pemObj = this.m_PEMReader.readObject()) != null) {
	    	
	    	found = true;
		    // Built for every object but used only for traditional encrypted key pairs; PKCS#8
		    // encrypted keys use the PBE decryptor below with the same password.
		    PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().setProvider(s_BCProvider).build(pwd);
		    PrivateKeyInfo keyInfo;
		    
		    if (pemObj instanceof PEMEncryptedKeyPair || pemObj instanceof PrivateKeyInfo || pemObj instanceof PEMKeyPair || pemObj instanceof PKCS8EncryptedPrivateKeyInfo) {
			    if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Found Key Pair");
			    			    
			    if (pemObj instanceof PEMEncryptedKeyPair) {
			    	PEMKeyPair decryptedKeyPair = ((PEMEncryptedKeyPair) pemObj).decryptKeyPair(decProv);
			    	keyInfo = decryptedKeyPair.getPrivateKeyInfo();
			    } else if (pemObj instanceof PrivateKeyInfo) {
			    	keyInfo = (PrivateKeyInfo)pemObj;
			    } else if (pemObj instanceof PKCS8EncryptedPrivateKeyInfo) {
			    	PKCS8EncryptedPrivateKeyInfo encryptedKeyInfo = (PKCS8EncryptedPrivateKeyInfo)pemObj;
			    	InputDecryptorProvider decryptorProvider = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(s_BCProvider).build(pwd);
			    	try {
						keyInfo = encryptedKeyInfo.decryptPrivateKeyInfo( decryptorProvider );
					} catch (PKCSException e) {
						// A failed PKCS#8 decryption, such as a wrong password, surfaces as
						// IOException.
						throw new IOException("PKCSException while reading", e);
					}
			    } else {
			    	keyInfo = ((PEMKeyPair)pemObj).getPrivateKeyInfo();
			    }
			    privKey = converter.getPrivateKey( keyInfo ); 
				
			    if (privKey != null) {
			    	if (m_pvtKeys.size() > 0) {
		    			if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "More than one private key in store");
		    			// Only one key is allowed, so a second key aborts the load; the tables
		    			// keep whatever was read before it.
		    			throw new IOException("PEM Store invalid: contains more than one private key");
		    		} 
		    		
		    		index = "ZERO";
		    		this.m_aliasToIdxMap.put(DEFAULT_ALIAS, index);
		    		m_pvtKeys.put(index, privKey);
		        	if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Found Private Key store with Index: " + index + " Alias: " + DEFAULT_ALIAS);
				} else {
					if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Key pair found didn't have a Private Key");
				}
			} else if (pemObj instanceof X509CertificateHolder) {
				
				JcaX509CertificateConverter certconv = new JcaX509CertificateConverter();				
				
        		// Indexes count up from "1" without a collision check, which holds because the
        		// tables were just emptied and loading never deletes.
        		index = Integer.toString(this.m_setOfCerts.size() + 1);
        		// The index suffix keeps certificates with the same CN distinct, for example a
        		// third certificate with CN "server" gets alias "server3".
        		String alias = (this.createX509CertAlias(certconv.getCertificate((X509CertificateHolder)pemObj))) + index;
	    		this.m_aliasToIdxMap.put(alias, index);
	    		this.m_setOfCerts.put(index, certconv.getCertificate((X509CertificateHolder)pemObj));
	        	if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Found Certificate: " + certconv.getCertificate((X509CertificateHolder)pemObj).getSubjectDN() + " store with Index: " + index + " Alias: " + alias);

			} else {
				if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "Ignoring object - NOT a Cert or Key");
			}
	    }
	    
	    // An empty stream leaves an empty store without raising an error.
	    if (found == false) {
	    	if (DEBUG) TMPEMKeyStore.prompt("engineLoad(InputStream, pwd)", "No PEM objects found in inputstream.");
	    } 
	}	
	
	/**
	 * Throws an unchecked RuntimeException for the parameter-object form; only the stream form is
	 * supported.
	 */
	public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (DEBUG) TMPEMKeyStore.prompt("engineLoad(LoadStoreParameter)", null);
		
		throw new RuntimeException("operation not supported");
	}
	
	/**
	 * Stores the key as traditional PEM encrypted with DES-EDE3-CBC, so engineStore needs a
	 * password.
	 */
	public static class DefaultTMPEMKeyStore extends TMPEMKeyStore {

		public DefaultTMPEMKeyStore() {
			super("DES-EDE3-CBC");
		}
	}

	/**
	 * Uses the no-argument constructor, so the key is written without encryption.
	 */
	public static class UnencryptedTMPEMKeyStore extends TMPEMKeyStore {

		public UnencryptedTMPEMKeyStore() {
		}
	}
	
	/**
	 * Writes the key as an unencrypted PKCS#8 block, since only the exact AES value gets an
	 * encryptor.
	 */
	public static class PKCS8TMPEMKeyStore extends TMPEMKeyStore {

		public PKCS8TMPEMKeyStore() {
			super("PEM-PKCS8");
		}
	}
	
	/**
	 * Writes the key as PKCS#8 encrypted with AES-256-CBC under the store password.
	 */
	public static class PKCS8_AES256_CBC_TMPEMKeyStore extends TMPEMKeyStore {

		public PKCS8_AES256_CBC_TMPEMKeyStore() {
			super("PEM-PKCS8-AES256-CBC");
		}
	}	
	
}
