package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.CSRGenInputParams;

import java.util.ArrayList;

/**
 * This Object represents the SCEP CSR Generation parameters that contains
 * the DN contents and the tracking name that should be used while creating
 * a new CSR
 */
@Deprecated
public interface ScepCSRGenParam extends TMClientObjects {

	/**
	 * <p>
	 * A collection of Signers of CSR that should be used for the purpose of
	 * remote enrollment of the CSR
	 * </p>
	 * 
	 * @return ArrayList of SignerCert objects that should be used for the
	 * purpose of remote enrollment of the CSR
	 */
	public ArrayList<SignerCert> getSignerCert();
	/**
	 * <p>
	 * A ArrayList of SignerCert objects that should be used for the purpose
	 * of remote enrollment of the CSR
	 * </p>
	 * 
	 * @param a_SignerCertList ArrayList of SignerCert objects that should be used for the
	 * purpose of remote enrollment of the CSR
	 * @return Status of the set call
	 */
	public boolean setSignerCert(ArrayList<SignerCert> a_SignerCertList);
	/**
	 * <p>
	 * CSR Generation parameters that should be used to generate the CSR 
	 * </p>
	 * 
	 * @return {@link CSRGenInputParams}
	 */
	public CSRGenInputParams getCSRGenParam();
	/**
	 * <p>
	 * Set the CSR Generation parameters that should be used to generate the CSR
	 * </p>
	 * 
	 * @param csrGenParam
	 *        Object of type {@link CSRGenInputParams} that contains the CSR Generation parameters
	 * @return Status of the set call
	 */
	public boolean setCSRGenParam(CSRGenInputParams csrGenParam);

}
