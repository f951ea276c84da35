/*
 * Runs certificate requests described by one data object. Both process methods register a JCE
 * provider, get a fresh service request from the factory, fetch root CA certificates from a SCEP
 * server and add them to a trust store. The second method then builds a passphrase and enrolls an
 * identity certificate against those same root certificates. Library exceptions are rethrown as
 * TMException.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.crypto.TMJCEProvider;
import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;
import com.jaltatia.mgmt.trust.util.TMException;
import com.jaltatia.mgmt.trust.util.TMUtils;

import java.security.Security;
import java.util.ArrayList;

public class TMCertificateRequestImpl implements TMCertificateRequest {

	private TMCertificateRequestData m_Data = null;

	/**
	 * Constructor which takes {@link TMCertificateRequestData} a helper class
	 * passed as a parameter from the {@link TMCertificateRequestFactory}.
	 * 
	 * @param a_Data
	 */
	public TMCertificateRequestImpl(TMCertificateRequestData a_Data) {
		// The reference is kept, not copied, and not checked for null; a null only fails when a
		// process method first reads it.
		m_Data = a_Data;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.mgmt.trust.tmclient.TMCertificateRequest#processTrustedCACertRequest()
	 */
	@Override
	public void processTrustedCACertRequest() throws TMException 
	{
		try {
			// When a provider with the same name is already installed, addProvider returns -1 and
			// changes nothing, so repeated calls do not stack providers.
			Security.addProvider(new TMJCEProvider());
			TMClientSCRIPTServiceRequest scriptSVC = TMClientFactory.
			createInstanceTMClientSCRIPTServiceRequest();
			
			 // The ignore-validation flag and socket factory are handed through unchanged.
			 ArrayList<SignerCert> rootCACert =scriptSVC.getRootCACert(m_Data.getHostAddress(),
                    m_Data.getPortNumber(),
                    m_Data.getSCEPPath(),
                    m_Data.getCAType(),
                    m_Data.getCAID(), 
                    m_Data.isIgnoreCertValidation(), 
                    m_Data.getSCEPSSLSocketFactory());
			
			scriptSVC.addCertToTrustStore(m_Data.getTrustStoreType(),
           		m_Data.getTrustStoreAbsolutePath(),
           		m_Data.getTrustStorePassword(),
           		m_Data.isCreateTStoreIfNotExist(),
           		rootCACert);	
			
		} catch (TMClientLibException e) {
			// The message fills both arguments, and the cause passed on is the library exception's
			// own cause, which may be null.
			throw new TMException(e.getMessage(),e.getMessage(),e.getCause());
		}
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.mgmt.trust.tmclient.TMCertificateRequest#processID_TrustedCACertRequest()
	 */
	@Override
	public void processID_TrustedCACertRequest() throws TMException 
	{
		try {
			Security.addProvider(new TMJCEProvider());
			TMClientSCRIPTServiceRequest scriptSVC = TMClientFactory.
			createInstanceTMClientSCRIPTServiceRequest();			
			
			 ArrayList<SignerCert> rootCACert = scriptSVC.getRootCACert(m_Data.getHostAddress(),
                   m_Data.getPortNumber(),
                   m_Data.getSCEPPath(),
                   m_Data.getCAType(),
                   m_Data.getCAID(), 
                   m_Data.isIgnoreCertValidation(), 
                   m_Data.getSCEPSSLSocketFactory());
			 
			 scriptSVC.addCertToTrustStore(m_Data.getTrustStoreType(),
           		m_Data.getTrustStoreAbsolutePath(),
           		m_Data.getTrustStorePassword(),
           		m_Data.isCreateTStoreIfNotExist(),
           		rootCACert);
			 
			 // This step is reached only when fetching and storing succeeded, since any exception
			 // above skips it.
			 String scepPassPhrase = TMUtils.contructSCEPPassphrase(m_Data.getSCEPEnrollmentPassword(),m_Data.getSCEPUser(),m_Data.getSubjectProfile());

			 // The same root certificate list is reused; key length goes as a decimal string, so
			 // 2048 becomes "2048".
			 scriptSVC.enrollIdentityCert(m_Data.getSubjectCN(),
	    		   m_Data.getSubjectDN(),
	    		   rootCACert, 
	    		   scepPassPhrase, 
	    		   String.valueOf(m_Data.getKeyLength()),
	    		   m_Data.getKeyAlgorithm(),
	    		   m_Data.getKeyStoreType(),
	    		   m_Data.getKeyStoreAbsolutePath(),
	    		   m_Data.getKeyStorePassword(),
	    		   m_Data.getKeyStoreAlias(), 
	    		   m_Data.isCreateKStoreIfNotExist(),
	    		   m_Data.getSubjectAltnames(),
	    		   m_Data.isIgnoreCertValidation(), 
                   m_Data.getSCEPSSLSocketFactory());
		} catch (TMClientLibException e) {
			throw new TMException(e.getMessage(),e.getMessage(),e.getCause());
		}
	}
		
}
