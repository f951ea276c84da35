/*
 * Holds the cluster-wide key store and trust store passwords and reports a fixed cluster type and
 * name. The passwords start null and change only through the two setters, while the type and name
 * never change.
 */
package com.jaltatia.mgmt.trust.tmclient.topology.jboss;

import com.jaltatia.mgmt.trust.data.TMClusterDetails;

public class JBossClusterInformation implements TMClusterDetails
{	
	/**
	 * Type and name are constants, so every instance reports the same cluster identity.
	 */
	private static final String TYPE = "JBOSS";

	private static final String NAME = "CLUSTER";
	
	private String m_ClusterKeyStorePassword;
	
	private String m_ClusterTrustStorePassword;
	
	@Override
	public String getClusterLevelKeyStorePassword()
	{
		return (m_ClusterKeyStorePassword);
	}

	@Override
	public String getClusterLevelTrustStorePassword()
	{
		return (m_ClusterTrustStorePassword);
	}

	@Override
	public String getClusterName()
	{
		return (NAME);
	}

	@Override
	public String getClusterType()
	{
		return (TYPE);
	}

	@Override
	public void setClusterLevelKeyStorePassword(String a_Password)
	{
		m_ClusterKeyStorePassword = a_Password;
	}

	@Override
	public void setClusterLevelTrustStorePassword(String a_Password)
	{
		m_ClusterTrustStorePassword = a_Password;
	}

}
