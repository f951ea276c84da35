/*
 * Builds a fixed test topology of one sample cluster and six sample nodes, three of type "SH" then
 * three of type "SD", and hands them out through the topology interface.
 */
package com.jaltatia.mgmt.trust.tmclient.samplembean;

import com.jaltatia.mgmt.trust.data.TMClusterDetails;
import com.jaltatia.mgmt.trust.data.TMNodeDetails;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;

import java.util.ArrayList;

/**
 * Sample implementation of a TMSampleTopology
 * 
 * @deprecated
 */
@Deprecated
public class TMSampleTopology implements TMTopologyDetails
{
  TMSampleCluster m_Cluster = null ;
  ArrayList<TMNodeDetails> m_NodeList = null ;

  /**
   * Constructor initializes the array-lists.
   */
  public TMSampleTopology()
  {
    m_Cluster = new TMSampleCluster() ;
    m_NodeList = new ArrayList<TMNodeDetails>() ;

    TMNodeDetails node = null ;

    // Need to add several node objects.
    for(int i = 0 ; i < 3 ; i++)
    {
      // Each construction bumps TMSampleNode's static counter, so in a fresh JVM these nodes get
      // indexes 1 to 3 and the "SD" ones 4 to 6; later topologies keep counting upward.
      node = new TMSampleNode("SH") ;
      m_NodeList.add(node) ;
    }

    for(int i = 0 ; i < 3 ; i++)
    {
      node = new TMSampleNode("SD") ;
      m_NodeList.add(node) ;
    }
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMTopologyDetails#getTMCluster()
   */
  @Override
  public TMClusterDetails getTMCluster()
  {
    return m_Cluster ;
  }

  /**
   * @see com.jaltatia.mgmt.trust.data.TMTopologyDetails#getTMNodes()
   */
  @Override
  public ArrayList<TMNodeDetails> getTMNodes()
  {
    // Returns the field itself, so changes a caller makes to the list change this topology's
    // nodes.
    return m_NodeList ;
  }
}
