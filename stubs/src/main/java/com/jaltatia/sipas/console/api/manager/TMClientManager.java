/*
 * Stand-in for the SIP application server console API (not part of this project): forwards each
 * trust client call to the TrustClient MBean of the server it is connected to.
 */
package com.jaltatia.sipas.console.api.manager;

import com.jaltatia.sipas.console.api.TMClientException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class TMClientManager
{
    private static final String TRUST_CLIENT_SERVICE_NAME = "jaltatia.trust.client:service=TrustClient";

    private final MBeanServerConnection m_Connection;

    public TMClientManager(MBeanServerConnection a_Connection)
    {
        m_Connection = a_Connection;
    }

    private String call(String a_Operation, String a_Request) throws TMClientException
    {
        try
        {
            return (String) m_Connection.invoke(new ObjectName(TRUST_CLIENT_SERVICE_NAME), a_Operation,
                    new Object[] { a_Request }, new String[] { String.class.getName() });
        }
        catch (Exception e)
        {
            throw new TMClientException("TrustClient operation " + a_Operation + " failed", e);
        }
    }

    public String getIdentityCertificateList(String a_Request) throws TMClientException
    {
        return call("getIDCertList", a_Request);
    }

    public String update(String a_Request) throws TMClientException
    {
        return call("update", a_Request);
    }

    public String getTruststoreList() throws TMClientException
    {
        return call("getTSignerStoreList", "");
    }

    public String getTrustedCertificateList(String a_Request) throws TMClientException
    {
        return call("getSignerCertList", a_Request);
    }

    public String addTrustedCertificate(String a_Request) throws TMClientException
    {
        return call("addSignerCert", a_Request);
    }

    public String deleteTrustedCertificate(String a_Request) throws TMClientException
    {
        return call("deleteSignerCert", a_Request);
    }

    public String addIdentityCertificate(String a_Request) throws TMClientException
    {
        return call("addIDCert_PKCS12", a_Request);
    }

    public String replaceIDCert(String a_Request) throws TMClientException
    {
        return call("replaceIDCert", a_Request);
    }
}
