/*
 * Read-only PicketBox SecurityVault that holds no secrets of its own: it fetches key store, trust
 * store and key passwords from the trust-management service on each request. init must succeed
 * first, because it reads the TM_CONFIG_LOC option, resolves property expressions in it and
 * creates the query factory that retrieve uses. retrieve builds a query from the attribute name
 * and the config location, and the vault block picks which password to return. store always
 * throws, remove always returns false and exists always returns true.
 */
package com.jaltatia.mgmt.trust.jboss;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.security.PicketBoxMessages;
import org.jboss.security.vault.SecurityVault;
import org.jboss.security.vault.SecurityVaultException;
import org.picketbox.util.StringUtil;

public class TMSecurityVault implements SecurityVault 
{
	/**
	 * Key of the init option naming the trust-management configuration location.
	 */
	public static final String TM_CONFIG_LOC = "TM_CONFIG_LOC";

	private static Logger logger = LogEventCode.getLogger();
	private String tmConfigLocation;
	private boolean finishedInit = false;
	private TMServiceQueryFactory factory;

	/**
	 * Reports every block and attribute as present without checking, so each lookup goes on to
	 * retrieve.
	 */
	public boolean exists(String vaultBlock, String attributeName) throws SecurityVaultException 
	{
		logger.fine("Called method: exists");
		return true;
	}

	/**
	 * No handshake takes place and no shared key is issued; retrieve ignores the shared key it is
	 * passed.
	 */
	public byte[] handshake(Map<String, Object> handshakeOptions)
			throws SecurityVaultException {
		logger.fine("Called method: handshake");
		return null;
	}

	public void init(Map<String, Object> options) throws SecurityVaultException 
	{
		logger.fine("Called method: init");
		// A null or empty option map is rejected, as is a map that lacks TM_CONFIG_LOC.
		if (options == null || options.isEmpty()) {
			throw PicketBoxMessages.MESSAGES.invalidNullOrEmptyOptionMap("options");
		} 
		else 
		{
			tmConfigLocation = (String)options.get(TM_CONFIG_LOC);
			if (tmConfigLocation == null) 
			{
				throw new SecurityVaultException(PicketBoxMessages.MESSAGES.invalidNullOrEmptyOptionMessage(TM_CONFIG_LOC));
			} 
			else 
			{
				// Colons are doubled only when the value holds a ${ expression; a plain path goes
				// to substitution unchanged.
				if (tmConfigLocation.contains("${")) 
				{
					tmConfigLocation = tmConfigLocation.replaceAll(":", "::");
				}

				tmConfigLocation = StringUtil.getSystemPropertyAsString(tmConfigLocation);
				logger.fine("TM Config Location is: "+tmConfigLocation);

				factory = new TMServiceQueryFactory();
				// Set last, so isInitialized turns true only after every option has been accepted.
				finishedInit = true;
			}
		}
	}

	public boolean isInitialized() 
	{
		logger.fine("Called method: isInitialized");
		return finishedInit;
	}

	public Set<String> keyList() throws SecurityVaultException 
	{
		logger.fine("Called method: keyList");
		// return the list of attribute names deployers can use
		Set<String> keyList = new HashSet<String>();
		// Each name joins a vault block and an attribute with "::"; the attribute half becomes the
		// service name passed to the query. TM_KEY_PASSWORD is accepted by retrieve but is not
		// listed here.
		keyList.add("TM_KEYSTORE_PASSWORD::container_tls");
		keyList.add("TM_TRUSTSTORE_PASSWORD::TM_INBOUND_TLS");
		return keyList;
	}

	public boolean remove(String vaultBlock, String attributeName,
			byte[] sharedKey) throws SecurityVaultException {
		logger.fine("Called method: remove");
		return false;
	}

	/**
	 * Requires a prior successful init, since factory and tmConfigLocation are set only there.
	 */
	public char[] retrieve(String vaultBlock, String attributeName,
			byte[] sharedKey) throws SecurityVaultException 
	{
		logger.fine("Called method: retrieve. vaultBlock: "+vaultBlock+" attributeName: "+attributeName);
		try 
		{
			String password = null;
			// The query is built before the block is checked, so an unknown block still creates
			// one before throwing.
			TMServiceQuery query = factory.getTMServiceQuery(attributeName, tmConfigLocation);
			// Matching ignores case, so "tm_keystore_password" selects the key store password.
			if ("TM_KEYSTORE_PASSWORD".equalsIgnoreCase(vaultBlock)) 
			{
				logger.fine("Fetching the keystore password");
				password = query.getKeyStorePassword();
			}
			else if ("TM_TRUSTSTORE_PASSWORD".equalsIgnoreCase(vaultBlock)) 
			{
				logger.fine("Fetching the truststore password");
				password = query.getTrustStorePassword();
			}
			else if ("TM_KEY_PASSWORD".equalsIgnoreCase(vaultBlock)) 
			{
				logger.fine("Fetching the key password");
				password = query.getKeyPassword();
			}
			else
			{
				logger.error("Invalid vault block specified. Need to specify TM_KEYSTORE_PASSWORD or TM_TRUSTSTORE_PASSWORD or TM_KEY_PASSWORD");
	        	 throw new SecurityVaultException("Invalid vault block specified. Need to specify TM_KEYSTORE_PASSWORD or TM_TRUSTSTORE_PASSWORD or TM_KEY_PASSWORD");				
			}
			// A null password from the service is returned as null rather than raising an error.
			return password==null?null:password.toCharArray();
		} 
		catch (TMServiceException e) 
		{
			// Service failures surface as a vault exception naming the block and attribute.
			throw new SecurityVaultException("Unable to retrieve data for vaultBlock: "+vaultBlock +" attributeName: "+attributeName);
		}
	}

	public void store(String vaultBlock, String attributeName, char[] value,
			byte[] sharedKey) throws SecurityVaultException 
	{
		logger.fine("Called method: store");
		throw new SecurityVaultException("TMSecurityVault implements a readonly vault");
	}

}
