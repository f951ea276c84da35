/*
 * Holds the settings for one node store as a serializable bean: node type and name, store
 * location, name, password, type and scope name, whether the scope is global, and a description.
 * Every string field starts as an empty string, so a getter returns "" rather than null until a
 * setter stores something else. getStoreCompletePath does not read a stored field. Each call
 * builds the path from the install directory of client instance 0 and the store location, and
 * creates that directory on disk.
 */
package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

import java.io.File;
import java.io.Serializable;

/** 
 * 
 * <p>The class is to store details about how to generate node store
 */
public class TMStoreDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// Class members
	boolean m_IsScopeGlobal = false;
	String m_NodeType = "";
	String m_NodeName = "";
	String m_StoreLocation = "";
	String m_StoreName = "";
	String m_StorePassword = "";
	String m_StoreType = "";
	String m_StoreScopeName = "";
	String m_PurposeDescription = "";
	String m_StroreCompletePath = "";
	
	public TMStoreDetails() 
	{}

	public void setStoreCompletePath(String storeCompletePath)
	{
		m_StroreCompletePath = storeCompletePath;
	}
	public String getStoreCompletePath()
	{
		String completePath = "";
		String installDir = null;
		try
		{
			installDir = TMClientInstanceData.getTMClientInstanceData(0).getTMClientInstanceInstallDir();
		}
		catch(TMClientLibException ex) { installDir = ""; }
		
		// Appends a separator only when the install directory lacks one: with "/opt/tm" and
		// location "stores" the result is "/opt/tm/stores". When the lookup threw and the
		// directory is "", this leaves just the separator, so the path becomes "/stores" on a
		// Unix-like system.
		if (installDir.endsWith(File.separator) == false) installDir += File.separator;
		
		completePath = installDir + getStoreLocation();
		File storeDir = new File(completePath);
		// Creates the directory and any missing parents on every call; a directory that already
		// exists is left as it is.
		storeDir.mkdirs();
		return completePath;
	}
	
	 
	public String getStoreScopeName() {
		return m_StoreScopeName;
	}
	public void setStoreScopeName(String arg) {
		this.m_StoreScopeName = arg;
	}
	public String getStoreType() {
		return m_StoreType;
	}
	public void setStoreType(String arg) {
		this.m_StoreType = arg;
	}
	public boolean getIsScopeGlobal() {
		return m_IsScopeGlobal;
	}
	public void setIsScopeGlobal(boolean arg) {
		this.m_IsScopeGlobal = arg;
	}
	public String getNodeType() {
		return m_NodeType;
	}
	public void setNodeType(String arg) {
		this.m_NodeType = arg;
	}
	public String getNodeName() {
		return m_NodeName;
	}
	public void setNodeName(String arg) {
		this.m_NodeName = arg;
	}
	public String getStoreLocation() {
		return m_StoreLocation;
	}
	public void setStoreLocation(String arg) {
		this.m_StoreLocation = arg;
	}
	public String getStoreName() {
		return m_StoreName;
	}
	public void setStoreName(String arg) {
		this.m_StoreName = arg;
	}
	public String getStorePassword() {
		return m_StorePassword;
	}
	public void setStorePassword(String arg) {
		this.m_StorePassword = arg;
	}
	
	public void setDescription(String arg)
	{
		this.m_PurposeDescription = arg;
	}
	public String getDescription()
	{
		return this.m_PurposeDescription;
	}
	
	
	 
}
