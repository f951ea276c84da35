package com.jaltatia.mgmt.trust.tmclient.samplembean;

import com.jaltatia.mgmt.trust.data.TMClusterDetails;

/**
 * <b>FOR TESTING PURPOSES ONLY.</b>.<br>
 * Concrete implementation of the TMClusterDetails interface. This class will provide Trust Management with the cluster
 * details of any cluster that it associates with a node.
 *
 *@deprecated
 */
@Deprecated
public class TMSampleCluster implements TMClusterDetails
{
  /**
   * These defaults hold until a setter replaces them, and the setters accept any value, null
   * included. Name and type have no setters, so every instance reports SAMPLE-CLUSTER of type
   * SIPAS.
   */
  String m_ClusterLevelKSPassword = "<SAMPLE_PASSWORD>" ;
  String m_ClusterLevelTSPassword = "<SAMPLE_PASSWORD>" ;
  String m_ClusterName = "SAMPLE-CLUSTER" ;
  String m_ClusterType = "SIPAS" ;

  /**
   *  @see com.jaltatia.mgmt.trust.data.TMClusterDetails#getClusterLevelKeyStorePassword()
   */
  @Override
  public String getClusterLevelKeyStorePassword()
  {
    return m_ClusterLevelKSPassword;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMClusterDetails#getClusterLevelTrustStorePassword()
   */
  @Override
  public String getClusterLevelTrustStorePassword()
  {
    return m_ClusterLevelTSPassword;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMClusterDetails#getClusterName()
   */
  @Override
  public String getClusterName() 
  {
    return m_ClusterName ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMClusterDetails#getClusterType()
   */
  @Override
  public String getClusterType() 
  {
    return m_ClusterType ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMClusterDetails#setClusterLevelKeyStorePassword(String)
   */
  @Override
  public void setClusterLevelKeyStorePassword(String a_KeyStorePassword)
  {
    m_ClusterLevelKSPassword = a_KeyStorePassword;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMClusterDetails#setClusterLevelTrustStorePassword(String)
   */
  @Override
  public void setClusterLevelTrustStorePassword(String a_TrustStorePassword)
  {
    m_ClusterLevelTSPassword = a_TrustStorePassword;
  }
}
