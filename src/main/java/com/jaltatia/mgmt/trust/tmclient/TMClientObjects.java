package com.jaltatia.mgmt.trust.tmclient;

import java.io.Serializable;

/**
 * 
 * An interface that can be used to get the data from the various client objects
 * 
 * 
 */

public interface TMClientObjects extends Serializable {
	/**
	 * Method to get the reference name of the object being shared across the
	 * lifecycle.
	 * 
	 * @return the reference name of the object
	 */
	public abstract String getRefName();

	/**
	 * Method to set the reference name of the object being shared across the
	 * lifecycle.
	 * 
	 * @param refName
	 *            The reference name of the object
	 */
	public abstract void setRefName(String refName);
}
