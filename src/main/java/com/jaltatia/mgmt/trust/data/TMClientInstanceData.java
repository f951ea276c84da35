package com.jaltatia.mgmt.trust.data;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelper;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * The instance of this class holds data about a TMClient instance. 
 * The data being cached in this instance is across all instances of TMCLient Lib.
 * Applications can use the static API in this class to get reference to an Instance of TMClientTrustManager
 */
public class TMClientInstanceData {
	
	int m_InstanceID = 0;
	String m_InstanceInstallDir = null;
	KeyStoreHelper m_defKSHelper = null;
	HashMap<String, KeyStoreHelper> m_keyStoreHelpers = new HashMap<String, KeyStoreHelper>();
	Properties m_TMClientInstanceProps = null;
	
	private static Logger logger = LogEventCode.getLogger();

	/**
	 * Get the instance ID
	 * 
	 * @return The TMClientTrustManager Instance ID 
	 */
	public int getInstanceID() {
		return m_InstanceID;
	}
	/**
	 * Set the instance ID
	 * 
	 * @param instanceID -Instance ID 
	 */
	public void setInstanceID(int instanceID) {
		m_InstanceID = instanceID;
	}
	/**
	 * Get the properties passed in creating an instance of TMClientTrustManager
	 * @return
	 */
	public Properties getTMClientInstanceProps() {
		return m_TMClientInstanceProps;
	}
	/**
	 * Set the TMClientInstanceProps
	 * @param instanceProps
	 */
	public void setTMClientInstanceProps(Properties instanceProps) {
		this.m_TMClientInstanceProps = instanceProps;
	}
	/**
	 * Get the install directory that needs to be used for this instance of TMClientTrustManager
	 * @return - The install dir passed when creating an instance of TMClientTrustManager
	 */
	public String getTMClientInstanceInstallDir() {
		return m_InstanceInstallDir;
	}
	/**
	 * Set the install directory for the TMClient inventory file
	 * @param instanceInstallDir
	 */
	public void setTMClientInstanceInstallDir(String instanceInstallDir) {
		this.m_InstanceInstallDir = instanceInstallDir;
	}
	public void registerKeyStoreHelper(KeyStoreHelper ksHelper) {
		
		if (ksHelper == null)
			return;
		
		// The first helper registered becomes the default. Later helpers, even of the same type,
		// never replace it.
		if (m_defKSHelper == null)
			m_defKSHelper = ksHelper;
		
		m_keyStoreHelpers.put(ksHelper.getKeyStoreType(), ksHelper);
	}
	public KeyStoreHelper getRegisteredKeyStoreHelper(String keyStoreType) {
		
		KeyStoreHelper ksh = m_keyStoreHelpers.get(keyStoreType);
		
		// An unregistered type falls back to the default helper, which is null if none was ever
		// registered.
		if (ksh == null)
			return m_defKSHelper;
		else
			return ksh;
	}
	/**
	 * Constructor for the TMClientInstanceData
	 * @param instanceInstallDirectory
	 * @param defKSHelper
	 */
	protected TMClientInstanceData(final String instanceInstallDirectory, KeyStoreHelper defKSHelper) {
		setTMClientInstanceInstallDir(instanceInstallDirectory);
		registerKeyStoreHelper(defKSHelper);
	}
	protected TMClientInstanceData() {
	}
	
	/**
	 * Shared by every instance. This class only ever appends to it, so an ID stays valid once
	 * issued.
	 */
	static ArrayList<TMClientInstanceData> m_TMClientInstances = new ArrayList<TMClientInstanceData>();
	
	/**
	 * create a TMClientInstanceData instance
	 * 
	 * @param instanceInstallDirectory The install directory for the TMClient Instance
	 * @param defKSHelper The default KeyStore Helper implementation for this instance of the TMClientTrustManager.
	 * @return The TMClient Instance
	 */
	public static TMClientInstanceData createTMClientInstanceDataInstance(final String instanceInstallDirectory, KeyStoreHelper defKSHelper, Properties instanceProps)
	{
		String ksType = "NONE";
		if (defKSHelper != null) {
			ksType = defKSHelper.getKeyStoreType();
		}
		logger.info("Creating TMClient instance : " + instanceInstallDirectory + ", KeyStore type : " + ksType);
		logger.info("Properties : " + dumpProps(instanceProps));
		
		TMClientInstanceData instanceData = new TMClientInstanceData(instanceInstallDirectory, defKSHelper);
		// The new ID is the list size taken before the add, so IDs run 0, 1, 2 and each equals the
		// instance's index in m_TMClientInstances, which getTMClientInstanceData relies on.
		int newInstId = m_TMClientInstances.size();
		instanceData.setInstanceID(newInstId);
		instanceData.setTMClientInstanceProps(instanceProps);
		
		File inventoryDir = new File(instanceInstallDirectory);
		// Creates missing parent directories and leaves an existing directory as it is.
		inventoryDir.mkdirs();
		
		m_TMClientInstances.add(instanceData);
		
		return instanceData;
	}
	
	/**
	 * get a TMClientInstanceData instance
	 * 
	 * @param instID The instance ID for which the interface needs to be returned. The instID is same as TMClientTrustManager.getInstanceID()  
	 * @return The TMClient Instance
	 */
	public static TMClientInstanceData getTMClientInstanceData(int instID) throws TMClientLibException
	{
		// Only the upper bound is checked here. A negative ID reaches ArrayList.get, which throws
		// IndexOutOfBoundsException rather than TMClientLibException.
		if (instID >= m_TMClientInstances.size())
		{
			throw new TMClientLibException("Invalid TMClient Intance ID requested by caller Number of instances : " + m_TMClientInstances.size() + ", Instance requested : " + instID);
		}
		return m_TMClientInstances.get(instID);
	}
	
	private static String dumpProps(Properties props) {
		StringBuffer buff=new StringBuffer();
		String key=null;
		
		// Null props throw here, so callers of createTMClientInstanceDataInstance must pass a
		// Properties object.
		Enumeration<Object> keys = props.keys();
		
		if (keys != null) {
			while(keys.hasMoreElements()) {
				// A non-String key throws ClassCastException.
				key = (String)keys.nextElement();
				
				// The key is matched case-insensitively, and its value never reaches the log. For
				// example, {a=1} gives "; a: 1", and empty props give "".
				if ("sceppassword".equalsIgnoreCase(key) ) {
					buff.append("; sceppassword:<<masked>>");
				} else {
					buff.append("; " + key + ": " + props.getProperty(key));
				}
				
			}
		}
		return buff.toString();
	}
}
