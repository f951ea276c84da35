package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.util.TMUtils;

/**
 * Inventory entry of one identity certificate: its key store, its alias and alias password, and
 * how it came there. The alias password is written only in its encrypted form.
 */
public class TMClientInventory_IDCert extends TMClientInventory_IDCertSignerCertCommon implements Cloneable
{
	private static final long serialVersionUID = 1L;

	private String m_IDCertAliasName = null;
	private String m_IDCertAliasPassword = null;
	private byte[] m_EncryptedAliasPassword = null;
	private boolean m_External = false;
	private boolean m_Reissued = false;
	private boolean m_CSRGenrated = false;
	private boolean m_CertificateNotExist = false;
	private String m_ParentIDCert = null;
	private int m_ServiceCertificateMaxCount = 1;

	/**
	 * A document without a reference name gets the service ID for a global store, otherwise
	 * node type, node name and service ID joined by TMUtils.formatIDCertInvRefName.
	 */
	public void populateFromCRD(TMClientInventory_IDCertSignerCertCommon a_CRD)
	{
		super.populateFromCRD(a_CRD);
		if (getRefName() == null)
		{
			setRefName(getIsScopeGlobal() ? getServiceID()
					: TMUtils.formatIDCertInvRefName(getNodeType(), getNodeName(), getServiceID()));
		}
	}

	@Override
	public TMClientInventory_IDCert clone()
	{
		try
		{
			return (TMClientInventory_IDCert) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getIDCertAliasName() { return m_IDCertAliasName; }
	public void setIDCertAliasName(String a_Arg) { m_IDCertAliasName = a_Arg; }
	public String getIDCertAliasPassword() { return m_IDCertAliasPassword; }
	public void setIDCertAliasPassword(String a_Arg) { m_IDCertAliasPassword = a_Arg; }
	public byte[] getEncryptedAliasPassword() { return m_EncryptedAliasPassword; }
	public void setEncryptedAliasPassword(byte[] a_Arg) { m_EncryptedAliasPassword = a_Arg; }
	public boolean getExternal() { return m_External; }
	public void setExternal(boolean a_Arg) { m_External = a_Arg; }
	public boolean isReissued() { return m_Reissued; }
	public void setReissued(boolean a_Arg) { m_Reissued = a_Arg; }
	public boolean isCSRGenrated() { return m_CSRGenrated; }
	public void setCSRGenrated(boolean a_Arg) { m_CSRGenrated = a_Arg; }
	public boolean getCertificateNotExist() { return m_CertificateNotExist; }
	public void setCertificateNotExist(boolean a_Arg) { m_CertificateNotExist = a_Arg; }
	public String getParentIDCert() { return m_ParentIDCert; }
	public void setParentIDCert(String a_Arg) { m_ParentIDCert = a_Arg; }
	public int getServiceCertificateMaxCount() { return m_ServiceCertificateMaxCount; }

	/**
	 * Zero or negative counts are ignored, as in IDCertData.
	 */
	public void setServiceCertificateMaxCount(int a_Arg)
	{
		if (a_Arg > 0)
			m_ServiceCertificateMaxCount = a_Arg;
	}
}
