package com.jaltatia.mgmt.trust.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.data.TMClientInventory;
import com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMClientTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides static utility methods for Trust Management common use.
 */
public class TMUtils {

    /**
     * Used for logging purposes.
     */
    private static Logger logger = LogEventCode.getLogger();
    /**
     * Creates the SCEP passphrase used to communicate with SCEP server.
     * 
     * @param SCEPPassword
     *            The SCEP password.
     * @param SCEPUser
     *            The SCEP user.
     * @param subjectProfile
     *            The subject profile.
     * @return The SCEP passphrase as a string.
     */
    public static String contructSCEPPassphrase(String SCEPPassword, String SCEPUser,
            String subjectProfile) {

        // This flag is a constant false, so only the else branch runs and SCEPUser is not used.
        // For example, profile "p1" and password "s3" give "p1s3". A null profile becomes the text
        // "null" at the front.
        final boolean formattedPassword = false;

        if (SCEPPassword == null)
            return null;

        if (formattedPassword) {
            return "user=" + SCEPUser + ",profile=" + subjectProfile + ",password=" + SCEPPassword;
        } else {
            return subjectProfile + SCEPPassword;
        }

    }

    /**
     * Formats the node type, node name and service name into an IDCert reference name.
     * 
     * @param nodeType
     *            the node type
     * @param nodeName
     *            the node name
     * @param serviceName
     *            the service name
     * 
     * @return the formatted string
     */
    public static String formatIDCertInvRefName(String nodeType, String nodeName, String serviceName) {
        // For example, nodeType "A", nodeName "B" and service "C" give "A#B#C". Null parts appear
        // as the text "null".
        return nodeType + "#" + nodeName + "#" + serviceName;
    }

    /**
     * Formats the node type, node name, service name and index into an IDCert reference name.
     * 
     * @param nodeType
     *            the node type
     * @param nodeName
     *            the node name
     * @param serviceName
     *            the service name
     * @param nIndex
     *            The Index of the certificate, appended as #Index
     * 
     * @return the formatted string
     */
    public static String formatIDCertInvRefNameOfMultipleCerts(String nodeType, String nodeName, String serviceName,
            int nIndex) {
        // For example, ("A", "B", "C", 2) gives "A#B#C#2", which is the single-cert name followed
        // by "#" and the index.
        return nodeType + "#" + nodeName + "#" + serviceName + "#" + Integer.toString(nIndex);
    }

    /**
     * method getTMHomeForJBoss tries to construct a location for TM files on
     * JBoss
     * 
     * @param serverProfileName
     *            - name of JBoss server instance
     * @return - TM file path location in correct format
     * @throws TMException
     */
    public static String getTMHomeForJBoss(String serverProfileName) throws TMException {
        String jbossHome = System.getenv("JBOSS_HOME");
        String installLocation = null;
        if (jbossHome != null) {
            // Builds JBOSS_HOME/server/<profile>/conf/tm with the platform separator and no
            // trailing separator. This layout differs from the one used by getTMConfigDir.
            installLocation = jbossHome + System.getProperty("file.separator") + "server"
                    + System.getProperty("file.separator") + serverProfileName
                    + System.getProperty("file.separator") + "conf"
                    + System.getProperty("file.separator") + "tm";

        } else {
            throw new TMException("JBossHome is null." + "Could not manipulate the TMFolderLocation");
        }
        return installLocation;
    }

    /**
     * Method to retrieve signer cert from an IP or FQDN and the port it's listening on.
     */
    public static ArrayList<SignerCert> retrieveSignerCert_TLS(String remoteHost, String remotePort) throws TMClientLibException {

        ArrayList<SignerCert> signerList = new ArrayList<SignerCert>();
        SSLContext ctx;
        try {
            // The handshake is checked by TMClientTrustManager, not by the platform trust store,
            // so a certificate chain can be read from the peer. Null key managers mean no client
            // certificate is offered.
            TrustManager[] myTMs = new TrustManager[] { new TMClientTrustManager() };
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, myTMs, null);
        } catch (Exception e) {
            throw new TMClientLibException(e.getMessage());
        }

