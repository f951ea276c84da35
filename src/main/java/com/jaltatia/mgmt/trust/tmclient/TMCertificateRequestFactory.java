/*
 * Builds a new request implementation around the given data on every call, keeping no state
 * between calls.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMCertificateRequestData;

public class TMCertificateRequestFactory {
	
	public TMCertificateRequest getCertificateRequestInstance(TMCertificateRequestData a_Data)
	{
		return new TMCertificateRequestImpl(a_Data);
	}
}
