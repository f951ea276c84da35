package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.tmclient.TMClientObjects;

/**
 * Base of the trust management data beans: the reference name that identifies the object across
 * requests and in the inventory.
 */
public class TMData implements TMClientObjects
{
	private static final long serialVersionUID = 1L;

	private String m_RefName = null;

	public TMData()
	{
	}

	public TMData(String a_RefName)
	{
		m_RefName = a_RefName;
	}

	@Override
	public String getRefName()
	{
		return m_RefName;
	}

	@Override
	public void setRefName(String a_RefName)
	{
		m_RefName = a_RefName;
	}
}
