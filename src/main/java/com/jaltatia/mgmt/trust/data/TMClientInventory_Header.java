package com.jaltatia.mgmt.trust.data;

/**
 * First object of the inventory file: the warning against editing it and the number of entries
 * written after it.
 */
public class TMClientInventory_Header extends TMData
{
	private static final long serialVersionUID = 1L;

	private String m_Warning = null;
	private int m_NumberOfObjects = 0;

	public String getWarning()
	{
		return m_Warning;
	}

	public void setWarning(String a_Warning)
	{
		m_Warning = a_Warning;
	}

	public int getNumberOfObjects()
	{
		return m_NumberOfObjects;
	}

	public void setNumberOfObjects(int a_NumberOfObjects)
	{
		m_NumberOfObjects = a_NumberOfObjects;
	}
}
