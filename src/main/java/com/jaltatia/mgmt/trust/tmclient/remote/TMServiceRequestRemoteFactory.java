package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.mgmt.trust.util.TMException;
import com.jaltatia.mgmt.trust.util.TMUtils;

import java.net.URI;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

/**
 * Factory for remote TrustModel clients Tries to reduce complexity at client
 * calling point
 */
public final class TMServiceRequestRemoteFactory {
	
	private static Logger debugLogger = LogEventCode.getLogger();

	/**
	 * Creates a new instance of TMServiceRequestRemote. Parameter details depends
	 * on targetTypeName. The factory choose appropriate class
	 * SIPAS: SIP Application Server --> TMServiceRequestRemoteSIPAS
	 * WILDFLY or JBOSS: --> TMServiceRequestRemoteWildFly
	 * FS: File System --> TMServiceRequestRemoteFS
	 * 
	 * @param targetTypeName
	 *            Can be one of SIPAS FS WILDFLY or JBOSS
	 * @param tmClientURL
	 *            Depending on context it is either MS url or installdir for tmbin
	 * @param principal
	 * 			  Maps the application user to the server/container
	 * @return the instance of created remote object
	 * @throws TMClientLibException
	 *             TMClientLibException error
	 */
	public static TMServiceRequestRemoteBase createTMServiceRequest(String targetTypeName, String tmClientURL, Principal principal) throws TMClientLibException{
		// The three-argument form defaults isSSL to "true". That value is only used for WILDFLY or
		// JBOSS targets.
		return createTMServiceRequest(targetTypeName, tmClientURL, principal, "true");
	}
	
	/**
	 * A null targetTypeName throws NullPointerException. Type names are matched
	 * case-insensitively.
	 */
	public static TMServiceRequestRemoteBase createTMServiceRequest(String targetTypeName, String tmClientURL, Principal principal, String isSSL)throws TMClientLibException {

		// Create SIP A/S remote client
		if (targetTypeName.equalsIgnoreCase("SIPAS")) {
			
			debugLogger.fine("Creating instance of SIP A/S remote trust client");

			Properties prop = new Properties();
			prop.setProperty("installdir", tmClientURL);
			// The same tmClientURL string serves as the install directory and as the CRD file
			// prefix. It is also the URI authority below.
			prop.setProperty("tmcrd", tmClientURL + "/CRDSIPASTM.xml");
			prop.setProperty("tmsvccrd", tmClientURL + "/CRDSIPAS.xml");
			prop.setProperty("tmcrdinput", tmClientURL + "/CRDSIPAS_Input.xml");
			prop.setProperty("sceppath", "/ejbca/publicweb/apply/scep/pkiclient.exe");
			displayProperties(prop);
			
			URI uri;
			try {
				// For example, "host:9999" gives host "host" and port 9999. Without a port,
				// URI.getPort returns -1.
				uri = URI.create("jmxsipas://" + tmClientURL);
				
				if (debugLogger.isFineEnabled()) {
					debugLogger.fine("SIPAS MS Host=" + uri.getHost());
					debugLogger.fine("SIPAS MS Port=" + uri.getPort());
				}

			} catch (Exception e) {
				debugLogger.error(new EventMsg(LogEventCode.TM_SIPAS_URL_FAILURE, 
						new Object[]{tmClientURL}), e);
				throw new TMClientLibException("Unable to process SIPAS connection URI: " +
						tmClientURL + " Error details: " + e.getMessage(), e);
			}
			return new TMServiceRequestRemoteSIPAS(prop, uri.getHost(),
					uri.getPort(), principal);

		// WildFly Instance of Trustable client
		} else if ( targetTypeName.equalsIgnoreCase("WILDFLY") ||  targetTypeName.equalsIgnoreCase("JBOSS")) {
			debugLogger.fine("Creating instance of WildFly remote trust client");
			
			Properties prop = new Properties();
			//If a full service URL is given then use it as is
			if (tmClientURL != null && tmClientURL.contains("://")) {
				prop.setProperty(TMServiceRequestRemoteWildFly.JMX_SERVICE_URL, tmClientURL);
			} else {
				prop.setProperty(TMServiceRequestRemoteWildFly.JMX_SERVICE_URL, "service:jmx:rmi:///jndi/rmi://" + tmClientURL + "/jmxrmi");
			}
			prop.setProperty("isSSL", isSSL);
			
			displayProperties(prop);
			// WildFly clients are always created in CLUSTER mode, and the principal is not passed
			// on.
			return new TMServiceRequestRemoteWildFly(null, prop, TMServiceRequestType.CLUSTER);
		}
		// Create file system remote client
		else if (targetTypeName.equalsIgnoreCase("FS")) {
			
			debugLogger.fine("Creating instance of file system remote trust client");
			Properties prop = new Properties();
			String installDir;
			try {
				// The home lookup runs even when tmClientURL is given. A TMException from it
				// aborts creation in both cases.
				String installLocation = TMUtils.getTMHomeForJBoss("avmgmt");
				installDir = (tmClientURL == null?installLocation:tmClientURL);
			} catch (TMException e) {
				throw new TMClientLibException(e.getMessage(), e);
			}
			prop.setProperty("installdir", installDir);
			// With a null URL, installdir comes from the home lookup, but the CRD paths become
			// root-relative, for example "/CRDJEETM.xml".
			tmClientURL = tmClientURL == null ? "" : tmClientURL;
			prop.setProperty("tmcrd", tmClientURL + "/CRDJEETM.xml");
			prop.setProperty("tmsvccrd", tmClientURL + "/CRDJEE.xml");
			prop.setProperty("tmcrdinput", tmClientURL + "/CRDJEE_Input.xml");
			prop.setProperty("sceppath",
					"/ejbca/publicweb/apply/scep/pkiclient.exe");
			displayProperties(prop);
			return TMServiceRequestRemoteFS.createInstance(prop);
		}
		// Any other type name, including an empty string, is rejected.
		throw new IllegalArgumentException("Unknown target type: " + targetTypeName);
	}

	/**
	 * 
	 * @param targetTypeName
	 *            Can be one of SIPAS FS WILDFLY or JBOSS
	 * @param makeConnect
	 *            May be null if there is no TrustClient URL
	 * @param userName
	 *            Ignored
	 * @param userPassword
	 *            Ignored
	 * @return the instance of created remote object
	 * @throws TMClientLibException
	 *             TMClientLibException error
	 * @deprecated. Use the version where the Principal that is resolved to the
	 *              Trustable Service endpoint is passed => <link
	 *              createTMServiceRequest (String targetTypeName,String
	 *              tmClientURL,Principal principal) />
	 */

	@Deprecated
	public static TMServiceRequestRemoteBase createTMServiceRequest(String targetTypeName,String makeConnect, String userName, String userPassword)
	throws TMClientLibException {

		// The user name and password are discarded, and a null principal is passed on.
		return createTMServiceRequest(targetTypeName,makeConnect,null);
	}

	/**
	 * @param p Properties to display
	 */
	private static void displayProperties(Properties p) {
		// Properties are printed only when fine logging is enabled.
		if (debugLogger.isFineEnabled()) {
			debugLogger.fine("Remote trust client initialization properties");
			for (Map.Entry<Object, Object> property : p.entrySet()) {
		            debugLogger.fine(property.getKey() + "=" + property.getValue());
			}
		}
	}
}
