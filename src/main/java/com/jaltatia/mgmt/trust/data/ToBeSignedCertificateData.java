/*
 * Carries the inputs for one certification request: the common name, key size, key algorithm and
 * an optional subject alternative name. All are kept as strings on a TMData subclass. Every field
 * starts as null, and only the four-argument constructor or the setter fills the alternative name.
 */
package com.jaltatia.mgmt.trust.data;

/**
 * 
 * <p>The class is to keep the data which is used to generate a certification request (to be signed by the EJBCA CA)
 */
public class ToBeSignedCertificateData extends TMData 
{
	
	private static final long serialVersionUID = 1L;
	
	// Class Members
	private String m_CommonName = null;
	/**
	 * Key size is kept as text, so any conversion to a number is left to whoever reads it.
	 */
	private String m_KeySize = null;
	private String m_KeyAlgorithm = null;
	private String m_SubjectAltName = null;
	
	public ToBeSignedCertificateData() 
	{
		
	}
	
	/**
	 * Leaves the subject alternative name null, so readers must allow for a request without one.
	 */
	public ToBeSignedCertificateData(String a_CommonName, String a_KeySize, String a_KeyAlgorithm)
	{
		this.m_CommonName = a_CommonName;
		this.m_KeySize = a_KeySize;
		this.m_KeyAlgorithm = a_KeyAlgorithm;
	}
	
	public ToBeSignedCertificateData(String a_CommonName, String a_KeySize, String a_KeyAlgorithm, String a_SubjectAltName)
	{
		this.m_CommonName = a_CommonName;
		this.m_KeySize = a_KeySize;
		this.m_KeyAlgorithm = a_KeyAlgorithm;
		this.m_SubjectAltName = a_SubjectAltName;
	}
	
	public String getCommonName() 
	{
		return this.m_CommonName;
	}
	public void setCommonName(String a_CommonName) 
	{
		this.m_CommonName = a_CommonName;
	}
	
	public String getKeySize() 
	{
		return this.m_KeySize;
	}
	public void setKeySize(String a_KeySize) 
	{
		this.m_KeySize = a_KeySize;
	}

	public String getKeyAlgorithm() 
	{
		return this.m_KeyAlgorithm;
	}
	public void setKeyAlgorithm(String a_KeyAlgorithm) 
	{
		this.m_KeyAlgorithm = a_KeyAlgorithm;
	}
	
	public String getSubjectAltName() 
	{
		return this.m_SubjectAltName;
	}
	public void setSubjectAltName(String a_SubjectAltName) 
	{
		this.m_SubjectAltName = a_SubjectAltName;
	}
	
}
