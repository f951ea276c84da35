package com.jaltatia.mgmt.trust.tmclient.samplembean;

import com.jaltatia.mgmt.trust.data.TMNodeDetails;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;

/**
 * <b>FOR TESTING PURPOSES ONLY.</b><br>
 * Concrete implementation of the TMNodeDetails interface. This class will provide the Trust Management Service with the
 * node details of any nodes it manages.<br>
 * Each subsequently constructed TMSampleNode will have increasing numerical values to distinguish them in unit-testing. 
 *@deprecated
 */
@Deprecated
public class TMSampleNode implements TMNodeDetails 
{
  // This will track the global number of instantiated objects of this class.
  static int m_Global_NodeIndex = 0 ;

  // Each of the following is a node attribute.
  String m_NodeLevelKSPassword = "<SAMPLE_PASSWORD>" ;
  String m_NodeLevelTSPassword = "<SAMPLE_PASSWORD>" ;
  String m_ThisnodeType = "JEE";
  int m_ThisNodeIndex = 0 ;

  /**
   * Constructor
   * 
   * @param a_NodeType Node type
   */
  TMSampleNode(String a_NodeType)
  {
    // Package-private, so nodes are created only from this package, e.g. by TMSampleTopology. The
    // counter is static and never reset, so indices keep rising across all instances: the first
    // node gets 1, the seventh gets 7.
    m_Global_NodeIndex++;
    m_ThisNodeIndex = m_Global_NodeIndex;

    // The node type given by the caller replaces the default value
    m_ThisnodeType = a_NodeType;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeDefCN()
   */
  @Override
  public String getNodeDefCN()
  {
    // Index 3 gives SAMPLENODE3. The GUID, host name and node name all reuse this value, so they
    // are unique only as far as the index is.
    return "SAMPLENODE"+m_ThisNodeIndex ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeDomainSuffix()
   */
  @Override
  public String getNodeDomainSuffix()
  {
    return "sample.example" ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeGUID()
   */
  @Override
  public String getNodeGUID()
  {
    return getNodeDefCN();
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeHostName()
   */
  @Override
  public String getNodeHostName()
  {
    return getNodeDefCN() ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeIP()
   */
  @Override
  public String getNodeIP()
  {
    // The last octet is the raw index, e.g. index 2 gives 127.0.0.2.
    return "127.0.0."+m_ThisNodeIndex ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeIPV6Address()
   */
  @Override
  public String getNodeIPV6Address()
  {
    // Sample IPV6 addresses are "::1", "::2"
    return "::"+m_ThisNodeIndex;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeLevelKeyStorePassword()
   */
  @Override
  public String getNodeLevelKeyStorePassword()
  {
    return m_NodeLevelKSPassword ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeLevelTrustStorePassword()
   */
  @Override
  public String getNodeLevelTrustStorePassword()
  {
    return m_NodeLevelTSPassword ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeName()
   */
  @Override
  public String getNodeName()
  {
    return getNodeDefCN();
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeSSCert()
   */
  @Override
  public SignerCert getNodeSSCert()
  {
    // No self-signed certificate is supplied; callers receive null.
    return null ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#getNodeType()
   */
  @Override
  public String getNodeType() 
  {
    return m_ThisnodeType ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#setNodeLevelKeyStorePassword(String)
   */
  @Override
  public void setNodeLevelKeyStorePassword(String a_KeyStorePassword)
  {
    m_NodeLevelKSPassword = a_KeyStorePassword ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMNodeDetails#setNodeLevelTrustStorePassword(String)
   */
  @Override
  public void setNodeLevelTrustStorePassword(String a_TrustStorePassword)
  {
    m_NodeLevelTSPassword = a_TrustStorePassword ;
  }
}
