package com.jaltatia.mgmt.trust.tmclient.service;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCertSignerCertCommon;
import com.jaltatia.mgmt.trust.data.TMClientInventory_SignerStore;
import com.jaltatia.mgmt.trust.logging.LogEventCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds the loaded inventory plus the chosen key pair and trust store. Path, type and alias
 * getters return null when an item is missing; password getters throw instead.
 */
public class TMServiceQueryImpl implements TMServiceQuery {

  private TMClientInventory m_Inventory = null;

  private TMClientInventory_IDCert m_IDCert = null;
  
  private TMClientInventory_SignerStore m_TrustStore = null;
  
  private static final String s_Lock  = "FILE-CONFIGURATION-LOCK";
  
  static private Logger s_Logger = LogEventCode.getLogger();

  private String m_ConfigurationDirectory = null;
  
  private String m_ConfigFileLocation = null;
  
  public String defaultAuthUser = "dummy";
  
  public String defaultAuthPasskey = "dummy";

  /*
   * Read the inventory and certificates associated with a service
   * 
   * @param a_ServiceId The service identifier of the service for which TM inventory data is needed
   */
  public TMServiceQueryImpl(String a_ServiceId) throws TMServiceException {
    // A null directory defers to the system property, then the packaged file.
    this(a_ServiceId, null);
  }
  
  /**
   * A null path loads trust.properties from the context class loader; otherwise the file is
   * expected directly inside the given folder.
   */
  private Properties readConfiguration(String filePath) throws TMServiceException{
    URL propFileLocation= null;
	if (filePath == null || filePath == "" ) {
		propFileLocation = java.lang.Thread.currentThread().getContextClassLoader().getResource("trust.properties");
		if(propFileLocation == null ){
		  String msg = " TMServiceQueryImpl :TMServiceQueryImpl : TM configuration properties file NOT found  "+m_ConfigFileLocation;
		  s_Logger.info(msg);
		  throw new TMServiceException(msg);
		}
		s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : trust.properties file(inside tm folder) PATH is    "+propFileLocation.getPath());
		m_ConfigFileLocation = propFileLocation.getFile();
		// URL.getFile() leaves the path URL-encoded; only %20 is turned back into a space so
		// FileInputStream can open it. For example, /opt/my%20app/trust.properties becomes /opt/my
		// app/trust.properties.
		m_ConfigFileLocation = m_ConfigFileLocation.replaceAll("%20"," ");
	}else{
    //Suffix forward slash for Linux platform
      m_ConfigFileLocation = filePath + File.separator + "trust.properties";   
	}
	InputStream propFile = null;
	try {
	  propFile = new FileInputStream(m_ConfigFileLocation);
	} catch (FileNotFoundException e) {
	  String msg = " TMServiceQueryImpl :TMServiceQueryImpl : TM configuration properties file NOT found  ";
	  s_Logger.error(msg);
	  throw new TMServiceException(msg);
	}
	if (propFile == null) {
	  String msg = " TMServiceQueryImpl :TMServiceQueryImpl : TM configuration properties file NOT found  "+m_ConfigFileLocation;
	  s_Logger.error(msg);
	  throw new TMServiceException(msg);
	}
	Properties props = null;
	// The interned constant is one monitor shared by every instance, so property loads never run
	// concurrently.
	synchronized(s_Lock.intern()) {
	  try {
	    props = new Properties();
	    props.load(propFile);
	  } catch (IOException e) {
	    String msg = " TMServiceQueryImpl :TMServiceQueryImpl : TM configuration properties file load failed  "+e.getLocalizedMessage();
	    s_Logger.error(msg);
	    throw new TMServiceException(msg);
	  } finally {
	    try {
		  propFile.close();
	    } catch (IOException e) { }
	  }
	}
	return props;
  }

  /*
   * Read the inventory and certificates associated with a service based on TM home dir provided
   * 
   * @param a_ServiceId The service identifier of the service for which TM inventory data is needed
   * @param a_ConfigurationDirectory The location of the inventory, certificates, and password for the service. If null then use the local Trust Management installation.
   */
  public TMServiceQueryImpl(String a_ServiceId, String a_ConfigurationDirectory) throws TMServiceException {
    String tmFolderLocation = "";
    Properties props = null;	
    if(a_ConfigurationDirectory == null) {
      
      /* For non jboss application, there can be multiple deployment and each deployment 
         can have their own version of trust properties file.For outgoing connections, 
         tm folder location could be specified in following ways:
         - Application code can call com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery
           method and pass the TM folder location. Application must make sure that folder
           location is not null or empty
         - Application code can also set system property "jaltatia.tm.home.dir".
           Application must make sure that system property is set correctly. 
         - If appication does not follow one of the two options mentioned above, then
           default value will be picked from trust.properties file packaged in TM client, 
           this should be used only for testing purposes
         */
      tmFolderLocation = System.getProperty("jaltatia.tm.home.dir");
      s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : tmFolderLocation from system property   "+tmFolderLocation);
    } else {
	  tmFolderLocation = a_ConfigurationDirectory;
    }
    if (tmFolderLocation == null || tmFolderLocation.trim().length() == 0){
      props = readConfiguration(null);
      s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : Reading TM configuration properties from default packaged file.");
      s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : TM configuration properties file size   "+ props.size());
      // The packaged file must name installdir; without it construction fails with a
      // RuntimeException rather than TMServiceException.
      tmFolderLocation = props.getProperty("installdir");
      s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : tmFolderLocation from TM configuration properties   "+tmFolderLocation);
      if (tmFolderLocation == null || tmFolderLocation.trim().length() == 0) {
	    throw new RuntimeException("tmFolderLocation is null or empty");
      }   
      readTMInventory(a_ServiceId, tmFolderLocation);
    }else{
      // The properties are read here so that a folder without trust.properties fails construction.
      props = readConfiguration(tmFolderLocation);
      s_Logger.fine(" TMServiceQueryImpl :TMServiceQueryImpl : Reading TM configuration properties from system property jaltatia.tm.home.dir "+props.size());
      readTMInventory(a_ServiceId, tmFolderLocation);
    }
  }
  
