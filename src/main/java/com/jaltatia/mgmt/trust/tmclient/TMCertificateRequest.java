/*
 * Declares two requests: trusting CA certificates, or trusting them and also enrolling an identity
 * certificate.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.util.TMException;

public interface TMCertificateRequest {

	public void processTrustedCACertRequest() throws TMException;
	public void processID_TrustedCACertRequest() throws TMException;
	
}
