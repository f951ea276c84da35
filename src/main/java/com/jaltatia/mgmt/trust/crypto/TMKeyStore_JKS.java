/*
 * Wraps one java.security.KeyStore that is backed by a file, found by a directory and name or by
 * the name alone, and offers lookup, add and delete of private-key entries and trusted signer
 * certificate entries. The constructor loads the file, or starts an empty store, into m_Ks.
 * Changes stay in memory until save or updateKS writes the whole store back with m_StorePassword.
 * That same password also protects every key entry this class writes or reads. Static helpers read
 * PKCS12 data from Base64 text or streams and derive aliases from a certificate's subject DN.
 */
package com.jaltatia.mgmt.trust.crypto;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.util.CertTools;
import com.jaltatia.mgmt.trust.util.PasswordGenerator;
import com.jaltatia.mgmt.trust.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class TMKeyStore_JKS 
{
	private static Logger s_Logger = LogEventCode.getLogger();
	private String m_StoreType = null;
	private String m_StoreFilePath = null;
	private String m_StoreFileName = null;
	/**
	 * Password for both the store file and its key entries; the constructor may replace the
	 * caller's value, so getStorePassword is the only way to learn the one actually in use.
	 */
	private String m_StorePassword = null;
	private KeyStore m_Ks = null;
	
	public static TMKeyStore_JKS getInstance(TMStoreDetails storeDetails, boolean createIfNotExist) throws TMClientLibException {
		return new TMKeyStore_JKS(storeDetails.getStoreType(), storeDetails.getStoreCompletePath(), storeDetails.getStoreName(), storeDetails.getStorePassword(), createIfNotExist);
	}
	
	public static TMKeyStore_JKS getInstance(String storeType, String storePath, String storeName, String storePassword, boolean createIfNotExist) throws TMClientLibException {
		return new TMKeyStore_JKS(storeType, storePath, storeName, storePassword, createIfNotExist);
	}

	/**
	 * Performs no copying or conversion, only a checked cast; a null argument also fails the
	 * instanceof test and throws.
	 */
	public static TMKeyStore_JKS getInstance(Object ks) throws TMClientLibException {
		if(!(ks instanceof TMKeyStore_JKS))
		{
			throw new TMClientLibException("Unrecognized keystore object passed");
		}
		return (TMKeyStore_JKS)ks;
	}
	
	public TMKeyStore_JKS(String storeType, String storeFilePath, String storeFileName, String storePassword, boolean createIfNotExist) throws TMClientLibException
	{
		FileInputStream    fIStream = null;
		
		try {
			m_StoreType = storeType;
			m_StoreFilePath = storeFilePath;
			m_StoreFileName = storeFileName;
			m_StorePassword = storePassword;
			
			// A null password, or one shorter than KeyStoreHelper.min_ks_password_length, is
			// swapped for one from PasswordGenerator before loading, so the store is opened or
			// created with that password rather than the caller's.
			if((null == m_StorePassword) || (m_StorePassword.length() < KeyStoreHelper.min_ks_password_length)) {
				PasswordGenerator gen = new PasswordGenerator();
				m_StorePassword = gen.generatePassword();
			}
			
	    	// The type string selects the provider format, for example JKS or PKCS12; an unknown
	    	// type throws KeyStoreException, which the catch below wraps.
	    	m_Ks = KeyStore.getInstance(m_StoreType);
	    	
			File f = null;
			
			// A null directory resolves the name against the working directory; delKSFile and
			// updateKS use the same rule, so all three reach the same file.
			if (m_StoreFilePath == null)
				f = new File(m_StoreFileName);
			else
				f = new File(m_StoreFilePath, m_StoreFileName);

			if (f.exists())
			{
				fIStream = new FileInputStream(f);
				m_Ks.load(fIStream, m_StorePassword.toCharArray());
			}
			else
			{
				// Loading with a null stream initializes an empty store; without this, later calls
				// on m_Ks would throw because the KeyStore was never loaded.
				m_Ks.load(null, m_StorePassword.toCharArray());
				// When createIfNotExist is false, the new empty store exists only in memory until
				// save is called.
				if(createIfNotExist)
					updateKS(m_Ks, m_StoreFilePath, m_StoreFileName, m_StorePassword);
			}
		} catch(Exception e) {
			throw new TMClientLibException("TMKeyStore_JKS, Internal ERROR : " + e.getMessage());
		} finally {
			if(null != fIStream) {
				try {
					fIStream.close();
				} catch (IOException e) {
					throw new TMClientLibException("Error closing file stream : " + e.getMessage());
				}
			}
		}
	}

	public String getStorePassword() {
		return m_StorePassword;
	}
	
	/**
	 * Writes the whole in-memory store over the file, so it must follow any add or delete that
	 * should persist.
	 */
	public void save() throws TMClientLibException {
		updateKS(m_Ks, m_StoreFilePath, m_StoreFileName, m_StorePassword);
	}
	
	//get ID cert for a given keystore entry
	public IDCert getIDCertForKsEntry(String aliasName) 
	{
		IDCertImpl idCert = null;

		try
		{
			// Aliases are compared case-insensitively, but the follow-up lookups use the caller's
			// spelling, not the enumerated alias.
			Enumeration<String> aliasList = m_Ks.aliases();
			while (aliasList.hasMoreElements())
			{
				// iterate alias list
				if (aliasName.equalsIgnoreCase(aliasList.nextElement()))
				{
					// Only a private-key entry with a certificate chain yields a result;
					// certificate-only entries under the same alias are skipped. The result is
					// null when nothing matches or when an exception is logged.
					if (m_Ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class))
					{
						Certificate[] certChain = m_Ks.getCertificateChain(aliasName);
						if (certChain != null)
						{
							idCert = new IDCertImpl(certChain);
							break;
						}
					}
				}
			}
			// For store types whose name starts with PEM, a direct lookup by the given alias is
			// tried when the alias scan found nothing.
			if(null == idCert) {
				if(m_StoreType.startsWith("PEM")) {
					if (m_Ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class))
					{
						Certificate[] certChain = m_Ks.getCertificateChain(aliasName);
						if (certChain != null)
						{
							idCert = new IDCertImpl(certChain);
							return idCert;
						}
					}
				}
			}
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
		}
		return idCert;
	}
	
	public PrivateKey getPrivateKeyEntry(String aliasName) throws TMClientLibException
	{
		try
		{
			if (m_Ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class))
			{
				// The key is recovered with the store password, which matches how
				// addPrivateKeyEntry and addPrivateKeyEntryToKS protect entries; a key stored
				// under another password raises UnrecoverableKeyException.
				Key privateKey = m_Ks.getKey(aliasName, m_StorePassword.toCharArray());
				
				//Verify for type
				if (privateKey == null || !(privateKey instanceof PrivateKey)) {
					s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR));
					throw new TMClientLibException("Unable to find Private Key Entry in Keystore");
				}
				
				return (PrivateKey)privateKey;
			}
			else {
				s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR));
				throw new TMClientLibException("Unable to find Private Key Entry in Keystore");
			}
		}
		catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR, new Object[]{e}));
			throw new TMClientLibException("Unable to get Private Key Entry from KeyStore", e);
		} 
	}

	public ArrayList<SignerCert> getSignerCerts()
	{
		ArrayList<SignerCert> signerList = new ArrayList<SignerCert>();
		try
		{
			Enumeration<String> aliasList = m_Ks.aliases();
			while (aliasList.hasMoreElements())
			{
				String aliasName = aliasList.nextElement();
				// Only trusted certificate entries are collected, each tagged with its alias as
				// reference name. If there are none, an empty list is returned.
				if (m_Ks.isCertificateEntry(aliasName))
				{
					SignerCertImpl signer = new SignerCertImpl();
					signer.setX509CertData((X509Certificate) m_Ks.getCertificate(aliasName));
					signer.setRefName(aliasName);
					signerList.add(signer);
				}
			}
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			// Any failure, including a ClassCastException for a non-X.509 certificate, yields null
			// instead of a partial list, so callers must check for null as well as for an empty
			// list.
			return null;
		}
		
		return signerList;
	}
	
	public String addPrivateKeyEntry(KeyStore.PrivateKeyEntry privEntry, String aliasToUse)
	{
		try
		{
			// Only a null alias triggers derivation from the entry's leaf certificate; an empty
			// string is passed through as the alias.
			if(null == aliasToUse) {
				X509Certificate cert = (X509Certificate)privEntry.getCertificate();
				aliasToUse = createX509CertAlias(cert);
			}
			KeyStore.PasswordProtection protParam = new KeyStore.PasswordProtection(m_StorePassword.toCharArray());
			// KeyStore.setEntry overwrites an existing entry under the same alias. The method
			// returns the alias used, or null after logging a failure.
			m_Ks.setEntry(aliasToUse, privEntry, protParam);
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			return null;
		}
		return aliasToUse;
	}

	public void addPrivateKeyEntryToKS(KeyPair key, Certificate[] certChain, String alias) throws TMClientLibException
	{
		try {
			// Only the private half of the pair is stored; the public key reaches the store only
			// through the certificate chain.
			m_Ks.setKeyEntry(alias, key.getPrivate(), m_StorePassword.toCharArray(), certChain);
		} catch (KeyStoreException e) {
			throw new TMClientLibException(e.getMessage());
		}
	}



	public int addSignerCert(X509Certificate cert, String aliasToUse)// adds a signer cert to the store. If this was
																// already present, then an already_present response
																// is returned.
	{
		String newCertAlias = aliasToUse;
		String existingAlias = null;

		try
		{
			// Duplicates are detected by certificate content, not alias.
			// KeyStore.getCertificateAlias also matches the first certificate of a private-key
			// entry's chain, so a certificate already held as a key entry's leaf is reported as
			// existing.
			existingAlias = m_Ks.getCertificateAlias(cert);
			
			if(null != existingAlias)
				return KeyStoreHelper.error_already_exist;
			
			// A null or empty alias falls through to createX509CertAlias.
			if ((newCertAlias != null) && (newCertAlias.length() > 0))// use the provided alias
			{
				// do nothing
			}
			else
			{
				// calculate an alias
				newCertAlias = createX509CertAlias(cert);
			}
			// Setting a certificate entry over an alias that holds a key entry throws
			// KeyStoreException, which maps to error_adding_signer.
			m_Ks.setCertificateEntry(newCertAlias, cert);
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			return KeyStoreHelper.error_adding_signer;
		}
		return KeyStoreHelper.error_no_error;
	}
	
	public boolean delSignerFromKS(SignerCert certToDel)
	{
		// The target fingerprint is captured first because the loop below reuses certToDel as
		// scratch space, loading each candidate certificate into it so getCAFingerPrint reports
		// that candidate.
		String certFingerPrintToDel = certToDel.getCAFingerPrint();
		if ((null == certFingerPrintToDel) || (certFingerPrintToDel.length() <= 0))// no FP, incorrect
		{
			return false;
		}
		try
		{
			Enumeration<String> aliasList = m_Ks.aliases();
			while (aliasList.hasMoreElements())
			{
				String aliasName = aliasList.nextElement();
				if (m_Ks.isCertificateEntry(aliasName))
				{
					// After the call, certToDel holds the data of the last certificate examined,
					// not the one it was created with.
					certToDel.setX509CertData((X509Certificate) m_Ks.getCertificate(aliasName));
					
					s_Logger.info("This cert FP : " + certToDel.getCAFingerPrint());
					s_Logger.info("Cert to del FP : " + certFingerPrintToDel);
					if (certFingerPrintToDel.equalsIgnoreCase(certToDel.getCAFingerPrint()))
					{
						// Only the first matching certificate entry is removed, in memory; save
						// must follow for the file to change.
						m_Ks.deleteEntry(aliasName);
						return true;
					}
				}
			}
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			return false;
		}
		return true;
	}

	public void delKeyEntryFromKS(String alias) throws TMClientLibException
	{
		try
		{
			// For non-PEM types, the entry is removed only if the alias names a key entry; an
			// unknown alias or a certificate entry is left alone without error.
			if(m_StoreType.startsWith("PEM") == false) {
				if (m_Ks.isKeyEntry(alias))
				{
					m_Ks.deleteEntry(alias);
				}
			} 
			
			// Removing the last entry deletes the file. PEM-type stores always have their file
			// deleted instead of an entry. Otherwise the change stays in memory until save.
			if((m_Ks.size() < 1) || m_StoreType.startsWith("PEM")) {
				if(delKSFile() == false) {
					// This exception is caught by the handler below and rethrown wrapped as a
					// generic deletion error.
					throw new TMClientLibException("Unable to delete Store");
				}
			}
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			throw new TMClientLibException("Error while deleting Key entry", e);
		}
	}

	private boolean delKSFile() {
		//Now delete the keystore file
		File f = null;
		if (m_StoreFilePath == null)
			f = new File(m_StoreFileName);
		else
			f = new File(m_StoreFilePath, m_StoreFileName);
		
		// File.delete returns false both when the file is absent and when it cannot be removed,
		// and delKeyEntryFromKS treats either case as a failure.
		return f.delete();
	}
	
	public static String convertPKCS12FileToBase64(String storeFileName) throws TMClientLibException, FileNotFoundException {
		// File names that StringTools flags as containing invalid characters are rejected before
		// any file access.
		if(StringTools.checkIfInvalidCharsExist(storeFileName)) {
			throw new TMClientLibException("Invalid store file path : " + storeFileName);
		}
		
    	FileInputStream fIStream = null;
		try {
			File f = new File(storeFileName);
			
			if(f.exists()) {
	        	fIStream = new FileInputStream(f);
	        	// The buffer is sized from available() and filled by a single read. The bytes are
	        	// Base64-encoded without any check that they form a PKCS12 store.
	        	int numBytesinFile = fIStream.available();
	        	byte [] b = new byte [numBytesinFile];
	        	int bytesRead = fIStream.read(b);
	        	if(bytesRead == -1) {
	    			throw new TMClientLibException("Could not read from " + storeFileName + " as end of the file has been reached.");
	        	}
				return new String(org.bouncycastle.util.encoders.Base64.encode(b));
			} else {
    			throw new TMClientLibException("File " + storeFileName + " does not exist.");
			}
    	} catch (IOException e) {
			throw new TMClientLibException("Error occured during file " + storeFileName + " access.", e);
		} finally {
			try {
	    		if (null != fIStream)
	    			fIStream.close();
			} catch (IOException e) {
				throw new TMClientLibException(e.getMessage());
			}
			
		}
	}
    
    public static Certificate[] getCertificateChain(String pkcs12Base64String, String storePassword) throws TMClientLibException {
    	Certificate[] certChain = null;
    	try {
        	KeyStore ks = KeyStore.getInstance("PKCS12");
        	// The Base64 text is decoded and loaded as PKCS12 with the store password; the chain
        	// returned is that of the first private-key entry in alias order, or null if there is
        	// none.
        	byte[] bytes = org.bouncycastle.util.encoders.Base64.decode(pkcs12Base64String.getBytes());
        	ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
	    	ks.load(bs, storePassword.toCharArray());
	    	
			Enumeration<String> aliasList = ks.aliases();
			while (aliasList.hasMoreElements()) {
				String aliasName = aliasList.nextElement();
				if(ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class)) {
					certChain = ks.getCertificateChain(aliasName);
					break;
				}
			}
    	} catch (KeyStoreException e) {
			throw new TMClientLibException("Error accessing certificate chain, verify the password " + e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new TMClientLibException("Error accessing certificate chain, no such algorithm " + e.getLocalizedMessage(), e);
		} catch (CertificateException e) {
			throw new TMClientLibException("Error accessing certificate chain, verify the password " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new TMClientLibException("Error accessing certificate chain, IO error " + e.getLocalizedMessage(), e);
		}
    	
        return certChain;
    }

    public static KeyStore.PrivateKeyEntry getPrivateKeyEntryFromPKCS12Base64(String pkcs12Base64String, String storePassword, String privateKeyPassword) throws TMClientLibException {
    	try {
        	KeyStore ks = KeyStore.getInstance("PKCS12");
        	byte[] bytes = org.bouncycastle.util.encoders.Base64.decode(pkcs12Base64String.getBytes());
        	ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
	    	// The store password opens the PKCS12 data, while privateKeyPassword recovers the
	    	// entry; they may differ.
	    	ks.load(bs, storePassword.toCharArray());
	    	
			Enumeration<String> aliasList = ks.aliases();
			while (aliasList.hasMoreElements()) {
				String aliasName = aliasList.nextElement();
				// Only the first private-key entry in alias enumeration order is returned; null
				// comes back when the store has none.
				if(ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class)) {
					KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(privateKeyPassword.toCharArray());
					return (KeyStore.PrivateKeyEntry)ks.getEntry(aliasName, protParam);
				}
			}
    	} catch (KeyStoreException e) {
			throw new TMClientLibException("Error accessing privatekey, verify the password " + e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new TMClientLibException("Error accessing privatekey, no such algorithm " + e.getLocalizedMessage(), e);
		} catch (CertificateException e) {
			throw new TMClientLibException("Error accessing privatekey, verify the password " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new TMClientLibException("Error accessing privatekey, IO error " + e.getLocalizedMessage(), e);
		} catch (UnrecoverableEntryException e) {
			throw new TMClientLibException("Error accessing privatekey, verify the password " + e.getLocalizedMessage(), e);
		}
        
        return null;
    }
    
	public static KeyStore.PrivateKeyEntry getPrivateKeyEntryFromPKCS12Alias(InputStream pkcs12Is, String storePassword, String privateKeyPassword)
	{
		try
		{
        	KeyStore ks = KeyStore.getInstance("PKCS12");
	    	// The stream is read but not closed here, so the caller keeps ownership of it. Unlike
	    	// the Base64 variant, every failure is logged and returns null instead of throwing.
	    	ks.load(pkcs12Is, storePassword.toCharArray());
	    	
			Enumeration<String> aliasList = ks.aliases();
			while (aliasList.hasMoreElements()) {
				String aliasName = aliasList.nextElement();
				if(ks.entryInstanceOf(aliasName, KeyStore.PrivateKeyEntry.class)) {
					KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(privateKeyPassword.toCharArray());
					return (KeyStore.PrivateKeyEntry)ks.getEntry(aliasName, protParam);
				}
			}
		}
		catch (Exception e)// something is wrong
		{
			s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
			return null;
		}
		return null;
	}

	public static KeyStore.PrivateKeyEntry getPrivateKeyEntryFromPKCS12Alias(InputStream pkcs12Is, String aliasInStore, String storePassword, String privateKeyPassword)
	{
		// A null or empty alias falls back to taking the first private-key entry.
		if(aliasInStore == null || aliasInStore.length() <= 0) {
			return getPrivateKeyEntryFromPKCS12Alias(pkcs12Is, storePassword, privateKeyPassword);
		} else {
			try
			{
	        	KeyStore ks = KeyStore.getInstance("PKCS12");
		    	ks.load(pkcs12Is, storePassword.toCharArray());
		    	KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(privateKeyPassword.toCharArray());
		    	// A missing alias makes getEntry return null. An alias holding a non-key entry
		    	// fails the cast, which is logged and also yields null.
		    	return (KeyStore.PrivateKeyEntry)ks.getEntry(aliasInStore, protParam);
			}
			catch (Exception e)// something is wrong
			{
				s_Logger.error(new EventMsg(LogEventCode.TM_INTERNAL_ERROR), e);
				return null;
			}
		}
		
	}

	/**
	 * Picks the subject's CN, then O, then OU. Failing all three, it uses "CA_unknown" followed by
	 * the current epoch milliseconds.
	 */
	public static String createX509CertAlias(X509Certificate cert) {
		// calculate an alias
		String certfriendly = CertTools.getPartFromDN(cert.getSubjectDN().toString(), "CN");
		if (null == certfriendly)
			certfriendly = CertTools.getPartFromDN(cert.getSubjectDN().toString(), "O");
		if (null == certfriendly)
			certfriendly = CertTools.getPartFromDN(cert.getSubjectDN().toString(), "OU");
		if (null == certfriendly)
			certfriendly = "CA_unknown" + System.currentTimeMillis();
		
		return certfriendly;
	}
	/**
	 * Updates the keystore in the file system. This method should be called after modifying any of
	 * the certs.
	 * @throws TMClientLibException 
	 * 
	 */
	public static void updateKS(KeyStore ks, String storeLocation, String storeName, String storePassword) throws TMClientLibException
	{
		try
		{
			File f = null;
			
			if (storeLocation == null)
				f = new File(storeName);
			else
				f = new File(storeLocation, storeName);

			// FileOutputStream creates or truncates the file, so its parent directory must already
			// exist. Try-with-resources closes the stream even when store throws.
			try (FileOutputStream fOStream = new FileOutputStream(f)) {
				ks.store(fOStream, storePassword.toCharArray());
			}
		}
		catch (Exception e)// something is wrong
		{
			throw new TMClientLibException(
					"updateKS, Internal Error (" + storeLocation + storeName + ") Error detail : " + e.getMessage());
		}
	}
}// end of class TMKeyStore_JKS
