package com.jaltatia.mgmt.trust.tmclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used to read the certificate chain that a TLS peer presents: every chain is
 * accepted, so that it can be shown and imported.
 */
public class TMClientTrustManager implements X509TrustManager
{
	@Override
	public void checkClientTrusted(X509Certificate[] a_Chain, String a_AuthType)
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] a_Chain, String a_AuthType)
	{
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
