package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This is the class that should be used to get a reference to the
 * {@link TMClientSCRIPTServiceRequest} class.
 * <p>
 * Clients wishing to use the {@link TMClientSCRIPTServiceRequest} class
 * should do so via this Factory
 * </p>
 * 
 * 
 */

public final class TMClientFactory {

	// Private constructor prevents instantiation
	private TMClientFactory() {
		super();
	}

	/**
	 * Method to return a TMClientSCRIPTServiceRequest instance
	 * 
	 * @return a TMClientSCRIPTServiceRequest instance
	 */
	public static TMClientSCRIPTServiceRequest createInstanceTMClientSCRIPTServiceRequest() {
		// Each call returns a new instance; none is shared.
		return new TMClientSCRIPTServiceRequestImpl();
	}

	/**
	 * Method to return a TMClientSCRIPTServiceRequest instance with Event
	 * Listener Registered
	 * 
	 * @return a TMClientSCRIPTServiceRequest instance
	 */
	public static TMClientSCRIPTServiceRequest createInstanceTMClientSCRIPTServiceRequest(
			TrustServiceEventListener a_Listener) {
		// Same as above, with a_Listener registered on the new instance.
		return new TMClientSCRIPTServiceRequestImpl(a_Listener);
	}

	/**
	 * Method to create a Signer cert object from a certificate File
	 * 
	 * @return a SignerCert instance
	 * @throws TMClientLibException
	 *             Thrown if an exception happens when attempting to generate
	 *             the signer object
	 */
	public static SignerCert createSignerCertFromFile(String a_Location,
			String a_FileName) throws TMClientLibException {
		// With a null location, a_FileName is used alone, so a relative name resolves against the
		// working directory.
		if (a_Location == null) {
			return new SignerCertImpl(new File(a_FileName));
		} else {
			return new SignerCertImpl(new File(a_Location, a_FileName));
		}
	}

	/**
	 * Method to load a the specified properties file and generate a property
	 * object
	 * 
	 * @param a_FileName
	 *            The property file to load
	 * @return The Props object which can then be passed into
	 *         createInstanceTMClientSCRIPTServiceRequest()
	 * @throws TMClientLibException
	 * @deprecated Method no longer supported.
	 */
	@Deprecated
	public static Properties loadTMClientProps(String a_FileName)
			throws TMClientLibException {

		Properties prop = new Properties();
		// A missing file and a read error both become TMClientLibException carrying only the
		// message. The stream is closed either way.
		try (FileInputStream inStream = new FileInputStream(a_FileName)) {
			prop.load(inStream);
			return prop;
		} catch (FileNotFoundException e) {
			throw new TMClientLibException(e.getMessage());
		} catch (IOException e) {
			throw new TMClientLibException(e.getMessage());
		}
	}
}
