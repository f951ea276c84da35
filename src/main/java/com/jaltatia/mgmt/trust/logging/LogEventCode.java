/*
 * Gives each event id as a String constant whose value equals its name, and hands out two loggers
 * created once when the class loads, one general and one for audit; every call to a getter returns
 * the same logger.
 */
package com.jaltatia.mgmt.trust.logging;

import com.jaltatia.common.logging.client.Logger;

/**
 * Event ids of the trust management log messages (the keys of the tmLogMsgs bundle) and the
 * loggers that the trust client writes to.
 */
public class LogEventCode
{
    /**
     * The value is the key looked up in the message bundle, so changing the text of a constant,
     * not only its name, breaks the match with the bundle entry.
     */
    public static final String TM_INTERNAL_ERROR = "TM_INTERNAL_ERROR";
    public static final String TM_INVENTORY_UNAVAILABLE = "TM_INVENTORY_UNAVAILABLE";
    public static final String TM_FAIL_TO_ACQUIRE_LOCK = "TM_FAIL_TO_ACQUIRE_LOCK";
    public static final String TM_DECRYPTION_FAILURE = "TM_DECRYPTION_FAILURE";
    public static final String TM_SERVICE_PROFILE_NOT_FOUND = "TM_SERVICE_PROFILE_NOT_FOUND";
    public static final String TM_IDENTITY_CERT_ENROLLMENT_FAIL = "TM_IDENTITY_CERT_ENROLLMENT_FAIL";
    /**
     * Name and value are spelled alike, IMORT included; the bundle key has to use this same
     * spelling.
     */
    public static final String TM_IMORT_IDENTITY_CERT_FAIL = "TM_IMORT_IDENTITY_CERT_FAIL";
    public static final String TM_CREATE_SELFSIGN_IDENTITY_CERT_FAIL = "TM_CREATE_SELFSIGN_IDENTITY_CERT_FAIL";
    public static final String TM_GOT_CRL = "TM_GOT_CRL";
    public static final String TM_PASSWORD_NOT_FOUND = "TM_PASSWORD_NOT_FOUND";
    public static final String TM_INVENTORY_SERVICE_NOT_FOUND = "TM_INVENTORY_SERVICE_NOT_FOUND";
    public static final String TM_CLUSTER_TOPOLOGY_NOT_FOUND = "TM_CLUSTER_TOPOLOGY_NOT_FOUND";
    public static final String TM_CLIENT_PROPERTY_FILE_LOADING_FAIL = "TM_CLIENT_PROPERTY_FILE_LOADING_FAIL";
    public static final String TM_TRUST_CLIENT_INIT_FAIL = "TM_TRUST_CLIENT_INIT_FAIL";
    public static final String TM_REMOTE_CLIENT_INIT_FAIL = "TM_REMOTE_CLIENT_INIT_FAIL";
    public static final String TM_REMOTE_CLIENT_INVOKE_FAIL = "TM_REMOTE_CLIENT_INVOKE_FAIL";
    public static final String TM_SIPAS_URL_FAILURE = "TM_SIPAS_URL_FAILURE";

    /**
     * Both loggers are looked up by fixed names, so every caller shares them rather than making
     * its own.
     */
    private static final Logger s_Logger = Logger.getLogger("com.jaltatia.tm");
    private static final Logger s_AuditLogger = Logger.getLogger("com.jaltatia.tm.audit");

    public static Logger getLogger()
    {
        return s_Logger;
    }

    public static Logger getAuditLogger()
    {
        return s_AuditLogger;
    }
}
