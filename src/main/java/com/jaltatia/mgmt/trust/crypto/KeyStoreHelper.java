/*
 * Declares keystore operations over an untyped Object handle, so callers can switch keystore
 * formats by choosing a different implementation. A handle comes from getKS or createKS and is
 * then passed back into every add, remove, lookup and password call, while updateKS takes the
 * handle and the store details together. getKeyStoreType names the format an implementation
 * serves.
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
 * The interface for figuring which KeyStore implemention do we need to use.
 * New types of KeyStore implementations can be added.
 */
public interface KeyStoreHelper {

	/**
	 * Int codes 1, -1 and 0; addSignerToKS is the only method here that returns an int.
	 */
	public final static int error_already_exist = 1;
	public final static int error_adding_signer = -1;
	public final static int error_no_error      = 0;
	
	/**
	 * Keystore password length bounds, 5 to 16; this interface only declares them and leaves any
	 * checking to callers or implementations.
	 */
	public final static int min_ks_password_length = 5;
	public final static int max_ks_password_length = 16;
	
	Object getKS(TMStoreDetails storeInfo) throws TMClientLibException;
	
	Object createKS(TMStoreDetails storeInfo) throws TMClientLibException;
	
	String addPrivateKeyEntryToKS(Object keyStore, KeyStore.PrivateKeyEntry privateKeyEntry, String alias) throws TMClientLibException;
	
	/**
	 * Unlike the overload above, this builds the entry from a key pair and a certificate chain and
	 * returns nothing.
	 */
	void addPrivateKeyEntryToKS(Object keyStore, KeyPair keyPair, Certificate[] certChain, String alias) 
			throws TMClientLibException;
	
	public int addSignerToKS(Object keyStore,
			SignerCert cert, String alias) throws TMClientLibException;
		
	ArrayList<SignerCert> getAllSignerCertsFromKS(Object keyStore) throws TMClientLibException;
	
	boolean removeSignerFromKS(Object keyStore,
			SignerCert cert) throws TMClientLibException;
		
	IDCert getIDCert(Object keyStore, String idCertAlias) throws TMClientLibException;
	
	public String getKeyStoreType();
	/**
	 * Updates the keystore.
	 * 
	 * @param keyStore represents the KeyStore object
	 * @param storeInfo holds the properties of the KeyStore (TMStoreDetails)
	 * @throws TMClientLibException
	 */
	void updateKS(Object keyStore, TMStoreDetails storeInfo) throws TMClientLibException;
	
	String getStorePassword(Object keyStore) throws TMClientLibException;
	
	PrivateKey getPrivateKeyEntry(Object keyStore, String idCertAlias) throws TMClientLibException; 
	
	void removeKeyFromKS(Object keyStore, String idCertAlias) throws TMClientLibException;
}
