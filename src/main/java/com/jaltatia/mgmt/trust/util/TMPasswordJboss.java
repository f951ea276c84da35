package com.jaltatia.mgmt.trust.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

/**
 *<ul>
 * <li>This class is used by JBoss to read
 *the keystore or truststore password of a Trust Management service.</li>
 * <li>
 * JBoss expects the password in form of a character array, so the
 * string is converted to a character array and returned.
 * </li>
 *</ul>
 *
 */
public class TMPasswordJboss {
	
	private TMServiceQueryFactory factory;
	private static Logger logger = LogEventCode.getLogger() ;
	
	// Password of the key store "KS" or the trust store "TS"; any other store type is rejected
	private String storePassword;

	/**
	 * Constructor 
	 * 
	 * @param serviceName The password alias to query for. 
	 * @param TMConfigurationLocation The path to the Trust Management configuration file.
	 * @throws TMServiceException
	 */
	public TMPasswordJboss( String serviceName, String TMConfigurationLocation )
		throws TMServiceException
	{
		this ( serviceName, TMConfigurationLocation, "KS" ) ;
	}
	
	/**
	 * Constructor 
	 * 
	 * @param serviceName The password alias to query for. 
	 * @param TMConfigurationLocation The path to the Trust Management configuration file.
	 * @param store The keystore where the password should be looked at. "KS" for KeyStore Requested Password
	 * 				and "TS" for Truststore Requested Password
	 * @throws TMServiceException
	 */
	public TMPasswordJboss( String serviceName, String TMConfigurationLocation, String store) 
	throws TMServiceException{
		logger.fine ("TMPasswordJBoss:Constructor called with: "+ serviceName + " , "+ TMConfigurationLocation + " , "+ store) ;
		factory = new TMServiceQueryFactory();
		TMServiceQuery query = factory.getTMServiceQuery(serviceName, TMConfigurationLocation);
		if ("KS".equalsIgnoreCase(store)){
			logger.fine ("Fetching the keystore password") ;
			this.storePassword = query.getKeyStorePassword();
		}
		else if ("TS".equalsIgnoreCase(store)){
			logger.fine ("Fetching the truststore password") ;
			this.storePassword = query.getTrustStorePassword();	
		}
		else{
			logger.error("Invalid store type specified. Need to specify TS or KS") ;
			throw new TMServiceException("Invalid store type specified. Need to specify TS or KS") ;
		}
	}

	/**
	 * Converts password into a character array for JBoss
	 * @return  characters contained in the string.
	 * @throws Exception
   */
	
	public char[] toCharArray() throws Exception{
		logger.fine ("TMPasswordJBoss:toCharArray called");
		return this.storePassword.toCharArray();
	}

}
