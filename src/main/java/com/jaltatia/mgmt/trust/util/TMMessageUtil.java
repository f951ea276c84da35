package com.jaltatia.mgmt.trust.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * TMMessageUtil is the utility to read messages from message 
 * bundle based on given key. This also supplies parameters to
*  message as required.     
 *
 */
public class TMMessageUtil
{
    private static Locale currentLocale = Locale.getDefault();
    private static ResourceBundle logMessages = null;
	private static ResourceBundle uiMessages = null;
    private static Logger logger = LogEventCode.getLogger();

	
    private static final String logMsgsFile = 
    		"com.jaltatia.panther.security.trustmgmt.tmLogMsgs";

    private static final String uiMsgsFile =
    		"com.jaltatia.panther.security.trustmgmt.tmUIMsgs";

    /*
	 * Static block to load the required resource bundles 
	 * 
	 */
    static{
    	
		try{
			logMessages = 
					ResourceBundle.getBundle ( logMsgsFile, currentLocale) ;
		}catch(MissingResourceException e){
			logger.error("The resource bundle for Trust Management log " + 
					"messages is not found. The resource bundle name used is " +
					logMsgsFile);
			logger.error("Error from exception is " + e.getMessage() ) ;
		}

		try{
			uiMessages = 
					ResourceBundle.getBundle ( uiMsgsFile, currentLocale) ; 
		}catch(MissingResourceException e ){
			logger.error("The resource bundle for Trust Management UI " +
					"messages is not found. The resource bundle name used is " +
					uiMsgsFile);
			logger.error("Error from exception is " + e.getMessage() ) ;
		}
	}

    
    /**
	 * Function to get the UI Message from the identifier and formats it if substitutes are given
	 * 
	 * @param id the identifier of the message
	 * @param substitutes list of parameters to substitute in the message
	 * @return the substituted message, or null if the UI bundle is not loaded
	 */
	public static String getUIMsg(String id, String... substitutes)
	{
		if (uiMessages != null)
		{
			String msg = uiMessages.getString(id);
			if (msg == null) {
				return null;
			}

			if (substitutes.length <= 0)
				return msg;
			else
				return makeSubstitutions(msg, substitutes);
		}
		return null;
	}// End of getUIMsg(String id, String... substitutes)
    
	/**
	 * Function to get the log message from idenifier to display and formats the message by passing the substitutes
	 * @param id the log message identifier to get the message to display
	 * @param substitutes list of parameters to substitute in the message
	 * @return the formatted message, or null if the log bundle is not loaded
	 */
	public static String getLogMsg(String id, String... substitutes)
	{
		if (logMessages!=null)
		{
			String msg = logMessages.getString(id);
			if (msg == null) {
				return null;
			}

			if (substitutes.length <= 0)
				return msg;
			else
				return makeSubstitutions(msg, substitutes);
		}
		return null;
	}// End of getLogMsg(String id, String... substitutes)
	
	/**
	 * 
	 * @param msg the input msg which is formatted
	 * @param subs list of strings to substitute in the formatted message
	 * @return the string after passing the parameter values in the given locations
	 */
	private static String makeSubstitutions(String msg, String... subs)
	{
		String temp = msg;
		if (subs.length <= 0)
			return msg;
		for(int index = 0;index < subs.length;index++)
		{
			temp = temp.replace("{" + index + "}", subs[index] );
		}
		return temp;
	}// End of makeSubstitutions(String msg, String... subs)
    
}
