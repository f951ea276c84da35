/*
 * Holds the SCEP connection settings for a cluster update as plain strings on a TMData subclass:
 * URL, port, path, CA fingerprint and password. All start as null, and no value is checked or
 * parsed here.
 */
package com.jaltatia.mgmt.trust.data;

public class UpdateClusterData extends TMData
{

	private static final long serialVersionUID = 570880583908258767L;
	private String m_ScepURL = null;
	/**
	 * The port is stored as text, not as a number.
	 */
	private String m_ScepPort = null;
	private String m_ScepPath = null; 
	private String m_ScepCAFP = null;
	private String m_ScepPassword = null;
	
	public UpdateClusterData() 
	{
		
	}
	
	/**
	 * The fourth argument, named as a digest, is stored as the CA fingerprint and read back
	 * through getScepCAFP.
	 */
	public UpdateClusterData(String a_ScepURL, String a_ScepPort, String a_ScepPath, String a_ScepDigest, String a_ScepPassword)
	{
		this.m_ScepURL = a_ScepURL;
		this.m_ScepPort = a_ScepPort;
		this.m_ScepPath = a_ScepPath;
		this.m_ScepCAFP = a_ScepDigest;
		this.m_ScepPassword = a_ScepPassword;
	}
	
	public String getScepURL() 
	{
		return m_ScepURL;
	}

	public void setScepURL(String a_Url) 
	{
		this.m_ScepURL = a_Url;
	}

	public String getScepPort() 
	{
		return m_ScepPort;
	}

	public void setScepPort(String a_Port)
	{
		this.m_ScepPort = a_Port;
	}

	public String getScepPath() 
	{
		return m_ScepPath;
	}

	public void setScepPath(String a_Path) 
	{
		this.m_ScepPath = a_Path;
	}

	public String getScepCAFP() 
	{
		return m_ScepCAFP;
	}

	public void setScepCAFP(String a_FingerPrint) 
	{
		this.m_ScepCAFP = a_FingerPrint;
	}

	public String getScepPassword() 
	{
		return m_ScepPassword;
	}

	public void setScepPassword(String a_Password) 
	{
		this.m_ScepPassword = a_Password;
	}
	
}
