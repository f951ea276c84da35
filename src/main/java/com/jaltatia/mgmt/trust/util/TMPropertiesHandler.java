/*
 * Configures JSSE for the Trust Management client from service queries rooted at TM_PATH. One
 * method writes the standard javax.net.ssl key store and trust store properties, taking the key
 * store from the container_tls service and the trust store from TM_OUTBOUND_TLS. The other builds
 * a TLS SSLContext from the psqlSU PEM credentials plus the container_tls trust store and installs
 * it as the JVM default. When both are used, calling the property method first lets its key store
 * type carry into the in-memory key store that the second one builds.
 */
package com.jaltatia.mgmt.trust.util;

import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sets the truststore properties to the System properties.
 * 
 */
public class TMPropertiesHandler
{
	static final String TM_PATH = System.getenv("JBOSS_HOME")+"/avmgmt/configuration/tm/";
	static final String SuperUserServiceId = "psqlSU";
	static final String PROTOCOL_NAME = "TLS";
	static final String PEM = "PEM-UNENC";
	static final String TMProvider = TMJCEProvider.PROVIDER_NAME;
	/**
	 * Protects the single in-memory key entry; the same characters must be passed to setKeyEntry
	 * and KeyManagerFactory.init or key recovery fails.
	 */
	static final char[] password = "password".toCharArray();
	
	/**
	 * Sets the truststore location and password in the System properties.
	 */
	public static void setSystemPropertiesForTM() throws TMServiceException
	{
		TMServiceQueryFactory factory = new TMServiceQueryFactory() ;
		TMServiceQuery query = factory.getTMServiceQuery("container_tls", TM_PATH);
		TMServiceQuery trustQuery = factory.getTMServiceQuery("TM_OUTBOUND_TLS", TM_PATH);
		// The JVM default SSL context reads these properties when it is first created, so they
		// only take effect if set before anything triggers that creation.
		Properties systemProperties = System.getProperties();
		systemProperties.setProperty("javax.net.ssl.trustStore" , trustQuery.getTrustStorePath());
		systemProperties.setProperty("javax.net.ssl.keyStore" , query.getKeyStorePath());
		systemProperties.setProperty("javax.net.ssl.trustStorePassword", trustQuery.getTrustStorePassword(trustQuery.getDefaultAuthUser(),
																										trustQuery.getDefaultAuthPasskey()));
		systemProperties.setProperty("javax.net.ssl.keyStorePassword", query.getKeyStorePassword(query.getDefaultAuthUser(),
																								 query.getDefaultAuthPasskey()));
		systemProperties.setProperty("javax.net.ssl.trustStoreType", trustQuery.getTrustStoreType());
		systemProperties.setProperty("javax.net.ssl.keyStoreType", query.getKeyStoreType());
	}

	/**
	 * Sets the SSLContext for Super User.
	 *  
	 * @throws TMServiceException
	 */
	public static void setSuperUserSSLContext() throws TMServiceException
	{
		try 
		{
			// Registers the provider that supplies the PEM-UNENC key store type; if it is already
			// installed, addProvider leaves the provider list unchanged.
			Security.addProvider ( new TMJCEProvider() );
			TMServiceQueryFactory factory = new TMServiceQueryFactory();
			TMServiceQuery query = factory.getTMServiceQuery(SuperUserServiceId, TM_PATH);
			String keyStoreLocation = query.getKeyStorePath();
			KeyStore pemKeyStore = KeyStore.getInstance(PEM,TMProvider);
			try (FileInputStream fileInputStream = new FileInputStream(keyStoreLocation))
			{
				pemKeyStore.load(fileInputStream , null);
			}
			Certificate[] certChain = pemKeyStore.getCertificateChain(null);
			PrivateKey privKey = (PrivateKey) pemKeyStore.getKey(null, null);
			String keystoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
			// The PEM key and chain are copied into an empty store of the configured or default
			// type, under alias psqlSU, so the standard KeyManagerFactory can use them.
			KeyStore keyStore = KeyStore.getInstance(keystoreType);
			keyStore.load(null, null);
			keyStore.setKeyEntry(SuperUserServiceId, privKey, password, certChain);
			KeyManagerFactory	kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore,password);
			TMServiceQuery queryTrustStore = factory.getTMServiceQuery("container_tls", TM_PATH);
			String trustStoreLocation = queryTrustStore.getTrustStorePath();
			String trustStorePass = queryTrustStore.getTrustStorePassword(queryTrustStore.getDefaultAuthUser(),
																		queryTrustStore.getDefaultAuthPasskey());
			KeyStore trustStore = KeyStore.getInstance(queryTrustStore.getTrustStoreType());
			try (FileInputStream fileInputStream = new FileInputStream(trustStoreLocation))
			{
				trustStore.load(fileInputStream, trustStorePass.toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext ctx = SSLContext.getInstance(PROTOCOL_NAME);
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			// Replaces the process-wide default, so every later SSLContext.getDefault() caller
			// gets the super user's certificate. Any failure along the way, including a
			// TMServiceException from the queries, is rewrapped below with its message.
			SSLContext.setDefault(ctx);
		} catch (Exception e)
		{	
			throw new TMServiceException("Unable to set the SSLContext for Super User correctly. Reason: " + e.getMessage(), e);
		}
	}
}
