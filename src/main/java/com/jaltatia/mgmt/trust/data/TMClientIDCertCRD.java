package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertProfileDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDCertStoreDescriptor;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDIDCertInit;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceCertProfile;
import com.jaltatia.mgmt.trust.data.crd.crdxmlSchema.CRDServiceDescriptor;

import javax.security.auth.x500.X500Principal;

/** This class contains Client's data to request for a certificate.
 * @see com.jaltatia.mgmt.trust.data.TMClientInventory_IDCert
 */
@SuppressWarnings(
{ "PMD" })
public class TMClientIDCertCRD extends TMClientInventory_IDCert
{
    private String m_KeyAlg;
    private String m_KeySize;
    private int m_ValidDays;
    private String m_DNsuffix;
    private String m_CN;
    // The constructor never sets this; it stays null until setSubject is called.
    private X500Principal m_Subject;
    private String m_SubjectAltName;

    /**
     * Return a TMClientIDCertCRD instance.  Consolidating inventory data from certStores, services, certProfile if additional data is required use the 
     * appropriate Getter/Setter method.
     *  
     * @param initParams - CRDIDCertInit
     * @param svcDescriptor - CRDServiceDescriptor
     * @param keyStoreDescriptor - CRDCertStoreDescriptor
     * @param svcEndEntityCertProfileDesc - CRDServiceCertProfile
     * @param certProfileDesc - CRDCertProfileDescriptor
     * @return TMClientIDCertCRD instance
     */
    public static TMClientIDCertCRD getInstance(CRDIDCertInit initParams, CRDServiceDescriptor svcDescriptor, CRDCertStoreDescriptor keyStoreDescriptor, CRDServiceCertProfile svcEndEntityCertProfileDesc, CRDCertProfileDescriptor certProfileDesc)
    {
        return new TMClientIDCertCRD(initParams, svcDescriptor, keyStoreDescriptor, svcEndEntityCertProfileDesc, certProfileDesc);
    }

