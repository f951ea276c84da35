package com.jaltatia.mgmt.trust.data;

/**
 * <p>Provides the details of the cluster that trust management serves
 */
public interface TMClusterDetails
{
	public String getClusterName();
	public String getClusterType();
	public String getClusterLevelKeyStorePassword();
	public String getClusterLevelTrustStorePassword();
	public void setClusterLevelKeyStorePassword(String a_KeyStorePassword);
	public void setClusterLevelTrustStorePassword(String a_TrustStorePassword);
}