  private void readTMInventory(String a_ServiceId, String a_ConfigurationDirectory ) throws TMServiceException {
    // The trimmed directory prefixes every store path returned by getPath.
    m_ConfigurationDirectory  = a_ConfigurationDirectory.trim();
    s_Logger.fine("tmConfigurationLocation is " + a_ConfigurationDirectory);
    m_Inventory = new TMClientInventory(m_ConfigurationDirectory);
    // With no inventory file, construction still succeeds; both items stay null and the "no
    // certificate" check below is skipped.
    if ( ! m_Inventory.doesInventoryExist() ) {
 	  return;
    }
    if ( ! m_Inventory.Load(false) ) {
 	  throw new TMServiceException( "Exception occurred while loading TM inventory file." );
    }
    // A null service id takes the first trust store and the first key pair independently, so they
    // may belong to different services.
    if (a_ServiceId == null) {
	  s_Logger.fine("Using FIRST key pair and trust store from inventory.");
	  List<TMClientInventory_SignerStore> signerStores = new ArrayList<TMClientInventory_SignerStore>(m_Inventory.getTSignerStores());
	  if (!signerStores.isEmpty()) {
	    m_TrustStore = signerStores.get(0);
	  }
  
 	  Object[] keyPairs = m_Inventory.getObjectArrayList(new TMClientInventory_IDCert());
	  if (keyPairs.length > 0) {
        m_IDCert= (TMClientInventory_IDCert) keyPairs[0];
	  }
	  if (m_TrustStore != null) {
	    s_Logger.fine("Using trust store from service " + m_TrustStore.getServiceID());
	  }
	  if (m_IDCert != null) {
	    s_Logger.fine("Using key pair from service " + m_IDCert.getServiceID());
	  }
    } else {
	  m_IDCert = m_Inventory.getNode_ServiceID_SpecificIDCertInv(a_ServiceId);
 	  m_TrustStore = m_Inventory.findSignerStoreByServiceId(a_ServiceId);
    }
	// Either item alone is enough; only when both are missing does loading fail.
	if (m_IDCert == null && m_TrustStore == null) {
	  throw new TMServiceException ("No certificate or trust store in inventory for " + a_ServiceId);
	}
  }
  
  
  /**
   * Returns null, not an exception, when there is no key pair.
   */
  public String getKeyAlias() throws TMServiceException {
    if( ( m_Inventory == null ) || ( m_IDCert == null ) ) {
      return null;
    }
    return m_IDCert.getIDCertAliasName( );
  }

  /**
   * The credentials are ignored; the result is the same as the no-argument form.
   */
  public String getKeyPassword( String username, String password) throws TMServiceException{
    return getKeyPassword();
  }

  public String getKeyStorePassword(String username, String password)  throws TMServiceException{
    return getKeyStorePassword();
  }

  public String getKeyStorePath() throws TMServiceException{
	return getPath(m_IDCert);
  }

  public String getKeyStoreType() throws TMServiceException{
    return getType(m_IDCert); 
  }

  public String getTrustStorePassword(String username, String password)  throws TMServiceException{
    return getTrustStorePassword();
  }

  public String getTrustStorePath()  throws TMServiceException {
	return getPath(m_TrustStore);
  }
  
  /**
   * For example, directory /opt/tm, location certs and name ks.jks give /opt/tm/certs/ks.jks on
   * Linux.
   */
  private String getPath(TMClientInventory_IDCertSignerCertCommon a_InventoryItem) {
    if (m_Inventory == null || a_InventoryItem == null) {
      return null;
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(m_ConfigurationDirectory).append(File.separator);
    sb.append(a_InventoryItem.getStoreLocation()).append(File.separator);
    sb.append(a_InventoryItem.getStoreName());
    return sb.toString();
  }
  
  private String getType(TMClientInventory_IDCertSignerCertCommon a_InventoryItem) {
	if (m_Inventory == null|| a_InventoryItem == null) {
	  return null;
	}
	return a_InventoryItem.getStoreType();
  }

  public String getTrustStoreType() throws TMServiceException {
	return getType(m_TrustStore);
  }
  
  public String getDefaultAuthUser() {
	return defaultAuthUser;  
  } 
  
  public String getDefaultAuthPasskey() {
	return defaultAuthPasskey;  
  }

  public String getKeyPassword() throws TMServiceException {
    if( ( m_Inventory == null ) || ( m_IDCert == null ) ) {
      throw new TMServiceException("Could not find the key password");
    }
    return m_IDCert.getStorePassword(  );
  }

  /**
   * Returns the same stored value as getKeyPassword.
   */
  public String getKeyStorePassword() throws TMServiceException {
	if( ( m_Inventory == null ) || ( m_IDCert == null ) ) {
	  throw new TMServiceException("Could not find the keystore password");
	}
	return m_IDCert.getStorePassword();
  }

  public String getTrustStorePassword() throws TMServiceException {
	if( ( m_Inventory == null ) || ( m_TrustStore == null ) ) {
	  throw new TMServiceException("Could not find the Truststore password");
	}
	return m_TrustStore.getStorePassword(  );
  }
}
