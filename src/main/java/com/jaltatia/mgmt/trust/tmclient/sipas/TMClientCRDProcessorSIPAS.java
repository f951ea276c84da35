/*
 * Builds a CRD processor for a SIP application server node from a properties file, runs the
 * parent's CRD processing, then issues an identity certificate for each ID-cert init entry. For
 * each entry, '?' node name, node type and CN placeholders are filled from the properties or the
 * local host. Then SCEP enrollment, PKCS12 import and self-signed creation are tried in that
 * order, stopping at the first that succeeds. Callers go through createInstance, then initialize,
 * then processCRD, and processCRD reads the properties that createInstance stored.
 */
package com.jaltatia.mgmt.trust.tmclient.sipas;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.crypto.KeyStoreHelperJKSImpl;
import com.jaltatia.mgmt.trust.data.TMClientIDCertCRD;
import com.jaltatia.mgmt.trust.data.TMClientInstanceData;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertProfileDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertStoreDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDIDCertInit;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceCertProfile;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceDescriptor;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

public class TMClientCRDProcessorSIPAS extends TMClientCRDProcessor {
// The DEF_ constants are the resource names in the jar classpath.
//Following property is used with getProperty() do not modify
public static String PROP_SIPAS_NODETYPE = "nodetype";
public static String PROP_SIPAS_NODENAME = "nodename";
public static String PROP_SIPAS_HOSTNAME ="hostname";
public static String PROP_SIPAS_HOSTIP   ="hostip";

public static String DEF_CRDTM_RES="/CRDSIPASTM.xml"; 
public static String DEF_CRDTM_Input_RES = "/CRDSIPAS_Input.xml";
public static String DEF_CRDTM_SVC_RES = "/CRDSIPAS.xml";

private static Logger logger = LogEventCode.getLogger(); 

/**
 * Errors from entry are logged by description, not rethrown, so main returns normally.
 */
public static void main(String [] args)
{
    try { entry(args); } catch (TMClientLibException e) {logger.error(e.getExceptionDescription());}
}
/**
 * The first argument, if any, replaces the default property file name. A relative name resolves
 * against the working directory, and read or open failures become TMClientLibException.
 */
public static void entry(String [] args) throws TMClientLibException
{
    String propfile="com.jaltatia.mgmt.trust.tmclient.sipas.props";
    Properties prop  = new Properties();
    if ( args.length>=1 )
       { propfile=args[0]; }
    FileInputStream inStream=null;
    try
    {
        inStream =new FileInputStream(propfile);
        prop.load(inStream);
        inStream.close();
    }
    catch (FileNotFoundException e) {throw new TMClientLibException(e.getMessage());} 
    catch (IOException e)  {throw new TMClientLibException(e.getMessage());}

    TMClientCRDProcessorSIPAS crdProcessor = TMClientCRDProcessorSIPAS.createInstance(prop);
    crdProcessor.initialize();
    crdProcessor.processCRD();
}

/**
 * Private, so an instance is only obtained through createInstance, which always sets the instance
 * ID and properties.
 */
private TMClientCRDProcessorSIPAS() {
}

/**
 * The install directory comes from the inherited PROP_INSTALL_DIR key and is passed to
 * TMClientInstanceData, and only the resulting instance ID is kept on the processor.
 */
public static TMClientCRDProcessorSIPAS createInstance(Properties prop) throws TMClientLibException
{
    TMClientInstanceData instData=TMClientInstanceData.createTMClientInstanceDataInstance(prop.getProperty(PROP_INSTALL_DIR),null,prop);
    TMClientCRDProcessorSIPAS crdProcessor = new TMClientCRDProcessorSIPAS();
    crdProcessor.setTMClientInstanceID(instData.getInstanceID());
    crdProcessor.setTMClientProps(prop);
    return crdProcessor;
    
}

// Runs the parent initialization once and registers the JKS KeyStoreHelper.
protected boolean m_InitDone=false;
/**
 * The flag is set only after both steps complete, so if either throws, a later call runs the whole
 * initialization again.
 */
public void initialize() throws TMClientLibException
{
    if ( m_InitDone ) return;
    super.initialize();
    registerKeyStoreHelper(new KeyStoreHelperJKSImpl());
    m_InitDone=true;
}

/**
 * The parent's processing runs first. If m_InputListIDCertInit is still null afterwards, the
 * method returns without issuing anything.
 */
public void processCRD() throws TMClientLibException {
  Properties prop = getTMClientProps();
  super.processCRD();
  String propSIPASNodeType = prop.getProperty(PROP_SIPAS_NODETYPE);//"nodetype"
  String propSIPASNodeName = prop.getProperty(PROP_SIPAS_NODENAME);//"nodename" 
  String propSIPASHostName = prop.getProperty(PROP_SIPAS_HOSTNAME);//"hostname";//%HOSTNAME%
  String propSIPASIPADDR = prop.getProperty(PROP_SIPAS_HOSTIP);//"hostip";//%IPADDR%
  // Used only for entries whose own SCEP password is null or empty.
  String propSCEPPassword = prop.getProperty(PROP_SCEPPASSWORD); //should be used only as a fall back
  
  if(null == m_InputListIDCertInit)
    return;
      
  //Process each ServiceID
  for (int i=0; i<m_InputListIDCertInit.size();i++) {
    CRDIDCertInit idCertInitParams = m_InputListIDCertInit.get(i);
    // An entry whose service ID has no descriptor in m_SVCMap is logged and skipped.
    CRDServiceDescriptor svcDesc=m_SVCMap.get(idCertInitParams.getServiceID());
    if ( svcDesc ==  null ) {
      logger.error(new EventMsg(LogEventCode.TM_SERVICE_PROFILE_NOT_FOUND, new Object[]{idCertInitParams.getServiceID()})); 
      continue;
    }
    CRDCertStoreDescriptor svcKeyStoreDesc= m_TMCRDHandler.getCRDCertStoreDescriptor_KEY(svcDesc.getServiceKeyStoreName());
    CRDServiceCertProfile svcEndEntityCertProfile = m_TMCRDHandler.getCRDServiceCertProfile(svcDesc.getServiceIDCertProfile());
    // Resolved in a chain: key store descriptor from the service's key store name, service cert
    // profile from its ID-cert profile, then cert profile descriptor from that profile's name.
    CRDCertProfileDescriptor svcCertProfile = m_TMCRDHandler.getCRDCertProfileDescriptor(svcEndEntityCertProfile.getServiceCERTProfileName());

    //Node name and type given as '?' are taken from the properties
    if(idCertInitParams.getNodeName().equalsIgnoreCase("?")) {
      // A '?' node name with no nodename property drops the whole entry, so no certificate is
      // attempted for it.
      if (null != propSIPASNodeName) {
       idCertInitParams.setNodeName(propSIPASNodeName);
      } else  {
        logger.error("ERROR : Ignoring, " + idCertInitParams.getServiceID() + " Node name not supplied");
        continue; // go look for next 
      }
    }     
         
    // Written with the literal first, so a null node type is left unchanged rather than matched.
    if("?".equalsIgnoreCase(idCertInitParams.getNodeType())) {
      if (null != propSIPASNodeType) {
        idCertInitParams.setNodeType(propSIPASNodeType);
      } else  {
        logger.error("ERROR : Ignoring, " + idCertInitParams.getServiceID() + " Node type not supplied");
        continue; // go look for next
      }
    }
    
    // If the value of properties CN is not passed as variables one can specify the parameters like %HOSTNAME%, %IPADDR%. 
    if(idCertInitParams.getSSCertCN().equalsIgnoreCase("%HOSTNAME%")) {
      if (null != propSIPASHostName) {
        idCertInitParams.setSSCertCN(propSIPASHostName);
      } else {
        try {
          idCertInitParams.setSSCertCN(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
          logger.warn("WARNING : Failed, InetAddress.getLocalHost().getHostName() " + e.getMessage());
          idCertInitParams.setSSCertCN("127.0.0.1");             
        }
      }
    } else if (idCertInitParams.getSSCertCN().equalsIgnoreCase("%IPADDR%")) {
      // %IPADDR% follows the same precedence, using hostip and then the local host address.
      if(null != propSIPASIPADDR) {
        idCertInitParams.setSSCertCN(propSIPASIPADDR);
      } else {
        try {
          idCertInitParams.setSSCertCN(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
          logger.warn("WARNING : Failed, InetAddress.getLocalHost().getHostAddress() " + e.getMessage());
          idCertInitParams.setSSCertCN("127.0.0.1");  
          }
      }
    } else if(idCertInitParams.getSSCertCN().equalsIgnoreCase("?")) {  // Set the value of CN that is same as NodeName
        logger.info("WARNING : CN not provided for , " + idCertInitParams.getServiceID() + " using NodeName " + idCertInitParams.getNodeName() + " as CN");
        // The node name has already been resolved from '?' above, so this order makes a '?' CN
        // take the substituted node name.
        idCertInitParams.setSSCertCN(idCertInitParams.getNodeName());
    }     
    // Built after all substitutions so that the request carries the resolved node name, node type
    // and CN.
    TMClientIDCertCRD idCRD = TMClientIDCertCRD.getInstance(idCertInitParams, svcDesc, 
           svcKeyStoreDesc, svcEndEntityCertProfile, svcCertProfile);
        
    boolean createdNonSSCert=false; //SS=Self Signed Certificate
    
    String scepCAInternalName = idCertInitParams.getSCEPCAInternalName();
    String scepEnrollmentPassword = idCertInitParams.getSCEPPASSWORD();
    if ( scepEnrollmentPassword == null || scepEnrollmentPassword.length() <= 0 ) // Check for the properties
              scepEnrollmentPassword = propSCEPPassword;
      
    // The result of this call, not the raw value, decides whether SCEP is attempted below.
    scepEnrollmentPassword = m_TMCRDHandler.constructSCEPEnrollmentPassword(svcDesc,scepEnrollmentPassword);
    //Without an enrollment password SCEP cannot be done.
    
    if ( scepCAInternalName != null && scepCAInternalName.length() > 0 && scepEnrollmentPassword  != null && scepEnrollmentPassword.length() > 0 ) {
      // A CA internal name with no entry in m_SCEPCAList skips SCEP without logging and falls
      // through to PKCS12 import.
      ArrayList<SignerCert> caCerts = m_SCEPCAList.get(idCertInitParams.getSCEPCAInternalName());
      if ( caCerts != null  ) {
         try {
           m_TMClientScriptProcessor.processCertRequirementDoc_SCEP(idCRD, caCerts, scepEnrollmentPassword);
           createdNonSSCert=true;
         } catch (TMClientLibException e) {
           logger.error(new EventMsg(LogEventCode.TM_IDENTITY_CERT_ENROLLMENT_FAIL, new Object[]{idCRD.getServiceID(), caCerts.get(0).getSCEPCAID()}),e);
           // Error is already logged, try next option.
		 }
       }
    }
    if ( ! createdNonSSCert ) {
      // Import needs a non-empty file name and a non-null password, and the same password is
      // passed as both the file password and the final argument.
      if ( ( idCertInitParams.getPKCS12FileName() != null)  && ( idCertInitParams.getPassword() != null ) && (idCertInitParams.getPKCS12FileName().length() > 0) ) {
        try {
        try (InputStream inputStream = loadCRDResource(idCertInitParams.getPKCS12FileName())) {
          m_TMClientScriptProcessor.processCertRequirementDoc(idCRD, inputStream, idCertInitParams.getPassword(), null, idCertInitParams.getPassword());
        } catch (IOException e) {
          logger.error("Exception while closing input stream "+e.getMessage(), e);
        }
         createdNonSSCert=true;
        } catch (TMClientLibException e) {
             logger.error(new EventMsg(LogEventCode.TM_IMORT_IDENTITY_CERT_FAIL, new Object[]{idCRD.getServiceID(), idCertInitParams.getPKCS12FileName()}),e);
        // Error is already logged, try next option.
        }
      }
    }
    // The self-signed fallback. If it fails, the error is logged and the loop moves on, so the
    // entry ends without a certificate.
    if ( ! createdNonSSCert ) {
      try {
        m_TMClientScriptProcessor.processCertRequirementDoc(idCRD);
      } 
      catch (TMClientLibException e) {
        logger.error(new EventMsg(LogEventCode.TM_CREATE_SELFSIGN_IDENTITY_CERT_FAIL, new Object[]{idCRD.getServiceID()}),e);
        // Error is already logged, try next option.
      }
     }
  }
}
}
