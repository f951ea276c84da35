/*
 * Implements KeyStoreHelper for the JKS format by delegating to TMKeyStore_JKS. getKS and createKS
 * obtain the handle from store details, passing false and true respectively. Every other method
 * except getKeyStoreType turns the Object handle back into a TMKeyStore_JKS through
 * getInstance(keyStore) and forwards the call. The class holds no fields of its own, so all
 * keystore state lives behind that handle.
 */
package com.jaltatia.mgmt.trust.crypto;

import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

/**
 * The TM Client library interface for JKS type of KeyStore.
 * 
 */
public class KeyStoreHelperJKSImpl implements KeyStoreHelper {

	/**
	 * The standard Java KeyStore type name, reported by getKeyStoreType.
	 */
	public final static String TYPE = "JKS";
	
	
	@Override
	public String addPrivateKeyEntryToKS(Object keyStore,
			KeyStore.PrivateKeyEntry privateKeyEntry, String alias)
			throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance (keyStore);
		return tmKS.addPrivateKeyEntry (privateKeyEntry, alias);
	    
	}

	@Override
	public void addPrivateKeyEntryToKS(Object keyStore, KeyPair key,
			Certificate[] certChain, String alias) throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		tmKS.addPrivateKeyEntryToKS(key, certChain, alias);

	}

	@Override
	public int addSignerToKS(Object keyStore, SignerCert cert, String alias)
			throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		// Only the signer's X.509 data is passed down here, whereas removeSignerFromKS hands over
		// the whole SignerCert.
		return tmKS.addSignerCert (cert.getX509CertData(), alias);
	}

	@Override
	public Object createKS(TMStoreDetails storeInfo)
			throws TMClientLibException {
		// Passing true here, against false in getKS, is the only difference between creating a
		// store and opening one from the same details.
		return TMKeyStore_JKS.getInstance(storeInfo, true);	
	}

	@Override
	public ArrayList<SignerCert> getAllSignerCertsFromKS(Object keyStore)
			throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		return tmKS.getSignerCerts();
	}

	@Override
	public IDCert getIDCert(Object keyStore, String idCertAlias) throws TMClientLibException  {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		return tmKS.getIDCertForKsEntry(idCertAlias);
	}

	@Override
	public Object getKS(TMStoreDetails storeInfo) throws TMClientLibException {
		return TMKeyStore_JKS.getInstance(storeInfo, false);	
	}

	@Override
	public String getKeyStoreType() {
		return TYPE;
	}

	@Override
	public boolean removeSignerFromKS(Object keyStore, SignerCert cert)
			throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		return tmKS.delSignerFromKS(cert);
	}

	@Override
	public void updateKS(Object keyStore, TMStoreDetails storeInfo) throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		// storeInfo is not read here; save() is called on the wrapped handle alone.
		tmKS.save();
	}
	
	@Override
	public String getStorePassword(Object keyStore) throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		return tmKS.getStorePassword();
	}

	@Override
	public PrivateKey getPrivateKeyEntry(Object keyStore, String idCertAlias) throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		return tmKS.getPrivateKeyEntry(idCertAlias);
	}
	
	@Override
	public void removeKeyFromKS(Object keyStore, String idCertAlias)
			throws TMClientLibException {
		TMKeyStore_JKS tmKS = TMKeyStore_JKS.getInstance(keyStore);
		tmKS.delKeyEntryFromKS(idCertAlias);
		
	}
	
}
