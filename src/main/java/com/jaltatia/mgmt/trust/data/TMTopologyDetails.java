package com.jaltatia.mgmt.trust.data;

import java.util.ArrayList;

/** 
 * 
 * <p>Provides the cluster and node details of a topology
 */
public interface TMTopologyDetails 
{
	/**
	 * Implementations expose one cluster plus a list of node details.
	 */
	public TMClusterDetails getTMCluster();
	public ArrayList<TMNodeDetails> getTMNodes();
	
}