    /**Constructor. All fields are consolidated from CRDIDCertInit, CRDServiceDescriptor, CRDCertStoreDescriptor, CRDServiceCertProfile, CRDCertProfileDescriptor objects.
     * 
     * @param a_Cert - reference object
     * @param a_Service - reference object
     * @param a_KeyStore - reference object
     * @param a_ServiceProfile - reference object
     * @param a_CertProfile - reference object
     */
    private TMClientIDCertCRD(CRDIDCertInit a_Cert,
                              CRDServiceDescriptor a_Service,
                              CRDCertStoreDescriptor a_KeyStore,
                              CRDServiceCertProfile a_ServiceProfile,
                              CRDCertProfileDescriptor a_CertProfile)
    {
        setIDCertAliasName(a_Service.getServiceIDCertAlias());
        // The alias password and the store password are both taken from the cert store password.
        setIDCertAliasPassword(a_KeyStore.getCertStorePassword());
        // Purpose and template purpose both carry the certificate profile name.
        setPurposeID(a_CertProfile.getCertProfName());
        setServiceID(a_Service.getServiceID());
        setServiceDisplayName(a_Service.getServiceDisplayName());
        setServiceDescription(a_Service.getServiceCertUsageDescription());
        setNodeType(a_KeyStore.getCertStoreNodeType());
        setNodeName(a_KeyStore.getCertStoreNodeName());
        setIsScopeGlobal(a_KeyStore.getCertStoreScopeGlobal());
        setStoreLocation(a_KeyStore.getCertStoreLocation());
        setStoreName(a_KeyStore.getCertStoreName());
        setStorePassword(a_KeyStore.getCertStorePassword());
        setStoreType(a_KeyStore.getCertStoreType());
        setTemplatePurposeID(a_CertProfile.getCertProfName());

        //Use the lesser of the 2 values specified for validity
        if (a_Cert.getSSValidDays() < a_ServiceProfile.getServiceCERTDAYS())
        {
            setValidDays(a_Cert.getSSValidDays());
        }
        else
        {
            setValidDays(a_ServiceProfile.getServiceCERTDAYS());
        }

        //Key Algo is stored as an Enum, call toString to get the key type name
        if (a_ServiceProfile.getServiceCERTPublicKeyAlg() != null)
        {
            // Key algorithm and size are set together only when the profile has an algorithm;
            // otherwise both stay null.
            setKeyAlg(a_ServiceProfile.getServiceCERTPublicKeyAlg().getName().toString());

            //Same with Key Size, size is stored as an integer, call toString to get the string value
            setKeySize(Integer.toString(a_ServiceProfile.getServiceCERTPublicKeyAlg().getLength()));
        }

        if (a_Cert.getSSCertSubjectAltName() != null)
        {
            setSubjectAltName(a_Cert.getSSCertSubjectAltName().getValue());
        }


        //If the a_Cert DN is null or zero length, form the suffix with O=,OU=,C=
        if ((a_Cert.getSSCertDN() != null) && (a_Cert.getSSCertDN().length() > 0))
        {
            setDNsuffix(a_Cert.getSSCertDN());
        }
        else
        {
            // Components are appended without checks, so a null organization, unit or country
            // appears as the text "null". A typical result is "O=Org,OU=Unit,C=US".
            StringBuilder l_Buffer = new StringBuilder();
            l_Buffer.append("O=");
            l_Buffer.append(a_ServiceProfile.getServiceCERTORGANIZATION());
            l_Buffer.append(",OU=");
            l_Buffer.append(a_ServiceProfile.getServiceCERTOU());
            l_Buffer.append(",C=");
            l_Buffer.append(a_ServiceProfile.getServiceCERTCOUNTRY());
            setDNsuffix(l_Buffer.toString());
        }
        setCN(a_Cert.getSSCertCN());
        // ServiceCertificateMaxCount is the max no. of certificates that exist in
        // this service at any given instance
        setServiceCertificateMaxCount(a_Service.getServiceCertificateMaxCount());
        //if the CertStoreNodeName = ? then replace it with actual node name
        if (a_KeyStore.getCertStoreNodeName().equalsIgnoreCase("?"))
        {
            setNodeName(a_Cert.getNodeName());
        }
        //if the CertStoreName starts with KeyWord %CertStoreNodeName% then replace it with the CertStore NodeName
        String keyWord = "%CertStoreNodeName%";
        // Only a leading keyword is replaced, and only once; for example node "n1" and store name
        // "%CertStoreNodeName%-ks" give "n1-ks".
        if (a_KeyStore.getCertStoreName().startsWith(keyWord))
        {
            StringBuilder l_Buffer = new StringBuilder(a_KeyStore.getCertStoreName());
            l_Buffer.delete(0, keyWord.length());
            String storeName = getNodeName() + l_Buffer.toString();
            setStoreName(storeName);
        }
    }

    //_______________________________GETTERS and SETTERS___________________________


    public String getDNsuffix()
    {
        return m_DNsuffix;
    }

    public void setDNsuffix(String a_DN)
    {
        m_DNsuffix = a_DN;
    }
    
    public String getCN()
    {
        return m_CN;
    }

    public void setCN(String a_CN)
    {
        m_CN = a_CN;
    }    

    public int getValidDays()
    {
        return m_ValidDays;
    }

    public void setValidDays(int a_Days)
    {
        m_ValidDays = a_Days;
    }

    public String getKeyAlg()
    {
        return m_KeyAlg;
    }

    public void setKeyAlg(String a_Algorithm)
    {
        m_KeyAlg = a_Algorithm;
    }

    public String getKeySize()
    {
        return m_KeySize;
    }

    public void setKeySize(String a_Size)
    {
        m_KeySize = a_Size;
    }

    public void setSubject(X500Principal a_Subject)
    {
        m_Subject = a_Subject;
    }

    public X500Principal getSubject()
    {
        return m_Subject;
    }

    /**
     * @return the m_SubjectAltName
     */
    public String getSubjectAltName()
    {
        return m_SubjectAltName;
    }

    /**
     * @param a_SubjectAltName the m_SubjectAltName to set
     */
    public void setSubjectAltName(String a_SubjectAltName)
    {
        m_SubjectAltName = a_SubjectAltName;
    }
}
