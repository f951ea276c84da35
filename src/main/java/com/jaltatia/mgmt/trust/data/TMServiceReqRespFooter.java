package com.jaltatia.mgmt.trust.data;

/**
 * The last object of every trust service request and response: the cluster addressed, the number
 * of objects before it and the status (0 for success) with its description.
 */
public class TMServiceReqRespFooter extends TMData
{
	private static final long serialVersionUID = 1L;

	private String m_ClusterName = null;
	private int m_NumObjects = 0;
	private int m_ErrorCode = 0;
	private String m_ErrorDescription = null;

	public String getClusterName()
	{
		return m_ClusterName;
	}

	public void setClusterName(String a_ClusterName)
	{
		m_ClusterName = a_ClusterName;
	}

	public int getNumObjects()
	{
		return m_NumObjects;
	}

	public void setNumObjects(int a_NumObjects)
	{
		m_NumObjects = a_NumObjects;
	}

	public int getErrorCode()
	{
		return m_ErrorCode;
	}

	public void setErrorCode(int a_ErrorCode)
	{
		m_ErrorCode = a_ErrorCode;
	}

	public String getErrorDescription()
	{
		return m_ErrorDescription;
	}

	public void setErrorDescription(String a_ErrorDescription)
	{
		m_ErrorDescription = a_ErrorDescription;
	}
}