        SSLSocketFactory factory = ctx.getSocketFactory();
        try {
            InetAddress targetAddr = InetAddress.getByName(remoteHost);

            int portValue = Integer.parseInt(remotePort);

            SSLSocket socket = (SSLSocket) factory.createSocket(targetAddr, portValue);
            socket.startHandshake();

            SSLSession sslSession = socket.getSession();

            X509Certificate[] certificates = (X509Certificate[]) sslSession.getPeerCertificates();

            // Enumerate over the certificate chain, and create SignerCerts
            for (X509Certificate cert : certificates) {
                SignerCert signer = new SignerCertImpl();
                signer.setX509CertData(cert);
                signerList.add(signer);
            }

            // Close the socket.
            socket.close();

        } catch (Exception e) {
            throw new TMClientLibException(e.getMessage());
        }

        return signerList;
    }

    /**
     * Get the list of service IDS which has externally CA signed certificates uploaded on SMGR.
     * @return the service IDs with externally signed certificates
     */
    public static List<String> getExternallySignedCertificates() {
        List<String> listExternallySignedServiceIds = new ArrayList<String>();
        TMClientInventory inventory = new TMClientInventory(getTMConfigDir(), null);
        if (inventory.Load(false)) {
            Object[] idcerts = inventory.getObjectArrayList(new TMClientInventory_IDCert());
            for (Object certObject : idcerts) {
                TMClientInventory_IDCert cert = (TMClientInventory_IDCert) certObject;
                if (cert.getExternal()) {
                    logger.info("Service id : " + cert.getServiceID() + " has externally CA signed certificate");
                    listExternallySignedServiceIds.add(cert.getServiceID());
                }
            }
        } else {
            logger.error("Unable to load tm inventory file at " + getTMConfigDir());
        }
        return listExternallySignedServiceIds;
    }
    
    /**
     * Get the list of service IDS which has internally SMGR CA signed certificates uploaded on SMGR.
     * @return the service IDs with internally signed certificates
     */
    public static List<String> getInternallySignedCertificates() {
        List<String> listInternallySignedServiceIds = new ArrayList<String>();
        TMClientInventory inventory = new TMClientInventory(getTMConfigDir(), null);
        if (inventory.Load(false)) {
            Object[] idcerts = inventory.getObjectArrayList(new TMClientInventory_IDCert());
            for (Object certObject : idcerts) {
                TMClientInventory_IDCert cert = (TMClientInventory_IDCert) certObject;
                if (!cert.getExternal()) {
                    if(logger.isFineEnabled()){
                        logger.finest("Service id : " + cert.getServiceID() + " has SMGR issued certificates");
                    }
                    listInternallySignedServiceIds.add(cert.getServiceID());
                }
            }
        } else {
            logger.error("Unable to load tm inventory file at " + getTMConfigDir());
        }
        return listInternallySignedServiceIds;
    }
    
    /**
     * Check if the list of certs has the CN of subjectDN or SubjectAlternateN having anysystem IP or FQDN.
     * If IP or FQDNs specified as input list is subset of CN or Subject Alternate Names of any of the externally signed certificate
     * on SMGR, then returns TRUE (which means the respected system configured to trust TM).
     * @param listHostIPFQDN
     * @throws TMClientLibException 
     */
    public static boolean externallySignedCertsContainsIPorFQDN(List<String> listHostIPFQDN) throws TMClientLibException{
        if(listHostIPFQDN == null || listHostIPFQDN.isEmpty()){
            return false;
        }
        List<String> listExternallySignedServiceIds = TMUtils.getExternallySignedCertificates();
        for(String serviceId : listExternallySignedServiceIds){
            // getCertificate reloads the inventory file on every call, so the work grows with the
            // number of externally signed services.
            X509Certificate cert = TMUtils.getCertificate(serviceId);
            if(cert != null){
                String certCN = null;
                if(cert.getSubjectDN() != null ){
                    certCN = CertTools.getPartFromDN(cert.getSubjectDN().toString(), "CN");
                    if(certCN != null){
                        certCN = certCN.toLowerCase();
                    }
                }
                String subjectAlternativeName = CertTools.getSubjectAlternativeName(cert);
                if(subjectAlternativeName != null){
                    subjectAlternativeName = subjectAlternativeName.toLowerCase();
                }
                if(logger.isFineEnabled()){
                    logger.fine("subjectAlternativeName : " + subjectAlternativeName + "\ncertCN : " + certCN);
                }
                // Matching ignores case on both sides. The CN must equal a listed host exactly.
                // SAN values are trimmed, but the listed hosts are not.
                List<String> lowercaseList = StringTools.toLowerCase(listHostIPFQDN);
                if(certCN != null && lowercaseList.contains(certCN)){
                    return true;
                }else if(StringUtils.isNotBlank(subjectAlternativeName)){
                    // The SAN text is read as comma-separated type=value pairs. Only iPAddress and
                    // dNSName entries are compared. A pair whose value contains "=" splits into
                    // more than two parts and is skipped.
                    String[] altNames = subjectAlternativeName.split(",");
                    if(altNames != null && altNames.length > 0){
                        for(String eachAltName : altNames){
                            String[] eachAltNames = eachAltName.split("=");
                            if(eachAltNames != null && eachAltNames.length == 2 
                                    && ("iPAddress".equalsIgnoreCase(eachAltNames[0].trim()) || "dNSName".equalsIgnoreCase(eachAltNames[0].trim())) 
                                    && StringUtils.isNotBlank(eachAltNames[1]) && lowercaseList.contains(eachAltNames[1].trim().toLowerCase())){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public static X509Certificate getCertificate(String a_ServiceId) throws TMClientLibException {
        // Registers the TM provider so that store types it supplies can be loaded below.
        Security.addProvider(new TMJCEProvider());

        TMClientInventory inventory = new TMClientInventory(getTMConfigDir(), null);


        if (!inventory.Load(false)) {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }

        Object[] idcerts = inventory.getObjectArrayList(new TMClientInventory_IDCert());
        for (Object certObject : idcerts) {
            TMClientInventory_IDCert cert = (TMClientInventory_IDCert) certObject;
            if (cert.getServiceID().equals(a_ServiceId)) {
                char[] password = cert.getStorePassword().toCharArray();

                try {
                    File storeDir = new File(getTMConfigDir(), cert.getStoreLocation());
                    File store = new File(storeDir, cert.getStoreName());
                    KeyStore ks = KeyStore.getInstance(cert.getStoreType());
                    try (FileInputStream fis = new FileInputStream(store)) {
                        ks.load(fis, password);
                    }

                    // KeyStore.getCertificate returns null when the alias is absent, so a null
                    // result can also mean a missing alias.
                    return (X509Certificate) ks.getCertificate(cert.getIDCertAliasName());
                } catch (Exception e) {
                    throw new TMClientLibException(e.getMessage());
                }
            }
        }

        return null;

    }
    
    /**
     * This method return the TM Config Dir
     * @return the TM configuration directory
     */
    public static String getTMConfigDir() {
        // Read on each call, so a later change to the jaltatia.tm.home.dir property takes effect.
        return System.getProperty("jaltatia.tm.home.dir", System.getenv("JBOSS_HOME") + "/avmgmt/configuration/tm/");
    }

    /**
     * Get the Smgr virtual hostname from the smgr properties file.
     * @return the virtual FQDN, or null if it could not be read
     */
    public static String getVirtualHostName(){
        String SMGR_PROP_FILE = "infra/conf/smgr-properties.properties";
        String PROP_FQDN_VIRTUAL = "virtualFQDN";
        String virtualHostname = null;
        Properties smgrProperties = new Properties();

        // get smgr properties file
        FileReader reader = null;
        try {
            String smgrPropFile = System.getenv("MGMT_HOME") + File.separatorChar + SMGR_PROP_FILE;
            reader = new FileReader(smgrPropFile);
            smgrProperties.load(reader);
            virtualHostname = smgrProperties.getProperty(PROP_FQDN_VIRTUAL);
        } catch (FileNotFoundException e) {
            logger.error("Unable to find the smgr-properties file" + e.getMessage(), e);
        } catch (IOException e) {
            logger.error("Unable to load the smgr-properties file" + e.getMessage(), e);
        }finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {     
                }
        }
        logger.fine("virtualHostname - "+virtualHostname);
        return virtualHostname;
    }
    
    /**
     * Update the maximum certificate count for the given service ID in tmClientInventory.
     * 
     * @param serviceID Service ID whose maximum certificate count needs to be updated.
     * @param maxServiceCount The maximum certificate count value to be updated.
     * @param tmConfDir The TM configuration directory. It is the location where tmClientInventory file is located.
     * @throws TMClientLibException If an error occurs during load or save operation of tmClientInventory.
     */
    @SuppressWarnings("unchecked")
    public static void updateTMClientInventoryWithMaxServiceCertCount(String serviceID, int maxServiceCount, String tmConfDir)
            throws TMClientLibException {
        if (tmConfDir == null) {
            tmConfDir = getTMConfigDir();
        }
        TMClientInventory tmClientInventory = new TMClientInventory(tmConfDir, null);
        if (tmClientInventory.Load(true)) {
            Object[] idcerts = tmClientInventory.getObjectArrayList(new TMClientInventory_IDCert());
            int childCertCount = getChildServiceCertificateCount(idcerts, serviceID);
            if (childCertCount < maxServiceCount) {
                for (Object idCert : idcerts) {
                    TMClientInventory_IDCert tmClientInventory_IDCert = ((TMClientInventory_IDCert) idCert);
                    if (tmClientInventory_IDCert.getServiceID().equals(serviceID)) {
                        tmClientInventory_IDCert.setServiceCertificateMaxCount(maxServiceCount);
                    } else {
                        if (tmClientInventory_IDCert.getParentIDCert() != null
                                && tmClientInventory_IDCert.getParentIDCert().equals(serviceID)) {
                            tmClientInventory_IDCert.setServiceCertificateMaxCount(maxServiceCount);
                        }
                    }
                }
                if (tmClientInventory.Save()) {
                    logger.info("Maximum certificate count for service " + serviceID
                            + " updated successfully in TMClientInventory.");
                } else {
                    logger.error("Error occurred while updating maximum certificate count for service " + serviceID
                            + " in TMClientInventory. Error occurred while saving TMClientInventory.");
                    throw new TMClientLibException(
                            "Error occurred while updating maximum certificate count for service " + serviceID
                                    + " in TMClientInventory. Error occurred while saving TMClientInventory.");
                }
            } else {
                throw new TMClientLibException("Error occurred while updating TMClientInventory for service "
                        + serviceID
                        + ". Maximum certificate count can not be less than current certificate count for service "
                        + serviceID);
            }

        } else {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }
    }
    
    /**
     * Return the count of child certificates for the given service ID.
     * 
     * @param idcerts the IDCert entries of the inventory
     * @param serviceID the parent service ID
     * @return the number of entries whose parent is the given service ID
     */
    private static int getChildServiceCertificateCount(Object[] idcerts, String serviceID) {
        int count = 0;
        for (Object idCert : idcerts) {
            if (((TMClientInventory_IDCert) idCert).getParentIDCert() != null
                    && ((TMClientInventory_IDCert) idCert).getParentIDCert().equals(serviceID)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Remove the details of Child Elements of given serviceID from TMClientInventory.
     * 
     * @param serviceID The service whose child elements need to be deleted.
     * @param tmConfDir directory where the TM client inventory file is located.
     * @throws TMClientLibException If an error occurs during load or save operation of tmClientInventory.
     */
    @SuppressWarnings("unchecked")
    public static void removeTMClientInventoryChildElements(String serviceID, String tmConfDir) throws TMClientLibException{
        if (tmConfDir == null) {
            tmConfDir = getTMConfigDir();
        }
        TMClientInventory tmClientInventory = new TMClientInventory(tmConfDir, null);
        if (tmClientInventory.Load(true)) {
            Object[] idcerts = tmClientInventory.getObjectArrayList(new TMClientInventory_IDCert());
            for (Object idCert : idcerts) {
                TMClientInventory_IDCert tmClientInventory_IDCert = ((TMClientInventory_IDCert) idCert);
                if (tmClientInventory_IDCert.getParentIDCert() != null
                        && tmClientInventory_IDCert.getParentIDCert().equals(serviceID)) {
                    tmClientInventory.deleteIdCertInventoryEntry(tmClientInventory_IDCert.getRefName());
                }
            }
            if (tmClientInventory.Save()) {
                logger.info("Child elements for service "+ serviceID + " removed successfully from TMClientInventory.");
            } else {
                logger.error("Error occurred while removing child elements for service " + serviceID
                        + " from TMClientInventory. Error occurred while saving TMClientInventory.");
                throw new TMClientLibException("Error occurred while removing child elements for service " + serviceID
                        + " from TMClientInventory. Error occurred while saving TMClientInventory.");
            }
        } else {
            throw new TMClientLibException("Exception occurred while loading TM inventory file.");
        }
    }
}
