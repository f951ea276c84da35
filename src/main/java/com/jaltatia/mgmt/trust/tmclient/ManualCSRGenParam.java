package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.CSRGenInputParams;

/**
 * Represents the ManualCSR CSR Generation Parameters that should be
 * used in the ID Certificate.
 */
@Deprecated
public interface ManualCSRGenParam extends IDCert {
	/**
	 * Use this to get the CSR generation parameters
	 * @return the CSR generation parameters
	 */
	public CSRGenInputParams getCSRGenParam();
	/**
	 * Use this to set the CSR generation parameters
	 * @param a_CSRGenParams
	 */
	public boolean setCSRGenParam(CSRGenInputParams a_CSRGenParams);

}
