/*
 * Read access to one node's names, addresses, certificate and store passwords; only the node-level
 * key store and trust store passwords can be set through it.
 */
package com.jaltatia.mgmt.trust.data;

import com.jaltatia.mgmt.trust.tmclient.SignerCert;

/**
 * <p>Provides the details of one node of the topology that trust management serves
 */
public interface TMNodeDetails
{
	public String getNodeName();
	public String getNodeType();
	public String getNodeGUID();
	public String getNodeDefCN();
	public String getNodeHostName();
	public String getNodeDomainSuffix();
	public String getNodeIP();
	public String getNodeIPV6Address();
	public SignerCert getNodeSSCert();
	public String getNodeLevelKeyStorePassword();
	public String getNodeLevelTrustStorePassword();
	public void setNodeLevelKeyStorePassword(String a_KeyStorePassword);
	public void setNodeLevelTrustStorePassword(String a_TrustStorePassword);
}
