package com.jaltatia.mgmt.trust.tmclient.remote;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.TrustPolicy;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.sipas.console.api.TMClientException;
import com.jaltatia.sipas.console.api.UserContext;
import com.jaltatia.sipas.console.api.manager.ManagerFactory;
import com.jaltatia.sipas.console.api.manager.TMClientManager;
import com.jaltatia.sipas.console.library.managers.AdminConsoleManagerImpl;

import java.io.Serializable;
import java.security.Principal;
import java.util.Properties;

/**
 * Class implementing the TM Service.  This class is acting as a remote wrapper to 
 * the TMClient implementation on the server.<br>
 * <p>
 * The request/response strings are xml format.
 */
public class TMServiceRequestRemoteSIPAS
    extends TMServiceRequestRemoteBase
    implements Serializable
{
    /* Serial number */
    private static final long serialVersionUID = -1954199367622356289L;

    /**
     * Default of both the user name and the password that initialize passes to securelogin, with
     * the principal sent alongside, when the caller gives none.
     */
    private static final String CREDENTIALS = "administrator";

    /* System properties that set the user name and password used when the caller gives none */
    public static final String USERNAME_PROPERTY = "jaltatia.tm.sipas.username";

    public static final String PASSWORD_PROPERTY = "jaltatia.tm.sipas.password";

    private static Logger LOG = LogEventCode.getLogger();

    /**
     * Decides exceptionsThrownDuringInvocation and is encoded into every request by
     * encodeAdditionalRequestObjects; both constructors set it to NODE before connecting.
     */
    private TMServiceRequestType m_TrustServiceMode;

    // The TMClientManager instance we get through the remote method invocation
    private TMClientManager m_TmClientManager;

    @Deprecated
    private String m_Username;

    @Deprecated
    private String m_Password;

    // Remote connection details
    private int m_MSPort;

    private String m_MSHostname;

    /**
     * Stays null when the deprecated constructor is used, and initialize then passes null to
     * securelogin.
     */
    private Principal m_Principal;

    /**
     * Constructor
     * 
     * @param a_Properties Environment properties to obtain additional information regarding
     *            SIPAS settings
     * @param a_Username Username credential
     * @param a_Password Password credential
     * @param a_SIPASHostname Host name of the SIPAS machine home domain
     * @param a_SIPASPort Port number on the SIPAS machine home domain
     * @throws TMClientLibException
     */
    @Deprecated
    public TMServiceRequestRemoteSIPAS(Properties a_Properties, String a_Username,
                                       String a_Password, String a_SIPASHostname, int a_SIPASPort)
        throws TMClientLibException
    {
        // Set the default operation mode
        setTrustServiceMode(TMServiceRequestType.NODE);

        // Set invalid cluster name, not required under SIPAS
        m_ClusterName = null;

        // Save remote connection details
        m_Username = a_Username;
        m_Password = a_Password;
        // initialize reads the host and port, so they must be stored before the call below.
        m_MSHostname = a_SIPASHostname;
        m_MSPort = a_SIPASPort;

        // Initialize the remote connection to SIPAS
        initialize(a_Properties);
    }

    /**
     * Constructor, SIPAS credentials are specified using <code>Principal</code>
     * 
     * @param a_Properties Environment properties to obtain additional information regarding
     *            SIPAS settings
     * @param a_Hostname Hostname of the SIPAS machine home domain
     * @param a_Port Port number on the SIPAS machine home domain
     * @param a_Principal Credentials to authenticate with the SIPAS
     * @throws TMClientLibException
     */
    protected TMServiceRequestRemoteSIPAS(Properties a_Properties, String a_Hostname, int a_Port,
                                          Principal a_Principal)
        throws TMClientLibException
    {
        // Set the default operation mode
        setTrustServiceMode(TMServiceRequestType.NODE);

        // Save remote connection details
        m_MSHostname = a_Hostname;
        // initialize reads these three fields, so they must be assigned before the call below.
        m_MSPort = a_Port;
        m_Principal = a_Principal;

        // Initialize the remote connection to SIPAS
        initialize(a_Properties);
    }

    /**
     * Get processing instance type.
     * 
     * @return Processing instance: Node oriented, or Cluster oriented.
     */
    public TMServiceRequestType getTrustServiceMode()
    {
        return m_TrustServiceMode;
    }

    /**
     * Set processing instance type.
     * 
     * @param a_TrustServiceMode Node or Cluster processing instance.
     */
    public void setTrustServiceMode(TMServiceRequestType a_TrustServiceMode)
    {
        m_TrustServiceMode = a_TrustServiceMode;
    }

    /**
     * Determine whether exceptions are thrown in case of errors during invocation.
     * 
     * @return <code>true</code> if the exceptions are thrown during invocation, indicating that they 
     *         must be handled; <code>false</code> otherwise.
     */
    @Override
    public boolean exceptionsThrownDuringInvocation()
    {
        // Exceptions are thrown only in node mode
        return m_TrustServiceMode == TMServiceRequestType.NODE;
    }

    /**
     * Changing the exception throw control is not supported by this implementation.
     * 
     * @param a_ThrowExceptions Ignored.
     * @throws UnsupportedOperationException Always.
     */
    @Override
    public void throwExceptionsDuringInvocation(boolean a_ThrowExceptions)
    {
        // Regardless what is passed in as parameter, the mode is determined on the node or cluster level
        throw new UnsupportedOperationException("This implementation does not allow " +
                                                "changes to the exception throw control");
    }

    /**
     * Method used to initialize the remote connection to SIPAS.
     * 
     * @param a_Properties Initialization parameters
     * @return <code>true</code> if the initialization completed successfully
     * @throws TMClientLibException If initialization fails for any reason
     */
    @Override
    protected boolean initialize(Properties a_Properties)
        throws TMClientLibException
    {
        // Only true ever reaches the return. The failure path sets this to false and then throws,
        // so callers learn of failure through TMClientLibException.
        boolean initOK = true;

        if (LOG.isFineEnabled())
        {
            LOG.fine("Initializing SIPAS remote client using TMClientManager.");
        }

        // Obtain TM Client object
        AdminConsoleManagerImpl adminConsoleManager = new AdminConsoleManagerImpl();

        // Any exception from the login chain, checked or runtime, is logged and wrapped in
        // TMClientLibException. In that case m_TmClientManager is not assigned.
        try
        {
            // Set the connection details
            adminConsoleManager.setConnectionDetails(m_MSHostname, m_MSPort, false);

            // Obtain a secure login using the caller's credentials, else the configured ones, and
            //    the principal
            UserContext userContext = adminConsoleManager.securelogin(
                null != m_Username ? m_Username : System.getProperty(USERNAME_PROPERTY, CREDENTIALS),
                null != m_Password ? m_Password : System.getProperty(PASSWORD_PROPERTY, CREDENTIALS), m_Principal);

            // A null user context surfaces here as NullPointerException, which the catch below
            // also wraps.
            ManagerFactory managerFactory = userContext.getManagerFactory();

            // Obtain the TMClientManager, remote invocation can be performed using this 
            //    reference
            m_TmClientManager = managerFactory.getTMClientManager();
        }
        catch (Exception e)
        {
            // Initialization failed
            initOK = false;

            // Log
            LOG.error(new EventMsg(LogEventCode.TM_REMOTE_CLIENT_INIT_FAIL), e);

            throw new TMClientLibException("Remote client initialization to the SIPAS failed", 
                                           e);
        }

        // Log
        LOG.info("Remote client to SIPAS succesfully initialized");

        return initOK;
    }

    /**
     * This is the invocation method.  It will call the remote TMClientManager that
     * implements the actual operation.
     * 
     * @param a_OperationName Operation name.
     * @param a_ServiceRequestXML Service request in string/xml format.
     * @return Service response in string/xml format.
     * @throws TMClientLibException
     */
    @Override
    protected String invoke(String a_OperationName, String a_ServiceRequestXML)
        throws TMClientLibException
    {
        // A null manager remains only if getTMClientManager returned null. It is reported as
        // IllegalStateException rather than TMClientLibException.
        if (null == m_TmClientManager)
        {
            throw new IllegalStateException("TMClientManager has not been initialised");
        }

        // Only TMClientException is caught and wrapped. The NullPointerException from a null
        // operation name propagates unchanged, as do the unsupported and unknown operation
        // exceptions thrown below.
        try
        {
            // Names are matched exactly and case-sensitively, e.g. "getIDCertList" matches but
            // "getidcertlist" falls through to the unknown-operation branch.
            String result;

            if (LOG.isFineEnabled())
            {
                LOG.fine("Invoking remote TMClient method on SIPAS: operation=" + a_OperationName);
            }

            // List ID certificates
            if (a_OperationName.equals(GET_ID_CERT_LIST_OPNAME))
            {
                result = m_TmClientManager.getIdentityCertificateList(a_ServiceRequestXML);
            }

            else 
                // Update Trust Management for new entities
                if (a_OperationName.equals(UPDATE_OPNAME))
                {
                    result = m_TmClientManager.update(a_ServiceRequestXML);
                }

                // List trust stores
                else 
                    if (a_OperationName.equals(GET_TSIGNER_STORE_LIST_OPNAME))
                    {
                        // This operation takes no request, so a_ServiceRequestXML is not passed
                        // on.
                        result = m_TmClientManager.getTruststoreList();
                    }

                    // List signer certificates
                    else 
                        if (a_OperationName.equals(GET_SIGNER_CERT_LIST_OPNAME))
                        {
                            result = m_TmClientManager.getTrustedCertificateList(a_ServiceRequestXML);
                        }

                        // Add new signer certitifcates
                        else 
                            if (a_OperationName.equals(ADD_SIGNER_CERT_OPNAME))
                            {
                                result = m_TmClientManager.addTrustedCertificate(a_ServiceRequestXML);
                            }

                            // Delete signer certificates
                            else 
                                if (a_OperationName.equals(DELETE_SIGNER_CERT_OPNAME))
                                {
                                    result = m_TmClientManager.deleteTrustedCertificate(a_ServiceRequestXML);
                                }

                                // Add a new identity certificate, based on received private key
                                else 
                                    if (a_OperationName.equals(ADD_ID_CERT_PKCS12_OPNAME))
                                    {
                                        result = m_TmClientManager.addIdentityCertificate(a_ServiceRequestXML);
                                    }

                                    // Replace an identity certificate
                                    else 
                                        if (a_OperationName.equals(REPLACE_ID_CERT_OPNAME))
                                        {
                                            result = m_TmClientManager.replaceIDCert(a_ServiceRequestXML);
                                        }

                                        // List all expiring signer certificates
                                        else 
                                            if (a_OperationName.equals(GET_EXPIRING_SIGNER_CERTIFICATES_OPNAME))
                                            {
                                                // Unsupported operation in this deployment
                                                throw new UnsupportedOperationException("SIPAS TMClient does not support operation:" +
                                                                                        a_OperationName);
                                            }

                                            // List all expiring identity certificates
                                            else 
                                                if (a_OperationName.equals(GET_EXPIRING_IDENTITY_CERTIFICATES_OPNAME))
                                                {
                                                    // Unsupported operation in this deployment
                                                    throw new UnsupportedOperationException("SIPAS TMClient does not support operation:" +
                                                                                            a_OperationName);
                                                }

                                                // Invalid operation specified, there is no corresponding method on the remote interface
                                                else
                                                {
                                                    // Any name not listed above ends here as an
                                                    // unchecked exception.
                                                    throw new IllegalArgumentException("Unknown operation=" +
                                                                                       a_OperationName);
                                                }
            return result;
        }
        catch (TMClientException e)
        {
            // Remote invocation failed
            LOG.error(new EventMsg(LogEventCode.TM_REMOTE_CLIENT_INVOKE_FAIL), e);

            throw new TMClientLibException("Remote invoke of SIPAS TMClient operation failed",
                                           e);
        }
    }

    /**
     * Method called from the base class, that gives instances a chance to encode their
     * own additional object variables.
     * 
     * @param a_Encoder The object conducting the encoding of a request object into
     *            the wrapper.
     */
    @Override
    protected void encodeAdditionalRequestObjects(TMServiceRequestEncoderDecoder a_Encoder)
    {
        // Only the service mode is appended; host, port and principal are not encoded.
        a_Encoder.encodeObject(getTrustServiceMode());
    }

    /**
     * Returns ALWAYS for every instance, whatever the service mode.
     */
    @Override
    public TrustPolicy getTrustPolicy()
    {
        return TrustPolicy.ALWAYS;
    }
}
