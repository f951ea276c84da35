package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.crypto.KeyStoreHelper;
import com.jaltatia.mgmt.trust.data.TMClientInstanceData;

import java.util.Properties;

/**
 * 
 * This class provides a way of the TM Client library to uniquely identify
 * itself.
 * <p>
 * Client applications can register their unique identifier, key store
 * helpers etc and then work with this lib.
 * </p>
 * 
 * 
 */

public class TMClientInstance {

    public static final String PROP_INSTALL_DIR  = "installdir";
    public static final String PROP_CRD          = "tmcrd";
    public static final String PROP_SVCCRD       = "tmsvccrd";
    public static final String PROP_INPUTCRD     = "tmcrdinput";
    public static final String PROP_SCEPURL      = "scepurl";
    public static final String PROP_SCEPPORT     = "scepport";
    public static final String PROP_SCEPPATH     = "sceppath";
    public static final String PROP_SCEPPASSWORD = "sceppassword";
    public static final String PROP_KSHELPERCLASS = "kshelperclass";
    public static final String PROP_SCEPCA_FP    = "scepcafp";
    public static final String PROP_RESTARTFLAGLOC = "restartflagloc";
	public static final String PROP_IGNORE_CERT_VALIDATION = "ignoreCertValidation";
	public static final String PROP_SCEP_SSL_SOCKETFACTORY = "scepsslsocketfactory";

    public static final String FLAG              = ".flag";
    public static final String XmppAddr_OtherName = "id-on-xmppAddr";
    public static final String SIGALG_SHA256_WITH_RSA = "SHA256WithRSA";
         
    protected String getInstallDir() throws TMClientLibException
    {
       return getInstance().getTMClientInstanceInstallDir();
    }
    
    protected KeyStoreHelper getRegisteredKeyStoreHelper(String a_Type) throws TMClientLibException
    {
       return getInstance().getRegisteredKeyStoreHelper(a_Type);
    }
    
    protected void registerKeyStoreHelper(KeyStoreHelper a_Helper) throws TMClientLibException
    {
       getInstance().registerKeyStoreHelper(a_Helper);
    }
    
    /**
     * This method gets the Instance ID
     * 
     * @return Instance Key.
     */
    public int getTMClientInstanceID()
    {
        // Returns 0 until setTMClientInstanceID is called.
        return m_TMClientInstanceID;
    }

    /**
     * This method can be used by the Client API to associate themselves with a
     * unique key.
     * 
     * @param a_Id
     *            - The unique ID
     */
    public void setTMClientInstanceID(int a_Id)
    {
        // Every lookup uses the current ID, so changing it later switches this object to another
        // instance's properties and helpers.
        this.m_TMClientInstanceID = a_Id;
    }

    /**
     * Method to get the properties associated with the instance of the Client
     * library the parent has created.
     * 
     * @throws TMClientLibException - Based on the system state
     */
    public Properties getTMClientProps() throws TMClientLibException
    {
        // Returns whatever TMClientInstanceData holds for the current ID.
        return getInstance().getTMClientInstanceProps();
    }

    /**
     * Method to set the properties associated with the instance of the Client
     * library the parent has created.
     * 
     * @param a_Props  - The Properties to be set
     * @throws TMClientLibException - Based on the system state
     */
    public void setTMClientProps(Properties a_Props) throws TMClientLibException
    {
        getInstance().setTMClientInstanceProps(a_Props);
    }

    /**
     * Looked up on every call rather than cached, so a new ID takes effect at once. Lookup
     * failures propagate as TMClientLibException.
     */
    private TMClientInstanceData getInstance() throws TMClientLibException
    {
        return TMClientInstanceData.getTMClientInstanceData(m_TMClientInstanceID);
    }


   /**
    * All state lives in TMClientInstanceData under this ID, so objects with the same ID share it.
    */
   private int m_TMClientInstanceID;
}
