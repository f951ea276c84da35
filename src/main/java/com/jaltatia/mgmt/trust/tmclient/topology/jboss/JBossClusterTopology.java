/*
 * Builds a topology of one cluster and one node for a JBoss deployment and gives the cluster and
 * its node the same password for both key store and trust store. The password is looked up once,
 * in the constructor, through the Trust Management service query. If that yields nothing or fails,
 * a freshly generated password is used instead.
 */
package com.jaltatia.mgmt.trust.tmclient.topology.jboss;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.data.TMClusterDetails;
import com.jaltatia.mgmt.trust.data.TMNodeDetails;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.mgmt.trust.util.PasswordGenerator;

import java.util.ArrayList;

public class JBossClusterTopology implements TMTopologyDetails
{
	private final JBossClusterInformation cluster;	
	private final ArrayList<TMNodeDetails> nodes;
	private static Logger LOGGER = LogEventCode.getLogger();
	
	public JBossClusterTopology()
	{
		this.nodes = new ArrayList<TMNodeDetails>();
		cluster = new JBossClusterInformation();
		// The node must be in the list before the passwords are set, because
		// setClusterStorePasswords only updates nodes already present.
		this.nodes.add(new JBossClusterNodeInformation());
		setClusterStorePasswords(getPassword());
	}

	private String getPassword()
	{
		TMServiceQueryFactory factory = new TMServiceQueryFactory();
		

		try
		{
			String serviceName = null;
			LOGGER.info("Attempting to read password for '" + serviceName
					+ "' service.");

			TMServiceQuery serviceQuery = factory
					.getTMServiceQuery(serviceName);

			String password = serviceQuery.getKeyPassword(
					serviceQuery.getDefaultAuthUser(),
					serviceQuery.getDefaultAuthPasskey());

			// A null password and a TMServiceException both fall through to the generated password
			// below, so neither case stops construction.
			if (password != null)
			{
				LOGGER.info("Found password for service.");
    			return (password);
			}
			else
			{
				LOGGER.error(new EventMsg(LogEventCode.TM_PASSWORD_NOT_FOUND,
						new Object[] { serviceName }));
			}
		}
		catch (TMServiceException e)
		{
			LOGGER.error(new EventMsg(
					LogEventCode.TM_INVENTORY_SERVICE_NOT_FOUND));
		}

		LOGGER.info("Generating a new cluster password.");

		// Couldn't find a password, so lets generate one.
		PasswordGenerator gen = new PasswordGenerator();

		return (gen.generatePassword());
	}
	
	/**
	 * Sets Trust Store and Key Store passwords with the specified password.
	 * @param a_Password
	 */
	private void setClusterStorePasswords(final String a_Password)
	{
		cluster.setClusterLevelKeyStorePassword(a_Password);
		cluster.setClusterLevelTrustStorePassword(a_Password);
	
		// Also, set passwords for each node.
		for (TMNodeDetails node : nodes)
		{
			node.setNodeLevelKeyStorePassword(a_Password);
			node.setNodeLevelTrustStorePassword(a_Password);
		}
	}

	@Override
	public TMClusterDetails getTMCluster()
	{
		return (cluster);
	}

	@Override
	public ArrayList<TMNodeDetails> getTMNodes()
	{
		// Returns the internal list itself, so nodes a caller adds later get no passwords, since
		// those are only assigned in the constructor.
		return (nodes);
	}

}
