package com.jaltatia.mgmt.trust.tmclient;

/**
 * Internal Object Representation of a ManualCSR CSR details that are stored
 * in the ID Certificate.
 */
@Deprecated
public interface ManualCSR extends IDCert {

	/**
	 * Use this to return the PEM text for the CSR 
	 * @return PEM text for the CSR
	 */
	public String getCSR();
	/**
	 * Use this to set the PEM text for the CSR 
	 * @param CSR PEM text for the CSR
	 * @return Boolean value to represent whether that CSR has been added.
	 */
	public boolean setCSR(String CSR);

}
