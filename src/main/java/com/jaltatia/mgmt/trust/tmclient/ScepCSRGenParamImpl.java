package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.CSRGenInputParams;

import java.util.ArrayList;

/**
 * This Object represents the SCEP CSR Generation parameters that contains
 * the DN contents and the tracking name that should be used while creating
 * a new CSR
 */
@Deprecated
public class ScepCSRGenParamImpl implements ScepCSRGenParam {

	private static final long serialVersionUID = -1866508455795153097L;
	/**
	 * All three fields start null. The setters store the given references with no checks or
	 * copies.
	 */
	private CSRGenInputParams m_csrGenParams;
	private ArrayList<SignerCert> m_SignerCertList;
	private String m_RefName;

	/**
	 * @return {@link CSRGenInputParams} Object containing the DN Details to be used
	 *         while CSR Generation
	 */
	@Override
	public CSRGenInputParams getCSRGenParam() {
		return m_csrGenParams;
	}
	/**
	 * <p>
	 * Collection of Signers of CSR that should be used for the purpose of cross origin remote enrollment of the CSR
	 * </p>
	 * 
	 * @return
	 *        Collection of Signers of CSR that should be used for the purpose of
	 *        cross origin remote enrollment of the CSR
	 */
	@Override
	public ArrayList<SignerCert> getSignerCert() {
		return m_SignerCertList;
	}
	/**
	 * <p>
	 * CSR Generation parameters that should be used to generate the CSR 
	 * </p>
	 * 
	 * @param a_csrGenParams
	 *        Object of type {@link CSRGenInputParams} that contains the CSR Generation parameters
	 * @return Status of the set call
	 */
	@Override
	public boolean setCSRGenParam(CSRGenInputParams a_csrGenParams) {
		this.m_csrGenParams = a_csrGenParams;
		return true;
	}
	/**
	 * Collection of Signers of CSR that should be used for the purpose of cross origin remote enrollment of the CSR
	 *
	 * @param a_SignerCertList 
	 * 							  Collection of Signers of CSR that should be used for the purpose of cross origin remote enrollment of the CSR
	 */
	@Override
	public boolean setSignerCert(ArrayList<SignerCert> a_SignerCertList) {
		// Keeps the caller's list itself, so later changes to that list are seen through
		// getSignerCert.
		this.m_SignerCertList = a_SignerCertList;
		return true;
	}
	@Override
	public String getRefName() {
		return this.m_RefName;
	}
	@Override
	public void setRefName(String a_RefName) {
		this.m_RefName = a_RefName;
	}

}
